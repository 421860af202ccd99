/*
 * Drives three list screens in Robolectric after logging in through ServerTestBase. Picking an
 * airport returns its name and id as the activity result. A history built by placing, querying and
 * cancelling an order is shown and then deleted through a confirmation dialog. A corporate balance
 * request lists accounts for good credentials and shows the server's error text for bad ones. Each
 * test builds its activity only after the data it reads has been requested, and calls settle()
 * after each click before asserting.
 */
package com.torvaren.app.client.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torvaren.app.client.data.other.AddressItem;
import com.torvaren.app.client.data.other.AuthInfo;
import com.torvaren.app.client.servicehelper.ServerTestBase;
import com.torvaren.rto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Airports and stations, the history and the corporate balance, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ListScreensTest extends ServerTestBase {

    @Test
    public void anAirportIsPickedForTheRoute() {
        // logIn runs before the activity is built, and the count of five rows below is what the
        // logged-in city's data is expected to give.
        logIn();
        AirportsAndStationsActivity screen = Robolectric.buildActivity(AirportsAndStationsActivity.class).setup().get();
        settle();
        ListView list = screen.findViewById(R.id.listView_stations);
        // Airports under their title, then stations under theirs.
        assertEquals(5, list.getAdapter().getCount());
        // Row 1 is the first entry under the airports' title at row 0; the tap is expected to set
        // an OK result that carries the object's name and id as extras.
        shadowOf(list).performItemClick(1);
        Intent picked = shadowOf(screen).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("Sheremetyevo airport", picked.getStringExtra("object_name"));
        assertEquals("301", picked.getStringExtra("object_id"));
    }

    @Test
    public void historyIsListedAndDeleted() {
        AuthInfo auth = logIn();
        // An order needs a start point, so address 0 of the session is set before the request.
        app.getSession().setAddressAt(0, new AddressItem(1, "101", "Tverskaya street", "7", null));
        run(dispatcher.requestOrder(city().getUrl(), auth.getCode(), auth.getLogin(), auth.getPassword(), app.getSession(), null, false));
        run(dispatcher.requestOrdersState(city().getUrl(), auth.getCode(), auth.getLogin(), auth.getPassword()));
        // The cancel takes the id of the first order in the state that requestOrdersState just
        // fetched, so both earlier runs must come first; the history loaded next then holds this
        // one order.
        run(dispatcher.cancelOrder(city().getUrl(), auth.getCode(), auth.getLogin(), auth.getPassword(), app.getOrdersState().getOrders().get(0).getOrderId()));
        // The screen shows the history that the drawer loaded.
        run(dispatcher.requestHistory(city().getUrl(), auth.getCode(), auth.getLogin(), auth.getPassword(), true));

        HistoryActivity screen = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        settle();
        ListView list = screen.findViewById(R.id.listView_history);
        assertEquals(1, list.getAdapter().getCount());
        // getView with no recycled view builds row 0 on its own, so its children can be read and
        // clicked without laying out the list.
        ViewGroup row = (ViewGroup) list.getAdapter().getView(0, null, list);
        assertTrue(((TextView) row.findViewById(R.id.text_point)).getText().toString().contains("Tverskaya street"));

        // The remove icon asks first; the deletion is confirmed through the positive button of the
        // latest dialog.
        row.findViewById(R.id.image_remove).performClick();
        settle();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(app.getHistory().isEmpty());
        // The adapter held from before now reports zero rows, so the list is updated in place
        // rather than replaced.
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void corporateBalanceShowsTheAccountsOrTheError() {
        logIn();
        CorpBalanceActivity screen = Robolectric.buildActivity(CorpBalanceActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.editText_corp_login)).setText("acme");
        ((EditText) screen.findViewById(R.id.editText_corp_password)).setText("secret");
        // With the first credentials the server answers with two accounts, each inflated as one
        // child of the balances layout; only the first child's value is checked.
        screen.findViewById(R.id.button_request).performClick();
        settle();
        ViewGroup balances = screen.findViewById(R.id.layout_balances);
        assertEquals(2, balances.getChildCount());
        assertEquals("15000", ((TextView) balances.getChildAt(0).findViewById(R.id.text_value)).getText().toString());

        ((EditText) screen.findViewById(R.id.editText_corp_password)).setText("bad");
        // The second request keeps the login and changes the password; its failure is read as the
        // message of the latest dialog.
        screen.findViewById(R.id.button_request).performClick();
        settle();
        assertEquals("Wrong corporate login or password",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }
}
