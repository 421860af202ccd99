/*
 * Renders the session's order as read-only text and, on confirm, sends it through the service
 * helper, keeping the returned request id so the reply can be matched in onIntentResult. The id is
 * kept in the saved state and the progress dialog is found again by its tag, so a reply that
 * arrives after the screen is recreated still dismisses the dialog and closes the screen. The
 * outcome is read from the application's stored order result, not from the reply bundle.
 */
package com.torvaren.app.client.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.app.client.base.BaseActivity;
import com.torvaren.app.client.data.other.AddressItem;
import com.torvaren.app.client.data.other.AuthInfo;
import com.torvaren.app.client.data.other.Route;
import com.torvaren.app.client.data.other.ScheduleState;
import com.torvaren.app.client.data.other.Session;
import com.torvaren.app.client.dialog.MessageDialog;
import com.torvaren.app.client.dialog.ProgressDialog;
import com.torvaren.rto.R;

/**
 * Shows the order that the main screen built (route, tariff, when, payment, price) and sends it
 * with ORDER; once the server took it, returns RESULT_OK with put_order_ok, and the main screen
 * opens the active orders.
 */
public class ConfirmOrderActivity extends BaseActivity {

	/**
	 * Id of the order request in flight, 0 when none; onIntentResult ignores replies with any
	 * other id and sets this back to 0 once it handles its own.
	 */
	private int orderRequestId;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RutaxiOnlineApplication app = RutaxiOnlineApplication.getInstance();
		app.applyLocale(this);
		setContentView(R.layout.activity_confirm_order);

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(R.string.title_activity_confirm_order);
		}
		if (savedInstanceState != null)
			orderRequestId = savedInstanceState.getInt("ORDER_REQUEST_ID", 0);
		// Null on a first start; after recreation it is the dialog that was still showing, so the
		// reply handler can dismiss it.
		progressDialog = (ProgressDialog) getSupportFragmentManager().findFragmentByTag("progress_dialog");

		Session session = app.getSession();
		Route city = app.getCity();
		// Joins the non-null points one per line, formatting only index 0 as the start; points A,
		// null, C give "A\nC".
		StringBuilder points = new StringBuilder();
		for (int i = 0; i < session.getPointsCount(); i++) {
			AddressItem point = session.getPoint(i);
			if (point != null)
				points.append(points.length() > 0 ? "\n" : "").append(point.format(this, i == 0));
		}
		((TextView) findViewById(R.id.text_route)).setText(points);
		// With no city or a negative tariff index the tariff text keeps whatever the layout holds.
		if (city != null && session.getTariffIndex() >= 0)
			((TextView) findViewById(R.id.text_tariff)).setText(city.getTariff(session.getTariffIndex()).getTitle());
		// A schedule marked now, or one without a date, reads as now; otherwise the date and time
		// are shown in the device's formats.
		ScheduleState when = session.getWhen();
		((TextView) findViewById(R.id.text_when)).setText(when.isNow() || when.getDate() == null ? getString(R.string.confirm_order_now)
				: DateFormat.getDateFormat(this).format(when.getDate()) + " " + DateFormat.getTimeFormat(this).format(when.getDate()));
		((TextView) findViewById(R.id.text_payment)).setText(getResources().getStringArray(R.array.confirm_order_payment)[session.getPaymentType().ordinal()]);
		((TextView) findViewById(R.id.text_price)).setText(session.getPrice() + " " + (city != null ? city.getCurrency() : ""));

		findViewById(R.id.button_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				RutaxiOnlineApplication app = RutaxiOnlineApplication.getInstance();
				Session session = app.getSession();
				AuthInfo auth = app.getAuthInfo();
				Route city = app.getCity();
				// Confirming without an account, a city, or an order the session allows does
				// nothing and shows no message.
				if (auth == null || city == null || !session.canOrder())
					return;
				orderRequestId = getServiceHelper().requestOrder(city.getUrl(), auth.getCode(), auth.getLogin(), auth.getPassword(),
						session, app.getContact(), session.getPaymentType() == Session.PaymentType.CorpCard);
				progressDialog = ProgressDialog.newInstance(getString(R.string.progress_dialog_text_06));
				ProgressDialog.showDialog(ConfirmOrderActivity.this, progressDialog, "progress_dialog");
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("ORDER_REQUEST_ID", orderRequestId);
	}

	@Override
	public void onIntentResult(int requestId, Intent intent, int resultCode, Bundle state) {
		// Replies to any other request id are ignored.
		if (requestId != orderRequestId)
			return;
		orderRequestId = 0;
		ProgressDialog.dismissDialog(progressDialog);
		// A null result or one with is_ok false counts as a failure.
		Bundle result = RutaxiOnlineApplication.getInstance().getOrderResult();
		if (result != null && result.getBoolean("is_ok")) {
			setResult(RESULT_OK, new Intent().putExtra("put_order_ok", true));
			finish();
		} else {
			// A missing or empty error falls back to the generic text; the screen stays open so
			// the order can be confirmed again.
			String error = result != null ? result.getString("error") : null;
			MessageDialog.newInstance(getString(R.string.message_dialog_title_01),
					TextUtils.isEmpty(error) ? getString(R.string.text_unknown_01) : error).show(getSupportFragmentManager(), "message_dialog");
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Leaving by the up button sets no result, so the caller receives RESULT_CANCELED.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
