/*
 * Splash screen that loads the city list and, when city autodetection is on and location
 * permission is granted, listens for GPS and network fixes before opening OrderMainActivity. A
 * fresh launch requests the cities. When the reply arrives, showRetryDialog sets cityReady if the
 * application holds a city list, or otherwise offers a confirm dialog to retry or quit. A Timer
 * ticks every 100 ms. Once the cities are ready and there is no provider, a deep link, an accurate
 * fix, or more than 5000 ms elapsed, it posts openOrderMain to the main thread. That screen is
 * started for a result, and this activity finishes when it returns.
 */
package com.torvaren.app.client.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.torvaren.app.client.application.AppBrand;
import com.torvaren.app.client.application.AppConfig;
import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.app.client.base.BaseActivity;
import com.torvaren.app.client.data.other.DeepLinksParameters;
import com.torvaren.app.client.dialog.ConfirmDialog;
import com.torvaren.app.client.listener.OnBundleActionListener;
import com.torvaren.rto.R;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Main splash screen activity class
 */
public class DetectCityActivity extends BaseActivity implements OnBundleActionListener {
	
	/**
	 * Id of the pending city request; zero when none is pending.
	 */
	private int cityRequestId;
	/**
	 * This is set only in showRetryDialog, once the cities list exists, and survives recreation.
	 * The timer waits on it before leaving the splash screen.
	 */
	private boolean cityReady;
	/**
	 * These three values are read from the launching intent on every creation and passed through
	 * unchanged to the order screen.
	 */
	private boolean isDeepLinks;
	private String externalCity;
	private DeepLinksParameters deepLinksParameters;
	/**
	 * A handler on the main looper, needed because the TimerTask runs on the timer's own thread
	 * but must touch views.
	 */
	private Handler handler;
	private Timer timer;
	/**
	 * True when at least one of GPS or network was enabled and registered. It is forced to false
	 * when autodetection is off, so the timer does not wait for a fix.
	 */
	private boolean hasProvider;
	/**
	 * Set once the kept fix reports an accuracy under 1000 m; it is never reset.
	 */
	private boolean hasAccurateLocation;
	/**
	 * The best fix seen so far, as judged by isBetterLocation.
	 */
	private Location location;
	private LocationListener locationListener = new LocationUpdateListener();
	
	
    /**
     * Keeps only the better of each new fix and the stored one; the other callbacks do nothing.
     */
    private class LocationUpdateListener implements LocationListener {
        
    	@Override
        public void onLocationChanged(Location loc) {
        	if (loc != null) {
	        	if (isBetterLocation(loc, location)) {
	        		location = loc;
	        	}
	            // The test is made on the kept location, not on the new fix, so an accurate new
	            // fix that was rejected does not count.
	            if (location != null && location.getAccuracy() < 1000.0f) {
	            	hasAccurateLocation = true;
	            }
        	}
        }
        
