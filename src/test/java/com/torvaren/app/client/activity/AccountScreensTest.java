/*
 * Runs the start screen, log-in, registration, password reminder and city detection as real
 * activities under Robolectric, with the server from ServerTestBase answering their requests. Each
 * test builds a screen, types into its fields with type(), and clicks its buttons. It then calls
 * settle() before it reads what followed: the next activity started (next()), the latest dialog's
 * text (dialogMessage()) or what the application stored. Several tests recreate a screen in the
 * middle of a request to check that the pending progress and the intent extras survive.
 */
package com.torvaren.app.client.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.torvaren.app.client.application.LocalStorage;
import com.torvaren.app.client.data.other.DeepLinksParameters;
import com.torvaren.app.client.servicehelper.ServerTestBase;
import com.torvaren.rto.R;
import com.torvaren.stub.JobHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The start flow and the account screens, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest extends ServerTestBase {

    /**
     * Sets the text of the EditText with that id; the cast throws if the id names another kind of
     * view.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Returns the class name of the next activity the screen started, or null if it started none.
     * Each call takes one intent off the shadow's queue, so a second call sees the one after it.
     */
    private static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * Reads the message view of the dialog shown most recently; it throws if no dialog has been
     * shown.
     */
    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Starts the splash screen with the explanation preference preset. explained=true stores false
     * under the key, so the explanation is skipped; false stores true, so it is shown first.
     */
    private SplashActivity splash(Intent intent, boolean explained) {
        // commit() writes at once, so the value is in place before setup() lets the activity read
        // it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("is_need_show_permissions_explanation_v0", !explained).commit();
        SplashActivity screen = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        settle();
        return screen;
    }

    @Test
    public void firstStartExplainsAndAsksPermissionsThenLogsIn() {
        // With the flag set, the splash first opens the explanation screen and waits for its
        // result.
        SplashActivity screen = splash(null, false);
        ShadowActivity.IntentForResult explain = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ExplainPermissionsActivity.class.getName(), explain.intent.getComponent().getClassName());

        // Even a cancelled explanation leads on to the system permission request, with request
        // code 1.
        shadowOf(screen).receiveResult(explain.intent, Activity.RESULT_CANCELED, null);
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        // A new int array holds only zeros, and zero is PERMISSION_GRANTED, so this grants every
        // permission asked; the splash then opens log-in because no account is stored.
        screen.onRequestPermissionsResult(1, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        assertEquals(AuthActivity.class.getName(), next(screen));
    }

    @Test
    public void storedAccountIsCheckedAndLeadsToCityDetectionOrBackToLogIn() {
        // The server accepts this phone and password, so the splash moves on to city detection.
        app.saveAuthInfo(null, "79001234567", "1234");
        assertEquals(DetectCityActivity.class.getName(), next(splash(null, true)));

        // Only the password changes; the check fails and the splash sends the user back to log-in.
        app.saveAuthInfo(null, "79001234567", "changed");
        assertEquals(AuthActivity.class.getName(), next(splash(null, true)));
    }

    @Test
    public void exchangeErrorOffersRetryAndACallWhenASupportPhoneIsStored() {
        app.saveAuthInfo(null, "79001234567", "1234");
        // With the server stopped the account check cannot complete, so the splash shows the
        // generic retry dialog.
        server.stop();
        splash(null, true);
        assertEquals(app.getString(R.string.yes_no_dialog_text_09), dialogMessage());

        // Once a support phone is stored for a city and calling is allowed, the same failure shows
        // a dialog titled with that city and a visible neutral button to place the call.
        LocalStorage.saveLastCityPhone(app, "Moscow", "+74951234567");
        shadowOf(app).grantPermissions(android.Manifest.permission.CALL_PHONE);
        splash(null, true);
        assertEquals(app.getString(R.string.dialog_yes_no_call_title, "Moscow"), dialogMessage());
        assertTrue(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).isShown());
    }

    @Test
    public void deepLinkIsHandedOnToCityDetection() {
        app.saveAuthInfo(null, "79001234567", "1234");
        // The splash hands the link's city on as "external_city", sets "is_deep_links" and adds
        // the parsed link as a DeepLinksParameters extra.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("rto://order?ob1=101&h1=7&ob2=103&city=spb&src=mail"));
        Intent detect = shadowOf(splash(link, true)).getNextStartedActivity();
        assertEquals("spb", detect.getStringExtra("external_city"));
        assertTrue(detect.getBooleanExtra("is_deep_links", false));
        assertTrue(detect.getParcelableExtra("deep_links_parameters") instanceof DeepLinksParameters);

        // recreated while the start data loads: the link is kept
        ActivityController<SplashActivity> recreated = Robolectric.buildActivity(SplashActivity.class, link).setup().recreate();
        settle();
        detect = shadowOf(recreated.get()).getNextStartedActivity();
        assertEquals("spb", detect.getStringExtra("external_city"));
        assertTrue(detect.getBooleanExtra("is_deep_links", false));
    }

    @Test
    public void logInStoresTheAccountOrShowsTheServersError() {
        AuthActivity screen = Robolectric.buildActivity(AuthActivity.class).setup().get();
        type(screen, R.id.edit_phone, "79001234567");
        type(screen, R.id.edit_password, "0000");
        // With the wrong password the screen stays open and shows the server's text in a dialog.
        screen.findViewById(R.id.button_auth).performClick();
        settle();
        assertEquals("Wrong phone or password", dialogMessage());
        assertFalse(screen.isFinishing());

        type(screen, R.id.edit_password, "1234");
        // With the right password the screen finishes with RESULT_OK and stores the phone as the
        // account login.
        screen.findViewById(R.id.button_auth).performClick();
        settle();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("79001234567", app.getAuthInfo().getLogin());

        // recreated while the check runs: its progress still closes with the result
        ActivityController<AuthActivity> recreated = Robolectric.buildActivity(AuthActivity.class).setup();
        type(recreated.get(), R.id.edit_password, "0000");
        recreated.get().findViewById(R.id.button_auth).performClick();
        recreated.recreate();
        settle();
        // No fragment tagged "progress_dialog" is left on the new instance, so the progress shown
        // before recreation was closed when the answer came.
        assertNull(recreated.get().getSupportFragmentManager().findFragmentByTag("progress_dialog"));
        assertEquals("Wrong phone or password", dialogMessage());
    }

    @Test
    public void anEmptyFieldSendsNothing() {
        AuthActivity screen = Robolectric.buildActivity(AuthActivity.class).setup().get();
        JobHost.runAll(); // the push registration that the start enqueues
        type(screen, R.id.edit_phone, "79001234567");
        // A password of only spaces counts as empty. The click queues no job, so runAll() is
        // expected to report 0, and only the local message appears.
        type(screen, R.id.edit_password, "   ");
        screen.findViewById(R.id.button_auth).performClick();
        assertEquals(0, JobHost.runAll());
        assertEquals(app.getString(R.string.message_dialog_text_01), dialogMessage());
    }

    @Test
    public void registrationGetsThePasswordBySmsOrCallAndActivatesWithIt() {
        // The two password buttons are pressed in turn. The password the server sent for the
        // number is read from server.sentPasswords and typed back to activate the account.
        RegistrationActivity screen = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        type(screen, R.id.edit_login, "79005550000");
        screen.findViewById(R.id.button_listen_password).performClick();
        settle();
        screen.findViewById(R.id.button_get_password).performClick();
        settle();
        String password = server.sentPasswords.get("79005550000");
        assertNotNull(password);

        type(screen, R.id.edit_password, password);
        // Activation finishes the screen with RESULT_OK and stores that password as the account's.
        screen.findViewById(R.id.button_activation).performClick();
        settle();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(password, app.getAuthInfo().getPassword());
    }

    @Test
    public void remindPasswordAsksTheServer() {
        RemindPasswordActivity screen = Robolectric.buildActivity(RemindPasswordActivity.class,
                new Intent().putExtra("login", "79001234567")).setup().get();
        type(screen, R.id.edit_login, "79001234567");
        // The reminder makes the server send the account's existing password, "1234". The SMS
        // result stored on the application reports success.
        screen.findViewById(R.id.button_remind).performClick();
        settle();
        assertEquals("1234", server.sentPasswords.get("79001234567"));
        assertTrue(app.getSmsResult().getBoolean("is_ok"));
    }

    /**
     * Checks up to 50 times, 50 ms apart (about 2.5 s in all), and runs the main looper each time,
     * because the main screen is started some time after the cities load and one idle is not
     * enough. Returns null if nothing started within that time.
     */
    private static Intent mainScreenOpenedBy(Activity screen) throws InterruptedException {
        Intent main = null;
        for (int i = 0; i < 50 && main == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            main = shadowOf(screen).getNextStartedActivity();
        }
        return main;
    }

    @Test
    public void cityDetectionLoadsTheCitiesAndOpensTheMainScreen() throws Exception {
        // The city passed in as "external_city" must reach the main screen unchanged; the server's
        // list holds two cities.
        DetectCityActivity screen = Robolectric.buildActivity(DetectCityActivity.class,
                new Intent().putExtra("external_city", "spb")).setup().get();
        settle();
        assertEquals(2, app.getCities().size());
        Intent main = mainScreenOpenedBy(screen);
        assertEquals(OrderMainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("spb", main.getStringExtra("external_city"));
    }

    @Test
    public void cityDetectionRecreatedOnceTheCitiesAreLoadedStillOpensTheMainScreenWithTheLink() throws Exception {
        // The location permission and an enabled GPS provider make the screen register for
        // location updates, and the last assertion expects these to be removed.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<DetectCityActivity> screen = Robolectric.buildActivity(DetectCityActivity.class,
                new Intent().putExtra("external_city", "spb").putExtra("is_deep_links", true)).setup();
        settle();
        // Recreating the screen after the cities have loaded must still open the main screen with
        // both extras.
        screen.recreate();
        Intent main = mainScreenOpenedBy(screen.get());
        assertEquals("spb", main.getStringExtra("external_city"));
        assertTrue(main.getBooleanExtra("is_deep_links", false));
        // the fix is no longer asked once the main screen is open
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }
}
