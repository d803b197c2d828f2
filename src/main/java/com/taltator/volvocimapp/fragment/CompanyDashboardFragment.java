/*
 * Builds the landing dashboard shown after sign-in, and its content depends on the role string
 * stored under "USER" in SharedPref. onCreateView sets the toolbar title from the stored
 * "USERDATA" JSON and shows or hides cards and layouts for the role. It also wires each card to
 * replace the content of R.id.frame in the Home activity with a list, report or form fragment,
 * adding each swap to the back stack. Most targets are also stored in Home's static fields. The
 * options menu offers log out, which sends the session key and user id from "USERDATA" to the
 * logout service.
 */
package com.taltator.volvocimapp.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltator.volvocimapp.R;
import com.taltator.volvocimapp.activity.Home;
import com.taltator.volvocimapp.utils.CallWebService;
import com.taltator.volvocimapp.utils.SharedPref;

import org.json.JSONObject;

public class CompanyDashboardFragment extends Fragment {

    View view;
    SharedPref sp;
    CallWebService service;
    /**
     * Dashboard cards, each wired in onCreateView to open a fragment in R.id.frame.
     */
    CardView opentickets, closedticket, reopentickets, raiseticket, happycalling, reports;
    /**
     * Sections whose visibility depends on the role; tollfree also places a phone call when
     * tapped.
     */
    LinearLayout volvo, customer, tollfree;
    TextView tv;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.company_dashboard_fragment, null);
        setHasOptionsMenu(true);
    }

    /**
     * Requesting the options menu here makes the fragment manager call onCreateOptionsMenu and
     * onOptionsItemSelected on this fragment.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.company_dashboard_fragment, container, false);
        sp = new SharedPref(getActivity());

        service = new CallWebService(getActivity());
        // Clears the static Home.csvdownload flag every time the dashboard view is built.
        Home.csvdownload = false;

        // Customers get customerDetail.customerName as the title; other roles get first_name and
        // last_name joined by a space, so "A" and "B" give "A B". A missing key yields an empty
        // string from optString, so the title can be a lone space. Unparsable USERDATA or a
        // missing customerDetail object throws, and the catch leaves the title unchanged.
        try {
            if (sp.readString("USER").equals("Customer")) {
                Home.mToolbar.setTitle(new JSONObject(sp.readString("USERDATA")).optJSONObject("customerDetail").optString("customerName"));

            } else {
                Home.mToolbar.setTitle(new JSONObject(sp.readString("USERDATA")).optString("first_name") + " " + new JSONObject(sp.readString("USERDATA")).optString("last_name"));

            }
        } catch (Exception e) {
        }
        volvo = view.findViewById(R.id.lay2);
        customer = view.findViewById(R.id.lay3);
        tollfree = view.findViewById(R.id.toll);
        tv = view.findViewById(R.id.tv);
        opentickets = view.findViewById(R.id.create_ticket);
        reopentickets = view.findViewById(R.id.tips);
        closedticket = view.findViewById(R.id.closedticket);
        raiseticket = view.findViewById(R.id.raiseticket);
        happycalling = view.findViewById(R.id.happycalling);

        reports = view.findViewById(R.id.reports);

        // Each card listener below follows the same steps. It creates the target fragment,
        // publishes it in a Home static field where one exists, replaces R.id.frame with a slide
        // animation, and adds the swap to the back stack under its tag so Back returns to this
        // dashboard.
        opentickets.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenticketListFragment openticketListFragment = new OpenticketListFragment();
                Home.openticketListFragment = openticketListFragment;
                FragmentTransaction fragmentTransaction = Home.getInstance().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right,
                        android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                fragmentTransaction.replace(R.id.frame, openticketListFragment, "OPEN_TICKET").addToBackStack("OPEN_TICKET");
                // commitAllowingStateLoss lets the commit run even after the activity has saved
                // its state, where commit would throw; the change may then be lost if the activity
                // is restored.
                fragmentTransaction.commitAllowingStateLoss();
            }
        });
        reopentickets.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReOpenedTicketListFragment reOpenedTicketListFragment = new ReOpenedTicketListFragment();
                Home.reOpenedTicketListFragment = reOpenedTicketListFragment;
                FragmentTransaction fragmentTransaction = Home.getInstance().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right,
                        android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                fragmentTransaction.replace(R.id.frame, reOpenedTicketListFragment, "REOPEN_TICKETS").addToBackStack("REOPEN_TICKETS");
                fragmentTransaction.commitAllowingStateLoss();
            }
        });
        // Only the exact, case-sensitive role "Customer" sees the toll-free row.
        if (sp.readString("USER").equals("Customer")) {
            tollfree.setVisibility(View.VISIBLE);
        } else {
            tollfree.setVisibility(View.GONE);
        }
        tollfree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through makeCall, which may ask for the call permission instead of dialing.
                makeCall("18005550100");
            }
        });

        happycalling.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HappyCalling_List_Fragment happyCallingListFragment = new HappyCalling_List_Fragment();
                Home.happyCallingListFragment = happyCallingListFragment;
                FragmentTransaction fragmentTransaction = Home.getInstance().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right,
                        android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                fragmentTransaction.replace(R.id.frame, happyCallingListFragment, "HAPPY_CALLING").addToBackStack("HAPPY_CALLING");
                fragmentTransaction.commitAllowingStateLoss();
            }
        });

        reports.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReportsFragment reportsfragment = new ReportsFragment();
                Home.reportsfragment = reportsfragment;
                FragmentTransaction fragmentTransaction = Home.getInstance().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right,
                        android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                fragmentTransaction.replace(R.id.frame, reportsfragment, "REPORTS_FRAGMENT").addToBackStack("REPORTS_FRAGMENT");
                fragmentTransaction.commitAllowingStateLoss();
            }
        });

        // Role checks run in order and the first match wins. Technician, CSR and Parts Manager
        // (case-insensitive) only hide volvo and customer, leaving the cards as the layout defines
        // them. Volvo Team and the exact codes HO, RM and GM show customer and happycalling and
        // hide raiseticket and tv. Customer shows raiseticket and hides customer, happycalling and
        // tv. Any unmatched role hides customer, happycalling and raiseticket and shows tv.
        try {
            if (sp.readString("USER").equalsIgnoreCase("Technician")
                    || sp.readString("USER").equalsIgnoreCase("CSR")) {
                volvo.setVisibility(View.GONE);
                customer.setVisibility(View.GONE);
            } else if (sp.readString("USER").equalsIgnoreCase("Parts Manager")) {
                volvo.setVisibility(View.GONE);
                customer.setVisibility(View.GONE);

            } else if (sp.readString("USER").equalsIgnoreCase("Volvo Team") || sp.readString("USER").equals("HO") || sp.readString("USER").equals("RM") || sp.readString("USER").equals("GM")) {
                customer.setVisibility(View.VISIBLE);
                happycalling.setVisibility(View.VISIBLE);
                raiseticket.setVisibility(View.GONE);
                tv.setVisibility(View.GONE);
            } else if (sp.readString("USER").equalsIgnoreCase("Customer")) {
                customer.setVisibility(View.GONE);
                happycalling.setVisibility(View.GONE);
                raiseticket.setVisibility(View.VISIBLE);
                tv.setVisibility(View.GONE);

            } else {
                customer.setVisibility(View.GONE);
                happycalling.setVisibility(View.GONE);
                raiseticket.setVisibility(View.GONE);
                tv.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        closedticket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The exact roles Customer and Technician go straight to the closed ticket list,
                // which is also kept in Home.closedTicketListFragment. Every other role gets
                // ClosedTicketDashboard, which is not stored in Home.
                if (sp.readString("USER").equals("Customer") || sp.readString("USER").equals("Technician")) {
                    ClosedTicketListFragment closedTicketListFragment = new ClosedTicketListFragment();
                    Home.closedTicketListFragment = closedTicketListFragment;
                    FragmentTransaction fragmentTransaction = Home.getInstance().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right,
                            android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                    fragmentTransaction.replace(R.id.frame, closedTicketListFragment, "OPEN_TICKETS").addToBackStack("OPEN_TICKETS");
                    fragmentTransaction.commitAllowingStateLoss();

                } else {
                    ClosedTicketDashboard closedTicketDashboard = new ClosedTicketDashboard();
                    FragmentTransaction fragmentTransaction = Home.getInstance().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right,
                            android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                    fragmentTransaction.replace(R.id.frame, closedTicketDashboard, "OPEN_TICKETS").addToBackStack("OPEN_TICKETS");
                    fragmentTransaction.commitAllowingStateLoss();

                }
            }
        });

        raiseticket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RaiseTicketFragment raiseTicketFragment = new RaiseTicketFragment();
                Home.raiseTicketFragment = raiseTicketFragment;
                FragmentTransaction fragmentTransaction = Home.getInstance().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right,
                        android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                fragmentTransaction.replace(R.id.frame, raiseTicketFragment, "OPEN_TICKETS").addToBackStack("OPEN_TICKETS");
                fragmentTransaction.commitAllowingStateLoss();
            }
        });

        return view;
    }

    /**
     * Recreates the preference helper and web service with the currently attached activity, so the
     * logout request in onOptionsItemSelected uses them.
     */
    @Override
    public void onResume() {
        super.onResume();
        sp = new SharedPref(getActivity());
        service = new CallWebService(getActivity());

    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // inflate menu
        inflater.inflate(R.menu.menu_main, menu);
        try {
            // Of the shared menu_main items, this screen shows log out and hides count and
            // refresh. A missing item makes findItem return null, and the catch then stops the
            // remaining changes.
            menu.findItem(R.id.log_out).setVisible(true);
            menu.findItem(R.id.count).setVisible(false);
            menu.findItem(R.id.refresh).setVisible(false);
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.log_out:
                JSONObject jsonObject = new JSONObject();
                try {
                    sp = new SharedPref(getActivity());
                    System.out.println("usedata :" + sp.readString("USERDATA"));
                    // Both values come from the stored USERDATA JSON. optString puts an empty
                    // string for a missing key, while unparsable USERDATA throws and skips the
                    // request.
                    jsonObject.put("sessionkey", new JSONObject(sp.readString("USERDATA")).optString("session_key"));
                    jsonObject.put("userId", new JSONObject(sp.readString("USERDATA")).optString("user_id"));
                    // The parameters travel as the JSON text of jsonObject appended to the
                    // logoutParams query parameter, with an empty JSON object as body.
                    service.makeJsonObjectRequest("http://203.0.113.24:8084/webservices3/logout.php?logoutParams=" + jsonObject, new JSONObject(), true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The item is reported as handled even when building or sending the request
                // failed.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Starts a direct ACTION_CALL to the given number through a tel: URI, which needs the
     * CALL_PHONE runtime permission.
     */
    private void makeCall(String mobno) {
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + mobno));
        // Without the permission this only asks for it with request code 100 and returns, so this
        // invocation places no call; a call starts only on a tap made while the permission is
        // held.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, 100);
            return;
        }
        startActivity(callIntent);
    }

}
