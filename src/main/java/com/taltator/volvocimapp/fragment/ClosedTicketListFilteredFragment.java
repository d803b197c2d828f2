/*
 * Shows a paged, searchable list of closed tickets for the filter key passed in the "FILTER"
 * argument, and caches the accumulated list in SharedPref under that same key. onResume builds the
 * request params from the stored user data and the static filter fields, then either requests page
 * 0 or shows the cached list and asks for the page after it. callData chooses an endpoint by user
 * role. setListData merges a page of tickets by ticketid, re-caches the merged list and rebuilds
 * the adapter. Scrolling to the end requests the next page, the search box filters the loaded
 * tickets locally, and the filter dialog rewrites params and restarts from page 0.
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
import android.widget.TextView;
import android.widget.Toast;

import com.taltator.volvocimapp.R;
import com.taltator.volvocimapp.activity.Home;
import com.taltator.volvocimapp.adapter.Adapter_Issue_List;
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

public class ClosedTicketListFilteredFragment extends Fragment {


    ImageButton filter;
    /**
     * jsonArray is every ticket merged so far and is also what gets cached; result holds only the
     * tickets matching the current search text.
     */
    JSONArray jsonArray,result;
    LinearLayoutManager mLayoutManager;
    RecyclerView mRecyclerView;
    /**
     * params is one request object shared by callData and the filter dialog and built in onResume;
     * until then it is null, and any put on it throws, which the surrounding catch blocks swallow.
     */
    JSONObject jsonObject, params;
    CallWebService service;
    /**
     * Set in onPrepareOptionsMenu; before that, setTitle on it throws a NullPointerException that
     * the callers catch and ignore.
     */
    MenuItem count;
    TextView tv;
    Menu menu;
    View view;
    EditText search;
    SharedPref sp;

    int mTotalScrolled = 0;
    /**
     * next_page is the last page index requested; it is reset to 0 whenever the list is cleared.
     */
    int visibleItemCount, totalItemCount = 1, firstVisiblesItems = 0, next_page = 0;
    /**
     * Cleared when scrolling requests a page and set again in setListData, so scrolling requests
     * at most one more page until the list is next set.
     */
    boolean canLoadMoreData = true;

    /**
     * Scroll position saved just before a scroll-triggered page request and restored after the
     * adapter is rebuilt, so appending rows does not jump the list back to the top.
     */
    Parcelable state;

    /**
     * Static, so these values are shared by every instance of the fragment and survive the dialog
     * being reopened; filterstring is both the "FILTER" argument and the SharedPref key of the
     * cached list.
     */
    static String filterstring, machinestatus, fromdate, todate;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Re-enables the options menu after a configuration change so the count and refresh items
        // stay available.
        super.onConfigurationChanged(newConfig);

        LayoutInflater inflator = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflator.inflate(R.layout.issue_fragment, null);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu and onPrepareOptionsMenu to run, which is where the count
        // item gets captured.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Kept in a field because setListDataSearch looks the recycler view up again from it.
        view = inflater.inflate(R.layout.issue_fragment, container, false);
        service = new CallWebService(getActivity());
        sp = new SharedPref(getActivity());
        search = view.findViewById(R.id.search_ed);
        mRecyclerView = view.findViewById(R.id.listtickets);
        // Created here but only attached to the recycler view in setListData, once data arrives.
        mLayoutManager = new LinearLayoutManager(getActivity());
        filter = view.findViewById(R.id.filter);
        // Starts empty so that the first setListData call takes the incoming page as it is.
        jsonArray = new JSONArray();
        filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click builds a new dialog wrapper, which pre-fills its controls from the
                // static filter fields.
                filterdialog filter = new filterdialog();
                filter.showdialog();
                filter.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                });
            }
        });


        try {
            // Home.mToolbar is a static toolbar on the host activity. A missing argument bundle or
            // action bar only prints a stack trace, and in that case filterstring keeps its
            // previous static value.
            Home.mToolbar.setTitle(getActivity().getResources().getString(R.string.closedtickets));
            ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            filterstring = getArguments().getString("FILTER");
        } catch (Exception nn) {
            nn.printStackTrace();
        }

        try {

            search.addTextChangedListener(new TextWatcher() {
                // filters the loaded tickets by the search text
                public void onTextChanged(CharSequence c, int start, int before,
                                          int count) {

                    // Rebuilt on every keystroke from the full loaded list, so narrowing and
                    // widening a search both work.
                    result = new JSONArray();

                    try {

                        // A ticket matches when the lowercased search text is a substring of any
                        // of five fields; optString gives "" for a missing field. For example,
                        // "ab" matches a customername of "Abc Ltd".
                        for (int i = 0; i < jsonArray.length(); i++) {
                            if (jsonArray.optJSONObject(i).optString("ticketnumber").toString().toLowerCase().contains(search.getText().toString().toLowerCase()) ||
                                    jsonArray.optJSONObject(i).optString("ticketNo").toString().toLowerCase().contains(search.getText().toString().toLowerCase()) ||
                                    jsonArray.optJSONObject(i).optString("customername").toString().toLowerCase().contains(search.getText().toString().toLowerCase()) ||
                                    jsonArray.optJSONObject(i).optString("dealers").toString().toLowerCase().contains(search.getText().toString().toLowerCase()) ||
                                    jsonArray.optJSONObject(i).optString("dealer").toString().toLowerCase().contains(search.getText().toString().toLowerCase())) {
                                result.put(jsonArray.optJSONObject(i));
                            }
                        }
                        // An empty search shows the whole loaded list instead of the match list.
                        if (search.getText().length() > 0) {
                            setListDataSearch(result);
                        } else {
                            setListDataSearch(jsonArray);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                public void afterTextChanged(Editable s) {

                }
            });

        } catch (Exception ne) {
        }


        // Pagination only runs on downward scrolls. With 10 items, 4 visible rows and the first
        // visible at position 6, 4 + 6 >= 10 triggers a request for next_page + 1.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                mTotalScrolled += dy;
                if (dy > 0) {
                    visibleItemCount = mLayoutManager.getChildCount();
                    totalItemCount = mLayoutManager.getItemCount();
                    firstVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();
                    if (canLoadMoreData && (visibleItemCount + firstVisiblesItems) >= totalItemCount) {
                        canLoadMoreData = false;
                        next_page = next_page + 1;
                        state = mLayoutManager.onSaveInstanceState();
                        callData(true,next_page);
                    }
                }

                try {
                    mLayoutManager.findViewByPosition(0).isShown();
                } catch (Exception n) {
                }

            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // USERDATA is stored JSON whose user_id and session_key become userId and sessionkey.
            // A JSONException here is printed, and params then keeps whatever value it had before.
            jsonObject = new JSONObject(sp.readString("USERDATA"));
            params = new JSONObject()
                    .put("userId", jsonObject.optString("user_id"))
                    .put("sessionkey", jsonObject.optString("session_key"));
            // With org.json, putting a null value removes the key, so filters that were never set
            // are left out of the request.
            params.put("machinestatus", machinestatus);
            params.put("fromdate", fromdate);
            params.put("todate", todate);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // With no cached list, page 0 is loaded with isLoading true. Otherwise the cache is shown
        // at once and the following page is fetched with isLoading false.
        if (DataValidation.isNullString(sp.readString(filterstring))) {
            callData(true, 0);
        } else {

            {
                try {
                    JSONArray jsonArray = new JSONArray(sp.readString(filterstring));
                    setListData(jsonArray);
                    try {
                        JSONArray jsonArray1 = new JSONArray(sp.readString(filterstring));
                        // Treats each page as ten tickets and rounds up: 23 cached tickets give
                        // (23 + 9) / 10 = 3, 20 give 2.
                        next_page = (jsonArray1.length() + 9) / 10;
                    } catch (Exception nn) {
                        nn.printStackTrace();
                    }
                    callData(false, next_page);
                } catch (Exception e) {
                    // Reached when the cache cannot be parsed; next_page keeps its current value
                    // and the request is made with isLoading true.
                    callData(true,next_page);
                }
            }
        }
    }

    /**
     * Writes the page number into the shared params and sends params, serialized into the query
     * string with an empty JSON body, to one of three endpoints chosen by the stored "USER" role.
     * isLoading is passed through unchanged.
     */
    public void callData(boolean isLoading, int page) {
        try {
            params.put("page", page);
            if (sp.readString("USER").equals("Customer")) {

                // Customers get no flag parameter; only the other two branches add one.
                service.makeJsonObjectRequest("http://203.0.113.24:8084/webservices3/customer/closedTicket.php?ctParams=" + params, new JSONObject(), isLoading);

            } else {
                if (sp.readString("USER").equals("Volvo Team") || sp.readString("USER").equals("HO") || sp.readString("USER").equals("RM") || sp.readString("USER").equals("GM")) {
                    // The flag is the FILTER argument lowercased, with spaces written as %20, so
                    // "Closed By Dealer" becomes "closed%20by%20dealer".
                    params.put("flag", getArguments().getString("FILTER").toLowerCase().replaceAll(" ", "%20"));
                    service.makeJsonObjectRequest("http://203.0.113.24:8084/webservices3/closedByDealerList.php?volvoParams=" + params, new JSONObject(), isLoading);
                } else {
                    params.put("flag", getArguments().getString("FILTER").toLowerCase().replaceAll(" ", "%20"));
                    service.makeJsonObjectRequest("http://203.0.113.24:8084/webservices3/closeTicketList.php?ticketParams=" + params, new JSONObject(), isLoading);

                }
            }
        } catch (Exception ne) {
            ne.printStackTrace();
        }
    }

    /**
     * Merges an incoming page into jsonArray, replaces the cached copy, re-enables scroll paging,
     * rebuilds the adapter and restores the saved scroll position.
     */
    public void setListData(JSONArray data) {
        System.out.println("DATA: " + data);
        try {
            try {
                // An empty list simply takes data as it is, so duplicates inside that first page
                // are not checked.
                if (jsonArray.length() <= 0) {
                    jsonArray = data;
                } else {
                    boolean isPresent = false;
                    // append only tickets not already in the list
                    for (int i = 0, j = jsonArray.length(); i < data.length(); i++) {
                        for (int k = 0; k < jsonArray.length(); k++) {
                            if (jsonArray.optJSONObject(k).optString("ticketid").equalsIgnoreCase(data.optJSONObject(i).optString("ticketid"))) {
                                isPresent = true;
                                break;
                            }
                        }
                        if (!isPresent) {

                            jsonArray.put(j, data.optJSONObject(i));
                            j++;
                        }
                        // Reset for every incoming ticket so that one match does not mark later
                        // tickets as present.
                        isPresent = false;
                    }


                }
                // The merged list replaces the cache so onResume can redisplay it and work out the
                // next page from its length.
                sp = new SharedPref(getActivity());
                sp.removeData(filterstring);
                sp.writeString(filterstring, jsonArray.toString());
                System.out.println("array" + jsonArray);
                canLoadMoreData = true;
                mRecyclerView.setHasFixedSize(true);
                mRecyclerView.setLayoutManager(mLayoutManager);
                Adapter_Issue_List adapter = new Adapter_Issue_List(getActivity(), jsonArray, "CLOSED");
                mRecyclerView.setAdapter(adapter);
                // state is null until the first scroll-triggered load.
                mLayoutManager.onRestoreInstanceState(state);
                try {
                    count.setTitle(jsonArray.length() + "");
                } catch (Exception e) {

                }

            } catch (NullPointerException ne) {
                try {
                    Toast.makeText(getActivity(), R.string.norecord, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                }
                ne.printStackTrace();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows a search result without touching jsonArray, the cache or the paging flag. A fresh
     * layout manager is made on each call, so the scroll position resets and the paging listener
     * reads the new manager from then on.
     */
    public void setListDataSearch(JSONArray data) {

        mRecyclerView = view.findViewById(R.id.listtickets);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        Adapter_Issue_List adapter = new Adapter_Issue_List(getActivity(), data, "CLOSED");
        mRecyclerView.setAdapter(adapter);
        try {
            // The counter shows the number of matches, not the number of loaded tickets.
            count.setTitle(data.length() + "");
        } catch (Exception e) {

        }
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
            // Captured here so setListData and setListDataSearch can put the ticket count in its
            // title.
            count = menu.findItem(R.id.count);
            count.setVisible(true);
            menu.findItem(R.id.refresh).setVisible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Clears the in-memory list and the cache and restarts at page 0, so the next
            // setListData takes the response as a fresh list.
            case R.id.refresh:
                try {
                    jsonArray = new JSONArray();
                    sp = new SharedPref(getActivity());
                    sp.removeData(filterstring);
                    next_page = 0;
                    callData(true,0);
                } catch (Exception e) {

                }
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Wraps the filter dialog, whose apply and clear buttons rewrite the shared params and reload
     * the list from page 0; params must already have been built in onResume.
     */
    public class filterdialog {

        public Dialog dialog;
        Button apply, clearfilter;
        String date_and_time = "";
        Font from, to;
        Spinner machinestat;
        Toolbar tool;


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
            machinestat = dialog.findViewById(R.id.machinestatus);
            from = dialog.findViewById(R.id.fromdate);
            to = dialog.findViewById(R.id.todate);

            // Saved statuses store spaces as %20, so they are turned back into spaces before being
            // compared with the spinner items at each index of the machinestatus array.
            if (!DataValidation.isNullString(machinestatus)) {
                String[] sta = getResources().getStringArray(R.array.machinestatus);
                for (int k = 0; k < sta.length; k++) {
                    if (machinestat.getItemAtPosition(k).equals(machinestatus.replace("%20", " ")))
                        machinestat.setSelection(k);
                }
            }

            if (!DataValidation.isNullString(fromdate)) {
                from.setText(fromdate);
            }
            if (!DataValidation.isNullString(todate)) {
                to.setText(todate);
            }

            // getDate uses flag 4 for the from date and flag 3 for the to date.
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
            // APPLY FILTER
            apply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {


                        // The dates must be given both or neither; otherwise an error is shown on
                        // the empty field and the dialog stays open.
                        if (from.getText().length() > 0 && to.getText().length() == 0) {
                            to.setError("Select to date");
                            return;
                        } else if (to.getText().length() > 0 && from.getText().length() == 0) {
                            from.setError("Select from date");
                            return;
                        } else {

                            dialog.dismiss();
                        }

                        // Position 0 means no status; any other choice is stored with spaces as
                        // %20, so "A B" becomes "A%20B".
                        if (machinestat.getSelectedItemPosition() != 0) {
                            machinestatus = machinestat.getSelectedItem().toString().replace(" ", "%20");
                        } else
                            machinestatus = "";

                        params.put("machinestatus", machinestatus);
                        // The date fields hold whatever getDate last wrote, and getDate also
                        // writes the same value into the static fromdate and todate.
                        params.put("fromdate", from.getText().toString());
                        params.put("todate", to.getText().toString());
                        // Clears the list, the cache and the page in the same way as refresh, so
                        // the results start again under the new filter.
                        jsonArray = new JSONArray();
                        sp = new SharedPref(getActivity());
                        sp.removeData(filterstring);
                        next_page = 0;
                        callData(true,0);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            clearfilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Empties all three static filters and their params keys, then reloads
                        // from page 0 without any date check.
                        machinestatus = "";
                        fromdate = "";
                        todate = "";
                        params.put("machinestatus", machinestatus);
                        params.put("fromdate", fromdate);
                        params.put("todate", todate);

                        dialog.dismiss();
                        jsonArray = new JSONArray();
                        sp = new SharedPref(getActivity());
                        sp.removeData(filterstring);
                        next_page = 0;
                        callData(true,0);

                    } catch (Exception ne) {

                    }

                }
            });


            dialog.show();
        }

        /**
         * Opens a date picker that starts on today's date and writes the chosen date, as
         * yyyy-MM-dd, into the field and static chosen by flag.
         */
        private void getDate(final int flag) {


            final Calendar c = Calendar.getInstance();
            int mYear = c.get(Calendar.YEAR); // current year
            int mMonth = c.get(Calendar.MONTH); // current month
            int mDay = c.get(Calendar.DAY_OF_MONTH); // current day

            // date picker dialog
            DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                    new DatePickerDialog.OnDateSetListener() {

                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            String DateInString = "";
                            String inputPattern = "yyyy-MM-dd";
                            // monthOfYear counts from zero, hence the + 1. The built string has no
                            // zero padding, so it is parsed and then reformatted with the same
                            // pattern, which gives single-digit months and days a leading zero.
                            DateInString = Integer.toString(year) + "-" + Integer.toString(monthOfYear + 1) + "-"
                                    + Integer.toString(dayOfMonth);


                            DateFormat inputFormat = new SimpleDateFormat(inputPattern);
                            Date date = null;
                            try {
                                if (!DateInString.equalsIgnoreCase(null) && !DateInString.equalsIgnoreCase("")) {
                                    date = inputFormat.parse(DateInString);
                                }

                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            DateFormat outputFormat = new SimpleDateFormat(inputPattern);
                            String outputText = null;
                            // If parsing fails, date stays null, and so does outputText.
                            if (date != null) {
                                outputText = outputFormat.format(date);
                            }
                            date_and_time = outputText;

                            // 4 sets the from date, 3 the to date
                            if (flag == 4) {
                                from.setText(date_and_time);
                                fromdate = date_and_time;
                            } else if (flag == 3) {
                                to.setText(date_and_time);
                                todate = date_and_time;
                            }

                        }
                    }, mYear, mMonth, mDay);
            datePickerDialog.show();
        }

    }

}
