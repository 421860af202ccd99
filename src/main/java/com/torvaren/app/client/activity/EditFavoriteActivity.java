/*
 * Screen for adding a favorite place or editing an existing one; the "mode" extra, either "add" or
 * "edit", picks which. Tapping the name opens SearchActivity, and its result replaces the chosen
 * object's type, id, name and house. Save checks that an address has a house, builds a Favorite,
 * and sends an add or update request with the stored login. The matching callback reads the
 * outcome from the application object. Success returns RESULT_OK and closes the screen; failure
 * shows the error text. Request ids and object fields are saved across recreation.
 */
package com.torvaren.app.client.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.app.client.base.BaseActivity;
import com.torvaren.app.client.data.other.AuthInfo;
import com.torvaren.app.client.data.other.Favorite;
import com.torvaren.app.client.data.other.Route;
import com.torvaren.app.client.dialog.MessageDialog;
import com.torvaren.app.client.dialog.ProgressDialog;
import com.torvaren.rto.R;

/**
 * Edit favorite activity class
 */
public class EditFavoriteActivity extends BaseActivity {
	
	private EditText titleEdit;
	private TextView nameView;
	private EditText houseEdit;
	private EditText entranceEdit;
	private EditText commentEdit;
	
	private String title;
	private String comment;
	private String objectName;
	private String objectHouse;
	private String objectEntrance;
	private String objectId;
	private String favoriteId;

	private int addRequestId = 0;
	private int updateRequestId = 0;

	private ProgressDialog progressDialog;

	/**
	 * Any "mode" value other than "add" or "edit" leaves this at 0, and then the save button sends
	 * nothing.
	 */
	private int mode = 0;     // 0 - Unknown, 1 - Add favorite, 2 - Edit favorite
	/**
	 * Type 1 is an address, the only type that shows and keeps the house and entrance fields.
	 */
	private int objectType = 1;
	
	
	/**
	 * Add new favorite to favorite's list
	 * @param favorite Favorite object
	 */
	private void sendAddFavorite(Favorite favorite) {
		// Nothing is sent unless both a city and an auth info exist and the login, password and
		// domain are all non-empty. Note that phoneCode is not checked.
		AuthInfo authInfo = RutaxiOnlineApplication.getInstance().getAuthInfo();
		Route city = RutaxiOnlineApplication.getInstance().getCity();
		if (city == null) return;
		if (authInfo == null) return;

		String phoneCode = authInfo.getCode();
		String login = authInfo.getLogin();
		String password = authInfo.getPassword();
		String domain = city.getUrl();
		if (TextUtils.isEmpty(login) || TextUtils.isEmpty(password)) return;
		if (TextUtils.isEmpty(domain)) return;

		// The returned id is matched in onIntentResult, and the progress dialog covers the screen
		// until then.
		addRequestId = getServiceHelper().addFavorite(domain, phoneCode, login, password, favorite); 
		showProgress(getString(R.string.progress_dialog_text_04));
	}

	
	/**
	 * The new dialog is kept in the field so that dismissProgress can close it when the reply
	 * comes.
	 */
	private void showProgress(String message) {
		progressDialog = ProgressDialog.newInstance(message);
		ProgressDialog.showDialog(EditFavoriteActivity.this, progressDialog, "progress_dialog");
	}


	/**
	 * Update favorite in favorite's list
	 * @param favorite Favorite object
	 */
	private void sendUpdateFavorite(Favorite favorite) {
		// Uses the same guards as sendAddFavorite: any missing piece returns without a request or
		// a dialog.
		AuthInfo authInfo = RutaxiOnlineApplication.getInstance().getAuthInfo();
		Route city = RutaxiOnlineApplication.getInstance().getCity();
		if (city == null) return;
		if (authInfo == null) return;

		String phoneCode = authInfo.getCode();
		String login = authInfo.getLogin();
		String password = authInfo.getPassword();
		String domain = city.getUrl();
		if (TextUtils.isEmpty(login) || TextUtils.isEmpty(password)) return;
		if (TextUtils.isEmpty(domain)) return;

		// The update uses its own id field, so onIntentResult can tell an update reply from an add
		// reply.
		updateRequestId = getServiceHelper().updateFavorite(domain, phoneCode, login, password, favorite); 
		showProgress(getString(R.string.progress_dialog_text_04));
	}
	

