/*
 * Shows the order list and keeps asking the service for order state while the screen is in the
 * foreground. onResume starts pollTask. Each run schedules the next one and then calls
 * requestOrdersState, which stores the returned request id. When onIntentResult receives that id,
 * loadOrders refreshes the fragment and recomputes loadState. If exactly one order is cached, it
 * also opens that order's detail screen through openOrderDetail. From then on
 * autoOpenDetailActivity stops polling, and coming back from the detail screen finishes this
 * activity. The request id and the auto-open flag are kept in the saved-state bundle across
 * recreation.
 */
package com.torvaren.app.client.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.MenuItem;

import com.torvaren.app.client.application.AppConfig;
import com.torvaren.app.client.application.MapSettings;
import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.app.client.base.BaseActivity;
import com.torvaren.app.client.data.other.AuthInfo;
import com.torvaren.app.client.data.other.OrderItem;
import com.torvaren.app.client.data.other.Response;
import com.torvaren.app.client.data.other.Route;
import com.torvaren.app.client.fragment.OrderListFragment;
import com.torvaren.rto.R;

import java.util.ArrayList;

public class OrdersStateActivity_v2 extends BaseActivity {
    /**
     * Id of the outstanding orders-state request, or 0 when none is pending. onIntentResult
     * compares against it to recognise this screen's result.
     */
    private int ordersStateRequestId;
    private Handler handler;
    /**
     * Set only by openOrderDetail. While true, pollTask does nothing, and a return with request
     * code 0 finishes this activity.
     */
    private boolean autoOpenDetailActivity = false;

    /**
     * Unknown until the first loadOrders. After that, Empty or Present selects the poll interval.
     */
    private enum LoadState { Unknown, Empty, Present }

