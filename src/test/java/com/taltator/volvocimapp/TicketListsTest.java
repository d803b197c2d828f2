/*
 * Robolectric UI tests that log in as a dealer, technician, customer or head-office user and open
 * the ticket lists from Home's dashboard cards. They then check which tickets each list holds, in
 * what order, and how it pages, searches, filters and refreshes. Lists load asynchronously, so
 * most checks poll with waitFor until the exact sequence of ticket numbers appears. A test moves
 * to another role through switchUser, which returns a new Home, and the old one must not be used
 * after that. Where a test needs changed data, it posts straight to the local server as the
 * logged-in user and then reopens the list.
 */
package com.taltator.volvocimapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.taltator.volvocimapp.activity.Home;
import com.taltator.volvocimapp.fragment.ClosedTicketDashboard;
import com.taltator.volvocimapp.fragment.ClosedTicketListFilteredFragment;
import com.taltator.volvocimapp.fragment.ClosedTicketListFragment;
import com.taltator.volvocimapp.fragment.HappyCallingDetailsFragment;
import com.taltator.volvocimapp.fragment.HappyCalling_List_Fragment;
import com.taltator.volvocimapp.fragment.IssueDetailFragment;
import com.taltator.volvocimapp.fragment.IssueDetailFragmentCustomer;
import com.taltator.volvocimapp.fragment.IssueDetailFragmentTechnician;
import com.taltator.volvocimapp.fragment.OpenticketListFragment;
import com.taltator.volvocimapp.fragment.ReOpenedTicketListFragment;
import com.taltator.volvocimapp.utils.SharedPref;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * login, listOf, cards, click, menu, idle, waitFor, text, screen, tapCard, select and server are
 * inherited from AppTestBase, since none of them is imported.
 */
public class TicketListsTest extends AppTestBase {

    /** The ticket numbers (R.id.sub) of every card the list on screen holds, in order. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<String> numbers(Home home) {
        RecyclerView list = home.findViewById(R.id.listtickets);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A fresh holder is created and bound for each position instead of reading the
            // RecyclerView's laid-out children. This way cards that are scrolled off screen or not
            // yet laid out are read too.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            out.add(text(holder.itemView.findViewById(R.id.sub)));
        }
        return out;
    }

    private static void waitForNumbers(Home home, String... expected) throws Exception {
        // The match is exact and ordered, so a list with an extra, missing or reordered ticket
        // keeps the wait going until waitFor gives up.
        waitFor(() -> numbers(home).equals(Arrays.asList(expected)));
    }

    /** Taps a dashboard card the user can see. */
    private static void tapDashboard(Home home, int card) {
        // The card must be visible for the current role before it is clicked, so a card hidden for
        // that role fails here rather than being clicked anyway.
        assertTrue(home.findViewById(card).isShown());
        click(home, card);
    }

    private static void back(Home home) {
        // Back is pressed directly on the activity, then idle runs the pending fragment
        // transaction so the next view lookup sees the screen underneath.
        home.onBackPressed();
        idle();
    }

    /** Goes back to the dashboard, logs out through its menu and logs in as `user`. */
    private Home switchUser(Home home, String user) throws Exception {
        while (home.getSupportFragmentManager().getBackStackEntryCount() > 0) back(home);
        // Log-out lives in the dashboard's menu, which is why the back stack is emptied first.
        menu(home, R.id.log_out);
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        // Taking the started activity off the shadow's queue stops a later peek on this Home from
        // seeing the log-out's intent again.
        shadowOf(home).getNextStartedActivity();
        return login(user);
    }

    private static Dialog filterDialog(Home home) {
        click(home, R.id.filter);
        // Each call clicks the filter button again, so the latest dialog is the one just opened,
        // not one from an earlier call.
        return ShadowDialog.getLatestDialog();
    }

    /** The count item of the toolbar's menu (Home's onCreateOptionsMenu skips super, so the shadow's options menu stays null). */
    private static String count() {
        // Idling the main looper for 50 ms lets menu updates posted after a list change run before
        // the count title is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return Home.mToolbar.getMenu().findItem(R.id.count).getTitle().toString();
    }

