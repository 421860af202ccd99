/*
 * Reads the object's route point, type, id and name from the intent and returns them unchanged,
 * adding only the edit fields that fit the type. The fields are filled from the intent on a first
 * start only, so after recreation the text the user typed, which the views restore, is kept. A
 * street cannot be saved without a house; any other type is saved without a check.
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

import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.app.client.base.BaseActivity;
import com.torvaren.app.client.dialog.MessageDialog;
import com.torvaren.rto.R;

/**
 * Shows the address object chosen for a route point and lets the user fill its house and entrance
 * (a street, type 1) or the comment (a favourite, type 1001), then returns the object with them.
 */
public class FillAddressActivity extends BaseActivity {

	/**
	 * 0 is the start point and picks the "from" title; any other value picks the "to" title. A
	 * missing extra also gives 0.
	 */
	private int routePointId;
	/**
	 * A missing extra gives 0, a type that shows no edit field.
	 */
	private int objectType;
	private String objectId;
	private String objectName;

	private EditText houseEdit;
	private EditText entranceEdit;
	private EditText commentEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RutaxiOnlineApplication.getInstance().applyLocale(this);

		setContentView(R.layout.activity_fill_address);

		Intent intent = getIntent();
		routePointId = intent.getIntExtra("route_point_id", 0);
		objectType = intent.getIntExtra("type_object", 0);
		objectId = intent.getStringExtra("object_id");
		objectName = intent.getStringExtra("object_name");

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(routePointId == 0 ? R.string.activity_actionbar_title_from : R.string.activity_actionbar_title_to);
		}

		houseEdit = (EditText) findViewById(R.id.edit_house);
		entranceEdit = (EditText) findViewById(R.id.edit_entrance);
		commentEdit = (EditText) findViewById(R.id.edit_comment);
		((TextView) findViewById(R.id.text_name)).setText(objectName);

		// Only a street has a house and an entrance; only a favourite has a comment.
		int streetFields = objectType == 1 ? View.VISIBLE : View.GONE;
		houseEdit.setVisibility(streetFields);
		entranceEdit.setVisibility(streetFields);
		commentEdit.setVisibility(objectType == 1001 ? View.VISIBLE : View.GONE);
		if (savedInstanceState == null) {
			houseEdit.setText(intent.getStringExtra("object_house"));
			entranceEdit.setText(intent.getStringExtra("object_entrance"));
			commentEdit.setText(intent.getStringExtra("favorite_comment"));
		}

		findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String house = houseEdit.getText().toString().trim();
				// A street with an empty or blank house shows a message and returns nothing.
				if (objectType == 1 && TextUtils.isEmpty(house)) {
					MessageDialog.newInstance(getString(R.string.message_dialog_title_01),
							getString(R.string.message_dialog_text_02)).show(getSupportFragmentManager(), "message_dialog");
					return;
				}
				Intent result = new Intent();
				result.putExtra("route_point_id", routePointId);
				result.putExtra("type_object", objectType);
				result.putExtra("object_id", objectId);
				result.putExtra("object_name", objectName);
				// Fields that do not belong to the type are left out of the result, not sent
				// empty.
				if (objectType == 1) {
					result.putExtra("object_house", house);
					result.putExtra("object_entrance", entranceEdit.getText().toString().trim());
				}
				if (objectType == 1001) {
					result.putExtra("favorite_comment", commentEdit.getText().toString().trim());
				}
				setResult(RESULT_OK, result);
				finish();
			}
		});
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
