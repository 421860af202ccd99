/*
 * Collects pickup and drop-off address details and an optional contact phone, then stores them as
 * an Order on the OrderInfo held by the application component. onCreate prefills the form from the
 * first two route stops and from any saved order, then attaches the phone mask. On submit,
 * validatePhone must pass before both address blocks are read through buildAddress. The result
 * reaches the caller by changing the shared OrderInfo and setting RESULT_OK; going back with the
 * home button sets RESULT_CANCELED and leaves that object as it was.
 */
package com.torvaren.app.client.activity;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import com.torvaren.app.client.base.BaseActivity;
import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.app.client.data.model.Address;
import com.torvaren.app.client.data.model.Order;
import com.torvaren.app.client.data.model.OrderInfo;
import com.torvaren.app.client.data.model.RouteStop;
import com.torvaren.app.client.databinding.AddressFieldsBinding;
import com.torvaren.app.client.databinding.DeliveryInfoBinding;
import com.torvaren.app.client.util.ViewUtils;
import com.torvaren.rto.R;

import ru.tinkoff.decoro.MaskImpl;
import ru.tinkoff.decoro.slots.PredefinedSlots;
import ru.tinkoff.decoro.watchers.MaskFormatWatcher;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class FillDeliveryInfoActivity extends BaseActivity {

    private DeliveryInfoBinding binding;
    /**
     * Matches exactly the text the mask produces, for example "+7 (912) 345-67-89"; any other
     * spacing, bracket or hyphen placement fails.
     */
    private Pattern phonePattern = Pattern.compile("\\+7 \\([0-9]{3}\\) [0-9]{3}-[0-9]{2}-[0-9]{2}");
    /**
     * Formats typed digits into the Russian phone layout; it is attached in onCreate and taken off
     * and put back when validatePhone clears a near-empty field.
     */
    private final MaskFormatWatcher inputHelper = new MaskFormatWatcher(MaskImpl.createTerminated(PredefinedSlots.RUS_PHONE_NUMBER));


    public static Intent newIntent(Context context) {
        return new Intent(context, FillDeliveryInfoActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RutaxiOnlineApplication.getComponent().inject(this);
        binding = DeliveryInfoBinding.inflate(getLayoutInflater());

        setContentView(binding.getRoot());

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.delivery_toolbar_title);
        }

        binding.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitOrder();
            }
        });

        // Throws IllegalStateException when the shared OrderInfo has fewer than two route stops,
        // so this screen cannot open without a route.
        fillFromOrderInfo(getOrderInfo());
        inputHelper.installOn(binding.phoneInput);

        // Проверка поля телефона
        binding.phoneInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The boolean result is ignored here; only the error that validatePhone sets or
                // clears is shown.
                if (!hasFocus) {
                    validatePhone();
                }
            }
        });

        ViewUtils.applyInsets(binding.getRoot());

        // Give the drop-off field a distinct id and move focus to it from the pickup fields
        binding.dropoffFields.streetInput.setId(R.id.to_apartment_view);
        binding.pickupFields.apartmentInput.setNextFocusDownId(binding.dropoffFields.streetInput.getId());

    }

    /**
     * Returns true for a valid or effectively empty phone, and false with an error on the field
     * for a partial number; submitOrder stops on false.
     */
    private boolean validatePhone() {
        // Fewer than five trimmed characters, such as the bare "+7 (" prefix, counts as no phone:
        // the field is emptied, its error is cleared and the mask is attached again.
        if (binding.phoneInput.getText().toString().trim().length() < 5) {
            inputHelper.removeFromTextView();
            binding.phoneInput.setText("");
            binding.phoneInput.setError(null);
            inputHelper.installOn(binding.phoneInput);
            return true;
        }

        // For example, "+7 (912) 34" is long enough to pass the check above but fails here, so the
        // error is shown.
        if (!phonePattern.matcher(binding.phoneInput.getText().toString().trim()).matches()) {

            String errorString = getString(R.string.delivery_destination_phone_error);
            binding.phoneInput.setError(errorString);
            return false;
        }

        binding.phoneInput.setError(null);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The shared OrderInfo is not touched, so the caller keeps any order saved earlier.
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void submitOrder() {
        // On failure the screen stays open with the phone error visible.
        if (!validatePhone())
            return;
        Address pickup = buildAddress(binding.pickupFields);
        Address dropoff = buildAddress(binding.dropoffFields);
        // The phone text is stored as the order's comment, and fillFromOrderInfo writes that
        // comment back into the phone field on the next visit.
        String comment = binding.phoneInput.getText().toString().trim();

        Order order = Order.builder()
                .setPickup(pickup).setDropoff(dropoff).setComment(comment).build();

        // The caller reads the result from this shared OrderInfo, because the intent carries no
        // extras.
        getOrderInfo().setOrder(order);

        setResult(RESULT_OK);
        finish();
    }

    private Address buildAddress(AddressFieldsBinding addressFields) {
        return Address.builder().setStreet(addressFields.streetInput.getText().toString().trim())
                .setHouse(addressFields.houseInput.getText().toString().trim())
                .setApartment(addressFields.apartmentInput.getText().toString().trim())
                .setEntrance(addressFields.entranceInput.getText().toString().trim())
                .build();
    }

    private void fillFromOrderInfo(OrderInfo orderInfo) {
        ArrayList<RouteStop> stops = orderInfo.getRouteStops();
        if (stops.size() < 2)
            throw new IllegalStateException("OrderInfo has not enough data to create order");

        // Only the first two stops are used; any further stops are ignored by this form.
        RouteStop pickup = stops.get(0);
        RouteStop dropoff = stops.get(1);

        fillAddressView(pickup, binding.pickupFields);
        fillAddressView(dropoff, binding.dropoffFields);

        // Without a saved order, only the route text and house fields are prefilled and the other
        // inputs stay empty.
        Order order = orderInfo.getOrder();
        if (order == null) {
            return;
        }

        fillAddressFields(order.getPickup(), binding.pickupFields);
        fillAddressFields(order.getDropoff(), binding.dropoffFields);
        binding.phoneInput.setText(order.getComment());
    }

    private void fillAddressView(RouteStop stop, AddressFieldsBinding addressFields) {
        addressFields.addressText.setText(stop.getAddressText(this, false));
        // The house field is first filled from the stop's house and is replaced only by a
        // non-empty saved house.
        addressFields.houseInput.setText(stop.getHouse());
    }

    private void fillAddressFields(Address address, AddressFieldsBinding addressFields) {
        // Street, apartment and entrance always take the saved values, even empty ones, unlike the
        // house field.
        addressFields.streetInput.setText(address.getStreet());

        String house = address.getHouse();
        if (!TextUtils.isEmpty(house)) {
            addressFields.houseInput.setText(house);
        }

        addressFields.apartmentInput.setText(address.getApartment());
        addressFields.entranceInput.setText(address.getEntrance());
    }

    /**
     * Both onCreate and submitOrder go through the component, so they read and write the same
     * OrderInfo object.
     */
    private OrderInfo getOrderInfo() {
        return RutaxiOnlineApplication.getComponent().getOrderInfo();
    }

}
