/*
 * Lists the user's open tickets in a RecyclerView, loaded page by page from the web service, and
 * filters them locally with a search box. The merged list is cached under OPENTICKET in
 * SharedPref. onResume shows the cached list at once and quietly asks for the page after it; with
 * nothing cached, it fetches page 0 behind a progress dialog. Scrolling to the end asks for the
 * next page. Requests go through CallWebService, whose replies reach the activity's
 * parseJsonResult rather than this fragment. Customers get Adapter_Issue_List_Customer and other
 * roles get Adapter_Issue_List. A filter dialog sets a machine status and a date range, kept in
 * static fields, and then reloads from page 0.
 */
package com.taltator.volvocimapp.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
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
import com.taltator.volvocimapp.utils.CheckNetworkConnctivity;
import com.taltator.volvocimapp.utils.Constants;
import com.taltator.volvocimapp.utils.DataValidation;
import com.taltator.volvocimapp.utils.Font;
import com.taltator.volvocimapp.utils.SharedPref;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenticketListFragment extends Fragment {

    // Filter values, kept across fragment instances
    static String fromdate;
    static String machinestatus;
    static String todate;

    View view;
    SharedPref sp;
    RecyclerView mRecyclerView;
    LinearLayoutManager mLayoutManager;
    CallWebService service;
    /**
     * params holds userId, sessionkey, the filters and the page number. It is built in onResume
     * and reused by every callData call and by the filter dialog, and it stays null until onResume
     * runs.
     */
    JSONObject params, jsonObject;
    /**
     * Null until onPrepareOptionsMenu finds the count item; showList ignores the failure of
     * setting its title before then.
     */
    MenuItem count;

    /**
     * The page most recently requested, counted from 0.
     */
    int next_page = 0;
    /**
     * Cleared when a further page is requested and set again only in merge, so at most one
     * scroll-driven request is pending at a time.
     */
    boolean canLoadMoreData = true;
    /**
     * Layout-manager state saved before a page request and restored by showList, so the list keeps
     * its scroll position when its adapter is replaced.
     */
    Parcelable state;

    /**
     * jsonArray is the merged full list and the source the search filters; result holds the
     * current search hits.
     */
    JSONArray jsonArray, result;
    EditText search;
    ImageButton filter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called, and they add
        // the count and refresh items.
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
        mRecyclerView = view.findViewById(R.id.listtickets);
        mLayoutManager = new LinearLayoutManager(getActivity());
        filter = view.findViewById(R.id.filter);

        filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new filterdialog().showdialog();
            }
        });

        try {
            // The try covers a null toolbar or a null support action bar; a failure leaves them as
            // they were.
            Home.mToolbar.setTitle(getActivity().getResources().getString(R.string.opentickets));
            ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
        }

        search.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Matching ignores case and checks ticketnumber, ticketNo and customername; for
                // example, typing "kav" keeps a ticket whose customername is "Kaveri
                // Constructions". A missing field reads as "" and matches only an empty search.
                result = new JSONArray();
                String text = search.getText().toString().toLowerCase();
                for (int i = 0; i < jsonArray.length(); i++) {
                    if (jsonArray.optJSONObject(i).optString("ticketnumber").toLowerCase().contains(text)
                            || jsonArray.optJSONObject(i).optString("ticketNo").toLowerCase().contains(text)
                            || jsonArray.optJSONObject(i).optString("customername").toLowerCase().contains(text)) {
                        result.put(jsonArray.optJSONObject(i));
                    }
                }
                // With an empty box every ticket matches anyway, so jsonArray itself is shown
                // rather than a new array of the same objects.
                setListDataSearch(search.getText().length() > 0 ? result : jsonArray);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Fires on a downward scroll once the visible rows reach the end. For example, 6
            // visible rows starting at position 14 of 20 gives 6 + 14 >= 20. The dy > 0 check
            // keeps upward scrolls and layout passes from triggering it.
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // load the next page once the last ticket shows
                if (dy > 0 && canLoadMoreData
                        && mLayoutManager.getChildCount() + mLayoutManager.findFirstVisibleItemPosition() >= mLayoutManager.getItemCount()) {
                    // The flag is cleared first so that the repeated onScrolled calls of one fling
                    // don't request the same page again.
                    canLoadMoreData = false;
                    next_page = next_page + 1;
                    state = mLayoutManager.onSaveInstanceState();
                    callData(true, next_page);
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // USERDATA holds the JSON whose user_id and session_key go with every request. If it
            // is empty or not JSON, this throws and params stays unset.
            jsonObject = new JSONObject(sp.readString("USERDATA"));
            params = new JSONObject().put("userId", jsonObject.optString("user_id")).put("sessionkey", jsonObject.optString("session_key"));
            // While a static filter is still null, as before any filter is chosen, org.json's put
            // removes that key instead of storing a value.
            params.put("machinestatus", machinestatus);
            params.put("fromdate", fromdate);
            params.put("todate", todate);

            // send the technician's updates queued while offline
            if (sp.readString("USER").equals(Constants.TECHNICIAN) && !DataValidation.isNullString(sp.readString("TECHNICIANUPDATE"))
                    && CheckNetworkConnctivity.checkConnectivity(getActivity())) {
                // The body is a copy of params made through its text, so the updates array never
                // lands in params and never reaches later ticket URLs. No progress dialog is shown
                // for this request.
                service.makeJsonObjectRequest(Constants.BASE_URL + Constants.UPDATETICKETOFFLINE, new JSONObject(params.toString())
                        .put("updates", new JSONArray(sp.readString("TECHNICIANUPDATE"))), false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // With nothing cached, page 0 is fetched behind a progress dialog; otherwise the cached
        // list is shown first.
        if (DataValidation.isNullString(sp.readString("OPENTICKET")))
            callData(true, 0);
        else {
            // The user's role decides the adapter. For the next page, 25 cached tickets give (25 +
            // 9) / 10 = 3 and 20 give 2; callData then asks for that page without a dialog.
            try {
                if (sp.readString("USER").equals(Constants.CUSTOMER))
                    setListDataCustomer(new JSONArray(sp.readString("OPENTICKET")));
                else
                    setListData(new JSONArray(sp.readString("OPENTICKET")));
                // Resume paging after the cached tickets (10 per page)
                next_page = (new JSONArray(sp.readString("OPENTICKET")).length() + 9) / 10;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // This runs even when the cache fails to parse, and then uses next_page as it already
            // was.
            callData(false, next_page);
        }
    }

    public void setListDataCustomer(JSONArray data) {
        // Merge comes first because the adapter is built over jsonArray, which merge may have
        // replaced with data.
        merge(data);
        showList(new Adapter_Issue_List_Customer(getActivity(), jsonArray), jsonArray);
    }

    public void setListData(JSONArray data) {
        merge(data);
        showList(new Adapter_Issue_List(getActivity(), jsonArray, "OPEN"), jsonArray);
    }

    public void setListDataSearch(JSONArray data) {
        // A new layout manager is made for each search. The scroll listener reads this field, so
        // it then measures against the new manager, and showList restores the last saved scroll
        // state into it.
        mLayoutManager = new LinearLayoutManager(getActivity());
        if (sp.readString("USER").equals(Constants.CUSTOMER))
            showList(new Adapter_Issue_List_Customer(getActivity(), data), data);
        else
            showList(new Adapter_Issue_List(getActivity(), data, "OPEN"), data);
    }

    // adds the tickets of a further page that the list doesn't hold yet, and caches the list
    private void merge(JSONArray data) {
        // An empty list adopts data as it is. Later pages add only tickets whose ticketid isn't
        // already held, compared ignoring case, so "T12" matches "t12".
        if (jsonArray.length() <= 0) {
            jsonArray = data;
        } else {
            for (int i = 0; i < data.length(); i++) {
                boolean found = false;
                for (int j = 0; j < jsonArray.length(); j++) {
                    if (jsonArray.optJSONObject(j).optString("ticketid").equalsIgnoreCase(data.optJSONObject(i).optString("ticketid"))) {
                        found = true;
                        break;
                    }
                }
                if (!found)
                    jsonArray.put(data.optJSONObject(i));
            }
        }
        // Removing and then writing replaces the cached list with the merged one, which onResume
        // reads back in later instances.
        sp.removeData("OPENTICKET");
        sp.writeString("OPENTICKET", jsonArray.toString());
        // Paging re-opens only here, so a page whose reply never reaches merge leaves scroll
        // loading off.
        canLoadMoreData = true;
    }

    private void showList(RecyclerView.Adapter adapter, JSONArray shown) {
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(adapter);
        // Restores the position saved before the last page request, so appended rows don't jump
        // the view back to the top.
        if (state != null)
            mLayoutManager.onRestoreInstanceState(state);
        try {
            count.setTitle(shown.length() + "");
        } catch (Exception e) {
        }
    }

    public void callData(boolean pd, int p) {
        try {
            // params.toString() is appended straight to the URL, so the page number and filters
            // travel as JSON text in the address and the posted body is an empty object.
            // CallWebService turns the spaces in it into %20.
            params.put("page", p);
            // Customers use the customer base URL and endpoint; other roles use the general ones.
            if (sp.readString("USER").equals(Constants.CUSTOMER))
                service.makeJsonObjectRequest(Constants.BASE_URL_CUST + Constants.CUSTOMEROPENTICKET + params, new JSONObject(), pd);
            else
                service.makeJsonObjectRequest(Constants.BASE_URL + Constants.OPENTICKETS + params, new JSONObject(), pd);
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_main, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Shows how many tickets are held before any search narrows them; showList later sets it
        // to the count on screen.
        count = menu.findItem(R.id.count);
        count.setVisible(true);
        count.setTitle(jsonArray.length() + "");
        menu.findItem(R.id.refresh).setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            reload();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Drops the list, the cache, the page number and the saved scroll state, so page 0 is shown
     * from the top instead of being merged into the old list.
     */
    private void reload() {
        jsonArray = new JSONArray();
        sp.removeData("OPENTICKET");
        next_page = 0;
        state = null;
        callData(true, 0);
    }

    //Dialog view

    public class filterdialog {

        public Dialog dialog;
        Font from, to;
        Spinner machinestat;

        public void showdialog() {

            dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setContentView(R.layout.filterdialog);

            ((Toolbar) dialog.findViewById(R.id.tool)).setTitle(" Filter ");
            Button apply = dialog.findViewById(R.id.apply);
            Button clearfilter = dialog.findViewById(R.id.clearfilter);
            machinestat = dialog.findViewById(R.id.machinestatus);
            from = dialog.findViewById(R.id.fromdate);
            to = dialog.findViewById(R.id.todate);

            // The stored status has its spaces as %20, so each offered status is encoded the same
            // way before comparing; if several match, the last one wins.
            if (!DataValidation.isNullString(machinestatus)) {
                String[] statuses = getResources().getStringArray(R.array.machinestatus);
                for (int i = 0; i < statuses.length; i++) {
                    if (statuses[i].replace(" ", "%20").equals(machinestatus))
                        machinestat.setSelection(i);
                }
            }
            if (!DataValidation.isNullString(fromdate))
                from.setText(fromdate);
            if (!DataValidation.isNullString(todate))
                to.setText(todate);

            from.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDate(from);
                }
            });
            to.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDate(to);
                }
            });

            apply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dates are taken as a pair: one without the other marks the empty field
                    // with an error and keeps the dialog open.
                    if (from.getText().length() > 0 && to.getText().length() == 0) {
                        to.setError("Select to date");
                        return;
                    } else if (to.getText().length() > 0 && from.getText().length() == 0) {
                        from.setError("Select from date");
                        return;
                    }
                    // Position 0 means no status and is stored as ""; any other choice has its
                    // spaces turned into %20, so "A B" becomes "A%20B".
                    machinestatus = machinestat.getSelectedItemPosition() != 0 ? machinestat.getSelectedItem().toString().replace(" ", "%20") : "";
                    fromdate = from.getText().toString();
                    todate = to.getText().toString();
                    // The statics are set first so the filters carry over into later instances
                    // through onResume.
                    filter();
                }
            });

            clearfilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    machinestatus = "";
                    fromdate = "";
                    todate = "";
                    filter();
                }
            });

            dialog.show();
        }

        private void filter() {
            try {
                // Written into params here because closing a dialog doesn't run onResume again, so
                // nothing else would refresh them.
                params.put("machinestatus", machinestatus);
                params.put("fromdate", fromdate);
                params.put("todate", todate);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            dialog.dismiss();
            reload();
        }

        private void getDate(final Font field) {
            // The picker opens on today. Calendar and the picker both count months from 0, so the
            // month passes through unchanged, and the text is written as yyyy-MM-dd.
            final Calendar c = Calendar.getInstance();
            new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    Calendar picked = Calendar.getInstance();
                    picked.set(year, monthOfYear, dayOfMonth);
                    // The time of day from getInstance stays in picked, but the format drops it.
                    field.setText(new SimpleDateFormat("yyyy-MM-dd").format(picked.getTime()));
                }
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
        }
    }
}
