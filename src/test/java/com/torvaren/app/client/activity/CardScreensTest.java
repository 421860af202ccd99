/*
 * Covers the bank card screen: binding a card through the bank page that the test server serves,
 * showing the card masked, keeping it across recreation, and removing it. It also checks that
 * calling the service waits for the call permission, and it runs the card payment intro. A user
 * submitting the page is played by fetching the page's URL with a card number appended; the web
 * screen's result is then handed back by hand.
 */
package com.torvaren.app.client.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.torvaren.app.client.servicehelper.ServerTestBase;
import com.torvaren.rto.R;

import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Bank cards: bind one on the bank's page, see it, remove it; the card payment intro. */
@RunWith(RobolectricTestRunner.class)
public class CardScreensTest extends ServerTestBase {

    @Test
    public void aCardIsBoundOnTheBanksPageShownAndRemoved() throws Exception {
        logIn();
        ActivityController<CardsManagementActivity> controller = Robolectric.buildActivity(CardsManagementActivity.class).setup();
        CardsManagementActivity screen = controller.get();
        settle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.panel_no_card).getVisibility());

        // a second tap while the first request runs leaves one progress, closed with the result
        screen.findViewById(R.id.button_add).performClick();
        // A single idle runs the first click's work before the second tap, so the second tap comes
        // while the first request is still pending.
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.button_add).performClick();
        settle();
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("progress_dialog"));
        Intent page = shadowOf(screen).getNextStartedActivity();
        AddCardWebviewActivity bank = Robolectric.buildActivity(AddCardWebviewActivity.class, page).setup().get();
        // The web view is taken as the first child of the content frame, since the test does not
        // look it up by id.
        WebView web = (WebView) ((android.view.ViewGroup) bank.findViewById(android.R.id.content)).getChildAt(0);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url.startsWith("http://" + server.getHost() + "/card"));
        // The user binds a card on the page, then goes back.
        new URL(url + "&number=5555444433331111").openStream().close();
        shadowOf(screen).receiveResult(page, Activity.RESULT_OK, null);
        settle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.panel_card).getVisibility());
        // The mask keeps the first four and last four digits and stars the eight between them:
        // 5555444433331111 shows as 5555********1111.
        assertEquals("5555********1111", ((TextView) screen.findViewById(R.id.text_card_info)).getText().toString());
        // recreated, the screen still shows the card
        screen = controller.recreate().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.panel_card).getVisibility());
        assertEquals("5555********1111", ((TextView) screen.findViewById(R.id.text_card_info)).getText().toString());

        screen.findViewById(R.id.button_remove_card).performClick();
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.panel_no_card).getVisibility());
    }

    @Test
    public void callingTheServiceAsksForTheCallPermissionFirst() {
        CardsManagementActivity screen = Robolectric.buildActivity(CardsManagementActivity.class).setup().get();
        // The same click runs twice. In the first round the permission is missing, so confirming
        // asks for CALL_PHONE. After it is granted, the second confirmation starts an ACTION_CALL
        // intent.
        for (int i = 0; i < 2; i++) {
            screen.findViewById(R.id.button_call_service).performClick();
            settle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            settle();
            if (i == 0) {
                assertEquals(Manifest.permission.CALL_PHONE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
                shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
            }
        }
        assertEquals(Intent.ACTION_CALL, shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test
    public void theIntroShowsItsSlidesAndClosesWhenDone() {
        CardsManagementActivity screen = Robolectric.buildActivity(CardsManagementActivity.class).setup().get();
        screen.findViewById(R.id.button_intro).performClick();
        Intent intro = shadowOf(screen).getNextStartedActivity();
        CardPayIntroActivity slides = Robolectric.buildActivity(CardPayIntroActivity.class, intro).setup().get();
        // The intro has six slides, and pressing done on the last one closes it.
        assertEquals(6, slides.getSlides().size());
        slides.onDonePressed(slides.getSlides().get(5));
        assertTrue(slides.isFinishing());
    }
}
