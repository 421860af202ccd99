/*
 * Exercises the main order screen end to end with Robolectric. A route is filled through results
 * handed back as if from SearchActivity, a price and the confirmation flow post an order that the
 * server then holds, and the drawer, the when dialog, deep links, city detection and the log-off
 * round trip are each checked. The helper open logs in before building OrderMainActivity; pick
 * taps a route row, consumes the search intent it started and feeds an OK result back. Assertions
 * read the panel_elements rows and textView_price after settle().
 */
package com.torvaren.app.client.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.torvaren.app.client.data.other.AddressItem;
import com.torvaren.app.client.data.other.AuthInfo;
import com.torvaren.app.client.data.other.DeepLinksParameters;
import com.torvaren.app.client.data.other.ScheduleState;
import com.torvaren.app.client.dialog.TimeUtils;
import com.torvaren.app.client.dialog.WhenDialogFragment;
import com.torvaren.app.client.servicehelper.ServerTestBase;
import com.torvaren.rto.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

/** The main order screen, its drawer, the when dialog and the confirmation, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends ServerTestBase {

    /**
     * Logs in before building the activity and settles once, so callers get a screen already past
     * its start-up work.
     */
    private OrderMainActivity open(Intent intent) {
        logIn();
        OrderMainActivity main = Robolectric.buildActivity(OrderMainActivity.class, intent).setup().get();
        settle();
        return main;
    }

    /**
     * Route rows are the children of panel_elements in order, so index 0 is the start point.
     */
    private static View row(Activity main, int index) {
        return ((LinearLayout) main.findViewById(R.id.panel_elements)).getChildAt(index);
    }

    /** Taps route point index and returns the object that the search screen picked. */
    private static void pick(Activity main, int index, int type, String id, String name, String house) {
        // The tap starts SearchActivity for a result, so the intent is read from the for-result
        // queue.
        row(main, index).findViewById(R.id.layout_element_clickable).performClick();
        Intent search = shadowOf(main).getNextStartedActivityForResult().intent;
        // Robolectric records a start for a result in the plain started queue as well, so it is
        // drained here; otherwise a later getNextStartedActivity or assertNull in the test would
        // see this search again.
        shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        // The reply carries the tapped row's route_point_id, so the screen knows which point to
        // fill, together with the object's type, id, name and house; a null house is passed as it
        // is.
        shadowOf(main).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("route_point_id", index)
                .putExtra("type_object", type).putExtra("object_id", id).putExtra("object_name", name).putExtra("object_house", house));
        settle();
    }

    private static String text(Activity screen, int id) {
        // Searches the whole window through the decor view, so an id from any part of the screen
        // can be read; the View overload does the same lookup inside one route or drawer row.
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void twoPointsGetThePriceAndTheConfirmedOrderReachesTheServer() {
        OrderMainActivity main = open(new Intent());
        // Before any point is chosen the price field is empty.
        assertEquals("", text(main, R.id.textView_price));
        // One point is no order yet: no price, and the order button opens nothing.
        pick(main, 0, 1, "101", "Tverskaya street", "7");
        main.findViewById(R.id.button_order).performClick();
        // Null means the order button started nothing, which holds only because pick already
        // drained the search intent.
        assertNull(shadowOf(main).getNextStartedActivity());

        pick(main, 1, 2, "103", "Bolshoi Theatre", null);
        // With both points the price arrives as 400 in textView_price and its currency in
        // textView_money separately; the confirmation screen later shows them joined with a space.
        assertEquals("400", text(main, R.id.textView_price));
        assertEquals("rub", text(main, R.id.textView_money));

        main.findViewById(R.id.button_order).performClick();
        // The confirmation screen is started for a result; as in pick, the plain queue is drained
        // so the next getNextStartedActivity sees the orders screen instead.
        Intent confirm = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).getNextStartedActivity();
        // Robolectric only records started activities, so the confirmation screen is built by hand
        // from the captured intent.
        ConfirmOrderActivity screen = Robolectric.buildActivity(ConfirmOrderActivity.class, confirm).setup().get();
        assertEquals("Economy", text(screen, R.id.text_tariff));
        assertEquals("400 rub", text(screen, R.id.text_price));
        screen.findViewById(R.id.button_confirm).performClick();
        settle();
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("put_order_ok", false));
        // The server keeps orders per phone; the first one holds the start as street, comma and
        // house.
        Map<String, String> order = server.ordersOf("79001234567").get(0);
        assertEquals("Tverskaya street, 7", order.get("from"));
        assertEquals("Bolshoi Theatre", order.get("to"));

        // Only once the confirmation's result is handed back does the main screen open the orders
        // list with from_confirm set and clear the route.
        shadowOf(main).receiveResult(confirm, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        Intent orders = shadowOf(main).getNextStartedActivity();
        assertEquals(OrdersStateActivity_v2.class.getName(), orders.getComponent().getClassName());
        assertTrue(orders.getBooleanExtra("from_confirm", false));
        // The route is empty again for the next order.
        assertEquals("", text(row(main, 0), R.id.text_point));
    }

    @Test
    public void aDeepLinkFillsTheRouteAndPointsMoveWithinTheirLimits() {
        // The deep link names its city and carries both points, so the screen fills the route and
        // asks a price without any search.
        Intent link = new Intent().putExtra("external_city", "msk").putExtra("is_deep_links", true).putExtra("deep_links_parameters",
                new DeepLinksParameters("101", "Tverskaya street", "7", null, "103", "Bolshoi Theatre", null, null, "site"));
        OrderMainActivity main = open(link);
        // The deep-linked start text ends with a space after the house number, and the expected
        // string must keep it.
        assertEquals("Tverskaya street, 7 ", text(row(main, 0), R.id.text_point));
        assertEquals("Bolshoi Theatre", text(row(main, 1), R.id.text_point));
        assertEquals("400", text(main, R.id.textView_price));

        // panel_add appends a third row, which pick then fills at index 2; the extra point raises
        // the price from 400 to 500.
        main.findViewById(R.id.panel_add).performClick();
        pick(main, 2, 2, "102", "Arbat street", null);
        assertEquals("500", text(main, R.id.textView_price));
        // The second point goes down past the third; the first point never moves.
        row(main, 1).findViewById(R.id.panel_move_down).performClick();
        // Trace: the rows start as Tverskaya, Bolshoi, Arbat; down on row 1 swaps it with row 2,
        // giving Tverskaya, Arbat, Bolshoi; up on the new row 1 would swap with the start, which
        // is refused, so that order stays.
        row(main, 1).findViewById(R.id.panel_move_up).performClick();
        settle();
        assertEquals("Arbat street", text(row(main, 1), R.id.text_point));
        assertEquals("Bolshoi Theatre", text(row(main, 2), R.id.text_point));
        // Removing the start clears it rather than dropping its row, and leaves no price.
        main.onHourChanged(0);
        settle();
        assertEquals(3, ((LinearLayout) main.findViewById(R.id.panel_elements)).getChildCount());
        assertEquals("", text(row(main, 0), R.id.text_point));
        assertEquals("", text(main, R.id.textView_price));
    }

    @Test
    public void aPriceErrorIsShownWithTheServersText() {
        OrderMainActivity main = open(new Intent());
        // The tariff is changed after open, so the price asked once both points are picked uses
        // the tariff id that the server answers with No such tariff.
        app.getSession().setTariff(99, 0);
        pick(main, 0, 1, "101", "Tverskaya street", "7");
        pick(main, 1, 2, "103", "Bolshoi Theatre", null);
        assertEquals("No price", text(main, R.id.textView_price));
        assertEquals(View.VISIBLE, main.findViewById(R.id.panel_price_info_error).getVisibility());
        // The price field shows only a fixed label; the server's own text is read back from the
        // session after the info button is tapped.
        main.findViewById(R.id.button_price_info_error).performClick();
        settle();
        assertEquals("No such tariff", app.getSession().getPriceError());
    }

    @Test
    public void aLaterTimeIsChosenInTheWhenDialog() {
        OrderMainActivity main = open(new Intent());
        // Tapping the when layout shows WhenDialogFragment under the tag set_time_dialog, which is
        // how the test reaches its views.
        main.findViewById(R.id.layout_when).performClick();
        settle();
        WhenDialogFragment dialog = (WhenDialogFragment) main.getSupportFragmentManager().findFragmentByTag("set_time_dialog");
        View view = dialog.getView();
        ((CheckBox) view.findViewById(R.id.checkBox_now)).setChecked(false);
        NumberPicker when = view.findViewById(R.id.numberPicker_when);
        // Without a tariff's limit the days are today and tomorrow only.
        assertEquals(2, when.getMaxValue());
        when.setValue(2);
        // NumberPicker.setValue does not notify the change listener, so the listener is invoked by
        // hand with the old value 1 and the new value 2.
        shadowOf(when).getOnValueChangeListener().onValueChange(when, 1, 2);
        view.findViewById(R.id.button_ok).performClick();
        settle();

        ScheduleState state = app.getSession().getWhen();
        assertFalse(state.isNow());
        // Value 2 is the top of the picker's range and gives tomorrow; the last assert shows that
        // isTomorrow does not also accept the current time, so this check means something.
        assertTrue(TimeUtils.isTomorrow(state.getDate().getTime()));
        assertEquals(View.VISIBLE, main.findViewById(R.id.panel_when_set).getVisibility());
        assertEquals("Tomorrow", text(main, R.id.text_when));
        assertFalse(TimeUtils.isTomorrow(Calendar.getInstance().getTimeInMillis()));
    }

    @Test
    public void aDayFurtherAheadKeepsItsDayInTheWhenDialog() {
        OrderMainActivity main = open(new Intent());
        // Three days plus a minute ahead; only the calendar day, formatted as yyyyMMdd, is
        // compared, so the exact time the dialog keeps does not matter.
        Date target = new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(3) + TimeUnit.MINUTES.toMillis(1));
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        // opened on that day, and opened in the now mode with the box then unchecked
        for (boolean now : new boolean[] {false, true}) {
            ScheduleState state = new ScheduleState();
            state.setDate(target);
            state.setNow(now);
            // Each pass shows a fresh dialog under the tag when, built from the prepared state, so
            // both ways into the dialog, scheduled and now, are covered.
            WhenDialogFragment.newInstance(state, 7 * 24, 0).show(main.getSupportFragmentManager(), "when");
            settle();
            View view = ((WhenDialogFragment) main.getSupportFragmentManager().findFragmentByTag("when")).getView();
            if (now)
                ((CheckBox) view.findViewById(R.id.checkBox_now)).setChecked(false);
            view.findViewById(R.id.button_ok).performClick();
            settle();
            // Both passes must save the target's day in the session's when state.
            assertEquals(day.format(target), day.format(app.getSession().getWhen().getDate()));
        }
    }

    @Test
    public void aHistoryOrdersMenuTakesTheWayBackAndDeletesIt() {
        AuthInfo auth = logIn();
        app.getSession().setAddressAt(0, new AddressItem(1, "101", "Tverskaya street", "7", null));
        app.getSession().setAddressAt(1, new AddressItem(2, "103", "Bolshoi Theatre"));
        // An order placed and then cancelled gives one history entry running from the first
        // address to the theatre.
        run(dispatcher.requestOrder(city().getUrl(), auth.getCode(), auth.getLogin(), auth.getPassword(), app.getSession(), null, false));
        run(dispatcher.requestOrdersState(city().getUrl(), auth.getCode(), auth.getLogin(), auth.getPassword()));
        run(dispatcher.cancelOrder(city().getUrl(), auth.getCode(), auth.getLogin(), auth.getPassword(), app.getOrdersState().getOrders().get(0).getOrderId()));
        // The session points are cleared so the screen opens with an empty route and any point
        // shown comes from the history menu.
        app.getSession().clearPoint(0);
        app.getSession().clearPoint(1);
        // Built directly rather than through open, because logIn already ran above.
        OrderMainActivity main = Robolectric.buildActivity(OrderMainActivity.class).setup().get();
        settle();

        ListView drawer = main.findViewById(R.id.navigation_drawer);
        // Drawer row 7 is built off-screen with getView; its button_menu shows a popup, which
        // ShadowPopupMenu returns as the latest one.
        View order = drawer.getAdapter().getView(7, null, drawer);
        order.findViewById(R.id.button_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The listener is called directly with the menu item; repeating back puts the order's
        // destination in as the new start, so row 0 shows the theatre and the price comes back as
        // 400.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_repeate_back));
        settle();
        assertEquals("Bolshoi Theatre", text(row(main, 0), R.id.text_point));
        assertEquals("400", text(main, R.id.textView_price));

        // The same row view serves the second menu; its delete item empties the history, checked
        // after two settle calls.
        order.findViewById(R.id.button_menu).performClick();
        menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_delete));
        settle();
        settle();
        assertTrue(app.getHistory().isEmpty());
    }

    @Test
    public void theDrawersRowsOpenWhatTheyName() {
        OrderMainActivity main = open(new Intent());
        ListView drawer = main.findViewById(R.id.navigation_drawer);
        // Drawer positions as this city lays them out: 2 opens the profile, 4 dials the service, 5
        // the cards and 6 the history for a result.
        shadowOf(drawer).performItemClick(2);
        assertEquals(ProfileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(drawer).performItemClick(4);
        Intent call = shadowOf(main).getNextStartedActivity();
        // ACTION_DIAL only fills the dialer and needs no call permission, unlike ACTION_CALL in
        // the order detail screen.
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:74950000000", call.getDataString());
        // Moscow's tariffs take cards, so the cards row comes before the history.
        shadowOf(drawer).performItemClick(5);
        assertEquals(CardsManagementActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(drawer).performItemClick(6);
        assertEquals(HistoryActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // Choosing another city changes both the action bar title and drawer row 0, which the
        // adapter builds anew for that city.
        main.onCityChosen("spb");
        settle();
        assertEquals("Saint Petersburg", main.getActionBar().getTitle());
        assertEquals("Saint Petersburg", ((TextView) drawer.getAdapter().getView(0, null, drawer).findViewById(R.id.text_action)).getText());

        // The rebranding panel starts LandingWebActivity with a url extra; built from that intent,
        // the page shows the same url in text_url.
        main.findViewById(R.id.panel_rebranding_all).performClick();
        Intent promo = shadowOf(main).getNextStartedActivity();
        LandingWebActivity page = Robolectric.buildActivity(LandingWebActivity.class, promo).setup().get();
        assertEquals(promo.getStringExtra("url"), text(page, R.id.text_url));
    }

    @Test
    public void loggingOffInTheProfileStartsTheAppAgainOnTheLogIn() {
        OrderMainActivity main = open(new Intent());
        shadowOf((ListView) main.findViewById(R.id.navigation_drawer)).performItemClick(2);
        // Drawer row 2 starts ProfileActivity for a result, so its result can be fed back to the
        // main screen.
        Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, opened).setup().get();
        profile.onFirstAction(1, null); // Yes to the log-off question
        // Passing the profile's result back makes the main screen finish and start SplashActivity,
        // whose intent is then the next started activity.
        shadowOf(main).receiveResult(opened, shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
        assertTrue(main.isFinishing());

        // With this preference set to false the splash screen's next start is expected to be
        // AuthActivity, the log-off having removed the stored login.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("is_need_show_permissions_explanation_v0", false).commit();
        SplashActivity start = Robolectric.buildActivity(SplashActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(AuthActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFixNearTheSecondCityOffersItWithTheDetectionPanel() {
        // Auth is saved and the cities requested directly, without logIn, before the screen is
        // built with a detected location.
        app.saveAuthInfo(null, "79001234567", "1234");
        run(dispatcher.requestCities(true));
        OrderMainActivity main = Robolectric.buildActivity(OrderMainActivity.class, new Intent().putExtra("is_detected_location", true)
                .putExtra("detected_lat", 59.93).putExtra("detected_lon", 30.33)).setup().get();
        settle();
        // The detected coordinates lie near the second city, so choose_city_dialog opens with that
        // city selected in its spinner and the detection panel visible.
        View dialog = main.getSupportFragmentManager().findFragmentByTag("choose_city_dialog").getView();
        assertEquals("Saint Petersburg", ((Spinner) dialog.findViewById(R.id.spinner_dialog_city)).getSelectedItem().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.panel_detection).getVisibility());
    }
}
