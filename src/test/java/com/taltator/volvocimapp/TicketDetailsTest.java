/*
 * Exercises ticket detail screens for dealer, technician, customer and other logins: which
 * follow-up or response choices are offered, which saves are refused, and what is stored once a
 * save is confirmed. Most tests go dashboard card, searched list, detail screen through
 * openTicket, then fill fields, save from the options menu and confirm with confirmYes. Results
 * are read back through server.ticket and, for offline work, the TECHNICIANUPDATE queue in
 * SharedPref. Going back to the dashboard between tickets takes two back presses followed by idle.
 */
package com.taltator.volvocimapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.taltator.volvocimapp.activity.Home;
import com.taltator.volvocimapp.activity.Login;
import com.taltator.volvocimapp.fragment.ClosedTicketListFragment;
import com.taltator.volvocimapp.fragment.IssueDetailFragment;
import com.taltator.volvocimapp.fragment.IssueDetailFragmentCustomer;
import com.taltator.volvocimapp.fragment.IssueDetailFragmentTechnician;
import com.taltator.volvocimapp.fragment.OpenticketListFragment;
import com.taltator.volvocimapp.utils.SharedPref;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

public class TicketDetailsTest extends AppTestBase {

    /** Taps the dashboard card, searches the list for the ticket number, taps its card and waits for its detail screen. */
    private static void openTicket(Home home, int dashboardCard, String number) throws Exception {
        click(home, dashboardCard);
        // The list is fetched before the search text is set and again after, so the card tapped at
        // position 0 comes from the filtered list.
        listOf(home, 1);
        ((EditText) home.findViewById(R.id.search_ed)).setText(number);
        tapCard(listOf(home, 1), 0);
        waitFor(() -> number.equals(Home.mToolbar.getTitle().toString()));
    }