    private static void press(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    /**
     * Runs the main looper for about 300 ms of wall-clock time, sleeping 20 ms between rounds, so
     * late replies can land. Tests use it to show that something did not change, which waitFor
     * cannot prove.
     */
    private static void settle() throws Exception {
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
    }

    /** Posts to the stand-in as the user logged in, as another screen or device of theirs would. */
    private void post(String service, String record, String... fields) throws Exception {
        // The user id and session key come from what login stored under USERDATA, so the post
        // counts as the user now on screen.
        JSONObject user = new JSONObject(SharedPref.readString("USERDATA"));
        JSONObject body = new JSONObject().put("userId", user.getString("user_id")).put("sessionkey", user.getString("session_key")).put("record", record);
        // fields are name/value pairs, for example "cf_1029", "Closed By Dealer". An odd count
        // makes fields[i + 1] throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2) body.put(fields[i], fields[i + 1]);
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getListeningPort() + "/webservices3/" + service).openConnection();
        // With setDoOutput(true), HttpURLConnection sends a POST by default, and the JSON body is
        // written as UTF-8.
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        // getInputStream completes the request and throws IOException on an error status, so only
        // a 2xx reply containing "Success" passes.
        assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("Success"));
    }

    /** Leaves the list on screen and opens it again from `card`, so it starts from its cached page. */
    private static void openAgain(Home home, int card) {
        // Back first, so the card is clicked from the screen underneath and the list fragment is
        // created anew.
        back(home);
        click(home, card);
    }

    @Test
    public void openTicketsLoadTheNextPageOnScrollShowTheCountAndOpenTheirTicket() throws Exception {
        Home home = login("dealer1");
        tapDashboard(home, R.id.create_ticket);
        RecyclerView list = listOf(home, 10);
        assertTrue(screen(home) instanceof OpenticketListFragment);
        // The first page starts with TKT1001, and both the card count and the toolbar count show
        // ten.
        assertEquals("TKT1001", numbers(home).get(0));
        assertEquals(10, cards(home));
        assertEquals("10", count());

        // Scrolling far past the end asks for the next page. Going from 10 to 15 cards means that
        // page added five, with TKT1012 last.
        list.scrollBy(0, 10000);
        waitFor(() -> cards(home) == 15);
        assertEquals("15", count());
        assertEquals("TKT1012", numbers(home).get(14));

        // The first visible position after the scroll is tapped rather than 0, so the card tapped
        // is one actually on screen.
        int shown = ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition();
        String number = numbers(home).get(shown);
        tapCard(list, shown);
        assertTrue(screen(home) instanceof IssueDetailFragment);
        // The detail screen puts the tapped ticket's number in the toolbar title.
        assertEquals(number, Home.mToolbar.getTitle().toString());
    }

    @Test
    public void eachRoleGetsItsOwnOpenTickets() throws Exception {
        Home home = login("tech1");
        tapDashboard(home, R.id.create_ticket);
        waitForNumbers(home, "TKT1002", "TKT1003");
        tapCard(listOf(home, 2), 0);
        // The detail fragment depends on the role: technicians get IssueDetailFragmentTechnician,
        // customers IssueDetailFragmentCustomer, and the dealer in the first test
        // IssueDetailFragment.
        assertTrue(screen(home) instanceof IssueDetailFragmentTechnician);

        Home cust = switchUser(home, "cust1");
        tapDashboard(cust, R.id.create_ticket);
        // cust1 sees four open tickets, including TKT1002 and TKT1003, which tech1 also had.
        waitForNumbers(cust, "TKT1001", "TKT1002", "TKT1003", "TKT1006");
        tapCard(listOf(cust, 4), 1);
        assertTrue(screen(cust) instanceof IssueDetailFragmentCustomer);
    }

    @Test
    public void openTicketSearchNarrowsByNumberOrCustomerAndRefreshReloads() throws Exception {
        Home home = login("dealer1");
        tapDashboard(home, R.id.create_ticket);
        RecyclerView list = listOf(home, 10);
        EditText search = home.findViewById(R.id.search_ed);
        // The search is case-insensitive on the ticket number: "tkt1007" leaves only TKT1007, and
        // the count follows to 1.
        search.setText("tkt1007");
        idle();
        assertEquals(Arrays.asList("TKT1007"), numbers(home));
        assertEquals("1", count());
        // "NANDI" matches no ticket number here, yet five cards remain, newest first.
        search.setText("NANDI");
        idle();
        assertEquals(Arrays.asList("TKT1021", "TKT1020", "TKT1019", "TKT1018", "TKT1017"), numbers(home));
        // Clearing the search restores the ten cards loaded, not more.
        search.setText("");
        idle();
        assertEquals(10, cards(home));

        list.scrollBy(0, 10000);
        waitFor(() -> cards(home) == 15);
        // After a second page brought 15 cards, refresh reloads from the first page, so the list
        // and count drop back to ten.
        menu(home, R.id.refresh);
        waitFor(() -> cards(home) == 10);
        assertEquals("10", count());
    }

    @Test
    public void openTicketFilterNarrowsByMachineStatusAndDatesNeedsBothDatesAndClears() throws Exception {
        Home home = login("dealer1");
        tapDashboard(home, R.id.create_ticket);
        listOf(home, 10);

        Dialog dialog = filterDialog(home);
        // Filtering on "Machine Down" leaves seven tickets in the expected order.
        select((Spinner) dialog.findViewById(R.id.machinestatus), "Machine Down");
        press(dialog, R.id.apply);
        waitForNumbers(home, "TKT1001", "TKT1007", "TKT1006", "TKT1021", "TKT1018", "TKT1015", "TKT1012");

        dialog = filterDialog(home);
        Spinner status = dialog.findViewById(R.id.machinestatus);
        // Reopening the filter shows the previous choice still selected, so choosing the prompt
        // item is what removes the status filter.
        assertEquals("Machine Down", status.getSelectedItem().toString());
        select(status, "Select Machine Status");
        TextView from = dialog.findViewById(R.id.fromdate);
        TextView to = dialog.findViewById(R.id.todate);
        // A from date without a to date is rejected: the error shows on the to field and the
        // dialog stays open.
        from.setText("2024-03-01");
        press(dialog, R.id.apply);
        assertEquals("Select to date", to.getError().toString());
        assertTrue(dialog.isShowing());
        // After settling, the seven filtered cards are still there, which shows the rejected apply
        // sent no request that replaced the list.
        settle();
        assertEquals(7, cards(home));

        // With both dates set to March 2024, the list holds the eight tickets created in that
        // range, newest first.
        to.setText("2024-03-31");
        press(dialog, R.id.apply);
        waitForNumbers(home, "TKT1019", "TKT1018", "TKT1017", "TKT1016", "TKT1015", "TKT1014", "TKT1013", "TKT1012");

        // Clear filter goes back to the unfiltered first page: ten cards, with TKT1001 on top.
        press(filterDialog(home), R.id.clearfilter);
        waitFor(() -> cards(home) == 10);
        assertEquals("TKT1001", numbers(home).get(0));
    }

    @Test
    public void customersAndTechniciansSeeTheirClosedTickets() throws Exception {
        Home home = login("cust1");
        tapDashboard(home, R.id.closedticket);
        assertTrue(screen(home) instanceof ClosedTicketListFragment);
        // The same dashboard card opens a plain ClosedTicketListFragment for customers and
        // technicians, each limited to their own closed tickets.
        waitForNumbers(home, "TKT1004", "TKT1005");

        Home tech = switchUser(home, "tech1");
        tapDashboard(tech, R.id.closedticket);
        assertTrue(screen(tech) instanceof ClosedTicketListFragment);
        waitForNumbers(tech, "TKT1005");
    }

    @Test
    public void closedTicketKindsListOnlyTheirTicketsForDealersAndVolvo() throws Exception {
        // a technician's closed list earlier in the same run must not take the replies meant for the kinds
        Home tech = login("tech1");
        tapDashboard(tech, R.id.closedticket);
        waitForNumbers(tech, "TKT1005");
        Home home = switchUser(tech, "dealer1");
        tapDashboard(home, R.id.closedticket);
        // For a dealer the card opens ClosedTicketDashboard, a choice between closed by dealer,
        // closed by Volvo and all closed.
        assertTrue(screen(home) instanceof ClosedTicketDashboard);
        click(home, R.id.closedbydealer);
        assertTrue(screen(home) instanceof ClosedTicketListFilteredFragment);
        waitForNumbers(home, "TKT1004");
        // Back returns to the closed-ticket kinds screen, so the next kind is clicked from there.
        back(home);
        click(home, R.id.closedbyvolvo);
        waitForNumbers(home, "TKT1005");
        back(home);
        click(home, R.id.closed);
        // All closed is the union of the two kinds above: TKT1004 and TKT1005.
        waitForNumbers(home, "TKT1004", "TKT1005");

        Home volvo = switchUser(home, "volvo");
        tapDashboard(volvo, R.id.closedticket);
        click(volvo, R.id.closedbydealer);
        // The volvo user's closed-by-dealer list also holds TKT1009, which dealer1's list did not
        // show.
        waitForNumbers(volvo, "TKT1009", "TKT1004");
    }

    @Test
    public void reopenedTicketsForDealerAndCustomer() throws Exception {
        Home home = login("dealer1");
        tapDashboard(home, R.id.tips);
        // The tips card opens the reopened-ticket list, and dealer1 and cust1 both see only
        // TKT1006.
        assertTrue(screen(home) instanceof ReOpenedTicketListFragment);
        waitForNumbers(home, "TKT1006");

        Home cust = switchUser(home, "cust1");
        tapDashboard(cust, R.id.tips);
        waitForNumbers(cust, "TKT1006");
    }

    @Test
    public void happyCallingListsClosedTicketsOpensDetailsCountsThemAndSearches() throws Exception {
        Home home = login("volvo");
        tapDashboard(home, R.id.happycalling);
        assertTrue(screen(home) instanceof HappyCalling_List_Fragment);
        waitForNumbers(home, "TKT1009", "TKT1004", "TKT1005", "TKT1011");

        // Position 1 is TKT1004, the second card in the list awaited just above.
        tapCard(listOf(home, 4), 1);
        assertTrue(screen(home) instanceof HappyCallingDetailsFragment);
        assertEquals("TKT1004", text(home.findViewById(R.id.ticketreference)));

        back(home);
        // Going back reloads the same four tickets in the same order, and the toolbar count shows
        // 4.
        waitForNumbers(home, "TKT1009", "TKT1004", "TKT1005", "TKT1011");
        assertEquals("4", count());
        ((EditText) home.findViewById(R.id.search_ed)).setText("western");
        idle();
        // The search "western" keeps two of the four tickets, in their original order.
        assertEquals(Arrays.asList("TKT1009", "TKT1011"), numbers(home));
    }

    @Test
    public void closedAndReopenedListsLoadThePageAfterTheirCachedPage() throws Exception {
        Home home = login("dealer1");
        // eleven of dealer1's open tickets closed for Ravi Kumar (tech1): dealer1 then has 13 closed, tech1 12
        String[] ids = "1 12 13 14 15 16 17 18 19 20 21".split(" ");
        // Each post closes one of dealer1's open tickets and assigns it to tech1, adding eleven
        // closed tickets in all.
        for (String id : ids)
            post("dealerUpdated.php", id, "cf_1029", "Closed By Dealer", "cf_1059", "Ravi Kumar");
        tapDashboard(home, R.id.closedticket);
        click(home, R.id.closed);
        // The first open shows only the first page of ten.
        listOf(home, 10);
        openAgain(home, R.id.closed);
        // Reopening starts from the cached page and loads the page after it, so 13 closed tickets
        // means ten plus three.
        waitFor(() -> cards(home) == 13);

        Home tech = switchUser(home, "tech1");
        tapDashboard(tech, R.id.closedticket);
        listOf(tech, 10);
        openAgain(tech, R.id.closedticket);
        // Same for tech1: ten cached plus two on the next page gives 12.
        waitFor(() -> cards(tech) == 12);

        for (String id : ids) // reopened: tech1's 11 reopened tickets
            post("customer/newReopenTicket.php", id);
        // Back leaves the closed list so the tips card can be tapped on the dashboard.
        back(tech);
        tapDashboard(tech, R.id.tips);
        listOf(tech, 10);
        openAgain(tech, R.id.tips);
        // Eleven reopened tickets: ten from the cached page and one from the page after it.
        waitFor(() -> cards(tech) == 11);
    }

    @Test
    public void searchShowsOnTheListOnScreenAfterAConfigurationChange() throws Exception {
        Home home = login("dealer1");
        tapDashboard(home, R.id.tips);
        waitForNumbers(home, "TKT1006");
        // A copy of the current configuration is passed straight to Home to simulate a
        // configuration change without recreating the activity.
        home.onConfigurationChanged(new Configuration(home.getResources().getConfiguration()));
        ((EditText) home.findViewById(R.id.search_ed)).setText("TKT1004");
        idle();
        // TKT1004 is not in the reopened list on screen, so zero cards shows the search ran
        // against that list.
        assertEquals(0, cards(home));

        back(home);
        tapDashboard(home, R.id.closedticket);
        click(home, R.id.closed);
        waitForNumbers(home, "TKT1004", "TKT1005");
        home.onConfigurationChanged(new Configuration(home.getResources().getConfiguration()));
        ((EditText) home.findViewById(R.id.search_ed)).setText("TKT1005");
        idle();
        // After the same change on the closed list, the search narrows that list to TKT1005.
        assertEquals(Arrays.asList("TKT1005"), numbers(home));
    }
}
