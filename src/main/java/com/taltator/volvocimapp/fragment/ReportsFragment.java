/*
 * Builds a report-download screen: the user picks a date range, a report type, an optional
 * complaint type, a dealer and a branch, and the download button sends these as a JSON query to a
 * report endpoint. Each request goes through CallWebService with the user id and session key read
 * from the stored USERDATA JSON. getDealer runs once the view is built, and choosing a dealer
 * sends a branch-list request. setDealerList, setBranchList and downloadcsv are public and take
 * JSONArray results, filling the two spinners or writing a CSV file; the request methods here
 * don't call them.
 */
package com.taltator.volvocimapp.fragment;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.taltator.volvocimapp.R;
import com.taltator.volvocimapp.activity.Home;
import com.taltator.volvocimapp.utils.CSVCreator;
import com.taltator.volvocimapp.utils.CallWebService;
import com.taltator.volvocimapp.utils.Font;
import com.taltator.volvocimapp.utils.SharedPref;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportsFragment extends Fragment{

    View view;
    /**
     * Scratch objects reused by each request method: jsonObject holds the parsed USERDATA and
     * params the query being built.
     */
    JSONObject jsonObject,params;
    CallWebService service;
    SharedPref sp;
    Font startdate,enddate;
    Button download;
    /**
     * Today's date parts, refreshed on every getDate call to seed the picker.
     */
    private int mYear, mMonth, mDay;
    /**
     * Last formatted date from the picker, in dd-MM-yyyy, or null if parsing failed.
     */
    String date_and_time;
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view= inflater.inflate(R.layout.volvo_reports, null);
        setHasOptionsMenu(true);
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }
    /**
     * REPORTS is rebuilt on each valid download and maps the report position minus one to an
     * endpoint path.
     */
    Spinner reporttype,complainttype,dealerspinner,branchspinner; ArrayList<String> REPORTS;
    LinearLayout complaintlay;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view= inflater.inflate(R.layout.volvo_reports, container, false);
        startdate=view.findViewById(R.id.fromdate);
        enddate=view.findViewById(R.id.todate);
        download=view.findViewById(R.id.download);
        reporttype=view.findViewById(R.id.reportspinner);
        complainttype=view.findViewById(R.id.complainttype);
        dealerspinner=view.findViewById(R.id.dealerspinner);
        branchspinner=view.findViewById(R.id.branchspinner);
        complaintlay=view.findViewById(R.id.complaintlay);
        // Any exception from the toolbar or action bar calls is swallowed, so the rest of the
        // setup still runs.
        try {
            Home.mToolbar.setTitle(getActivity().getResources().getString(R.string.reports));
            ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }catch (Exception e){

        }
        service=new CallWebService(getActivity());
        sp=new SharedPref(getActivity());
        Home.csvdownload =true;

        // The dealer list is requested as soon as the view exists, before any listener is
        // attached.
        getDealer();

        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getReports();
            }
        });
        startdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flag 1 sends the picked date into startdate, and flag 2 into enddate.
                getDate(1);
            }
        });
        enddate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDate(2);
            }
        });
        reporttype.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the prompt entry; the toast is only a hint, and the visibility
                // check below still runs.
                if (position==0)
                {
                    Toast.makeText(getActivity(), "Select a report", Toast.LENGTH_SHORT).show();
                }
                // The complaint type row is shown only for CSS Report, matched by its text without
                // regard to case.
                if (reporttype.getSelectedItem().toString().equalsIgnoreCase("CSS Report")){
                    complaintlay.setVisibility(View.VISIBLE);
                }else {
                    complaintlay.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        dealerspinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Runs for every position, including the prompt and All, and each time sends a
                // fresh branch request with that text.
                getBranch(dealerspinner.getSelectedItem().toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        return view;
    }

    /**
     * Checks run in order and stop at the first failure: a one-sided date range, the report
     * prompt, a missing complaint type for CSS Report, then dealer and branch. Both dates may be
     * left empty. The <=0 tests also catch -1, which a spinner reports when it has no selection,
     * for example before its list arrives.
     */
    public void getReports(){
        if ((startdate.getText().length()>0)&&(enddate.getText().length()==0)){
            enddate.setError("Select end date");
        }else if ((enddate.getText().length()>0)&&(startdate.getText().length()==0)){
            startdate.setError("Select start date");
        }else if (reporttype.getSelectedItemPosition()==0){
            Toast.makeText(getActivity(), "Select a report", Toast.LENGTH_SHORT).show();
        }
        else if (reporttype.getSelectedItem().toString().equalsIgnoreCase("CSS Report")&&complainttype.getSelectedItemPosition()==0){
            Toast.makeText(getActivity(), "Select a complaint type", Toast.LENGTH_SHORT).show();
        }else if (dealerspinner.getSelectedItemPosition()<=0){
            Toast.makeText(getActivity(), "Select a dealer", Toast.LENGTH_SHORT).show();
        }else if (branchspinner.getSelectedItemPosition()<=0){
            Toast.makeText(getActivity(), "Select a branch", Toast.LENGTH_SHORT).show();
        }else {
            try {
                jsonObject = new JSONObject(sp.readString("USERDATA"));
                params = new JSONObject()
                        .put("userId", jsonObject.optString("user_id"))
                        .put("sessionkey", jsonObject.optString("session_key"));
                REPORTS=new ArrayList<>();
                REPORTS.add("customerReport.php?ticketParams=");
                REPORTS.add("cssReport.php?ticketParams=");
                REPORTS.add("financialReport.php?ticketParams=");
                REPORTS.add("serviceReport.php?ticketParams=");
                // Names are percent-encoded because params is appended to the URL as its toString
                // text; for example, a space becomes %20.
                params.put("dealer",Uri.encode(dealerspinner.getSelectedItem().toString()));
                params.put("branch",Uri.encode(branchspinner.getSelectedItem().toString()));
                // date(...,1) turns dd-MM-yyyy into yyyy-MM-dd and returns null for empty text.
                // org.json's put with a null value removes the key, so an empty range sends no
                // date fields.
                params.put("startdate",date(startdate.getText().toString(),1));
                params.put("enddate",date(enddate.getText().toString(),1));
                if (reporttype.getSelectedItem().toString().equalsIgnoreCase("CSS Report")){
                    params.put("complainttype",Uri.encode(complainttype.getSelectedItem().toString()));
                }
                // Position 1 maps to REPORTS index 0 (customerReport.php), position 2 to
                // cssReport.php, and so on, so the report spinner's entries after the prompt must
                // keep this order.
                service.makeJsonObjectRequest("http://203.0.113.24:8084/webservices3/" + REPORTS.get(reporttype.getSelectedItemPosition()-1) + params, new JSONObject(),true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void getBranch(String dealer){
        try {
            jsonObject = new JSONObject(sp.readString("USERDATA"));
            params = new JSONObject()
                    .put("userId", jsonObject.optString("user_id"))
                    .put("sessionkey", jsonObject.optString("session_key"));
            // This is the only request here that adds the dealer; userId and sessionkey come from
            // USERDATA as in the other requests.
            params.put("delaerlist",Uri.encode(dealer));
            service.makeJsonObjectRequest("http://203.0.113.24:8084/webservices3/" +"reportBranchList.php?ticketParams="+params, new JSONObject(),true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void getDealer(){
        try {
            jsonObject = new JSONObject(sp.readString("USERDATA"));
            params = new JSONObject()
                    .put("userId", jsonObject.optString("user_id"))
                    .put("sessionkey", jsonObject.optString("session_key"));
            service.makeJsonObjectRequest("http://203.0.113.24:8084/webservices3/"+"reportDealerList.php?ticketParams="+params, new JSONObject(),true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The list is the prompt at 0, All at 1, then one entry per array item's branch field, so
     * getReports rejects only position 0. optString gives an empty string when the field is
     * absent.
     */
    public void setBranchList(JSONArray jsonArray){
        ArrayList<String> statelist = new ArrayList<>();
        statelist.add("Select a branch");
        statelist.add("All");
        for (int i=0;i<jsonArray.length();i++)
            statelist.add(jsonArray.optJSONObject(i).optString("branch"));
        ArrayAdapter<String> statespinneradapter = new ArrayAdapter<>(getActivity(), R.layout.spinnerlayout, statelist);
        branchspinner.setAdapter(statespinneradapter);
    }

    /**
     * Same layout as setBranchList, built from the dealername field: prompt at 0, All at 1, then
     * the server names.
     */
    public void setDealerList(JSONArray jsonArray){
        ArrayList<String> statelist = new ArrayList<>();
        statelist.add("Select a dealer");
        statelist.add("All");
        for (int i=0;i<jsonArray.length();i++)
            statelist.add(jsonArray.optJSONObject(i).optString("dealername"));
        ArrayAdapter<String> statespinneradapter = new ArrayAdapter<>(getActivity(), R.layout.spinnerlayout, statelist);
        dealerspinner.setAdapter(statespinneradapter);
    }

    public void downloadcsv(JSONArray jsonArray){
        CSVCreator csvCreator=new CSVCreator();
        System.out.println("CLICK");
        try {
            // The file name joins the report label and both date texts with underscores, so CSS
            // Report with no dates gives "CSS Report__". Any failure is only printed.
            csvCreator.saveExcelFile(jsonArray,reporttype.getSelectedItem().toString()+"_"+startdate.getText().toString()+"_"+enddate.getText().toString(),getActivity());
            System.out.println("COMPLETED");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getDate(final int flag) {

        // Get Current Date
        final Calendar c = Calendar.getInstance();
        // The picker opens on today's date each time, not on the last date chosen.
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);


        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        // monthOfYear is zero-based, hence the +1. Single digits stay unpadded:
                        // month index 2 and day 5 give "<year>-3-5", which the parse below accepts
                        // and the output format pads to "05-03-<year>".
                        String date= Integer.toString(year)
                                + "-" + Integer.toString(monthOfYear + 1) + "-"
                                + Integer.toString(dayOfMonth);

                        DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");
                        Date date1 = null;
                        try {
                            // The string built above is never empty, so the parse always runs; a
                            // ParseException leaves date1 null.
                            if(date.equalsIgnoreCase(null)||date.equalsIgnoreCase("")){}else{date1 = inputFormat.parse(date);}
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        DateFormat outputFormat = new SimpleDateFormat("dd-MM-yyyy");
                        String date11 = null;          // output : 13-04-2016
                        if(date1 == null){}else{date11= outputFormat.format(date1);}
                        date_and_time=date11;


                        if(flag == 1){
                            startdate.setText(date_and_time);
                        }
                        else if(flag ==2){
                            enddate.setText(date_and_time);
                        }
                    }
                }, mYear, mMonth, mDay);
        datePickerDialog.show();
    }

    /**
     * Converts between the two date formats. Flag 1 reads dd-MM-yyyy and writes yyyy-MM-dd, and
     * flag 2 does the reverse, so "05-03-<year>" becomes "<year>-03-05". Empty or unparsable
     * input, or any other flag, returns null.
     */
    public String date(String date1, int flag) {

        DateFormat inputFormat1 = null;
        DateFormat outputFormat1 = null;
        Date date3 = null;
        if(flag==1) {

            inputFormat1 = new SimpleDateFormat("dd-MM-yyyy");
            try {
                if(date1.equalsIgnoreCase(null)||date1.equalsIgnoreCase("")) {}
                else {date3 = inputFormat1.parse(date1);}
            } catch (ParseException e) {
                e.printStackTrace();
            }
            outputFormat1 = new SimpleDateFormat("yyyy-MM-dd");
        }
        else if(flag ==2) {

            inputFormat1 = new SimpleDateFormat("yyyy-MM-dd");
            try {
                if(date1.equalsIgnoreCase(null)||date1.equalsIgnoreCase("")){}else{date3 = inputFormat1.parse(date1);}
            } catch (ParseException e) {
                e.printStackTrace();
            }
            outputFormat1 = new SimpleDateFormat("dd-MM-yyyy");
        }

        String date2 = null;          // output : 13-04-2016
        if(date3==null){}else {date2 = outputFormat1.format(date3);}
        return date2;
    }

}
