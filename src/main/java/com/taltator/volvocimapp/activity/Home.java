/*
 * Hosts the signed-in screens in one activity. onCreate loads a shared typeface and the toolbar,
 * then puts one of two screens in the frame container: a ticket-detail fragment when the intent
 * carries IS_PUSH set to Y, or the company dashboard otherwise. Web-service responses arrive at
 * parseJsonResult, which picks a branch by matching the request URL against known endpoint paths.
 * That branch hands the JSON to the fragment held in the matching static field, so the fragment
 * must be created and stored there before its response comes back. Session failures and logout
 * clear stored user data through SharedPref and move to Login. A back press pops the fragment back
 * stack, asks for a second press within two seconds at the root, or relaunches Home.
 */
package com.taltator.volvocimapp.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.taltator.volvocimapp.R;
import com.taltator.volvocimapp.fragment.ClosedTicketListFilteredFragment;
import com.taltator.volvocimapp.fragment.ClosedTicketListFragment;
import com.taltator.volvocimapp.fragment.CompanyDashboardFragment;
import com.taltator.volvocimapp.fragment.HappyCallingDetailsFragment;
import com.taltator.volvocimapp.fragment.HappyCalling_List_Fragment;
import com.taltator.volvocimapp.fragment.IssueDetailFragment;
import com.taltator.volvocimapp.fragment.IssueDetailFragmentCustomer;
import com.taltator.volvocimapp.fragment.IssueDetailFragmentTechnician;
import com.taltator.volvocimapp.fragment.OpenticketListFragment;
import com.taltator.volvocimapp.fragment.RaiseTicketFragment;
import com.taltator.volvocimapp.fragment.ReOpenedTicketListFragment;
import com.taltator.volvocimapp.fragment.ReportsFragment;
import com.taltator.volvocimapp.interfaces.IJsonParserInterface;
import com.taltator.volvocimapp.utils.CallWebService;
import com.taltator.volvocimapp.utils.Constants;
import com.taltator.volvocimapp.utils.DataValidation;
import com.taltator.volvocimapp.utils.GPSTracker;
import com.taltator.volvocimapp.utils.Permissions;
import com.taltator.volvocimapp.utils.SharedPref;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements IJsonParserInterface, so web-service responses are delivered to parseJsonResult on
 * this activity. How each response is handled depends on which fragment objects the static fields
 * below hold at that moment.
 */
public class Home extends AppCompatActivity implements IJsonParserInterface {

    /**
     * Preference store created in onCreate. It holds the signed-in user under USERDATA and USER,
     * the role read by the list branches, cached ticket lists, and each fetched ticket's JSON
     * keyed by its ticketid.
     */
    SharedPref sp;
    /**
     * Asset path of the typeface that onCreate loads into the static Typeface field below. Keeping
     * it static lets any class read the loaded face without a reference to this activity.
     */
    public static String fontVolvo_Sans = "fonts/VolvoSans.ttf";
    public static Typeface volvo_sans;

    /**
     * Static, so code outside this activity can reach the toolbar. setupToolbar reassigns it on
     * every onCreate, so it points at the view of the latest instance.
     */
    public static Toolbar mToolbar;
    /**
     * Time of the last back press at the root screen, in milliseconds since the epoch. It is
     * static, so it survives a relaunch of Home. It starts at 0, so 0 + 2000 is never later than
     * the current time and the first press always shows the exit prompt.
     */
    private static long time;
    /**
     * Length, in milliseconds, of the window in which a second back press at the root exits the
     * app.
     */
    private static int delay = 2000;

    /**
     * Latest created Home, set in onCreate. getInstance() returns it, and the fragment
     * transactions and logout paths act on it rather than on this, so they target the newest Home
     * when more than one exists.
     */
    public static Home instance;
    FrameLayout frame;
    /**
     * Fragment references that parseJsonResult feeds with response data. This class assigns only
     * issueDetailFragment, openticketListFragment, happyCallingListFragment and
     * closedTicketListFragment itself. A branch that reaches a reference still null throws
     * NullPointerException; the try around that branch turns it into a fallback or toast where the
     * branch has one.
     */
    public static IssueDetailFragment issueDetailFragment;
    public static IssueDetailFragmentTechnician issueDetailFragmenttech;
    public static IssueDetailFragmentCustomer issueDetailFragmentcust;
    public static HappyCallingDetailsFragment happyCallingDetailsFragment;
    public static HappyCalling_List_Fragment happyCallingListFragment;
    public static OpenticketListFragment openticketListFragment;
    public static RaiseTicketFragment raiseTicketFragment;
    public static ClosedTicketListFragment closedTicketListFragment;
    public static ClosedTicketListFilteredFragment closedTicketListFilteredFragment;
    public static ReportsFragment reportsfragment;
    public static ReOpenedTicketListFragment reOpenedTicketListFragment;
    /**
     * When true, parseJsonResult sends any response under the base web-service path that no
     * earlier branch matched to the reports fragment's CSV download. onCreate resets it to false.
     */
    public static boolean csvdownload = false;
    public static boolean fromComplete = false;

    /**
     * Returns null until the first onCreate has run, because the static field starts unset.
     */
    public static Home getInstance() {

        return instance;
    }

