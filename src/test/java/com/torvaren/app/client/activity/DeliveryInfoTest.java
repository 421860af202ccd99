/*
 * Tests the delivery form built from the two points of the session's route. The form shows the
 * pickup and drop-off points, formats and checks the recipient's phone, and keeps what was entered
 * for the next opening. A route with only one point cannot open the form at all.
 */
package com.torvaren.app.client.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.torvaren.app.client.data.other.AddressItem;
import com.torvaren.app.client.servicehelper.ServerTestBase;
import com.torvaren.rto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The delivery form of the order that the main screen builds, and its phone rule. */
@RunWith(RobolectricTestRunner.class)
public class DeliveryInfoTest extends ServerTestBase {

    /**
     * Builds the form from the intent made by its own factory, so it reads the route set on the
     * session before the call.
     */
    private FillDeliveryInfoActivity open() {
        return Robolectric.buildActivity(FillDeliveryInfoActivity.class, FillDeliveryInfoActivity.newIntent(app)).setup().get();
    }

    @Test
    public void theRoutesPointsAreShownAndAMaskedPhoneIsKeptForTheNextOpening() {
        logIn();
        // Point 0 is the pickup, with house "7", and point 1 is the drop-off, shown in the
        // drop-off panel.
        app.getSession().setAddressAt(0, new AddressItem(1, "101", "Tverskaya street", "7", null));
        app.getSession().setAddressAt(1, new AddressItem(2, "103", "Bolshoi Theatre"));
        FillDeliveryInfoActivity form = open();
        assertEquals("Bolshoi Theatre", ((TextView) form.findViewById(R.id.dropoff_fields).findViewById(R.id.address_text)).getText().toString());
        assertEquals("7", ((TextView) form.findViewById(R.id.pickup_fields).findViewById(R.id.house_input)).getText().toString());

        EditText phone = form.findViewById(R.id.phone_input);
        // Typed digits are formatted after +7: "91234" shows as "+7 (912) 34". That is too short,
        // so submitting puts the error on the field and the form stays open.
        phone.setText("91234");
        assertEquals("+7 (912) 34", phone.getText().toString());
        form.findViewById(R.id.submit_button).performClick();
        assertFalse(form.isFinishing());
        assertEquals(form.getString(R.string.delivery_destination_phone_error), phone.getError().toString());

        // Digits past ten are dropped: "89123456789012" keeps 8912345678 and shows as "+7 (891)
        // 234-56-78".
        phone.setText("89123456789012");
        assertEquals("+7 (891) 234-56-78", phone.getText().toString());
        ((EditText) form.findViewById(R.id.pickup_fields).findViewById(R.id.apartment_input)).setText("12");
        form.findViewById(R.id.submit_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

        // A second opening shows the phone and apartment saved by the successful submit.
        FillDeliveryInfoActivity again = open();
        assertEquals("+7 (891) 234-56-78", ((EditText) again.findViewById(R.id.phone_input)).getText().toString());
        assertEquals("12", ((TextView) again.findViewById(R.id.pickup_fields).findViewById(R.id.apartment_input)).getText().toString());
    }

    /**
     * With only point 0 set, building or starting the form throws IllegalStateException, which is
     * what the test expects.
     */
    @Test(expected = IllegalStateException.class)
    public void anOrderWithOnePointHasNoDeliveryForm() {
        logIn();
        app.getSession().setAddressAt(0, new AddressItem(1, "101", "Tverskaya street", "7", null));
        open();
    }
}
