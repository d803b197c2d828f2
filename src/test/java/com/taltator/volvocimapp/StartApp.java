/*
 * Runs as a single JUnit test and prints the name of each screen reached, so a run shows how far
 * the app got.
 */
package com.taltator.volvocimapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.taltator.volvocimapp.activity.Home;
import com.taltator.volvocimapp.activity.SplashActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric, its host here, against the service that -Dcim.server names: SplashActivity, then
 * the screen it opens. With -Dcim.user and -Dcim.password it logs in there and goes on to Home.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Storage is granted first so the splash goes straight to its timed hand-off instead of
        // asking for permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // 2000 ms is the splash delay; next adds 5 s of slack on top.
        Activity screen = next(Robolectric.buildActivity(SplashActivity.class).setup().get(), 2000);
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        // Login is only tried when cim.user is set; the service then gets 10 s to answer.
        if (System.getProperty("cim.user") != null) {
            ((EditText) screen.findViewById(R.id.email)).setText(System.getProperty("cim.user"));
            ((EditText) screen.findViewById(R.id.password)).setText(System.getProperty("cim.password"));
            screen.findViewById(R.id.btn_login).performClick();
            screen = next(screen, 10000);
            System.out.println("Screen: " + screen.getClass().getSimpleName() + (screen instanceof Home ? " - " + Home.mToolbar.getTitle() : ""));
        }
    }

    /** Runs the app until `from` starts another screen, and launches that one. */
    private static Activity next(Activity from, long millis) throws Exception {
        // The deadline is the expected wait plus 5 s.
        long end = System.currentTimeMillis() + millis + 5000;
        Intent intent;
        // Each pass advances 100 ms of looper time and sleeps 20 ms of real time, letting
        // background network work post its results.
        while ((intent = shadowOf(from).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        if (intent == null) {
            // When no screen starts, the latest toast is printed to show what the screen last
            // reported.
            System.out.println("Stayed on " + from.getClass().getSimpleName() + ": " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            return from;
        }
        // The started intent is passed on so its extras reach the new screen.
        Activity next = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        // Idles once so the new screen's posted start-up work has run before it is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return next;
    }
}