	/**
	 * Handles the result of the add favorite request
	 */
	private void onAddFavoriteDone() {
		// The dialog is dismissed before the result is read. A null result leaves the screen open
		// with no message.
		dismissProgress();
		Bundle returnBundle = RutaxiOnlineApplication.getInstance().getAddFavoriteResult();
		if (returnBundle == null) return;
		boolean isOk = returnBundle.getBoolean("is_ok", false);
		if (isOk) {
			setResult(RESULT_OK);
			finish();
		} else {
			String error = returnBundle.getString("error");
			MessageDialog dialog = MessageDialog.newInstance(getString(R.string.message_dialog_title_01), error);
			dialog.show(getSupportFragmentManager(), "error_dialog");
		}
	}
	

	/**
	 * Handles the result of the update favorite request
	 */
	private void onUpdateFavoriteDone() {
		// Works the same way as onAddFavoriteDone, but reads the update result.
		dismissProgress();
		Bundle returnBundle = RutaxiOnlineApplication.getInstance().getUpdateFavoriteResult();
		if (returnBundle == null) return;
		boolean isOk = returnBundle.getBoolean("is_ok", false);
		if (isOk) {
			setResult(RESULT_OK);
			finish();
		} else {
			String error = returnBundle.getString("error");
			MessageDialog dialog = MessageDialog.newInstance(getString(R.string.message_dialog_title_01), error);
			dialog.show(getSupportFragmentManager(), "error_dialog");
		}
	}
	

	/**
	 * Display data
	 */
	private void fillFields() {
		nameView.setText(objectName);
		// For any type other than 1, the house and entrance fields are made INVISIBLE, so they
		// keep their space in the layout, and their text is left unchanged.
		int mode = objectType == 1 ? View.VISIBLE : View.INVISIBLE;
		houseEdit.setVisibility(mode);
		entranceEdit.setVisibility(mode);
		if (objectType == 1) {
			houseEdit.setText(objectHouse);
			entranceEdit.setText(objectEntrance);
		}
	}
	

	private void dismissProgress() {
		ProgressDialog.dismissDialog(progressDialog);
	}

	
	/**
	 * ServiceHelper callback
	 */
	@Override
	public void onIntentResult(int id, Intent requestIntent, int resultCode, Bundle data) {
		// Only one of the two ids can match; it is cleared before handling so a repeated callback
		// is ignored.
		if (id == addRequestId) {
			addRequestId = 0;
			onAddFavoriteDone();
		} else if (id == updateRequestId) {
			updateRequestId = 0;
			onUpdateFavoriteDone();
		} 
	}