    /**
     * Returns every entry as text in display order, so whole choice lists can be compared.
     */
    private static List<String> choices(Spinner spinner) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) items.add(spinner.getItemAtPosition(i).toString());
        return items;
    }

    /**
     * Returns the latest dialog only if it is a showing AlertDialog, else null, so a dismissed
     * earlier confirmation does not count.
     */
    private static AlertDialog confirmShown() {
        return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
    }

    /**
     * Presses the positive button and idles so the confirmed save starts; throws
     * NullPointerException when no confirmation is showing.
     */
    private static void confirmYes() {
        confirmShown().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Expects the given refusal toast and no confirmation dialog, meaning the check runs before
     * asking to confirm.
     */
    private void saveRefused(Home home, int message) throws Exception {
        menu(home, R.id.save);
        assertEquals(home.getString(message), toast());
        assertTrue(confirmShown() == null);
    }

    @Test
    public void dealerRespondsToANewTicketRefreshedFromTheServer() throws Exception {
        Home home = login("dealer1");
        click(home, R.id.create_ticket);
        listOf(home, 1);
        JSONObject user = new JSONObject(SharedPref.readString("USERDATA"));
        // another path changes the ticket after the list cached it: the detail screen must show the server's copy
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("cim.server") + "dealerUpdated.php").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(new JSONObject().put("userid", user.getString("user_id")).put("sessionkey", user.getString("session_key"))
                .put("record", "1").put("cf_1065", "9000000001").toString().getBytes(StandardCharsets.UTF_8));
        assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("Success"));

        tapCard(listOf(home, 1), 0);
        assertTrue(screen(home) instanceof IssueDetailFragment);
        // The alternate contact shows the posted number only once the detail screen has fetched
        // the ticket again.
        waitFor(() -> "9000000001".equals(text(home.findViewById(R.id.alternatecontact))));
        Spinner followup = home.findViewById(R.id.followuptype);
        assertEquals(Arrays.asList("Responded", "Solved Via Call"), choices(followup));

        select(followup, "Responded");
        ((EditText) home.findViewById(R.id.remarks)).setText("Called the customer");
        menu(home, R.id.save);
        // Saving first asks for confirmation; after the update toast the screen returns to the
        // open list.
        confirmYes();
        waitFor(() -> home.getString(R.string.ticketupdated).equals(toast()));
        waitFor(() -> screen(home) instanceof OpenticketListFragment);
        assertEquals("Responded", server.ticket("1").getString("followuptype"));
    }

    @Test
    public void workOrderNumberLoadsBranchesThenTechniciansThenSupportTechnicians() throws Exception {
        Home home = login("dealer1");
        openTicket(home, R.id.create_ticket, "TKT1007");
        select(home.findViewById(R.id.followuptype), "Proceed Work Order");
        TextView workorder = home.findViewById(R.id.workorderno);
        workorder.setText("WO-7001");
        // The work order number is submitted with the keyboard's done action, which starts the
        // branch lookup; each pick then loads the next list.
        workorder.onEditorAction(EditorInfo.IME_ACTION_DONE);

        Spinner branches = home.findViewById(R.id.technicianbranch);
        waitFor(() -> branches.getCount() > 1);
        assertEquals(Arrays.asList("Select a branch", "Bangalore", "Mysore"), choices(branches));
        select(branches, "Bangalore");
        Spinner technicians = home.findViewById(R.id.technician);
        waitFor(() -> technicians.getCount() > 1);
        assertEquals(Arrays.asList("Select a technician", "Ravi Kumar"), choices(technicians));
        select(technicians, "Ravi Kumar");
        // Choosing a technician fills the contact number and loads the support technician list.
        waitFor(() -> "9900011001".equals(text(home.findViewById(R.id.technicianscontact))));
        Spinner support = home.findViewById(R.id.supporttechnician);
        waitFor(() -> support.getCount() > 1);
        assertEquals(Arrays.asList("Select a technician", "Suresh Rao"), choices(support));
        // picking the technician again still reads the technician list, not the support technicians
        select(technicians, "Select a technician");
        select(technicians, "Ravi Kumar");
        // After reselecting, the contact is still the main technician's number.
        assertEquals("9900011001", text(home.findViewById(R.id.technicianscontact)));
    }

    @Test
    public void followUpChoicesDependOnRoleAndTicketState() throws Exception {
        Home home = login("dealer1");
        openTicket(home, R.id.create_ticket, "TKT1007");
        // This ticket offers the dealer four follow-ups; TKT1003 offers only assignment to a
        // technician.
        assertEquals(Arrays.asList("Responded", "Proceed To Service Quotation", "Proceed To Parts Quotation", "Proceed Work Order"),
                choices(home.findViewById(R.id.followuptype)));
        // Two back presses leave the detail and list screens for the dashboard; idle lets the
        // fragment changes finish.
        home.onBackPressed();
        home.onBackPressed();
        idle();
        openTicket(home, R.id.create_ticket, "TKT1003");
        assertEquals(Arrays.asList("Assign to Technician"), choices(home.findViewById(R.id.followuptype)));

        home.onBackPressed();
        home.onBackPressed();
        idle();
        // Logs out and opens Login before logging in as the role that can close the ticket itself.
        menu(home, R.id.log_out);
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        open(home, Login.class);
        Home volvo = login("volvo");
        openTicket(volvo, R.id.create_ticket, "TKT1007");
        assertTrue(choices(volvo.findViewById(R.id.followuptype)).contains("Closed By Volvo"));
    }

    @Test
    public void saveRefusesMissingRemarkQuotationNumberOrWorkOrderNumber() throws Exception {
        Home home = login("dealer1");
        openTicket(home, R.id.create_ticket, "TKT1007");
        Spinner followup = home.findViewById(R.id.followuptype);
        select(followup, "Responded");
        // Responded without a remark is refused with the remark error.
        saveRefused(home, R.string.remarkerr);

        ((EditText) home.findViewById(R.id.remarks)).setText("Next step");
        // With a remark, the service quotation choice still needs a quotation number and the work
        // order choice a work order number.
        select(followup, "Proceed To Service Quotation");
        saveRefused(home, R.string.quotationnoerr);
        select(followup, "Proceed Work Order");
        saveRefused(home, R.string.workordernoerr);
        // One dealer response and followuptype Responded remain stored, so none of the refused
        // saves reached the service.
        assertEquals(1, server.ticket("7").getJSONArray("dealerResponse").length());
        assertEquals("Responded", server.ticket("7").getString("followuptype"));
    }

    @Test
    public void reopenedTicketWhoseFollowUpIsShownAsTextSavesTheRemark() throws Exception {
        Home home = login("dealer1");
        openTicket(home, R.id.create_ticket, "TKT1006");
        // This reopened ticket shows its follow-up as text with the spinner hidden, so only a
        // remark is entered and followuptype stays Closed By Dealer.
        assertEquals(View.GONE, home.findViewById(R.id.followuptype).getVisibility());
        ((EditText) home.findViewById(R.id.remarks)).setText("Motor replaced");
        menu(home, R.id.save);
        confirmYes();
        waitFor(() -> home.getString(R.string.ticketupdated).equals(toast()));
        assertEquals("Motor replaced", server.ticket("6").getString("followupremarks"));
        assertEquals("Closed By Dealer", server.ticket("6").getString("followuptype"));
    }

    @Test
    public void technicianSendsTheNextResponseOnceARemarkIsGiven() throws Exception {
        Home home = login("tech1");
        openTicket(home, R.id.create_ticket, "TKT1002");
        assertTrue(screen(home) instanceof IssueDetailFragmentTechnician);
        Spinner response = home.findViewById(R.id.response);
        // The technician is offered only the next step, DEP here, and a remark is still required.
        assertEquals(Arrays.asList("DEP"), choices(response));
        saveRefused(home, R.string.remarkerr);

        ((EditText) home.findViewById(R.id.remarks)).setText("Leaving for site");
        menu(home, R.id.save);
        confirmYes();
        waitFor(() -> home.getString(R.string.ticketupdated).equals(toast()));
        waitFor(() -> screen(home) instanceof OpenticketListFragment);
        // The stored technicianupdate becomes the chosen response.
        assertEquals("DEP", server.ticket("2").getString("technicianupdate"));
    }

    @Test
    public void siteCsaWithNoUpdateOffersOnlyJobStarted() throws Exception {
        Home home = login("tech1");
        openTicket(home, R.id.create_ticket, "TKT1003");
        // A site CSA ticket with no technician update yet offers only JOS.
        assertEquals(Arrays.asList("JOS"), choices(home.findViewById(R.id.response)));
    }

    @Test
    public void technicianUpdateQueuedOfflineIsSentOnceConnectedAgain() throws Exception {
        Home home = login("tech1");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        openTicket(home, R.id.create_ticket, "TKT1002");
        // With no active network the save queues the update instead of sending it.
        shadowOf(cm).setActiveNetworkInfo(null);
        ((EditText) home.findViewById(R.id.remarks)).setText("Leaving for site");
        menu(home, R.id.save);
        confirmYes();
        waitFor(() -> screen(home) instanceof OpenticketListFragment);
        // One update is queued under TECHNICIANUPDATE; the service still has ACC and has received
        // no offline updates.
        assertEquals(1, new JSONArray(SharedPref.readString("TECHNICIANUPDATE")).length());
        tapCard(listOf(home, 1), 0);
        waitFor(() -> "TKT1002".equals(Home.mToolbar.getTitle().toString()));
        assertEquals("the cached ticket shows DEP, so REC is next", Arrays.asList("REC"), choices(home.findViewById(R.id.response)));
        assertEquals(0, server.offlineUpdates());
        assertEquals("ACC", server.ticket("2").getString("technicianupdate"));

        // With a connected Wi-Fi network back, the queue is sent when the open list is loaded from
        // the dashboard, then emptied.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        home.onBackPressed();
        home.onBackPressed();
        idle();
        click(home, R.id.create_ticket);
        waitFor(() -> server.offlineUpdates() == 1);
        assertEquals("DEP", server.ticket("2").getString("technicianupdate"));
        waitFor(() -> SharedPref.readString("TECHNICIANUPDATE").isEmpty());
    }

    @Test
    public void customerReopensAClosedComplaintButNotOneClosedByVolvo() throws Exception {
        Home home = login("cust1");
        openTicket(home, R.id.closedticket, "TKT1005");
        assertTrue(screen(home) instanceof IssueDetailFragmentCustomer);
        // TKT1005 hides the reopen button while TKT1004 shows it.
        assertEquals(View.GONE, home.findViewById(R.id.reopenbtn).getVisibility());
        home.onBackPressed();
        home.onBackPressed();
        idle();
        openTicket(home, R.id.closedticket, "TKT1004");
        assertEquals(View.VISIBLE, home.findViewById(R.id.reopenbtn).getVisibility());

        // Reopening asks for confirmation; afterwards the stored status is Open and the screen
        // returns to the closed list.
        click(home, R.id.reopenbtn);
        confirmYes();
        waitFor(() -> "Open".equals(server.ticket("4").getString("ticketstatus")));
        waitFor(() -> screen(home) instanceof ClosedTicketListFragment);
    }

    @Test
    public void phoneIconCallsTheCallerNumberShown() throws Exception {
        Home home = login("dealer1");
        openTicket(home, R.id.create_ticket, "TKT1001");
        // The number shown in the caller field is the one the call must dial.
        String number = text(home.findViewById(R.id.callerno));
        assertFalse(number.isEmpty());
        // without the phone permission the tap asks for it and starts no call
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        click(home, R.id.call_caller);
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        // The only activity started is the permission request, not a call; the next check confirms
        // nothing else started.
        assertFalse(Intent.ACTION_CALL.equals(shadowOf(home).getNextStartedActivity().getAction()));
        assertNull(shadowOf(home).getNextStartedActivity());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Once granted, the tap starts ACTION_CALL with a tel: URI for the shown number.
        click(home, R.id.call_caller);
        Intent call = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + number, call.getDataString());
    }
}
