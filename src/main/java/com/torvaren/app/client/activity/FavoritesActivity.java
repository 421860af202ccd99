/*
 * Lists the account's favourites from the application's cached list and keeps that list in step
 * with the server: a get request fills the cache, each delete is followed by a new get, and a save
 * in EditFavoriteActivity returns here and triggers a get as well. Both request ids live in fields
 * and in the saved state, so onIntentResult can tell the two replies apart and a reply that
 * finished during recreation is replayed from onCreate. Both requests share one progress dialog
 * tag. In select mode the tapped row is returned together with the route point id the screen was
 * opened for.
 */
package com.torvaren.app.client.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torvaren.app.client.adapter.FavoriteAdapter;
import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.app.client.base.BaseActivity;
import com.torvaren.app.client.data.other.AuthInfo;
import com.torvaren.app.client.data.other.Favorite;
import com.torvaren.app.client.data.other.Route;
import com.torvaren.app.client.dialog.MessageDialog;
import com.torvaren.app.client.dialog.ProgressDialog;
import com.torvaren.app.client.listener.OnMinuteChangedListener;
import com.torvaren.rto.R;

/**
 * The account's favourite addresses. With mode "select" a tapped row is returned to the caller;
 * otherwise it opens EditFavoriteActivity. A row's remove icon deletes it on the server, and the
 * add button opens EditFavoriteActivity in add mode. The list is asked again after each change.
 */
public class FavoritesActivity extends BaseActivity implements OnMinuteChangedListener {

	private FavoriteAdapter adapter;

	/**
	 * 0 means no get is pending; set by loadFavorites and cleared when its reply is handled.
	 */
	private int getRequestId = 0;
	private int deleteRequestId = 0;
	/**
	 * Read from the launch intent; editMode and routePointId are only echoed back in the select
	 * result.
	 */
	private boolean selectMode = false;
	private boolean editMode = false;
	/**
	 * -1 when the caller passed no route point.
	 */
	private int routePointId = -1;

	private ProgressDialog progressDialog;

	/**
	 * Returns silently without a city, an account, or a login and password; nothing is then
	 * requested and no progress is shown.
	 */
	private void loadFavorites() {
		AuthInfo authInfo = RutaxiOnlineApplication.getInstance().getAuthInfo();
		Route city = RutaxiOnlineApplication.getInstance().getCity();
		if (city == null || authInfo == null) return;
		if (TextUtils.isEmpty(authInfo.getLogin()) || TextUtils.isEmpty(authInfo.getPassword())) return;

		getRequestId = getServiceHelper().requestFavorites(city.getUrl(), authInfo.getCode(), authInfo.getLogin(), authInfo.getPassword());
		showProgress(getString(R.string.progress_dialog_text_01));
	}

	private void showProgress(String message) {
		progressDialog = ProgressDialog.newInstance(message);
		ProgressDialog.showDialog(this, progressDialog, "progress_dialog");
	}

	/**
	 * Only a non-null bundle whose is_ok is false shows a dialog; the null bundle passed when
	 * onCreate replays a reply shows nothing.
	 */
	private void showError(Bundle status) {
		if (status != null && !status.getBoolean("is_ok", false)) {
			MessageDialog.newInstance(getString(R.string.message_dialog_title_01), status.getString("error"))
					.show(getSupportFragmentManager(), "message_dialog");
		}
	}

	/**
	 * Reads the application's list on every call, so the rows show whatever the last get stored.
	 */
	private void refreshFavorites() {
		adapter.setItems(RutaxiOnlineApplication.getInstance().getFavorites());
		adapter.notifyDataSetChanged();
	}

	/**
	 * The remove icon of the row at this position was tapped.
	 */
	@Override
	public void onMinuteChanged(int position) {
		AuthInfo authInfo = RutaxiOnlineApplication.getInstance().getAuthInfo();
		Route city = RutaxiOnlineApplication.getInstance().getCity();
		if (city == null || authInfo == null) return;

		// The position indexes the adapter's current items, so it must come from a row that is on
		// screen.
		Favorite favorite = (Favorite) adapter.getItem(position);
		deleteRequestId = getServiceHelper().deleteFavorite(city.getUrl(), authInfo.getCode(), authInfo.getLogin(), authInfo.getPassword(), favorite);
		showProgress(getString(R.string.progress_dialog_text_06));
	}

