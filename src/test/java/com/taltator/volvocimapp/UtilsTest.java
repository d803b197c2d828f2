/*
 * Robolectric unit tests for two utilities: DataValidation's null-string and email checks, and
 * RememberPassword's store of saved credentials, which is keyed by username.
 */
package com.taltator.volvocimapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.taltator.volvocimapp.utils.DataValidation;
import com.taltator.volvocimapp.utils.RememberPassword;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void dataValidationTreatsNullEmptyAndTheWordNullAlike() {
        assertTrue(DataValidation.isNullString(null));
        assertTrue(DataValidation.isNullString(""));
        assertTrue(DataValidation.isNullString("NULL"));
        // A lone space does not count as null, so isNullString does not trim its input.
        assertFalse(DataValidation.isNullString(" "));
        assertTrue(DataValidation.isValidEmail("kiran@example.com"));
        assertFalse(DataValidation.isValidEmail("kiran@"));
        // A null email is simply invalid and does not throw.
        assertFalse(DataValidation.isValidEmail(null));
    }

    @Test
    public void rememberPasswordReplacesASavedUser() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        RememberPassword remember = new RememberPassword();
        remember.savePassword(context, new JSONObject().put("username", "dealer1").put("password", "old"));
        remember.savePassword(context, new JSONObject().put("username", "tech1").put("password", "t"));
        // Saving dealer1 a second time replaces the first entry, so two users remain and the newer
        // password wins.
        remember.savePassword(context, new JSONObject().put("username", "dealer1").put("password", "new"));

        assertEquals(2, remember.availableUsers(context).size());
        assertEquals("new", remember.getCredentials(context, "dealer1"));
        // An unknown username gives an empty string rather than null.
        assertEquals("", remember.getCredentials(context, "nobody"));
    }
}
