/*
 * Shows one service ticket's details from a JSON string passed in the fragment arguments under
 * "DATA", and lets the customer ask to reopen it. onCreateView inflates the layout, binds every
 * Font field and the button, then parses the argument: one parsed copy is kept in jsonObject for
 * the reopen request, another is handed to setData to fill the views. The reopen button opens a
 * yes/no dialog, and "yes" sends the stored ticket id to the web service through CallWebService.
 */
package com.taltator.volvocimapp.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.taltator.volvocimapp.R;
import com.taltator.volvocimapp.activity.Home;
import com.taltator.volvocimapp.utils.CallWebService;
import com.taltator.volvocimapp.utils.DataValidation;
import com.taltator.volvocimapp.utils.Font;
import com.taltator.volvocimapp.utils.SharedPref;

import org.json.JSONObject;

public class IssueDetailFragmentCustomer extends Fragment {

    Font callnature, callmode, callername, callerno, ticketstatus, ticketdate, tickettime, contactname, customertype, customercontact, customeremail, sitecontactperson, sitecontactno, serialnumber, model, modeltype, product,
            referenceno, ideaenquiryno, callsource, createdby, reopenedby, role, csatype, workorderno, techbranch, technician, techno, tecupdate, warrantyamt, visittime, machinestatus, function, defect;
    /**
     * Root view of this fragment; every widget field below is looked up from it in onCreateView.
     */
    View view;
    SharedPref sp;
    CallWebService service;
    CardView relocated, workorder;
    Button reopenbtn;
    /**
     * Parsed ticket kept from onCreateView so updateTicket can read "ticketid" after the views are
     * filled; it stays null if the argument fails to parse.
     */
    JSONObject jsonObject;
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the view field is replaced here; the widget fields still point at the views bound
        // in onCreateView, and setData is not run again.
        view = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.issue_detail_customer, null);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.issue_detail_customer, container, false);
        // Both helpers need a Context, so they are built here, when getActivity() is available,
        // rather than at field declaration.
        sp = new SharedPref(getActivity());
        service = new CallWebService(getActivity());

        callnature = view.findViewById(R.id.callnature);
        callmode = view.findViewById(R.id.callmode);
        callername = view.findViewById(R.id.callername);
        callerno = view.findViewById(R.id.callerno);
        ticketstatus = view.findViewById(R.id.ticketstatus);
        ticketdate = view.findViewById(R.id.ticketdate);
        tickettime = view.findViewById(R.id.tickettime);

        contactname = view.findViewById(R.id.cust_name);
        customertype = view.findViewById(R.id.custtype);
        customercontact = view.findViewById(R.id.custcontact);
        customeremail = view.findViewById(R.id.email);
        sitecontactperson = view.findViewById(R.id.sitecontact);
        sitecontactno = view.findViewById(R.id.sitecallerno);

        serialnumber = view.findViewById(R.id.serialno);
        model = view.findViewById(R.id.model);
        modeltype = view.findViewById(R.id.modeltype);
        product = view.findViewById(R.id.product);
        referenceno = view.findViewById(R.id.referenceticket);
        ideaenquiryno = view.findViewById(R.id.ideaenquirynumber);
        callsource = view.findViewById(R.id.callsource);
        createdby = view.findViewById(R.id.createdby);

        reopenedby = view.findViewById(R.id.closereopen);
        role = view.findViewById(R.id.role);
        csatype = view.findViewById(R.id.csatype);

        workorder = view.findViewById(R.id.workorder);
        reopenbtn = view.findViewById(R.id.reopenbtn);
        function = view.findViewById(R.id.funcgroup);
        defect = view.findViewById(R.id.defcode);
        workorderno = view.findViewById(R.id.workorderno);
        techbranch = view.findViewById(R.id.techniciansbranch);
        technician = view.findViewById(R.id.technicians);
        techno = view.findViewById(R.id.technicianscontact);
        tecupdate = view.findViewById(R.id.techupdate);
        warrantyamt = view.findViewById(R.id.warrantyclaim);
        visittime = view.findViewById(R.id.promiseddate);

        // The argument is parsed twice, so jsonObject and the object setData reads are separate
        // instances. A missing or malformed "DATA" throws before setData runs, leaving every view
        // as the layout inflated it.
        try {
            jsonObject = new JSONObject(getArguments().getString("DATA"));
            setData(new JSONObject(getArguments().getString("DATA")));
        }catch (Exception e){
            e.printStackTrace();
        }
        reopenbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog();
            }
        });

        return view;
    }
    /**
     * Runs only from the reopen button. The request is sent only from the positive button; the
     * negative button just closes the dialog.
     */
    public void showDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setTitle(getResources().getString(R.string.sure));
        alertDialogBuilder
                .setMessage(getResources().getString(R.string.confirm))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        updateTicket();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        // Called after show(), this overrides the builder's setCancelable(false), so the back key
        // can still dismiss the dialog.
        alertDialog.setCancelable(true);
    }
    public void updateTicket(){
        try {
            // Request payload is a single field, e.g. ticketid "123" becomes {"record":"123"}, and
            // its toString() is appended to the query string as reopenParams.
            JSONObject postData = new JSONObject();
            postData.put("record", jsonObject.optString("ticketid"));
            String url ="http://203.0.113.24:8084/webservices3/customer/newReopenTicket.php?reopenParams="+postData;

            // The ticket data travels only in the URL; the JSON body sent here is empty.
            service.makeJsonObjectRequest(url, new JSONObject(), true);
        }catch (Exception e){}
    }
    /**
     * Fills each view from a key of the given object. optString returns "" for a missing key, so
     * absent fields show as blank text rather than failing.
     */
    public void setData(JSONObject jsonObject) {
        // This runs outside the try block, so a failure here leaves setData before any view is
        // filled and reaches the catch in onCreateView.
        Home.mToolbar.setTitle(jsonObject.optString("ticketNo"));

        try {
            System.out.println("issue" + jsonObject);

            callmode.setText(jsonObject.optString("callMode"));
            callerno.setText(jsonObject.optString("callernumber"));
            callnature.setText(jsonObject.optString("callNature"));
            callername.setText(jsonObject.optString("callername"));
            ticketstatus.setText(jsonObject.optString("ticketStatus"));
            ticketdate.setText(jsonObject.optString("calldate"));
            tickettime.setText(jsonObject.optString("calltime"));

            contactname.setText(jsonObject.optString("customername"));
            customertype.setText(jsonObject.optString("customertype"));
            customercontact.setText(jsonObject.optString("customercontactnumber"));
            customeremail.setText(jsonObject.optString("customeremail"));
            sitecontactperson.setText(jsonObject.optString("sitecontactperson"));
            sitecontactno.setText(jsonObject.optString("sitecontactpersonnumber"));

            serialnumber.setText(jsonObject.optString("serialnumber"));
            model.setText(jsonObject.optString("model"));
            modeltype.setText(jsonObject.optString("modeltype"));
            product.setText(jsonObject.optString("product"));
            referenceno.setText(jsonObject.optString("referenceticket"));
            ideaenquiryno.setText(jsonObject.optString("ideaenquirynumber"));
            callsource.setText(jsonObject.optString("callsource"));

            csatype.setText(jsonObject.optString("csatype"));

            createdby.setText(jsonObject.optString("ticketcreatedby"));
            reopenedby.setText(jsonObject.optString("ticketclosedorreopenby"));
            role.setText(jsonObject.optString("ticketclosedorreopenrole"));

            function.setText(jsonObject.optString("functionsgroup"));
            defect.setText(jsonObject.optString("defectcode"));

            workorderno.setText(jsonObject.optString("workordernumber"));
            techbranch.setText(jsonObject.optString("technicianbranch"));
            technician.setText(jsonObject.optString("technician"));
            techno.setText(jsonObject.optString("techniciancontactnumber"));
            tecupdate.setText(jsonObject.optString("technicianupdate"));
            // Visit time is set only when the date passes the isNullString check, and is shown as
            // the date formatted by IssueDetailFragment.date followed by a space and the raw time.
            // Otherwise the view keeps its layout text.
            if(!DataValidation.isNullString(jsonObject.optString("promisedtovisitdate")))
                visittime.setText(new IssueDetailFragment().date(jsonObject.optString("promisedtovisitdate"),2)+ " "+jsonObject.optString("promisedtovisittime"));

            // Claim amount follows the same rule: set only when isNullString rejects the value.
            if(!DataValidation.isNullString(jsonObject.optString("warrantyclaimamount")))
                warrantyamt.setText(jsonObject.optString("warrantyclaimamount"));

            //Condition for Reopen button: hidden if any dealer response already settled the ticket
            if(jsonObject.optString("ticketStatus").equals("Close")&&(jsonObject.optString("callNature").equals("Complaint")||jsonObject.optString("callNature").equals("Proactive Monitoring")))
            {
                // Stays false unless a matching follow-up type is found; the loop never resets it,
                // so one match anywhere in the array is enough.
                boolean hide = false;
                // The null check is repeated on every pass, so a missing or non-array
                // "dealerResponse" gives zero iterations and the button is shown. A non-object
                // element makes optJSONObject return null, and the exception from it lands in the
                // catch, leaving the button as it was.
                for (int i = 0; jsonObject.optJSONArray("dealerResponse") != null && i < jsonObject.optJSONArray("dealerResponse").length(); i++)
                {
                    // Follow-up types are compared with exact, case-sensitive string equality
                    // against four fixed values.
                    if(jsonObject.optJSONArray("dealerResponse").optJSONObject(i).optString("followup_type").equals("Solved Via Call")
                                                || jsonObject.optJSONArray("dealerResponse").optJSONObject(i).optString("followup_type").equals("Parts Quotation Rejected")
                                                || jsonObject.optJSONArray("dealerResponse").optJSONObject(i).optString("followup_type").equals("Service Quotation Rejected")
                                                || jsonObject.optJSONArray("dealerResponse").optJSONObject(i).optString("followup_type").equals("Closed By Volvo")
                        )
                    {
                        hide=true;
                    }
                }
                // Example: status "Close", nature "Complaint", one response with followup_type
                // "Solved Via Call" gives hide true, so the button is gone; with no responses it
                // is visible. When status or nature do not match the outer check, visibility is
                // never touched here and keeps the layout's setting.
                if(hide)
                {
                    reopenbtn.setVisibility(View.GONE);
                }
                else
                {
                    reopenbtn.setVisibility(View.VISIBLE);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
