/*
 * Builds a customer form for raising a service ticket. It reads the signed-in user's saved record,
 * asks a web service for the customer's machines, and fills the form from whichever machine is
 * picked. Ticking the relocate box reveals state, district and branch spinners. Each pick clears
 * the levels below it and requests the next list, ending with the dealer contact for the chosen
 * branch. The public set methods take returned JSON and fill spinners or fields. The request
 * methods share one request object that keeps its keys between calls. The save menu item validates
 * the form and, if that passes, posts the ticket as one flat JSON object.
 */
package com.taltator.volvocimapp.fragment;

import android.app.Activity;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.taltator.volvocimapp.R;
import com.taltator.volvocimapp.activity.Home;
import com.taltator.volvocimapp.utils.CallWebService;
import com.taltator.volvocimapp.utils.DataValidation;
import com.taltator.volvocimapp.utils.SharedPref;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RaiseTicketFragment extends Fragment {

    View view;
    EditText serialnumber, hmr, machinetype, dealer, branch, district, state, email, custcontact,
            address, contactperson, contactpersonno, callername, callernumber, sitelocation, description,
            contactperson1, contactpersonno1, reldealer;
    SharedPref sp;
    CallWebService service;
    LinearLayout csalay, relocatelayout;
    /**
     * custdetails holds the whole saved user record, read later by setFields and createTicket.
     * jsonObjectreq starts with only the session key and user id, and every lookup request adds to
     * it. Keys put by one request therefore stay in place for the next.
     */
    JSONObject custdetails, jsonObjectreq;
    Spinner products, tickettype, machinestatus, branchspin, csatype, callnature, statespin, districtspin;
    /**
     * Same order as the product spinner, minus the spinner's placeholder at position 0, so spinner
     * position n maps to array index n-1.
     */
    JSONArray productArray;
    /**
     * Set only in setFields from the chosen machine and sent with the ticket; no view shows them.
     */
    String productname, modelname;
    CheckBox relocate;
    ArrayList<String> callnatureList;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        view = ((LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.cust_create_ticket_fragment, null);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected run for this fragment; the
        // save item is the only path to createTicket.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.cust_create_ticket_fragment,container,false);

        sp = new SharedPref(getActivity());
        service = new CallWebService(getActivity());

        // Any exception here, such as unreadable saved data, is caught and ignored, so custdetails
        // and jsonObjectreq keep whatever values they had before.
        try {
            Home.mToolbar.setTitle("Raise Ticket");
            ((AppCompatActivity)getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
            ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // optString returns an empty string when session_key or user_id is absent, so the
            // request object always gets both keys once parsing succeeds.
            custdetails = new JSONObject(SharedPref.readString("USERDATA"));
            jsonObjectreq = new JSONObject();
            jsonObjectreq.put("sessionkey",new JSONObject(SharedPref.readString("USERDATA")).optString("session_key"));
            jsonObjectreq.put("userId",new JSONObject(SharedPref.readString("USERDATA")).optString("user_id"));

        }catch (Exception e){

        }

        serialnumber = view.findViewById(R.id.serialno);
        hmr = view.findViewById(R.id.hmr);
        machinetype = view.findViewById(R.id.machinetype);
        dealer = view.findViewById(R.id.dealer);
        branch = view.findViewById(R.id.branch);
        district = view.findViewById(R.id.district);
        state = view.findViewById(R.id.state);
        email = view.findViewById(R.id.email);
        custcontact = view.findViewById(R.id.custcontact);
        address = view.findViewById(R.id.address);
        contactperson = view.findViewById(R.id.contactperson);
        contactpersonno = view.findViewById(R.id.contactpersonno);
        callername = view.findViewById(R.id.callername);
        callernumber = view.findViewById(R.id.callerno);
        contactperson1 = view.findViewById(R.id.contactperson1);
        contactpersonno1 = view.findViewById(R.id.contactpersonno1);
        sitelocation = view.findViewById(R.id.sitelocation);
        description = view.findViewById(R.id.msgbody);
        csalay = view.findViewById(R.id.csalay);
        products = view.findViewById(R.id.productlist);
        machinestatus = view.findViewById(R.id.machinestatus);
        branchspin = view.findViewById(R.id.branchlist);
        districtspin = view.findViewById(R.id.districtlist);
        statespin = view.findViewById(R.id.statelist);
        tickettype = view.findViewById(R.id.tickettype);
        reldealer = view.findViewById(R.id.reldealer);
        callnature = view.findViewById(R.id.callnature);
        csatype = view.findViewById(R.id.csatype);
        relocate = view.findViewById(R.id.relocate);
        relocatelayout = view.findViewById(R.id.relocatelayout);

        // Each check shows the relocation block and requests the state list again. Unchecking only
        // hides the block; the spinner selections stay, but createTicket and validateFields ignore
        // them while the box is unchecked.
        relocate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b){
                    relocatelayout.setVisibility(View.VISIBLE);
                    getState();
                }else {
                    relocatelayout.setVisibility(View.GONE);
                }
            }
        });

        // Only sends the request; the product and call nature spinners stay empty until
        // setProducts receives the answer.
        callproducts();

        products.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 is the "Select a product" placeholder and is ignored. Position 3, for
                // example, fills the form from productArray element 2.
                if (i>0){
                    setFields(productArray.optJSONObject(i-1));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        callnature.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Exact match on the shown text "CSA". Any other nature hides the CSA block and
                // resets csatype to its placeholder, so a CSA type picked earlier is not sent.
                if (adapterView.getItemAtPosition(i).toString().equals("CSA")) {
                    csalay.setVisibility(View.VISIBLE);
                } else {
                    csalay.setVisibility(View.GONE);
                    csatype.setSelection(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        statespin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Clears the district and branch spinners and the dealer contact fields before
                // asking for districts, so nothing from the previous state stays on screen. The
                // placeholder at position 0 triggers nothing.
                if (i>0){
                    districtspin.setAdapter(null);
                    branchspin.setAdapter(null);
                    contactperson1.setText("");
                    contactpersonno1.setText("");
                    getDistrict(adapterView.getItemAtPosition(i).toString());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        districtspin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Same pattern one level down: the branch list and dealer contact are cleared,
                // then branches for the chosen district are requested.
                if (i>0){
                    branchspin.setAdapter(null);
                    contactperson1.setText("");
                    contactpersonno1.setText("");
                    getBranch(adapterView.getItemAtPosition(i).toString());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        branchspin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Clears the previous dealer contact, then asks for the dealer of this branch;
                // setDealerList fills the fields again.
                if (i>0){
                    contactperson1.setText("");
                    contactpersonno1.setText("");
                    getDealer(adapterView.getItemAtPosition(i).toString());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        return view;
    }

    /**
     * The request object is joined to the URL through its toString, so it travels as JSON text in
     * the query parameter, and an empty object is passed as the body.
     */
    public void callproducts(){
        service.makeJsonObjectRequest("http://203.0.113.24:8084/webservices3/customer/customerMachine.php?cmParams="
                + jsonObjectreq,new JSONObject(), true);
    }

    public void setProducts(JSONObject jsonObject){
        // Expects a "Data" object holding a "List" array and a "Call" object. Neither is
        // null-checked, so both must be present.
        productArray = jsonObject.optJSONObject("Data").optJSONArray("List");
        ArrayList<String> productlist = new ArrayList<>();
        productlist.add("Select a product");
        // Each label joins product, model and serial number with hyphens; for example, product
        // "Loader", model "L90" and serial "1234" give "Loader-L90-1234".
        for (int i = 0;i<productArray.length();i++){
            productlist.add(productArray.optJSONObject(i).optString("product")+
                    "-"+productArray.optJSONObject(i).optString("model")+"-"+
                    productArray.optJSONObject(i).optString("serialnumber"));
        }
        ArrayAdapter productspinneradapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item, productlist);
        products.setAdapter(productspinneradapter);

        callnatureList = new ArrayList<>();
        callnatureList.add("Call Nature");


        // The call nature spinner is only replaced when the Callnature array exists; otherwise it
        // keeps its previous adapter.
        if (jsonObject.optJSONObject("Call").optJSONArray("Callnature")!=null) {
            for (int i = 0; i < jsonObject.optJSONObject("Call").optJSONArray("Callnature").length(); i++) {
                try {
                    // An entry that getString rejects is logged and skipped, so the spinner list
                    // can be shorter than the array.
                    callnatureList.add(jsonObject.optJSONObject("Call").optJSONArray("Callnature").getString(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            ArrayAdapter callnatureAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item, callnatureList);
            callnature.setAdapter(callnatureAdapter);
        }

    }

    /**
     * Machine fields come from the chosen product entry. Contact fields come from customerDetail
     * in the saved record. optString gives an empty string for missing keys. If an exception
     * occurs, fields already set keep their new text and the rest are left unchanged.
     */
    public void setFields(JSONObject jsonObject){
        try {
            serialnumber.setText(jsonObject.optString("serialnumber"));
            hmr.setText(jsonObject.optString("hmr"));
            state.setText(jsonObject.optString("state"));
            district.setText(jsonObject.optString("district"));
            dealer.setText(jsonObject.optString("dealer"));
            branch.setText(jsonObject.optString("branch"));
            address.setText(jsonObject.optString("address"));

            productname = jsonObject.optString("product");
            modelname = jsonObject.optString("model");

            machinetype.setText(jsonObject.optString("machinetype"));
            contactperson.setText(custdetails.optJSONObject("customerDetail").optString("contactPersonName"));
            contactpersonno.setText(custdetails.optJSONObject("customerDetail").optString("contactPersonMobile"));
            email.setText(custdetails.optJSONObject("customerDetail").optString("email"));
            custcontact.setText(custdetails.optJSONObject("customerDetail").optString("customerMobile"));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void getState(){
        try {
            // Country is always "India" for every lookup in this file.
            jsonObjectreq.put("country","India");
            service.makeJsonObjectRequest("http://203.0.113.24:8084/webservices3/stateList.php?stateListParams="
                    + jsonObjectreq, new JSONObject(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void getDistrict(String state){
        try {
            // Names are Uri.encode-d before being stored, so the JSON text in the URL carries
            // percent-encoded values; "Tamil Nadu", for example, becomes "Tamil%20Nadu".
            jsonObjectreq.put("country","India").put("state",Uri.encode(state));
            service.makeJsonObjectRequest("http://203.0.113.24:8084/webservices3/districtList.php?districtListParams="
                    + jsonObjectreq, new JSONObject(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void getBranch(String district){
        try {
            // Only the district is set here. The country and state come from what getDistrict left
            // in jsonObjectreq, so this must follow a getDistrict call, which the spinner cascade
            // ensures.
            jsonObjectreq.put("district",Uri.encode(district));
            service.makeJsonObjectRequest("http://203.0.113.24:8084/webservices3/branchList.php?branchListParams="
                    + jsonObjectreq, new JSONObject(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void getDealer(String branch){
        try {
            // Unlike getBranch, this rebuilds country, state and district from the current spinner
            // selections before adding the branch, so it does not depend on earlier requests.
            jsonObjectreq.put("country","India").put("state",Uri.encode(statespin.getSelectedItem().toString()))
                    .put("district",Uri.encode(districtspin.getSelectedItem().toString())).put("branch",Uri.encode(branch));
            service.makeJsonObjectRequest("http://203.0.113.24:8084/webservices3/branchSelection.php?branchSelParams="
                    + jsonObjectreq,new JSONObject(),true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Placeholder first, so list positions match the listener's i>0 check. Entries missing
     * "statename" appear as empty strings.
     */
    public void setStateList(JSONArray jsonArray){
        System.out.println(jsonArray);
        ArrayList<String> statelist = new ArrayList<>();
        statelist.add("Select state");
        for (int i = 0;i<jsonArray.length();i++){
            statelist.add(jsonArray.optJSONObject(i).optString("statename"));
        }
        ArrayAdapter statespinneradapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item, statelist);
        statespin.setAdapter(statespinneradapter);
    }

    /**
     * Same layout as the state list, read from "districtname"; setting the adapter replaces any
     * earlier district list.
     */
    public void setDistrictList(JSONArray jsonArray){
        ArrayList<String> districtlist = new ArrayList<>();
        districtlist.add("Select district");
        for (int i = 0;i<jsonArray.length();i++){
            districtlist.add(jsonArray.optJSONObject(i).optString("districtname"));
        }
        ArrayAdapter districtspinneradapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item, districtlist);
        districtspin.setAdapter(districtspinneradapter);
    }
    /**
     * Branch names are read from "branch"; position 0 is again a placeholder that the listener and
     * validation treat as no selection.
     */
    public void setBranchList(JSONArray jsonArray){
        ArrayList<String> branchlist = new ArrayList<>();
        branchlist.add("Select branch");
        for (int i = 0;i<jsonArray.length();i++){
            branchlist.add(jsonArray.optJSONObject(i).optString("branch"));
        }
        ArrayAdapter branchspinneradapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item, branchlist);
        branchspin.setAdapter(branchspinneradapter);
    }

    /**
     * Only the first element of the array is read, and it fills the three relocation dealer
     * fields.
     */
    public void setDealerList(JSONArray jsonArray){
        reldealer.setText(jsonArray.optJSONObject(0).optString("dealername"));
        contactperson1.setText(jsonArray.optJSONObject(0).optString("contactpersonname"));
        contactpersonno1.setText(jsonArray.optJSONObject(0).optString("contactpersonnumber"));
    }

    /**
     * Validation runs first and shows its own message on failure, so nothing is sent unless it
     * returns true. The ticket is built from form fields, the saved customer record and fixed
     * constant values.
     */
    public void createTicket(){
        boolean validateFields = validateFields();
        try {

            if (validateFields){
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("cf_949",serialnumber.getText().toString());
                jsonObject.put("cf_951",custdetails.optJSONObject("customerDetail").optString("segment"));
                jsonObject.put("cf_955",custdetails.optJSONObject("customerDetail").optString("customerMobile"));
                jsonObject.put("cf_959",custdetails.optJSONObject("customerDetail").optString("email"));
                jsonObject.put("cf_963",contactperson.getText().toString());
                jsonObject.put("cf_967",contactpersonno.getText().toString());
                jsonObject.put("cf_953",productname);
                jsonObject.put("cf_957",modelname);
                jsonObject.put("cf_965",callername.getText().toString());
                jsonObject.put("cf_969",callernumber.getText().toString());
                jsonObject.put("cf_985","Customer");
                jsonObject.put("priority","Customer");
                jsonObject.put("cf_902","Open");
                jsonObject.put("contact_id",custdetails.optString("user_id"));
                jsonObject.put("cf_1216","");
                jsonObject.put("cf_973",callnature.getSelectedItem().toString());
                // The CSA type placeholder is sent as an empty string, so the key is always
                // present.
                if (csatype.getSelectedItemPosition()>0){
                    jsonObject.put("cf_975",csatype.getSelectedItem().toString());
                }else {
                    jsonObject.put("cf_975","");
                }
                jsonObject.put("cf_1075",hmr.getText().toString());
                // Time of day only, in the device's default locale and clock.
                jsonObject.put("cf_1077", DateFormat.getTimeInstance().format(new Date(System.currentTimeMillis())));/*time field*/
                jsonObject.put("cf_979","");
                jsonObject.put("cf_981","");
                jsonObject.put("cf_983","");
                jsonObject.put("cf_995",address.getText().toString());
                jsonObject.put("cf_997","India");
                jsonObject.put("cf_999",state.getText().toString());
                jsonObject.put("cf_1001",district.getText().toString());
                jsonObject.put("cf_1003",branch.getText().toString());
                jsonObject.put("cf_1005",dealer.getText().toString());
                jsonObject.put("cf_1007",contactperson.getText().toString());
                jsonObject.put("cf_1009",contactpersonno.getText().toString());
                jsonObject.put("cf_1011",machinestatus.getSelectedItem().toString());
                jsonObject.put("cf_961",machinetype.getText().toString());
                // The same relocation keys are sent either way. "1" plus the chosen values when
                // checked; "0" and empty strings when unchecked.
                if (relocate.isChecked()){
                    jsonObject.put("cf_1013","1");
                    jsonObject.put("cf_1015","India");
                    jsonObject.put("cf_1017",statespin.getSelectedItem());
                    jsonObject.put("cf_1019",districtspin.getSelectedItem());
                    jsonObject.put("cf_1021",branchspin.getSelectedItem());
                    jsonObject.put("cf_1023",reldealer.getText());
                    jsonObject.put("cf_1025", contactperson1.getText().toString());
                    jsonObject.put("cf_1027",contactpersonno1.getText().toString());
                }else {
                    jsonObject.put("cf_1013","0");
                    jsonObject.put("cf_1015","");
                    jsonObject.put("cf_1017","");
                    jsonObject.put("cf_1019","");
                    jsonObject.put("cf_1021","");
                    jsonObject.put("cf_1023","");
                    jsonObject.put("cf_1025", "");
                    jsonObject.put("cf_1027","");

                }
                jsonObject.put("description",description.getText().toString());
                // Session key and user id come straight from the saved record rather than from
                // jsonObjectreq.
                jsonObject.put("sessionkey",custdetails.optString("session_key"));
                jsonObject.put("userid",custdetails.optString("user_id"));

                // Here the ticket goes as the body object with a plain URL, unlike the lookups,
                // which put their parameters in the query string.
                service.makeJsonObjectRequest("http://203.0.113.24:8084/webservices3/customer/customerNewTicket.php",jsonObject, true);
            }

        }catch (Exception e){
            // Exceptions are only logged; the user sees no message.
            e.printStackTrace();
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, showing a single toast. The order
     * is product, caller name, caller number, then the relocation spinners when relocate is
     * ticked, then machine status, call nature, and CSA type when the nature is "CSA". Only the
     * caller name case moves focus.
     */
    public boolean validateFields(){
        boolean fieldsValidated = false;
        if(products.getSelectedItemPosition() == 0){
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.selectproduct), Toast.LENGTH_SHORT).show();
        }else if(DataValidation.isNullString(callername.getText().toString())){
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.entersitecontact), Toast.LENGTH_SHORT).show();
            callername.requestFocus();
        }else if(DataValidation.isNullString(callernumber.getText().toString())){
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.enternumbersite), Toast.LENGTH_SHORT).show();
        }else {
            // The relocation checks come before the shared checks; both branches then repeat the
            // same machine status, call nature and CSA type tests.
            if (relocate.isChecked()){
                if (statespin.getSelectedItemPosition() == 0){
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.selectstate), Toast.LENGTH_SHORT).show();
                }else if (districtspin.getSelectedItemPosition() == 0){
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.selectdistrict), Toast.LENGTH_SHORT).show();
                }else if (branchspin.getSelectedItemPosition() == 0){
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.selectbranch), Toast.LENGTH_SHORT).show();
                }else {
                    if(machinestatus.getSelectedItemPosition() == 0) {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.selectmachinestatus), Toast.LENGTH_SHORT).show();
                    }
                    else if(callnature.getSelectedItemPosition() == 0){
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.selectcallnature), Toast.LENGTH_SHORT).show();
                    }
                    else if(callnature.getSelectedItem().toString().equals("CSA") && csatype.getSelectedItemPosition() == 0){
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.selectcsatype), Toast.LENGTH_SHORT).show();
                    }else {
                        fieldsValidated = true;
                    }
                }
            }else {
                if(machinestatus.getSelectedItemPosition() == 0) {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.selectmachinestatus), Toast.LENGTH_SHORT).show();
                }
                else if(callnature.getSelectedItemPosition() == 0){
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.selectcallnature), Toast.LENGTH_SHORT).show();
                }
                else if(callnature.getSelectedItem().toString().equals("CSA") && csatype.getSelectedItemPosition() == 0){
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.selectcsatype), Toast.LENGTH_SHORT).show();
                }else {
                    fieldsValidated = true;
                }
            }

        }
        return fieldsValidated;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Shows the save item and hides the log out item of the shared menu. An exception from a
        // missing item is ignored.
        inflater.inflate(R.menu.menu_main, menu);
        try {
            menu.findItem(R.id.save).setVisible(true);
            menu.findItem(R.id.log_out).setVisible(false);
        }catch (Exception e){

        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed;
        // Save always reports the event as handled, even when validation fails; other items go to
        // the default handling.
        switch (item.getItemId()){
            case R.id.save:
                createTicket();
                processed = true;
                break;
            default:
                processed = super.onOptionsItemSelected(item);
        }
        return processed;
    }
}
