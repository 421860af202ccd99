/*
 * Shows the user's saved payment card and lets them load, add or remove it through service
 * requests whose results are cached on the application object. Each request stores the id returned
 * by the service helper. When that id finishes, onIntentResult or onCreate after recreation clears
 * it to 0 and reads the cached result, then updates the panels or shows an error dialog. Adding
 * opens a page from the service reply in AddCardWebviewActivity, and coming back from it with
 * request code 1 reloads the cards. Confirm dialogs send their positive answer to onFirstAction,
 * which places a phone call or sends the removal.
 */
package com.torvaren.app.client.activity;

import android.Manifest;
import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.app.client.base.BaseActivity;
import com.torvaren.app.client.data.other.AddCardResult;
import com.torvaren.app.client.data.other.AuthInfo;
import com.torvaren.app.client.data.other.CardInfo;
import com.torvaren.app.client.data.other.Result;
import com.torvaren.app.client.data.other.ResultMessage;
import com.torvaren.app.client.data.other.Route;
import com.torvaren.app.client.dialog.ConfirmDialog;
import com.torvaren.app.client.dialog.MessageDialog;
import com.torvaren.app.client.dialog.ProgressDialog;
import com.torvaren.app.client.listener.OnBundleActionListener;
import com.torvaren.rto.R;

