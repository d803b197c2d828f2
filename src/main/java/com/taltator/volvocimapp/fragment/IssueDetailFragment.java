/*
 * Shows one service ticket held as a JSON object, lets the user choose the next follow-up step,
 * and sends the edited ticket back to a web service. onCreateView binds the views and wires the
 * listeners. It then calls setData with the ticket passed in the arguments, and for an open ticket
 * it also calls getData to request fresh details. setData stores the ticket in the shared
 * jsonObject field, fills the views, and calls setFollowuptype to pick the options the follow-up
 * spinner offers. A work-order number, a branch choice and a technician choice each send a lookup
 * request, while setBranches, setTechnicianList and setSupportTechnicianList fill spinners from
 * returned arrays. Saving runs validateUpdate, then a confirm dialog, then updateTicket.
 */
package com.taltator.volvocimapp.fragment;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.taltator.volvocimapp.R;
import com.taltator.volvocimapp.activity.Home;
import com.taltator.volvocimapp.adapter.Adapter_Follow_Up;
import com.taltator.volvocimapp.utils.CallWebService;
import com.taltator.volvocimapp.utils.DataValidation;
import com.taltator.volvocimapp.utils.Font;
import com.taltator.volvocimapp.utils.SharedPref;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most view fields are bound once in onCreateView and read later by setData, validateUpdate and
 * updateTicket, so those methods assume onCreateView has already run on the current view.
 */
public class IssueDetailFragment extends Fragment {

    //        Views
    View view;
    ImageView call_to_cust, call_caller, call_contact_person, call_relocated_person, call_alternate_contact;
    Font cust_name, custtype, custcontact, email,modeltype,hmr,product,serialno,model,ideaenquirynumber,
            sitecontactperson, sitecontactno, address, country, state, district, branch, dealer, contactperson, contactpersonno;
    Font callername, callerno, machinestatus, description;
    CardView relocated;
    Font relocatedcountry, relocatedstate, relocateddistrict, relocatedbranch, relocateddealer, relocatedcontactperson, relocatedcontactpersonno;
    Font referenceticket, callsource, ticketstatus, createdby, closereopen, role, function, defect,callnature;
    LinearLayout reopen, rolelay, techresp,followup,servicequotation, partsquotation;
    EditText remarks, servicequotationno, servicequotationamt, partsquotationno, partsquotationamt, escalationremark,alternatecontact;
    Font followuptypetext,callmode;
    Spinner followuptype;

    SharedPref sp;
    CallWebService service;
    Animation shake;
    /**
     * The ticket currently shown, stored by setData and null until then. The follow-up listener,
     * validateUpdate, updateTicket, getBranches and the menu methods all read it. Its optString
     * calls return an empty string for absent keys, and the comparisons throughout this class rely
     * on that.
     */
    JSONObject jsonObject = null;
    /**
     * Save action from the options menu. It is assigned in onCreateOptionsMenu and
     * onPrepareOptionsMenu, and setData and both menu methods show it only while the ticket status
     * is Open.
     */
    MenuItem save;
    LinearLayoutManager mLayoutManager;
    RecyclerView mRecyclerView;
    InputMethodManager im;

    //datepicker
    String date_and_time;
    /**
     * getDate and getTime overwrite these with the current date and time each time they run; the
     * pickers use the year, month, day, hour and minute as their starting values.
     */
    private int mYear, mMonth, mDay, mHour, mMinute,mSec;

    //   More Info
    Font workorderno, technicians, funcgroup, defcode, promisedate, closuredate;
    Spinner technicianspin,functionspin,supporttechspin,branchspin,defectcodespin;
    /**
     * Technician entries kept by setTechnicianList. Entry i here matches spinner position i+1,
     * because position 0 of technicianspin is the placeholder text.
     */
    JSONArray techArray;
    Font techbranch, supporttech,techcontact, tcllevel, instruction, techupdate, commissioningdate, warrantyamt;
    LinearLayout workinfo,funclay;
    CheckBox warranty;

    //    Collapsible sections
    RelativeLayout custinfolay,ticketinfolay,siteinfolay,relocatedlay,followuplay,workinfolay,respinfolay;
    LinearLayout custinfo, ticketinfo, site, relocatedinfo;
    ImageView custinfoimg,ticketinfoimg,siteinfoimg,relocatedinfoimg,followinfoimg,workinfoimg,respinfoimg;

    boolean flag = false, is_pending = false;

    /**
     * Copy of the ticket's technicianupdate value, taken at the start of setFollowuptype. The JOC
     * and JNC comparisons there decide which option arrays are offered.
     */
    String techupdates="";

