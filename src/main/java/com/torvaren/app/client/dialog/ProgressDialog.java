/*
 * Wraps the platform's non-cancelable progress dialog, which shows the message given to
 * newInstance. showDialog removes any fragment already registered under the tag in the transaction
 * that shows the dialog. dismissDialog ignores a null dialog, so callers can call it without
 * checking first.
 */
package com.torvaren.app.client.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

public class ProgressDialog extends DialogFragment {

	public static ProgressDialog showDialog(final FragmentActivity activity, final ProgressDialog dialog, final String tag) {
		FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
		Fragment prev = activity.getSupportFragmentManager().findFragmentByTag(tag);
		if (prev != null) {
			ft.remove(prev);
		}
		if (dialog != null) {
			// Commits the removal of the previous dialog together with the new one.
			dialog.show(ft, tag);
		}
		return dialog;
	}

	public static void dismissDialog(final ProgressDialog progressDialog) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	public static ProgressDialog newInstance(final String message) {
		ProgressDialog f = new ProgressDialog();
		Bundle args = new Bundle();
		args.putString("message", message);
		f.setArguments(args);
		return f;
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {

		FragmentActivity activity = getActivity();
		String message = getArguments().getString("message");
		android.app.ProgressDialog progressDialog = new android.app.ProgressDialog(activity);
		progressDialog.setMessage(message);
		// Not cancelable, so the back key and touches outside do not close it; only code can
		// dismiss it. The fragment's own flag is set too, since it is applied to the dialog later.
		progressDialog.setCancelable(false);
		setCancelable(false);

		progressDialog.setOnDismissListener(null);

		return progressDialog;
	}
}
