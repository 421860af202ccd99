/*
 * Shows the airports and stations of the current city as a list and returns the one the user picks
 * to the activity that started this one. onCreate fills the adapter from the list cached in the
 * application object, then calls loadStations to request a fresh copy through the shared request
 * dispatcher and keeps the returned id in requestId. When onIntentResult gets that id,
 * refreshStations reloads the cached list and closes the progress dialog. The id is saved across
 * recreation, so onCreate can refresh the list if the request finished while no instance was
 * waiting for it.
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

import com.flurry.android.FlurryAgent;
import com.torvaren.app.client.adapter.AirportStationAdapter;
import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.app.client.base.BaseActivity;
import com.torvaren.app.client.data.other.AuthInfo;
import com.torvaren.app.client.data.other.Place;
import com.torvaren.app.client.data.other.Route;
import com.torvaren.app.client.dialog.ProgressDialog;
import com.torvaren.rto.R;

import java.util.ArrayList;

public class AirportsAndStationsActivity extends BaseActivity
{
    /**
     * Backs the list view; refreshStations replaces its items with the application's cached list.
     */
    private AirportStationAdapter adapter;

    /**
     * Id of the outstanding station request, 0 when none; onIntentResult compares results against
     * it.
     */
    private int requestId = 0;
    /**
     * Route point being filled, read from the "route_point_id" extra: 0 is the first point, a
     * positive value a later point, -100 a favorite address, and -1 when the extra is absent. It
     * is sent back unchanged in the result.
     */
    private int routePointId = -1;
    /**
     * Read from the "mode_edit" extra and passed back in the result unchanged.
     */
    private boolean editMode = false;

    /**
     * Either the dialog created in loadStations or the one found by tag in onCreate after
     * recreation; null when neither exists.
     */
    private ProgressDialog progressDialog;

    /**
     * Sends a request only when login, password and the city's domain are all non-empty; the phone
     * code is sent even if empty. With showProgress the dialog is shown under the tag
     * "progress_dialog", which is the tag onCreate uses to find it again.
     */
    private void loadStations(boolean showProgress)
    {
        AuthInfo authInfo = RutaxiOnlineApplication.getInstance().getAuthInfo();
        Route city = RutaxiOnlineApplication.getInstance().getCity();

        // Without a city or credentials no request is sent, requestId stays as it was and no
        // dialog is shown.
        if (city == null) return;
        if (authInfo == null) return;

        String phoneCode = authInfo.getCode();
        String login = authInfo.getLogin();
        String password = authInfo.getPassword();
        String domain = city.getUrl();

        if (TextUtils.isEmpty(login)) return;
        if (TextUtils.isEmpty(password)) return;
        if (TextUtils.isEmpty(domain)) return;

        // Overwrites any earlier id, so only the completion of the latest request triggers
        // refreshStations.
        requestId = getServiceHelper().requestAirportsAndStations(domain, phoneCode, login, password);

        if (showProgress == true)
        {
            progressDialog = ProgressDialog.newInstance(getString(R.string.progress_dialog_text_01));
            ProgressDialog.showDialog(AirportsAndStationsActivity.this, progressDialog, "progress_dialog");
        }
    }
    
    /**
     * Reached from onIntentResult and from onCreate when the restored request is no longer
     * pending, so the application's cached list is read only after the request has completed.
     */
    private void refreshStations()
    {
        ArrayList<Place> items = RutaxiOnlineApplication.getInstance().getAirportsAndStations();

        adapter.setItems(items);
        adapter.notifyDataSetChanged();

        ProgressDialog.dismissDialog(progressDialog);
    }

    @Override
    public void onIntentResult(int requestId, Intent input, int result, Bundle output)
    {
        // Results carrying any other request id are ignored.
        if (requestId == this.requestId)
        {
            // Cleared before refreshing, so the same id delivered a second time does nothing.
            this.requestId = 0;

            refreshStations();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        RutaxiOnlineApplication.getInstance().applyLocale(this);

        setContentView(R.layout.activity_airports_and_stations);

        ActionBar actionBar = getActionBar();

        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();

        if (intent != null)
        {
            routePointId = intent.getIntExtra("route_point_id", -1);
            editMode = intent.getBooleanExtra("mode_edit", false);
        }

        // Title by route point: 0 gives the "from" title, any positive value the "to" title, -100
        // the favorite title, and any other value, including the default -1, the unknown text.
        int resId = R.string.text_unknown_01;

        if (routePointId == 0)
        {
            resId = R.string.activity_actionbar_title_from;
        }
        else if (routePointId > 0)
        {
            resId = R.string.activity_actionbar_title_to;
        }
        else if (routePointId == -100)
        {
            // selecting a favorite address
            resId = R.string.activity_actionbar_title_favorite;
        }

        if (actionBar != null)
        {
            actionBar.setTitle(resId);
        }

        // Recovers a dialog that survived recreation, so that refreshStations can still dismiss
        // it.
        progressDialog = (ProgressDialog) getSupportFragmentManager().findFragmentByTag("progress_dialog");

        adapter = new AirportStationAdapter(this);
        
        ListView listView = (ListView) findViewById(R.id.listView_stations);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
            {
                Place place = (Place) adapter.getItem(pos);
                if (place != null)
                {
                    Intent data = new Intent();
                    int resultCode = RESULT_CANCELED;

                    if (place != null)
                    {
                        // Only route point 0 logs the first-point event; every other value,
                        // including -100, logs the later-point event.
                        if (routePointId == 0)
                        {
                            FlurryAgent.logEvent("SelectAddress_AirportsAndStations_Point_1");
                        }
                        else
                        {
                            FlurryAgent.logEvent("SelectAddress_AirportsAndStations_Point_N");
                        }

                        data.putExtra("type_object", 3);
                        data.putExtra("route_point_id", routePointId);
                        data.putExtra("mode_edit", editMode);

                        data.putExtra("object_id", place.getId());
                        data.putExtra("object_name", place.getName());

                        // The caller reads the place from the extras with type_object 3.
                        resultCode = RESULT_OK;
                    }

                    // Returns RESULT_OK with the extras and closes the screen.
                    AirportsAndStationsActivity.this.setResult(resultCode, data);
                    AirportsAndStationsActivity.this.finish();
                }
            }
        });

        // Cached items are shown at once, while the request below fetches an updated list.
        ArrayList<Place> items = RutaxiOnlineApplication.getInstance().getAirportsAndStations();

        adapter.setItems(items);

        // On first creation a request is sent in every case; the dialog appears only when nothing
        // is cached. For example, an empty or null list shows the dialog, while three cached
        // places refresh silently. On recreation no new request is sent, and the saved id is
        // restored instead.
        if (savedInstanceState == null)
        {
            if ((items == null) || (items.isEmpty() == true))
            {
                loadStations(true);
            }
            else
            {
                loadStations(false);
            }
        }

        if (savedInstanceState != null)
        {
            requestId = savedInstanceState.getInt("GET_AIRPORTS_AND_STATIONS_REQUEST_ID", 0);
        }

        // If the dispatcher no longer reports the restored request as pending, its completion is
        // not awaited through onIntentResult, so the list is refreshed from the cache here.
        if (requestId != 0)
        {
            if (getServiceHelper().hasPendingRequest(requestId) == false)
            {
                requestId = 0;

                refreshStations();
            }
        }


        // The open event is logged once per launch, not on recreation.
        if (savedInstanceState == null)
        {
            FlurryAgent.logEvent("Open_AirportsAndStationsActivity");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                // Up finishes without calling setResult, so the caller receives Android's default
                // RESULT_CANCELED.
                finish();
                return true;
            }
            
            default:
            {
                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected final void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Read back in onCreate to resume tracking the request.
        outState.putInt("GET_AIRPORTS_AND_STATIONS_REQUEST_ID", requestId);
    }
}
