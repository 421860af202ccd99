/*
 * Shows a yes/no confirmation whose answers go to the hosting activity as the first or second
 * action of OnBundleActionListener, together with the caller's id and data bundle. The arguments
 * are packed in newInstance and read back in onCreateDialog. setCancelable is not called, so a
 * back press closes the dialog without calling either listener method.
 */
package com.torvaren.app.client.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.torvaren.app.client.listener.OnBundleActionListener;
import com.torvaren.rto.R;

/**
 * Диалоговое окошко подтверждения (да / нет)
 *
 */
public class ConfirmDialog extends android.support.v4.app.DialogFragment {

    /**
     * The id lets one activity tell apart several confirmations that share the same listener; data
     * is passed back unchanged and may be null.
     */
    public static ConfirmDialog newInstance(int id, String title, String message, Bundle data) {
        ConfirmDialog inst = new ConfirmDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("id", id);
        bundle.putString("title", title);
        bundle.putString("message", message);
        bundle.putBundle("data", data);
        inst.setArguments(bundle);
        return inst;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int id = getArguments().getInt("id");
        String title = getArguments().getString("title");
        String message = getArguments().getString("message");
        final Bundle data = getArguments().getBundle("data");
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton(getString(R.string.dialog_yes_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The cast fails with ClassCastException if the activity does not implement
                // OnBundleActionListener.
                OnBundleActionListener listener = (OnBundleActionListener) getActivity();
                // "Yes" maps to onFirstAction.
                listener.onFirstAction(id, data);
            }
        });
        alertDialogBuilder.setNegativeButton(getString(R.string.dialog_no_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                OnBundleActionListener listener = (OnBundleActionListener) getActivity();
                // "No" maps to onSecondAction, with the same id and data as "yes".
                listener.onSecondAction(id, data);
            }
        });
        // теперь диалог
        AlertDialog alertDialog = alertDialogBuilder.create();
        return alertDialog;
    }

}
