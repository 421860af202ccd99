/*
 * Lets the user enter a corporate login and password, requests the card balances through the
 * service helper, and lists the returned accounts as rows with alternating backgrounds. The id
 * returned by the request is kept in balanceRequestId. onIntentResult matches that id, clears it
 * and calls showBalances, which reads the result stored on the application object rather than the
 * callback's bundle. The id is saved across recreation, and onCreate shows the results at once if
 * the saved request is no longer pending. The progress dialog is found again by its fragment tag
 * so that it can still be dismissed after a recreation.
 */
package com.torvaren.app.client.activity;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.app.client.base.BaseActivity;
import com.torvaren.app.client.data.other.CardBalance;
import com.torvaren.app.client.data.other.Route;
import com.torvaren.app.client.data.trip.TripData;
import com.torvaren.app.client.dialog.MessageDialog;
import com.torvaren.app.client.dialog.ProgressDialog;
import com.torvaren.rto.R;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Corporative balances activity class
 */
public class CorpBalanceActivity extends BaseActivity {

	private ProgressDialog progressDialog;
	/**
	 * Zero means no request is in flight; onIntentResult ignores replies carrying any other id.
	 */
	private int balanceRequestId = 0;
	
	
	/**
	 * Sends the balance request only when the city has a url and the login and password are both
	 * non-empty. Any missing piece makes it return silently, with no dialog.
	 */
	private void requestBalance() {
		RutaxiOnlineApplication.getInstance().getAuthInfo();
		Route city = RutaxiOnlineApplication.getInstance().getCity();
		if (city == null) return;
		String domain = city.getUrl();
		if (TextUtils.isEmpty(domain)) return;

		String login = ((EditText) findViewById(R.id.editText_corp_login)).getText().toString(); 
		String password = ((EditText) findViewById(R.id.editText_corp_password)).getText().toString();
		if (TextUtils.isEmpty(login)) return;
		if (TextUtils.isEmpty(password)) return;
		
		String loginUrl = null;
		String passwordUrl = null;
		try {
			// Both values are URL-encoded as UTF-8 before they go to the service helper, so a
			// space in the login becomes "+", for example.
			loginUrl = URLEncoder.encode(login, "utf-8");
			passwordUrl = URLEncoder.encode(password, "utf-8");
		} catch (Exception e) {
			// An empty value stops the request below
		}
		if (TextUtils.isEmpty(loginUrl)) return;
		if (TextUtils.isEmpty(passwordUrl)) return;
		
		// The id is stored before the dialog is shown so that the later callback can be matched to
		// this request.
		balanceRequestId = getServiceHelper().requestCorpBalance(domain, loginUrl, passwordUrl);
		progressDialog = ProgressDialog.newInstance(getString(R.string.progress_dialog_text_05));

		ProgressDialog.showDialog(this, progressDialog, "progress_dialog");
	}

	
	/**
	 * Dismisses the progress dialog, then rebuilds the balance list from the stored result. The
	 * generic error dialog appears only when there is no result at all, or when the result failed
	 * and carries an empty message.
	 */
	private void showBalances() {
		ProgressDialog.dismissDialog(progressDialog);

		TripData balanceData = RutaxiOnlineApplication.getInstance().getCorpBalanceData();
		boolean isMessage = false;
		
		if (balanceData != null) {
			if (balanceData.success) {
				ArrayList<CardBalance> balances = balanceData.balances;
				LinearLayout layout = (LinearLayout) findViewById(R.id.layout_balances);
				// Old rows are cleared first, so a repeated request replaces the list instead of
				// appending to it.
				layout.removeAllViews();
				if (balances != null) {
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					int count = balances.size();
					for (int i = 0; i < count; i++) {
						CardBalance balance = balances.get(i);
						if (balance != null) {
							LinearLayout layoutItem = (LinearLayout) inflater.inflate(R.layout.row_corp_card_balance_item, null);
							// The background is chosen by list index: index 0 is #eeeeee, index 1
							// is #dddddd, index 2 is #eeeeee again, and so on.
							layoutItem.setBackgroundColor(Color.parseColor((i % 2 == 0 ? "#eeeeee" : "#dddddd")));

							TextView textAccount = (TextView) layoutItem.findViewById(R.id.text_account);
							TextView textBalance = (TextView) layoutItem.findViewById(R.id.text_value);

							textAccount.setText(balance.getAccount());
							textBalance.setText(balance.getValue());
							layout.addView(layoutItem);
						}
					}
				}
				// A successful result counts as handled even when the list is null or empty, so no
				// fallback dialog follows.
				isMessage = true;
			} else {
				String message = balanceData.message;
				if (!TextUtils.isEmpty(message)) {
					MessageDialog dialog = MessageDialog.newInstance(getString(R.string.message_dialog_title_01), message);
					dialog.show(getSupportFragmentManager(), "message_dialog");
					isMessage = true;
				}
			}
		}
		// The fallback covers a null result and a failure with no message text.
		if (!isMessage) {
			MessageDialog dialog = MessageDialog.newInstance(getString(R.string.message_dialog_title_01), getString(R.string.message_dialog_text_06));
			dialog.show(getSupportFragmentManager(), "message_dialog");
		}
	}

	
	/**
	 * ServiceHelper callback
	 */
	@Override
	public void onIntentResult(int id, Intent requestIntent, int resultCode, Bundle data) {
		// The id is cleared before the list is drawn, so a repeated callback with the same id is
		// ignored.
		if (id == balanceRequestId) {
			balanceRequestId = 0;
			showBalances();
		}
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RutaxiOnlineApplication.getInstance().applyLocale(this);

		setContentView(R.layout.activity_corp_balance);

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(R.string.title_activity_corp_balance);
		}
		
		// The dialog shown before a recreation is found again by its tag, so showBalances can
		// still dismiss it.
		progressDialog = (ProgressDialog) getSupportFragmentManager().findFragmentByTag("progress_dialog");
		if (savedInstanceState != null) {
			balanceRequestId = savedInstanceState.getInt("GET_BALANCE_REQUEST_ID", 0);
		}
		// A saved id with no pending request means the reply came in while the activity was being
		// recreated, so the results are shown here instead.
		if (balanceRequestId != 0 && (!getServiceHelper().hasPendingRequest(balanceRequestId))) {
			balanceRequestId = 0;
			showBalances();
		}

		findViewById(R.id.button_request).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestBalance();
			}
		});
		
		final EditText passwordEdit = (EditText) findViewById(R.id.editText_corp_password);
		// The keyboard's Go action on the password field hides the keyboard and submits, just like
		// the button. Any other action returns false and gets the default handling.
		passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        boolean handled = false;
		        if (actionId == EditorInfo.IME_ACTION_GO) {
		        	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		            imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
		        	requestBalance();
		            handled = true;
		        }
		        return handled;
		    }
		});
		
		// The open event is logged only on the first creation, not when the activity is recreated.
		if (savedInstanceState == null) {
			FlurryAgent.logEvent("Open_CorpBalanceActivity");
		}
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The Up arrow in the action bar simply closes this screen.
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the request id is saved; the entered login and password come back through the
		// views' own state.
		outState.putInt("GET_BALANCE_REQUEST_ID", balanceRequestId);
	}
	
}
