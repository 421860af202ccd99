/*
 * Shows an alert with a title, a message and one close button that has no listener. newInstance
 * stores both strings in a Bundle under "title" and "message", and onCreateDialog reads them back
 * by those keys.
 */
package com.torvaren.app.client.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.torvaren.rto.R;

public class MessageDialog extends DialogFragment {

	public static MessageDialog newInstance(final String caption, final String text) {
		MessageDialog f = new MessageDialog();
		Bundle args = new Bundle();
		args.putString("title", caption);
		args.putString("message", text);
		f.setArguments(args);
		return f;
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {

		String title = getArguments().getString("title");
		String message = getArguments().getString("message");
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(getString(R.string.dialog_close_button), null);

		return builder.create();

	}
}
