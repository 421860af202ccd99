/*
 * Sends one rating for the order id taken from the launch intent and waits for the reply, matched
 * by its request id. The id is kept across recreation and the progress dialog is found again by
 * its tag. On success a toast is shown and the screen closes; on failure an error dialog appears
 * and the form stays filled so it can be sent again.
 */
package com.torvaren.app.client.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.app.client.base.BaseActivity;
import com.torvaren.app.client.data.other.AuthInfo;
import com.torvaren.app.client.data.other.Route;
import com.torvaren.app.client.dialog.MessageDialog;
import com.torvaren.app.client.dialog.ProgressDialog;
import com.torvaren.rto.R;

/**
 * Rates the order of the order_id extra: the stars and a comment are sent with SET_RATING; the
 * screen closes when the server took them and shows its error otherwise.
 */
public class FeedbackActivity extends BaseActivity {

	/**
	 * Null when the caller passed no order, as the drawer does when the history is empty; it is
	 * sent as it is.
	 */
	private String orderId;
	private int ratingRequestId;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RutaxiOnlineApplication.getInstance().applyLocale(this);

		setContentView(R.layout.activity_feedback);

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(R.string.title_activity_feedback);
		}

		orderId = getIntent().getStringExtra("order_id");
		if (savedInstanceState != null)
			ratingRequestId = savedInstanceState.getInt("SET_RATING_REQUEST_ID", 0);
		progressDialog = (ProgressDialog) getSupportFragmentManager().findFragmentByTag("progress_dialog");

		findViewById(R.id.button_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AuthInfo authInfo = RutaxiOnlineApplication.getInstance().getAuthInfo();
				Route city = RutaxiOnlineApplication.getInstance().getCity();
				// Tapping send without an account, a city, or a city url does nothing.
				if (authInfo == null || city == null || TextUtils.isEmpty(city.getUrl()))
					return;
				// The float rating is cut to an int, so 3.5 stars would send 3.
				int rating = (int) ((RatingBar) findViewById(R.id.rating_bar)).getRating();
				// Trimmed; an empty comment is sent as it is.
				String comment = ((EditText) findViewById(R.id.edit_comment)).getText().toString().trim();
				ratingRequestId = getServiceHelper().sendRating(city.getUrl(), authInfo.getCode(), authInfo.getLogin(),
						authInfo.getPassword(), orderId, comment, rating);
				progressDialog = ProgressDialog.newInstance(getString(R.string.progress_dialog_text_06));
				ProgressDialog.showDialog(FeedbackActivity.this, progressDialog, "progress_dialog");
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("SET_RATING_REQUEST_ID", ratingRequestId);
	}

	@Override
	public void onIntentResult(int requestCode, Intent data, int resultCode, Bundle resultData) {
		// Replies to any other request id are ignored.
		if (requestCode != ratingRequestId)
			return;
		ratingRequestId = 0;
		ProgressDialog.dismissDialog(progressDialog);
		// A null bundle counts as a failure, and then the error falls back to the generic text.
		if (resultData != null && resultData.getBoolean("is_ok")) {
			Toast.makeText(this, getString(R.string.activity_feedback_toast_01), Toast.LENGTH_LONG).show();
			finish();
		} else {
			String error = resultData != null ? resultData.getString("error") : null;
			MessageDialog.newInstance(getString(R.string.message_dialog_title_01),
					TextUtils.isEmpty(error) ? getString(R.string.text_unknown_01) : error).show(getSupportFragmentManager(), "message_dialog");
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