    /**
     * On a configuration change, inflates a fresh copy of the layout into the view field and asks
     * again to contribute to the options menu.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
            view = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.issue_detail, null);
            setHasOptionsMenu(true);


    }
    /**
     * Declares that the fragment adds items to the options menu, so that onCreateOptionsMenu runs
     * and the save action can exist.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The layout, shake animation, web-service helper, preferences wrapper and input manager
        // are created first, because the listeners and setData below use all of them.
        view = inflater.inflate(R.layout.issue_detail, container, false);
        shake = AnimationUtils.loadAnimation(getActivity(), R.anim.vibrate);
        service = new CallWebService(getActivity());
        sp = new SharedPref(getActivity());
        im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);


        call_to_cust = view.findViewById(R.id.call_to_cust);
        call_caller = view.findViewById(R.id.call_caller);
        call_contact_person = view.findViewById(R.id.call_contact_person);
        cust_name = view.findViewById(R.id.cust_name);
        custtype = view.findViewById(R.id.custtype);
        custcontact = view.findViewById(R.id.custcontact);
        email = view.findViewById(R.id.email);
        modeltype = view.findViewById(R.id.email);
        hmr = view.findViewById(R.id.email);
        product = view.findViewById(R.id.product);
        serialno= view.findViewById(R.id.serialno);
        model = view.findViewById(R.id.model);
        modeltype= view.findViewById(R.id.modeltype);
        hmr= view.findViewById(R.id.hmr);

        sitecontactperson= view.findViewById(R.id.sitecontact);
        sitecontactno= view.findViewById(R.id.sitecallerno);
        address = view.findViewById(R.id.address);
        country = view.findViewById(R.id.country);
        state = view.findViewById(R.id.state);
        district = view.findViewById(R.id.district);
        branch = view.findViewById(R.id.branch);
        dealer = view.findViewById(R.id.dealer);
        contactperson = view.findViewById(R.id.contactperson);
        contactpersonno = view.findViewById(R.id.contactpersonno);

        callername = view.findViewById(R.id.callername);
        callerno = view.findViewById(R.id.callerno);
        machinestatus = view.findViewById(R.id.machinestatus);
        description = view.findViewById(R.id.description);
        relocated = view.findViewById(R.id.relocated);
        relocatedcountry = view.findViewById(R.id.relocatedcountry);
        relocatedstate = view.findViewById(R.id.relocatedstate);
        relocateddistrict = view.findViewById(R.id.relocateddistrict);
        relocatedbranch = view.findViewById(R.id.relocatedbranch);
        relocateddealer = view.findViewById(R.id.relocateddealer);
        relocatedcontactperson = view.findViewById(R.id.relocatedcontactperson);
        relocatedcontactpersonno = view.findViewById(R.id.relocatedcontactpersonno);
        call_relocated_person = view.findViewById(R.id.relocatedcall_contact_person);

        referenceticket = view.findViewById(R.id.referenceticket);
        callsource = view.findViewById(R.id.callsource);
        ticketstatus = view.findViewById(R.id.ticketstatus);
        createdby = view.findViewById(R.id.createdby);
        closereopen = view.findViewById(R.id.closereopen);
        role = view.findViewById(R.id.role);
        function = view.findViewById(R.id.function);
        defect = view.findViewById(R.id.defect);
        reopen = view.findViewById(R.id.reopen);
        rolelay = view.findViewById(R.id.rolelay);
        techresp = view.findViewById(R.id.techresp);
        remarks = view.findViewById(R.id.remarks);
        escalationremark = view.findViewById(R.id.escalationremarks);
        callnature= view.findViewById(R.id.callnature);
        callmode= view.findViewById(R.id.callmode);
        ideaenquirynumber= view.findViewById(R.id.ideaenquirynumber);
        // Focus goes to the customer name and the soft keyboard is hidden, so the screen opens
        // without the keyboard over the form.
        cust_name.requestFocus();

        im.hideSoftInputFromWindow(cust_name.getWindowToken(), 0);


        followuptype = view.findViewById(R.id.followuptype);
        servicequotationno = view.findViewById(R.id.quotationno);
        servicequotationamt = view.findViewById(R.id.quotationamt);
        partsquotationno = view.findViewById(R.id.partsquotationno);
        partsquotationamt = view.findViewById(R.id.partsquotationamt);
        servicequotation = view.findViewById(R.id.servicequotation);
        partsquotation = view.findViewById(R.id.partquotation);
        followuptypetext = view.findViewById(R.id.followuptypetext);
        call_alternate_contact= view.findViewById(R.id.call_alternate_contact);
        alternatecontact= view.findViewById(R.id.alternatecontact);


        workorderno = view.findViewById(R.id.workorderno);
        technicians = view.findViewById(R.id.technicians);
        funcgroup = view.findViewById(R.id.funcgroup);
        defcode = view.findViewById(R.id.defcode);
        promisedate = view.findViewById(R.id.promiseddate);
        closuredate = view.findViewById(R.id.closuredate);
        technicianspin = view.findViewById(R.id.technician);
        functionspin = view.findViewById(R.id.functiongrp);
        supporttechspin = view.findViewById(R.id.supporttechnician);
        branchspin = view.findViewById(R.id.technicianbranch);
        defectcodespin= view.findViewById(R.id.defectcode);
        techbranch = view.findViewById(R.id.techniciansbranch);
        supporttech = view.findViewById(R.id.supporttechnicians);
        warranty = view.findViewById(R.id.warranty);
        techcontact = view.findViewById(R.id.technicianscontact);
        tcllevel = view.findViewById(R.id.tcllevel);
        instruction= view.findViewById(R.id.instruction);
        techupdate= view.findViewById(R.id.techupdate);
        commissioningdate= view.findViewById(R.id.commissioningdate);
        warrantyamt= view.findViewById(R.id.warrantyclaim);
        funclay= view.findViewById(R.id.funclay);

        // Each date field starts a picker chain through a code: 1 and 2 go on to a time picker and
        // fill the promised or closure field with date and time, and 4 fills the commissioning
        // field with a date only.
        promisedate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDate(1);
            }
        });

        closuredate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDate(2);
            }
        });


        commissioningdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDate(4);
            }
        });


        // The warranty claim amount can be edited only while warranty is checked. This listener is
        // set before setData runs, so a stored warranty value other than "0" checks the box during
        // loading and unlocks the amount.
        warranty.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(isChecked){

                    warrantyamt.setClickable(true);
                    warrantyamt.setFocusable(true);
                    warrantyamt.setCursorVisible(true);
                    warrantyamt.setFocusableInTouchMode(true);


                }else {
                    warrantyamt.setClickable(false);
                    warrantyamt.setFocusable(false);
                    warrantyamt.setCursorVisible(false);
                    warrantyamt.setFocusableInTouchMode(false);

                }
            }
        });

        // Reacts to each follow-up choice by unlocking input fields and showing quotation
        // sections. It reads jsonObject, so it relies on setData having stored the ticket before
        // setFollowuptype gives the spinner its adapter and a selection event fires.
        followuptype.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {


                // Assign to Technician unlocks the work-order fields only as a new choice; when
                // the stored follow-up is already that value, this test does nothing.
                if(parent.getSelectedItem().equals("Assign to Technician")&&!jsonObject.optString("followuptype").equals("Assign to Technician"))
                {
                    setFieldsEditable();
                }
                if(jsonObject.optString("followuptype").equals("Responded")&&parent.getSelectedItem().equals("Proceed Work Order")){
                    setFieldsEditable();
                }

                if((jsonObject.optString("followuptype").equals("Service Quotation Approved")||jsonObject.optString("followuptype").equals("Parts Quotation Approved"))&&parent.getSelectedItem().equals("Proceed Work Order")){
                    setFieldsEditable();
                }

                // Any Proceed Work Order choice unlocks the work-order fields, whatever the stored
                // follow-up type is.
                if(parent.getSelectedItem().equals("Proceed Work Order")){
                    setFieldsEditable();
                }

                // This block and the parts block below decide quotation visibility together. The
                // chosen quotation step has its section shown and unlocked, and any section with a
                // stored quotation number stays visible. For example, choosing Proceed To Service
                // Quotation ends with the service section shown and the parts section shown only
                // if partsquotationnumber is non-empty.
                if(parent.getSelectedItem().equals("Proceed To Service Quotation")){
                    servicequotation.setVisibility(View.VISIBLE);
                    setquotationEditable();
                    if(!DataValidation.isNullString(jsonObject.optString("partsquotationnumber"))){
                        partsquotation.setVisibility(View.VISIBLE);
                    }
                    if(!DataValidation.isNullString(jsonObject.optString("servicequotationnumber"))){
                        servicequotation.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    // The section is hidden first and then shown again when a number is stored, so
                    // existing quotations stay on screen when the user moves off a quotation step.
                    servicequotation.setVisibility(View.GONE);
                    if(!DataValidation.isNullString(jsonObject.optString("partsquotationnumber"))){
                        partsquotation.setVisibility(View.VISIBLE);
                    }
                    if(!DataValidation.isNullString(jsonObject.optString("servicequotationnumber"))){
                        servicequotation.setVisibility(View.VISIBLE);
                    }
                }

                // Runs after the service block, so the parts visibility set there can change again
                // here; the stored-number checks below keep both sections consistent with the
                // stored quotations.
                if(parent.getSelectedItem().equals("Proceed To Parts Quotation")){
                    partsquotation.setVisibility(View.VISIBLE);
                    setpartquotationEditable();
                    if(!DataValidation.isNullString(jsonObject.optString("partsquotationnumber"))){
                        partsquotation.setVisibility(View.VISIBLE);
                    }
                    if(!DataValidation.isNullString(jsonObject.optString("servicequotationnumber"))){
                        servicequotation.setVisibility(View.VISIBLE);

                    }
                }
                else
                {
                    // The service block's else branch may already have shown parts for a stored
                    // number, so this hides it and the check below shows it again only when
                    // partsquotationnumber is non-empty.
                    partsquotation.setVisibility(View.GONE);
                    if(!DataValidation.isNullString(jsonObject.optString("partsquotationnumber"))){
                        partsquotation.setVisibility(View.VISIBLE);
                    }
                    if(!DataValidation.isNullString(jsonObject.optString("servicequotationnumber"))){
                        servicequotation.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Toolbar title and up button are set inside a try because the host activity is cast to
        // AppCompatActivity and Home.mToolbar is a static field of that class; any failure leaves
        // the toolbar unchanged.
        try {
            Home.mToolbar.setTitle(getActivity().getResources().getString(R.string.ticket));
            ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }catch (Exception e){

        }

        // The arguments carry TYPE and DATA, the ticket as a JSON string. For TYPE OPEN the passed
        // ticket is shown at once and getData then requests fresh details by ticketid; any other
        // TYPE shows only the passed data. If DATA does not parse, the inner catch logs the
        // failure and the outer catch stops before getData is called.
        try {
            if(getArguments().getString("TYPE").equalsIgnoreCase("OPEN")){
                try {
                    setData(new JSONObject(getArguments().getString("DATA")));
                }catch (Exception e){
                    e.printStackTrace();
                }
                getData(new JSONObject(getArguments().getString("DATA")).optString("ticketid"));
            }else {
                setData(new JSONObject(getArguments().getString("DATA")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }



        // Each phone icon dials whatever number its paired text view shows at the moment of the
        // tap; any exception is swallowed, so a failed call attempt leaves the screen as it is.
        call_contact_person.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    makeCall(contactpersonno.getText().toString());
                } catch (Exception e) {

                }

            }
        });
        call_caller.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    makeCall(callerno.getText().toString());
                } catch (Exception e) {
                }

            }
        });
        call_to_cust.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    makeCall(custcontact.getText().toString());
                } catch (Exception e) {
                }
            }
        });
        call_alternate_contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    makeCall(alternatecontact.getText().toString());
                } catch (Exception e) {
                }
            }
        });
        call_relocated_person.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    makeCall(relocatedcontactpersonno.getText().toString());
                } catch (Exception e) {
                }

            }
        });

        // Position 0 is the "Select a branch" placeholder added by setBranches, so only a real
        // branch choice requests that branch's technicians.
        branchspin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if(position>0) {
                    getTechnician(parent.getSelectedItem().toString());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Position p maps to techArray entry p-1 because of the placeholder. Choosing a technician
        // fills the contact and level fields from that entry and then requests support technicians
        // for the branch selected in branchspin.
        technicianspin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
           if(position>0){
               JSONObject data = techArray.optJSONObject(position-1);
               settechFields(data);
               getSupportTech();
           }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Done or Next on a non-empty work-order number requests the dealer's branches and hides
        // the keyboard. Both actions are reported as handled even when the field is empty, so the
        // default handling such as moving focus does not run.
        workorderno.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if(actionId==EditorInfo.IME_ACTION_DONE||actionId==EditorInfo.IME_ACTION_NEXT) {
                    if(!DataValidation.isNullString(workorderno.getText().toString())) {
                        getBranches();
                        im.hideSoftInputFromWindow(workorderno.getWindowToken(), 0);
                    }
                    handled = true;
                }
                return handled;
            }
        });


        // Collapsible sections: each header toggles its body between VISIBLE and GONE and swaps
        // its arrow icon, the right arrow when collapsed and the down arrow when expanded.
        custinfo= view.findViewById(R.id.custinfo);
        ticketinfo= view.findViewById(R.id.ticketinfo);
        site= view.findViewById(R.id.site);
        relocatedinfo= view.findViewById(R.id.relocatedinfo);
        followup= view.findViewById(R.id.followup);
        workinfo= view.findViewById(R.id.workinfo);
        custinfolay= view.findViewById(R.id.custinfolay);
        ticketinfolay= view.findViewById(R.id.ticketinfolay);
        siteinfolay= view.findViewById(R.id.sitelay);
        relocatedlay= view.findViewById(R.id.relocatedlay);
        followuplay= view.findViewById(R.id.followuplay);
        workinfolay= view.findViewById(R.id.workinfolay);
        respinfolay= view.findViewById(R.id.respinfolay);
        custinfoimg= view.findViewById(R.id.custinfoimg);
        ticketinfoimg= view.findViewById(R.id.ticketinfoimg);
        siteinfoimg= view.findViewById(R.id.siteinfoimg);
        relocatedinfoimg= view.findViewById(R.id.relocateinfoimg);
        followinfoimg= view.findViewById(R.id.followinfoimg);
        workinfoimg= view.findViewById(R.id.workinfoimg);
        respinfoimg= view.findViewById(R.id.respinfoimg);

        custinfolay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(custinfo.getVisibility()==View.VISIBLE){
                    custinfo.setVisibility(View.GONE);
                    custinfoimg.setImageResource(R.drawable.rightarrow);
                }else {
                    custinfo.setVisibility(View.VISIBLE);
                    custinfoimg.setImageResource(R.drawable.downarrow);
                }
            }
        });

        ticketinfolay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(ticketinfo.getVisibility()==View.VISIBLE){
                    ticketinfo.setVisibility(View.GONE);
                    ticketinfoimg.setImageResource(R.drawable.rightarrow);
                }else {
                    ticketinfo.setVisibility(View.VISIBLE);
                    ticketinfoimg.setImageResource(R.drawable.downarrow);
                }
            }
        });

        siteinfolay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(site.getVisibility()==View.VISIBLE){
                    site.setVisibility(View.GONE);
                    siteinfoimg.setImageResource(R.drawable.rightarrow);
                }else {
                    site.setVisibility(View.VISIBLE);
                    siteinfoimg.setImageResource(R.drawable.downarrow);
                }
            }
        });

        relocatedlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(relocatedinfo.getVisibility()==View.VISIBLE){
                    relocatedinfo.setVisibility(View.GONE);
                    relocatedinfoimg.setImageResource(R.drawable.rightarrow);
                }else {
                    relocatedinfo.setVisibility(View.VISIBLE);
                    relocatedinfoimg.setImageResource(R.drawable.downarrow);
                }
            }
        });

        followuplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(followup.getVisibility()==View.VISIBLE){
                    followup.setVisibility(View.GONE);
                    followinfoimg.setImageResource(R.drawable.rightarrow);
                }else {
                    followup.setVisibility(View.VISIBLE);
                    followinfoimg.setImageResource(R.drawable.downarrow);
                }
            }
        });

        workinfolay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(workinfo.getVisibility()==View.VISIBLE){
                    workinfo.setVisibility(View.GONE);
                    workinfoimg.setImageResource(R.drawable.rightarrow);
                }else {
                    workinfo.setVisibility(View.VISIBLE);
                    workinfoimg.setImageResource(R.drawable.downarrow);
                }
            }
        });

        respinfolay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs each tap on the technician response header before toggling that section the
                // same way as the others.
                System.out.println("CLICK");
                if(techresp.getVisibility()==View.VISIBLE){
                    techresp.setVisibility(View.GONE);
                    respinfoimg.setImageResource(R.drawable.rightarrow);
                }else {
                    techresp.setVisibility(View.VISIBLE);
                    respinfoimg.setImageResource(R.drawable.downarrow);
                }
            }
        });



        return view;

    }

    /**
     * Dials the given number with ACTION_CALL, which needs the CALL_PHONE runtime permission.
     * Without it, the method requests the permission with code 100 and returns without dialing.
     * The number passed in is not kept, so the dial that onRequestPermissionsResult makes after a
     * grant uses the ticket's mobile_no value instead.
     */
    private void makeCall(String mobno) {
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + mobno));
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE},
                    100);
            return;
        }
        startActivity(callIntent);
    }

    /**
     * Dials the ticket's mobile_no value when CALL_PHONE is already granted; otherwise it requests
     * the permission with the same code 100 that onRequestPermissionsResult handles.
     */
    public void makePhoneCall() {
        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CALL_PHONE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE},
                    100);
        } else {
            makeCall(jsonObject.optString("mobile_no"));
        }
    }

    /**
     * Code 100 matches the requests in makeCall and makePhoneCall. A grant dials mobile_no from
     * jsonObject; a denial or an empty result array does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 100:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    {
                        makeCall(jsonObject.optString("mobile_no"));
                    }
                }
                break;
            default:

        }
    }

    /**
     * Requests the details of one ticket, with user_id and session_key read from the stored
     * USERDATA JSON. The params object is joined into the query string through its string form and
     * the body is an empty JSON object. Any failure, such as missing USERDATA, is dropped silently
     * and nothing is sent; this method never touches the views.
     */
    public void getData(String ticketid) {
// Params
        try {
            JSONObject params = new JSONObject();
            params.put("userId", new JSONObject(SharedPref.readString("USERDATA")).optString("user_id"));
            params.put("sessionkey", new JSONObject(SharedPref.readString("USERDATA")).optString("session_key"));
            params.put("ticketid", ticketid);

            service.makeJsonObjectRequest("http://203.0.113.24:8084/webservices3/ticketDetails.php?ticketParams=" + params, new JSONObject(), true);

        } catch (Exception e) {

        }
    }

    /**
     * Copies every shown field from the ticket JSON into the views and decides which controls are
     * visible. Several pairs switch between a read-only text view and a spinner: a non-empty
     * stored value shows the text and hides the spinner, while an empty value shows the spinner
     * for input. updateTicket later reads whichever member of each pair is visible, so the two
     * methods must stay in step.
     */
    public void setData(JSONObject jsonObject) {
        try {
            this.jsonObject = jsonObject;
            System.out.println("ticketdetails:" + jsonObject);

            // The toolbar title becomes the ticket number; a failure on this line falls into this
            // method's catch and skips all the filling below it.
            Home.mToolbar.setTitle(jsonObject.optString("ticketnumber"));
            cust_name.setText(jsonObject.optString("customername"));
            custtype.setText(jsonObject.optString("customertype"));
            custcontact.setText(jsonObject.optString("customercontactnumber"));
            email.setText(jsonObject.optString("customeremail"));
            product.setText(jsonObject.optString("product"));
            serialno.setText(jsonObject.optString("serialnumber"));
            model.setText(jsonObject.optString("model"));
            address.setText(jsonObject.optString("address"));
            modeltype.setText(jsonObject.optString("modeltype"));
            hmr.setText(jsonObject.optString("hmr"));
            ideaenquirynumber.setText(jsonObject.optString("ideaenquirynumber"));
            sitecontactperson.setText(jsonObject.optString("sitecontactperson"));
            sitecontactno.setText(jsonObject.optString("sitecontactpersonnumber"));
            alternatecontact.setText(jsonObject.optString("alternatecontactnumber"));

// Only the string "1" counts as relocated; getBranches uses the same test to choose between the
// relocated dealer and the original dealer.
if(jsonObject.optString("machinesiterelocated").equals("1")) {
    relocated.setVisibility(View.VISIBLE);
}else {
    relocated.setVisibility(View.GONE);

}
            relocatedcountry.setText(jsonObject.optString("relocatedcountry"));
            relocatedstate.setText(jsonObject.optString("relocatedstate"));
            relocateddistrict.setText(jsonObject.optString("relocateddistrict"));
            relocatedbranch.setText(jsonObject.optString("relocatedbranch"));
            relocateddealer.setText(jsonObject.optString("relocateddealer"));
            relocatedcontactperson.setText(jsonObject.optString("relocatedcontactpersonname"));
            relocatedcontactpersonno.setText(jsonObject.optString("relocatedcontactpersonnumber"));

            country.setText(jsonObject.optString("country"));
            state.setText(jsonObject.optString("state"));
            district.setText(jsonObject.optString("district"));
            branch.setText(jsonObject.optString("branch"));
            dealer.setText(jsonObject.optString("dealer"));
            contactperson.setText(jsonObject.optString("dealercontactpersonname"));
            contactpersonno.setText(jsonObject.optString("dealercontactpersonnumber"));

            callername.setText(jsonObject.optString("callername"));
            callerno.setText(jsonObject.optString("callernumber"));
            machinestatus.setText(jsonObject.optString("machinestatus"));
            description.setText(jsonObject.optString("description"));

            callsource.setText(jsonObject.optString("callsource"));
            ticketstatus.setText(jsonObject.optString("ticketstatus"));
            createdby.setText(jsonObject.optString("ticketcreatedby"));
            // The closed-or-reopened name is written only when non-empty, so the layout's own text
            // stays otherwise, while the role is always overwritten, even with an empty string.
            if(!DataValidation.isNullString(jsonObject.optString("closedorreopenedbyname")))
                closereopen.setText(jsonObject.optString("closedorreopenedbyname"));
            role.setText(jsonObject.optString("closedorreopenedbyrole"));
            callnature.setText(jsonObject.optString("callnature"));

            if(!DataValidation.isNullString(jsonObject.optString("callmode"))) {
                callmode.setText(jsonObject.optString("callmode"));
            }

            if(!DataValidation.isNullString(jsonObject.optString("remarks"))) {
                escalationremark.setText(jsonObject.optString("remarks"));
            }

            // Only these four roles, compared ignoring case, may edit the escalation remark; for
            // other roles it keeps whatever editability the layout gives it.
            if(SharedPref.readString("USER").equalsIgnoreCase("Dealer")||SharedPref.readString("USER").equalsIgnoreCase("Service Admin")||SharedPref.readString("USER").equalsIgnoreCase("Service Manager")||SharedPref.readString("USER").equalsIgnoreCase("Field Service Supervisor")) {
                escalationremark.setFocusable(true);
                escalationremark.setFocusableInTouchMode(true);
                escalationremark.setEnabled(true);
                escalationremark.setClickable(true);

            }

            // A quotation section is shown only when its quotation number is stored; the amount is
            // filled from the ticket even while its section stays hidden.
            if (!DataValidation.isNullString(jsonObject.optString("servicequotationamount")))
                servicequotationamt.setText(jsonObject.optString("servicequotationamount"));
            if (!DataValidation.isNullString(jsonObject.optString("servicequotationnumber"))) {
                servicequotation.setVisibility(View.VISIBLE);
                servicequotationno.setText(jsonObject.optString("servicequotationnumber"));
            }else
            {
                servicequotation.setVisibility(View.GONE);
            }
            if (!DataValidation.isNullString(jsonObject.optString("partsquotationamount")))
                partsquotationamt.setText(jsonObject.optString("partsquotationamount"));
            if (!DataValidation.isNullString(jsonObject.optString("partsquotationnumber"))) {
                partsquotation.setVisibility(View.VISIBLE);
                partsquotationno.setText(jsonObject.optString("partsquotationnumber"));
            }else
            {
                partsquotation.setVisibility(View.GONE);
            }

            // The ticket section reads functiongroup and defectcode, while the work section below
            // reads the separate keys functionsgroup and defectcodes.
            if (!DataValidation.isNullString(jsonObject.optString("functiongroup")))
                function.setText(jsonObject.optString("functiongroup"));
            if (!DataValidation.isNullString(jsonObject.optString("defectcode")))
                defect.setText(jsonObject.optString("defectcode"));
            if (!DataValidation.isNullString(jsonObject.optString("referenceticket")))
                referenceticket.setText(jsonObject.optString("referenceticket"));


            // Stored dates arrive as yyyy-MM-dd and are shown through date mode 2 as dd-MM-yyyy,
            // followed by one space and the stored time. updateTicket splits this text at the
            // first space, so the space must stay.
            if(!DataValidation.isNullString(jsonObject.optString("promisedtovisitdate")))
                promisedate.setText(date(jsonObject.optString("promisedtovisitdate"), 2)+" "+jsonObject.optString("promisedtovisittime"));
            if(!DataValidation.isNullString(jsonObject.optString("promiseclosuredate")))
                closuredate.setText(date(jsonObject.optString("promiseclosuredate"), 2)+" "+jsonObject.optString("promiseclosuretime"));
            if(!DataValidation.isNullString(jsonObject.optString("workordernumber")))
                workorderno.setText(jsonObject.optString("workordernumber"));

            // A stored technician shows as fixed text; without one, the spinner is shown and waits
            // for setTechnicianList to fill it.
            if(!DataValidation.isNullString(jsonObject.optString("technician"))){
                technicians.setText(jsonObject.optString("technician"));
                technicianspin.setVisibility(View.GONE);
                technicians.setVisibility(View.VISIBLE);
            }else
            {
                technicianspin.setVisibility(View.VISIBLE);
                technicians.setVisibility(View.GONE);

            }

            // The function group row is shown only for the Complaint and CSA call natures and
            // hidden for every other value, including an empty one.
            if(jsonObject.optString("callnature").equals("Complaint")||jsonObject.optString("callnature").equals("CSA"))
            {
                funclay.setVisibility(View.VISIBLE);
            }else {
                funclay.setVisibility(View.GONE);
            }
            if(!DataValidation.isNullString((jsonObject.optString("functionsgroup")))){
                funcgroup.setText(jsonObject.optString("functionsgroup"));
                functionspin.setVisibility(View.GONE);
                funcgroup.setVisibility(View.VISIBLE);
            }else {
                functionspin.setVisibility(View.VISIBLE);
                funcgroup.setVisibility(View.GONE);
            }

            if(!DataValidation.isNullString((jsonObject.optString("defectcodes")))){
                defcode.setText(jsonObject.optString("defectcodes"));
                defectcodespin.setVisibility(View.GONE);
                defcode.setVisibility(View.VISIBLE);
            }else {
                defectcodespin.setVisibility(View.VISIBLE);
                defcode.setVisibility(View.GONE);
            }

            // A stored "0" unchecks warranty and any other non-empty value checks it; an empty
            // value leaves the box in its current state.
            if(!DataValidation.isNullString((jsonObject.optString("warranty")))){
                if(jsonObject.optString("warranty").equals("0"))
                warranty.setChecked(false);
                else warranty.setChecked(true);
            }

            // A stored technician branch shows as text and hides the branch spinner, so no branch
            // lookup can start from it; updateTicket then sends this text as the branch.
            if(!DataValidation.isNullString((jsonObject.optString("technicianbranch")))){
                techbranch.setText(jsonObject.optString("technicianbranch"));
                branchspin.setVisibility(View.GONE);
                techbranch.setVisibility(View.VISIBLE);
            }else {
                techbranch.setVisibility(View.GONE);
                branchspin.setVisibility(View.VISIBLE);
            }

            if(!DataValidation.isNullString((jsonObject.optString("techniciancontactnNumber"))))
            techcontact.setText(jsonObject.optString("techniciancontactnNumber"));

            if(!DataValidation.isNullString((jsonObject.optString("tcllevel"))))
            tcllevel.setText(jsonObject.optString("tcllevel"));

            if(!DataValidation.isNullString((jsonObject.optString("supporttechnician")))){
                supporttech.setText(jsonObject.optString("supporttechnician"));
                supporttechspin.setVisibility(View.GONE);
                supporttech.setVisibility(View.VISIBLE);
            }else{
                supporttechspin.setVisibility(View.VISIBLE);
                supporttech.setVisibility(View.GONE);

            }

            if(!DataValidation.isNullString((jsonObject.optString("instructionstotechnician"))))
            instruction.setText(jsonObject.optString("instructionstotechnician"));

            if(!DataValidation.isNullString((jsonObject.optString("dateofcommissioning"))))
            commissioningdate.setText(date(jsonObject.optString("dateofcommissioning"),2));

            if(!DataValidation.isNullString((jsonObject.optString("warrantyclaimamount"))))
            warrantyamt.setText(jsonObject.optString("warrantyclaimamount"));

            // Three follow-up states. An open ticket whose follow-up is one of the two closed
            // values shows that value as fixed text together with the reopen and role rows. Any
            // other open ticket gets the editable spinner with options from setFollowuptype. A
            // ticket that is not open shows its follow-up as text with the reopen and role rows.
            if(jsonObject.optString("ticketstatus").equalsIgnoreCase("OPEN")&&(jsonObject.optString("followuptype").equalsIgnoreCase("Closed By Dealer")||jsonObject.optString("followuptype").equalsIgnoreCase("Closed by Volvo"))){
                System.out.println("MML");
                followuptype.setVisibility(View.GONE);
                followuptypetext.setVisibility(View.VISIBLE);
                followuptypetext.setText(jsonObject.optString("followuptype"));
                rolelay.setVisibility(View.VISIBLE);
                reopen.setVisibility(View.VISIBLE);
            }else if(jsonObject.optString("ticketstatus").equalsIgnoreCase("OPEN")){
                followuptype.setVisibility(View.VISIBLE);
                followuptypetext.setVisibility(View.GONE);
                setFollowuptype(jsonObject.optString("followuptype"));
                rolelay.setVisibility(View.GONE);
                reopen.setVisibility(View.GONE);
            }
            else
            {
                followuptype.setVisibility(View.GONE);
                followuptypetext.setVisibility(View.VISIBLE);
                followuptypetext.setText(jsonObject.optString("followuptype"));
                rolelay.setVisibility(View.VISIBLE);
                reopen.setVisibility(View.VISIBLE);
            }

           // The response list gets a header row at index 0 with Status and Time labels, and each
           // techResponse entry moves up one index, so n responses become n+1 rows. When
           // techResponse is absent, optJSONArray returns null, the length call throws, and the
           // catch leaves the list without an adapter.
           try {
               if (jsonObject.optJSONArray("techResponse").length() > 0) {
                   JSONArray js = new JSONArray();
                   js.put(0, new JSONObject().put("response_status", "Status")
                           .put("response_date", "Time"));
                   for (int i = 0; i < jsonObject.optJSONArray("techResponse").length();
                        i++) {
                       js.put(i + 1, jsonObject.optJSONArray("techResponse").optJSONObject(i));
                   }

                   // The list is set up only when there are responses; with an empty array nothing
                   // is bound and the list shows no rows.
                   mRecyclerView = view
                           .findViewById(R.id.gridfollow);
                   mRecyclerView.setHasFixedSize(true);
                   mLayoutManager = new LinearLayoutManager(getActivity());
                   mRecyclerView.setLayoutManager(mLayoutManager);

                   Adapter_Follow_Up adapter = new Adapter_Follow_Up(
                           getActivity(), js);
                   mRecyclerView.setAdapter(adapter);

               }
           }catch (Exception e){

           }

           // A stored Responded follow-up unlocks the service quotation fields at load time,
           // before the user makes any spinner choice.
           if(jsonObject.optString("followuptype").equals("Responded"))
           setquotationEditable();

            if(!DataValidation.isNullString(jsonObject.optString("technicianupdate")))
            techupdate.setText(jsonObject.optString("technicianupdate"));

        } catch (Exception e) {
            e.printStackTrace();
       }

        // Runs after the fill and outside its try; the save action is shown only for Open tickets,
        // using the menu item stored by the menu methods.
        if(jsonObject.optString("ticketstatus").equalsIgnoreCase("Open")){
            save.setVisible(true);
        }else
        {
            save.setVisible(false);
        }

    }


    /**
     * Fills the technician contact and level from one technician entry, reading its mobilenumber
     * and tcllevel keys; absent keys write empty strings.
     */
    public void settechFields(JSONObject jsonObject){
        try {

            techcontact.setText(jsonObject.optString("mobilenumber"));
            tcllevel.setText(jsonObject.optString("tcllevel"));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Chooses the follow-up spinner options from three inputs: the user role stored under USER,
     * the ticket's call nature and the current follow-up name. CSA and Blue CSA tickets get an
     * assignment list; there, a current value of Assign to Technician offers more than itself only
     * once the technician update is JOC or JNC. Other call natures map each current follow-up name
     * to its own array resource. When no case matches, the adapter stays null and the spinner is
     * given no items.
     */
    public void setFollowuptype(String name){


        try {
          techupdates=jsonObject.optString("technicianupdate");
        }catch (Exception e){

        }
            ArrayAdapter<String> followupspinneradapter = null;
            // The first role group is compared ignoring case. In the second group only the first
            // role ignores case, so HO, RM and GM must match exactly.
            if(SharedPref.readString("USER").equalsIgnoreCase("Dealer")||SharedPref.readString("USER").equalsIgnoreCase("Service Admin")||SharedPref.readString("USER").equalsIgnoreCase("Service Manager")||SharedPref.readString("USER").equalsIgnoreCase("Field Service Supervisor")){

                if(jsonObject.optString("callnature").equals("CSA")||jsonObject.optString("callnature").equals("Blue CSA"))
                {
                    if(name.equals("Assign to Technician")){
                        if(techupdates.equals("JOC")||techupdates.equals("JNC")) {
                            followupspinneradapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.closeassigntechnician));
                        }else
                        {
                            followupspinneradapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, new String[]{"Assign to Technician"});
                        }
                    }else {
                        followupspinneradapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.assigntechnician));
                    }
                }
                else
                {
                    // An empty name, meaning no follow-up yet, gets the full starting list; the
                    // second role group has no case for an empty name.
                    if (name.equals("")) {
                        followupspinneradapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.followuptype));
                    }else if(name.equalsIgnoreCase("Responded")){
                        followupspinneradapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.responded));
                    }else if(name.equalsIgnoreCase("Solved Via Call")){
                        followupspinneradapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.solvedviacall));
                    }
                    else if(name.equalsIgnoreCase("Proceed To Service Quotation")){
                        followupspinneradapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.proceedtoservicequotation));
                    }
                    else if(name.equalsIgnoreCase("Proceed To Parts Quotation")) {
                        followupspinneradapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.proceedtopartsquotation));
                    }
                    else if(name.equalsIgnoreCase("Proceed Work Order")){
                        // For these steps a technician update of exactly JOC swaps in the arrays
                        // whose names end in 1; any other value, JNC included, uses the plain
                        // arrays.
                        if(techupdates.equals("JOC")) {
                            followupspinneradapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.proceedtoworkorder1));
                        }else {
                            followupspinneradapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.proceedtoworkorder));
                        }
                    }
                    else if(name.equalsIgnoreCase("Service Quotation Approved")){
                        if(techupdates.equals("JOC")) {
                            followupspinneradapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.servicequotationapproved1));
                        }else {
                            followupspinneradapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.servicequotationapproved));
                        }
                    }
                    else if(name.equalsIgnoreCase("Parts Quotation Rejected")) {
                        followupspinneradapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.partsquotationrejected));
                    }
                    else if(name.equalsIgnoreCase("Service Quotation Rejected")) {
                        followupspinneradapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.servicequotationrejected));
                    }
                    else if(name.equalsIgnoreCase("Parts Quotation Approved")){
                        if(techupdates.equals("JOC")) {
                            followupspinneradapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.partsquotationapproved1));
                        }else {
                            followupspinneradapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.partsquotationapproved));
                        }
                    }}


            }else if(SharedPref.readString("USER").equalsIgnoreCase("Volvo Team")||SharedPref.readString("USER").equals("HO")||SharedPref.readString("USER").equals("RM")||SharedPref.readString("USER").equals("GM")){

                if(jsonObject.optString("callnature").equals("CSA")||jsonObject.optString("callnature").equals("Blue CSA"))
                {
                    if(name.equals("Assign to Technician")) {
                        if (techupdates.equals("JOC")||techupdates.equals("JNC")) {
                            followupspinneradapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.volvocloseassigntechnician));
                        } else {
                            followupspinneradapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, new String[]{"Assign to Technician"});
                        }
                    }else {
                        followupspinneradapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.volvoassigntechnician));
                    }
                }else {
                    if(name.equalsIgnoreCase("Responded")) {
                        followupspinneradapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.volvoresponded));
                    }else if(name.equalsIgnoreCase("Solved Via Call")){
                        followupspinneradapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.volvosolvedviacall));
                    }
                    else if(name.equalsIgnoreCase("Proceed To Service Quotation")){
                        followupspinneradapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.volvoproceedtoservicequotation));
                    }
                    else if(name.equalsIgnoreCase("Proceed To Parts Quotation")){
                        followupspinneradapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.volvoproceedtopartsquotation));
                    }
                    else if(name.equalsIgnoreCase("Proceed Work Order")){
                        followupspinneradapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.volvoproceedtoworkorder));
                    }
                    else if(name.equalsIgnoreCase("Service Quotation Approved")){
                        followupspinneradapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.volvoservicequotationapproved));
                    }
                    else if(name.equalsIgnoreCase("Parts Quotation Rejected")){
                        followupspinneradapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.volvopartsquotationrejected));
                    }
                    else if(name.equalsIgnoreCase("Service Quotation Rejected")){
                        followupspinneradapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.volvoservicequotationrejected));
                    }
                    else if(name.equalsIgnoreCase("Parts Quotation Approved")){
                        followupspinneradapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.volvopartsquotationapproved));
                    }}


            }

            // Setting the adapter selects its first item, which fires the follow-up listener with
            // that option.
            followuptype.setAdapter(followupspinneradapter);

    }

    /**
     * Builds the technician spinner as a placeholder followed by each entry's technicianname, and
     * keeps the array for the position lookup in the technicianspin listener. The adapter is
     * created inside the loop, so an empty array sets none and the spinner keeps its earlier list.
     */
    public void setTechnicianList(JSONArray jsonArray){
        techArray=jsonArray;
        SpinnerAdapter techspinadapter;
        ArrayList<String> tech=new ArrayList<>();
        tech.add("Select a technician");

        for(int i=0;i<jsonArray.length();i++) {
            tech.add(jsonArray.optJSONObject(i).optString("technicianname"));
            techspinadapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, tech);
            technicianspin.setAdapter(techspinadapter);
        }
    }

    /**
     * Same shape as setTechnicianList but for the support spinner; the array itself is not kept,
     * because updateTicket sends only the chosen name.
     */
    public void setSupportTechnicianList(JSONArray jsonArray){
        SpinnerAdapter techspinadapter;
        ArrayList<String> tech=new ArrayList<>();
        tech.add("Select a technician");

        for(int i=0;i<jsonArray.length();i++) {
            tech.add(jsonArray.optJSONObject(i).optString("technicianname"));
            techspinadapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, tech);
            supporttechspin.setAdapter(techspinadapter);
        }
    }

    /**
     * Position 0 is the placeholder, which the branchspin listener and validateUpdate both treat
     * as no choice; with an empty array the spinner keeps its earlier list.
     */
    public void setBranches(JSONArray jsonArray){
        SpinnerAdapter branchspinadapter;
        ArrayList<String> branches=new ArrayList<>();
        branches.add("Select a branch");

        for(int i=0;i<jsonArray.length();i++) {
            branches.add(jsonArray.optJSONObject(i).optString("branch"));
            branchspinadapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, branches);
            branchspin.setAdapter(branchspinadapter);
        }
    }

    /**
     * Requests the technicians of one branch. The branch name is URI-encoded before going into the
     * params object, which is then placed in the query string with an empty JSON body.
     */
    public void getTechnician(String tech){
        try {
            JSONObject params = new JSONObject();
            params.put("userId", new JSONObject(SharedPref.readString("USERDATA")).optString("user_id"));
            params.put("sessionkey",new JSONObject(SharedPref.readString("USERDATA")).optString("session_key"));
            params.put("branch", Uri.encode(tech));

            service.makeJsonObjectRequest("http://203.0.113.24:8084/webservices3/technicianLists.php?technicianParams=" + params, new JSONObject(), true);

        }
        catch(Exception e){
            e.printStackTrace();
        }


    }

    /**
     * Requests support technicians for the branch currently selected in branchspin. When that
     * spinner has no selection, getSelectedItem returns null, the toString call throws, and the
     * catch logs it without sending anything.
     */
    public void getSupportTech(){
        try {
            JSONObject params = new JSONObject();
            params.put("userId", new JSONObject(SharedPref.readString("USERDATA")).optString("user_id"));
            params.put("sessionkey",new JSONObject(SharedPref.readString("USERDATA")).optString("session_key"));
            params.put("branch", Uri.encode(branchspin.getSelectedItem().toString()));

            service.makeJsonObjectRequest("http://203.0.113.24:8084/webservices3/supportTechnicianList.php?technicianParams="+params, new JSONObject(), true);

        }
        catch(Exception e){
            e.printStackTrace();
        }


    }

    /**
     * Requests the branches for the ticket's dealer, taking the relocated dealer when
     * machinesiterelocated is "1". It reads the dealer text views, so setData must have filled
     * them first.
     */
    public void getBranches(){
        try {
            JSONObject params = new JSONObject();
            params.put("userId", new JSONObject(SharedPref.readString("USERDATA")).optString("user_id"));
            params.put("sessionkey",new JSONObject(SharedPref.readString("USERDATA")).optString("session_key"));

            if(jsonObject.optString("machinesiterelocated").equals("1"))
                params.put("dealer", Uri.encode(relocateddealer.getText().toString()));
            else
                params.put("dealer", Uri.encode(dealer.getText().toString()));

            service.makeJsonObjectRequest("http://203.0.113.24:8084/webservices3/technicianBranchlist.php?technicianParams=" + params, new JSONObject(), true);

        }
        catch(Exception e){
            e.printStackTrace();
        }


    }


    /**
     * Unlocks the spinners, the two date fields, the instructions and the work-order number for a
     * work-order step. No code in this class locks them again, so once unlocked they stay editable
     * while the fragment lives.
     */
    public void setFieldsEditable(){

        setFuncedit();
        technicianspin.setClickable(true);
        promisedate.setClickable(true);
        closuredate.setClickable(true);

        supporttechspin.setClickable(true);
        branchspin.setClickable(true);
        instruction.setClickable(true);
        instruction.setFocusable(true);
        instruction.setCursorVisible(true);
        instruction.setFocusableInTouchMode(true);

        workorderno.setClickable(true);
        workorderno.setFocusable(true);
        workorderno.setCursorVisible(true);
        workorderno.setFocusableInTouchMode(true);
    }

    /**
     * Unlocks only the function group and defect code spinners; setFieldsEditable calls it first.
     */
    public void setFuncedit(){

        functionspin.setClickable(true);
        defectcodespin.setClickable(true);
    }

    /**
     * Collects the edited ticket into one JSON payload and posts it as the request body, unlike
     * the lookups, which use the query string. Each value comes from whichever of a spinner or a
     * text view is visible, mirroring the choice setData made. Any exception other than the caught
     * NullPointerExceptions stops the method before the request is sent, and the user is not told.
     */
    public void updateTicket(){

        JSONObject ticketupdate=new JSONObject();

        try {

            ticketupdate.put("sessionkey", new JSONObject(SharedPref.readString("USERDATA")).optString("session_key"));
            ticketupdate.put("userid",new JSONObject(SharedPref.readString("USERDATA")).optString("user_id"));
            ticketupdate.put("record", jsonObject.optString("ticketid"));
            // The follow-up goes under cf_1029: the spinner choice while the spinner is shown,
            // otherwise the fixed text setData put in followuptypetext.
            if(followuptype.getVisibility()==View.VISIBLE)
            ticketupdate.put("cf_1029",followuptype.getSelectedItem().toString());
            else ticketupdate.put("cf_1029",followuptypetext.getText().toString());
            ticketupdate.put("cf_1035",servicequotationno.getText().toString());
            ticketupdate.put("cf_1037",servicequotationamt.getText().toString());
            ticketupdate.put("cf_1031",partsquotationno.getText().toString());
            ticketupdate.put("cf_1033",partsquotationamt.getText().toString());
            ticketupdate.put("cf_1067",remarks.getText().toString());
            ticketupdate.put("solution",escalationremark.getText().toString());
            ticketupdate.put("cf_1065",alternatecontact.getText().toString());

            // Warranty is sent as "1" or "0", the same values setData maps back to the checkbox.
            if(warranty.isChecked())
            ticketupdate.put("cf_1049","1");
            else ticketupdate.put("cf_1049","0");

            try {

                // A branch spinner with no adapter has a null selection, so toString throws and
                // the catch sends an empty branch instead; the same pattern guards the support
                // technician, technician, function and defect values.
                if (branchspin.getVisibility()==View.VISIBLE) {
                    ticketupdate.put("cf_1097", branchspin.getSelectedItem().toString());
                } else {
                    ticketupdate.put("cf_1097", techbranch.getText().toString());

                }
            }catch (NullPointerException e){

                ticketupdate.put("cf_1097", "");

            }

            ticketupdate.put("cf_1061", techcontact.getText().toString());
            ticketupdate.put("cf_1077", tcllevel.getText().toString());

            try {
                if (supporttechspin.getVisibility()==View.VISIBLE){
                    ticketupdate.put("cf_1063", supporttechspin.getSelectedItem().toString());
                }
                else {
                    ticketupdate.put("cf_1063", supporttech.getText().toString());
                }

            }catch (NullPointerException e){
                ticketupdate.put("cf_1063", "");

            }
            ticketupdate.put("cf_1069", instruction.getText().toString());
            // The commissioning date goes back as yyyy-MM-dd through date mode 1. An empty field
            // makes date return null, and JSONObject.put with a null value removes the key, so no
            // commissioning date is sent.
            ticketupdate.put("cf_1073", date(commissioningdate.getText().toString(), 1));
            ticketupdate.put("cf_1071", warrantyamt.getText().toString());


            // With the technician spinner shown and only the placeholder chosen, a toast asks for
            // a technician, but the update carries on without the cf_1059 key.
            try {
                if(technicianspin.getVisibility()==View.VISIBLE) {
                    if(technicianspin.getSelectedItemPosition()==0)
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.technicianselect),
                                Toast.LENGTH_SHORT).show();
                    else {
                        ticketupdate.put("cf_1059", technicianspin.getSelectedItem().toString());
                    }
                }else
                    ticketupdate.put("cf_1059", technicians.getText().toString());
            }catch (NullPointerException e){
                ticketupdate.put("cf_1059", "");

            }


            try {
                if(functionspin.getVisibility()==View.VISIBLE)
                    ticketupdate.put("cf_1043",functionspin.getSelectedItem().toString());
                else
                    ticketupdate.put("cf_1043",funcgroup.getText().toString());
            }catch (NullPointerException e){
                ticketupdate.put("cf_1043","");
            }

            try {
                if(defectcodespin.getVisibility()==View.VISIBLE)
                    ticketupdate.put("cf_1045",defectcodespin.getSelectedItem().toString());
                else
                    ticketupdate.put("cf_1045",defcode.getText().toString());
            }catch (NullPointerException e){
                ticketupdate.put("cf_1045","");
            }

            ticketupdate.put("cf_1047",workorderno.getText().toString());

            // Promised and closure texts have the form date, space, time. Splitting at the first
            // space sends the date converted to yyyy-MM-dd and the time part as shown. A non-empty
            // text without a space leaves name[1] out of range, which throws and stops the request
            // in the outer catch.
            if(promisedate.getText().length()>0) {
                String[] name = promisedate.getText().toString().split(" ", 2);
                ticketupdate.put("cf_1051", date(name[0], 1));
                ticketupdate.put("cf_1053",name[1]);
            }
            if(closuredate.getText().length()>0) {
                String[] name1 = closuredate.getText().toString().split(" ", 2);
                ticketupdate.put("cf_1055", date(name1[0], 1));
                ticketupdate.put("cf_1057",name1[1]);
            }


            // Only this request uses a real body; the boolean argument is passed as true, the same
            // as in every other request here.
            service.makeJsonObjectRequest("http://203.0.113.24:8084/webservices3/dealerUpdated.php", ticketupdate, true);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlocks both service quotation fields; called for a Proceed To Service Quotation choice and,
     * from setData, for a stored Responded follow-up.
     */
    public void setquotationEditable(){

        servicequotationno.setClickable(true);
        servicequotationno.setFocusable(true);
        servicequotationno.setFocusableInTouchMode(true);
        servicequotationno.setCursorVisible(true);

        servicequotationamt.setClickable(true);
        servicequotationamt.setFocusable(true);
        servicequotationamt.setFocusableInTouchMode(true);
        servicequotationamt.setCursorVisible(true);
    }

    /**
     * Unlocks both parts quotation fields; called only for a Proceed To Parts Quotation choice.
     */
    public void setpartquotationEditable(){

        partsquotationno.setClickable(true);
        partsquotationno.setFocusable(true);
        partsquotationno.setFocusableInTouchMode(true);
        partsquotationno.setCursorVisible(true);

        partsquotationamt.setClickable(true);
        partsquotationamt.setFocusable(true);
        partsquotationamt.setFocusableInTouchMode(true);
        partsquotationamt.setCursorVisible(true);
    }

    /**
     * Opens a date picker preset to today. The picked date is built as year-month-day with the
     * zero-based month plus one, then parsed and reformatted so that single digits gain a leading
     * zero, and stored in date_and_time. Code 1 or 2 then opens the time picker for the promised
     * or closure field, code 4 writes the commissioning field directly, and any other code stores
     * the date and stops.
     */
    private void getDate(final int i) {
        Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);

        // Launch Date Picker Dialog
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // The month argument is zero-based, so the third month arrives as 2 and is
                        // written as 3; single-digit months and days are padded only by the
                        // reformat below.
                        String date =  Integer.toString(year) + "-" + Integer.toString(monthOfYear+ 1)
                                + "-" + Integer.toString(dayOfMonth);
                        String date1 = null;
                        DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");
                        Date testDate = null;
                        try {
                            if (!date.equalsIgnoreCase(null) && !date.equalsIgnoreCase("")) {
                                testDate = inputFormat.parse(date);
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        SimpleDateFormat outputFormat = new SimpleDateFormat("dd-MM-yyyy");
                        // The parse always succeeds for picker values, so date1 is normally set;
                        // the null check keeps date_and_time null if it ever fails.
                        if (testDate != null) {
                            date1 = outputFormat.format(testDate);
                        }
                        date_and_time = date1;
                        if(i==1)
                            getTime(1);
                        else if(i==2)
                            getTime(2);
                        else if(i==4)
                            commissioningdate.setText(date_and_time);

                    }
                }, mYear, mMonth, mDay);
        datePickerDialog.show();
    }


    /**
     * Converts between the screen form and the server form: mode 1 turns dd-MM-yyyy into
     * yyyy-MM-dd and mode 2 does the reverse. It returns null for an empty string, for text that
     * fails to parse, and for any other mode, since no input format is set then.
     */
    public String date(String date, int i) {
        String date1 = null;
        DateFormat inputFormat = null;
        DateFormat outputFormat = null;
        if (i == 1) {
            inputFormat = new SimpleDateFormat("dd-MM-yyyy");
        } else if (i == 2) {
            inputFormat = new SimpleDateFormat("yyyy-MM-dd");
        }
        Date testDate = null;
        try {
            if (inputFormat != null && !date.equalsIgnoreCase(null) && !date.equalsIgnoreCase("")) {
                testDate = inputFormat.parse(date);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (i == 1) {
            outputFormat = new SimpleDateFormat("yyyy-MM-dd");
        } else if (i == 2) {
            outputFormat = new SimpleDateFormat("dd-MM-yyyy");
        }
        if (testDate != null) {
            date1 = outputFormat.format(testDate);
        }
        return date1;
    }

    /**
     * Opens a time picker preset to the current hour and minute, shown with AM and PM. The picked
     * hour and minute, plus the current clock's seconds, are appended to date_and_time. The result
     * is parsed and reformatted as dd-MM-yyyy HH:mm:ss, so hour 9 and minute 5 become 09:05, then
     * written to the promised field for code 1 or the closure field for code 2.
     */
    private void getTime(final int k) {

        Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        mMonth = mMonth + 1;

        mHour = c.get(Calendar.HOUR_OF_DAY);
        mMinute = c.get(Calendar.MINUTE);

        // Launch Time Picker Dialog
        TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(),
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay,
                                          int minute) {
                        // The picker offers no seconds, so the seconds come from the clock at the
                        // moment the time is set.
                        SimpleDateFormat dformat = new SimpleDateFormat("ss");
                        Calendar now = Calendar.getInstance();
                        String date1 = date_and_time + " " + Integer.toString(hourOfDay) + ":" + Integer.toString(minute) + ":" + dformat.format(now.getTime()).toString();
                        System.out.println("TIME : " + date1);
                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                        Date dateObj = null;
                        try {
                            dateObj = sdf.parse(date1);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        // Formatting the parsed value again pads the hour and minute to two
                        // digits, giving the fixed form that updateTicket splits.
                        String output = sdf.format(dateObj);
                        if(k==1)
                        promisedate.setText(output);
                        if(k==2)
                            closuredate.setText(output);
                    }
                }, mHour, mMinute, false);


        timePickerDialog.show();
    }

    /**
     * Checks the required fields for the chosen follow-up step and returns true only when they
     * pass and a remark has been entered. The first failing field gets a toast, a shake animation
     * and focus, and the method returns false at once. Which checks apply depends on the stored
     * follow-up type as well as the spinner choice. Any exception, for example while jsonObject is
     * still null, also yields false.
     */
    public boolean validateUpdate() {
        boolean valid = false;
        try {
            // After Responded, the next step sets the requirements: both service quotation fields,
            // both parts quotation fields, or the full work-order set of number, branch,
            // technician, support technician, promised date and closure date.
            if (jsonObject.optString("followuptype").equals("Responded")) {
                // The literal is compared against the selection, so a null selection simply fails
                // the test instead of throwing.
                if ("Proceed To Service Quotation".equals(followuptype.getSelectedItem())) {
                    if (DataValidation.isNullString(servicequotationno.getText().toString())) {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.quotationnoerr),
                                Toast.LENGTH_SHORT).show();
                        servicequotationno.setError(getResources().getString(R.string.quotationnoerr));
                        servicequotationno.startAnimation(shake);
                        servicequotationno.requestFocus();
                        return valid;
                    }else if(DataValidation.isNullString(servicequotationamt.getText().toString())) {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.quotationamterr),
                                Toast.LENGTH_SHORT).show();
                        servicequotationamt.setError(getResources().getString(R.string.quotationamterr));
                        servicequotationamt.startAnimation(shake);
                        servicequotationamt.requestFocus();
                        return valid;
                    }

                }
                else if ("Proceed To Parts Quotation".equals(followuptype.getSelectedItem())) {

                     if(DataValidation.isNullString(partsquotationno.getText().toString())) {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.quotationnoerr),
                                Toast.LENGTH_SHORT).show();
                        partsquotationno.startAnimation(shake);
                        partsquotationno.requestFocus();
                        return valid;
                    }else if(DataValidation.isNullString(partsquotationamt.getText().toString())) {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.quotationamterr),
                                Toast.LENGTH_SHORT).show();
                        partsquotationamt.startAnimation(shake);
                        partsquotationamt.requestFocus();
                        return valid;
                    }

                }
               else if("Proceed Work Order".equals(followuptype.getSelectedItem())) {
                    if(DataValidation.isNullString(workorderno.getText().toString())){
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.workordernoerr),
                                Toast.LENGTH_SHORT).show();
                        workorderno.startAnimation(shake);
                        workorderno.requestFocus();
                        return valid;
                    }else if(branchspin.getSelectedItemPosition()==0){
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.branchselecterr),
                                Toast.LENGTH_SHORT).show();
                        branchspin.startAnimation(shake);
                        branchspin.requestFocus();
                        return valid;
                    }else if(technicianspin.getSelectedItemPosition()==0){
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.technicianselecterr),
                                Toast.LENGTH_SHORT).show();
                        technicianspin.startAnimation(shake);
                        technicianspin.requestFocus();
                        return valid;
                    }else if(supporttechspin.getSelectedItemPosition()==0){
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.supporttechnicianselecterr),
                                Toast.LENGTH_SHORT).show();
                        supporttechspin.startAnimation(shake);
                        supporttechspin.requestFocus();
                        return valid;
                    }
                    else if(DataValidation.isNullString(promisedate.getText().toString())){
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.promisedtimeerr),
                                Toast.LENGTH_SHORT).show();
                        promisedate.startAnimation(shake);
                        promisedate.requestFocus();
                        return valid;
                    }else if(DataValidation.isNullString(closuredate.getText().toString())){
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.closuredateerr),
                                Toast.LENGTH_SHORT).show();
                        closuredate.startAnimation(shake);
                        closuredate.requestFocus();
                        return valid;
                    }


                }
            }
            else if(jsonObject.optString("followuptype").equals("Service Quotation Approved")||jsonObject.optString("followuptype").equals("Parts Quotation Approved")){
                if("Proceed Work Order".equals(followuptype.getSelectedItem())){
                    if(DataValidation.isNullString(workorderno.getText().toString())){
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.workordernoerr),
                                Toast.LENGTH_SHORT).show();
                        workorderno.startAnimation(shake);
                        workorderno.requestFocus();
                        return valid;
                    }else if(branchspin.getSelectedItemPosition()==0){
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.branchselecterr),
                                Toast.LENGTH_SHORT).show();
                        branchspin.startAnimation(shake);
                        branchspin.requestFocus();
                        return valid;
                    }else if(technicianspin.getSelectedItemPosition()==0){
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.technicianselecterr),
                                Toast.LENGTH_SHORT).show();
                        technicianspin.startAnimation(shake);
                        technicianspin.requestFocus();
                        return valid;
                    }else if(supporttechspin.getSelectedItemPosition()==0){
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.supporttechnicianselecterr),
                                Toast.LENGTH_SHORT).show();
                        supporttechspin.startAnimation(shake);
                        supporttechspin.requestFocus();
                        return valid;
                    }
                    else if(DataValidation.isNullString(promisedate.getText().toString())){
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.promisedtimeerr),
                                Toast.LENGTH_SHORT).show();
                        promisedate.startAnimation(shake);
                        promisedate.requestFocus();
                        return valid;
                    }else if(DataValidation.isNullString(closuredate.getText().toString())){
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.closuredateerr),
                                Toast.LENGTH_SHORT).show();
                        closuredate.startAnimation(shake);
                        closuredate.requestFocus();
                        return valid;
                    }else if(DataValidation.isNullString(commissioningdate.getText().toString())){
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.commissionningdatedateerr),
                                Toast.LENGTH_SHORT).show();
                        commissioningdate.startAnimation(shake);
                        commissioningdate.requestFocus();
                        return valid;
                    }
                }


            }
            else if("Assign to Technician".equals(followuptype.getSelectedItem())) {
                if (DataValidation.isNullString(workorderno.getText().toString())) {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.workordernoerr),
                            Toast.LENGTH_SHORT).show();
                    workorderno.startAnimation(shake);
                    workorderno.requestFocus();
                    return valid;
                } else if (branchspin.getSelectedItemPosition() == 0) {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.branchselecterr),
                            Toast.LENGTH_SHORT).show();
                    branchspin.startAnimation(shake);
                    branchspin.requestFocus();
                    return valid;
                } else if (technicianspin.getSelectedItemPosition() == 0) {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.technicianselecterr),
                            Toast.LENGTH_SHORT).show();
                    technicianspin.startAnimation(shake);
                    technicianspin.requestFocus();
                    return valid;
                } else if (supporttechspin.getSelectedItemPosition() == 0) {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.supporttechnicianselecterr),
                            Toast.LENGTH_SHORT).show();
                    supporttechspin.startAnimation(shake);
                    supporttechspin.requestFocus();
                    return valid;
                } else if (DataValidation.isNullString(promisedate.getText().toString())) {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.promisedtimeerr),
                            Toast.LENGTH_SHORT).show();
                    promisedate.startAnimation(shake);
                    promisedate.requestFocus();
                    return valid;
                } else if (DataValidation.isNullString(closuredate.getText().toString())) {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.closuredateerr),
                            Toast.LENGTH_SHORT).show();
                    closuredate.startAnimation(shake);
                    closuredate.requestFocus();
                    return valid;
                }

            }else if("Closed By Dealer".equals(followuptype.getSelectedItem())){
                if(DataValidation.isNullString(commissioningdate.getText().toString())){
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.commissionningdatedateerr),
                            Toast.LENGTH_SHORT).show();
                    commissioningdate.startAnimation(shake);
                    commissioningdate.requestFocus();
                    return valid;
                }
            }

            // Every path that passes the step checks ends here, and a non-empty remark is the only
            // thing that sets valid to true.
            if(DataValidation.isNullString(remarks.getText().toString())){
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.remarkerr),
                        Toast.LENGTH_SHORT).show();
                remarks.startAnimation(shake);
                remarks.requestFocus();
            }else
                valid = true;
            }
        catch (Exception e){

        }
        return valid;
    }

    /**
     * Asks for confirmation before sending, and only the positive button calls updateTicket. The
     * builder is made non-cancelable, but the later setCancelable(true) on the shown dialog lets
     * the back key dismiss it without sending.
     */
    public void showDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(getResources().getString(R.string.sure));
        alertDialogBuilder
                .setMessage(getResources().getString(R.string.confirm))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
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
        alertDialog.setCancelable(true);
    }


    /**
     * Adds the main menu, keeps the save item and hides log_out. While jsonObject is still null,
     * the optString call throws before log_out is hidden, so the catch leaves both items as the
     * menu file defines them.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main, menu);
        save = menu.findItem(R.id.save);
        try {
            if(jsonObject.optString("ticketstatus").equalsIgnoreCase("Open")){
                save.setVisible(true);
            }else
            {
                save.setVisible(false);
            }
            menu.findItem(R.id.log_out).setVisible(false);
        }catch (Exception e){

        }

    }

    /**
     * Recomputes save visibility each time the menu is prepared, so it follows the ticket status
     * in the latest jsonObject.
     */
    @Override
    public void onPrepareOptionsMenu (Menu menu) {
        super.onPrepareOptionsMenu(menu);
        try {
            save = menu.findItem(R.id.save);

            if(jsonObject.optString("ticketstatus").equalsIgnoreCase("Open")){
                save.setVisible(true);
            }else
            {
                save.setVisible(false);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }


    /**
     * Save runs validation and, only when it passes, the confirm dialog; the keyboard is hidden
     * either way and the event is reported as handled. Other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag = false;
        switch (item.getItemId()) {
            case R.id.save:
                if(validateUpdate()) {
                    showDialog();
                }
                im.hideSoftInputFromWindow(remarks.getWindowToken(), 0);

                flag = true;
                break;
            default:
                flag = super.onOptionsItemSelected(item);
                break;
        }
        return flag;
    }


}