    /**
     * Order matters here. setContentView must come before setupToolbar and findViewById, because
     * both look up views in the inflated layout. instance must be set before the transactions
     * below, because they obtain the fragment manager through getInstance().
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        service = new CallWebService(this);
        instance = this;
        // Stored in the static field before the layout is inflated, so it is ready before any
        // fragment is committed below.
        volvo_sans = Typeface.createFromAsset(getAssets(), fontVolvo_Sans);
        setContentView(R.layout.activity_home);

        // Must follow setContentView, because it finds the toolbar view inside activity_home.
        setupToolbar(savedInstanceState);

        // Cleared on every creation, so responses do not reach the CSV branch until the flag is
        // set again.
        csvdownload = false;
        // A Builder with no detections enabled produces an empty VM policy. setVmPolicy then turns
        // off every VM-level StrictMode check for the process, such as the detection of file URIs
        // passed to other apps.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        frame = findViewById(R.id.frame);
        sp = new SharedPref(this);
        service = new CallWebService(this);
        instance = this;

        /** Requesting the storage permissions */
        Permissions.verifyStoragePermissions(this);

        // setupToolbar has already made the toolbar the support action bar, so
        // getSupportActionBar() returns non-null here; this turns off both the home and up
        // affordances.
        if (mToolbar != null) {
            getSupportActionBar().setHomeButtonEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        // Sends taps on the toolbar's navigation icon to the same back handling as the hardware
        // back key.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Launch routing. Extras with IS_PUSH equal to Y open the issue detail for the pushed
        // ticket; anything else shows the dashboard. With no extras, getExtras() returns null and
        // the chained call throws. With extras but no IS_PUSH key, getString returns null and
        // equals throws. Both cases land in the catch, which also shows the dashboard.
        try {

            if (getIntent().getExtras().getString("IS_PUSH").equals("Y")) {

                // Stored in two places. The fragment field is used by the root-visibility check in
                // onBackPressed. The static issueDetailFragment field is where a later
                // ticketDetails response is delivered.
                fragment = issueDetailFragment = new IssueDetailFragment();
                Bundle args = new Bundle();
                // Passes the push payload string under DATA and marks the ticket type as OPEN for
                // the detail fragment.
                args.putString("DATA", getIntent().getExtras().getString("data"));
                args.putString("TYPE", "OPEN");
                fragment.setArguments(args);
                // getInstance() is this activity at this point, because instance was assigned a
                // few lines above.
                FragmentTransaction fragmentTransaction = getInstance().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right,
                        android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                // replace without addToBackStack makes this the root screen, so onBackPressed sees
                // a back-stack count of zero and applies the double-press exit rule.
                // commitAllowingStateLoss lets the commit proceed even after the activity's state
                // has been saved.
                fragmentTransaction.replace(R.id.frame, fragment, "Home");
                fragmentTransaction.commitAllowingStateLoss();

            } else {
                // Same transaction as the push path, but with the dashboard as the root fragment.
                fragment = new CompanyDashboardFragment();
                FragmentTransaction fragmentTransaction = getInstance().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right,
                        android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                fragmentTransaction.replace(R.id.frame, fragment, "Home");
                fragmentTransaction.commitAllowingStateLoss();
            }
        }catch(Exception e){

            // Fallback for any exception in the try, including missing extras. It commits the
            // dashboard first and only then prints the stack trace.
            fragment = new CompanyDashboardFragment();
            FragmentTransaction fragmentTransaction = getInstance().getSupportFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right,
                    android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            fragmentTransaction.replace(R.id.frame, fragment, "Home");
            fragmentTransaction.commitAllowingStateLoss();
            e.printStackTrace();
        }
    }

    /**
     * Sets the title on the toolbar and then makes the toolbar the support action bar. When state
     * is being restored, the title is also set again through the action bar.
     */
    private void setupToolbar(Bundle savedInstanceState) {

        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle("Field Service");
        setSupportActionBar(mToolbar);

        if (savedInstanceState != null) {
            assert getSupportActionBar() != null;
            getSupportActionBar().setTitle("Field Service");
        }
    }

    /**
     * Returns true without inflating any menu resource, so the options menu has no items of its
     * own.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Leaves all item handling to the superclass; reading the id on the next line changes nothing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Root fragment committed by onCreate. onBackPressed uses its visibility to tell whether the
     * user is on the root screen.
     */
    Fragment fragment;

    GPSTracker gps;
    public static double lat, longi;
    MediaRecorder mr;

    /**
     * Web-service client, constructed in onCreate with this activity passed in.
     */
    CallWebService service;

    /**
     * Handles three cases in order. If the back stack has entries, it pops one. Otherwise, if the
     * root fragment is visible, it exits only on a second press within delay ms. Otherwise it
     * finishes and relaunches Home so the root is rebuilt. Any exception, such as a null fragment,
     * is swallowed and the press then does nothing.
     */
    @Override
    public void onBackPressed() {
        try {
            System.out.println("FRAGMENT : " + getSupportFragmentManager().findFragmentByTag("fragment2"));
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {

                getSupportFragmentManager().popBackStack();
            } else if (fragment.isVisible()) {
                // Worked example: the previous press set time to 10000. A press at 11500 exits,
                // because 10000 + 2000 = 12000 is later than 11500. A press at 12500 shows the
                // prompt again instead.
                if (time + delay > System.currentTimeMillis()) {
                    super.onBackPressed();
                } else {
                    Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
                }
                // Recorded after both outcomes, so each prompted press restarts the two-second
                // window.
                time = System.currentTimeMillis();
            } else {
                // The relaunch intent has no extras, so the new onCreate takes its catch path and
                // opens the dashboard.
                finish();
                Intent i = new Intent(Home.this, Home.class);
                startActivity(i);
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

            }
        } catch (Exception e) {

        }
    }