    /**
     * Search activity callback
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
   	    super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed search result changes the object. The entrance is not part of the
        // result, so the earlier entrance value is kept.
        if (requestCode == 1) {    			// Search activity
        	if (resultCode == RESULT_OK) {
        		// A missing type extra gives 0, which is treated as a non-address object.
        		objectType = data.getIntExtra("type_object", 0);
        		objectId = data.getStringExtra("object_id"); 
        		objectName = data.getStringExtra("object_name"); 
        		objectHouse = data.getStringExtra("object_house");
                fillFields();
        	}
        } 
    }
	
	
	/**
	 * Activity life cycle callback method
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RutaxiOnlineApplication.getInstance().applyLocale(this);
		
		setContentView(R.layout.activity_edit_favorite);

   	    ActionBar actionBar = getActionBar();
   	    if (actionBar != null) {
   	    	actionBar.setDisplayHomeAsUpEnabled(true);
   	    	actionBar.setTitle(R.string.title_activity_edit_favorite);
   	    }

		// The dialog shown before a recreation is found again by its tag so the result handlers
		// can dismiss it.
		progressDialog = (ProgressDialog) getSupportFragmentManager().findFragmentByTag("progress_dialog");
		
		titleEdit = (EditText) findViewById(R.id.edit_title);
		nameView = (TextView) findViewById(R.id.text_name);
		houseEdit = (EditText) findViewById(R.id.edit_house);
		entranceEdit = (EditText) findViewById(R.id.edit_entrance);
		commentEdit = (EditText) findViewById(R.id.edit_comment);

		Intent intent = getIntent();
		if (intent != null) {
			String modeString = intent.getStringExtra("mode");
			if (modeString.equals("add")) {
				mode = 1;
			} else if (modeString.equals("edit")) {
				mode = 2;
			}
			
			// The intent values are loaded only on first creation. After a recreation the fields
			// get their text back from the views' own saved state, and the rest from onCreate's
			// saved state below.
			if (savedInstanceState == null) {
				if (mode == 2) {     // Edit existing favorite
					title = intent.getStringExtra("favorite_title");
					comment = intent.getStringExtra("favorite_comment");
					favoriteId = intent.getStringExtra("favorite_id");
					objectType = intent.getIntExtra("object_type", 1);
					objectId = intent.getStringExtra("object_id");
					objectName = intent.getStringExtra("object_name");
					objectHouse = intent.getStringExtra("object_house");
					objectEntrance = intent.getStringExtra("object_entrance");
				}
			}
		}
		// In edit mode the views are filled from the fields. After a recreation, title and comment
		// are still null here, and the views keep their restored text.
		if (mode == 2) {     // Edit existing favorite
			titleEdit.setText(title);
			commentEdit.setText(comment);
			nameView.setText(objectName);
			if (objectType == 1) {
				houseEdit.setText(objectHouse);
				entranceEdit.setText(objectEntrance);
			}
		}
		
		findViewById(R.id.text_name).setOnClickListener(new View.OnClickListener() {
	        @Override
			public void onClick(View v) {
	        	Intent searchIntent = new Intent(EditFavoriteActivity.this, SearchActivity.class);
	        	searchIntent.putExtra("route_point_number", -100);     // For favorite
	        	searchIntent.putExtra("mode_edit", true);
	        	startActivityForResult(searchIntent, 1);
	        }
		});

        findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
            @Override
    		public void onClick(View view) {
        		// All inputs are trimmed, so a house entered as "  " becomes empty and fails the
        		// check below.
        		title = titleEdit.getText().toString().trim();
        		comment = commentEdit.getText().toString().trim();
        		if (objectType == 1) {
        			objectHouse = houseEdit.getText().toString().trim();
        			objectEntrance = entranceEdit.getText().toString().trim();
        		} else {
        			// Non-address favorites are sent with no house or entrance.
        			objectHouse = objectEntrance = null;
        		}
        		boolean isError = false;

        		if (objectType == 1) {     // Address
	        		if (TextUtils.isEmpty(objectHouse)) isError = true;
        		}
        		if (isError) {
        			String message = getString(R.string.message_dialog_text_02);
					MessageDialog	errorDialog = MessageDialog.newInstance(getString(R.string.message_dialog_title_01), message);
        			errorDialog.show(getSupportFragmentManager(), "message_dialog");
        		} else {
        			// A mode of 0 falls through both branches, so nothing is sent and no dialog
        			// appears.
        			if (mode == 1) {          // Add mode
        				Favorite favorite = new Favorite(objectType, null, objectId, objectName, objectHouse, objectEntrance, title, comment);
        				sendAddFavorite(favorite);
        			} else if (mode == 2) {   // Edit mode
        				// An update differs from an add only in carrying the existing favoriteId;
        				// an add passes null.
        				Favorite favorite = new Favorite(objectType, favoriteId, objectId, objectName, objectHouse, objectEntrance, title, comment);
        				sendUpdateFavorite(favorite);
        			}
        		}
            }
        }); 
		
		// This state is restored after the listeners are set but before fillFields, so the name
		// and field visibility match the restored type.
		if (savedInstanceState != null) {
			addRequestId = savedInstanceState.getInt("ADD_FAVORITE_REQUEST_ID", 0);
			updateRequestId = savedInstanceState.getInt("UPDATE_FAVORITE_REQUEST_ID", 0); 
			favoriteId = savedInstanceState.getString("FAVORITE_ID");
			objectType = savedInstanceState.getInt("OBJECT_TYPE", 1);
			objectId = savedInstanceState.getString("OBJECT_ID");
			objectName = savedInstanceState.getString("OBJECT_NAME");
		}
		// A saved id with no pending request means the reply came in during recreation, so its
		// result is handled here.
		if (addRequestId != 0 && (!getServiceHelper().hasPendingRequest(addRequestId))) {
			addRequestId = 0;
			onAddFavoriteDone();
		}
		if (updateRequestId != 0 && (!getServiceHelper().hasPendingRequest(updateRequestId))) {
			updateRequestId = 0;
			onUpdateFavoriteDone();
		}
		
		// Applies the object's name and the house and entrance visibility, whether they came from
		// the intent, the saved state or the defaults.
		fillFields();

		// The open event is logged only on the first creation.
		if (savedInstanceState == null) {
			FlurryAgent.logEvent("Open_EditFavoriteActivity");
		}
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The Up arrow closes the screen without setting a result.
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}


	/**
	 * Activity life cycle callback method
	 */
	@Override
	protected final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Title, comment, house and entrance are not saved here; the edit views restore their own
		// text.
		outState.putInt("ADD_FAVORITE_REQUEST_ID", addRequestId);
		outState.putInt("UPDATE_FAVORITE_REQUEST_ID", updateRequestId);
		outState.putString("FAVORITE_ID", favoriteId);
		outState.putInt("OBJECT_TYPE", objectType);
		outState.putString("OBJECT_ID", objectId);
		outState.putString("OBJECT_NAME", objectName);
	}
	
	
}
