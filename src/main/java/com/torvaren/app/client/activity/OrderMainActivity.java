/*
 * Keeps the order session in the application and answers each change to it (city, points,
 * schedule, order of points) by refreshing the order fragment and calling requestPrice, which
 * either asks the server or only recomputes the route. Four request ids, for price, history,
 * geocode and active orders, are held in fields and matched in onIntentResult, each set back to 0
 * once its reply is handled. The fragments found in onCreate are used by every handler. The
 * drawer's row positions are fixed numbers whose meaning shifts by one when the city supports
 * cards.
 */
package com.torvaren.app.client.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;

import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.app.client.base.BaseActivity;
import com.torvaren.app.client.data.other.AddressItem;
import com.torvaren.app.client.data.other.AuthInfo;
import com.torvaren.app.client.data.other.DeepLinksParameters;
import com.torvaren.app.client.data.other.Route;
import com.torvaren.app.client.data.other.ScheduleState;
import com.torvaren.app.client.data.other.Session;
import com.torvaren.app.client.data.other.Station;
import com.torvaren.app.client.dialog.ChooseCityDialogFragment;
import com.torvaren.app.client.fragment.NavigationDrawerFragment;
import com.torvaren.app.client.fragment.OrderMainFragment;
import com.torvaren.app.client.listener.OnHourChangedListener;
import com.torvaren.app.client.listener.OnPairSelectedListener;
import com.torvaren.app.client.listener.OnScheduleChangedListener;
import com.torvaren.rto.R;

import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;

/**
 * The main order screen, where DetectCityActivity leads once the city list is loaded. It hosts the
 * route's fragment and the drawer, takes the city and the route that a deep link gives (or the
 * place of a detected location as the start), asks the price whenever the route changes, and
 * opens what the drawer's rows name.
 */
