/*
 * Shows a list of records from a JSON array in a RecyclerView, with a search box and a filter
 * dialog, and caches the array in shared preferences under "HAPPYCALLING". onCreateView builds the
 * request parameters from the stored user data and wires up the search box and the filter button.
 * onResume rebuilds those parameters from the static filter values, shows the cached list if it
 * parses, and then requests fresh data. setListData replaces both the searchable array and the
 * cache, while setListDataSearch only redraws the list. The inner filterdialog class edits the
 * static filter fields and the shared params object, then calls callData again; the options menu
 * shows a record count and a refresh item.
 */
package com.taltator.volvocimapp.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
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
import com.taltator.volvocimapp.adapter.Adapter_HappyCalling_List;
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

public class HappyCalling_List_Fragment extends Fragment
{

    SharedPref sp;
    View view;

    /**
     * Static, so the filter values outlive this fragment instance and are shared by every
     * instance; onResume copies them into params, and the filter dialog uses them to prefill its
     * fields.
     */
    static String machinestatus, fromdate, todate;

    CallWebService service;

    /**
     * jsonObject holds the parsed stored user data; params is the request object sent as the
     * ticketParams query value, and onResume and the filter dialog change it in place.
     */
    JSONObject jsonObject, params;

    RecyclerView mRecyclerView;
    LinearLayoutManager mLayoutManager;

    EditText search;
    /**
     * jsonArray is the full list last passed to setListData; result is rebuilt on every keystroke
     * from the records in jsonArray that match.
     */
    JSONArray result, jsonArray;

    Menu menu;
    /**
     * Null until onPrepareOptionsMenu looks it up, which is why setListData wraps its title update
     * in a try.
     */
    MenuItem count;

