/*
 * Lets the user pick a point on an osmdroid map and returns either a geocoded street or raw
 * coordinates to the caller. In address mode, a map tap or the first location fix calls geocodeAt.
 * When the geocode result arrives, applyGeocodeResult reads it from the application and shows it
 * in a marker bubble. Tapping the bubble returns the street data, but only if a street was found.
 * In send-my-location mode, a tap or the first fix only places the bubble, and tapping it returns
 * the latitude and longitude. The tile source is chosen from the city's map provider, and request
 * ids are saved in instance state and re-checked in onCreate.
 */
package com.torvaren.app.client.activity;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.app.client.base.BaseActivity;
import com.torvaren.app.client.data.other.Place;
import com.torvaren.app.client.data.other.Route;
import com.torvaren.app.client.dialog.ConfirmDialog;
import com.torvaren.app.client.listener.OnBundleActionListener;
import com.torvaren.rto.R;

import java.util.ArrayList;
import java.util.Locale;

import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.infowindow.InfoWindow;
import org.osmdroid.views.overlay.mylocation.IMyLocationConsumer;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

/**
 * Экран поиска и выбора адреса на карте
 * 
 */

public class MapOsm2GisSearchActivity 
	extends BaseActivity implements OnBundleActionListener {
	
	/* * * * * * * * * * Константы * * * * * * * * * */
	
	private static final int MODE_SELECT_ADDRESS = 0;
	/**
	 * Chosen in onCreate: an intent "mode" of exactly "send_my_location" selects this value;
	 * anything else keeps address selection.
	 */
	private static final int MODE_SEND_MY_LOCATION = 1;
	
	/* * * * * * * * * * Хранимые поля * * * * * * * * * */
	
	// Управляет работой текущей активити
	
	private int geocodeRequestId = 0;
	/**
	 * The result of this request is handled by finishWithRoutePoint, both in onIntentResult and
	 * after recreation.
	 */
	private int addressObjectsRequestId = 0;
	/**
	 * Taken from the intent, with -1 as the default, and returned unchanged. It drives the title:
	 * 0 means "from", above 0 means "to", and -100 means favorite.
	 */
	private int routePointId = -1;
	/**
	 * Reset by every geocodeAt and set only when the geocode result has a non-empty street; the
	 * bubble's click handler checks it in address mode.
	 */
	private boolean streetFound = false;
	private boolean editMode = false;
	/**
	 * The client position from the intent's bundle in coordinate mode; centerMap uses it as the
	 * map centre.
	 */
	private GeoPoint clientLocation;
	private int sendLocationMode = MODE_SELECT_ADDRESS;
	
	// Хранит текущую позицию на карте
	
	private GeoPoint currentPoint = null;
	
	// Хранит обработчик нажатий на карту
	
	private MapTapListener tapListener = new MapTapListener();
	
	// Хранит поставщика изображений значков
	
	private MarkerTileProvider tileProvider = null;
	
	// Хранит оверлей, отображающий текущее местоположение пользователя
	
	private MyLocationNewOverlay myLocationOverlay = null;
	
	// Хранит оверлей, отображающий метку
	
	private Marker markerOverlay = null;
	
	/**
	 * Filled from the latest geocode result that had a street, and sent back in the result intent.
	 */
	private String objectName;
	private String streetId;	
	private String houseNumber;
	
	/* * * * * * * * * * Вложенные классы * * * * * * * * * */
	
	// Обработчик нажатий на экран
	
	private class MapTapListener implements MapEventsReceiver {
	
		/**
		 * After a tap starts a geocode, further taps are ignored until applyGeocodeResult calls
		 * resetTap. In coordinate mode the flag is never set, so every tap moves the bubble.
		 */
		private boolean tapHandled = false;
		
		void resetTap() {
			tapHandled = false;
		}

		@Override
		public boolean singleTapConfirmedHelper(GeoPoint p) {
			if (!tapHandled) {
				if (sendLocationMode == MODE_SEND_MY_LOCATION) {
					showPointBubble(p);
				} else {
					geocodeAt(p);
					tapHandled = true;
				}
			}
			// Returns false in every case, so the tap is never reported as consumed.
			return false;
		}

		@Override
		public boolean longPressHelper(GeoPoint p) {
			return false;
		}
		
	}
	
	// Поставщик изображений значков
	
	private class MarkerTileProvider {

		/**
		 * Used only to decode drawable resources for the marker and person icons.
		 */
		private final Context context;

		MarkerTileProvider(final Context context) {
			this.context = context;
		}

		public Drawable getMarkerDefault() {
			Resources r = context.getResources();
			// Each call decodes the bitmap again and wraps it in a new drawable.
			return new BitmapDrawable(r, BitmapFactory.decodeResource(r, R.drawable.ic_map_blue));
		}

		public Bitmap getPerson() {
			return BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_marker_check_7);
		}
		
	}

	// Поставщик местоположения на основе сетевого провайдера

	private class LocationProvider implements
			IMyLocationProvider {
		
		/**
		 * Stays null until startLocationProvider runs, and fixes are forwarded only while it is
		 * set.
		 */
		IMyLocationConsumer overlay = null;
		private LocationUpdateListener listener = new LocationUpdateListener();
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		
		class LocationUpdateListener implements LocationListener {
			
			@SuppressWarnings("unused")
			private Location lastLocation = null;

			@Override
			public void onLocationChanged(Location location) {
				if (location != null && overlay != null) {
					overlay.onLocationChanged(location, LocationProvider.this);					
				}
			}

			@Override
			public void onProviderDisabled(String provider) {

			}

			@Override
			public void onProviderEnabled(String provider) {

			}

			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) {

			}

		}

		public void stopLocationProvider() {
			locationManager.removeUpdates(listener);
		}

		public void destroy() {
			stopLocationProvider();
		}

		public boolean startLocationProvider(IMyLocationConsumer consumer) {
			overlay = consumer;
			// Uses the network provider with 0 ms and 0 m thresholds, so every update the system
			// delivers is forwarded.
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0f,
					listener);
			return true;
		}

		public Location getLastKnownLocation() {
			// Returns the network provider's cached fix, which may be null if there has been none.
			return locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}

	}
	
	// Всплывающее окно со свойствами маркера
	private class BubbleInfoWindow extends InfoWindow {
		
		private String title;
		private String description;
		
		/**
		 * Set only by the three-argument constructor that showPointBubble uses; coordinate mode
		 * returns it on click.
		 */
		GeoPoint location;

		/** Initilization inside a MapView */
		BubbleInfoWindow(int layoutResId, MapView mapView) {
			super(layoutResId, mapView);
		}
		
		BubbleInfoWindow(int layoutResId, MapView mapView, GeoPoint location) {
			super(layoutResId, mapView);
			this.location = location;
		}	
		@Override
		public void onClose() {
		}

		@Override
		public void onOpen(Object item) {
			
			LinearLayout layout = (LinearLayout)mView.findViewById(R.id.bubble_layout);
			Button btn = (Button)mView.findViewById(R.id.bubble_moreinfo);
			TextView txtTitle = (TextView)mView.findViewById(R.id.bubble_title);
			TextView txtDescription = (TextView)mView.findViewById(R.id.bubble_description);
			TextView txtSubdescription = (TextView)mView.findViewById(R.id.bubble_subdescription);
			
			txtTitle.setText(title);
			txtDescription.setText(description);
	        		
			// The whole bubble view acts as the confirm button; a click sets the result and closes
			// the screen.
			mView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent;
					// A point whose geocode found no street returns nothing.
					if (sendLocationMode == MODE_SELECT_ADDRESS && !streetFound) return;
					if (sendLocationMode == MODE_SELECT_ADDRESS) {
						FlurryAgent
								.logEvent((routePointId == 0) ? "SelectAddress_MapOsm_Point_1"
										: "SelectAddress_MapOsm_Point_N");
						intent = new Intent();
						// A geocoded street is always returned with object_type 1, whereas
						// finishWithRoutePoint passes the place's own kind.
						intent.putExtra("route_point_id", routePointId);
						intent.putExtra("object_id", streetId);
						intent.putExtra("object_type", 1);
						intent.putExtra("object_name", objectName);
						intent.putExtra("object_house", houseNumber);
						intent.putExtra("mode_edit", editMode);
					} else {
						intent = new Intent();
						// Locale.ROOT keeps '.' as the decimal separator whatever the device
						// locale; for example, 55.7558 becomes "55.75580".
						String lat = String.format(Locale.ROOT, "%.5f", location.getLatitude());
						String lon = String.format(Locale.ROOT, "%.5f", location.getLongitude());
						intent.putExtra("location_lat", lat);
						intent.putExtra("location_lon", lon);
					}
					setResult(RESULT_OK, intent);
					finish();
				}
				
			});
	
		}
		
		public void setTitle(String title) {
			this.title = title;
		}

		public void setDescription(String description) {
			this.description = description;
		}
		
	}
	
	/* * * * * * * * * * Приватные методы (кроме системных и бизнес-логики) * * * * * * * * * */
	
	// Запускает процесс построения адреса по координатам
		
	private void geocodeAt(GeoPoint geopoint) {
		
		// The point is stored so that applyGeocodeResult can place the marker where the request
		// was made.
		currentPoint = geopoint;
		streetFound = false;
		
		Route city = RutaxiOnlineApplication.getInstance().getCity();
        // Assumes a city is set; getCity returning null here throws.
        geocodeRequestId = getServiceHelper().geocode(city.getUrl(), geopoint);
		
	}
	
	// Показывает найденный адрес на экране
	
	private void showPoint(GeoPoint point, String result) {

		// A single marker is created lazily and reused, so repeated geocodes move it instead of
		// adding overlays.
		MapView map = (MapView) findViewById(R.id.map);
	    map.getController().setCenter(point);

		if (markerOverlay == null) {
		    markerOverlay = new Marker(map);
		    markerOverlay.setIcon(tileProvider.getMarkerDefault());
		    map.getOverlays().add(markerOverlay);
		}
		
		markerOverlay.setPosition(point);
		// Anchoring at (0.5, 1.0) puts the bottom centre of the icon on the point.
		markerOverlay.setAnchor(0.5f, 1.0f);
		
		// The previous bubble is closed before being replaced, so only one stays open.
		InfoWindow infoWindow = markerOverlay.getInfoWindow();
		if (infoWindow != null) {
			infoWindow.close();
		}
		
		infoWindow = new BubbleInfoWindow(R.layout.bonuspack_bubble, map);
		markerOverlay.setInfoWindow(infoWindow);
		
        ((BubbleInfoWindow) infoWindow).setTitle(getString(R.string.activity_map_search_text_01));
        ((BubbleInfoWindow) infoWindow).setDescription(result);
        
        markerOverlay.showInfoWindow();
        map.invalidate();
        
	}
	
	// Показывает информационное окно на экране 
	
	private void showPointBubble(GeoPoint point) {
		
		// Does the same as showPoint but with fixed texts, and stores the point in the bubble so a
		// click can return its coordinates.
		MapView map = (MapView) findViewById(R.id.map);
	    map.getController().setCenter(point);

		if (markerOverlay == null) {
		    markerOverlay = new Marker(map);
		    markerOverlay.setIcon(tileProvider.getMarkerDefault());
		    map.getOverlays().add(markerOverlay);
		}
		
		markerOverlay.setPosition(point);
		markerOverlay.setAnchor(0.5f, 1.0f);
		
		InfoWindow infoWindow = markerOverlay.getInfoWindow();
		if (infoWindow != null) {
			infoWindow.close();
		}
		
		infoWindow = new BubbleInfoWindow(R.layout.bonuspack_bubble, map, point);
		markerOverlay.setInfoWindow(infoWindow);
		
        ((BubbleInfoWindow) infoWindow).setTitle(getString(R.string.activity_map_search_text_02));
        ((BubbleInfoWindow) infoWindow).setDescription(getString(R.string.activity_map_search_text_03));
        
        markerOverlay.showInfoWindow();
        map.invalidate();		
		
	}
	
	
	private void centerMap() {
		
		MapView map = (MapView) findViewById(R.id.map);
		if (map == null) return;
		
		Route city = RutaxiOnlineApplication.getInstance().getCity();
		if (city == null) return;
		
		String latStr, lonStr, zoomStr;
		
		// Coordinate mode centres on the client's location passed in the intent, at fixed zoom 17;
		// otherwise it uses the city's stored centre and zoom.
		if (sendLocationMode == MODE_SEND_MY_LOCATION && clientLocation != null) {

			latStr = Double.toString(clientLocation.getLatitude()).replace(',', '.');
			lonStr = Double.toString(clientLocation.getLongitude()).replace(',', '.');
			zoomStr = "17";

		} else {

			latStr = city.getLatitude();
			lonStr = city.getLongitude();
			zoomStr = city.getZoom();

		}
		
		if (!TextUtils.isEmpty(latStr) && !TextUtils.isEmpty(lonStr)) {
			try {
				GeoPoint point;
				point = new GeoPoint(Double.parseDouble(latStr), Double.parseDouble(lonStr));
				// Any parse failure is swallowed. Because the zoom is parsed before the centre is
				// set, an empty or non-numeric zoom leaves the map unmoved.
				map.getController().setZoom(Integer.parseInt(zoomStr));
				map.getController().setCenter(point);				
			} catch (Exception e) {}
		}
		
	}
	
	private void applyGeocodeResult() {
		
		// Taps are re-enabled even if the result is missing, so the user can try again.
		tapListener.resetTap();
		
		Bundle bundle = RutaxiOnlineApplication.getInstance().getGeocodeResult();
		if (bundle != null) {
			
			String text = bundle.getString("result_text");
			String street = bundle.getString("result_street");
			String house = bundle.getString("result_house");
			String streetId = bundle.getString("result_street_id");
			
			// Если найдена улица, то сохраняем найденные данные
			
			if (!TextUtils.isEmpty(street)) {
				streetFound = true;
				objectName = street;
				this.streetId = streetId;
				this.houseNumber = house;
			}
			
			showPoint(currentPoint, text);
		}
		
	}
	
	// Завершает работу активити с возвратом выбранной остановки
	
	private void finishWithRoutePoint() {
		
		// Only the first place is used. On failure, an empty list or a null status, nothing
		// happens and the screen stays open.
		Bundle bundle = RutaxiOnlineApplication.getInstance().getAddressObjectsStatus();
		if (bundle != null) {
			if (bundle.getBoolean("is_ok", false)) {
				ArrayList<Place> addressObjects = RutaxiOnlineApplication.getInstance().getAddressObjects();
				if (addressObjects != null && !addressObjects.isEmpty()) {
					Place object = addressObjects.get(0);
					Intent intent = new Intent();
					intent.putExtra("route_point_id", routePointId);
					intent.putExtra("object_id", object.getId());
					intent.putExtra("object_type", object.getKind());
					intent.putExtra("object_name", object.getName());
					intent.putExtra("object_house", houseNumber);
					intent.putExtra("mode_edit", editMode);
					setResult(RESULT_OK, intent);
					finish();
					return;
				}
			}
		}
		
	}
	
	/* * * * * * * * * * Обработчики бизнес-логики * * * * * * * * * */
	
	@Override
	public void onIntentResult(int resultId, Intent intent, int resultCode, Bundle bundle) {
		// Each id is reset to 0 before handling, so a repeated delivery with the same id is
		// ignored.
		if (resultId == geocodeRequestId) {
			geocodeRequestId = 0;
			applyGeocodeResult();
		} else if (resultId == addressObjectsRequestId) {
			addressObjectsRequestId = 0;
			finishWithRoutePoint();
		} 
	}

	@Override public void onFirstAction(int tag, Bundle args) {
		// Tag 1 is the location-settings dialog from onCreate. Yes opens the system settings and
		// closes this screen; no just centres the map.
		if (tag == 1) {
			Intent i = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivity(i);
			finish();
		}
	}

	@Override public void onSecondAction(int tag, Bundle args) {
		if (tag == 1) {
			centerMap();
		}
	}
	
	/* * * * * * * * * * Системные обрабочики * * * * * * * * * */
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1001) {
			// Request 1001 with RESULT_CANCELED closes the screen, because maps cannot be shown.
			if (resultCode == RESULT_CANCELED) {
				Toast.makeText(this, "Google Play Services must be installed.", Toast.LENGTH_SHORT).show();
				finish();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Регистрируемся у глобального приложения
        RutaxiOnlineApplication.getInstance().applyLocale(this);
		
		setContentView(R.layout.activity_map_osm_2gis_search);
		
		final ActionBar ab = getActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
		}
		
		// Данные из интента
		
	    Intent intent = getIntent();
	    if (intent != null) {
			// The default of -1 matches none of the title cases below, so it gets the unknown
			// title unless coordinate mode applies.
			routePointId = intent.getIntExtra("route_point_id", -1);
			editMode = intent.getBooleanExtra("mode_edit", false);
			String mode = intent.getStringExtra("mode");
	    	if (!TextUtils.isEmpty(mode) && mode.equals("send_my_location")) {
	    		sendLocationMode = MODE_SEND_MY_LOCATION;
	    		Bundle clientLocationBundle = intent.getBundleExtra("client_location_bundle");
	    		if (clientLocationBundle != null) {
	    			clientLocation = (GeoPoint) clientLocationBundle.getParcelable("client_location");
	    		}
	    	}
	    }
	    
	    int titleId = R.string.activity_actionbar_title_from;
	    
	    // Coordinate mode takes precedence over routePointId when choosing the title.
	    if (sendLocationMode == MODE_SEND_MY_LOCATION || routePointId == 0) {
	    	 titleId = R.string.activity_actionbar_title_from;
	    } else if (routePointId > 0) {
	    	titleId = R.string.activity_actionbar_title_to;
	    } else if (routePointId == -100) {
	    	titleId = R.string.activity_actionbar_title_favorite;
	    } else {
	    	titleId = R.string.text_unknown_01;
	    }
	    
		if (ab != null) {
			ab.setTitle(titleId);
		}
		
		Route city = RutaxiOnlineApplication.getInstance().getCity();
		String provider = null;
		if (city != null) provider = city.getMapProvider();
		if (provider == null) provider = "osm";
		
		// Если используются файлы OpenStreetMap
		// Добавляем уведомление об авторских правах
		
		final View panel_copyright = findViewById(R.id.panel_copyright);
		if (provider.equalsIgnoreCase("osm")) {
			panel_copyright.setVisibility(View.VISIBLE);
		} else {
			panel_copyright.setVisibility(View.GONE);
		}
		
		// Проверяем, включено ли определение местоположения по сети
		
		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		
		if (locationManager != null) {
			
			// The prompt appears only when network location is off, because the location overlay
			// here relies on that provider alone.
			if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				// Показываем диалог с предложением включить определение местоположения
				
				ConfirmDialog dialog = ConfirmDialog.newInstance(1,
						getString(R.string.yes_no_dialog_title_02),
						getString(R.string.yes_no_dialog_text_03), null);
				
				dialog.show(this.getSupportFragmentManager(), "yes_no_remove_favorite");
			}
			
		}
	    
	    // Создаем провайдера маркеров
	    
	    tileProvider = new MarkerTileProvider(getApplicationContext());
		
		MapView map = (MapView) findViewById(R.id.map);
		if (map != null) {
		    map.setBuiltInZoomControls(true);
		    map.setMultiTouchControls(true);
		    // This starting zoom stays in place until centerMap runs from the dialog's negative
		    // answer or the centre button.
		    map.getController().setZoom(17);
		    map.setTilesScaledToDpi(true);
		    
			// Serves zoom levels 0 to 18 with 256-pixel tiles. For tile x=5, y=3, z=4, the URL is
			// the base plus "x=5&y=3&z=4&v=1".
			OnlineTileSourceBase m2GisTileSource = new OnlineTileSourceBase("2GIS", 0, 18, 256, "",
		            new String[] { "http://tile0.maps.2gis.com/tiles?" }) {
				@Override
		        public String getTileURLString(long aTileIndex) {
		            String sUrl = getBaseUrl();    

		            sUrl += "x=" + MapTileIndex.getX(aTileIndex);
		            sUrl += "&y=" + MapTileIndex.getY(aTileIndex);
		            sUrl += "&z=" + MapTileIndex.getZoom(aTileIndex);
		            sUrl += "&v=1";
		            
		            return sUrl;
		        }
		    };
		    
		    // Only "2gis", in any case, selects that source; every other value uses MAPNIK.
		    if (provider.equalsIgnoreCase("2gis")) {
		    	map.setTileSource(m2GisTileSource);
		    } else {
			    map.setTileSource(TileSourceFactory.MAPNIK);		    	
		    }
		    
			LocationProvider mProvider = new LocationProvider();
			myLocationOverlay = new MyLocationNewOverlay(mProvider, map) {

				// Starts as true so that only the first non-null fix triggers a geocode or a
				// bubble; later fixes just update the overlay.
				private boolean locationHandled = true;

				@Override
				public void onLocationChanged(Location location,
						IMyLocationProvider provider) {
					
					if (location != null) {
						if (locationHandled) {							
							locationHandled = false;
							if (sendLocationMode == MODE_SELECT_ADDRESS) {
								// Получаем адрес в заданной точке
								geocodeAt(new GeoPoint(location.getLatitude(), location.getLongitude()));
		
							} else {
								showPointBubble(new GeoPoint(location.getLatitude(), location.getLongitude()));
							}
						}
					}
					
					// The parent is always called, so the person icon and follow mode keep
					// updating.
					super.onLocationChanged(location, provider);
				}
				
			};

			myLocationOverlay.setPersonIcon(tileProvider.getPerson());
			myLocationOverlay.setDrawAccuracyEnabled(true);
			myLocationOverlay.enableFollowLocation();
			map.getOverlays().add(myLocationOverlay);
			
			ImageView view = (ImageView) findViewById(R.id.ic_center_map);

			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Prefer the last known fix; without one, fall back to the city or client
					// centre.
					GeoPoint location = myLocationOverlay.getMyLocation();
					if (location != null) {
						GeoPoint point = new GeoPoint(location.getLatitude(), location.getLongitude());
						map.getController().setCenter(point);
					} else {
						centerMap();
					}
				}
				
			});
			
			// This overlay routes map taps to tapListener.
			MapEventsOverlay mapEventsOverlay = new MapEventsOverlay(tapListener);
			map.getOverlays().add(mapEventsOverlay);
			
		} 
	    
	    // Проверяем текущие запросы
	    
		if (savedInstanceState != null) {
			geocodeRequestId = savedInstanceState.getInt("GEOCODE_1_REQUEST_ID", 0);
			addressObjectsRequestId = savedInstanceState.getInt("GET_ADDRESS_OBJECTS_REQUEST_ID", 0);
		}
	    
		// As in the history screen, a request that finished while the activity was gone is handled
		// here.
		if (geocodeRequestId != 0) {
			if (!getServiceHelper().hasPendingRequest(geocodeRequestId)) {
				geocodeRequestId = 0;
				applyGeocodeResult();
			}
		}
		
		if (addressObjectsRequestId != 0) {
			if (!getServiceHelper().hasPendingRequest(addressObjectsRequestId)) {
				addressObjectsRequestId = 0;
				finishWithRoutePoint();
			}
		}
		
		if (savedInstanceState == null) {
			FlurryAgent.logEvent("Open_MapOsmSearchActivity");
		}
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
		    finish();
		    return true;
		} else {
		    return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause(){
	    super.onPause();
	    // Location updates stop while the screen is paused and are turned back on in onResume.
	    myLocationOverlay.disableFollowLocation();
		myLocationOverlay.disableMyLocation();
	}


	@Override
	protected void onResume() {
	    super.onResume();
	    myLocationOverlay.enableMyLocation();
	}
	
	@Override
	protected final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);	
		
		outState.putInt("GEOCODE_1_REQUEST_ID", geocodeRequestId);
		outState.putInt("GET_ADDRESS_OBJECTS_REQUEST_ID", addressObjectsRequestId);
	}
	
}
