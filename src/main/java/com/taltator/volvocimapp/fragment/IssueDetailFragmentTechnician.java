/*
 * Shows one service ticket to a technician and lets them post the next response with a remark.
 * onCreateView binds the widgets, parses the ticket JSON passed as the "DATA" argument and hands
 * it to setData. setData fills the labels, builds the response spinner via setFollowuptype and
 * lists earlier responses. It also shows the input rows and Save item only for open tickets. The
 * save path runs onOptionsItemSelected, then validate, then showDialog, then updateTicket, which
 * sends the update or queues it offline. The jsonObject field holds the displayed ticket and is
 * shared by setData, setFollowuptype, updateTicket and the menu callbacks.
 */
package com.taltator.volvocimapp.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.taltator.volvocimapp.R;
import com.taltator.volvocimapp.activity.Home;
import com.taltator.volvocimapp.adapter.Adapter_Follow_Up;
import com.taltator.volvocimapp.utils.CallWebService;
import com.taltator.volvocimapp.utils.CheckNetworkConnctivity;
import com.taltator.volvocimapp.utils.DataValidation;
import com.taltator.volvocimapp.utils.Font;
import com.taltator.volvocimapp.utils.OfflineMode;
import com.taltator.volvocimapp.utils.SharedPref;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class IssueDetailFragmentTechnician extends Fragment {

    RecyclerView mRecyclerView;
    CallWebService service;

    LinearLayoutManager mLayoutManager;

    /**
     * Read-only labels bound by id in onCreateView and filled from the ticket JSON in setData.
     */
    Font ticketno, callnature, callername, callerno, machinestatus, closuredate, serialno, promiseddate, workorderno,
            sitecontactperson, sitecontactno, function, defect, address, location,
            customername, model, instructions, customercontact;

    LinearLayout remarklay, responselay;
    /**
     * Save action; assigned in onCreateOptionsMenu and onPrepareOptionsMenu, and its visibility is
     * also toggled by setData from the ticket status.
     */
    MenuItem save;
    Spinner response;
    EditText remark;
    SharedPref sp;
    View view;
    /**
     * The ticket currently shown; updateTicket takes its "ticketid", and the menu callbacks read
     * its "ticketstatus".
     */
    JSONObject jsonObject;
    /**
     * Shake animation that validate plays on the remark field when it is left empty.
     */
    Animation shake;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = layoutInflater.inflate(R.layout.issue_details_technician, null);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the host calls onCreateOptionsMenu and the Save item appears for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.issue_details_technician, container, false);

        sp = new SharedPref(getActivity());
        service = new CallWebService(getActivity());

        shake = AnimationUtils.loadAnimation(getActivity(), R.anim.vibrate);


        ticketno = view.findViewById(R.id.ticketno);
        callnature = view.findViewById(R.id.callnature);
        callername = view.findViewById(R.id.callername);
        callerno = view.findViewById(R.id.callerno);
        machinestatus = view.findViewById(R.id.machinestatus);
        customername = view.findViewById(R.id.customername);
        customercontact = view.findViewById(R.id.custcontact);
        closuredate = view.findViewById(R.id.closuredate);
        promiseddate = view.findViewById(R.id.promiseddate);
        serialno = view.findViewById(R.id.serialno);
        remark = view.findViewById(R.id.remarks);
        workorderno = view.findViewById(R.id.workorderno);
        sitecontactperson = view.findViewById(R.id.sitecontact);
        sitecontactno = view.findViewById(R.id.sitecallerno);
        function = view.findViewById(R.id.function);
        defect = view.findViewById(R.id.defect);
        remarklay = view.findViewById(R.id.remarklay);
        responselay = view.findViewById(R.id.responselay);
        address = view.findViewById(R.id.address);
        location = view.findViewById(R.id.location);
        model = view.findViewById(R.id.model);
        instructions = view.findViewById(R.id.instruction);
        response = view.findViewById(R.id.response);


        // "DATA" holds the ticket as a JSON string; a missing argument or malformed JSON is caught
        // here and the labels stay empty.
        try {
            jsonObject = new JSONObject(getArguments().getString("DATA"));

            setData(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    /**
     * Builds the technician's response payload from the logged-in user stored as JSON under
     * "USERDATA", the shown ticket and the form inputs, then sends or queues it.
     */
    public void updateTicket() {

        try {

            JSONObject params = new JSONObject();
            // Each value re-reads and re-parses the stored "USERDATA" JSON; a missing key yields
            // an empty string through optString.
            params.put("userid", new JSONObject(SharedPref.readString("USERDATA")).optString("user_id"));
            params.put("sessionkey", new JSONObject(SharedPref.readString("USERDATA")).optString("session_key"));
            // The technician name is first and last name joined by one space, e.g. "A" and "B"
            // give "A B".
            params.put("technicianname", new JSONObject(SharedPref.readString("USERDATA")).optString("first_name")
                    + " " + new JSONObject(SharedPref.readString("USERDATA")).optString("last_name"));
            params.put("record", jsonObject.optString("ticketid"));
            // The choices come from the adapter installed by setFollowuptype, so the allowed
            // responses depend on the ticket's previous update.
            params.put("techResponse", response.getSelectedItem().toString());
            params.put("techRemark", remark.getText().toString());


            // The device's current time is split into two fields in the default time zone, a time
            // such as "09:05:07" and a date in yyyy-MM-dd form.
            Date date = new java.util.Date(System.currentTimeMillis());
            SimpleDateFormat formatter = new java.text.SimpleDateFormat("HH:mm:ss");
            SimpleDateFormat formatter1 = new java.text.SimpleDateFormat("yyyy-MM-dd");
            String dateFormatted = formatter.format(date);
            String dateFormatted1 = formatter1.format(date);
            params.put("response_time", dateFormatted);
            params.put("response_date", dateFormatted1);

            // With connectivity the payload is posted at once; without it, it is passed to
            // OfflineMode instead.
            if (CheckNetworkConnctivity.checkConnectivity(getActivity())) {
                service.makeJsonObjectRequest("http://203.0.113.24:8084/webservices3/technicianupdate.php", params, true);
            } else {
                System.out.println("there");
                // Navigation back to the list happens only when the offline store reports success;
                // otherwise the user stays on this ticket.
                if (OfflineMode.updateOffline(params, getActivity())) {
                    // Pops this detail entry if there is one, then replaces the frame with a fresh
                    // open-ticket list kept in Home's static field under the tag "OPEN_TICKET".
                    if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                        getActivity().getSupportFragmentManager().popBackStack();
                    }

                    Home.openticketListFragment = new OpenticketListFragment();
                    FragmentTransaction fragmentTransaction = Home.getInstance().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                    fragmentTransaction.replace(R.id.frame, Home.openticketListFragment, "OPEN_TICKET");
                    // commitAllowingStateLoss lets the transaction go through even if the activity
                    // has already saved its state.
                    fragmentTransaction.commitAllowingStateLoss();
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the details of one ticket; the params object is turned into its JSON text and
     * appended to the URL as the ticketParams query value, with an empty JSON body.
     */
    public void getData(String ticketid) {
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
     * Copies the ticket into the labels using optString, so absent keys show as empty text rather
     * than failing.
     */
    public void setData(JSONObject jsonObject) {

        this.jsonObject = jsonObject;
        ticketno.setText(jsonObject.optString("ticketnumber"));
        // The toolbar title is set to the ticket number through Home's static toolbar.
        Home.mToolbar.setTitle(jsonObject.optString("ticketnumber"));

        callnature.setText(jsonObject.optString("callnature"));
        callername.setText(jsonObject.optString("callername"));
        callerno.setText(jsonObject.optString("callernumber"));
        machinestatus.setText(jsonObject.optString("machinestatus"));
        address.setText(jsonObject.optString("address"));
        location.setText(jsonObject.optString("district"));
        model.setText(jsonObject.optString("model"));
        instructions.setText(jsonObject.optString("instructionstotechnician"));

        // Dates are shown only when present; date(..., 2) turns a yyyy-MM-dd value into
        // dd-MM-yyyy, then a space and the separate time string are appended.
        if (!DataValidation.isNullString(jsonObject.optString("promiseclosuredate")))
            closuredate.setText(date(jsonObject.optString("promiseclosuredate"), 2) + " " + jsonObject.optString("promiseclosuretime"));

        if (!DataValidation.isNullString(jsonObject.optString("promisedtovisitdate")))
            promiseddate.setText(date(jsonObject.optString("promisedtovisitdate"), 2) + " " + jsonObject.optString("promisedtovisittime"));

        serialno.setText(jsonObject.optString("serialnumber"));

        workorderno.setText(jsonObject.optString("workordernumber"));

        customername.setText(jsonObject.optString("customername"));
        sitecontactperson.setText(jsonObject.optString("sitecontactperson"));
        sitecontactno.setText(jsonObject.optString("sitecontactpersonnumber"));
        function.setText(jsonObject.optString("functiongroup"));
        defect.setText(jsonObject.optString("defectcode"));
        customercontact.setText(jsonObject.optString("customercontactnumber"));

        // If building the spinner throws NullPointerException, it is rebuilt as if the ticket had
        // no technician update yet.
        try{
            setFollowuptype(jsonObject.optString("technicianupdate"));
        }catch (NullPointerException e){
            setFollowuptype("");
        }


        // optJSONArray returns null when "techResponse" is absent, so length() throws and the
        // empty catch leaves the history list unset.
        try {
            if (jsonObject.optJSONArray("techResponse").length() > 0) {
                // Row 0 is a header with "Status" and "Time", and each response moves down one
                // slot; two responses give three rows.
                JSONArray js = new JSONArray();
                js.put(0, new JSONObject().put("response_status", "Status")
                        .put("response_date", "Time"));
                for (int i = 0; i < jsonObject.optJSONArray("techResponse").length(); i++) {
                    js.put(i + 1, jsonObject.optJSONArray("techResponse").optJSONObject(i));
                }

                mRecyclerView = view.findViewById(R.id.gridfollow);

                mRecyclerView.setHasFixedSize(true);
                mLayoutManager = new LinearLayoutManager(getActivity());
                mRecyclerView.setLayoutManager(mLayoutManager);
                Adapter_Follow_Up adapter = new Adapter_Follow_Up(getActivity(), js);
                mRecyclerView.setAdapter(adapter);

            }
        } catch (Exception e) {
        }


        // Compared ignoring case, so "OPEN" and "Open" both show the response and remark rows; any
        // other status hides them.
        if (jsonObject.optString("ticketstatus").equalsIgnoreCase("OPEN")) {
            responselay.setVisibility(View.VISIBLE);
            remarklay.setVisibility(View.VISIBLE);
        } else {
            responselay.setVisibility(View.GONE);
            remarklay.setVisibility(View.GONE);
        }
        if (jsonObject.optString("ticketstatus").equalsIgnoreCase("Open")) {
            save.setVisible(true);
        } else {
            save.setVisible(false);
        }
    }

    /**
     * Returns false, with a toast, a shake and focus on the field, when the remark is empty
     * according to DataValidation; any exception during the check falls through to true.
     */
    public boolean validate() {
        boolean flag = false;

        try {
            if (DataValidation.isNullString(remark.getText().toString())) {
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.remarkerr), Toast.LENGTH_SHORT).show();
                remark.startAnimation(shake);
                remark.requestFocus();
                return flag;
            }
        } catch (Exception e) {

        }
        return true;
    }

    /********************
     * Date format
     *********************/
//Date format
    public String date(String date, int srno) {
        // srno 1 converts dd-MM-yyyy to yyyy-MM-dd and srno 2 the reverse, e.g. "2000-01-31" with
        // 2 gives "31-01-2000". Any other srno, an empty string or an unparseable value returns
        // null.
        Date val = null;
        DateFormat inputFormat = null;
        DateFormat outputFormat = null;
        val = null;
        if (srno == 1) {
            outputFormat = new SimpleDateFormat("yyyy-MM-dd");
            inputFormat = new SimpleDateFormat("dd-MM-yyyy");

            try {
                if (!date.equalsIgnoreCase(null) && !date.equalsIgnoreCase("")) {
                    val = inputFormat.parse(date);
                }

            } catch (ParseException pe) {
                pe.printStackTrace();
            }
        } else if (srno == 2) {
            outputFormat = new SimpleDateFormat("dd-MM-yyyy");
            inputFormat = new SimpleDateFormat("yyyy-MM-dd");

            try {
                if (!date.equalsIgnoreCase(null) && !date.equalsIgnoreCase("")) {
                    val = inputFormat.parse(date);
                }

            } catch (ParseException pe) {
                pe.printStackTrace();
            }
        }

        // Stays null unless parsing produced a date, which is how empty and bad input reach the
        // caller.
        String datePart = null;

        if (val != null) {
            datePart = outputFormat.format(val);
        }

        return datePart;
    }

//show alert dialog

    public void showDialog() {
        // Asks for confirmation before submitting; only the positive button calls updateTicket,
        // and the negative button just closes the dialog.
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
                        // if this button is clicked, just close
                        // the dialog box and do nothing
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();

        // Applied to the built dialog, this overrides the builder's setCancelable(false), so the
        // back key can dismiss it.
        alertDialog.setCancelable(true);
    }


    /**
     * Picks the responses the technician may send next, based on the previous update and the
     * ticket's "csatype". For "Site CSA": none gives JOS, a stored "JNC" gives JOC, JOC gives a
     * blank choice, anything else gives JOC or JNC.
     */
    public void setFollowuptype(String str_followup) {
        ArrayAdapter<String> statespinneradapter = null;
        if (jsonObject.optString("csatype").equalsIgnoreCase("Site CSA")) {
            if (str_followup.equalsIgnoreCase("")) {
                statespinneradapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, new String[]{"JOS"});
            } else if (jsonObject.optString("technicianupdate").equals("JNC")) {
                statespinneradapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, new String[]{"JOC"});
            } else if (str_followup.equalsIgnoreCase("JOC")) {
                statespinneradapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, new String[]{""});
            } else {
                statespinneradapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, new String[]{"JOC", "JNC"});
            }

        } else {
            // Other CSA types follow the chain none, ACC, DEP, REC, JOS; JOS then offers JNC or
            // JOC, JNC offers JOC and JOC offers a blank. An unlisted value leaves the adapter
            // null.
            if (str_followup.equalsIgnoreCase("ACC")) {
                statespinneradapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, new String[]{"DEP"});
            } else if (str_followup.equalsIgnoreCase("DEP")) {
                statespinneradapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, new String[]{"REC"});
            } else if (str_followup.equalsIgnoreCase("REC")) {
                statespinneradapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, new String[]{"JOS"});
            } else if (str_followup.equalsIgnoreCase("JOS")) {
                statespinneradapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, new String[]{"JNC", "JOC"});
            } else if (str_followup.equalsIgnoreCase("JNC")) {
                statespinneradapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, new String[]{"JOC"});
            } else if (str_followup.equalsIgnoreCase("")) {
                statespinneradapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, new String[]{"ACC"});
            } else if (str_followup.equalsIgnoreCase("JOC")) {
                statespinneradapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, new String[]{""});
            }
        }

        response.setAdapter(statespinneradapter);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates the shared main menu, then shows Save only for open tickets and hides the
        // logout item on this screen; exceptions are swallowed.
        inflater.inflate(R.menu.menu_main, menu);

        save = menu.findItem(R.id.save);
        try {
            if (jsonObject.optString("ticketstatus").equalsIgnoreCase("Open")) {
                save.setVisible(true);
            } else {
                save.setVisible(false);
            }
            menu.findItem(R.id.log_out).setVisible(false);

        } catch (Exception e) {

        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Runs each time the menu is about to be shown, so Save's visibility follows the current
        // jsonObject status.
        try {
            save = menu.findItem(R.id.save);
            if (jsonObject.optString("ticketstatus").equalsIgnoreCase("Open")) {
                save.setVisible(true);
            } else {
                save.setVisible(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save first validates the remark and then asks for confirmation; returning true marks the
        // item as handled, and other items go to the default handling.
        switch (item.getItemId()) {
            case R.id.save:
                if (validate()) {
                    showDialog();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