    ImageButton filter;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The inflated layout has no parent and is discarded, so the view on screen is unchanged;
        // the method's only visible effect is requesting the options menu again.
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.issue_fragment, null);
        setHasOptionsMenu(true);

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The menu supplies the count and refresh items used below.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.issue_fragment, container, false);

        service = new CallWebService(getActivity());
        sp = new SharedPref(getActivity());

        search = view.findViewById(R.id.search_ed);

        try
        {
            // If the stored user data does not parse, the exception is only printed and params
            // keeps whatever value it had before.
            jsonObject = new JSONObject( SharedPref.readString("USERDATA") );
            params = new JSONObject().put("userId",jsonObject.optString("user_id")).put("sessionkey",jsonObject.optString("session_key"));

        }
        catch (JSONException e) {

            e.printStackTrace();
        }

        filter = view.findViewById(R.id.filter);

        filter.setOnClickListener(new View.OnClickListener() {
                                      @Override
                                      public void onClick(View v)
                                      {
                                          //Filter Dialog
                                          filterdialog dialog = new filterdialog();

                                          dialog.showdialog();

                                          dialog.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                              @Override
                                              public void onDismiss(DialogInterface dialog)
                                              {

                                              }
                                          });
                                      }
                                  }
        );

        try
        {
            // Any failure here, for example a host activity that is not an AppCompatActivity, is
            // swallowed and leaves the title and up button unchanged.
            Home.mToolbar.setTitle(getActivity().getResources().getString(R.string.happycalling));
            ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        catch (Exception e){}

        try
        {
            search.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                    // A new array on each change, so matches from the previous query never carry
                    // over.
                    result = new JSONArray();

                    try {

                        // If no list has been loaded yet, jsonArray is null and length() throws;
                        // the catch below prints it and the display stays as it is.
                        for (int i = 0; i < jsonArray.length(); i ++) {

                            // Case-insensitive substring match on any of four fields. optString
                            // gives "" for a missing key, so a record without "dealers" can still
                            // match on the other fields. Typing "ab" matches a refrenceno of
                            // "AB-102".
                            if(jsonArray.optJSONObject(i).optString("refrenceno").toString().toLowerCase().contains( search.getText().toString().toLowerCase() ) ||
                                    jsonArray.optJSONObject(i).optString("customername").toString().toLowerCase().contains( search.getText().toString().toLowerCase() ) ||
                                    jsonArray.optJSONObject(i).optString("dealers").toString().toLowerCase().contains( search.getText().toString().toLowerCase() ) ||
                                    jsonArray.optJSONObject(i).optString("dealer").toString().toLowerCase().contains( search.getText().toString().toLowerCase() ) ) {

                                result.put(jsonArray.optJSONObject(i));

                            }

                        }

                        // An empty box shows the full array directly instead of the filtered copy.
                        if(search.getText().length() > 0) {

                            // Uses setListDataSearch rather than setListData, so the cache and the
                            // count keep the full list.
                            setListDataSearch(result);

                        }
                        else {

                            setListDataSearch(jsonArray);

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
        }
        catch (Exception e) {}

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        try
        {
            jsonObject = new JSONObject( SharedPref.readString("USERDATA") );
            params = new JSONObject().put("userId",jsonObject.optString("user_id")).put("sessionkey",jsonObject.optString("session_key"));
            // On first use the static fields are null, and org.json's put with a null value
            // removes the key, so these filters are left out of the request. After the clear
            // button they are present as empty strings.
            params.put("machinestatus", machinestatus);
            params.put("fromdate", fromdate);
            params.put("todate", todate);
        }
        catch (JSONException e) {

            e.printStackTrace();
        }

        // Cached data is shown at once and then refreshed without a loader. If there is no cache,
        // or it fails to parse or display, the request is made with a loader instead.
        if(!DataValidation.isNullString( sp.readString("HAPPYCALLING") ) ) {
            try {
                setListData(new JSONArray(sp.readString("HAPPYCALLING")));

                callData(false);
            } catch (Exception e) {
                e.printStackTrace();

                callData(true);
            }
        }
        else {
            callData(true);
        }
    }

    public void setListData(JSONArray data) {

        System.out.println("DATA: "+data);
        // Kept as the source that the search box filters.
        jsonArray = data;

        // The cache is replaced, and onPrepareOptionsMenu later reads it back to count the
        // records.
        sp.removeData("HAPPYCALLING");
        sp.writeString("HAPPYCALLING", data.toString());

        // A new layout manager and adapter are built on every call, so the whole list is redrawn
        // rather than updated in place.
        mRecyclerView = view.findViewById(R.id.listtickets);
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        Adapter_HappyCalling_List adapter = new Adapter_HappyCalling_List(getActivity(), data);
        mRecyclerView.setAdapter(adapter);

        try {
            // The empty-string concatenation turns the record count into title text.
            count.setTitle(""+ data.length());
        } catch (Exception e) {}
    }

    /**
     * Same drawing as setListData, but it leaves jsonArray, the cache and the count untouched.
     */
    public void setListDataSearch(JSONArray data) {

        System.out.println("DATA SEARCH: "+data);

        mRecyclerView = view.findViewById(R.id.listtickets);
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        Adapter_HappyCalling_List adapter = new Adapter_HappyCalling_List(getActivity(), data);
        mRecyclerView.setAdapter(adapter);

    }

    /**
     * callData only sends the request; it does not itself change the list. The "USER" value
     * "Customer" selects the customer endpoint. params is appended as its JSON text, and the
     * filter dialog has already replaced spaces in machinestatus with %20.
     */
    public void callData(boolean isLoader) {

        if (sp.readString("USER").equals("Customer")) {
            service.makeJsonObjectRequest("http://203.0.113.24:8084/webservices3/customer/customerHappyCallingList.php?ticketParams=" + params, new JSONObject(), isLoader);
        } else {
            service.makeJsonObjectRequest("http://203.0.113.24:8084/webservices3/happyCallingList.php?ticketParams=" + params, new JSONObject(), isLoader);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Keeps the menu reference.
        this.menu = menu;
        inflater.inflate(R.menu.menu_main, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);

        try {

            // Looked up each time the menu is prepared, and the count comes from the cache. If the
            // cache is missing or invalid, the exception is printed and the refresh item is not
            // made visible either, since that line comes after.
            count = menu.findItem(R.id.count);

            count.setVisible(true);
            count.setTitle(""+ new JSONArray( sp.readString("HAPPYCALLING") ).length() );

            menu.findItem(R.id.refresh).setVisible(true);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh always shows the loader and reuses the current params; returning true marks the
        // item as handled.
        switch (item.getItemId()) {

            case R.id.refresh:
                callData(true);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * An inner (non-static) class, so it reads and writes the fragment's params and calls
     * callData. Its views belong to the single Dialog it creates.
     */
    public class filterdialog {

        public Dialog dialog;
        Toolbar tool;
        Button apply, clearfilter;

        Spinner  machinestat;
        Font from, to;

        /**
         * Last date picked; the from and to pickers share it.
         */
        String date_and_time = "";

        public void showdialog() {
            dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setTitle("Filter");
            dialog.setContentView(R.layout.filterdialog);

            tool = dialog.findViewById(R.id.tool);
            tool.setTitle(" Filter ");

            apply    = dialog.findViewById(R.id.apply);
            clearfilter   = dialog.findViewById(R.id.clearfilter);

            machinestat   = dialog.findViewById(R.id.machinestatus);

            from = dialog.findViewById(R.id.fromdate);
            to   = dialog.findViewById(R.id.todate);

            //Set Initial Values
            if(!DataValidation.isNullString( machinestatus )) {
                // Loops over the length of the resource array and reads spinner items at the same
                // positions. %20 is turned back into a space before comparing, so a stored
                // "In%20Use" selects the entry "In Use".
                for(int i = 0;i < getResources().getStringArray(R.array.machinestatus).length; i++) {

                    if( machinestat.getItemAtPosition(i).equals(machinestatus.replace("%20", " ")) )
                        machinestat.setSelection(i);

                }
            }

            if(!DataValidation.isNullString( fromdate )) {
                from.setText(fromdate);
            }
            if(!DataValidation.isNullString( todate )) {
                to.setText(todate);
            }

            from.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // Flag 4 makes getDate fill the from field and fromdate.
                    getDate(4);
                }
            });

            to.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // Flag 3 makes getDate fill the to field and todate.
                    getDate(3);
                }
            });

            apply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    try {
                        // With only one date filled, the empty field shows an error and the dialog
                        // stays open. Both dates or neither let it continue.
                        if (from.getText().length() > 0 && to.getText().length() == 0) {
                            to.setError("Select to date");
                            return;
                        } else if (to.getText().length() > 0 && from.getText().length() == 0) {
                            from.setError("Select from date");
                            return;
                        } else {
                            dialog.dismiss();
                        }

                        // Position 0 counts as "no status filter" and sends an empty string.
                        if (machinestat.getSelectedItemPosition() != 0) {

                            machinestatus   = machinestat.getSelectedItem().toString().replace(" ", "%20");

                        } else
                            machinestatus = "";

                        params.put("machinestatus", machinestatus);
                        // The dates come from the text fields; the picker has already set the
                        // static fromdate and todate to the same text, so onResume sends the same
                        // values later.
                        params.put("fromdate", from.getText().toString());
                        params.put("todate", to.getText().toString());

                        callData(true);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            clearfilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    try {

                        // The static fields are reset as well as params, so later onResume calls
                        // also send empty filters.
                        machinestatus = "";
                        fromdate = "";
                        todate = "";

                        params.put("machinestatus", machinestatus);
                        params.put("fromdate", fromdate);
                        params.put("todate", todate);
                        dialog.dismiss();

                        callData(true);

                    }catch (Exception e){}
                }
            });

            // The dialog is shown only after every listener is attached.
            dialog.show();
        }

        private void getDate(final int flag)
        {
            int mYear, mMonth, mDay;

            final Calendar c = Calendar.getInstance();
            // The picker opens on today's date.
            mYear = c.get(Calendar.YEAR); // current year
            mMonth = c.get(Calendar.MONTH); // current month
            mDay = c.get(Calendar.DAY_OF_MONTH); // current day
            // date picker dialog
            DatePickerDialog picker = new DatePickerDialog(getActivity(),
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year,
                                              int monthOfYear, int dayOfMonth)
                        {
                            // Built without zero padding: month index 2 and day 5 give "…-3-5".
                            // Parsing and re-formatting turns that into "…-03-05", so stored dates
                            // are padded yyyy-MM-dd.
                            String date = Integer.toString(year) + "-"
                                    + Integer.toString(monthOfYear + 1) + "-"
                                    + Integer.toString(dayOfMonth);

                            DateFormat formatterb = new SimpleDateFormat(
                                    "yyyy-MM-dd");
                            Date datec = null;
                            try {
                                if (date.equalsIgnoreCase(null)
                                        || date.equalsIgnoreCase("")) {

                                } else {
                                    datec = formatterb.parse(date);
                                }
                            } catch (ParseException ex) {

                                ex.printStackTrace();
                            }
                            DateFormat formatter = new SimpleDateFormat(
                                    "yyyy-MM-dd");
                            // answer is null only if parsing failed, and then the field is set to
                            // null.
                            String answer = datec == null ? null : formatter
                                    .format(datec);

                            date_and_time = answer;

                            // Any flag other than 4 or 3 would only update date_and_time.
                            if (flag == 4) {

                                from.setText(date_and_time);
                                fromdate = date_and_time;

                            }
                            else if(flag == 3) {

                                to.setText(date_and_time);
                                todate = date_and_time;

                            }

                        }
                    }, mYear, mMonth, mDay);
            picker.show();
        }

        }

}
