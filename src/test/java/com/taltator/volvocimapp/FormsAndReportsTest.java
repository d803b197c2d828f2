/*
 * Drives the ticket-raising form, the report download screen and the web report viewer, and checks
 * what reaches the service or the Downloads folder. Each test logs in as a role, opens a screen
 * from Home, fills spinners and fields with the shared helpers, then reads the saved ticket back
 * through server.ticket or reads the file written under the public Downloads directory. Lists
 * arrive asynchronously, so each step that depends on a spinner's contents first waits for its
 * expected count. Refusal tests fix one missing input at a time, check each toast or field error
 * in turn, and end by confirming nothing was saved or written.
 */
package com.taltator.volvocimapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.taltator.volvocimapp.activity.Home;
import com.taltator.volvocimapp.activity.ShowWebViewActivity;
import com.taltator.volvocimapp.utils.SharedPref;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class FormsAndReportsTest extends AppTestBase {

    /**
     * Product entry used in every ticket test; the saved ticket is expected to carry serial
     * EC210D-10021 and model EC210D from it.
     */
    private static final String EXCAVATOR = "Excavator-EC210D-EC210D-10021";

    /**
     * Logs in as the customer and opens the raise-ticket form, returning only once 3 products and
     * 5 call natures have loaded, so later selections run against the loaded lists.
     */
    private Home raiseTicketScreen() throws Exception {
        Home home = login("cust1");
        click(home, R.id.raiseticket);
        waitFor(() -> ((Spinner) home.findViewById(R.id.productlist)).getCount() == 3
                && ((Spinner) home.findViewById(R.id.callnature)).getCount() == 5);
        return home;
    }

    /**
     * Fills product, caller name and number, machine status and call nature; relocation and CSA
     * fields are left untouched so each test can add them.
     */
    private static void fillIn(Home home) {
        select(home.findViewById(R.id.productlist), EXCAVATOR);
        ((EditText) home.findViewById(R.id.callername)).setText("Mahesh Gowda");
        ((EditText) home.findViewById(R.id.callerno)).setText("9900112233");
        select(home.findViewById(R.id.machinestatus), "Machine Down");
        select(home.findViewById(R.id.callnature), "Complaint");
    }

    /**
     * Opens the date picker behind the view, sets and confirms the date, then idles so the view
     * shows it. Month is zero-based as DatePickerDialog expects: month 3 is shown as 04, as in
     * 01-04-2024.
     */
    private static void pickDate(Home home, int id, int year, int month, int day) {
        click(home, id);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Picks a dealer once the first branch list is in, and waits for the branch list of that pick. */
    private static void pickDealer(Home home, String dealer) throws Exception {
        Spinner dealers = home.findViewById(R.id.dealerspinner), branches = home.findViewById(R.id.branchspinner);
        // Waits for the first dealer and branch lists, so the adapter captured below is the one
        // the dealer choice replaces.
        waitFor(() -> dealers.getCount() == 3 && branches.getCount() == 4);
        // The wait below ends when selecting the dealer installs a new branch adapter, not when
        // the count merely matches.
        Object shown = branches.getAdapter();
        select(dealers, dealer);
        waitFor(() -> branches.getAdapter() != shown);
    }

    /**
     * Resolves a name against the public Downloads directory; an empty name gives the directory
     * itself, which is listed to find anything written.
     */
    private static File downloads(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
    }

    @Test
    public void raisedTicketIsCreatedWithWhatWasTypedAndHomeRestarts() throws Exception {
        Home home = raiseTicketScreen();
        // Selecting the product alone fills serial, dealer, branch and contact person before
        // anything is typed.
        select(home.findViewById(R.id.productlist), EXCAVATOR);
        assertEquals("EC210D-10021", text(home.findViewById(R.id.serialno)));
        assertEquals("Deccan Earthmovers", text(home.findViewById(R.id.dealer)));
        assertEquals("Bangalore", text(home.findViewById(R.id.branch)));
        assertEquals("Kiran Rao", text(home.findViewById(R.id.contactperson)));
        fillIn(home);
        ((EditText) home.findViewById(R.id.msgbody)).setText("Hydraulic leak at boom");
        menu(home, R.id.save);

        // The save is asynchronous, so the success toast is awaited; the form then finishes and
        // starts Home again.
        waitFor(() -> home.getString(R.string.ticketcreated).equals(toast()));
        assertTrue(home.isFinishing());
        assertEquals(Home.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // The new ticket is stored under id 22 with number TKT1022; machinesiterelocated is 0
        // because relocation was never switched on.
        JSONObject t = server.ticket("22");
        assertEquals("TKT1022", t.getString("ticketnumber"));
        assertEquals("9", t.getString("customerid"));
        assertEquals("Open", t.getString("ticketstatus"));
        assertEquals("EC210D-10021", t.getString("serialnumber"));
        assertEquals("EC210D", t.getString("model"));
        assertEquals("Mahesh Gowda", t.getString("callername"));
        assertEquals("9900112233", t.getString("callernumber"));
        assertEquals("Machine Down", t.getString("machinestatus"));
        assertEquals("Complaint", t.getString("callnature"));
        assertEquals("Hydraulic leak at boom", t.getString("description"));
        assertEquals("0", t.getString("machinesiterelocated"));
    }

    @Test
    public void relocatedSiteLoadsStateDistrictBranchAndDealerAndIsSaved() throws Exception {
        Home home = raiseTicketScreen();
        fillIn(home);
        // Tapping relocate shows the relocation block and loads states; each choice then loads the
        // next list: state, district, branch, then the dealer and its contact.
        click(home, R.id.relocate);
        assertEquals(View.VISIBLE, home.findViewById(R.id.relocatelayout).getVisibility());
        Spinner states = home.findViewById(R.id.statelist), districts = home.findViewById(R.id.districtlist),
                branches = home.findViewById(R.id.branchlist);
        waitFor(() -> states.getCount() == 3);
        select(states, "Karnataka");
        waitFor(() -> districts.getCount() == 3);
        assertEquals("Mysore", districts.getItemAtPosition(2));
        select(districts, "Mysore");
        waitFor(() -> branches.getCount() == 2);
        select(branches, "Mysore");
        // The contact is the last field filled, so waiting for it means the dealer lookup for the
        // chosen branch has returned.
        waitFor(() -> text(home.findViewById(R.id.contactperson1)).length() > 0);
        assertEquals("Deccan Earthmovers", text(home.findViewById(R.id.reldealer)));
        assertEquals("Arun Shetty", text(home.findViewById(R.id.contactperson1)));
        assertEquals("9880022222", text(home.findViewById(R.id.contactpersonno1)));

        menu(home, R.id.save);
        // Waits on the stored ticket rather than the toast; it must hold the chosen state,
        // district, branch and dealer with machinesiterelocated set to 1.
        waitFor(() -> server.ticket("22") != null);
        JSONObject t = server.ticket("22");
        assertEquals("1", t.getString("machinesiterelocated"));
        assertEquals("Karnataka", t.getString("relocatedstate"));
        assertEquals("Mysore", t.getString("relocateddistrict"));
        assertEquals("Mysore", t.getString("relocatedbranch"));
        assertEquals("Deccan Earthmovers", t.getString("relocateddealer"));
    }

    @Test
    public void incompleteTicketIsRefusedWithTheMissingFieldNamed() throws Exception {
        Home home = raiseTicketScreen();
        // Only the first failing check is reported, so inputs are added one at a time: product,
        // then site contact, then state for a relocated site, then CSA type.
        menu(home, R.id.save);
        assertEquals(home.getString(R.string.selectproduct), toast());

        select(home.findViewById(R.id.productlist), EXCAVATOR);
        menu(home, R.id.save);
        assertEquals(home.getString(R.string.entersitecontact), toast());

        fillIn(home);
        click(home, R.id.relocate);
        waitFor(() -> ((Spinner) home.findViewById(R.id.statelist)).getCount() == 3);
        menu(home, R.id.save);
        assertEquals(home.getString(R.string.selectstate), toast());

        // Tapping relocate again switches relocation off, so the state check no longer applies and
        // the CSA type check is reached.
        click(home, R.id.relocate);
        select(home.findViewById(R.id.callnature), "CSA");
        assertEquals(View.VISIBLE, home.findViewById(R.id.csalay).getVisibility());
        menu(home, R.id.save);
        assertEquals(home.getString(R.string.selectcsatype), toast());
        // The short sleep and idle give any background save time to land before asserting that
        // ticket 22 does not exist.
        Thread.sleep(300);
        idle();
        assertNull(server.ticket("22"));
    }

    @Test
    public void reportDownloadWritesTheServersRowsToACsvFile() throws Exception {
        Home home = login("dealer1");
        click(home, R.id.reports);
        Spinner branches = home.findViewById(R.id.branchspinner);
        pickDealer(home, "Deccan Earthmovers");
        assertEquals(4, branches.getCount());
        // Positions 2 and 3 hold the chosen dealer's two branches; the two entries before them
        // include All.
        assertEquals(Arrays.asList("Bangalore", "Mysore"), Arrays.asList(branches.getItemAtPosition(2), branches.getItemAtPosition(3)));
        select(branches, "All");
        select(home.findViewById(R.id.reportspinner), "Customer Report");
        // Zero-based months 3 and 5 become April and June, which is why the file name reads
        // 01-04-2024_30-06-2024.
        pickDate(home, R.id.fromdate, 2024, 3, 1);
        pickDate(home, R.id.todate, 2024, 5, 30);
        assertEquals("01-04-2024", text(home.findViewById(R.id.fromdate)));
        click(home, R.id.download);

        // The file name is the report name followed by both dates in dd-MM-yyyy form.
        File csv = downloads("Customer Report_01-04-2024_30-06-2024.csv");
        waitFor(csv::exists);
        List<String> lines = Files.readAllLines(csv.toPath());
        // Column order is not fixed, so the header is compared as a set and cells are found by the
        // header's positions.
        List<String> header = Arrays.asList(lines.get(0).split(","));
        assertEquals(new HashSet<>(Arrays.asList("customername", "customertype", "customercontactnumber", "customeremail",
                "totaltickets", "opentickets", "closedtickets")), new HashSet<>(header));
        assertEquals(4, lines.size());
        Map<String, String> totals = new HashMap<>();
        // Each of the three data rows maps a customer to totaltickets/closedtickets, for example
        // 6/2 for six tickets with two closed.
        for (String line : lines.subList(1, 4)) {
            List<String> cells = Arrays.asList(line.split(","));
            totals.put(cells.get(header.indexOf("customername")), cells.get(header.indexOf("totaltickets"))
                    + "/" + cells.get(header.indexOf("closedtickets")));
        }
        assertEquals("6/2", totals.get("Kaveri Constructions"));
        assertEquals(3, totals.size());
        assertTrue(totals.containsValue("2/0"));
        assertTrue(totals.containsValue("1/0"));
    }

    @Test
    public void reportNeedsAComplaintTypeForCssBothDatesADealerAndABranch() throws Exception {
        Home home = login("dealer1");
        click(home, R.id.reports);
        waitFor(() -> ((Spinner) home.findViewById(R.id.dealerspinner)).getCount() == 3);
        // The CSS report reveals the complaint type chooser; download then checks complaint type,
        // end date (a field error, not a toast), dealer and branch in turn.
        select(home.findViewById(R.id.reportspinner), "CSS Report");
        assertEquals(View.VISIBLE, home.findViewById(R.id.complaintlay).getVisibility());
        click(home, R.id.download);
        assertEquals("Select a complaint type", toast());

        select(home.findViewById(R.id.complainttype), "Complaint");
        pickDate(home, R.id.fromdate, 2024, 3, 1);
        click(home, R.id.download);
        assertEquals("Select end date", ((TextView) home.findViewById(R.id.todate)).getError().toString());
        pickDate(home, R.id.todate, 2024, 5, 30);
        click(home, R.id.download);
        assertEquals("Select a dealer", toast());
        // Choosing All as dealer still leaves no branch chosen, so the branch check is the one
        // left.
        pickDealer(home, "All");
        click(home, R.id.download);
        assertEquals("Select a branch", toast());
        // Waits so any file write would have landed; list() returns null when Downloads does not
        // exist, and either null or empty means nothing was written.
        Thread.sleep(300);
        idle();
        String[] written = downloads("").list();
        assertTrue(written == null || written.length == 0);
    }

    @Test
    public void webReportsListTheLinksLoadOneAndSaveADownloadUnderMyPdf() throws Exception {
        login("dealer1");
        // Built straight after login, the web report screen reads the stored session to build its
        // report URLs.
        ShowWebViewActivity web = Robolectric.buildActivity(ShowWebViewActivity.class).setup().get();
        Spinner links = web.findViewById(R.id.linklist);
        // Four entries: the prompt at position 0, then the report links.
        waitFor(() -> links.getCount() == 4);
        assertEquals("Select a report", links.getItemAtPosition(0));
        assertEquals("Open Tickets", links.getItemAtPosition(2));
        WebView view = web.findViewById(R.id.webView);
        select(links, "Open Tickets");
        // The loaded URL carries the user id, the stored session key and the report code, open
        // here.
        assertTrue(shadowOf(view).getLastLoadedUrl().endsWith("reportPage.php?userId=1&sessionkey="
                + new JSONObject(SharedPref.readString("USERDATA")).getString("session_key") + "&report=open"));

        // a link in the report opens in the web view; a download saves what the link serves
        String url = shadowOf(view).getLastLoadedUrl().replace("&report=open", "&report=csv");
        // A hand-built GET request for the csv link is offered to the view's client; it returns
        // true and the view's last URL becomes that link, so the client loads it in the same view.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        }));
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
        // Calls the download listener as the view would, with a content disposition naming the
        // file; it is saved in a myPDF folder under Downloads.
        shadowOf(view).getDownloadListener().onDownloadStart(url, "agent",
                "attachment; filename=service-report.csv", "text/csv", 0);
        File csv = downloads("myPDF/service-report.csv");
        // Waits for all 18 lines, a header plus the served rows, because the file may exist before
        // it is fully written.
        waitFor(() -> csv.exists() && Files.readAllLines(csv.toPath()).size() == 18);
        List<String> lines = Files.readAllLines(csv.toPath());
        assertTrue(lines.get(0).startsWith("ticketnumber,cretedate,customername"));
        assertTrue(lines.get(1).startsWith("\"TKT1001\""));
    }
}
