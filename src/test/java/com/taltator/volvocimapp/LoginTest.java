/*
 * Covers the app's entry path: the splash delay and permission request, login and its stored
 * session, remembered credentials, logout, and a session the service rejects. Time is advanced on
 * the main looper so the splash's timed hand-off can be seen before and after it fires. Session
 * state is read straight from SharedPref under USER and USERDATA, which login fills and logout or
 * a rejected session empties. A notification-style launch of the splash is also checked to end on
 * the ticket's detail screen inside Home.
 */
package com.taltator.volvocimapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import com.taltator.volvocimapp.activity.Home;
import com.taltator.volvocimapp.activity.Login;
import com.taltator.volvocimapp.activity.SplashActivity;
import com.taltator.volvocimapp.fragment.CompanyDashboardFragment;
import com.taltator.volvocimapp.fragment.IssueDetailFragment;
import com.taltator.volvocimapp.utils.SharedPref;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LoginTest extends AppTestBase {

    @Test
    public void splashOpensLoginAfterTwoSecondsThenHomeOnceLoggedIn() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // At 1.9 s nothing has started; 0.2 s more passes the 2 s mark, Login starts and the
        // splash finishes.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).peekNextStartedActivity());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(Login.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // With a stored session the same 2 s delay leads to Home instead of Login.
        login("dealer1");
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Home.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void splashAsksForPermissionsBeforeGoingOn() {
        // Denying storage makes the splash request permissions with request code 2; that request
        // is the one started activity, consumed before checking nothing else started.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(2, shadowOf(splash).getLastRequestedPermission().requestCode);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(splash).getNextStartedActivity().getAction());
        assertNull(shadowOf(splash).peekNextStartedActivity());

        // A result for code 2 with grant value 0 lets the splash go on to Login after its usual
        // delay.
        splash.onRequestPermissionsResult(2, new String[]{android.Manifest.permission.INTERNET}, new int[]{0});
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Login.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notificationOpensItsTicketInHome() throws Exception {
        login("dealer1");
        JSONObject ticket = server.ticket("7");
        // The notification payload is a one-element JSON array string, under the response extra,
        // holding an altered copy of ticket 7.
        JSONObject older = new JSONObject(ticket.toString()).put("description", "older copy");
        Intent push = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
                .putExtra("response", new JSONArray().put(older).toString());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, push).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Home home = open(splash, Home.class);

        assertTrue(screen(home) instanceof IssueDetailFragment);
        // The title is the ticket number and the customer name comes from the payload at once.
        assertEquals("TKT1007", Home.mToolbar.getTitle().toString());
        assertEquals(ticket.getString("customername"), text(home.findViewById(R.id.cust_name)));
        // the ticket is fetched again and the service's copy replaces the notification's
        waitFor(() -> ticket.getString("description").equals(text(home.findViewById(R.id.description))));
    }

    @Test
    public void loginStoresTheSessionAndOpensTheDashboard() throws Exception {
        Home home = login("dealer1");
        // A dealer login stores the role name under USER and a JSON user record with a non-empty
        // session_key under USERDATA.
        assertEquals("Dealer", SharedPref.readString("USER"));
        assertFalse(new JSONObject(SharedPref.readString("USERDATA")).getString("session_key").isEmpty());
        assertTrue(screen(home) instanceof CompanyDashboardFragment);
    }

    @Test
    public void refusedLoginShowsTheServersErrorAndEmptyFieldsAreFlagged() throws Exception {
        Login login = typeLogin("dealer1", "wrong");
        // The service's own refusal text becomes the toast; no screen starts and USERDATA stays
        // empty.
        waitFor(() -> "Invalid username or password".equals(toast()));
        assertNull(shadowOf(login).peekNextStartedActivity());
        assertEquals("", SharedPref.readString("USERDATA"));

        // A username of only a space is flagged on the email field, and an empty password is
        // flagged with the error text password.
        login = typeLogin(" ", "dealer1@123");
        assertEquals("Enter valid username", ((EditText) login.findViewById(R.id.email)).getError().toString());
        login = typeLogin("dealer1", "");
        assertEquals("password", ((EditText) login.findViewById(R.id.password)).getError().toString());
    }

    @Test
    public void rememberedPasswordIsOfferedWithItsUserName() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText("manager1");
        ((EditText) login.findViewById(R.id.password)).setText("manager1@123");
        // Ticking remember before logging in stores the pair; the wait makes sure login finished
        // before a new Login screen reads it.
        click(login, R.id.rememberpw);
        click(login, R.id.btn_login);
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

        Login next = Robolectric.buildActivity(Login.class).setup().get();
        AutoCompleteTextView user = next.findViewById(R.id.email);
        assertEquals("manager1", user.getAdapter().getItem(0));
        // A ListView sharing the field's adapter is passed as the parent, as the dropdown would
        // pass itself; picking position 0 fills the remembered password.
        ListView dropDown = new ListView(next);
        dropDown.setAdapter(user.getAdapter());
        user.getOnItemClickListener().onItemClick(dropDown, null, 0, 0);
        assertEquals("manager1@123", ((EditText) next.findViewById(R.id.password)).getText().toString());
    }

    @Test
    public void logoutClearsTheSessionAndShowsLogin() throws Exception {
        Home home = login("dealer1");
        // The key is read before logout to show a real session existed; afterwards USERDATA is
        // empty.
        String key = new JSONObject(SharedPref.readString("USERDATA")).getString("session_key");
        menu(home, R.id.log_out);
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(Login.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", SharedPref.readString("USERDATA"));
        assertTrue(key.length() > 0);
    }

    @Test
    public void aSessionTheServerNoLongerKnowsLeadsBackToLogin() throws Exception {
        Home home = login("dealer1");
        SharedPref sp = new SharedPref(home);
        // Replaces session_key in the stored user record with a value the service does not accept.
        sp.writeString("USERDATA", new JSONObject(SharedPref.readString("USERDATA")).put("session_key", "expired").toString());
        // The next service call from the dashboard meets the rejection, which shows the
        // session-timeout toast, clears USER and returns to Login.
        click(home, R.id.create_ticket);
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(Login.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals(home.getString(R.string.sessiontimeout), toast());
        assertEquals("", SharedPref.readString("USER"));
    }
}
