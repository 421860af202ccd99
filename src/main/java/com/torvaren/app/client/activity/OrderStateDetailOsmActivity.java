/*
 * Shows one taxi order, picked by the "order_id" intent extra, as text, action buttons and an
 * osmdroid map with car and client markers. Every render reads the order from the application's
 * cached orders-state response; a self-reposting handler task re-renders every 5 seconds and asks
 * the service helper for a fresh state. Cancel, card pay, send-location and tips requests are
 * started through the service helper, and each one's integer ID is stored. Results arrive in
 * onIntentResult, which matches the ID, clears it and runs the handler for that result. The IDs
 * survive recreation through the saved instance state.
 */
package com.torvaren.app.client.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.app.client.analytics.EventLogger;
import com.torvaren.app.client.base.BaseActivity;
import com.torvaren.app.client.dialog.ConfirmDialog;
import com.torvaren.app.client.dialog.MessageDialog;
import com.torvaren.app.client.dialog.ProgressDialog;
import com.torvaren.app.client.dialog.TipsInputDialog;
import com.torvaren.app.client.data.other.AuthInfo;
import com.torvaren.app.client.data.other.CardInfo;
import com.torvaren.app.client.data.other.ErrorMessage;
import com.torvaren.app.client.data.other.OrderItem;
import com.torvaren.app.client.data.other.ReplyMessage;
import com.torvaren.app.client.data.other.Response;
import com.torvaren.app.client.data.other.Route;
import com.torvaren.app.client.data.other.StatusMessage;
import com.torvaren.app.client.listener.OnBundleActionListener;
import com.torvaren.rto.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

/**
 * Acts as the listener for the application's request results, for the confirm dialogs' actions
 * (onFirstAction) and for the tips input dialog (onSumEntered).
 */
public class OrderStateDetailOsmActivity extends BaseActivity implements TipsInputDialog.TipsInputListener, OnBundleActionListener {

    // progress dialog
    private ProgressDialog progressDialog;

    // service request ids
    private int cancelOrderRequestId;
    /**
     * A request ID of zero means no request of that kind is pending; a nonzero ID is compared with
     * the requestCode passed to onIntentResult and cleared once it matches.
     */
    private int payRequestId;
    private int getOrdersStateRequestId;
    private int sendGpsRequestId;
    private int sendTipsRequestId;

    /**
     * Comes from the intent. Every service request sends this value, and the cached order list is
     * searched with it.
     */
    private String orderId;

    // view
    private MapView mapView;
    private Drawable carMarker;
    private Drawable houseMarker;

    // data
    private GeoPoint clientLocation;
    private OrderItem order = null;
    /**
     * Stays true after the first centering, so later refreshes move the markers without overriding
     * the user's pan and zoom. A reset render sets it back to false.
     */
    private boolean mapCentered = false;
    private boolean textInfoHidden = false;
    private boolean orderShown = false;
    // handler
    private Handler handler;

    /**
     * Sent only with the cancel analytics event. It changes only for statuses 1 to 4, so any other
     * status leaves the last value in place.
     */
    private String orderStatus = "none";