    /**
     * Replaces this activity with a fresh Home. The new instance's onCreate rebuilds the root as
     * the dashboard, because the intent carries no extras, and the old back stack is dropped along
     * with this activity.
     */
    public void restart() {
        finish();
        Intent i = new Intent(Home.this, Home.class);
        startActivity(i);
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

    }

    /**
     * Dispatches on webserviceName using contains(), so a request URL that includes its query
     * string still matches its endpoint prefix. Branches are tested top to bottom and only the
     * first match runs. Every branch except the offline-update one works the same way: Status
     * equal to Success, in any case, takes the data path. Otherwise a Data.Error of "Unauthorized
     * access" signs out through gotoLogin with a timeout toast, and any other error text is shown
     * in a toast.
     */
    @Override
    public void parseJsonResult(JSONObject json, String webserviceName) {
        // Staff logout. On success it clears the same eight preference keys as gotoLogin, then
        // opens Login and finishes the latest Home. The catch still opens Login if clearing fails.
        if (webserviceName.contains("http://203.0.113.24:8084/webservices3/logout.php?logoutParams=")) {

            if (json.optString("Status").equalsIgnoreCase("Success")) {

                try {

                    sp.removeData("USERDATA");
                    sp.removeData("USER");
                    sp.removeData("CLOSEDTICKET");
                    sp.removeData("OPENTICKET");
                    sp.removeData("REOPENTICKET");
                    sp.removeData("CLOSED");
                    sp.removeData("CLOSED BY DEALER");
                    sp.removeData("CLOSED BY VOLVO");
                    Intent i = new Intent(getInstance(), Login.class);
                    startActivity(i);

                    getInstance().overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                    getInstance().finish();
                } catch (Exception e) {
                    Intent i = new Intent(getInstance(), Login.class);
                    startActivity(i);

                    getInstance().overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                    getInstance().finish();
                }
            } else {
                // On the error path, a missing Data object makes optJSONObject return null and the
                // chained call throw. This path has no catch, so the exception reaches the caller;
                // the same holds for every error path outside the report and CSV branches.
                if (json.optJSONObject("Data").optString("Error").equalsIgnoreCase("Unauthorized access")) {
                    gotoLogin();
                    Toast.makeText(this, getResources().getString(R.string.sessiontimeout), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, json.optJSONObject("Data").optString("Error"), Toast.LENGTH_SHORT).show();
                }
            }

        } else if (webserviceName.contains("http://203.0.113.24:8084/webservices3/openTicketList.php?ticketParams=")) {

            if (json.optString("Status").equalsIgnoreCase("Success")) {

                try {

                    // Role check on the stored USER value. For the five roles tested here, Data is
                    // itself the ticket array; for any other role, Data is an object whose
                    // dealerTicket array holds the tickets. The first two roles match ignoring
                    // case, while HO, RM and GM must match exactly.
                    if (sp.readString("USER").equalsIgnoreCase("Volvo Team") || sp.readString("USER").equalsIgnoreCase("Technician")
                            || sp.readString("USER").equals("HO") || sp.readString("USER").equals("RM") || sp.readString("USER").equals("GM")) {

                        openticketListFragment.setListData(json.optJSONArray("Data"));
                    } else {

                        openticketListFragment.setListData(json.optJSONObject("Data").optJSONArray("dealerTicket"));
                    }

                } catch (Exception e) {
                    // On any failure while reading or delivering the list, a no-record toast is
                    // shown and the list is reset to an empty array.
                    e.printStackTrace();

                    Toast.makeText(this, getResources().getString(R.string.norecord), Toast.LENGTH_SHORT).show();
                    openticketListFragment.setListData(new JSONArray());
                }

            } else {
                if (json.optJSONObject("Data").optString("Error").equalsIgnoreCase("Unauthorized access")) {
                    gotoLogin();
                    Toast.makeText(this, getResources().getString(R.string.sessiontimeout), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, json.optJSONObject("Data").optString("Error"), Toast.LENGTH_SHORT).show();
                }
            }

        } else if (webserviceName.contains("http://203.0.113.24:8084/webservices3/ticketDetails.php?ticketParams=")) {

            if (json.optString("Status").equalsIgnoreCase("Success")) {

                try {

                    // Caches the first ticket's JSON in preferences, using its own ticketid as the
                    // key, then shows it in the issue detail fragment. If that call throws, for
                    // example because the reference is null, the catch repeats the cache write and
                    // tries the technician detail fragment. If that also fails, a no-record toast
                    // is shown.
                    sp.writeString(json.optJSONArray("Data").optJSONObject(0).optString("ticketid"), json.optJSONArray("Data").optJSONObject(0).toString());
                    issueDetailFragment.setData(json.optJSONArray("Data").optJSONObject(0));
                } catch (Exception e) {
                    try {

                        sp.writeString(json.optJSONArray("Data").optJSONObject(0).optString("ticketid"), json.optJSONArray("Data").optJSONObject(0).toString());
                        issueDetailFragmenttech.setData(json.optJSONArray("Data").optJSONObject(0));
                    } catch (Exception ee) {
                        Toast.makeText(this, getResources().getString(R.string.norecord), Toast.LENGTH_SHORT).show();
                    }
                }

            } else {
                if (json.optJSONObject("Data").optString("Error").equalsIgnoreCase("Unauthorized access")) {
                    gotoLogin();
                    Toast.makeText(this, getResources().getString(R.string.sessiontimeout), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, json.optJSONObject("Data").optString("Error"), Toast.LENGTH_SHORT).show();
                }
            }

        } else if (webserviceName.contains("http://203.0.113.24:8084/webservices3/reopenTicketList.php?reopenParams=")) {

            if (json.optString("Status").equalsIgnoreCase("Success")) {

                try {
                    // For staff, the reopened list always reads Data.dealerTicket, whatever the
                    // role, unlike the open list above.
                    reOpenedTicketListFragment.setListData(json.optJSONObject("Data").optJSONArray("dealerTicket"));
                } catch (Exception e) {
                    Toast.makeText(this, getResources().getString(R.string.norecord), Toast.LENGTH_SHORT).show();
                    reOpenedTicketListFragment.setListData(new JSONArray());
                }

            } else {
                if (json.optJSONObject("Data").optString("Error").equalsIgnoreCase("Unauthorized access")) {
                    gotoLogin();
                    Toast.makeText(this, getResources().getString(R.string.sessiontimeout), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, json.optJSONObject("Data").optString("Error"), Toast.LENGTH_SHORT).show();
                }
            }

        } else if (webserviceName.contains("http://203.0.113.24:8084/webservices3/customer/reopenTicket.php?ctParams=")) {

            if (json.optString("Status").equalsIgnoreCase("Success")) {

                try {

                    // If Data has no List array, optJSONArray returns null and toString() throws,
                    // so control moves to the catch. The catch toasts Data.Message and clears the
                    // customer list. When List is present, it is passed on only if
                    // DataValidation.isNullString rejects its text.
                    if (!DataValidation.isNullString(json.optJSONObject("Data").optJSONArray("List").toString())) {

                        reOpenedTicketListFragment.setListDataCustomer(json.optJSONObject("Data").optJSONArray("List"));
                    }

                } catch (Exception e) {

                    Toast.makeText(this, json.optJSONObject("Data").optString("Message"), Toast.LENGTH_SHORT).show();

                    reOpenedTicketListFragment.setListDataCustomer(new JSONArray());
                }

            } else {
                if (json.optJSONObject("Data").optString("Error").equalsIgnoreCase("Unauthorized access")) {
                    gotoLogin();
                    Toast.makeText(this, getResources().getString(R.string.sessiontimeout), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, json.optJSONObject("Data").optString("Error"), Toast.LENGTH_SHORT).show();
                }
            }

        } else if (webserviceName.contains("http://203.0.113.24:8084/webservices3/closeTicketList.php?ticketParams=")) {

            if (json.optString("Status").equalsIgnoreCase("Success")) {

                try {

                    // Technicians receive Data as an array; other roles receive Data.dealerTicket.
                    // Delivery goes to closedTicketListFragment first and falls back to the
                    // filtered closed-list fragment if the first call throws. If both throw,
                    // Data.Message is toasted inside its own try, because Data may be an array
                    // rather than an object.
                    if (sp.readString("USER").equalsIgnoreCase("Technician")) {
                        try {
                            closedTicketListFragment.setListData(json.optJSONArray("Data"));
                        } catch (Exception e) {
                            try {
                                closedTicketListFilteredFragment.setListData(json.optJSONArray("Data"));
                            } catch (Exception ee) {
                                e.printStackTrace();
                                try {
                                    Toast.makeText(this, json.optJSONObject("Data").optString("Message"), Toast.LENGTH_SHORT).show();
                                } catch (Exception eee) {
                                }


                            }
                        }
                    } else {
                        try {
                            closedTicketListFragment.setListData(json.optJSONObject("Data").optJSONArray("dealerTicket"));
                        } catch (Exception e) {
                            try {
                                closedTicketListFilteredFragment.setListData(json.optJSONObject("Data").optJSONArray("dealerTicket"));
                            } catch (Exception ee) {
                                try {
                                    Toast.makeText(this, json.optJSONObject("Data").optString("Message"), Toast.LENGTH_SHORT).show();
                                } catch (Exception eee) {
                                }
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    // Outer fallback: shows the no-record toast, then tries to empty whichever of
                    // the two closed-list fragments accepts the call.
                    Toast.makeText(this, getResources().getString(R.string.norecord), Toast.LENGTH_SHORT).show();
                    try {
                        closedTicketListFragment.setListData(new JSONArray());
                    } catch (Exception ee) {
                        try {
                            closedTicketListFilteredFragment.setListData(new JSONArray());
                        } catch (Exception eee) {
                        }
                    }

                }

            } else {
                if (json.optJSONObject("Data").optString("Error").equalsIgnoreCase("Unauthorized access")) {
                    gotoLogin();
                    Toast.makeText(this, getResources().getString(R.string.sessiontimeout), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, json.optJSONObject("Data").optString("Error"), Toast.LENGTH_SHORT).show();
                }
            }

        } else if (webserviceName.contains("http://203.0.113.24:8084/webservices3/closedByDealerList.php?volvoParams=")) {

            if (json.optString("Status").equalsIgnoreCase("Success")) {

                try {

                    // Closed-by-dealer responses are read as an array from Data for every role,
                    // with the same two-fragment fallback as the closed list. Any failure after
                    // that fallback is silent.
                    try {
                        closedTicketListFragment.setListData(json.optJSONArray("Data"));
                    } catch (Exception e) {
                        try {
                            closedTicketListFilteredFragment.setListData(json.optJSONArray("Data"));
                        } catch (Exception ee) {
                            try {
                                Toast.makeText(this, json.optJSONObject("Data").optString("Message"), Toast.LENGTH_SHORT).show();
                            } catch (Exception eee) {
                            }
                        }
                    }


                } catch (Exception e) {
                }

            } else {
                if (json.optJSONObject("Data").optString("Error").equalsIgnoreCase("Unauthorized access")) {
                    gotoLogin();
                    Toast.makeText(this, getResources().getString(R.string.sessiontimeout), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, json.optJSONObject("Data").optString("Error"), Toast.LENGTH_SHORT).show();
                }
            }

        } else if (webserviceName.contains("http://203.0.113.24:8084/webservices3/customer/customerMachine.php?cmParams=")) {

            if (json.optString("Status").equalsIgnoreCase("Success")) {

                try {
                    // Passes the whole response, not only Data, to the raise-ticket form's product
                    // setter.
                    raiseTicketFragment.setProducts(json);
                } catch (Exception e) {
                    Toast.makeText(this, getResources().getString(R.string.norecord), Toast.LENGTH_SHORT).show();
                }

            } else {
                if (json.optJSONObject("Data").optString("Error").equalsIgnoreCase("Unauthorized access")) {
                    gotoLogin();
                    Toast.makeText(this, getResources().getString(R.string.sessiontimeout), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, json.optJSONObject("Data").optString("Error"), Toast.LENGTH_SHORT).show();
                }
            }

        } else if (webserviceName.contains("http://203.0.113.24:8084/webservices3/customer/customerNewTicket.php")) {

            if (json.optString("Status").equalsIgnoreCase("Success")) {
                // After a ticket is created, Home is finished and relaunched without extras, so
                // the user lands back on the dashboard with an empty back stack.
                Toast.makeText(this, getResources().getString(R.string.ticketcreated), Toast.LENGTH_SHORT).show();
                finish();
                startActivity(new Intent(this, Home.class));

            } else {
                if (json.optJSONObject("Data").optString("Error").equalsIgnoreCase("Unauthorized access")) {
                    gotoLogin();
                    Toast.makeText(this, getResources().getString(R.string.sessiontimeout), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, json.optJSONObject("Data").optString("Error"), Toast.LENGTH_SHORT).show();
                }
            }

        } else if (webserviceName.contains("http://203.0.113.24:8084/webservices3/stateList.php?stateListParams=")) {

            if (json.optString("Status").equalsIgnoreCase("Success")) {

                try {
                    // States, districts, branches and dealers for the raise-ticket form each come
                    // from their own endpoint. Each list is handed to its own setter on
                    // raiseTicketFragment, and a failure shows the no-record toast.
                    raiseTicketFragment.setStateList(json.optJSONObject("Data").optJSONArray("statesList"));
                } catch (Exception e) {
                    Toast.makeText(this, getResources().getString(R.string.norecord), Toast.LENGTH_SHORT).show();
                }

            } else {
                if (json.optJSONObject("Data").optString("Error").equalsIgnoreCase("Unauthorized access")) {
                    gotoLogin();
                    Toast.makeText(this, getResources().getString(R.string.sessiontimeout), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, json.optJSONObject("Data").optString("Error"), Toast.LENGTH_SHORT).show();
                }
            }

        } else if (webserviceName.contains("http://203.0.113.24:8084/webservices3/districtList.php?districtListParams=")) {

            if (json.optString("Status").equalsIgnoreCase("Success")) {

                try {
                    raiseTicketFragment.setDistrictList(json.optJSONObject("Data").optJSONArray("district"));
                } catch (Exception e) {
                    Toast.makeText(this, getResources().getString(R.string.norecord), Toast.LENGTH_SHORT).show();
                }

            } else {
                if (json.optJSONObject("Data").optString("Error").equalsIgnoreCase("Unauthorized access")) {
                    gotoLogin();
                    Toast.makeText(this, getResources().getString(R.string.sessiontimeout), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, json.optJSONObject("Data").optString("Error"), Toast.LENGTH_SHORT).show();
                }
            }

        } else if (webserviceName.contains("http://203.0.113.24:8084/webservices3/branchList.php?branchListParams=")) {

            if (json.optString("Status").equalsIgnoreCase("Success")) {

                try {
                    raiseTicketFragment.setBranchList(json.optJSONObject("Data").optJSONArray("branchList"));
                } catch (Exception e) {
                    Toast.makeText(this, getResources().getString(R.string.norecord), Toast.LENGTH_SHORT).show();
                }

            } else {
                if (json.optJSONObject("Data").optString("Error").equalsIgnoreCase("Unauthorized access")) {
                    gotoLogin();
                    Toast.makeText(this, getResources().getString(R.string.sessiontimeout), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, json.optJSONObject("Data").optString("Error"), Toast.LENGTH_SHORT).show();
                }
            }

        } else if (webserviceName.contains("http://203.0.113.24:8084/webservices3/branchSelection.php?branchSelParams=")) {

            if (json.optString("Status").equalsIgnoreCase("Success")) {

                try {
                    raiseTicketFragment.setDealerList(json.optJSONObject("Data").optJSONArray("dealerInformation"));
                } catch (Exception e) {
                    Toast.makeText(this, getResources().getString(R.string.norecord), Toast.LENGTH_SHORT).show();
                }

            } else {
                if (json.optJSONObject("Data").optString("Error").equalsIgnoreCase("Unauthorized access")) {
                    gotoLogin();
                    Toast.makeText(this, getResources().getString(R.string.sessiontimeout), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, json.optJSONObject("Data").optString("Error"), Toast.LENGTH_SHORT).show();
                }
            }

        } else if (webserviceName.contains("http://203.0.113.24:8084/webservices3/customer/logout.php?logParams=")) {

            if (json.optString("Status").equalsIgnoreCase("Success")) {

                // Customer logout clears only USERDATA and USER. Staff logout and gotoLogin also
                // drop the cached ticket-list keys.
                sp.removeData("USERDATA");
                sp.removeData("USER");
                Intent i = new Intent(getInstance(), Login.class);
                startActivity(i);

                getInstance().overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                getInstance().finish();
            } else {
                if (json.optJSONObject("Data").optString("Error").equalsIgnoreCase("Unauthorized access")) {
                    gotoLogin();
                    Toast.makeText(this, getResources().getString(R.string.sessiontimeout), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, json.optJSONObject("Data").optString("Error"), Toast.LENGTH_SHORT).show();
                }
            }

        } else if (webserviceName.contains("http://203.0.113.24:8084/webservices3/customer/openTicket.php?otParams=")) {
            if (json.optString("Status").equalsIgnoreCase("Success")) {

                try {

                    // Same List handling as the customer reopen branch, delivered to the
                    // open-ticket list instead.
                    if (!DataValidation.isNullString(json.optJSONObject("Data").optJSONArray("List").toString())) {

                        openticketListFragment.setListDataCustomer(json.optJSONObject("Data").optJSONArray("List"));
                    }

                } catch (Exception e) {

                    Toast.makeText(this, json.optJSONObject("Data").optString("Message"), Toast.LENGTH_SHORT).show();
                    openticketListFragment.setListDataCustomer(new JSONArray());
                }

            } else {
                if (json.optJSONObject("Data").optString("Error").equalsIgnoreCase("Unauthorized access")) {
                    gotoLogin();
                    Toast.makeText(this, getResources().getString(R.string.sessiontimeout), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, json.optJSONObject("Data").optString("Error"), Toast.LENGTH_SHORT).show();
                }
            }
        } else if (webserviceName.contains("http://203.0.113.24:8084/webservices3/customer/closedTicket.php?ctParams=")) {
            if (json.optString("Status").equalsIgnoreCase("Success")) {

                try {

                    // When isNullString treats the List text as null, Data.Message is toasted and
                    // the closed list is left without new data.
                    if (!DataValidation.isNullString(json.optJSONObject("Data").optJSONArray("List").toString())) {

                        closedTicketListFragment.setListDataCustomer(json.optJSONObject("Data").optJSONArray("List"));
                    } else {
                        Toast.makeText(this, json.optJSONObject("Data").optString("Message"), Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {

                    e.printStackTrace();
                    Toast.makeText(this, json.optJSONObject("Data").optString("Message"), Toast.LENGTH_SHORT).show();
                    closedTicketListFragment.setListDataCustomer(new JSONArray());
                }

            } else {
                if (json.optJSONObject("Data").optString("Error").equalsIgnoreCase("Unauthorized access")) {
                    gotoLogin();
                    Toast.makeText(this, getResources().getString(R.string.sessiontimeout), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, json.optJSONObject("Data").optString("Error"), Toast.LENGTH_SHORT).show();
                }
            }

        } else if (webserviceName.contains("http://203.0.113.24:8084/webservices3/technicianLists.php?technicianParams=")) {

            if (json.optString("Status").equalsIgnoreCase("Success")) {

                try {

                    // The technician list goes only to issueDetailFragment. Any failure shows the
                    // notech message rather than norecord.
                    issueDetailFragment.setTechnicianList(json.optJSONObject("Data").optJSONArray("Technician"));

                } catch (Exception e) {
                    Toast.makeText(this, getResources().getString(R.string.notech), Toast.LENGTH_SHORT).show();
                }

            } else {
                if (json.optJSONObject("Data").optString("Error").equalsIgnoreCase("Unauthorized access")) {
                    gotoLogin();
                    Toast.makeText(this, getResources().getString(R.string.sessiontimeout), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, json.optJSONObject("Data").optString("Error"), Toast.LENGTH_SHORT).show();
                }
            }

        } else if (webserviceName.contains("http://203.0.113.24:8084/webservices3/dealerUpdated.php")) {

            if (json.optString("Status").equalsIgnoreCase("Success")) {

                // Shows the update toast first, then patches the cached OPENTICKET array and
                // writes it back. If the cached text cannot be parsed as JSON, the exception is
                // printed and the cache stays as it was.
                Toast.makeText(this, getResources().getString(R.string.ticketupdated), Toast.LENGTH_SHORT).show();

                try {

                    JSONArray openTickets = new JSONArray(sp.readString("OPENTICKET"));
                    for (int i = 0; i < openTickets.length(); i++) {

                        // Example: with cached ids T1, T2 and T3 and an update for T2, only index
                        // 1 is replaced and the order is kept. If T2 appeared twice, every
                        // matching index would be replaced.
                        if (openTickets.optJSONObject(i).optString("ticketid").equals(json.optJSONArray("Data").optJSONObject(0).optString("ticketid"))) {
                            openTickets.put(i, json.optJSONArray("Data").optJSONObject(0));
                        }
                    }

                    sp.removeData("OPENTICKET");
                    sp.writeString("OPENTICKET", openTickets.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Pops at most one back-stack entry. It then replaces the frame content with a new
                // open-ticket list, stored in the static field so that a later openTicketList
                // response reaches it. The new list is committed without addToBackStack.
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {

                    getSupportFragmentManager().popBackStack();
                }

                openticketListFragment = new OpenticketListFragment();
                FragmentTransaction fragmentTransaction = getInstance().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right,
                        android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                fragmentTransaction.replace(R.id.frame, openticketListFragment, "OPEN_TICKET");
                fragmentTransaction.commitAllowingStateLoss();

            } else {
                if (json.optJSONObject("Data").optString("Error").equalsIgnoreCase("Unauthorized access")) {
                    gotoLogin();
                    Toast.makeText(this, getResources().getString(R.string.sessiontimeout), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, json.optJSONObject("Data").optString("Error"), Toast.LENGTH_SHORT).show();
                }
            }

        } else if (webserviceName.contains("http://203.0.113.24:8084/webservices3/technicianupdate.php")) {

            if (json.optString("Status").equalsIgnoreCase("Success")) {

                Toast.makeText(this, getResources().getString(R.string.ticketupdated), Toast.LENGTH_SHORT).show();

                // Same return path as the dealer update, but the cached open-ticket list is not
                // patched.
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {

                    getSupportFragmentManager().popBackStack();
                }

                openticketListFragment = new OpenticketListFragment();
                FragmentTransaction fragmentTransaction = getInstance().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right,
                        android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                fragmentTransaction.replace(R.id.frame, openticketListFragment, "OPEN_TICKET");
                fragmentTransaction.commitAllowingStateLoss();

            } else {
                if (json.optJSONObject("Data").optString("Error").equalsIgnoreCase("Unauthorized access")) {
                    gotoLogin();
                    Toast.makeText(this, getResources().getString(R.string.sessiontimeout), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, json.optJSONObject("Data").optString("Error"), Toast.LENGTH_SHORT).show();
                }
            }

        } else if (webserviceName.contains(Constants.BASE_URL + Constants.UPDATETICKETOFFLINE)) {

            // Offline update replay. On success, the stored TECHNICIANUPDATE entry is removed. An
            // unauthorized error signs out. Any other failure is silent and keeps the entry.
            if (json.optString("Status").equalsIgnoreCase("Success")) {

                sp.removeData("TECHNICIANUPDATE");

            } else if (json.optJSONObject("Data").optString("Error").equalsIgnoreCase("Unauthorized access")) {
                gotoLogin();
                Toast.makeText(this, getResources().getString(R.string.sessiontimeout), Toast.LENGTH_SHORT).show();
            }

        } else if (webserviceName.contains("http://203.0.113.24:8084/webservices3/technicianBranchlist.php?technicianParams=")) {

            if (json.optString("Status").equalsIgnoreCase("Success")) {

                // There is no try here: a null issueDetailFragment or a missing Data object throws
                // to the caller. The support-technician branch below behaves the same way.
                issueDetailFragment.setBranches(json.optJSONObject("Data").optJSONArray("Technicianbranch"));

            } else {
                if (json.optJSONObject("Data").optString("Error").equalsIgnoreCase("Unauthorized access")) {
                    gotoLogin();
                    Toast.makeText(this, getResources().getString(R.string.sessiontimeout), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, json.optJSONObject("Data").optString("Error"), Toast.LENGTH_SHORT).show();
                }
            }
        } else if (webserviceName.contains("http://203.0.113.24:8084/webservices3/supportTechnicianList.php?technicianParams=")) {

            if (json.optString("Status").equalsIgnoreCase("Success")) {

                issueDetailFragment.setSupportTechnicianList(json.optJSONObject("Data").optJSONArray("Technician"));

            } else {
                if (json.optJSONObject("Data").optString("Error").equalsIgnoreCase("Unauthorized access")) {
                    gotoLogin();
                    Toast.makeText(this, getResources().getString(R.string.sessiontimeout), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, json.optJSONObject("Data").optString("Error"), Toast.LENGTH_SHORT).show();
                }
            }
        } else if (webserviceName.contains("http://203.0.113.24:8084/webservices3/happyCallingList.php?ticketParams=")) {

            if (json.optString("Status").equalsIgnoreCase("Success")) {

                try {

                    // Both the staff and the customer happy-calling lists go to
                    // happyCallingListFragment, with Data read as an array.
                    happyCallingListFragment.setListData(json.optJSONArray("Data"));
                } catch (Exception e) {
                    Toast.makeText(this, getResources().getString(R.string.norecord), Toast.LENGTH_SHORT).show();
                    happyCallingListFragment.setListData(new JSONArray());
                }

            } else {
                if (json.optJSONObject("Data").optString("Error").equalsIgnoreCase("Unauthorized access")) {
                    gotoLogin();
                    Toast.makeText(this, getResources().getString(R.string.sessiontimeout), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, json.optJSONObject("Data").optString("Error"), Toast.LENGTH_SHORT).show();
                }
            }

        } else if (webserviceName.contains("http://203.0.113.24:8084/webservices3/customer/customerHappyCallingList.php?ticketParams=")) {

            if (json.optString("Status").equalsIgnoreCase("Success")) {

                try {

                    happyCallingListFragment.setListData(json.optJSONArray("Data"));
                } catch (Exception e) {
                    Toast.makeText(this, getResources().getString(R.string.norecord), Toast.LENGTH_SHORT).show();
                    happyCallingListFragment.setListData(new JSONArray());
                }

            } else {
                if (json.optJSONObject("Data").optString("Error").equalsIgnoreCase("Unauthorized access")) {
                    gotoLogin();
                    Toast.makeText(this, getResources().getString(R.string.sessiontimeout), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, json.optJSONObject("Data").optString("Error"), Toast.LENGTH_SHORT).show();
                }
            }

        } else if (webserviceName.contains("http://203.0.113.24:8084/webservices3/happyCallingupdated.php")) {

            if (json.optString("Status").equalsIgnoreCase("Success")) {

                Toast.makeText(this, getResources().getString(R.string.ticketupdated), Toast.LENGTH_SHORT).show();

                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {

                    getSupportFragmentManager().popBackStack();
                }

                // A fresh happy-calling list replaces the frame content. It is tagged OPEN_TICKET,
                // the same tag the open-ticket list uses, so a lookup by that tag finds whichever
                // of the two is currently added.
                happyCallingListFragment = new HappyCalling_List_Fragment();
                FragmentTransaction fragmentTransaction = getInstance().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right,
                        android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                fragmentTransaction.replace(R.id.frame, happyCallingListFragment, "OPEN_TICKET");
                fragmentTransaction.commitAllowingStateLoss();

            } else {
                if (json.optJSONObject("Data").optString("Error").equalsIgnoreCase("Unauthorized access")) {
                    gotoLogin();
                    Toast.makeText(this, getResources().getString(R.string.sessiontimeout), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, json.optJSONObject("Data").optString("Error"), Toast.LENGTH_SHORT).show();
                }
            }

        } else if (webserviceName.contains("http://203.0.113.24:8084/webservices3/customer/newReopenTicket.php?reopenParams=")) {
            if (json.optString("Status").equalsIgnoreCase("Success")) {

                Toast.makeText(this, getResources().getString(R.string.ticketupdated), Toast.LENGTH_SHORT).show();

                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {

                    getSupportFragmentManager().popBackStack();
                }

                // After a customer reopens a ticket, the closed list is rebuilt the same way and
                // stored in closedTicketListFragment.
                closedTicketListFragment = new ClosedTicketListFragment();
                FragmentTransaction fragmentTransaction = getInstance().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right,
                        android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                fragmentTransaction.replace(R.id.frame, closedTicketListFragment, "OPEN_TICKET");
                fragmentTransaction.commitAllowingStateLoss();


            } else {
                if (json.optJSONObject("Data").optString("Error").equalsIgnoreCase("Unauthorized access")) {
                    gotoLogin();
                    Toast.makeText(this, getResources().getString(R.string.sessiontimeout), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, json.optJSONObject("Data").optString("Error"), Toast.LENGTH_SHORT).show();
                }
            }
        } else if (webserviceName.contains("http://203.0.113.24:8084/webservices3/reportDealerList.php?ticketParams=")) {

            // The report branches wrap everything in try, so a null reportsfragment or a missing
            // Data object only prints a stack trace.
            try {

                if (json.optString("Status").equalsIgnoreCase("Success")) {

                    reportsfragment.setDealerList(json.optJSONObject("Data").optJSONArray("reportDealerList"));
                } else {
                    if (json.optJSONObject("Data").optString("Error").equalsIgnoreCase("Unauthorized access")) {
                        gotoLogin();
                        Toast.makeText(this, getResources().getString(R.string.sessiontimeout), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, json.optJSONObject("Data").optString("Error"), Toast.LENGTH_SHORT).show();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (webserviceName.contains("http://203.0.113.24:8084/webservices3/reportBranchList.php?ticketParams=")) {

            try {

                if (json.optString("Status").equalsIgnoreCase("Success")) {

                    reportsfragment.setBranchList(json.optJSONObject("Data").optJSONArray("reportDealerList"));
                } else {
                    if (json.optJSONObject("Data").optString("Error").equalsIgnoreCase("Unauthorized access")) {
                        gotoLogin();
                        Toast.makeText(this, getResources().getString(R.string.sessiontimeout), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, json.optJSONObject("Data").optString("Error"), Toast.LENGTH_SHORT).show();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (webserviceName.contains("http://203.0.113.24:8084/webservices3/") && csvdownload) {

            try {

                if (json.optString("Status").equalsIgnoreCase("Success")) {

                    reportsfragment.downloadcsv(json.optJSONArray("Data"));
                } else {
                    if (json.optJSONObject("Data").optString("Error").equalsIgnoreCase("Unauthorized access")) {
                        gotoLogin();
                        Toast.makeText(this, getResources().getString(R.string.sessiontimeout), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, json.optJSONObject("Data").optString("Error"), Toast.LENGTH_SHORT).show();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Ends the session on the device. It removes the user entries and the cached ticket-list keys
     * from preferences, starts Login, and finishes the latest Home instance. The catch repeats the
     * move to Login, so the user still leaves Home even when clearing preferences throws.
     */
    public void gotoLogin() {

        try {

            sp.removeData("USERDATA");
            sp.removeData("USER");
            sp.removeData("CLOSEDTICKET");
            sp.removeData("OPENTICKET");
            sp.removeData("REOPENTICKET");
            sp.removeData("CLOSED");
            sp.removeData("CLOSED BY DEALER");
            sp.removeData("CLOSED BY VOLVO");
            Intent i = new Intent(getInstance(), Login.class);
            startActivity(i);

            // The transition and finish act on getInstance(), which is this activity unless a
            // newer Home has been created since.
            getInstance().overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            getInstance().finish();
        } catch (Exception e) {
            Intent i = new Intent(getInstance(), Login.class);
            startActivity(i);

            getInstance().overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            getInstance().finish();
        }
    }

}
