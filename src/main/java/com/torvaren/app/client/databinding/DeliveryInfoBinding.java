package com.torvaren.app.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.torvaren.rto.R;

/** The views of layout delivery_info (the delivery form), bound by hand. */
public final class DeliveryInfoBinding {
    private final View root;
    public final AddressFieldsBinding pickupFields;
    public final AddressFieldsBinding dropoffFields;
    public final EditText phoneInput;
    public final Button submitButton;

    private DeliveryInfoBinding(View root) {
        this.root = root;
        // The pickup and dropoff blocks share the same field ids, so each binding is scoped to its
        // own container view, which keeps the two sets apart.
        pickupFields = AddressFieldsBinding.bind(root.findViewById(R.id.pickup_fields));
        dropoffFields = AddressFieldsBinding.bind(root.findViewById(R.id.dropoff_fields));
        phoneInput = root.findViewById(R.id.phone_input);
        submitButton = root.findViewById(R.id.submit_button);
    }

    public static DeliveryInfoBinding inflate(LayoutInflater inflater) {
        // A null parent with attachToRoot false returns the inflated root unattached, so whoever
        // calls this must place getRoot() on screen.
        return new DeliveryInfoBinding(inflater.inflate(R.layout.delivery_info, null, false));
    }

    public View getRoot() {
        return root;
    }
}
