/*
 * Checks the Home dashboard for each role by logging in against the local web service started in
 * AppTestBase. The customer sees its name as the title and can call the toll-free number once
 * CALL_PHONE is granted. Dealer, volvo and technician accounts each see their own set of cards,
 * and Back pops screens before a second press exits. The expected names and numbers come from that
 * service's replies for each account.
 */
package com.taltator.volvocimapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import com.taltator.volvocimapp.activity.Home;
import com.taltator.volvocimapp.fragment.CompanyDashboardFragment;
import com.taltator.volvocimapp.fragment.OpenticketListFragment;

import org.junit.Test;

public class DashboardTest extends AppTestBase {

    private static int shown(Home home, int id) {
        return home.findViewById(id).getVisibility();
    }

    @Test
    public void customerSeesTheirNameAndCanCallTollFree() throws Exception {
        Home home = login("cust1");
        assertEquals("Kaveri Constructions", Home.mToolbar.getTitle().toString());
        assertEquals(View.VISIBLE, shown(home, R.id.raiseticket));
        assertEquals(View.GONE, shown(home, R.id.lay3));

        // While CALL_PHONE is denied, the tap asks for the permission and starts no ACTION_CALL.
        shadowOf(home.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        click(home, R.id.toll);
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        assertNotEquals(Intent.ACTION_CALL, shadowOf(home).getNextStartedActivity().getAction());

        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Once the permission is granted, the same tap dials directly.
        click(home, R.id.toll);
        Intent call = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:18005550100", call.getDataString());
    }

    @Test
    public void cardsFollowTheRole() throws Exception {
        Home home = login("dealer1");
        assertFalse(Home.mToolbar.getTitle().toString().trim().isEmpty());
        assertEquals(View.GONE, shown(home, R.id.toll));
        assertEquals(View.VISIBLE, shown(home, R.id.lay2));
        assertEquals(View.GONE, shown(home, R.id.raiseticket));
        assertEquals(View.GONE, shown(home, R.id.lay3));

        // Each login builds a fresh Home, so each role's cards are checked on a new screen.
        home = login("volvo");
        assertEquals(View.VISIBLE, shown(home, R.id.lay3));
        assertEquals(View.VISIBLE, shown(home, R.id.happycalling));
        assertEquals(View.GONE, shown(home, R.id.raiseticket));

        home = login("tech1");
        assertEquals(View.GONE, shown(home, R.id.lay2));
        assertEquals(View.GONE, shown(home, R.id.lay3));
    }

    @Test
    public void backPopsScreensAndASecondBackOnTheDashboardExits() throws Exception {
        Home home = login("dealer1");
        // For a dealer, create_ticket opens the open-ticket list.
        click(home, R.id.create_ticket);
        assertTrue(screen(home) instanceof OpenticketListFragment);
        home.onBackPressed();
        idle();
        assertTrue(screen(home) instanceof CompanyDashboardFragment);

        // The first Back on the dashboard only shows a toast; the second one finishes Home.
        home.onBackPressed();
        assertEquals("Please click BACK again to exit", toast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }
}
