/*
 * Lists the cached cities so the user can pick one, and returns the chosen city's id to the caller
 * as the "city_id" extra with RESULT_OK. On a fresh start, the entry whose id matches the
 * "current_city_id" extra is scrolled to and highlighted. A stored request id lets a cities reply
 * refresh the adapter. That reply comes through onIntentResult, or in onCreate when the request
 * finished before recreation.
 */
package com.torvaren.app.client.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.torvaren.app.client.adapter.CityAdapter;
import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.app.client.base.BaseActivity;
import com.torvaren.app.client.data.other.Route;
import com.torvaren.app.client.dialog.ProgressDialog;
import com.torvaren.rto.R;

import java.util.ArrayList;

public class CitiesActivity extends BaseActivity {

	private ProgressDialog progressDialog = null;
	private CityAdapter citiesAdapter = null;
	/**
	 * Id of an outstanding cities request, 0 when none. It is restored from saved state.
	 */
	private int getCitiesRequestId = 0;

	/**
	 * Closes the progress dialog and replaces the adapter items with the cached cities, which may
	 * have changed since creation.
	 */
	private void loadCities() {

		dismissProgress();
		ArrayList<Route> routes = RutaxiOnlineApplication.getInstance().getCities();
		citiesAdapter.setItems(routes);
		citiesAdapter.notifyDataSetChanged();
	}

	private void dismissProgress() {
		ProgressDialog.dismissDialog( progressDialog );
	}

	@Override
	public void onIntentResult( int requestId, Intent intent, int resultCode, Bundle extras ) {
		if ( requestId == getCitiesRequestId ) {
			getCitiesRequestId = 0;
			loadCities();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState ) {

		super.onCreate( savedInstanceState );

		RutaxiOnlineApplication.getInstance().applyLocale(this);

		setContentView( R.layout.activity_cities );

		ActionBar actionBar = getActionBar();
		if ( actionBar != null ) {
			actionBar.setDisplayHomeAsUpEnabled( true );
			actionBar.setTitle( R.string.layout_dialog_chose_city_text_03 );
		}

		progressDialog = (ProgressDialog) getSupportFragmentManager().findFragmentByTag("progress_dialog");

		citiesAdapter = new CityAdapter( this );
		final ListView list = (ListView) findViewById( R.id.listView_cities );
		list.setAdapter(citiesAdapter);
		list.setOnItemClickListener(
			new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					// A null item still finishes the activity but sets no result, so the caller
					// gets RESULT_CANCELED.
					final Route city = (Route) parent.getItemAtPosition(position);
					if ( city != null ) {
						Intent intent = new Intent();
						intent.putExtra( "city_id", city.getId() );
						setResult(RESULT_OK, intent);
					}

					finish();
				}
			}
		);

		// The adapter is filled from the cached list at once; it may still be null.
		ArrayList<Route> routes = RutaxiOnlineApplication.getInstance().getCities();
		citiesAdapter.setItems(routes);
		if ( savedInstanceState == null ) {

			// The current city is matched against getId, ignoring case, so the list scrolls to
			// it and highlights it. This happens only on a fresh start, and the first match wins.
			String currentCityId = getIntent().getStringExtra("current_city_id");
			if ( !TextUtils.isEmpty(currentCityId) && routes != null ) {
				for (int i = 0; i < routes.size(); ++i) {
					Route city = routes.get(i);
					if (city != null && city.getId().equalsIgnoreCase(currentCityId)) {
						list.setSelection(i);
						citiesAdapter.setSelectedIndex(i);
						break;
					}
				}
			}
		}

		citiesAdapter.notifyDataSetChanged();

		if ( savedInstanceState == null && routes != null && routes.isEmpty() ) {
		}

		if ( savedInstanceState != null ) {
			getCitiesRequestId = savedInstanceState.getInt( "GET_CITIES_REQUEST_ID", 0 );
		}

		// A reply that finished while the activity was being recreated is applied here rather than
		// through onIntentResult.
		if ( getCitiesRequestId != 0 && !getServiceHelper().hasPendingRequest( getCitiesRequestId ) ) {
			getCitiesRequestId = 0;
			loadCities();
		}

		if ( savedInstanceState == null ) {
			FlurryAgent.logEvent("Open_CitiesActivity");
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true without inflating anything keeps the options menu empty.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {

		// Up in the action bar closes the screen with whatever result was set, which by default is
		// none.
		if ( item.getItemId() == android.R.id.home ) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected( item );
	}

}
