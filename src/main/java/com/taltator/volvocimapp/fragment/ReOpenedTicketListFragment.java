/*
 * Shows a paged, searchable list of reopened tickets in a RecyclerView and keeps a copy of the
 * loaded list as a JSON string in shared preferences under "REOPENTICKET". onResume rebuilds the
 * request params from the stored user data and the static filter fields. With no cache it requests
 * page 0; otherwise it renders the cache and requests the page after it. setListData and
 * setListDataCustomer merge a batch into jsonArray by ticketid, rewrite the cache, rebind the
 * adapter and re-enable paging, which the scroll listener disables each time it asks for another
 * page. The search box filters jsonArray locally, and the filter dialog rewrites the static
 * filters and restarts from page 0.
 */
package com.taltator.volvocimapp.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.taltator.volvocimapp.R;
import com.taltator.volvocimapp.activity.Home;
import com.taltator.volvocimapp.adapter.Adapter_Issue_List;
import com.taltator.volvocimapp.adapter.Adapter_Issue_List_Customer;
import com.taltator.volvocimapp.utils.CallWebService;
import com.taltator.volvocimapp.utils.DataValidation;
import com.taltator.volvocimapp.utils.Font;
import com.taltator.volvocimapp.utils.SharedPref;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReOpenedTicketListFragment extends Fragment {

    // Filter values, kept across fragment instances
    static String fromdate;
    /**
     * Holds the selected spinner text with spaces already replaced by "%20", or "" when the first
     * spinner entry is chosen; showdialog reverses the replacement to preselect the spinner.
     */
    static String machinestatus;
    static String todate;

    View view;
    SharedPref sp;
    RecyclerView mRecyclerView;
    LinearLayoutManager mLayoutManager;
    CallWebService service;
    JSONObject params, jsonObject;
    MenuItem count;


    int mTotalScrolled=0;
    /**
     * Starts at 1 and is only refreshed from the layout manager on a downward scroll.
     */
    int totalItemCount = 1;
    int visibleItemCount;
    int firstVisiblesItems = 0;
    /**
     * Zero-based page index sent as "page"; raised by one per scroll-triggered request and reset
     * to 0 by refresh, apply and clear.
     */
    int next_page = 0;
    /**
     * Set false when a page request is sent, so repeated scroll events cannot send duplicates; set
     * true again only inside setListData and setListDataCustomer.
     */
    boolean canLoadMoreData=true;


    /**
     * Layout manager state saved just before a paging request and restored after the merged list
     * is rebound, so the new adapter keeps the scroll position.
     */
    Parcelable state;

    /**
     * jsonArray is the accumulated full list that paging merges into; result holds only the
     * current search matches and is rebuilt on every keystroke.
     */
    JSONArray jsonArray,result;
    EditText search;
    ImageButton filter;



    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        inflater.inflate(R.layout.issue_fragment, null);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu and onPrepareOptionsMenu run, which supply the count item
        // the list methods write to.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {


        view = inflater.inflate(R.layout.issue_fragment, container, false);
        service = new CallWebService(getActivity());
        sp=new SharedPref(getActivity());

        search=view.findViewById(R.id.search_ed);



        try {
            // USERDATA is expected to be JSON carrying user_id and session_key. If it fails to
            // parse, params keeps its earlier value, null on a fresh instance, and callData then
            // fails inside its catch without sending a request.
            jsonObject=new JSONObject(sp.readString("USERDATA"));

            params=new JSONObject().put("userId",jsonObject.optString("user_id")).put("sessionkey", jsonObject.optString("session_key"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        jsonArray = new JSONArray();

        mRecyclerView = view.findViewById(R.id.listtickets);
        mLayoutManager = new LinearLayoutManager(getActivity());

        filter = view.findViewById(R.id.filter);

        filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog applies its choices itself through the static filters and callData,
                // so the empty dismiss listener below adds nothing to that flow.
                filterdialog pdialog = new filterdialog();
                pdialog.showdialog();

                pdialog.dialog.setOnDismissListener(new Dialog.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {


                    }
                });

            }
        });


        try {
            // Any failure here, such as a missing action bar, is ignored so the view is still
            // returned.
            Home.mToolbar.setTitle(getActivity().getResources().getString(R.string.reopenedtickets));
            ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }catch (Exception e){}


       try{
        search.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // A ticket matches when ticketnumber, ticketNo or customername contains the query,
                // ignoring case; for example the query "ab" matches a ticketnumber of "TAB-12".
                // Only the loaded jsonArray is searched, and no request is sent.
                result = new JSONArray();

                {

                    try {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            if (jsonArray.optJSONObject(i).optString("ticketnumber").toString()
                                    .toLowerCase()
                                    .contains(search.getText().toString().toLowerCase()) || jsonArray.optJSONObject(i).optString("ticketNo").toString()
                                    .toLowerCase()
                                    .contains(search.getText().toString().toLowerCase()) || jsonArray.optJSONObject(i).optString("customername").toString()
                                    .toLowerCase()
                                    .contains(search.getText().toString().toLowerCase())) {

                                result.put(jsonArray.optJSONObject(i));
                            }


                        }

                        // The "USER" preference value "Customer" selects the customer adapter here
                        // and the customer endpoint in callData.
                        if (sp.readString("USER").equals("Customer")){

                            // An empty query shows the whole loaded list instead of result. The
                            // search setters leave jsonArray and the cache untouched, so later
                            // page merges still build on the full list.
                            if (search.getText().length() > 0) {
                                setListDataSearchCust(result);
                            } else {

                                setListDataSearchCust(jsonArray);
                            }

                        }else {

                        if (search.getText().length() > 0) {
                            setListDataSearch(result);
                        } else {

                            setListDataSearch(jsonArray);
                        }
                    }

                    }catch (Exception e){

                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }


        });
       }catch (Exception e){}



        //Implement scrollListener


        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                mTotalScrolled = mTotalScrolled + dy;

                // Only downward scrolls can trigger loading the next page.
                if (dy > 0) {
                    //Check for scroll down
                    visibleItemCount = mLayoutManager.getChildCount();
                    totalItemCount = mLayoutManager.getItemCount();
                    firstVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();

                    if (canLoadMoreData) {
                        // Fires once the last visible row reaches the end of the adapter; for
                        // example with 10 items, first visible position 6 and 4 rows on screen, 6
                        // + 4 >= 10 loads the next page.
                        if ((visibleItemCount + firstVisiblesItems) >= totalItemCount) {

                            canLoadMoreData = false;

                            next_page = next_page + 1;

                            // Do pagination.. i.e. fetch new data
                            state = mLayoutManager.onSaveInstanceState();

                            callData(true,next_page);
                        }
                    }

                }


                try {
                    mLayoutManager.findViewByPosition(0).isShown();
                } catch (Exception e) {
                }


            }
        });


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();



        try {
            jsonObject=new JSONObject(sp.readString("USERDATA"));

            params=new JSONObject().put("userId",jsonObject.optString("user_id")).put("sessionkey",jsonObject.optString("session_key"));
            params.put("machinestatus",machinestatus);
            params.put("fromdate",fromdate);
            params.put("todate",todate);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // With no cached list, page 0 is requested with the pd flag true.
        if (DataValidation.isNullString(sp.readString("REOPENTICKET")))
            callData(true,0);
        else {
            try{

                if (sp.readString("USER").equals("Customer"))
                    setListDataCustomer(new JSONArray(sp.readString("REOPENTICKET")));
                else
                    setListData(new JSONArray(sp.readString("REOPENTICKET")));


                try {
                    // Resume paging after the cached tickets (10 per page)
                    next_page = ((new JSONArray(sp.readString("REOPENTICKET")).length())+9)/10;

                }catch (Exception e){

                    e.printStackTrace();
                }



                // After the cache is shown, the next page is requested with pd false. If the cache
                // cannot be parsed, the catch below still sends the request with the current
                // next_page.
                callData(false,next_page);



            }catch (Exception e){
                callData(false,next_page);
            }



        }
    }

    /**
     * A new layout manager is created on each call, so the filtered list starts at the top and the
     * saved paging state is not used. count can be null before the menu is prepared, which is why
     * its update sits in its own try.
     */
    public void setListDataSearchCust(JSONArray data) {

        System.out.println("DATA SEARCH: " + data);
        mRecyclerView = view.findViewById(R.id.listtickets);

        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        Adapter_Issue_List_Customer adapter = new Adapter_Issue_List_Customer(getActivity(), data);
        mRecyclerView.setAdapter(adapter);
        try {
            count.setTitle(data.length()+"");
        }catch (Exception e){}
    }

    /**
     * Merges a batch into jsonArray. The first batch replaces it by reference; later ones append
     * only objects whose ticketid, compared ignoring case, is not already present. For example,
     * held ids 1 and 2 plus a batch of 2 and 3 append only 3.
     */
    public void setListDataCustomer(JSONArray data) {

        System.out.println("DATA: " + data);

        try {

            if (jsonArray.length() <= 0) {

                jsonArray = data;
            } else {
                boolean found = false;

                // c is the next append index and grows with each appended ticket.
                int c = jsonArray.length();

                for (int i = 0; i < data.length(); i++) {

                    for (int j = 0; j < jsonArray.length(); j++) {

                        if (jsonArray.optJSONObject(j).optString("ticketid").equalsIgnoreCase(data.optJSONObject(i).optString("ticketid"))) {
                            found = true;
                            break;
                        }
                    }

                    if (!found) {

                        jsonArray.put(c, data.optJSONObject(i));
                        c++;
                    }

                    // Reset so that each entry of data is checked on its own.
                    found = false;
                }

            }

            sp=new SharedPref(getActivity());

            // The cache always holds the whole merged list, which is what onResume restores and
            // uses to compute next_page.
            sp.removeData("REOPENTICKET");
            sp.writeString("REOPENTICKET", jsonArray.toString());
            System.out.println("array" + jsonArray);
            canLoadMoreData = true;
            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.setLayoutManager(mLayoutManager);
            Adapter_Issue_List_Customer adapter = new Adapter_Issue_List_Customer(getActivity(), jsonArray);
            mRecyclerView.setAdapter(adapter);

            // Restores the position saved before the paging request. The count update comes last,
            // so a null count only skips the title after the list is already bound.
            mLayoutManager.onRestoreInstanceState(state);
            count.setTitle(jsonArray.length()+"");
        }catch (Exception e){}

    }

    /**
     * Same merge, cache write and rebind as setListDataCustomer, but binds Adapter_Issue_List with
     * the "REOPENED" tag.
     */
    public void setListData(JSONArray data) {

        System.out.println("DATA: " + data);

        try {

            if (jsonArray.length() <= 0) {

                jsonArray = data;
            } else {
                boolean found = false;

                int c = jsonArray.length();

                for (int i = 0; i < data.length(); i++) {

                    for (int j = 0; j < jsonArray.length(); j++) {

                        if (jsonArray.optJSONObject(j).optString("ticketid").equalsIgnoreCase(data.optJSONObject(i).optString("ticketid"))) {
                            found = true;
                            break;
                        }
                    }

                    if (!found) {

                        jsonArray.put(c, data.optJSONObject(i));
                        c++;
                    }

                    found = false;
                }

            }

            sp=new SharedPref(getActivity());

            sp.removeData("REOPENTICKET");
            sp.writeString("REOPENTICKET", jsonArray.toString());
            System.out.println("array" + jsonArray);
            canLoadMoreData = true;
            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.setLayoutManager(mLayoutManager);
            Adapter_Issue_List adapter = new Adapter_Issue_List(getActivity(), jsonArray,"REOPENED");
            mRecyclerView.setAdapter(adapter);

            mLayoutManager.onRestoreInstanceState(state);
            count.setTitle(jsonArray.length()+"");
        }catch (Exception e){}

    }


    /**
     * Non-customer counterpart of setListDataSearchCust: shows the given array without merging or
     * caching it.
     */
    public void setListDataSearch(JSONArray data) {

        System.out.println("DATA SEARCH: " + data);
        mRecyclerView = view.findViewById(R.id.listtickets);
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        Adapter_Issue_List adapter = new Adapter_Issue_List(getActivity(), data,"REOPENED");
        mRecyclerView.setAdapter(adapter);
        try {
            count.setTitle(data.length()+"");
        }catch (Exception e){}
    }


    /**
     * Writes the page into the shared params object, overwriting any earlier value, and sends
     * params as its JSON text in the query string of the endpoint chosen by the USER preference.
     * The text is appended without URL encoding, and machinestatus already carries "%20" for
     * spaces. Any exception, such as a null params, means no request is sent.
     */
    public void callData(boolean pd ,int p){

        try{

            params.put("page",p);

        if (sp.readString("USER").equals("Customer"))
            service.makeJsonObjectRequest("http://203.0.113.24:8084/webservices3/customer/reopenTicket.php?ctParams="+params,new JSONObject(),pd);
        else
            service.makeJsonObjectRequest("http://203.0.113.24:8084/webservices3/reopenTicketList.php?reopenParams="+params,new JSONObject(),pd);

        }catch (Exception e){}

    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {

        menuInflater.inflate(R.menu.menu_main, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        try{
            // count is kept so the list methods can show how many tickets are loaded or matched.
            count = menu.findItem(R.id.count);
            count.setVisible(true);
            count.setTitle(jsonArray.length()+"");

            menu.findItem(R.id.refresh).setVisible(true);


        }catch (Exception e){

            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {


            case R.id.refresh:

                // Drops the in-memory list and the cache, so the next merge takes the first-batch
                // path, and requests page 0 again.
                jsonArray = new JSONArray();

                sp=new SharedPref(getActivity());

                sp=new SharedPref(getActivity());
                sp.removeData("REOPENTICKET");
                next_page=0;
                callData(true,0);




                return true;

        }
        return super.onOptionsItemSelected(item);

    }


    //Dialog view

    public class filterdialog {

        String date_and_time = "";

        Button apply;
        Button clearfilter;

        Toolbar tool;
        public Dialog dialog;

        Spinner machinestat;
        Font from;
        Font to;

        /**
         * Builds the dialog and preselects the spinner and both date fields from the static
         * filters, so earlier choices reappear.
         */
        public void showdialog() {

            dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setTitle("Filter");
            dialog.setContentView(R.layout.filterdialog);

            tool = dialog.findViewById(R.id.tool);
            tool.setTitle(" Filter ");

            apply = dialog.findViewById(R.id.apply);
            clearfilter = dialog.findViewById(R.id.clearfilter);


            machinestat=dialog.findViewById(R.id.machinestatus);

            from=dialog.findViewById(R.id.fromdate);
            to=dialog.findViewById(R.id.todate);
            if (!DataValidation.isNullString(machinestatus)) {
                // Compares the first entries of the spinner, as many as the machinestatus string
                // array holds, with the stored value after "%20" is turned back into spaces.
                for (int i = 0; i < getResources().getStringArray(R.array.machinestatus).length; i++) {

                    if (machinestat.getItemAtPosition(i).equals(machinestatus.replace("%20", " "))) {

                        machinestat.setSelection(i);
                    }

                }
            }
            if (!DataValidation.isNullString(fromdate)) {
                from.setText(fromdate);
            }
            if (!DataValidation.isNullString(todate)) {
                to.setText(todate);
            }

            from.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getDate uses 4 for the from field and 3 for the to field.
                    getDate(4);
                }
            });

            to.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDate(3);

                }
            });


            apply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                        // Exactly one date given shows an error and keeps the dialog open; both
                        // dates or neither let it continue.
                        if (from.getText().length()>0 && to.getText().length()==0) {
                            to.setError("Select to date");
                            return;
                        } else if (to.getText().length()>0 && from.getText().length()==0) {
                            from.setError("Select from date");
                            return;
                        } else
                            dialog.dismiss();

                        // Position 0 is treated as no machine status filter and stored as "".
                        if (machinestat.getSelectedItemPosition() != 0)
                            machinestatus = machinestat.getSelectedItem().toString().replace(" ", "%20");
                        else
                            machinestatus ="";

                        // The statics set here and in getDate also feed onResume, so the filter
                        // survives the fragment being resumed or recreated.
                        params.put("machinestatus", machinestatus);
                        params.put("fromdate", from.getText().toString());
                        params.put("todate", to.getText().toString());

                          // Same reset as refresh, so the filtered results replace the current
                          // list instead of merging into it.
                          jsonArray = new JSONArray();

                        sp=new SharedPref(getActivity());
                        sp.removeData("REOPENTICKET");
                        next_page=0;
                        callData(true,0);


                    }catch (Exception e){

                        e.printStackTrace();
                    }

                }
            });



            clearfilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                        // Clearing the statics means later onResume calls also send empty filters.
                        machinestatus ="";
                        fromdate ="";
                        todate ="";

                        params.put("machinestatus", machinestatus);
                        params.put("fromdate", fromdate);
                        params.put("todate", todate);

                        dialog.dismiss();

                          jsonArray = new JSONArray();

                        sp=new SharedPref(getActivity());
                        sp.removeData("REOPENTICKET");
                        next_page=0;
                        callData(true,0);



                    }catch (Exception e){}

                }
            });

            dialog.show();

        }

        /**
         * Opens a date picker set to today and writes the chosen date to the from or to field and
         * its static.
         */
        private void getDate(final int i) {

            // Get Current Date
            final Calendar c = Calendar.getInstance();
            int mYear = c.get(Calendar.YEAR);
            int mMonth = c.get(Calendar.MONTH);
            int mDay = c.get(Calendar.DAY_OF_MONTH);



            DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                    new DatePickerDialog.OnDateSetListener() {

                        @Override
                        public void onDateSet(DatePicker view, int year,
                                              int monthOfYear, int dayOfMonth) {

                            // Month is zero-based in the callback, hence the + 1. The parts are
                            // not zero-padded, and the parse and format round trip below pads
                            // them, so month 3 and day 5 become "03" and "05".
                            String datetemp = Integer.toString(year)
                                    + "-" + Integer.toString(monthOfYear + 1)
                                    + "-" + Integer.toString(dayOfMonth);


                            DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");
                            DateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd");

                            Date date = null;
                            try {
                                if (!datetemp.equalsIgnoreCase(null)
                                        && !datetemp.equalsIgnoreCase(""))
                                    date = inputFormat.parse(datetemp);
                            } catch (ParseException e1) {
                                e1.printStackTrace();
                            }

                            // If parsing fails, date1 stays null and null is written to the field
                            // and the static.
                            String date1 = null;

                            if (date != null)
                                date1 = outputFormat.format(date);

                            date_and_time = date1;

                            // i selects which field and static receive the date; any other value
                            // changes nothing.
                            if(i == 4){
                                from.setText(date_and_time);
                                fromdate = date_and_time;
                            }
                            else if (i == 3){
                                to.setText(date_and_time);
                                todate = date_and_time;
                            }
                        }
                    }, mYear, mMonth, mDay);

            datePickerDialog.show();

        }

    }

}
