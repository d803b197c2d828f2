/*
 * Shows one happy-calling record, passed as a JSON string under the "DATA" argument, in read-only
 * text fields. onCreateView binds the views and hands the parsed record to setData, which fills
 * them and keeps the object. A save menu item leads through validateUpdate to a confirmation
 * dialog whose yes button calls updateTicket. updateTicket adds the signed-in user's session
 * details to that same object and posts it to the happy-calling update service.
 */
package com.taltator.volvocimapp.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.taltator.volvocimapp.R;
import com.taltator.volvocimapp.utils.CallWebService;
import com.taltator.volvocimapp.utils.Font;
import com.taltator.volvocimapp.utils.SharedPref;

import org.json.JSONObject;

public class HappyCallingDetailsFragment extends Fragment {

    View view;
    SharedPref sp;
    CallWebService service;


    EditText remarks;
    Font referenceticket, customername, custcontact, contactperson, contact, product, model, serialnumber, function, defectcode, ticketdate, country, state, district, dealer, branch, callstatustxt, ratingtxt;
    /**
     * The record being shown; updateTicket adds its request fields to this same object, so it
     * doubles as the request body.
     */
    JSONObject jsonObject;
    String callstatus;
    InputMethodManager im;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.happycalling, null);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.happycalling, container, false);
        im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        sp = new SharedPref(getActivity());
        service = new CallWebService(getActivity());


        referenceticket = view.findViewById(R.id.ticketreference);
        customername = view.findViewById(R.id.customername);
        custcontact = view.findViewById(R.id.custcontact);
        contactperson = view.findViewById(R.id.contactperson);
        contact = view.findViewById(R.id.contact);

        product = view.findViewById(R.id.product);
        model = view.findViewById(R.id.model);
        serialnumber = view.findViewById(R.id.serialno);
        function = view.findViewById(R.id.function);
        defectcode = view.findViewById(R.id.defectcode);
        ticketdate = view.findViewById(R.id.ticketdate);

        country = view.findViewById(R.id.country);
        state = view.findViewById(R.id.state);
        district = view.findViewById(R.id.district);
        dealer = view.findViewById(R.id.dealer);
        branch = view.findViewById(R.id.branch);
        callstatustxt = view.findViewById(R.id.callstatustxt);
        ratingtxt = view.findViewById(R.id.ratingtxt);

        remarks = view.findViewById(R.id.remarks);


        try {
            // A missing "DATA" argument or unparsable JSON is caught here, leaving every field
            // with its layout text and jsonObject null.
            setData(new JSONObject(getArguments().getString("DATA")));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return view;
    }

    /**
     * Missing keys show as empty text because optString returns an empty string rather than
     * throwing.
     */
    private void setData(JSONObject jsonObject) {
        try {
            this.jsonObject = jsonObject;
            referenceticket.setText(jsonObject.optString("refrenceno"));
            customername.setText(jsonObject.optString("customername"));
            custcontact.setText(jsonObject.optString("customercontactnumber"));
            contactperson.setText(jsonObject.optString("sitecontactpersonname"));
            contact.setText(jsonObject.optString("sitecontactpersonnumber"));
            product.setText(jsonObject.optString("product"));
            model.setText(jsonObject.optString("model"));
            serialnumber.setText(jsonObject.optString("serialnumber"));
            function.setText(jsonObject.optString("functiongroup"));
            defectcode.setText(jsonObject.optString("defectcode"));
            // The date string is reformatted by IssueDetailFragment.date with mode 2 rather than
            // shown raw.
            ticketdate.setText(new IssueDetailFragment().date(jsonObject.optString("ticketdate"), 2));

            country.setText(jsonObject.optString("country"));
            state.setText(jsonObject.optString("state"));
            district.setText(jsonObject.optString("district"));

            dealer.setText(jsonObject.optString("dealer"));
            branch.setText(jsonObject.optString("branch"));
            // The status sits in the nested ticketdetails object. If that object is absent,
            // optJSONObject returns null, the call throws, and the catch skips the rating below.
            callstatustxt.setText(jsonObject.optJSONObject("ticketdetails").optString("ticketstatus"));

            ratingtxt.setVisibility(View.VISIBLE);
            ratingtxt.setText(jsonObject.optString("overallrate"));

        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // inflate menu
        inflater.inflate(R.menu.menu_main, menu);

        // If setData never stored a record, jsonObject is null and the catch skips the remaining
        // menu changes, including hiding log out.
        try {
            if (jsonObject.optJSONObject("ticketdetails").optString("ticketstatus").equals("Open"))
                menu.findItem(R.id.save).setVisible(false);
            else
                menu.findItem(R.id.save).setVisible(false);
            menu.findItem(R.id.log_out).setVisible(false);
        } catch (Exception e) {
        }

    }


    public boolean validateUpdate() {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.save:
                if (validateUpdate()) {
                    showDialog();
                }
                // The keyboard is hidden from the remarks field whether or not the dialog opened.
                im.hideSoftInputFromWindow(remarks.getWindowToken(), 0);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * jsonObject1 is the same object as the field, not a copy, so the session key, user id, role
     * name and call status stay on the displayed record after the request. The local jsonObject
     * holds the parsed USERDATA and shadows the field.
     */
    public void updateTicket() {
        try {
            JSONObject jsonObject1 = jsonObject;
            JSONObject jsonObject = new JSONObject(sp.readString("USERDATA"));
            System.out.println("USER" + jsonObject);
            jsonObject1.put("sessionkey", jsonObject.optString("session_key"));
            jsonObject1.put("userid", jsonObject.optString("user_id"));
            jsonObject1.put("closedorreopenedbyrole", jsonObject.optString("roleName"));
            jsonObject1.put("callstatus", callstatus);

            // The closing or reopening name comes from first_name and last_name for Volvo Team,
            // HO, RM and GM, and from customerDetail for Customer. It is left out for any other
            // role.
            if (sp.readString("USER").equals("Volvo Team") || sp.readString("USER").equals("HO") || sp.readString("USER").equals("RM") || sp.readString("USER").equals("GM")) {
                jsonObject1.put("closedorreopenedbyname", jsonObject.optString("first_name") + " " + jsonObject.optString("last_name"));
            } else if (sp.readString("USER").equals("Customer")) {
                jsonObject1.put("closedorreopenedbyname", jsonObject.optJSONObject("customerDetail").optString("first_name") + " " + jsonObject.optJSONObject("customerDetail").optString("last_name"));

            }


            // Any exception, such as unparsable USERDATA or a missing customerDetail, is
            // swallowed, so no request goes out and the user gets no message.
            service.makeJsonObjectRequest("http://203.0.113.24:8084/webservices3/happyCallingupdated.php", jsonObject1, true);

        } catch (Exception e) {

        }
    }

    /**
     * Asks for confirmation before updateTicket runs; No only closes the dialog.
     */
    public void showDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(getResources().getString(R.string.sure));
        alertDialogBuilder.setMessage(getResources().getString(R.string.confirm)).setCancelable(false).setPositiveButton(getResources().getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        updateTicket();

                    }
                }).setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        // The builder's setCancelable(false) is overridden here after show, so the Back key can
        // dismiss the dialog once it is visible.
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        alertDialog.setCancelable(true);
    }
}
