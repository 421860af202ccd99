/*
 * Checks ProfileActivity on its own, with the application taken from RuntimeEnvironment and no
 * server. The saved login's phone is shown, the two checkboxes write through to the application
 * and its session at once, and the log-off confirmation clears the stored login and sets an OK
 * result. A language choice saves the locale and restarts the screen, forwarding the result to
 * whoever opened it.
 */
package com.torvaren.app.client.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.rto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    @Test
    public void showsThePhoneKeepsTheOptionsAndLogsOff() {
        RutaxiOnlineApplication app = (RutaxiOnlineApplication) RuntimeEnvironment.getApplication();
        // Auth is saved before the activity is built, so the phone field has a value to show.
        app.saveAuthInfo(null, "79001234567", "1234");
        ProfileActivity screen = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals("79001234567", ((TextView) screen.findViewById(R.id.text_phone)).getText().toString());

        ((CheckBox) screen.findViewById(R.id.checkBox_prefer_foreigner)).setChecked(true);
        // The change takes effect on checking, with no save step, in both the application setting
        // and the current session.
        assertTrue(app.isPreferForeigner());
        assertTrue(app.getSession().isForeigner());
        ((CheckBox) screen.findViewById(R.id.checkBox_city_autodetection)).setChecked(false);
        assertFalse(app.isCityAutodetection());

        screen.findViewById(R.id.button_logoff).performClick();
        // idle runs the main looper so the confirmation dialog is showing before its positive
        // button is clicked, and again afterwards so the log-off completes.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(app.getAuthInfo());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void aNewLanguageIsSavedAndTheScreenRestarts() {
        RutaxiOnlineApplication app = (RutaxiOnlineApplication) RuntimeEnvironment.getApplication();
        ProfileActivity screen = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        Spinner languages = screen.findViewById(R.id.spinner_language);
        // The listener is called directly with position 2, which the next assert ties to the
        // locale string en.
        languages.getOnItemSelectedListener().onItemSelected(languages, null, 2, 2);
        assertEquals("en", app.getLocaleString());
        // The screen finishes and starts a new ProfileActivity rather than keeping the old one.
        assertTrue(screen.isFinishing());
        Intent restart = shadowOf(screen).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), restart.getComponent().getClassName());
        // The new screen answers the main screen, which waits for a log-off.
        assertNotEquals(0, restart.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        assertTrue(app.isLocaleChanged());
    }
}