	@Override
	public void onIntentResult(int requestId, Intent input, int result, Bundle output) {
		// The list is refreshed from the cache first, then any error is shown over it.
		if (requestId == getRequestId) {
			getRequestId = 0;
			ProgressDialog.dismissDialog(progressDialog);
			refreshFavorites();
			showError(output);
		} else if (requestId == deleteRequestId) {
			deleteRequestId = 0;
			ProgressDialog.dismissDialog(progressDialog);
			showError(output);
			// Whether or not the delete succeeded, the list is asked again so the rows match the
			// server.
			loadFavorites();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// EditFavoriteActivity saved a favourite.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			loadFavorites();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RutaxiOnlineApplication.getInstance().applyLocale(this);

		setContentView(R.layout.activity_favorites);

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(R.string.title_activity_favorites);
		}

		Intent intent = getIntent();
		// Any other or missing mode means browse and edit.
		selectMode = "select".equals(intent.getStringExtra("mode"));
		routePointId = intent.getIntExtra("route_point_id", -1);
		editMode = intent.getBooleanExtra("mode_edit", false);

		adapter = new FavoriteAdapter(this, this);
		ListView listView = (ListView) findViewById(R.id.listView_favorites);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Favorite favorite = (Favorite) adapter.getItem(position);
				if (selectMode) {
					Intent result = new Intent();
					result.putExtra("route_point_id", routePointId);
					result.putExtra("object_id", favorite.getObjectId());
					result.putExtra("object_name", favorite.format(FavoritesActivity.this, true));
					result.putExtra("favorite_comment", favorite.getComment());
					result.putExtra("mode_edit", editMode);
					setResult(RESULT_OK, result);
					finish();
					return;
				}
				Intent edit = new Intent(FavoritesActivity.this, EditFavoriteActivity.class);
				edit.putExtra("mode", "edit");
				edit.putExtra("favorite_id", favorite.getItemId());
				edit.putExtra("favorite_title", favorite.getTitle());
				edit.putExtra("favorite_comment", favorite.getComment());
				edit.putExtra("object_type", favorite.getAddressType());
				edit.putExtra("object_id", favorite.getObjectId());
				edit.putExtra("object_name", favorite.getName());
				edit.putExtra("object_house", favorite.getHouse());
				edit.putExtra("object_entrance", favorite.getEntrance());
				// Request code 1 is the one onActivityResult checks, for both edit and add.
				startActivityForResult(edit, 1);
			}
		});

		findViewById(R.id.button_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent add = new Intent(FavoritesActivity.this, EditFavoriteActivity.class);
				add.putExtra("mode", "add");
				startActivityForResult(add, 1);
			}
		});

		// Fills the rows from the cache right away, so a recreated screen is not empty while it
		// waits.
		refreshFavorites();
		if (savedInstanceState == null) {
			loadFavorites();
		} else {
			// The dialog that was showing before recreation, so a later reply can dismiss it.
			progressDialog = (ProgressDialog) getSupportFragmentManager().findFragmentByTag("progress_dialog");
			getRequestId = savedInstanceState.getInt("GET_FAVORITES_REQUEST_ID", 0);
			deleteRequestId = savedInstanceState.getInt("DELETE_FAVORITE_REQUEST_ID", 0);
			// A request that ended while the screen was recreated is applied now.
			if (getRequestId != 0 && !getServiceHelper().hasPendingRequest(getRequestId)) {
				onIntentResult(getRequestId, null, 0, null);
			}
			if (deleteRequestId != 0 && !getServiceHelper().hasPendingRequest(deleteRequestId)) {
				onIntentResult(deleteRequestId, null, 0, null);
			}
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

	@Override
	protected final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Both ids are saved so that onCreate can replay a reply that ended while the screen was
		// gone.
		outState.putInt("GET_FAVORITES_REQUEST_ID", getRequestId);
		outState.putInt("DELETE_FAVORITE_REQUEST_ID", deleteRequestId);
	}
}
