/*
 * Shows the signed-in user's closed tickets in a RecyclerView, fetched page by page from a web
 * service and cached as a JSON string under "CLOSEDTICKET" in SharedPref. onCreateView builds the
 * request params from the stored USERDATA and wires up the local search, filter button and
 * end-of-list scroll listener. onResume either fetches page 0 or redraws the cached list and asks
 * for the page after it. setListData and setListDataCustomer merge a page into jsonArray by
 * ticketid, rewrite the cache, rebuild the adapter and open loading again. The filter dialog
 * writes machine status and a date range into the shared params object and static fields, then
 * restarts paging from page 0.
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

public class ClosedTicketListFragment extends Fragment {
    RecyclerView mRecyclerView;
    LinearLayoutManager mLayoutManager;
    CallWebService service;
    JSONObject jsonObject,params;
    /**
     * jsonArray is the master list that is merged, cached and searched; result holds only the
     * latest search matches and is rebuilt on every keystroke.
     */
    JSONArray jsonArray,result;
    View view;

    SharedPref sp;
    /**
     * Total vertical scroll offset, summed from each dy the scroll listener receives.
     */
    int mTotalScrolled = 0;
    int totalItemCount = 1;
    int visibleItemCount;
    int firstVisiblesItems = 0;
    MenuItem count;
    ImageButton filter;
    EditText search;
    /**
     * Index of the page most recently requested; load-more adds one, and refresh, filter and
     * onResume reset or recompute it.
     */
    int next_page=0;
    /**
     * Guards load-more: the scroll listener sets it false when it fires a request, and only
     * setListData or setListDataCustomer set it true again, so repeated scroll events near the end
     * send one request.
     */
    boolean canLoadMoreData = true;
    Menu menu;
    /**
     * Layout manager state saved just before a load-more, restored after the adapter is rebuilt so
     * the list keeps its scroll position.
     */
    Parcelable state;
    /**
     * Static, so the filter values outlive this fragment instance; onResume copies them into
     * params and the filter dialog prefills from them.
     */
    static String fromdate,todate,machinestatus,filterstring;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Inflates the layout again on a configuration change without attaching it, and asks for
        // the options menu once more.
        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.issue_fragment, null);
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
        view = inflater.inflate(R.layout.issue_fragment, container, false);
        service = new CallWebService(getActivity());
        sp = new SharedPref(getActivity());


        jsonArray = new JSONArray();
        search = view.findViewById(R.id.search_ed);
        filter = view.findViewById(R.id.filter);
        mRecyclerView = view.findViewById(R.id.listtickets);
        mLayoutManager = new LinearLayoutManager(getActivity());

        try {
            // optString yields an empty string for a missing key; if USERDATA cannot be parsed,
            // params stays unset and callData later fails inside its own catch, so no request is
            // sent.
            jsonObject = new JSONObject(sp.readString("USERDATA"));
            params = new JSONObject()
                    .put("userId",jsonObject.optString("user_id"))
                    .put("sessionkey",jsonObject.optString("session_key"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                com.taltator.volvocimapp.fragment.ClosedTicketListFragment.filterdialog filterdialog = new com.taltator.volvocimapp.fragment.ClosedTicketListFragment.filterdialog();
                filterdialog.showdialog();

                filterdialog.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {


                    }
                });
            }
        });

        try {
            // The title goes to the static toolbar on Home; a missing action bar or a
            // non-AppCompat activity is ignored.
            Home.mToolbar.setTitle(getActivity().getResources().getString(R.string.closedtickets));
            ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }catch (Exception e){}

        try{
            search.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    // Search works only on pages already loaded; it never calls the service.
                    result  = new JSONArray();

                    try {
                        for(int j=0; j < jsonArray.length(); j++) {


                            // A ticket matches when any of five fields contains the query,
                            // case-insensitive; e.g. "ab" matches a customername of "Abc Motors".
                            // Absent fields become empty strings and never match a non-empty
                            // query.
                            if ((jsonArray.optJSONObject(j).optString("ticketnumber").toString().toLowerCase().contains(search.getText().toString().toLowerCase()))
                                    || (jsonArray.optJSONObject(j).optString("ticketNo").toString().toLowerCase().contains(search.getText().toString().toLowerCase()))
                                    || (jsonArray.optJSONObject(j).optString("customername").toString().toLowerCase().contains(search.getText().toString().toLowerCase()))
                                    || (jsonArray.optJSONObject(j).optString("dealers").toString().toLowerCase().contains(search.getText().toString().toLowerCase()))
                                    || (jsonArray.optJSONObject(j).optString("dealer").toString().toLowerCase().contains(search.getText().toString().toLowerCase()))){


                                result.put(jsonArray.optJSONObject(j));
                            }


                        }

                        // The USER role picks the adapter, as in onResume; an empty query shows
                        // the whole jsonArray again instead of the empty result.
                        if (sp.readString("USER").equals("Customer")) {

                            if (search.getText().length() > 0 ){
                                setListDataSearchCust(result);
                            }else{
                                setListDataSearchCust(jsonArray);
                            }
                        }else{
                            if (search.getText().length() > 0 ){
                                setListDataSearch(result);
                            }else{
                                setListDataSearch(jsonArray);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
        }catch (Exception e){}


        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // The block below only runs on downward scrolls (dy > 0).
                mTotalScrolled += dy;

                //checking if it scroller down
                if (dy > 0) {
                    //calculating currently visible items
                    visibleItemCount = mLayoutManager.getChildCount();
                    //That gets value of totalItem available and it's goes on increasing
                    //as we scroll down.
                    totalItemCount = mLayoutManager.getItemCount();
                    //That verifies that what is the position of the item that is
                    //displayed on the top
                    firstVisiblesItems = mLayoutManager
                            .findFirstVisibleItemPosition();

                    //This logic verifiesm, visible item + the position should be greater
                    //than total item avaiable.
                    if (canLoadMoreData && (visibleItemCount + firstVisiblesItems >= totalItemCount)) {

                        canLoadMoreData = false;
                        next_page = next_page + 1;
                        // Saved here so setListData can put the list back at this position after
                        // it replaces the adapter.
                        state = mLayoutManager.onSaveInstanceState();
                        //calling API for data
                        callData(true,next_page);
                    }
                }
                try {
                    View topView = mLayoutManager.findViewByPosition(0);
                    topView.isShown();
                } catch (Exception e) {
                }
            }
        });


        return view;
    }


    @Override
    public void onResume()
    {
        super.onResume();

        try {
            jsonObject = new JSONObject(sp.readString("USERDATA"));
            params = new JSONObject()
                    .put("userId", jsonObject.optString("user_id"))
                    .put("sessionkey", jsonObject.optString("session_key"));
            // JSONObject.put with a null value removes the key, so before any filter is set these
            // three keys are left out of the request.
            params.put("machinestatus", machinestatus);
            params.put("fromdate", fromdate);
            params.put("todate", todate);

        } catch (JSONException e) {
            e.printStackTrace();


        }
        // With no cache, page 0 is fetched with show set to true.
        if (DataValidation.isNullString(sp.readString("CLOSEDTICKET"))) {

            callData(true,0);
        }else{

            try {

                // setListData and setListDataCustomer are called in this class only here, with the
                // cached list; on first display jsonArray is empty, so the cached array is adopted
                // as it is.
                if (sp.readString("USER").equals("Customer")) {

                    setListDataCustomer(new JSONArray(sp.readString("CLOSEDTICKET")));
                }else{

                    setListData(new JSONArray(sp.readString("CLOSEDTICKET")));
                }
                try{
                    // Rounds the cached count up to whole tens: 25 cached tickets give page 3, 20
                    // give 2, 0 give 0; that page is then requested with show set to false.
                    next_page = (new JSONArray(sp.readString("CLOSEDTICKET")).length() + 9) / 10;

                }catch (Exception e){
                    e.printStackTrace();
                }
                callData(false, next_page);
            }catch (Exception e){
                e.printStackTrace();
                // If the cache cannot be parsed or drawn, next_page keeps its previous value and
                // that page is requested with show set to true.
                callData(true,next_page);
            }
        }

    }



    public void setListData(JSONArray data) {

        System.out.println("DATA: "+data);

        try{
        // An empty list adopts the incoming array object itself; later pages are merged into it.
        if (jsonArray.length() <= 0) {
            jsonArray = data;
        }else{
            boolean found=false;
            // Each incoming ticket is compared with every held one by ticketid, ignoring case, and
            // only unmatched ones are appended at j; e.g. held A, B and incoming B, C leave A, B,
            // C.
            int j=jsonArray.length();
            for(int i=0;i<data.length();i++) {
                for (int z = 0; z < jsonArray.length(); z++) {

                    if (jsonArray.optJSONObject(z).optString("ticketid").equalsIgnoreCase(data.optJSONObject(i).optString("ticketid"))) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    jsonArray.put(j,data.optJSONObject(i));
                    j++;
                }
                // Reset for the next incoming ticket, otherwise one match would block every later
                // append.
                found=false;
            }
        }
        sp = new SharedPref(getActivity());
        sp.removeData("CLOSEDTICKET");
        // The whole merged list replaces the cache, so onResume can redraw every loaded page and
        // work out the next page number.
        sp.writeString("CLOSEDTICKET", jsonArray.toString());
        System.out.println("array"+jsonArray);
        canLoadMoreData = true;
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // A fresh adapter is built on every merge, which resets the scroll position; the restore
        // below undoes that using the state saved by the scroll listener.
        Adapter_Issue_List adapter = new Adapter_Issue_List(getActivity(), jsonArray,"CLOSED");
        mRecyclerView.setAdapter(adapter);
        mLayoutManager.onRestoreInstanceState(state);
        }catch (Exception e){e.printStackTrace(); return;}
        try {
            // count is set only once onPrepareOptionsMenu has run; before that the error is
            // swallowed and the title is left as it is.
            count.setTitle(""+ jsonArray.length());
        }catch (Exception e){}
    }

    /**
     * Same merge, cache and redraw as setListData, using the customer adapter and keeping the
     * count update inside the main try.
     */
    public void setListDataCustomer(JSONArray data) {

        System.out.println("DATA: "+data);

        try{
            if (jsonArray.length() <= 0) {
                jsonArray = data;
            }else{
                boolean found=false;
                int j=jsonArray.length();
                for(int i=0;i<data.length();i++) {
                    for (int z = 0; z < jsonArray.length(); z++) {

                        if (jsonArray.optJSONObject(z).optString("ticketid").equalsIgnoreCase(data.optJSONObject(i).optString("ticketid"))) {
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        jsonArray.put(j,data.optJSONObject(i));
                        j++;
                    }
                    found=false;
                }
            }
            sp = new SharedPref(getActivity());
            sp.removeData("CLOSEDTICKET");
            sp.writeString("CLOSEDTICKET", jsonArray.toString());
            System.out.println("array"+jsonArray);
            canLoadMoreData = true;
            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.setLayoutManager(mLayoutManager);
            Adapter_Issue_List_Customer adapter = new Adapter_Issue_List_Customer(getActivity(), jsonArray);
            mRecyclerView.setAdapter(adapter);
            mLayoutManager.onRestoreInstanceState(state);
            count.setTitle(""+ jsonArray.length());
        }catch (Exception e){}

    }
    /**
     * Shows search results only: jsonArray, the cache and canLoadMoreData are left alone, and the
     * count shows the number of matches.
     */
    public void setListDataSearch(JSONArray data) {

        System.out.println("DATA SEARCH: "+data);

        mRecyclerView = view.findViewById(R.id.listtickets);
        mRecyclerView.setHasFixedSize(true);
        // A new layout manager replaces the field, so the scroll listener and later saved states
        // read from this one.
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        Adapter_Issue_List adapter = new Adapter_Issue_List(getActivity(), data,"CLOSED");
        mRecyclerView.setAdapter(adapter);
        try {
            count.setTitle("" + data.length());
        } catch (Exception e) {
        }
    }
    /**
     * Customer twin of setListDataSearch, same steps with the customer adapter.
     */
    public void setListDataSearchCust(JSONArray data) {

        System.out.println("DATA SEARCH: "+data);

        mRecyclerView = view.findViewById(R.id.listtickets);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        Adapter_Issue_List_Customer adapter = new Adapter_Issue_List_Customer(getActivity(), data);
        mRecyclerView.setAdapter(adapter);
        try {
            count.setTitle("" + data.length());
        } catch (Exception e) {
        }
    }

    public void callData(boolean show,int page){


        try {
            // The page number overwrites any earlier one in the shared params, which also carry
            // the filter keys.
            params.put("page", page);
            // One of three endpoints is chosen by the stored USER role: customers, four named
            // staff roles, and everyone else; params are sent as their JSON text in the query
            // string with an empty JSON body.
            if (sp.readString("USER").equals("Customer")) {
                service.makeJsonObjectRequest("http://203.0.113.24:8084/webservices3/customer/closedTicket.php?ctParams=" + params, new JSONObject(), show);
            }else {
                if (sp.readString("USER").equals("Volvo Team") || sp.readString("USER").equals("HO") || sp.readString("USER").equals("RM") || sp.readString("USER").equals("GM")) {
                    service.makeJsonObjectRequest("http://203.0.113.24:8084/webservices3/closedByDealerList.php?volvoParams=" + params, new JSONObject(), show);
                } else {
                    service.makeJsonObjectRequest("http://203.0.113.24:8084/webservices3/closeTicketList.php?ticketParams=" + params, new JSONObject(), show);
                }
            }
        }catch (Exception e){}
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.menu = menu;
        inflater.inflate(R.menu.menu_main, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);


        try {
            // Keeps the count item so the list methods can show the number of tickets in it.
            count = menu.findItem(R.id.count);
            count.setVisible(true);

            menu.findItem(R.id.refresh).setVisible(true);

        }catch (Exception e){e.printStackTrace();}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.refresh:

                // Refresh drops the list, cache and page counter together so the fetched page 0 is
                // not merged into stale data.
                jsonArray = new JSONArray();
                sp = new SharedPref(getActivity());
                sp.removeData("CLOSEDTICKET");
                next_page=0;
                callData(true,0);

                return true;
            default:
                return super.onOptionsItemSelected(item);

        }
    }



    /**
     * Inner class so the dialog can write the fragment's params, static filter fields and list
     * state directly.
     */
    public class filterdialog{

        public Dialog dialog;
        Toolbar tool;
        Button apply,clearfilter;
        Spinner machinestat;
        Font from,to;
        String date_and_time = "";

        public void showdialog(){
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
            machinestat =  dialog.findViewById(R.id.machinestatus);
            from =  dialog.findViewById(R.id.fromdate);
            to =  dialog.findViewById(R.id.todate);

            // The stored machine status has spaces encoded as %20, so it is decoded before it is
            // matched against the spinner entries.
            if(!DataValidation.isNullString(machinestatus)){

                for (int j=0; j<getResources().getStringArray(R.array.machinestatus).length;j++){
                    if (machinestat.getItemAtPosition(j).equals(machinestatus.replace("%20", " "))){
                        machinestat.setSelection(j);
                    }
                }
            }
            if(!DataValidation.isNullString(fromdate)){
                from.setText(fromdate);
            }
            if(!DataValidation.isNullString(todate)){
                to.setText(todate);
            }


            // The flags 4 and 3 tell getDate which field and static to fill.
            from.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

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

                        // Exactly one filled date is rejected with an error on the empty field and
                        // the dialog stays open; both filled or both empty pass.
                        if(from.getText().length() > 0 && to.getText().length() == 0){
                            to.setError("Select to date");
                            return;
                        }else if(to.getText().length() > 0 && from.getText().length() == 0){
                            from.setError("Select from date");
                            return;
                        }else{
                            dialog.dismiss();
                        }
                        // Position 0 stands for no status and is sent as an empty string; other
                        // choices are stored with spaces encoded as %20.
                        if(machinestat.getSelectedItemPosition() != 0) {
                            machinestatus = machinestat.getSelectedItem().toString().replace(" ", "%20");
                        }else{
                            machinestatus = "";
                        }
                        params.put("machinestatus",machinestatus);
                        // The dates come from the fields' text; the fromdate and todate statics
                        // were already set when they were picked.
                        params.put("fromdate",from.getText().toString());
                        params.put("todate",to.getText().toString());

                            // Filtered results start a fresh list, cache and paging from page 0,
                            // as with refresh.
                            jsonArray = new JSONArray();
                            sp = new SharedPref(getActivity());
                            sp.removeData("CLOSEDTICKET");
                            next_page = 0;
                            callData(true, 0);


                    }catch (Exception e){e.printStackTrace();}

                }
            });

            clearfilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Clears the statics too, so neither the next dialog nor onResume brings
                        // the old filter back.
                        machinestatus = "";
                        fromdate = "";
                        todate = "";
                        params.put("machinestatus",machinestatus);
                        params.put("fromdate",fromdate);
                        params.put("todate",todate);
                        dialog.dismiss();

                            jsonArray = new JSONArray();
                            sp = new SharedPref(getActivity());
                            sp.removeData("CLOSEDTICKET");
                            next_page = 0;
                            callData(true, 0);

                    }catch (Exception e){}
                }
            });


            dialog.show();

        }
        private void getDate(final int flag) {

            final Calendar c = Calendar.getInstance();
            int mYear = c.get(Calendar.YEAR); // current year
            int mMonth = c.get(Calendar.MONTH); // current month
            int mDay = c.get(Calendar.DAY_OF_MONTH); // current day

            // date picker dialog
            DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year,
                                              int monthOfYear, int dayOfMonth) {

                            // DatePicker months are zero-based, hence the + 1; day and month are
                            // not zero-padded here.
                            String date = Integer.toString(year) + "-"
                                    + Integer.toString(monthOfYear + 1) + "-"
                                    + Integer.toString(dayOfMonth);

                            DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");
                            Date parsedDate = null;
                            try {
                                if(!date.equalsIgnoreCase(null) && !date.equalsIgnoreCase("")) {
                                    parsedDate = inputFormat.parse(date);
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            // Parsing and reformatting adds zero padding, so month 3 and day 5
                            // come out as "03" and "05".
                            DateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd");
                            String outputString = null;
                            if (parsedDate != null) {
                                outputString = outputFormat.format(parsedDate);
                            }



                            date_and_time = outputString;

                            // Flag 4 fills the from date and flag 3 the to date; the picker opens
                            // on the current day.
                            if(flag == 4){
                                // Display Selected date in TextView
                                from.setText(date_and_time);
                                fromdate = date_and_time;
                            }else if(flag == 3){
                                // Display Selected date in TextView
                                to.setText(date_and_time);
                                todate = date_and_time;
                            }


                        }
                    }, mYear, mMonth, mDay);
            datePickerDialog.show();
        }
    }

}
