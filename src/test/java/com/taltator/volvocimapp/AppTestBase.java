package com.taltator.volvocimapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.AdapterView;
import android.widget.EditText;

import com.taltator.volvocimapp.activity.Home;
import com.taltator.volvocimapp.activity.Login;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import webservice.WebService;

/** Starts the web-service stand-in for each test and drives the app through its screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected WebService server;

    @Before
    public void startServer() throws Exception {
        server = new WebService(0);
        server.start(5000, false);
        // a pick in a spinner reaches its listener once, as on a device
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        System.setProperty("cim.server", "http://127.0.0.1:" + server.getListeningPort() + "/webservices3/");
        // Home hands replies to the fragments held in its static fields: a new process starts without them
        Home.issueDetailFragment = null;
        Home.issueDetailFragmenttech = null;
        Home.closedTicketListFragment = null;
        Home.closedTicketListFilteredFragment = null;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE);
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("cim.server");
    }

    /** Runs the main looper until the condition holds, 10 s at most. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Boolean done;
            try {
                done = condition.call();
            } catch (RuntimeException e) {
                done = false;
            }
            if (Boolean.TRUE.equals(done)) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fills in the Login screen and taps Login. */
    protected Login typeLogin(String user, String password) {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    /** Logs in through the Login screen and opens the Home screen it starts. */
    protected Home login(String user) throws Exception {
        final Login login = typeLogin(user, user + "@123");
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return open(login, Home.class);
    }

    /** Launches the activity that `from` started last. */
    protected static <T extends Activity> T open(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(type.getName()));
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    protected static Fragment screen(Home home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected static void menu(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    /** The ticket list on screen, once it holds at least `count` cards. */
    protected static RecyclerView listOf(final Home home, final int count) throws Exception {
        waitFor(() -> {
            RecyclerView list = home.findViewById(R.id.listtickets);
            return list.getAdapter() != null && list.getAdapter().getItemCount() >= count;
        });
        return home.findViewById(R.id.listtickets);
    }

    protected static int cards(Home home) {
        return ((RecyclerView) home.findViewById(R.id.listtickets)).getAdapter().getItemCount();
    }

    /** Taps the card at `position` of the list on screen. */
    protected static void tapCard(RecyclerView list, int position) {
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.menu_card).performClick();
        idle();
    }

    protected static void select(AdapterView<?> spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(item)) {
                spinner.setSelection(i);
                idle();
                return;
            }
        }
        throw new AssertionError(item + " is not offered");
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String text(Object view) {
        return ((android.widget.TextView) view).getText().toString();
    }
}
