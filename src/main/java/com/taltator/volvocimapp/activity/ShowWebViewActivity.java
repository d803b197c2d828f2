/*
 * Lets a logged-in user pick a report from a list supplied by the server and view it in a WebView,
 * saving any file the page offers for download. onCreate configures the WebView, clears old
 * cookies, installs the download listener and the MyBrowser client, then calls getReportlinks.
 * getReportlinks sends the session key and user id from the stored USERDATA JSON. parseJsonResult
 * keeps the returned array in reportlinks and fills the spinner behind a placeholder entry, so
 * spinner position i maps to reportlinks entry i-1. MyBrowser shows a progress dialog for each
 * page load and keeps navigation inside the view. DownloadPDF saves downloads under
 * Downloads/myPDF using the WebView's cookies.
 */
package com.taltator.volvocimapp.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;

import com.taltator.volvocimapp.R;
import com.taltator.volvocimapp.interfaces.IJsonParserInterface;
import com.taltator.volvocimapp.utils.CallWebService;
import com.taltator.volvocimapp.utils.SharedPref;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShowWebViewActivity extends AppCompatActivity implements IJsonParserInterface {

    WebView wbView;
    Toolbar toolbar;
    CallWebService service;
    /**
     * Null until the report list reply arrives; entry i-1 backs spinner position i.
     */
    JSONArray          reportlinks;
    /**
     * The link most recently chosen in the spinner.
     */
    String urls="";
    /**
     * Shared by all page loads: each onPageStarted replaces it and onPageFinished hides it.
     */
    ProgressDialog progressDialog;
    Spinner            linklist;
    /**
     * Animated image shown until the first report is chosen.
     */
    ImageView img;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_webview);

       Animation anim= AnimationUtils.loadAnimation(getApplicationContext(),R.anim.vibrate);
        wbView=findViewById(R.id.webView);
        linklist=findViewById(R.id.linklist);
        service=new CallWebService(this);
        img=findViewById(R.id.img);

        img.startAnimation(anim);
        wbView.getSettings().setBuiltInZoomControls(true);
        wbView.getSettings().setSupportZoom(true);
        wbView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        wbView.getSettings().setJavaScriptEnabled(true);
        wbView.getSettings().setAllowContentAccess(true);
        wbView.getSettings().setLoadWithOverviewMode(true);
        wbView.getSettings().setUseWideViewPort(true);
        wbView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        wbView.getSettings().setAllowFileAccess(true);
        wbView.getSettings().setAllowFileAccessFromFileURLs(true);
        wbView.getSettings().setSaveFormData(true);
        wbView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        // An initial scale of 1 percent, together with wide viewport and overview mode, opens
        // pages zoomed out as far as the WebView allows.
        wbView.setInitialScale(1);
        wbView.getSettings().setUseWideViewPort(true);
        wbView.getSettings().setAllowFileAccessFromFileURLs(true);
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        // Cookies left from earlier sessions are wiped before any report loads. Cookies set later
        // by report pages are kept and then sent by DownloadPDF.
        cookieManager.removeAllCookie();
        cookieManager.setAcceptCookie(true);
        wbView.getSettings().setDomStorageEnabled(true);
        wbView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                System.out.println("HELLO");
                DownloadPDF pdf=new DownloadPDF();
                // Argument order matters: doInBackground reads index 0 as the URL and index 2 as
                // the Content-Disposition header.
                pdf.execute(url,wbView.getSettings().getUserAgentString(),contentDisposition);

            }
        });
        wbView.setWebViewClient(new MyBrowser());


        linklist.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // Position 0 is the "Select a report" placeholder and does nothing; position 1
                // loads reportlinks entry 0.
                if(i>0)
                {
                    img.setVisibility(View.GONE);
                    wbView.setWebViewClient(new MyBrowser());
                    wbView.loadUrl(reportlinks.optJSONObject(i-1).optString("link"));
                    urls= reportlinks.optJSONObject(i-1).optString("link");
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        getReportlinks();
    }

    /**
     * Builds ticketParams from the session_key and user_id in the USERDATA that Login stored. The
     * JSON text goes straight into the query string as
     * ticketParams={"sessionkey":...,"userId":...}, and the request body is an empty JSON object.
     * If USERDATA is missing or not JSON, the exception is printed, no request is sent and the
     * spinner stays empty.
     */
    public void getReportlinks()
    {
        try {
            SharedPref sp=new SharedPref(this);
            JSONObject json=new JSONObject();
            json.put("sessionkey", new JSONObject(sp.readString("USERDATA")).optString("session_key"));
            json.put("userId", new JSONObject(sp.readString("USERDATA")).optString("user_id"));
            service.makeJsonObjectRequest("http://203.0.113.24:8084/webservices3/reportLists.php?ticketParams=" + json,new JSONObject(), true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    @Override
    public void parseJsonResult(JSONObject json, String webserviceName) {
        // The service name includes the query string, so replies are matched by the endpoint
        // prefix.
        if(webserviceName.contains("http://203.0.113.24:8084/webservices3/reportLists.php?ticketParams="))
        {
            if (json.optString("Status").equalsIgnoreCase("Success"))
            {
                try
                {
                // data is read as a string and parsed again. optString turns a JSON array value
                // into its text, so both a real array and an array encoded as a string are
                // accepted.
                reportlinks=new JSONArray(json.optString("data"));
                    ArrayList<String> links=new ArrayList<>();
                    links.add("Select a report");
                    for(int i=0;i<reportlinks.length();i++)
                    {
                        // Removes every pair of single quotes from the label, so ''Sales'' becomes
                        // Sales.
                        links.add(reportlinks.optJSONObject(i).optString("reporttype").replace("''",""));
                    }
                    ArrayAdapter<String> spinneradapter=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item,links);
                    linklist.setAdapter(spinneradapter);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

            }

        }
    }

    /**
     * Page-load callbacks: one progress dialog per load, Play Store links handed to another app,
     * fixed HTTP auth credentials and navigation kept inside the view.
     */
    private class MyBrowser extends WebViewClient
    {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            System.out.println("PAGE STARTED : ");
            try {
                // Dismissing the previous dialog first keeps redirects, which start new loads,
                // from stacking dialogs.
                if (progressDialog != null) progressDialog.dismiss();
                progressDialog = new ProgressDialog(ShowWebViewActivity.this);
                progressDialog.setMessage("Loading Reports");
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(true);
                progressDialog.show();
           // Play Store links open outside the web view
           if (url.contains("play.google.com/store/apps")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                finish();
            }
            } catch (Exception e) {

            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            System.out.println("PAGE FINISHED : ");
            if (progressDialog.isShowing()) {
                // hide keeps the dialog object, which the next onPageStarted dismisses before
                // replacing it.
                progressDialog.hide();
            }

        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request,
                                    WebResourceError error) {
            System.out.println("RECEIVEDERROR : ");
           super.onReceivedError(view,request,error);

        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                        WebResourceResponse errorResponse) {
            System.out.println("HTTPERROR : ");
            super.onReceivedHttpError(view,request,errorResponse);


        }

        @Override
        public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
            System.out.println("LOGINREQUEST : ");
            super.onReceivedLoginRequest(view,realm,account,args);


        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            System.out.println("HTTPAUTHREQUEST : ");
            // Every HTTP authentication challenge is answered with the same fixed credentials
            // before the default handler runs.
            handler.proceed("USERNAME_PLACEHOLDER","PASSWORD_PLACEHOLDER");
            super.onReceivedHttpAuthRequest(view,handler,host,realm);


        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            System.out.println("OVERRIDEURL :");
            // Every link is loaded inside this WebView; returning true tells the WebView the load
            // was handled here.
            view.loadUrl(request.getUrl().toString());
            return true;
        }
    }

    /**
     * Downloads one file off the main thread into Downloads/myPDF, taking the URL, user agent and
     * Content-Disposition as parameters.
     */
    private class DownloadPDF extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... sUrl) {

            try {
                CookieManager cookieManager = CookieManager.getInstance();

                // Sending the WebView's cookies for the host lets downloads that need the report
                // session succeed.
                String cookie = cookieManager.getCookie(new URL(sUrl[0]).getHost());
                URL url = new URL(sUrl[0]);
                File myDir;
                String root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
                // The myPDF folder is created on first use, and mkdirs also creates any missing
                // parents.
                myDir = new File(root + "/myPDF");

                if(!myDir.exists())
                {
                    myDir.mkdirs();
                }

                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                connection.setRequestProperty("Cookie", cookie);
                connection.setDoOutput(false);
                connection.connect();
                // file name is the last quoted part of the Content-Disposition header, else guessed from it and the url
                String filename = null;
                Pattern p=Pattern.compile("\"([^\"]*)\"");
                Matcher m=p.matcher(sUrl[2]);
                while(m.find())
                {
                    // Keeps the last quoted value, so attachment; filename="r.pdf" gives r.pdf.
                    filename = m.group(1);
                }
                // With no quoted value, the name is guessed from the URL and the header.
                if (filename == null) filename = URLUtil.guessFileName(sUrl[0], sUrl[2], null);

                File outputFile = new File(myDir, filename);
                // Canonical paths are compared, so a name like ../x.pdf that resolves outside
                // myDir throws before anything is written.
                if (!outputFile.getCanonicalPath().startsWith(myDir.getCanonicalPath() + File.separator)) {
                    throw new IOException("Invalid file name: " + filename);
                }
                InputStream input = new BufferedInputStream(connection.getInputStream());
                OutputStream output = new FileOutputStream(outputFile);
                // Copies the response body in 1024-byte chunks until read returns -1 at end of
                // stream.
                byte data[] = new byte[1024];
                long total = 0;
                int count;

                while ((count = input.read(data)) != -1) {
                    total += count;

                    output.write(data, 0, count);

                }
                connection.disconnect();
                output.flush();
                output.close();
                input.close();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Returns null on every path; failures are only printed.
            return null;
        }
    }
}
