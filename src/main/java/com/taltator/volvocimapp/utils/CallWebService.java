/*
 * Sends JSON POST requests on a background AsyncTask and hands each JSON reply, on the main
 * thread, to the Context it was built with, which must implement IJsonParserInterface. An optional
 * progress dialog covers the request. Any failure, from the network to a reply that isn't a JSON
 * object, ends in a server-error toast and no callback.
 */
package com.taltator.volvocimapp.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.taltator.volvocimapp.R;
import com.taltator.volvocimapp.interfaces.IJsonParserInterface;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class CallWebService {

    Context context;

    public CallWebService(Context context) {
        this.context = context;
    }

    /** Posts body to url; the reply comes back to the context's parseJsonResult under url as given. */
    public void makeJsonObjectRequest(final String url, final JSONObject body, boolean showProgress) {
        // The dialog is always created so onPostExecute can dismiss it, but it is shown only when
        // asked, and the user can't cancel it.
        final ProgressDialog progressDialog = new ProgressDialog(context);
        if (showProgress) {
            progressDialog.setMessage(context.getString(R.string.pleasewait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... voids) {
                try {
                    // the system property cim.server names another base for the service
                    String address = url;
                    String server = System.getProperty("cim.server");
                    if (!DataValidation.isNullString(server) && url.startsWith(Constants.BASE_URL)) {
                        address = server + url.substring(Constants.BASE_URL.length());
                    }
                    // Spaces become %20 so that query text built by callers, such as JSON
                    // containing spaces, still forms a valid URL.
                    HttpURLConnection connection = (HttpURLConnection) new URL(address.replace(" ", "%20")).openConnection();
                    // Allows 15 s to connect and 30 s for each read; going past either fails the
                    // request into the error toast.
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(30000);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    OutputStream output = connection.getOutputStream();
                    output.write(body.toString().getBytes("UTF-8"));
                    output.close();

                    InputStream input = connection.getInputStream();
                    ByteArrayOutputStream reply = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        reply.write(buffer, 0, count);
                    }
                    input.close();
                    connection.disconnect();
                    // The whole reply is read as UTF-8 and then parsed. An HTTP error status, or a
                    // body that isn't a JSON object, throws and returns null.
                    return new JSONObject(reply.toString("UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(JSONObject response) {
                try {
                    // The dialog's window may already be gone; any error here is ignored so the
                    // reply is still handled.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                }
                // The url as given, not the rewritten address, is passed back, so callers can
                // match it against their own constants.
                if (response == null) {
                    Toast.makeText(context, R.string.servererror, Toast.LENGTH_SHORT).show();
                } else {
                    ((IJsonParserInterface) context).parseJsonResult(response, url);
                }
            }
        }.execute();
    }
}