public class CardsManagementActivity extends BaseActivity
		implements OnBundleActionListener {

	/**
	 * Current progress dialog. onCreate looks it up again by its "progress_dialog" tag, so a
	 * recreated activity can still close the one left on screen.
	 */
	private ProgressDialog progressDialog = null;

	/**
	 * Id of the outstanding cards request, 0 when none. It is saved across recreation so a reply
	 * that arrived in the meantime is still handled.
	 */
	private int getCardsRequestId = 0;
	/**
	 * Same rule as getCardsRequestId, for the add-card request.
	 */
	private int addCardRequestId = 0;
	/**
	 * Same rule as getCardsRequestId, for the remove-card request.
	 */
	private int removeCardRequestId = 0;

	/**
	 * Builds a new dialog on every call and keeps it in progressDialog, so dismissProgress closes
	 * the latest one.
	 */
	private void showProgress(String message) {
		progressDialog = ProgressDialog.newInstance(message);
		ProgressDialog.showDialog(this, progressDialog, "progress_dialog");
	}

    /**
     * Handles the add-card reply. The progress dialog is closed first in every case, then either
     * the card-entry page opens or an error dialog shows.
     */
    private void startAddCard() {
        dismissProgress();

		String error_text = null;
        String url = null;
        boolean is_result_ok = false;
        AddCardResult result = RutaxiOnlineApplication.getInstance().getAddCardResult();
        if (result != null) {
            is_result_ok = result.isSuccess();
            if (is_result_ok) {
                url = result.getUrl();
            }
            error_text = result.getErrorText();
        }

        // A success without a URL counts as a failure. The user sees the server text, or the
        // generic text when that is empty, instead of an empty page.
        if (is_result_ok && !TextUtils.isEmpty(url)) {
			Intent intent = new Intent(this, AddCardWebviewActivity.class);
            intent.putExtra("url", url);
			// Request code 1 is the code onActivityResult checks to reload the card list once the
			// page closes.
			startActivityForResult(intent, 1);
        }
		else {
            if (TextUtils.isEmpty(error_text)) {
                error_text = getString(R.string.text_unknown_01);
            }

            MessageDialog messageDialog = MessageDialog.newInstance(getString(R.string.message_dialog_title_01), error_text);
            messageDialog.show(getSupportFragmentManager(), "message_dialog");
		}
	}

	/**
	 * On success the cards are loaded again so the panels show the removal. On failure, or when no
	 * result is cached, an error dialog is shown instead.
	 */
	private void onRemoveCardResult() {
		dismissProgress();

		String error_text = null;
		boolean is_result_ok = false;

		ResultMessage result = RutaxiOnlineApplication.getInstance().getRemoveCardResult();
		if (result != null) {
			is_result_ok = result.isSuccess();
			error_text = result.getErrorText();
		}

		if (is_result_ok) {
			requestCards();
		}
		else {
            if (TextUtils.isEmpty(error_text)) {
                error_text = getString(R.string.text_unknown_01);
            }

			MessageDialog messageDialog = MessageDialog.newInstance(getString(R.string.message_dialog_title_01), error_text);
			messageDialog.show(getSupportFragmentManager(), "message_dialog");
		}
	}

	private void onCardsLoaded() {
        dismissProgress();

		showCardInfo();
	}

    /**
     * Renders the cached cards result. When the result itself is null, nothing on screen changes.
     */
    private void showCardInfo() {
        Result result = RutaxiOnlineApplication.getInstance().getCardsResult();
        if (result != null) {
            boolean is_card = false;
            boolean is_result_ok = result.isSuccess();
            // A failed result shows the server error, or the generic text when that is empty, and
            // leaves is_card false, so the no-card panel shows below.
            if (!is_result_ok) {
                String error_text = result.getErrorText();
                if (TextUtils.isEmpty(error_text))
                    error_text = getString(R.string.text_unknown_01);

                MessageDialog messageDialog = MessageDialog.newInstance(getString(R.string.message_dialog_title_01), error_text);
                messageDialog.show(getSupportFragmentManager(), "message_dialog");
            }
            else {
                if (result.getCards() != null && !result.getCards().isEmpty()) {
                    // Only index 0 is displayed; a list of two cards, for example, shows just the
                    // first.
                    CardInfo cardInfo = result.getCards().get(0);
                    if (cardInfo != null) {
                        String card_type = cardInfo.getType();
                        String card_number = cardInfo.getNumber();

                        TextView textCardInfo = (TextView)findViewById(R.id.text_card_info);
                        textCardInfo.setText(card_number);

                        Drawable drawable = null;
                        // Any type other than the four listed, or none, gets the unknown-card icon.
                        switch (card_type != null ? card_type : "") {
                            case "visa": {
                                drawable = getResources().getDrawable(R.drawable.card_visa);
                                break;
                            }
                            case "maestro": {
                                drawable = getResources().getDrawable(R.drawable.card_maestro);
                                break;
                            }
                            case "master_card": {
                                drawable = getResources().getDrawable(R.drawable.card_mastercard);
                                break;
                            }
                            case "mir": {
                                drawable = getResources().getDrawable(R.drawable.card_mir);
                                break;
                            }
                            default: {
                                drawable = getResources().getDrawable(R.drawable.card_unknown);
                                break;
                            }
                        }

                        textCardInfo.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                        is_card = true;
                    }
                }
            }

            // Exactly one of the two panels is visible. An empty or null card list, or a null
            // first card, leaves the no-card panel showing.
            if (is_card) {
                findViewById(R.id.panel_no_card).setVisibility(View.GONE);
                findViewById(R.id.panel_card).setVisibility(View.VISIBLE);
            }
            else {
                findViewById(R.id.panel_no_card).setVisibility(View.VISIBLE);
                findViewById(R.id.panel_card).setVisibility(View.GONE);
            }
        }
    }

	/**
	 * Every result handler calls this first, so the spinner closes whatever the outcome.
	 */
	private void dismissProgress() {
		ProgressDialog.dismissDialog(progressDialog);
	}

	/**
	 * Sends a finished service request to its handler by comparing it with the stored ids. The id
	 * is cleared first, so onCreate does not handle the same reply again. An id that matches none
	 * of the three is ignored.
	 */
	@Override
	public void onIntentResult( int requestId, Intent intent, int resultCode, Bundle extras ) {
		if ( requestId == getCardsRequestId ) {
			getCardsRequestId = 0;
			onCardsLoaded();
		}
		else if (requestId == addCardRequestId) {
			addCardRequestId = 0;
			startAddCard();
		}
		else if (requestId == removeCardRequestId) {
			removeCardRequestId = 0;
			onRemoveCardResult();
		}
	}

	// Request id 1: call the service, 2: remove the card.
	@Override
	public void onFirstAction(int requestId, Bundle extras) {
		// Stays true unless the permission check below stops the call.
		boolean b_phone_call_permission = true;
		if (requestId == 1) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

				boolean permissionNotGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED;
				boolean shouldShowRationale = shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE);
				// The call goes ahead only when the permission is already granted or the API level
				// is below M. Asked for the first time, the permission is requested; once refused,
				// an error dialog is shown. Either way no call is made.
				if (permissionNotGranted && !shouldShowRationale) {
					// Nothing else happens in this branch. The call is placed only on a later
					// onFirstAction, once the permission is granted.
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 1);
					b_phone_call_permission = false;
				} else if (permissionNotGranted && shouldShowRationale) {
					String msg = getString(R.string.dialog_message_permission_error_text_02);
					MessageDialog dialog = MessageDialog.newInstance(getString(R.string.message_dialog_title_01), msg);
					dialog.show(getSupportFragmentManager(), "error_dialog_fragment");

					b_phone_call_permission = false;
				}
			}

			if (b_phone_call_permission && !TextUtils.isEmpty("+70000000000")) {
				// ACTION_CALL dials at once rather than opening the dialer, which is why
				// CALL_PHONE is checked above.
				Intent intent = new Intent(Intent.ACTION_CALL);
				intent.setData(Uri.parse("tel:" + "+70000000000"));
				startActivity(intent);
			}
		}
		else if (requestId == 2) {

			// Auth info, city and current card are read from the application object when the user
			// confirms, not from what the screen shows.
			AuthInfo auth_info = RutaxiOnlineApplication.getInstance().getAuthInfo();
			Route city = RutaxiOnlineApplication.getInstance().getCity();
			CardInfo cardInfo = RutaxiOnlineApplication.getInstance().getCardInfo();
			String cardNumber = cardInfo != null ? cardInfo.getNumber() : null;

			// Removal needs a current card number, a city and auth info, and also a city code,
			// login and password. phoneCode is not checked. When any of these is missing nothing is
			// sent and no progress dialog appears.
			if (!TextUtils.isEmpty(cardNumber) && city != null && auth_info != null) {
				String phoneCode = auth_info.getCode();
				String login = auth_info.getLogin();
				String password = auth_info.getPassword();
				String domain = city.getUrl();

				if (!TextUtils.isEmpty(domain)
						&& !TextUtils.isEmpty(login)
						&& !TextUtils.isEmpty(password)) {
					// The stored id lets onIntentResult, or a recreated onCreate, send the reply
					// to onRemoveCardResult.
					removeCardRequestId = getServiceHelper().removeCard(domain, phoneCode, login, password, cardNumber);
					// Built here rather than through showProgress because it uses a different
					// message. It goes into the same field, so dismissProgress still closes it.
					progressDialog = ProgressDialog.newInstance(getString(R.string.progress_dialog_text_06));
					ProgressDialog.showDialog(CardsManagementActivity.this, progressDialog,"progress_dialog");
				}
			}
		}
	}

	@Override
	public void onSecondAction(int requestId, Bundle extras) {
	}

    /**
     * Sends a cards request with the city URL and the stored code, login and password; the reply
     * reaches onCardsLoaded. Without a city, or with incomplete auth, nothing is sent and the
     * panels keep their current state.
     */
    public void requestCards() {
        Route city = RutaxiOnlineApplication.getInstance().getCity();
        AuthInfo authInfo = RutaxiOnlineApplication.getInstance().getAuthInfo();
        // The progress dialog is shown only with a request that will dismiss it.
        if (city != null && authInfo != null && !authInfo.isIncomplete()) {
            showProgress(getString(R.string.progress_dialog_text_02));
            getCardsRequestId = getServiceHelper().getCards(city.getUrl(), authInfo.getCode(), authInfo.getLogin(), authInfo.getPassword());
        }
    }

	/**
	 * Asks the service for an add-card page. The reply goes to startAddCard, which opens the
	 * returned URL.
	 */
	public void requestAddCard() {

		Route city = RutaxiOnlineApplication.getInstance().getCity();
		AuthInfo authInfo = RutaxiOnlineApplication.getInstance().getAuthInfo();
		// This follows the same pattern as requestCards: a request and its progress only when a
		// city exists and auth info is not empty.
		if (city != null && authInfo != null && !authInfo.isIncomplete()) {
			showProgress(getString(R.string.progress_dialog_text_02));
			addCardRequestId = getServiceHelper().addCard(city.getUrl(), authInfo.getCode(), authInfo.getLogin(), authInfo.getPassword());
		}
	}

	/**
	 * Code 1 is the add-card page started by startAddCard. resultCode is not checked, so a cancel
	 * also refreshes the list.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 1) {
			requestCards();
		}
    }

	@Override
	protected void onCreate( Bundle savedInstanceState ) {

		super.onCreate(savedInstanceState);

		RutaxiOnlineApplication.getInstance().applyLocale(this);

        setContentView(R.layout.activity_cards_management);

		ActionBar actionBar = getActionBar();
		if ( actionBar != null ) {
			actionBar.setDisplayHomeAsUpEnabled( true );
			actionBar.setTitle( R.string.title_activity_cards_management );
		}

		// Finds a progress dialog left over from before recreation so a later result can dismiss
		// it. It is null on a fresh start.
		progressDialog = (ProgressDialog) getSupportFragmentManager().findFragmentByTag("progress_dialog");
		// Request ids only come back from saved state, with the cached card list as it was shown. On
		// a fresh start the cached card list is shown if it holds at least one card; otherwise the
		// cards are loaded again.
		if ( savedInstanceState != null ) {
			getCardsRequestId = savedInstanceState.getInt( "GET_CARDS_REQUEST_ID", 0 );
            addCardRequestId = savedInstanceState.getInt( "ADD_CARD_REQUEST_ID", 0 );
            removeCardRequestId = savedInstanceState.getInt( "REMOVE_CARD_REQUEST_ID", 0 );
            Result result = RutaxiOnlineApplication.getInstance().getCardsResult();
            if (result != null && result.isSuccess()) showCardInfo();
		}
		else {
            Result result = RutaxiOnlineApplication.getInstance().getCardsResult();
            boolean is_card_info_present = result != null && result.isSuccess()
                    && result.getCards() != null && !result.getCards().isEmpty();
            if (is_card_info_present)
                showCardInfo();
            else
                requestCards();
		}

		// A request that finished while the activity was gone is no longer pending, so its result
		// is processed here. One still pending arrives later through onIntentResult.
		if ( getCardsRequestId != 0 && !getServiceHelper().hasPendingRequest( getCardsRequestId ) ) {
			getCardsRequestId = 0;
			onCardsLoaded();
		}

        if ( addCardRequestId != 0 && !getServiceHelper().hasPendingRequest( addCardRequestId ) ) {
            addCardRequestId = 0;
            startAddCard();
        }

		if ( removeCardRequestId != 0 && !getServiceHelper().hasPendingRequest( removeCardRequestId ) ) {
			removeCardRequestId = 0;
			onRemoveCardResult();
		}

		View.OnClickListener licenseListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://payments.example/offer.html"));
				startActivity(browserIntent);
			}
		};

		View.OnClickListener callListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Id 1 matches the call branch in onFirstAction.
				ConfirmDialog dialog = ConfirmDialog.newInstance(1,
						getString(R.string.yes_no_dialog_title_03),
                        getString(R.string.layout_activity_cards_management_text_09), null);
				dialog.show(getSupportFragmentManager(), "yes_no_call_service");
			}
		};

		View.OnClickListener addListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                requestAddCard();
			}
		};

		View.OnClickListener removeListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Id 2 matches the removal branch in onFirstAction.
				ConfirmDialog dialog = ConfirmDialog.newInstance(2,
						getString(R.string.yes_no_dialog_title_07),
						getString(R.string.layout_activity_cards_management_text_10), null);
				dialog.show(getSupportFragmentManager(), "yes_no_remove_card");
			}
		};

        View.OnClickListener introListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CardsManagementActivity.this, CardPayIntroActivity.class);
                startActivity(intent);
            }
        };

        findViewById(R.id.button_user_license_agreement).setOnClickListener(licenseListener);
        findViewById(R.id.button_call_service).setOnClickListener(callListener);
        findViewById(R.id.button_add).setOnClickListener(addListener);
        findViewById(R.id.button_remove_card).setOnClickListener(removeListener);
        findViewById(R.id.button_intro).setOnClickListener(introListener);

		// savedInstanceState is null only on a fresh start, so recreation is not logged as a
		// second open.
		if ( savedInstanceState == null ) {
			FlurryAgent.logEvent("Open_CardsManagementActivity");
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.menu_cards, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {

		// The add menu item does the same as the add button.
		if ( item.getItemId() == R.id.action_add ) {
            requestAddCard();
			return true;
		}
		else if ( item.getItemId() == android.R.id.home ) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected( item );
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}

	/**
	 * Saves all three ids, including 0 for none, under the keys onCreate reads back.
	 */
	@Override
	protected final void onSaveInstanceState(Bundle outState ) {
		super.onSaveInstanceState(outState);
		outState.putInt( "GET_CARDS_REQUEST_ID", getCardsRequestId);
        outState.putInt( "ADD_CARD_REQUEST_ID", addCardRequestId);
        outState.putInt( "REMOVE_CARD_REQUEST_ID", removeCardRequestId);
	}

}
