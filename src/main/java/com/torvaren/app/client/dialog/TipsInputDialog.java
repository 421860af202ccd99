/*
 * Asks for a tip amount and passes the typed text to the hosting activity, which must implement
 * TipsInputListener. OK is enabled only while the field parses as an integer from 5 to 3000
 * inclusive. The same check runs once when the view is built and again on every text change.
 */
package com.torvaren.app.client.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.torvaren.rto.R;

public class TipsInputDialog extends DialogFragment {

	private EditText sumField;

	public static interface TipsInputListener {
		public void onSumEntered(String sum);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_dialog_input_tips, container);
		sumField = (EditText) v.findViewById(R.id.editText_sum);

		getDialog().setTitle(getString(R.string.dialog_input_tips_title_01));

		final Button okButton = (Button) v.findViewById(R.id.button_ok);

		sumField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// OK is disabled first, so empty, non-numeric or too-large input such as
				// 4000000000 leaves it off; "4" keeps it off, while "5" or "3000" turns it on.
				okButton.setEnabled(false);
				String text = sumField.getText().toString();
				if (TextUtils.isEmpty(text))
					return;
				try {
					int sum = Integer.parseInt(text);
					if (sum >= 5 && sum <= 3000)
						okButton.setEnabled(true);
				} catch (NumberFormatException e) {
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TipsInputListener listener = (TipsInputListener) getActivity();
				// The raw text is passed on unparsed; only the enablement check above ensures it
				// holds a number in range.
				listener.onSumEntered(sumField.getText().toString());
				dismiss();
			}
		});

		// Applies the same range check to any text already in the field when the view is created.
		okButton.setEnabled(false);
		String text = sumField.getText().toString();
		if (!TextUtils.isEmpty(text)) {
			try {
				int sum = Integer.parseInt(text);
				if (sum >= 5 && sum <= 3000)
					okButton.setEnabled(true);
			} catch (NumberFormatException e) {
			}
		}

		v.findViewById(R.id.button_cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		return v;
	}
}
