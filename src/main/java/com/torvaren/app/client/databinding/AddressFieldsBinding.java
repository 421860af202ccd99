/*
 * Looks up the five views of one address block under the given root once, at bind time, and
 * exposes them as final fields.
 */
package com.torvaren.app.client.databinding;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torvaren.rto.R;

/** The views of layout address_fields (one address of the delivery form), bound by hand. */
public final class AddressFieldsBinding {
    public final View root;
    public final TextView addressText;
    public final EditText streetInput;
    public final EditText houseInput;
    public final EditText apartmentInput;
    public final EditText entranceInput;

    /**
     * findViewById searches only below this root, so the same ids can exist in several blocks on
     * one screen without clashing. An id that is absent leaves its field null.
     */
    private AddressFieldsBinding(View root) {
        this.root = root;
        addressText = root.findViewById(R.id.address_text);
        streetInput = root.findViewById(R.id.street_input);
        houseInput = root.findViewById(R.id.house_input);
        apartmentInput = root.findViewById(R.id.apartment_input);
        entranceInput = root.findViewById(R.id.entrance_input);
    }

    public static AddressFieldsBinding bind(View root) {
        return new AddressFieldsBinding(root);
    }
}
