/*
 * Shows a non-cancelable alert with retry and cancel buttons, plus a call button when the app may
 * place calls. newInstance packs the caller's id, texts, phone and data bundle into fragment
 * arguments, and onCreateDialog reads them back, so they survive fragment recreation. Retry and
 * cancel hand the same id and bundle to the hosting activity, which must implement
 * OnBundleActionListener. The call button logs analytics events and starts a direct call to the
 * stored phone number.
 */
package com.torvaren.app.client.dialog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.app.client.listener.OnBundleActionListener;
import com.torvaren.rto.R;

import java.util.Map;

/**
 * Диалоговое окошко с повтором, отменой и звонком
 *
 */
public class CallRetryDialog extends android.support.v4.app.DialogFragment {

    /**
     * The argument keys written here must match those read in onCreateDialog; a null data bundle
     * reaches the listener as null.
     */
    public static CallRetryDialog newInstance(int id, String title, String message, String phone, Bundle data) {
        CallRetryDialog inst = new CallRetryDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("id", id);
        bundle.putString("title", title);
        bundle.putString("message", message);
        bundle.putString("phone", phone);
        bundle.putBundle("data", data);
        inst.setArguments(bundle);
        return inst;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int id = getArguments().getInt("id");
        String title = getArguments().getString("title");
        String message = getArguments().getString("message");
        final String phone = getArguments().getString("phone");
        final Bundle data = getArguments().getBundle("data");
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        // Back presses and outside touches do not close the dialog, so it closes only through one
        // of its buttons.
        setCancelable(false);
        alertDialogBuilder.setPositiveButton(R.string.dialog_retry_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The cast throws ClassCastException if the hosting activity does not implement
                // OnBundleActionListener.
                OnBundleActionListener listener = (OnBundleActionListener) getActivity();
                // Retry is reported as the first action, so the activity decides what to repeat
                // from the id and data.
                listener.onFirstAction(id, data);
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.dialog_cancel_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                OnBundleActionListener listener = (OnBundleActionListener) getActivity();
                // Cancel is reported as the second action with the same id and data as retry.
                listener.onSecondAction(id, data);
            }
        });
        // Below Android M permissions are granted at install; from M on, the call button appears
        // only when CALL_PHONE is granted.
        boolean permitted = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
        if (permitted) {
            alertDialogBuilder.setNeutralButton(getString(R.string.dialog_call_button), new DialogInterface.OnClickListener() {
                @Override
                @SuppressLint("MissingPermission")
                public void onClick(DialogInterface dialog, int id) {
                    // событие
                    Map<String, Object> eventValue = null;
                    // Logs the call as an AppsFlyer event with no extra values, and then as the
                    // app's own event.
                    com.appsflyer.AppsFlyerLib.getInstance().logEvent(getActivity(), "call_order", eventValue);
                    RutaxiOnlineApplication.getInstance().trackEvent("phone_call");
                    // set the intent to specify that it should be used to call a number
                    Intent intent = new Intent("android.intent.action.CALL");
                    intent.setData(Uri.parse("tel:" + phone));
                    // Started from the activity, so the result with request code 3 goes to the
                    // activity's onActivityResult rather than to this fragment.
                    getActivity().startActivityForResult(intent, 3);
                }
            });
        }
        // теперь диалог
        AlertDialog alertDialog = alertDialogBuilder.create();
        return alertDialog;
    }

}