    // refreshes the order every 5 seconds
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // The next run is queued before the work, which keeps the 5 second cadence. onPause
            // removes the pending run.
            handler.postDelayed(refreshTask, 5000);
            order = updateOrderView(false);
            requestOrderState();
        }
    };

    /**
     * Update order view
     */
    private OrderItem updateOrderView(boolean reset) {
        // Returns the cached order whose ID equals orderId, or null, after redrawing the text,
        // buttons and map from it. With reset true the map is recentered. With no match the views
        // keep their previous state, but the options menu is still invalidated, so
        // onPrepareOptionsMenu clears it while order is null.
        if (TextUtils.isEmpty(orderId)) {
            invalidateOptionsMenu();
            return null;
        }

        // get order
        OrderItem temp = null;
        // Only the cached state is read here; requestOrderState fetches a newer one, and its
        // result re-enters this method through reloadOrder.
        Response response = RutaxiOnlineApplication.getInstance().getOrdersState();

        // The location is cleared before every lookup, so a vanished order or zero coordinates
        // leave it null. In that case the send-location screen opens without a client location.
        clientLocation = null;

        if (response != null) {
            ArrayList<OrderItem> orders = response.getOrders();
            if (orders != null) {
                for (OrderItem order : orders) {
                    // orderId is known to be non-empty here, so the equals call runs on the cached
                    // order's ID and compares against a real value.
                    if (order.getOrderId().equals(orderId)) {
                        temp = order;
                        break;
                    }
                }
            }
        }


        if (temp != null) {
            double clientLatitude = temp.getClientLatitude();
            double clientLongitude = temp.getClientLongitude();
            // A zero latitude or longitude is treated as "no location" throughout this method.
            if (clientLatitude != 0 && clientLongitude != 0)
                clientLocation = new GeoPoint(clientLatitude, clientLongitude);

            TextView fromTextView = (TextView) findViewById(R.id.text_from);
            TextView toTextView = (TextView) findViewById(R.id.text_to);
            TextView priceTextView = (TextView) findViewById(R.id.text_price);
            TextView stateTextView = (TextView) findViewById(R.id.text_state);
            View buttonsPanel1 = findViewById(R.id.panel_buttons_1);
            View buttonsPanel2 = findViewById(R.id.panel_pay);
            View buttonsPanel3 = findViewById(R.id.panel_pay_button);
            View buttonSendTips = findViewById(R.id.panel_button_send_tips);
            Button callDriverButton = (Button) findViewById(R.id.button_call_driver);
            Button cancelOrderButton = (Button) findViewById(R.id.button_cancel_order);
            Button cardPayButton = (Button) findViewById(R.id.button_card_pay);
            View sendGpsButton = findViewById(R.id.panel_send_my_location);
            View callDriverOk = findViewById(R.id.panel_button_call_driver);
            View cancelOrderOk = findViewById(R.id.panel_button_cancel_order);
            View payOk = findViewById(R.id.text_pay_ok);
            View payFalse = findViewById(R.id.text_pay_error);
            // The string is trimmed before the "0" check, so " 0 " also shows the placeholder.
            String priceString = temp.getPrice().trim();

            String carInfo = temp.getDriverPhone();

            fromTextView.setText(temp.getAddressFrom());
            toTextView.setText(temp.getAddressTo());

            Route city = RutaxiOnlineApplication.getInstance().getCity();

            String priceCurrency = city != null ? city.getCurrency() : "";
            // A price of exactly "0" shows a placeholder string instead of a price. The currency
            // is empty when no city is set, for example "350 " with a trailing space.
            priceTextView.setText(!priceString.equals("0") ? priceString + " " + priceCurrency : getString(R.string.orders_state_adapter_04));
            stateTextView.setText(temp.getStateText());

            // A driver phone in the order is what enables the call-driver controls.
            boolean hasCar = !TextUtils.isEmpty(carInfo);

            int status = temp.getStatus();

            // Only statuses 1 to 4 rename orderStatus; status 5, for example, keeps whatever name
            // an earlier render set.
            if (status == 1) orderStatus = "preorder";
            else if (status == 2) orderStatus = "find_car";
            else if (status == 3) orderStatus = "car_ride";
            else if (status == 4) orderStatus = "car_wait";


            // Statuses 1 to 5 count as active and show the cancel button. For example, status 6
            // hides it.
            boolean active = status >= 1 && status < 6;
            // A pay state is read only for statuses 6 and 104; any other status gives -1, which
            // hides the pay panel.
            int payState = (status == 6 || status == 104) ? temp.getPayState() : -1;
            // Tips are offered for the same two statuses, and only when the tips state is 1 or 2.
            boolean canSendTips = (status == 6 || status == 104) && (temp.getTipsState() == 1 || temp.getTipsState() == 2);

            boolean canSendGps = false;

            // Location sending is offered for statuses 3, 4 and 5, a narrower set than the active
            // range.
            if (status == 3 || status == 4 || status == 5) {
                canSendGps = true;
            }


            // car info or active
            if (hasCar || active) {
                // The first panel is shown when there is either a driver phone or an active order.
                // The two buttons inside it are toggled on their own.
                buttonsPanel1.setVisibility(View.VISIBLE);
                // car info
                if (hasCar) {
                    callDriverButton.setVisibility(View.VISIBLE);
                    callDriverOk.setVisibility(View.VISIBLE);
                } else {
                    callDriverOk.setVisibility(View.GONE);
                    callDriverButton.setVisibility(View.GONE);
                }
                // active
                if (active) {
                    cancelOrderButton.setVisibility(View.VISIBLE);
                    cancelOrderOk.setVisibility(View.VISIBLE);
                } else {
                    cancelOrderButton.setVisibility(View.GONE);
                    cancelOrderOk.setVisibility(View.GONE);
                }
            } else {
                buttonsPanel1.setVisibility(View.GONE);
                callDriverButton.setVisibility(View.GONE);
                cancelOrderButton.setVisibility(View.GONE);
                callDriverOk.setVisibility(View.GONE);
                cancelOrderOk.setVisibility(View.GONE);
            }
            if (canSendGps)
                sendGpsButton.setVisibility(View.VISIBLE);
            else sendGpsButton.setVisibility(View.GONE);

            Button btnSendTips = (Button) findViewById(R.id.button_send_tips);

            if (canSendTips) {
                buttonSendTips.setVisibility(View.VISIBLE);
                btnSendTips.setVisibility(View.VISIBLE);
            } else {
                btnSendTips.setVisibility(View.GONE);
                buttonSendTips.setVisibility(View.GONE);
            }
            // pay state
            if (payState >= 0 || canSendTips) {
                // The outer pay panel also stays visible when only tips can be sent, so the tips
                // button is not hidden by its parent.
                buttonsPanel2.setVisibility(View.VISIBLE);
            } else {
                buttonsPanel2.setVisibility(View.GONE);
            }
            // Every pay view is hidden first, so at most one of the button, success text or error
            // text ends up visible.
            buttonsPanel3.setVisibility(View.GONE);
            cardPayButton.setVisibility(View.GONE);
            payOk.setVisibility(View.GONE);
            payFalse.setVisibility(View.GONE);

            // Pay state 0 shows the card pay button, 1 the success text and 2 the error text. Any
            // other non-negative value shows the panel with nothing in it.
            if (payState >= 0) {
                buttonsPanel3.setVisibility(View.VISIBLE);
                if (payState == 0) cardPayButton.setVisibility(View.VISIBLE);
                else if (payState == 1) payOk.setVisibility(View.VISIBLE);
                else if (payState == 2) payFalse.setVisibility(View.VISIBLE);
            } else {
                buttonsPanel3.setVisibility(View.GONE);
            }

            // This flag is set to true on every render that finds the order, before the map
            // branches read it.
            orderShown = true;

            if (mapView != null) {
                double lat1 = temp.getCarLatitude();
                double lon1 = temp.getCarLongitude();
                double lat2 = temp.getClientLatitude();
                double lon2 = temp.getClientLongitude();

                // When both points are known, the map frames the car and the client together and
                // draws both markers.
                if (lat1 != 0 && lon1 != 0 && lat2 != 0 && lon2 != 0 && orderShown) {
                    GeoPoint firstPoint = new GeoPoint(lat1, lon1);
                    GeoPoint secondPoint = new GeoPoint(lat2, lon2);

                    if (mapView != null) {
                        // Overlays are cleared on each refresh, so the markers are replaced rather
                        // than piled up.
                        mapView.getOverlays().clear();

                        // A reset forces the framing below to run again even if the map was
                        // centered before.
                        if (reset) mapCentered = false;
                        if (!mapCentered) {
                            // The sum is an int, and it is divided before the conversion to
                            // double. For example, car at 55.0,37.0 and client at 55.02,37.04 give
                            // E6 sums 110020000 and 74040000, so the center is 55.01,37.02.
                            double centerLat = (firstPoint.getLatitudeE6() + secondPoint.getLatitudeE6()) / 2;
                            double centerLon = (firstPoint.getLongitudeE6() + secondPoint.getLongitudeE6()) / 2;
                            double deltaLat1 = Math.abs(firstPoint.getLatitudeE6() - secondPoint.getLatitudeE6()) * 1.2;
                            double deltaLon1 = Math.abs(firstPoint.getLongitudeE6() - secondPoint.getLongitudeE6()) * 1.2;

                            GeoPoint centerPoint = new GeoPoint(centerLat / 1E6, centerLon / 1E6);
                            // The span is the E6 distance plus 20 percent. For the example above
                            // that is 20000*1.2 = 24000 on latitude and 40000*1.2 = 48000 on
                            // longitude, so both points sit inside the view with a margin.
                            mapView.getController().zoomToSpan((int) deltaLat1, (int) deltaLon1);
                            mapView.getController().animateTo(centerPoint);
                            mapCentered = true;
                        }

                        // The drawables are loaded in onCreate after the first render, so that
                        // earlier render cannot add markers.
                        if (carMarker != null && houseMarker != null) {
                            Marker firstMarker = new Marker(mapView);
                            firstMarker.setPosition(firstPoint);
                            firstMarker.setIcon(carMarker);
                            // The anchor puts the bottom-center of each icon on the point, so the
                            // pin tip marks the exact location.
                            firstMarker.setAnchor(0.5f, 1.0f);
                            Marker secondMarker = new Marker(mapView);
                            secondMarker.setPosition(secondPoint);
                            secondMarker.setIcon(houseMarker);
                            secondMarker.setAnchor(0.5f, 1.0f);

                            mapView.getOverlays().add(firstMarker);
                            mapView.getOverlays().add(secondMarker);
                        }

                        findViewById(R.id.panel_map).setVisibility(View.VISIBLE);
                    }

                } else if (lat1 != 0 && lon1 != 0 && lat2 != 0 && lon2 != 0 && !orderShown) {
                    // In this branch the map centers on the car at zoom 16 instead of framing both
                    // points. Both markers are still drawn.
                    GeoPoint firstPoint = new GeoPoint(lat1, lon1);
                    GeoPoint secondPoint = new GeoPoint(lat2, lon2);

                    if (mapView != null) {
                        mapView.getOverlays().clear();
                        if (reset) mapCentered = false;

                        if (!mapCentered) {
                            mapView.getController().setZoom(16);
                            mapView.getController().setCenter(firstPoint);
                            mapCentered = true;
                        }

                        if (carMarker != null && houseMarker != null) {
                            Marker firstMarker = new Marker(mapView);
                            firstMarker.setPosition(firstPoint);
                            firstMarker.setIcon(carMarker);
                            firstMarker.setAnchor(0.5f, 1.0f);
                            Marker secondMarker = new Marker(mapView);
                            secondMarker.setPosition(secondPoint);
                            secondMarker.setIcon(houseMarker);
                            secondMarker.setAnchor(0.5f, 1.0f);

                            mapView.getOverlays().add(firstMarker);
                            mapView.getOverlays().add(secondMarker);
                        }
                        findViewById(R.id.panel_map).setVisibility(View.VISIBLE);
                    }
                } else if (lat1 != 0 && lon1 != 0) {
                    // With only the car position known, the map centers on the car at zoom 16 and
                    // shows just the car marker.
                    GeoPoint firstPoint = new GeoPoint(lat1, lon1);

                    if (mapView != null) {
                        mapView.getOverlays().clear();
                        if (reset) mapCentered = false;

                        if (!mapCentered) {
                            mapView.getController().setZoom(16);
                            mapView.getController().setCenter(firstPoint);
                            mapCentered = true;
                        }

                        if (carMarker != null) {
                            Marker firstMarker = new Marker(mapView);
                            firstMarker.setPosition(firstPoint);
                            firstMarker.setIcon(carMarker);
                            firstMarker.setAnchor(0.5f, 1.0f);
                            mapView.getOverlays().add(firstMarker);
                        }
                        findViewById(R.id.panel_map).setVisibility(View.VISIBLE);
                    }
                } else {
                    // When no car position is known, INVISIBLE hides the map but keeps its layout
                    // space, so the panels around it do not shift.
                    findViewById(R.id.panel_map).setVisibility(View.INVISIBLE);
                }

                // The view is invalidated so that the changes to its overlays are redrawn.
                mapView.invalidate();
            }
        }

        // invalidate
        invalidateOptionsMenu();

        // return order
        return temp;
    }

    /**
     * On cancel order result
     */
    private void onCancelOrderResult() {
        // Reads the cancel outcome that the application stored, shows a toast or the "error"
        // message, logs an analytics event and then refreshes. The bundle is used without a null
        // check.
        ProgressDialog.dismissDialog(progressDialog);

        // get bundle
        Bundle bundle = RutaxiOnlineApplication.getInstance().getCancelOrderResult();

        // is ok
        boolean isOk = bundle.getBoolean("is_ok");
        // "is_ok" decides both the message shown and the "success" value in the analytics event.
        if (isOk) {
            // show toast
            Toast.makeText(this, getString(R.string.activity_order_state_detail_toast_01), Toast.LENGTH_LONG).show();
        } else {
            // show dialog
            String errorMessage = bundle.getString("error");

            MessageDialog.newInstance(getString(R.string.message_dialog_title_01), errorMessage).show(getSupportFragmentManager(), "dialog_error");
        }
        try {
            String mSelectedCity = RutaxiOnlineApplication.getInstance().getCityKey();

            JSONObject cancelOrderObject = new JSONObject();
            try {


                // Missing values are replaced with fixed strings: "stop" for a null city key and
                // "none" for an empty order ID.
                cancelOrderObject.put("city", mSelectedCity == null ? "stop" : mSelectedCity);
                cancelOrderObject.put("success", isOk ? "true" : "false");
                cancelOrderObject.put("order_id", !TextUtils.isEmpty(orderId) ? orderId : "none");
                cancelOrderObject.put("order_status", orderStatus);

            } catch (JSONException e) {
                // A JSON failure is caught here, so the event is still logged with whatever fields
                // were added.
                e.printStackTrace();
            }

            EventLogger.logEventWithParams("Cancel_Order", cancelOrderObject);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // After a cancel, the view is redrawn from the cache and a new state request is sent, so
        // the status change shows up without waiting for the next 5 second run.
        order = updateOrderView(false);
        requestOrderState();
    }

    /**
     * On pay result
     */
    private void onPayResult() {
        // Shows a success or error dialog from the stored pay status, then redraws and asks for a
        // fresh state, which can show the new pay state.
        ProgressDialog.dismissDialog(progressDialog);

        // get status message
        StatusMessage statusMessage = RutaxiOnlineApplication.getInstance().getPayStatus();

        // check for status
        if (statusMessage.isSuccess()) {
            MessageDialog.newInstance(getString(R.string.message_dialog_title_03), getString(R.string.activity_order_state_detail_text_01)).show(getSupportFragmentManager(), "dialog_success");
        } else {
            String errorMessage = statusMessage.getMessage();

            MessageDialog.newInstance(getString(R.string.message_dialog_title_01), errorMessage).show(getSupportFragmentManager(), "dialog_error");
        }
        order = updateOrderView(false);
        requestOrderState();
    }

    /**
     * On send location result
     */
    private void onSendLocationResult() {
        // Success shows only a toast and returns. A null status or a failure falls through to the
        // error dialog.
        ProgressDialog.dismissDialog(progressDialog);

        boolean isOk = false;
        String message = "";

        // get status message
        ErrorMessage errorMessage = RutaxiOnlineApplication.getInstance().getSendLocationStatus();

        if (errorMessage != null) {
            isOk = errorMessage.isSuccess();
            message = errorMessage.getMessage();

            if (isOk) {
                Toast.makeText(this, getString(R.string.activity_order_state_detail_toast_02), Toast.LENGTH_LONG).show();
                return;
            }
        }

        // Both a failure with an empty message and a missing status end up with the generic
        // unknown-error text.
        if (TextUtils.isEmpty(message)) {
            message = getString(R.string.text_unknown_01);
        }

        MessageDialog.newInstance(getString(R.string.message_dialog_title_01), message).show(getSupportFragmentManager(), "message_dialog");
    }

    private void onSendTipsResult() {
        // Unlike the cancel and pay results, this handler does not refresh the order view or
        // request a new state.
        ProgressDialog.dismissDialog(progressDialog);


        // get status message
        ReplyMessage replyMessage = RutaxiOnlineApplication.getInstance().getSendTipsStatus();

        // check for status
        if (replyMessage.isSuccess()) {
            MessageDialog.newInstance(getString(R.string.message_dialog_title_03), getString(R.string.activity_order_state_detail_text_01)).show(getSupportFragmentManager(), "dialog_success");
        } else {
            String errorMessage = replyMessage.getMessage();

            MessageDialog.newInstance(getString(R.string.message_dialog_title_01), errorMessage).show(getSupportFragmentManager(), "dialog_error");
        }
    }

    /**
     * Request orders state
     */
    private void requestOrderState() {
        // Sends a state request when a city, auth info, login, password and city URL are all
        // present. In any other case it returns silently and the stored ID is left unchanged.
        String login;
        String password;
        String phoneCode;
        String url;

        AuthInfo authInfo = RutaxiOnlineApplication.getInstance().getAuthInfo();
        Route city = RutaxiOnlineApplication.getInstance().getCity();
        if (city == null || authInfo == null) return;

        phoneCode = authInfo.getCode();
        login = authInfo.getLogin();
        password = authInfo.getPassword();
        url = city.getUrl();

        if (!TextUtils.isEmpty(login) && !TextUtils.isEmpty(password)) {
            if (TextUtils.isEmpty(url)) {
                return;
            }

            // The returned ID is matched later in onIntentResult, which calls reloadOrder to
            // redraw from the updated cache.
            getOrdersStateRequestId = getServiceHelper().requestOrdersState(url, phoneCode, login, password);
        }
    }

    /**
     * Reload order
     */
    private void reloadOrder() {
        // The map is not reset here, so the user's pan and zoom survive the state reply.
        order = updateOrderView(false);
    }

    // REGION LISTENER

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent i) {
        super.onActivityResult(requestCode, resultCode, i);

        // Request code 1 is the send-location screen opened by the location button in onCreate.
        if (requestCode == 1) {
            // check
            if (resultCode == RESULT_OK) {
                // get auth info
                String login;
                String password;
                String phoneCode;
                String url;

                AuthInfo authInfo = RutaxiOnlineApplication.getInstance().getAuthInfo();
                Route city = RutaxiOnlineApplication.getInstance().getCity();

                if (city == null || authInfo == null) return;
                phoneCode = authInfo.getCode();
                login = authInfo.getLogin();
                password = authInfo.getPassword();
                url = city.getUrl();


                // The same credential checks as the other requests apply; a missing value drops
                // the picked location without a message.
                if (!TextUtils.isEmpty(login) && !TextUtils.isEmpty(password)) {
                    if (TextUtils.isEmpty(url)) {
                        return;
                    }

                    // check bundle
                    if (i != null) {
                        // read bundle
                        String locationLatitude = i.getStringExtra("location_lat");
                        String locationLongitude = i.getStringExtra("location_lon");

                        // check parameters
                        if (!TextUtils.isEmpty(locationLatitude) && !TextUtils.isEmpty(locationLongitude)) {
                            // Both coordinates are sent as the strings returned in the result
                            // extras, with no parsing.
                            sendGpsRequestId = getServiceHelper().sendLocation(url, phoneCode, login, password, orderId, locationLatitude, locationLongitude);

                            progressDialog = ProgressDialog.newInstance(getString(R.string.progress_dialog_text_06));

                            ProgressDialog.showDialog(this, progressDialog, "progress_dialog");
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up the activity and wires the buttons to confirm dialogs and screens. It then
        // finishes any request whose result arrived while the activity was gone, and configures
        // the map. The map is set up after the first render, so a second render is done at the
        // end.
        super.onCreate(savedInstanceState);
        // set application listener
        RutaxiOnlineApplication.getInstance().setListener(this);

        setContentView(R.layout.activity_order_state_detail_osm);

        // get action bar
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.title_activity_order_state_detail);
        }

        // get progress dialog
        progressDialog = (ProgressDialog) getSupportFragmentManager().findFragmentByTag("progress_dialog");

        // get parameters
        Intent i = getIntent();
        if (i != null) {
            // With no intent or no extra, orderId stays null; updateOrderView then returns null
            // and the activity finishes.
            orderId = i.getStringExtra("order_id");
        }

        // get all buttons
        Button callDriverButton = (Button) findViewById(R.id.button_call_driver);
        Button cancelOrderButton = (Button) findViewById(R.id.button_cancel_order);
        Button cardPayButton = (Button) findViewById(R.id.button_card_pay);
        Button sendTipsButton = (Button) findViewById(R.id.button_send_tips);
        Button sendLocationButton = (Button) findViewById(R.id.button_send_my_location);

        // update order view
        order = updateOrderView(true);

        // check
        if (order == null) finish();

        // set listeners
        callDriverButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The order may have left the cached state at the last refresh.
                if (order == null) return;
                // The phone is taken from the order at click time and passed in the bundle, so
                // onFirstAction case 2 dials the number shown at that moment.
                Bundle bundle = new Bundle();
                bundle.putString("driver_phone", order.getDriverPhone());

                ConfirmDialog
                        .newInstance(2, getString(R.string.yes_no_dialog_title_03), getString(R.string.yes_no_dialog_text_06), bundle)
                        .show(getSupportFragmentManager(), "yes_no_call_driver");
            }
        });
        cancelOrderButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The first argument, 1 here, 2 for calling and 3 for paying, is the requestCode
                // that onFirstAction switches on.
                ConfirmDialog
                        .newInstance(1, getString(R.string.yes_no_dialog_title_04), getString(R.string.yes_no_dialog_text_07), null)
                        .show(getSupportFragmentManager(), "yes_no_cancel");
            }
        });
        cardPayButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ConfirmDialog
                        .newInstance(3, getString(R.string.yes_no_dialog_title_06), getString(R.string.yes_no_dialog_text_10), null)
                        .show(getSupportFragmentManager(), "yes_no_pay");
            }
        });

        sendTipsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tips dialog reports the entered sum through onSumEntered. It is shown with
                // getFragmentManager, not the support fragment manager used for the other dialogs.
                new TipsInputDialog().show(getFragmentManager(), "dialog_input_tips");
            }
        });


        sendLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result comes back to onActivityResult with request code 1 and "location_lat"
                // and "location_lon" extras.
                Intent i = new Intent(OrderStateDetailOsmActivity.this, MapOsm2GisSearchActivity.class);
                i.putExtra("mode", "send_my_location");

                if (clientLocation != null) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("client_location", clientLocation);
                    i.putExtra("client_location_bundle", bundle);
                }

                startActivityForResult(i, 1);
            }
        });

        // check for saved state
        if (savedInstanceState != null) {
            // Missing keys read as 0, meaning "none pending". Each restored ID whose request is no
            // longer pending is cleared, and its result handler runs now, because its
            // onIntentResult may have come while no activity was there to handle it.
            cancelOrderRequestId = savedInstanceState.getInt("CANCEL_ORDER_REQUEST_ID", 0);
            payRequestId = savedInstanceState.getInt("PAY_REQUEST_ID", 0);
            getOrdersStateRequestId = savedInstanceState.getInt("GET_ORDERS_STATE_REQUEST_ID", 0);
            sendGpsRequestId = savedInstanceState.getInt("SEND_GPS_REQUEST_ID", 0);
            sendTipsRequestId = savedInstanceState.getInt("SEND_TIPS_REQUEST_ID", 0);
        }

        // cancel order request
        if (cancelOrderRequestId != 0) {
            // check status
            if (!getServiceHelper().hasPendingRequest(cancelOrderRequestId)) {
                // reset request id
                cancelOrderRequestId = 0;

                // call
                onCancelOrderResult();
            }
        }

        // pay request
        if (payRequestId != 0) {
            // check status
            if (!getServiceHelper().hasPendingRequest(payRequestId)) {
                // reset request id
                payRequestId = 0;

                // call
                onPayResult();
            }
        }

        // get orders request
        if (getOrdersStateRequestId != 0) {
            // check status
            if (!getServiceHelper().hasPendingRequest(getOrdersStateRequestId)) {
                // reset request id
                getOrdersStateRequestId = 0;

                // call
                reloadOrder();
            }
        }

        // send gps request
        if (sendGpsRequestId != 0) {
            // check status
            if (!getServiceHelper().hasPendingRequest(sendGpsRequestId)) {
                // reset request id
                sendGpsRequestId = 0;

                // call
                onSendLocationResult();
            }
        }

        if (sendTipsRequestId != 0) {
            // check status
            if (!getServiceHelper().hasPendingRequest(sendTipsRequestId)) {
                // reset request id
                sendTipsRequestId = 0;

                // call
                onSendTipsResult();
            }
        }

        // init map
        Route city = RutaxiOnlineApplication.getInstance().getCity();
        // Without a city or provider, the source defaults to "osm".
        String mapSource = null;
        if (city != null) {
            mapSource = city.getMapProvider();
        }

        if (mapSource == null) mapSource = "osm";

        View mapCopyrightPanel = findViewById(R.id.panel_copyright);

        if (mapSource.equalsIgnoreCase("osm")) {
            mapCopyrightPanel.setVisibility(View.VISIBLE);
        } else {
            mapCopyrightPanel.setVisibility(View.GONE);
        }

        // The marker drawables must be loaded before the render at the end of onCreate, or that
        // render draws no markers.
        carMarker = getResources().getDrawable(R.drawable.ic_car_marker_1);
        houseMarker = getResources().getDrawable(R.drawable.ic_house_marker);

        mapView = (MapView) findViewById(R.id.map);
        if (mapView != null) {
            // MAPNIK is set first as the default; it is replaced below only when the source is
            // "2gis".
            mapView.setTileSource(TileSourceFactory.MAPNIK);
            mapView.setBuiltInZoomControls(true);
            mapView.setMultiTouchControls(true);

            mapView.setTilesScaledToDpi(true);

            // The custom source covers zoom levels 0 to 18 with 256 pixel tiles and an empty
            // filename ending. Its base URL is the single entry in the array.
            OnlineTileSourceBase m2GisTileSource = new OnlineTileSourceBase("2GIS", 0, 18, 256, "", new String[]{"http://tile0.maps.2gis.com/tiles?"}) {

                @Override
                public String getTileURLString(long tile) {
                    // 2GIS takes x, y and zoom as query parameters
                    return getBaseUrl() + "x=" + MapTileIndex.getX(tile) + "&y=" + MapTileIndex.getY(tile) + "&z=" + MapTileIndex.getZoom(tile) + "&v=1";
                }

            };


            // Any source other than "2gis", including "osm" and unknown values, uses MAPNIK tiles.
            if (mapSource.equalsIgnoreCase("2gis")) {
                mapView.setTileSource(m2GisTileSource);
            } else {
                mapView.setTileSource(TileSourceFactory.MAPNIK);
            }
        }

        // Renders with reset true, so the map reframes the car and the client even after the user
        // panned away.
        findViewById(R.id.image_center).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                order = updateOrderView(true);
            }
        });

        findViewById(R.id.image_zoom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap switches the text panel between gone and visible, which gives the map
                // more room while it is hidden.
                if (!textInfoHidden) {
                    findViewById(R.id.panel_text_info).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.panel_text_info).setVisibility(View.VISIBLE);
                }

                textInfoHidden = !textInfoHidden;
            }
        });

        // This is the first render with mapView and the drawables set, so the markers and the map
        // framing appear here.
        order = updateOrderView(true);

        // The handler is created last. onResume, which runs after onCreate, posts the refresh task
        // on it.
        handler = new Handler();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_order_state_detail, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onFirstAction(int requestCode, Bundle bundle) {
        // get auth info
        String login;
        String password;
        String phoneCode;
        String url;


        Uri driverPhoneUrl = null;
        CardInfo cardInfo = null;
        String cardId = null;

        // Cases 1 and 3 fall through to the progress dialog after the switch only when a request
        // was sent; every failed check returns first.
        switch (requestCode) {
            // cancel order call
            case 1:
                // Cancel needs the city URL, login and password; without them nothing is sent and
                // no progress dialog appears.
                AuthInfo authInfoCancel = RutaxiOnlineApplication.getInstance().getAuthInfo();
                Route cityCancel = RutaxiOnlineApplication.getInstance().getCity();
                if (cityCancel == null || authInfoCancel == null) return;


                phoneCode = authInfoCancel.getCode();
                login = authInfoCancel.getLogin();
                password = authInfoCancel.getPassword();
                url = cityCancel.getUrl();

                if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(login) && !TextUtils.isEmpty(password)) {
                    // Like the other requests, this uses orderId from the intent, which stays when the
                    // order leaves the cached state.
                    cancelOrderRequestId = getServiceHelper().cancelOrder(url, phoneCode, login, password, orderId);
                } else {
                    return;
                }
                break;


            // phone number call
            case 2:
                // A tel: URI is built only when the bundle carries a non-empty phone and the city
                // has a non-empty phone prefix.
                if (bundle != null) {
                    String phoneNumber = bundle.getString("driver_phone");
                    if (!TextUtils.isEmpty(phoneNumber)) {
                        Route city = RutaxiOnlineApplication.getInstance().getCity();
                        // The call is built only when the city has a phone prefix configured, even
                        // though the driver's own number is what gets dialled.
                        if (city != null && !TextUtils.isEmpty(city.getPhonePrefix())) {
                            driverPhoneUrl = Uri.parse("tel:" + phoneNumber);
                        }
                    }
                }


                // Below Android M the permission is granted at install time, so the flag stays
                // true and only the URI decides whether a call is placed.
                boolean permissionGranted = true;

                // android specified
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // request permission
                    // check phone state permission
                    permissionGranted = android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
                    // The rationale flag tells a first-time prompt (false) apart from a user who
                    // refused before (true).
                    boolean showRequestPermissionRationale = shouldShowRequestPermissionRationale(android.Manifest.permission.CALL_PHONE);

                    // asked for the first time: request it; once refused: tell where to allow it
                    if (!permissionGranted && !showRequestPermissionRationale) {
                        permissionGranted = false;
                        android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CALL_PHONE}, 1);
                    } else if (!permissionGranted && showRequestPermissionRationale) {
                        permissionGranted = false;
                        // show dialog
                        MessageDialog.newInstance(getString(R.string.message_dialog_title_01), getString(R.string.dialog_message_permission_error_text_02)).show(getSupportFragmentManager(), "error_dialog_fragment");
                    }
                }

                // check permission granted
                if (permissionGranted && driverPhoneUrl != null) {
                    // ACTION_CALL dials directly without the dialer. Both branches return, so
                    // calling never shows the progress dialog.
                    Intent intent = new Intent(Intent.ACTION_CALL, driverPhoneUrl);
                    startActivity(intent);
                    return;
                } else {
                    return;
                }


            // card pay call
            case 3:

                // Paying needs a stored card with a non-empty number in addition to the
                // credentials; the card number is sent as the card ID.
                AuthInfo authInfo = RutaxiOnlineApplication.getInstance().getAuthInfo();
                Route city = RutaxiOnlineApplication.getInstance().getCity();

                cardInfo = RutaxiOnlineApplication.getInstance().getCardInfo();

                if (cardInfo != null) {
                    cardId = cardInfo.getNumber();
                }

                if (!TextUtils.isEmpty(cardId)) {
                    if (authInfo != null && city != null) {
                        login = authInfo.getLogin();
                        password = authInfo.getPassword();
                        phoneCode = authInfo.getCode();
                        url = city.getUrl();

                        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(login) && !TextUtils.isEmpty(password)) {
                            payRequestId = getServiceHelper().payOrder(url, phoneCode, login, password, orderId, cardId);
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                } else {
                    // Without a card number, a fixed error message is shown and no request is
                    // sent.
                    MessageDialog.newInstance(getString(R.string.message_dialog_title_01), "Обновите список банкоовских карт").show(getSupportFragmentManager(), "dialog_error");
                    return;
                }


                break;

            default:
                return;
        }

        // show progress dialog
        progressDialog = ProgressDialog.newInstance(getString(R.string.progress_dialog_text_06));
        // Reached only after a cancel or pay request was sent; the result handler for that request
        // dismisses this dialog.
        ProgressDialog.showDialog(this, progressDialog, "progress_dialog");
    }

    /**
     * The checks are separate ifs, and each matching ID is zeroed before its handler runs, so a
     * repeated callback with the same code finds no match.
     */
    @Override
    public void onIntentResult(int requestCode, Intent bundle, int resultCode, Bundle bundleExtras) {
        // cancel order call
        if (requestCode == cancelOrderRequestId) {
            cancelOrderRequestId = 0;
            onCancelOrderResult();
        }
        // pay call
        if (requestCode == payRequestId) {
            payRequestId = 0;
            onPayResult();
        }
        // orders request
        if (requestCode == getOrdersStateRequestId) {
            getOrdersStateRequestId = 0;
            reloadOrder();
        }
        // send gps request
        if (requestCode == sendGpsRequestId) {
            sendGpsRequestId = 0;
            onSendLocationResult();
        }

        if (requestCode == sendTipsRequestId) {
            sendTipsRequestId = 0;
            onSendTipsResult();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        // back button
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        // feedback option
        if (id == R.id.action_feedback) {
            // Feedback opens only while an order is loaded, and it uses the loaded order's own ID.
            if (order != null) {
                String orderId = order.getOrderId();
                Intent intent = new Intent(this, FeedbackActivity.class);
                intent.putExtra("order_id", orderId);
                startActivity(intent);
            }
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the 5 second refresh while the activity is not in the foreground.
        handler.removeCallbacks(refreshTask);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu stays only for a loaded order with a positive status. updateOrderView calls
        // invalidateOptionsMenu, so the menu follows each refresh.
        boolean active = order != null && order.getStatus() > 0;
        if (!active) menu.clear();

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onResume() {
        super.onResume();

        if (mapView != null) {
            // Recenters on return to the foreground. The check skips rendering when the map view
            // was not found.
            order = updateOrderView(true);
        }
        // A zero delay runs the first refresh right away; the task then keeps reposting itself
        // every 5 seconds.
        handler.postDelayed(refreshTask, 0);
    }

    @Override
    protected final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys match those read in onCreate, so pending requests can still be matched after
        // the activity is recreated.
        outState.putInt("CANCEL_ORDER_REQUEST_ID", cancelOrderRequestId);
        outState.putInt("PAY_REQUEST_ID", payRequestId);
        outState.putInt("GET_ORDERS_STATE_REQUEST_ID", getOrdersStateRequestId);
        outState.putInt("SEND_GPS_REQUEST_ID", sendGpsRequestId);
        outState.putInt("SEND_TIPS_REQUEST_ID", sendTipsRequestId);
    }

    @Override
    public void onSecondAction(int requestCode, Bundle bundle) {

    }

    @Override
    public void onSumEntered(String mTips) {

        // get auth info
        String login;
        String password;
        String phoneCode;
        String url;

        // Sends the entered tips for this order, passing the string as entered, when the city,
        // auth info, login, password and URL are all present. Otherwise it returns without a
        // message.
        AuthInfo authInfo = RutaxiOnlineApplication.getInstance().getAuthInfo();
        Route city = RutaxiOnlineApplication.getInstance().getCity();
        if (city == null || authInfo == null) return;

        phoneCode = authInfo.getCode();
        login = authInfo.getLogin();
        password = authInfo.getPassword();
        url = city.getUrl();


        if (!TextUtils.isEmpty(login) && !TextUtils.isEmpty(password)) {
            if (TextUtils.isEmpty(url)) {
                return;
            }

            // The progress dialog is dismissed by onSendTipsResult when the matching ID comes
            // back.
            sendTipsRequestId = getServiceHelper().sendTips(url, phoneCode, login, password, orderId, mTips);
            progressDialog = ProgressDialog.newInstance(getString(R.string.progress_dialog_text_06));
            ProgressDialog.showDialog(this, progressDialog, "progress_dialog");
        }


    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Each focus gain or loss renders with reset true, so the map is reframed then as well.
        order = updateOrderView(true);
    }

}
