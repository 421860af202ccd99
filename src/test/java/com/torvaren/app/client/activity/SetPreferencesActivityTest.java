/*
 * Checks SetPreferencesActivity against the city's tariffs and promo codes. Options set on the
 * screen are kept in the session and go with the next order, the current tariff decides which
 * option panels show and which payment stays selected, and an unknown promo code keeps the screen
 * open with an error. Each open() builds a new activity, so a second open shows what the first
 * left behind. Closing goes through onBackPressed, after which the values are kept and the promo
 * code is checked.
 */
package com.torvaren.app.client.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.torvaren.app.client.data.other.AddressItem;
import com.torvaren.app.client.data.other.AuthInfo;
import com.torvaren.app.client.data.other.Session;
import com.torvaren.app.client.servicehelper.ServerTestBase;
import com.torvaren.rto.R;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The order's preferences, against the stand-in server's tariffs and promo codes. */
@RunWith(RobolectricTestRunner.class)
public class SetPreferencesActivityTest extends ServerTestBase {

    /**
     * No settle here; setup alone must show the session's current values.
     */
    private SetPreferencesActivity open() {
        return Robolectric.buildActivity(SetPreferencesActivity.class).setup().get();
    }

    private static void check(SetPreferencesActivity screen, int id) {
        ((CompoundButton) screen.findViewById(id)).setChecked(true);
    }

    private static void type(SetPreferencesActivity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void preferencesAreKeptAndGoWithTheNextOrder() {
        AuthInfo auth = logIn();
        // The city's promo codes, as the main screen asks them.
        run(dispatcher.requestPromoCodes(city().getUrl(), null));
        SetPreferencesActivity screen = open();
        check(screen, R.id.checkBox_child);
        type(screen, R.id.edit_child_seat_comment, "5 years");
        check(screen, R.id.checkBox_animal);
        check(screen, R.id.checkBox_luggage_5);
        check(screen, R.id.checkBox_need_surrender);
        type(screen, R.id.edit_change_sum, "1000");
        check(screen, R.id.switch_corp_card);
        type(screen, R.id.editText_corp_number, "acme");
        type(screen, R.id.editText_corp_password, "secret");
        type(screen, R.id.editText_corp_name, "Ann");
        type(screen, R.id.edit_promo, "WELCOME");
        // Back closes the screen because WELCOME is in the city's list; with an unknown code it
        // stays open, as the last test shows.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());

        // A second instance reads the same session, so the checks below show what the first one
        // kept.
        SetPreferencesActivity again = open();
        assertTrue(((CompoundButton) again.findViewById(R.id.checkBox_child)).isChecked());
        assertTrue(((CompoundButton) again.findViewById(R.id.checkBox_luggage_5)).isChecked());
        assertTrue(((CompoundButton) again.findViewById(R.id.switch_corp_card)).isChecked());
        assertEquals("acme", ((EditText) again.findViewById(R.id.editText_corp_number)).getText().toString());
        assertEquals("WELCOME", ((EditText) again.findViewById(R.id.edit_promo)).getText().toString());

        Session session = app.getSession();
        session.setAddressAt(0, new AddressItem(1, "101", "Tverskaya street", "7", null));
        // The order carries each option under the server's field names, for example the fifth
        // luggage box as have_luggage 5 and the change sum as need_surrender.
        run(dispatcher.requestOrder(city().getUrl(), auth.getCode(), auth.getLogin(), auth.getPassword(), session, app.getContact(), false));
        Map<String, String> order = server.ordersOf(auth.getLogin()).get(0);
        assertEquals("1", order.get("child_seat"));
        assertEquals("5 years", order.get("childSeatComment"));
        assertEquals("1", order.get("animal"));
        assertEquals("5", order.get("have_luggage"));
        assertEquals("1000", order.get("need_surrender"));
        assertEquals("acme", order.get("corpn"));
        assertEquals("secret", order.get("corpp"));
        assertEquals("WELCOME", order.get("promo_code"));
    }

    @Test
    public void theTariffDecidesWhichOptionsShow() {
        logIn();
        // Economy: a child seat, an animal, luggage, change and the corporate account; a card
        // payment left from before, with no card loaded, falls back to cash.
        app.getSession().setPaymentType(Session.PaymentType.CreditCard);
        // No cards were requested in this test, which is why the card payment left in the session
        // falls back to cash.
        SetPreferencesActivity economy = open();
        assertTrue(((CompoundButton) economy.findViewById(R.id.switch_cash)).isChecked());
        assertEquals(View.VISIBLE, economy.findViewById(R.id.panel_child).getVisibility());
        assertEquals(View.VISIBLE, economy.findViewById(R.id.panel_luggage).getVisibility());
        assertEquals(View.GONE, economy.findViewById(R.id.panel_no_smoke).getVisibility());
        assertEquals(View.GONE, economy.findViewById(R.id.panel_on_hour).getVisibility());
        assertEquals(View.GONE, economy.findViewById(R.id.switch_terminal).getVisibility());

        // Comfort: no corporate account, so a corporate payment left from before falls back to cash.
        app.getSession().setPaymentType(Session.PaymentType.CorpCard);
        // The city's second tariff is selected by its id before the next screen opens, so that
        // screen shows that tariff's options.
        app.getSession().setTariff(city().getTariff(1).getId(), 1);
        SetPreferencesActivity comfort = open();
        assertEquals(View.GONE, comfort.findViewById(R.id.panel_child).getVisibility());
        assertEquals(View.VISIBLE, comfort.findViewById(R.id.panel_no_smoke).getVisibility());
        assertEquals(View.VISIBLE, comfort.findViewById(R.id.panel_on_hour).getVisibility());
        assertEquals(View.GONE, comfort.findViewById(R.id.switch_corp_card).getVisibility());
        assertTrue(((CompoundButton) comfort.findViewById(R.id.switch_cash)).isChecked());
    }

    @Test
    public void aPromoCodeTheServerDoesNotKnowKeepsTheScreenOpen() {
        logIn();
        run(dispatcher.requestPromoCodes(city().getUrl(), null));
        SetPreferencesActivity screen = open();
        type(screen, R.id.edit_promo, "FREE");
        screen.onBackPressed();
        // Idling the looper lets the promo check finish and its dialog appear.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());
        assertEquals("There is no such promo code.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // The unknown code is not stored, so the next order carries no promo code.
        assertNull(app.getSession().getPromoCode());
    }
}