public class OrderMainActivity extends BaseActivity implements NavigationDrawerFragment.NavigationCallbacks,
		OnPairSelectedListener, OnHourChangedListener, OnScheduleChangedListener, ChooseCityDialogFragment.CityCallback {

	private NavigationDrawerFragment drawerFragment;
	private OrderMainFragment orderFragment;
	/**
	 * Each holds the id of the latest request of its kind, 0 once its reply has been handled.
	 */
	private int priceRequestId;
	private int historyRequestId;
	private int geocodeRequestId;
	private int ordersRequestId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RutaxiOnlineApplication app = RutaxiOnlineApplication.getInstance();
		app.applyLocale(this);
		Intent intent = getIntent();
		// A city key passed by the launcher is selected before the session and the screen are
		// used, so everything below sees that city.
		String externalCity = intent.getStringExtra("external_city");
		if (!TextUtils.isEmpty(externalCity)) {
			app.selectCity(externalCity);
		}
		if (savedInstanceState == null && intent.getBooleanExtra("is_deep_links", false)) {
			// The link's points fill the route that the splash screen cleared.
			DeepLinksParameters link = intent.getParcelableExtra("deep_links_parameters");
			if (link != null) {
				app.getSession().setAddressAt(0, link.getPoint(0));
				app.getSession().setAddressAt(1, link.getPoint(1));
				app.getSession().setComment(link.getComment());
			}
		}

		setContentView(R.layout.activity_order_main);
		orderFragment = (OrderMainFragment) getSupportFragmentManager().findFragmentById(R.id.order_main);
		drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		// The drawer must be set up before any drawer callback arrives.
		drawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
		orderFragment.setupPromoButton();
		showCity();

		Route city = app.getCity();
		// Only on a first start; after recreation a dialog that was showing is restored by the
		// fragment manager.
		if (city == null && savedInstanceState == null) {
			// No city yet: the user picks one, the nearest to a detected location offered first.
			String nearest = null;
			if (intent.getBooleanExtra("is_detected_location", false) && app.getCities() != null) {
				// Ranks the cities by the sum of squared differences in degrees of latitude and
				// longitude; a city 0.1° north and 0.2° east scores 0.01 + 0.04 = 0.05.
				double best = Double.MAX_VALUE;
				for (Route candidate : app.getCities()) {
					// A city whose coordinates do not parse is skipped by the empty catch; if none
					// parse, the dialog gets null and false.
					try {
						double d = Math.pow(Double.parseDouble(candidate.getLatitude()) - intent.getDoubleExtra("detected_lat", 0), 2)
								+ Math.pow(Double.parseDouble(candidate.getLongitude()) - intent.getDoubleExtra("detected_lon", 0), 2);
						if (d < best) {
							best = d;
							nearest = candidate.getId();
						}
					} catch (Exception e) {
					}
				}
			}
			// The second argument is true only when a nearest city was found.
			ChooseCityDialogFragment.newInstance(nearest, nearest != null).show(getSupportFragmentManager(), "choose_city_dialog");
		}
		if (city != null) {
			// The city's promo codes, which the preferences check a typed code against.
			getServiceHelper().requestPromoCodes(city.getUrl(), null);
			requestHistory();
			// With no start yet, the place where the phone was found becomes the start.
			if (savedInstanceState == null && intent.getBooleanExtra("is_detected_location", false)
					&& app.getSession().getPoint(0) == null) {
				geocodeRequestId = getServiceHelper().geocode(city.getUrl(),
						new GeoPoint(intent.getDoubleExtra("detected_lat", 0), intent.getDoubleExtra("detected_lon", 0)));
			}
		}
		// Runs even without a city; requestPrice then only recomputes the route and updates the
		// fragment's price.
		requestPrice();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The active orders of the sliding panel.
		AuthInfo auth = RutaxiOnlineApplication.getInstance().getAuthInfo();
		Route city = RutaxiOnlineApplication.getInstance().getCity();
		// Asked on every resume, so returning from another screen refreshes the panel; an
		// incomplete account asks nothing.
		if (auth != null && !auth.isIncomplete() && city != null)
			ordersRequestId = getServiceHelper().requestOrdersState(city.getUrl(), auth.getCode(), auth.getLogin(), auth.getPassword());
	}

	/** The account's history, for the drawer. */
	private void requestHistory() {
		AuthInfo auth = RutaxiOnlineApplication.getInstance().getAuthInfo();
		Route city = RutaxiOnlineApplication.getInstance().getCity();
		if (auth != null && !auth.isIncomplete() && city != null)
			historyRequestId = getServiceHelper().requestHistory(city.getUrl(), auth.getCode(), auth.getLogin(), auth.getPassword(), true);
	}

	private void showCity() {
		Route city = RutaxiOnlineApplication.getInstance().getCity();
		ActionBar actionBar = getActionBar();
		if (actionBar != null && city != null)
			actionBar.setTitle(city.getTitle());
	}

	/** Asks the price of the route once every point of it is chosen; until then it has none. */
	public void requestPrice() {
		RutaxiOnlineApplication app = RutaxiOnlineApplication.getInstance();
		Session session = app.getSession();
		Route city = app.getCity();
		AuthInfo auth = app.getAuthInfo();
		// A negative tariff id or a route that is not ready sends nothing.
		if (city != null && auth != null && session.getTariffId() >= 0 && session.isReadyToOrder()) {
			// The loading state is turned off only in the price branch of onIntentResult.
			orderFragment.setPriceLoading(true);
			priceRequestId = getServiceHelper().requestPrice(city.getUrl(), auth.getCode(), auth.getLogin(), auth.getPassword(),
					session, app.getContact(), session.getPaymentType() == Session.PaymentType.CorpCard);
		} else {
			session.updateRoute();
			orderFragment.updatePrice();
		}
	}

	/** Moves route point index up (1) or down (2). */
	public void applyRouteSelection(int index, int direction) {
		Session session = RutaxiOnlineApplication.getInstance().getSession();
		// Any other direction leaves the points as they are but still refreshes and asks the
		// price.
		if (direction == 1)
			session.moveAddressUp(index);
		else if (direction == 2)
			session.moveAddressDown(index);
		orderFragment.updateElements();
		requestPrice();
	}

	public void openOrdersState(boolean fromConfirm) {
		startActivity(new Intent(this, OrdersStateActivity_v2.class).putExtra("from_confirm", fromConfirm));
	}

	/** Reloads the cities with their tariffs, which the order just placed may have changed. */
	public void requestCityBrands() {
		getServiceHelper().requestCities(true);
	}

	@Override
	public void onHourChanged(int index) {
		// The index is the route element to remove; the price is then asked for the shorter route.
		orderFragment.removeElement(index);
		requestPrice();
	}

	@Override
	public void onScheduleChanged(ScheduleState state) {
		RutaxiOnlineApplication.getInstance().getSession().setWhen(state);
		orderFragment.updateWhen();
		requestPrice();
	}

	@Override
	public void onCityChosen(String key) {
		// Everything that depends on the city is redone in order: title, route elements, drawer
		// rows, promo codes, history, price.
		RutaxiOnlineApplication.getInstance().selectCity(key);
		showCity();
		orderFragment.rebuildElements();
		orderFragment.updateElements();
		drawerFragment.refreshItems();
		Route city = RutaxiOnlineApplication.getInstance().getCity();
		if (city != null)
			getServiceHelper().requestPromoCodes(city.getUrl(), null);
		requestHistory();
		requestPrice();
	}

	@Override
	public void onNavigationItemSelected(int position) {
		RutaxiOnlineApplication app = RutaxiOnlineApplication.getInstance();
		Route city = app.getCity();
		boolean hasCards = city != null && city.hasCards();
		// With cards, position 5 is the cards row and the history row moves to 6; without, it is
		// 5. Rows after it are history orders: with cards, position 8 repeats order 1 (8 − 6 − 1).
		int historyGroup = hasCards ? 6 : 5;
		if (position == 0) {
			// From the drawer the current key is passed with false, unlike the first-start dialog.
			ChooseCityDialogFragment.newInstance(app.getCityKey(), false).show(getSupportFragmentManager(), "choose_city_dialog");
		} else if (position == 1) {
			startActivity(new Intent(this, FavoritesActivity.class));
		} else if (position == 2) {
			// Code 2: RESULT_OK from the profile restarts the app in onActivityResult.
			startActivityForResult(new Intent(this, ProfileActivity.class), 2);
		} else if (position == 3) {
			// The feedback is on the last ride, the newest of the history.
			Intent intent = new Intent(this, FeedbackActivity.class);
			if (app.getHistory() != null && !app.getHistory().isEmpty())
				intent.putExtra("order_id", app.getHistory().get(0).getId());
			startActivity(intent);
		} else if (position == 4) {
			// Opens the dialer only when the city's first tariff has an operator phone; otherwise
			// the row does nothing.
			if (city != null && !city.getTariffs().isEmpty() && !TextUtils.isEmpty(city.getTariff(0).getOperatorPhone()))
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + city.getTariff(0).getOperatorPhone())));
		} else if (hasCards && position == 5) {
			startActivity(new Intent(this, CardsManagementActivity.class));
		} else if (position == historyGroup) {
			// Code 6: the history screen may return action "retry" with the position of an order
			// to repeat.
			startActivityForResult(new Intent(this, HistoryActivity.class), 6);
		} else if (position > historyGroup) {
			repeat(position - historyGroup - 1, false);
		}
	}

	@Override
	public void onPairSelected(int tag, int number) {
		RutaxiOnlineApplication app = RutaxiOnlineApplication.getInstance();
		ArrayList<Station> history = app.getHistory();
		Route city = app.getCity();
		AuthInfo auth = app.getAuthInfo();
		// Tags: 0 repeats history order number, 4 takes its way back, 2 rates it, 1 deletes every
		// order, 3 deletes only order number.
		if (tag == 0 || tag == 4) {
			repeat(number, tag == 4);
		} else if (tag == 2) {
			startActivity(new Intent(this, FeedbackActivity.class).putExtra("order_id", history.get(number).getId()));
		} else if ((tag == 1 || tag == 3) && city != null && auth != null && history != null) {
			// Delete one order of the history, or all of them.
			for (int i = 0; i < history.size(); i++)
				if (tag == 1 || i == number)
					historyRequestId = getServiceHelper().removeHistory(city.getUrl(), auth.getCode(), auth.getLogin(),
							auth.getPassword(), history.get(i).getId());
		}
	}

	/** Takes the route of a history order, or the way back. */
	private void repeat(int index, boolean reverse) {
		ArrayList<Station> history = RutaxiOnlineApplication.getInstance().getHistory();
		// An index out of range, such as -1 from a missing position extra, does nothing.
		if (history == null || index < 0 || index >= history.size())
			return;
		Session session = RutaxiOnlineApplication.getInstance().getSession();
		// The order's addresses replace the route, reversed for the way back, and the session
		// keeps its source.
		session.setAddresses(history.get(index).getAddresses(), reverse, session.getSource());
		drawerFragment.closeDrawer();
		orderFragment.rebuildElements();
		orderFragment.updateElements();
		requestPrice();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 6 && resultCode == RESULT_OK && data != null && "retry".equals(data.getStringExtra("action")))
			repeat(data.getIntExtra("position", -1), false);
		if (requestCode == 2 && resultCode == RESULT_OK) {
			// Logged off: the app starts again, and with no account its start shows the log-in.
			startActivity(new Intent(this, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
			finish();
		}
	}

	@Override
	public void onIntentResult(int requestId, Intent intent, int resultCode, Bundle state) {
		RutaxiOnlineApplication app = RutaxiOnlineApplication.getInstance();
		if (requestId == priceRequestId) {
			priceRequestId = 0;
			// The fragment reads the price itself; this branch only ends the loading state and
			// redraws.
			orderFragment.setPriceLoading(false);
			orderFragment.updateElements();
			orderFragment.updatePrice();
		} else if (requestId == historyRequestId) {
			historyRequestId = 0;
			// A deletion is followed by the history as it is now.
			if (state != null && state.containsKey("exchange_response"))
				requestHistory();
			drawerFragment.refreshItems();
		} else if (requestId == ordersRequestId) {
			ordersRequestId = 0;
			orderFragment.updateOrders();
		} else if (requestId == geocodeRequestId) {
			geocodeRequestId = 0;
			// Only a place with a street name sets point 0, as a street of type 1 with its id,
			// name and house and a null last field.
			Bundle place = app.getGeocodeResult();
			if (place != null && !TextUtils.isEmpty(place.getString("result_street"))) {
				app.getSession().setAddressAt(0, new AddressItem(1, place.getString("result_street_id"),
						place.getString("result_street"), place.getString("result_house"), null));
				orderFragment.updateElements();
				requestPrice();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes the navigation drawer first, then the fragment's own drawer, and only then
		// leaves the screen.
		if (drawerFragment.isDrawerOpen())
			drawerFragment.closeDrawer();
		else if (orderFragment.isDrawerOpened())
			orderFragment.closeDrawer();
		else
			super.onBackPressed();
	}
}