        @Override
        public void onProviderDisabled(String provider) {
        }
        
        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
        
    }
    
    
    /**
     * Decides by age first, then accuracy. A fix more than 2 minutes newer always wins, and one
     * more than 2 minutes older always loses. Otherwise, a fix that is 1 minute newer and 50 m
     * less accurate wins only if it comes from the same provider, since 50 is within the 200 m
     * allowance. The accuracy difference is cut to an int, so a fix only 0.5 m better counts as
     * equally accurate.
     */
    private boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) return true;
    
        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > 2 * 60 * 1000; // 2 minutes
        boolean isSignificantlyOlder = timeDelta < -2 * 60 * 1000; // 2 minutes
        boolean isNewer = timeDelta > 0;
    
        if (isSignificantlyNewer) return true;
        else if (isSignificantlyOlder) return false;
    
        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0; 
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;
    
        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());
    
        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) return true;
        else if (isNewer && !isLessAccurate) return true;
        else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) return true;
    
        return false;
    }
    
    
    /**
     * Two null provider names count as the same.
     */
    private boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) return (provider2 == null);
        return provider1.equals(provider2);
    }

	
    private void openOrderMain() {
		// The fix is read here for the last time, so the updates stop.
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (locationManager != null) locationManager.removeUpdates(locationListener);
		Intent intent = new Intent(this, OrderMainActivity.class);
		intent.putExtra("external_city", externalCity);
		intent.putExtra("is_deep_links", isDeepLinks);
		intent.putExtra("deep_links_parameters", deepLinksParameters);
		// The detected coordinates are passed only for a normal launch with an accurate fix; a
		// deep link launch never carries them.
		if (!isDeepLinks) {
			if (hasAccurateLocation && location != null) {
				intent.putExtra("is_detected_location", true);
				intent.putExtra("detected_lat", location.getLatitude());
				intent.putExtra("detected_lon", location.getLongitude());
			}
		}
		// Request code 1 is handled in onActivityResult, which closes the splash once the order
		// screen returns.
		startActivityForResult(intent, 1);
    }


    /**
     * The progress bar shown here stays visible until the timer task hides it just before the
     * order screen opens.
     */
    private void startCityDetection() {
		cityRequestId = getServiceHelper().requestCities(true);
		View view = findViewById(R.id.progressBar);
		view.setVisibility(View.VISIBLE);
	}

    
    /**
     * Success is judged by whether the application now holds a city list, not by the callback's
     * data. The confirm dialog uses id 1, which onFirstAction and onSecondAction handle.
     */
    private void showRetryDialog() {
		if (RutaxiOnlineApplication.getInstance().getCities() != null) {
			cityReady = true;
			return;
		}
		ConfirmDialog dialog = ConfirmDialog.newInstance(1, getString(R.string.message_dialog_title_01), getString(R.string.yes_no_dialog_text_09), null);
		dialog.show(getSupportFragmentManager(), "yes_no_retry");
    }

    
    /**
     * ServiceHelper callback
     */
	@Override
	public void onIntentResult(int id, Intent requestIntent, int resultCode, Bundle data) {
		// The id is cleared so a repeated callback is ignored.
		if (id == cityRequestId) {
			cityRequestId = 0;
			showRetryDialog();
		}
	}

	
	/**
	 * Confirm dialog's first button callback
	 */
	@Override
	public void onFirstAction(int id, Bundle data) {
		// Retry sends a new city request and shows the progress bar again.
		if (id == 1) {
			startCityDetection();
		}
	}


	/**
	 * Confirm dialog's second button callback
	 */
	@Override
	public void onSecondAction(int id, Bundle data) {
		// Declining the retry closes the splash.
		if (id == 1) {
			finish();
		}
	}


    /**
     * Main order screen activity callback.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
        // Any result code from the order screen, including cancel, finishes the splash.
        if (requestCode == 1) {   // Order main
	        finish();
        }
    }

    
	/**
	 * Activity life cycle callback
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RutaxiOnlineApplication.getInstance().applyLocale(this);

        setContentView(R.layout.activity_splash);
		
		Intent intent = getIntent();
		isDeepLinks = intent.getBooleanExtra("is_deep_links", false);
		externalCity = intent.getStringExtra("external_city");
		deepLinksParameters = (DeepLinksParameters) intent.getParcelableExtra("deep_links_parameters");
		if (savedInstanceState == null) {
			// Only a fresh launch starts the request. After a recreation the saved request id is
			// checked instead.
			startCityDetection();
		} else {
			// Both the pending request id and the ready flag survive a recreation, so the timer
			// can still open the order screen.
			cityRequestId = savedInstanceState.getInt("GET_CITIES_REQUEST_ID", 0);
			cityReady = savedInstanceState.getBoolean("CITY_READY", false);
			// The reply may have come in during recreation; in that case the outcome is checked
			// here instead.
			if (cityRequestId != 0 && (!getServiceHelper().hasPendingRequest(cityRequestId))) {
				cityRequestId = 0;
				showRetryDialog();
			}
		}

		Location lastLoc = null;
		Location netLoc = null;
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Location updates are requested only when city autodetection is on and either the coarse
		// or the fine location permission has been granted.
		if (RutaxiOnlineApplication.getInstance().isCityAutodetection() &&
			(android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
			android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) 
		{
			if (locationManager != null) {
				// Each enabled provider contributes its last known fix and registers the same
				// listener, so GPS and network fixes compete through isBetterLocation.
				if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					hasProvider = true;
					lastLoc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					// Updates come at most every 100 ms with no minimum distance. They go on until
					// the order screen opens or onDestroy removes the listener.
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100, 0, locationListener);
				}
				if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					hasProvider = true;
					netLoc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 100, 0, locationListener);
				}
			}
		}
		Location bestLoc = null;
        if (lastLoc == null || netLoc != null) {
        	if (lastLoc == null && netLoc != null) {
        		bestLoc = netLoc;
        	} else if (lastLoc != null && netLoc != null) {
        		if (lastLoc.getTime() <= netLoc.getTime()) {
        			bestLoc = lastLoc;
        		} else {
        			bestLoc = netLoc;
        		}
        	}
        } else {
        	bestLoc = lastLoc;
        }
        long currentTime = new Date().getTime();
        if (bestLoc != null) {
	        long locationTime = bestLoc.getTime();
	        long diff = currentTime - locationTime;
	        if (diff < 1000 * 60 * 10) { 		// 10 minutes limit
	        	float accuracy = bestLoc.getAccuracy();
	        }
        }
        
        AppBrand.Flavor flavor = AppConfig.flavor;
        if (flavor == AppBrand.Flavor.Jetax) {
        	
        }
        
        if (!RutaxiOnlineApplication.getInstance().isCityAutodetection()) hasProvider = false;

        // The timer is created here but scheduled in onPostCreate, which runs after onCreate;
        // onDestroy cancels it.
        timer = new Timer();
		handler = new Handler(Looper.getMainLooper());
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A failure while cancelling is printed and does not stop the rest of the cleanup.
		try {
			timer.cancel();
		} catch (Exception e) {
			e.printStackTrace();
		}
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	    // Removing the listener here stops updates if the activity is destroyed before the order
	    // screen opens.
	    if (locationManager != null) locationManager.removeUpdates(locationListener);
	}
	
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The task runs every 100 ms from the start, and counter adds 100 on each run, so it
		// roughly tracks the elapsed milliseconds. A fix is waited for until counter passes 5000,
		// which happens on the 51st run.
		timer.schedule(new TimerTask() {
			private int counter = 0;
			@Override
			public void run() {
				counter += 100;
				if ((cityReady && hasProvider && (hasAccurateLocation || counter > 5000)) || 
					(cityReady && (!hasProvider)) || 
					(cityReady && isDeepLinks)) 
				{
					// The timer is cancelled first so the task cannot fire again while the posted
					// work is still waiting to run on the main thread.
					timer.cancel();
					handler.post(new Runnable() {
						@Override
						public void run() {
							View view = findViewById(R.id.progressBar);
							view.setVisibility(View.INVISIBLE);
							openOrderMain();
					    }
					});
				}
			}
		}, 0, 100);
	}
	
	
	/**
	 * Activity life cycle callback
	 */
	@Override
	protected final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending city request id is saved so a recreated activity can check whether its reply
		// already arrived.
		outState.putInt("GET_CITIES_REQUEST_ID", cityRequestId);
		// The ready flag is saved too, because after recreation no new callback will set it again.
		outState.putBoolean("CITY_READY", cityReady);
	}

	
}
