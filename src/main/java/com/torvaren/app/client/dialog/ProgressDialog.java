/*
 * Wraps the platform's non-cancelable progress dialog, which shows the message given to
 * newInstance. show looks up any fragment already registered under the tag before passing the
 * dialog and tag to a. dismissProgress ignores a null dialog, so callers can call it without
 * checking first.
 */
package com.torvaren.app.client.dialog;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

public class ProgressDialog extends DialogFragment {

	public static ProgressDialog showDialog(final FragmentActivity activity, final ProgressDialog dialog, final String tag) {
		FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
		Fragment prev = activity.getFragmentManager().findFragmentByTag(tag);
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		if (dialog != null) {
			dialog.show(activity.getSupportFragmentManager(), tag);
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
		// dismiss it.
		progressDialog.setCancelable(false);

		progressDialog.setOnDismissListener(null);

		return progressDialog;
	}
}