    private LoadState loadState = LoadState.Unknown;

    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // Once a detail screen has been opened automatically, this run neither reschedules nor
            // requests. onResume posts the task again, but it stops at once while the flag stays
            // true.
            if (!autoOpenDetailActivity) {
                // Poll less often while there are no orders
                long delay;
                if (loadState == LoadState.Empty) delay = 10000L; else delay = 5000L;
                // The next run is scheduled before the request, so the loop continues even when
                // requestOrdersState sends nothing. Example: with no orders cached the next run
                // comes after 10 s; otherwise after 5 s.
                handler.postDelayed(pollTask, delay);
                requestOrdersState();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RutaxiOnlineApplication.getInstance().applyLocale(this);
        setContentView(R.layout.activity_orders_state_activity_v2);

        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.title_activity_orders_state);
        }

        handler = new Handler();

        final FragmentManager fm = getSupportFragmentManager();

        OrderListFragment orderListFragment = (OrderListFragment)fm.findFragmentByTag("orders_list_fragment");
        // A fragment already registered under this tag is reused, and a new one is created only
        // when none is found.
        if (orderListFragment == null) orderListFragment = OrderListFragment.newInstance();

        fm.beginTransaction().replace(R.id.container, orderListFragment, "orders_list_fragment").commit();

        if (savedInstanceState != null) {
            ordersStateRequestId = savedInstanceState.getInt("GET_ORDERS_STATE_REQUEST_ID", 0);
            autoOpenDetailActivity = savedInstanceState.getBoolean("IS_AUTO_OPEN_DETAIL_ACTIVITY");
        }

        // Service requests
        if (ordersStateRequestId != 0 && !getServiceHelper().hasPendingRequest(ordersStateRequestId)) {
            ordersStateRequestId = 0; // metthod changes state!
            // The saved request finished while no activity was listening. Its result is therefore
            // read from the cached city info now, instead of waiting for onIntentResult.
            loadOrders();
        }

        // Runs only on first creation. If exactly one order is cached and the screen was not opened
        // with from_confirm set to true, the list is skipped and that order's detail opens.
        // Example: one order and no extra opens the detail; two orders show the list.
        if (savedInstanceState == null) {
            final Response result = RutaxiOnlineApplication.getInstance().getOrdersState();
            if (result != null) {
                final ArrayList<OrderItem> orders = result.getOrders();
                if (orders != null) {
                    final Intent intent = getIntent();
                    final boolean fromConfirm = intent.getBooleanExtra("from_confirm", false);
                    if (orders.size() == 1 && !fromConfirm) {
                        OrderItem item = orders.get(0);
                        if (item != null) {
                            openOrderDetail(item.getOrderId());
                        }
                    }
                }
            }
        }
    }

    @Override
    protected final void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("GET_ORDERS_STATE_REQUEST_ID", ordersStateRequestId);
        savedInstanceState.putBoolean("IS_AUTO_OPEN_DETAIL_ACTIVITY", autoOpenDetailActivity);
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
    protected void onResume() {
        super.onResume();
        // The short 100 ms delay starts polling almost immediately. onPause removes the task, so
        // no requests are sent while the screen is hidden.
        handler.postDelayed(pollTask, 100);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(pollTask);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the code openOrderDetail uses. Only an automatically opened detail
        // closes this screen on return.
        if (requestCode == 0 && autoOpenDetailActivity) {
            finish();
        }
    }

    @Override
    public void onIntentResult(final int requestCode, final Intent data, final int resultCode, final Bundle resultData) {
        if (requestCode == ordersStateRequestId) {
            ordersStateRequestId = 0;
            loadOrders();
        }
    }

    private void loadOrders() {
        OrderListFragment orderListFragment = (OrderListFragment)getSupportFragmentManager().findFragmentByTag("orders_list_fragment");
        if (orderListFragment != null) {
            orderListFragment.loadOrders();
        }

        ArrayList<OrderItem> orders = null;
        Response result = RutaxiOnlineApplication.getInstance().getOrdersState();
        if (result != null) orders = result.getOrders();

        // A null or empty order list counts as Empty, which doubles the poll delay from 5 s to 10
        // s.
        loadState = orders == null || orders.isEmpty() ? LoadState.Empty : LoadState.Present;

        // Every load that finds exactly one order opens its detail. That also sets
        // autoOpenDetailActivity, which ends polling.
        if (orders != null && orders.size() == 1) {
            OrderItem item = orders.get(0);
            if (item != null) {
                openOrderDetail(item.getOrderId());
            }
        }
    }

    private void requestOrdersState() {
        final AuthInfo credentials = RutaxiOnlineApplication.getInstance().getAuthInfo();
        final Route city = RutaxiOnlineApplication.getInstance().getCity();
        final String domain = city != null ? city.getUrl() : null;
        // The request is sent only when login, password and the city's url are all non-empty.
        // Otherwise the previous id is kept and no new result arrives.
        if (credentials != null && !TextUtils.isEmpty(credentials.getLogin()) && !TextUtils.isEmpty(credentials.getPassword()) &&
                !TextUtils.isEmpty(domain)) {
            final String phoneCode = credentials.getCode();
            final String login = credentials.getLogin();
            final String password = credentials.getPassword();
            ordersStateRequestId = getServiceHelper().requestOrdersState(domain, phoneCode, login, password);
        }
    }

    private void openOrderDetail(String orderId) {
        autoOpenDetailActivity = true;
        Intent intent = null;
        // The detail activity depends on the map type. For any other map type the intent stays
        // null and nothing starts, but autoOpenDetailActivity is already set.
        if (AppConfig.mapType == MapSettings.MapType.GoogleMaps) {
            intent = new Intent(this, OrderStateDetailOsmActivity.class);
        }
        else if (AppConfig.mapType == MapSettings.MapType.CITY_DEPENDS) {
            intent = new Intent(this, OrderStateDetailOsmActivity.class);
        }

        if (intent != null) {
            intent.putExtra("order_id", orderId);
            startActivityForResult(intent, 0);
        }
    }
}
