/*
 * Tests the active orders list and one order's detail screen against an account that the server
 * holds with two orders, one on its way and one done. openList logs that account in, loads the
 * cities, selects the city and builds the list. openRow taps a row and builds the detail activity
 * from the intent the tap started; confirm accepts the latest dialog; order looks one order up by
 * id among the server's records. Tests act on the detail screen and then check both its views and
 * the fields the server stored.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.torvaren.app.client.servicehelper.ServerTestBase;
import com.torvaren.rto.R;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The active orders, one order's screen and its actions, and the feedback, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class OrderScreensTest extends ServerTestBase {

    /**
     * The phone of the account with two orders; order() and the card request use it to reach that
     * account's data.
     */
    private static final String PHONE = "79007654321";

    /** Logs in the server's account with two orders (501 on its way, 502 done) and opens the list. */
    private OrdersStateActivity_v2 openList() {
        app.saveAuthInfo(null, PHONE, "4321");
        run(dispatcher.requestCities(true));
        app.selectCity("msk");
        OrdersStateActivity_v2 list = Robolectric.buildActivity(OrdersStateActivity_v2.class).setup().get();
        // Main looper time is moved 200 ms ahead before settling, so work the list posts with a
        // delay of up to that long also runs before rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        settle();
        return list;
    }

    /** Opens the order of the list's row as the row's tap does. */
    private OrderStateDetailOsmActivity openRow(OrdersStateActivity_v2 list, int row) {
        // The row tap starts the detail screen; Robolectric only records it, so the activity is
        // built from the recorded intent.
        shadowOf((ListView) list.findViewById(R.id.list_orders)).performItemClick(row);
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(OrderStateDetailOsmActivity.class.getName(), detail.getComponent().getClassName());
        return Robolectric.buildActivity(OrderStateDetailOsmActivity.class, detail).setup().get();
    }

    private static void confirm() {
        // Settles first so the dialog exists, then accepts it and settles again for the work it
        // starts.
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    private Map<String, String> order(String id) {
        for (Map<String, String> order : server.ordersOf(PHONE))
            if (order.get("id").equals(id))
                return order;
        // Null when the server holds no order with that id; a caller then fails on get.
        return null;
    }

    private static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void twoOrdersAreListedAndOneOpensWithItsAddressesPriceAndState() {
        OrdersStateActivity_v2 list = openList();
        ListView rows = list.findViewById(R.id.list_orders);
        assertEquals(2, rows.getAdapter().getCount());
        // getView builds row 0 without layout; its price shows the amount and currency joined.
        assertEquals("400 rub", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.text_price)).getText().toString());

        OrderStateDetailOsmActivity detail = openRow(list, 0);
        assertEquals("Tverskaya street, 7", ((TextView) detail.findViewById(R.id.text_from)).getText().toString());
        assertEquals("Bolshoi Theatre", ((TextView) detail.findViewById(R.id.text_to)).getText().toString());
        assertEquals("400 rub", ((TextView) detail.findViewById(R.id.text_price)).getText().toString());
        assertEquals("The car is on its way", ((TextView) detail.findViewById(R.id.text_state)).getText().toString());
    }

    @Test
    public void eachStateShowsItsButtons() {
        OrdersStateActivity_v2 list = openList();
        // A car on its way: call, cancel and my location; nothing to pay yet.
        OrderStateDetailOsmActivity coming = openRow(list, 0);
        // Row 0 is the order on its way and row 1 the done one.
        assertTrue(shown(coming, R.id.button_call_driver) && shown(coming, R.id.button_cancel_order)
                && shown(coming, R.id.panel_send_my_location));
        assertFalse(shown(coming, R.id.panel_pay));
        // Done: the driver can still be called, paid by card and tipped; no cancel, no location.
        OrderStateDetailOsmActivity done = openRow(list, 1);
        assertTrue(shown(done, R.id.button_call_driver) && shown(done, R.id.button_card_pay) && shown(done, R.id.button_send_tips));
        assertFalse(shown(done, R.id.button_cancel_order) || shown(done, R.id.panel_send_my_location));
    }

    @Test
    public void anOrderOnItsWayIsCalledSentMyLocationAndCancelled() {
        OrderStateDetailOsmActivity detail = openRow(openList(), 0);
        // Asked for the first time, the call permission is requested; granted, the driver is called.
        detail.findViewById(R.id.button_call_driver).performClick();
        confirm();
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(detail).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        detail.findViewById(R.id.button_call_driver).performClick();
        confirm();
        Intent call = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:79160000001", call.getDataString());

        detail.findViewById(R.id.button_send_my_location).performClick();
        // The map screen opens in send_my_location mode; its reply gives the coordinates as
        // strings, and the server stores the latitude as lat2 on order 501.
        Intent map = shadowOf(detail).getNextStartedActivity();
        assertEquals("send_my_location", map.getStringExtra("mode"));
        shadowOf(detail).receiveResult(map, Activity.RESULT_OK, new Intent().putExtra("location_lat", "55.76").putExtra("location_lon", "37.61"));
        settle();
        assertEquals("55.76", order("501").get("lat2"));
        assertEquals("Your location is sent to the driver", ShadowToast.getTextOfLatestToast());

        // The order leaves the cached state at a refresh: the call does nothing, the cancel still goes.
        app.getOrdersState().getOrders().clear();
        // Five seconds of looper time let the screen's refresh read the emptied cache before the
        // buttons are tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        detail.findViewById(R.id.button_call_driver).performClick();
        detail.findViewById(R.id.button_cancel_order).performClick();
        // idle lets the cancel dialog appear before its positive button is taken.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("The order is cancelled", ShadowToast.getTextOfLatestToast());
        // The fresh state shows it cancelled, with nothing left to do on it.
        settle();
        assertEquals("Cancelled", ((TextView) detail.findViewById(R.id.text_state)).getText().toString());
        assertFalse(shown(detail, R.id.button_cancel_order) || shown(detail, R.id.button_call_driver)
                || shown(detail, R.id.panel_send_my_location));
    }

    @Test
    public void aDoneOrderIsPaidTippedWithinTheLimitsAndRated() {
        OrdersStateActivity_v2 list = openList();
        // The cards are fetched before the detail screen is built, ahead of the card payment
        // below.
        run(dispatcher.getCards(city().getUrl(), app.getAuthInfo().getCode(), PHONE, "4321"));
        OrderStateDetailOsmActivity detail = openRow(list, 1);
        detail.findViewById(R.id.button_card_pay).performClick();
        confirm();
        assertEquals("1", order("502").get("pay"));

        detail.findViewById(R.id.button_send_tips).performClick();
        settle();
        android.app.Dialog tips = ShadowDialog.getLatestDialog();
        EditText sum = tips.findViewById(R.id.editText_sum);
        Button ok = tips.findViewById(R.id.button_ok);
        // 4 and 3001 sit just outside the accepted range, x is not a number, and 5 is accepted at
        // the low edge; 3000 itself is not checked.
        for (String refused : new String[] {"4", "3001", "x"}) {
            sum.setText(refused);
            assertFalse(refused, ok.isEnabled());
        }
        sum.setText("5");
        assertTrue(ok.isEnabled());
        sum.setText("150");
        ok.performClick();
        settle();
        assertEquals("150", order("502").get("tips_sum"));

        // Feedback is reached through a menu item; FeedbackActivity is built from the intent it
        // starts, and sending stores the rating and comment on order 502 and finishes that screen.
        shadowOf(detail).clickMenuItem(R.id.action_feedback);
        Intent feedback = shadowOf(detail).getNextStartedActivity();
        FeedbackActivity rate = Robolectric.buildActivity(FeedbackActivity.class, feedback).setup().get();
        ((RatingBar) rate.findViewById(R.id.rating_bar)).setRating(4);
        ((EditText) rate.findViewById(R.id.edit_comment)).setText("Fine");
        rate.findViewById(R.id.button_send).performClick();
        settle();
        assertEquals("4", order("502").get("rating"));
        assertEquals("Fine", order("502").get("comment"));
        assertTrue(rate.isFinishing());
    }
}
