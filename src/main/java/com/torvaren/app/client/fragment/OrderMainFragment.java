/*
 * Drives the taxi order form: a list of route point rows, buttons for time, tariff and
 * preferences, a price panel, and a sliding drawer listing existing orders. All order state lives
 * in the Session held by the application singleton; the views only mirror it, and each change
 * writes to the Session first and then refreshes the views. Child activities are started with
 * request codes 1 to 5, and onActivityResult writes their answers into the Session, refreshes the
 * rows and asks the host activity for a new price. Each row has one tag, its index;
 * rebuildElements creates one row per session point and updateElements must run after it to set
 * those tags. The host activity is cast to OrderMainActivity and OnHourChangedListener, so it must
 * implement both.
 */
package com.torvaren.app.client.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.torvaren.app.client.activity.ConfirmOrderActivity;
import com.torvaren.app.client.activity.FillAddressActivity;
import com.torvaren.app.client.activity.LandingWebActivity;
import com.torvaren.app.client.activity.OrderMainActivity;
import com.torvaren.app.client.activity.OrderStateDetailOsmActivity;
import com.torvaren.app.client.activity.SearchActivity;
import com.torvaren.app.client.activity.SetPreferencesActivity;
import com.torvaren.app.client.activity.SetTariffActivity;
import com.torvaren.app.client.analytics.EventLogger;
import com.torvaren.app.client.application.AppBrand;
import com.torvaren.app.client.application.AppConfig;
import com.torvaren.app.client.application.MapSettings;
import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.app.client.adapter.OrderStateAdapter;
import com.torvaren.app.client.dialog.MessageDialog;
import com.torvaren.app.client.dialog.TimeUtils;
import com.torvaren.app.client.dialog.WhenDialogFragment;
import com.torvaren.app.client.listener.OnHourChangedListener;
import com.torvaren.app.client.data.other.AddressItem;
import com.torvaren.app.client.data.other.Order;
import com.torvaren.app.client.data.other.OrderItem;
import com.torvaren.app.client.data.other.Response;
import com.torvaren.app.client.data.other.Route;
import com.torvaren.app.client.data.other.ScheduleState;
import com.torvaren.app.client.data.other.Session;
import com.torvaren.rto.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderMainFragment extends Fragment {

    /**
     * Attaches an empty argument bundle; nothing here reads arguments, because every value the
     * fragment shows comes from the Session.
     */
    public static OrderMainFragment newInstance() {
        OrderMainFragment fragment = new OrderMainFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Set in onAttach and cleared in onDetach; updateElements, updatePrice and updateWhen call
     * getString on it without a null check, so they may only run while the fragment is attached.
     */
    private Activity activity = null;

    /**
     * Shared by every row's clickable area; the row is identified only by the Integer tag that
     * updateElements sets. An empty point opens the search screen with request 3, and a filled
     * point opens the address editor in edit mode with request 4.
     */
    private final View.OnClickListener elementClickListener = new View.OnClickListener() {
        @Override
        public void onClick (View v) {

            int pointIndex = -1;

            try {
                // A missing tag makes the unboxing throw, which is caught, so pointIndex stays -1
                // and the click is ignored.
                pointIndex = ((Integer) v.getTag());
            }
            catch (Exception ignored) {}

            if (pointIndex >= 0) {

                FragmentActivity fragmentActivity = getActivity();

                if (fragmentActivity != null) {
                    RutaxiOnlineApplication application = RutaxiOnlineApplication.getInstance();

                    Session session = application.getSession();
                    AddressItem point = session.getPoint(pointIndex);

                    // A null session point means the row has no address yet, so the user searches
                    // instead of editing.
                    if (point == null) {
                        // Активити поиска.
                        Intent intent = new Intent(fragmentActivity, SearchActivity.class);
                        intent.putExtra("route_point_number", pointIndex);

                        startActivityForResult(intent, 3);
                        return;
                    }

                    // Активити редактирования объекта.
                    Intent intent = new Intent(fragmentActivity, FillAddressActivity.class);
                    int type = point.getKind();
                    intent.putExtra("type_object", type);
                    intent.putExtra("route_point_id", pointIndex);
                    intent.putExtra("object_name", point.getName());
                    intent.putExtra("object_id", point.getObjectId());

                    // Only kind 1 carries house and entrance extras; other kinds send just name
                    // and id.
                    if (type == 1) {
                        intent.putExtra("object_house", point.getHouse());
                        intent.putExtra("object_entrance", point.getEntrance());
                    }

                    intent.putExtra("type_edit", true);
                    startActivityForResult(intent, 4);
                }
            }
        }
    };

    /**
     * Opens a popup for a row. The menu variant depends on the row's position among the rows, and
     * the chosen item is passed to the host with the same row index. Delete goes to onHourChanged,
     * and up and down go to applyRouteSelection with 1 and 2, the same codes the arrow panels use.
     */
    private final View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick (View v) {

            int pointIndex = -1;

            try {
                pointIndex = ((Integer) v.getTag());
            }
            catch (Exception ignored) {}

            if (pointIndex >= 0) {

                FragmentActivity fragmentActivity = getActivity();

                // The number of row views, which equals the number of session points once
                // rebuildElements has run; it is used to tell whether this row is the last one.
                LinearLayout panelElementsView = getView().findViewById(R.id.panel_elements);
                int count = panelElementsView.getChildCount();

                PopupMenu popupMenu = new PopupMenu(getActivity(), v);
                final int index = pointIndex;
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        FragmentActivity fragmentActivity = getActivity();

                        if (item.getItemId() == R.id.menu_delete) {

                            if (fragmentActivity != null) {
                                ((OnHourChangedListener) fragmentActivity).onHourChanged(index);
                            }

                            return true;
                        } else if (item.getItemId() == R.id.menu_up) {

                            if (fragmentActivity != null) {
                                ((OrderMainActivity) fragmentActivity).applyRouteSelection(index,1);
                            }

                            return true;
                        } else if (item.getItemId() == R.id.menu_down) {

                            if (fragmentActivity != null) {
                                ((OrderMainActivity) fragmentActivity).applyRouteSelection(index,2);
                            }

                            return true;
                        }

                        return false;
                    }
                });

                // Trace for 4 rows: index 0 gets menu 1, index 1 gets menu 2 because it is not
                // last, index 2 gets menu 0 as a middle row, and index 3 gets menu 3 as the last
                // row. With 2 rows, index 1 is last and gets menu 1. The initial value covers any
                // index not matched.
                int menuId = R.menu.menu_popup_order_element_1;
                if (pointIndex == 0) {
                    menuId = R.menu.menu_popup_order_element_1;
                }
                else if ((pointIndex == 1) && (pointIndex != count - 1)) {
                    menuId = R.menu.menu_popup_order_element_2;
                }
                else if ((pointIndex == 1) && (pointIndex == count - 1)) {
                    menuId = R.menu.menu_popup_order_element_1;
                }
                else if (((pointIndex > 1) && (pointIndex != count - 1))) {
                    menuId = R.menu.menu_popup_order_element_0;
                }
                else if ((pointIndex > 1) && (pointIndex == count - 1)) {
                    menuId = R.menu.menu_popup_order_element_3;
                }

                popupMenu.inflate(menuId);

                {
                    // PopupMenu has no public switch to show item icons, so this looks up its
                    // private field named mPopup through reflection and calls
                    // setForceShowIcon(true) on the helper it holds. Any failure, such as a
                    // different field name, is caught and the menu still opens.
                    try {
                        Field[] fields = popupMenu.getClass().getDeclaredFields();
                        for (Field field : fields) {
                            if ("mPopup".equals(field.getName())) {
                                field.setAccessible(true);
                                Object menuPopupHelper = field.get(popupMenu);
                                Class<?> classPopupHelper = Class.forName(menuPopupHelper
                                        .getClass().getName());
                                Method setForceIcons = classPopupHelper.getMethod(
                                        "setForceShowIcon", boolean.class);
                                setForceIcons.invoke(menuPopupHelper, true);
                                break;
                            }
                        }
                    } catch (Exception e) {
                        //popupMenu will not have the icons
                        e.printStackTrace();
                    }
                }


                popupMenu.show();
            }
        }
    };

    /**
     * The up arrow panel of a row; it asks the host to move the row's point with direction code 1.
     */
    private final View.OnClickListener moveUpClickListener = new View.OnClickListener() {
        @Override
        public void onClick (View v) {

            int pointIndex = -1;

            try {
                pointIndex = ((Integer) v.getTag());
            }
            catch (Exception ignored) {}

            if (pointIndex >= 0) {

                FragmentActivity fragmentActivity = getActivity();

                if (fragmentActivity != null) {
                    ((OrderMainActivity) fragmentActivity).applyRouteSelection(pointIndex, 1);
                }
            }
        }
    };

    /**
     * The down arrow panel of a row; same as the up panel but with direction code 2.
     */
    private final View.OnClickListener moveDownClickListener = new View.OnClickListener() {
        @Override
        public void onClick (View v) {

            int pointIndex = -1;

            try {
                pointIndex = ((Integer) v.getTag());
            }
            catch (Exception ignored) {}

            if (pointIndex >= 0) {

                FragmentActivity fragmentActivity = getActivity();

                if (fragmentActivity != null) {
                    ((OrderMainActivity) fragmentActivity).applyRouteSelection(pointIndex, 2);
                }
            }
        }
    };

    /**
     * Wires the four touchable parts of one row to the shared listeners. The listeners read the
     * row index from each view's tag, so binding alone is not enough: updateElements must tag the
     * views before clicks have any effect.
     */
    private void bindElementListeners(LinearLayout element_view) {

        /*
           Перехват нажатия на поле для ввода.
        */
        View clickableView = element_view.findViewById(R.id.layout_element_clickable);
        clickableView.setOnClickListener(elementClickListener);

        /*
            Перехват нажатия на кнопку 'Меню'.
        */
        View menuButton = element_view.findViewById(R.id.button_menu);
        menuButton.setOnClickListener(menuClickListener);

        /*
            Перехват нажатия на кнопку 'вверх'.
        */
        View upPanelButton = element_view.findViewById(R.id.panel_move_up);
        upPanelButton.setOnClickListener(moveUpClickListener);

        /*
            Перехват нажатия на кнопку 'вниз'.
        */
        View downPanelButton = element_view.findViewById(R.id.panel_move_down);
        downPanelButton.setOnClickListener(moveDownClickListener);
    }


    /**
     * Keeps listener binding and insertion together, so no row ever reaches the panel without its
     * handlers.
     */
    private void addElement(LinearLayout elements_view, LinearLayout add_element_view) {
        bindElementListeners(add_element_view);
        elements_view.addView(add_element_view);
    }

    /**
     * Builds the view and wires the buttons only; the rows, the time and the price are filled in
     * onViewCreated, once getView() returns this root.
     */
    @Override
    public View onCreateView(final android.view.LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_order_main, container, false);

        final LinearLayout elements_view = rootView.findViewById(R.id.panel_elements);

        // Кнопка [Время].
        View whenLayoutButton = rootView.findViewById(R.id.layout_when);
        whenLayoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity != null) {
                    RutaxiOnlineApplication application = RutaxiOnlineApplication.getInstance();
                    Session session = application.getSession();

                    ScheduleState scheduleState = session.getWhen();

                    int tariffIndex = session.getTariffIndex();

                    // These stay 0 when no city or no tariff at the current index is known, and
                    // the dialog then gets zeros.
                    int minutesToTimerOrAtPoint = 0;
                    int waitOrDurationMinutes = 0;

                    Route city = application.getCity();
                    if (city != null) {
                        Order tariff = city.getTariff(tariffIndex);
                        if (tariff != null) {
                            boolean hasAutopay = tariff.hasAutopay();
                            boolean isCardPay = session.getPaymentType() == Session.PaymentType.CreditCard;
                            if (hasAutopay && isCardPay) {
                                waitOrDurationMinutes = tariff.getWaitMinutesTotal();
                            }
                            else {
                                waitOrDurationMinutes = tariff.getDurationMinutes();
                            }

                            minutesToTimerOrAtPoint = tariff.getMinTimeUnit();
                        }
                    }

                    // With an autopay tariff and card payment, the dialog gets the total wait
                    // minutes; otherwise it gets the duration minutes. The tariff's min_tu is
                    // passed as the second value.
                    WhenDialogFragment.newInstance(scheduleState, waitOrDurationMinutes, minutesToTimerOrAtPoint).show(getFragmentManager(), "set_time_dialog");
                }
            }
        });

        // Кнопка [Тариф].
        View tariffLayoutButton = rootView.findViewById(R.id.layout_tariff);
        // The tariff choice returns under request code 1 and is handled with the preferences
        // result below.
        tariffLayoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    startActivityForResult(new Intent(activity, SetTariffActivity.class), 1);
                }
            }
        });

        // Кнопка [Желания].
        View preferencesButton = rootView.findViewById(R.id.layout_preferences);
        // The preferences choice returns under request code 2.
        preferencesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    startActivityForResult(new Intent(activity, SetPreferencesActivity.class), 2);
                }
            }
        });

        // Кнопка [ДОБАВИТЬ].
        View addPanelButton = rootView.findViewById(R.id.panel_add);
        // Appends an empty point to the Session and one row view to the panel, keeping row count
        // and point count equal. updateElements then tags the new row with its index and fills its
        // hint, and the price is refreshed.
        addPanelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {

                RutaxiOnlineApplication application = RutaxiOnlineApplication.getInstance();
                Session session = application.getSession();

                if (session != null) {

                    session.addPoint();

                    // Inflated with a null parent; addElement attaches it to the panel.
                    LinearLayout element_view = (LinearLayout) inflater.inflate(R.layout.element_order_object, null, false);

                    addElement(elements_view, element_view);

                    session.updateRoute();

                    updateElements();

                    updatePrice();
                }
            }
        });

        // Captured once and used by the order button below, which therefore checks canOrder on
        // this same Session object.
        final Session session = RutaxiOnlineApplication.getInstance().getSession();

        session.getPoints();

        SlidingDrawer drawerLayout = rootView.findViewById(R.id.slidingDrawer_orders);
        drawerLayout.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
            @Override
            public void onDrawerClosed() {
            }
        });

        drawerLayout.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
            @Override
            public void onDrawerOpened() {
            }
        });

        // The adapter exists only from here on; updateOrders checks it for null, so calls made
        // before the view is created are ignored.
        adapter = new OrderStateAdapter(getActivity());

        ListView ordersListView = (ListView) rootView.findViewById(R.id.list_orders);
        ordersListView.setAdapter(adapter);

        ordersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick (AdapterView<?> parent, View itemView, int position, long id) {

                // Both map types handled here open the same detail screen with the order id; any
                // other map type leaves intent null, so a tap opens nothing.
                OrderItem item = (OrderItem) parent.getAdapter().getItem(position);
                if (item != null) {
                    String orderId = item.getOrderId();
                    Intent intent = null;
                    if (AppConfig.mapType == MapSettings.MapType.GoogleMaps) {
                        intent = new Intent(getActivity(), OrderStateDetailOsmActivity.class);
                    } else if (AppConfig.mapType == MapSettings.MapType.CITY_DEPENDS) {
                        intent = new Intent(getActivity(), OrderStateDetailOsmActivity.class);
                    }

                    if (intent != null) {
                        intent.putExtra("order_id", orderId);
                        startActivity(intent);
                    }
                }
            }
        });

        View orderButton = rootView.findViewById(R.id.button_order);
        orderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {

                // Ordering is gated by the Session. The order-placed flag is cleared before the
                // confirmation screen opens, and the screen reports back with request code 5.
                if (session.canOrder()) {

                    RutaxiOnlineApplication application = RutaxiOnlineApplication.getInstance();
                    application.setOrderPlaced(false);

                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        {
                            try {
                                // Logging is wrapped in its own try blocks, so a failure in
                                // building or sending the event never stops the confirmation
                                // screen from opening. A null city key is replaced by a fixed
                                // fallback word.
                                String city = RutaxiOnlineApplication.getInstance().getCityKey();
                                if (city == null) {
                                    city = "stop";
                                }

                                JSONObject jo = new JSONObject();
                                try {
                                    jo.put("city", city);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                EventLogger.logEventWithParams("PushButton_Order", jo);
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        startActivityForResult(new Intent(activity, ConfirmOrderActivity.class), 5);
                    }
                }
            }
        });

        // Shared by the price text and the error button. A price of -2 shows the Session's price
        // error. Otherwise an approved route lists its points in the order given by
        // getRouteDecision, followed by the price note if there is one; an unapproved route shows
        // only the note. When there is nothing to show, no dialog opens.
        final View.OnClickListener priceInfo = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RutaxiOnlineApplication application = RutaxiOnlineApplication.getInstance();
                Session session = application.getSession();

                if (session != null) {
                    MessageDialog messageDialog = null;

                    int price = session.getPrice();

                    if (price == -2) {
                        String message = session.getPriceError();
                        messageDialog = MessageDialog.newInstance(getString(R.string.message_dialog_title_01), message);
                    } else {
                        boolean routeIsApproved = session.isRouteApproved();
                        String cardInfo = session.getPriceNote();

                        if (routeIsApproved) {
                            int[] decision = session.getRouteDecision();
                            ArrayList<AddressItem> points = session.getPoints();

                            String message = "";

                            // The ordered list is built only when the decision has one entry per
                            // point; otherwise only the note part can be added.
                            if (points.size() == decision.length) {

                                message += getResources().getString(R.string.layout_fragment_order_main_text_07) + "\n";

                                AddressItem[] addressItems = new AddressItem[decision.length];

                                // Decision values are 1-based point numbers. For example, decision
                                // {1, 3, 2} over three points lists points 0, 2 and 1, and only
                                // the first entry is formatted as the starting point, since i == 0
                                // there.
                                for (int i = 0; i < decision.length; i++) {
                                    addressItems[i] = points.get(decision[i] - 1);

                                    message += addressItems[i].format(getActivity(), i == 0) + "\n";
                                }
                            }
                            if (!TextUtils.isEmpty(cardInfo)) {
                                message += getResources().getString(R.string.layout_fragment_order_main_text_08) + "\n" + cardInfo;
                            }

                            if (!TextUtils.isEmpty(message)) {
                                messageDialog = MessageDialog.newInstance(getString(R.string.yes_no_dialog_title_02), message);
                            } else return;

                        } else {
                            if (TextUtils.isEmpty(cardInfo)) {
                                return;
                            }
                            messageDialog = MessageDialog.newInstance(getString(R.string.yes_no_dialog_title_02), cardInfo);
                        }
                    }

                    // Non-null here, because every branch above either assigns the dialog or
                    // returns.
                    messageDialog.show(getFragmentManager(), "message_dialog");
                }
            }
        };

        View priceErrorButton = rootView.findViewById(R.id.button_price_info_error);
        TextView priceTextView = (TextView) rootView.findViewById(R.id.textView_price);

        priceTextView.setOnClickListener(priceInfo);
        priceErrorButton.setOnClickListener(priceInfo);

        return rootView;
    }

    /**
     * Sorts results by request code: 3 and 4 return an address for a point, 1, 2 and 0 return a
     * tariff or preference change, and 5 returns the outcome of order confirmation.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        FragmentActivity activity = null;

        if ((requestCode == 3)
                || (requestCode == 4)) {
            // A cancelled search or edit leaves the Session unchanged.
            if (resultCode != Activity.RESULT_OK) {
                return;
            }

            {
                // A missing extra defaults to 0, so the address would go to the first point.
                int point_id = data.getIntExtra("route_point_id", 0);
                int type_object = data.getIntExtra("type_object", 0);
                String favoriteId = null, favoriteTitle = null, objectId = null, objectName = null, objectHouse = null, objectEntrance = null;
                String comment = null;

                // For type 1001 the result has favorite extras as well. The favorite comment is
                // taken only when the address is for point 0, and it is then passed to
                // setPhoneFor.
                if (type_object == 1001) {
                    favoriteId = data.getStringExtra("favorite_id");
                    favoriteTitle = data.getStringExtra("favorite_title");
                    objectId = data.getStringExtra("object_id");

                    objectName = data.getStringExtra("object_name");
                    objectHouse = data.getStringExtra("object_house");
                    objectEntrance = data.getStringExtra("object_entrance");

                    if (point_id == 0) {
                        comment = data.getStringExtra("favorite_comment");
                    }

                } else {
                    objectId = data.getStringExtra("object_id");

                    objectName = data.getStringExtra("object_name");
                    objectHouse = data.getStringExtra("object_house");
                    objectEntrance = data.getStringExtra("object_entrance");
                }

                RutaxiOnlineApplication application = RutaxiOnlineApplication.getInstance();
                Session session = application.getSession();

                // The new address replaces whatever the Session held at that index; the row views
                // themselves are not recreated, only refreshed below.
                session.setAddressAt(point_id, new AddressItem(type_object, objectId, objectName, objectHouse, objectEntrance));

                if (!TextUtils.isEmpty(comment)) {
                    session.setPhoneFor(comment);
                }
            }

            // The rows are refreshed even when the fragment is detached, but the price is
            // requested from the host only while it is attached.
            updateElements();

            activity = getActivity();
            if (activity == null) {
                return;
            }
            ((OrderMainActivity) activity).requestPrice();
        }
        else if ((requestCode == 1)
                || (requestCode == 2)
                || (requestCode == 0)) {

            // These results are handled whatever the resultCode is, because the Session may have
            // been changed by the child screen before it returned.
            Session session = RutaxiOnlineApplication.getInstance().getSession();
            if (session != null) {
                // When the chosen tariff does not allow card payment, the payment type falls
                // back to cash.
                if (session.getPaymentType() == Session.PaymentType.CreditCard) {

                    int tariffIndex = session.getTariffIndex();

                    // A negative index means no tariff is selected, so there is nothing to check.
                    if (tariffIndex >= 0) {
                        Route city = RutaxiOnlineApplication.getInstance().getCity();

                        if (!city.getTariff(tariffIndex).hasCard()) {
                            session.setPaymentType(Session.PaymentType.Cash);
                        }
                    }
                }
            }

            // Rows are recreated from the point count first, because updateElements only tags and
            // fills the rows that already exist.
            rebuildElements();

            updateElements();

            activity = getActivity();
            if (activity == null) {
                return;
            }
            ((OrderMainActivity) activity).requestPrice();
        }
        else if (requestCode == 5) {
            // Only a confirmed and successfully placed order clears the form; a cancel or a
            // failure keeps the route as entered.
            if (resultCode == Activity.RESULT_OK) {
                if (data.getBooleanExtra("put_order_ok", false)) {

                    RutaxiOnlineApplication application = RutaxiOnlineApplication.getInstance();
                    Session session = application.getSession();

                    if (session != null) {

                        // resetOrder may leave no tariff selected, which is handled below.
                        session.resetOrder();

                        int tariffId = session.getTariffId();
                        int tariffIndex = session.getTariffIndex();
                        // After a reset, if no tariff is selected, the first tariff of
                        // the route is selected.
                        if ((tariffId < 0) || (tariffIndex < 0)) {
                            Route city = application.getCity();
                            Order firstTariff = city.getTariff(0);

                            // Index 0 goes with the id of the first tariff, so the Session's
                            // tariff id and index point to the same entry.
                            int firstId = firstTariff.getId();

                            session.setTariff(firstId, 0);
                        }

                        // Every part of the form is redrawn from the reset Session, with the rows
                        // rebuilt before they are filled.
                        updateWhen();
                        rebuildElements();
                        updateElements();
                        updatePrice();
                    }

                    // After the form is reset, the host is asked to show the orders state and to
                    // request the city brands.
                    activity = getActivity();
                    if (activity != null) {
                        ((OrderMainActivity) activity).openOrdersState(true);
                        ((OrderMainActivity) activity).requestCityBrands();
                    }
                }
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept so the getString calls elsewhere work; it is cleared again in onDetach.
        this.activity = activity;
    }

    /**
     * The first filling of the form. rebuildElements must come before updateElements, because the
     * second one walks the existing child rows and reads the point at each row's index.
     */
    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {

        updateWhen();
        rebuildElements();
        updateElements();
        updatePrice();
    }

    /**
     * Swaps the progress bar with the price and currency while a price is loading. INVISIBLE is
     * used instead of GONE, so the panel keeps its size and the layout does not jump.
     */
    public void setPriceLoading(boolean enabled) {
        View rootView = getView();
        if (rootView != null) {
            if (enabled) {
                rootView.findViewById(R.id.panel_progress_bar).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.textView_price).setVisibility(View.INVISIBLE);
                rootView.findViewById(R.id.textView_money).setVisibility(View.INVISIBLE);
            }
            else {
                rootView.findViewById(R.id.panel_progress_bar).setVisibility(View.INVISIBLE);
                rootView.findViewById(R.id.textView_price).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.textView_money).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Обновляет элементы точек маршрута.
     *
     */
    public void updateElements () {

        // Not null-checked, so this may only be called while the view exists. The panel must not
        // hold more rows than the Session has points, since each row reads object_items.get(i).
        View rootView = getView();

        LinearLayout elements_view = rootView.findViewById(R.id.panel_elements);

        RutaxiOnlineApplication application = RutaxiOnlineApplication.getInstance();
        Session session = application.getSession();

        ArrayList<AddressItem> object_items = session.getPoints();

        Session.OrderMode orderMode = session.getOrderMode();

        Order tariff = null;

        int tariffIndex = session.getTariffIndex();

        if (tariffIndex >= 0) {
            Route city = application.getCity();
            tariff = city.getTariff(tariffIndex);
        }

        // Re-tags the row and its four touchable views with the current position on each pass, so
        // after a point is added or removed the shared listeners see the shifted indexes.
        int elementsCount = elements_view.getChildCount();

        if (elementsCount > 0) {
            for (int i = 0; i < elementsCount; i++) {

                LinearLayout el_view = (LinearLayout) elements_view.getChildAt(i);

                el_view.setTag(i);

                View element_clickable_view = el_view.findViewById(R.id.layout_element_clickable);
                element_clickable_view.setTag(i);

                View menuButton = el_view.findViewById(R.id.button_menu);
                menuButton.setTag(i);

                View panelUpView = el_view.findViewById(R.id.panel_move_up);
                panelUpView.setTag(i);

                View panelDownView = el_view.findViewById(R.id.panel_move_down);
                panelDownView.setTag(i);

                // In Route mode, when the tariff is missing or not a taxometer one, every row is
                // shown. In every other case only the first row stays visible and the rest are
                // GONE.
                if ((orderMode == Session.OrderMode.Route) && ((tariff == null) || tariff.isTaxometer() == false)) {
                    if (orderMode == Session.OrderMode.Route) {
                        el_view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (i != 0) {
                        el_view.setVisibility(View.GONE);
                    }
                    else {
                        el_view.setVisibility(View.VISIBLE);
                    }
                }

                {
                    View panelUp = el_view.findViewById(R.id.panel_up_down);
                    // Colors cycle with period 3: rows 0, 3, 6 match the third test, rows 1, 4, 7
                    // the second, and rows 2, 5, 8 the first.
                    if ((i + 1) % 3 == 0) {
                        panelUp.setBackgroundColor(Color.parseColor("#0095D4"));
                    }
                    else if ((i + 2) % 3 == 0) {
                        panelUp.setBackgroundColor(Color.parseColor("#FFC000"));
                    }
                    else if ((i + 3) % 3 == 0) {
                        panelUp.setBackgroundColor(Color.parseColor("#9A5AE7"));
                    }
                }

                {
                    // The arrow images are always hidden here; the up and down panels still
                    // receive clicks.
                    View panelUp = el_view.findViewById(R.id.image_move_up);
                    View panelDown = el_view.findViewById(R.id.image_move_down);

                    panelUp.setVisibility(View.INVISIBLE);
                    panelDown.setVisibility(View.INVISIBLE);
                }

                {
                    final TextView pointTextView = (TextView) el_view.findViewById(R.id.text_point);

                    // The first row gets the starting-point hint and all other rows get the
                    // destination hint.
                    if (i == 0) {
                        pointTextView.setHint(activity.getString(R.string.fragment_placeholder_text_03));
                    }
                    else {
                        pointTextView.setHint(activity.getString(R.string.fragment_placeholder_text_04));
                    }

                    // A null point clears any text left from an earlier bind of this row.
                    AddressItem item = object_items.get(i);

                    if (item != null) {
                        pointTextView.setText(item.format(getActivity(), i == 0));
                    }
                    else {
                        pointTextView.setText(null);
                    }
                }

                // Меню доступно для промежуточных точек, иначе только для заполненной точки.
                if (((i != 0) && ((i != 1) || (elementsCount > 2))) || (object_items.get(i) != null && !TextUtils.isEmpty(object_items.get(i).format(getActivity(), i == 0)))) {
                    // For example, with two rows an empty row 1 hides its menu, but with three
                    // rows row 1 always shows it; row 0 shows it only when its formatted address
                    // is non-empty.
                    menuButton.setVisibility(View.VISIBLE);
                }
                else {
                    menuButton.setVisibility(View.GONE);
                }
            }
        }

        View add_button = rootView.findViewById(R.id.panel_add);

        // Because && binds tighter than ||, the add button is hidden in three cases: ByTime mode,
        // a taxometer tariff, or 10 or more points. It is shown otherwise.
        if (
                (session != null) && (session.getOrderMode() == Session.OrderMode.ByTime)
                        || ((tariff != null) && tariff.isTaxometer()
                            || (session.getPointsCount() >= 10) )
        ) {
            add_button.setVisibility(View.GONE);
        }
        else {
            add_button.setVisibility(View.VISIBLE);
        }

        if (session.getPrice() == 0) {
            return;
        }
    }

    /**
     * Visibility is decided by the configured flavor. A click logs an event with the city key, or
     * a fallback word when there is none, and opens the in-app web screen with a fixed url extra.
     * It needs the view to exist.
     */
    public void setupPromoButton() {
        View button = getView().findViewById(R.id.panel_rebranding_all);

        boolean isPeriodOk = true;
        {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy hh:mm");

            try {
                Date startPromoDate = dateFormat.parse("01.09.2018 00:00");
                Date now = new Date();

                long delta = now.getTime() - startPromoDate.getTime();

                isPeriodOk = delta >= 0;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        if (AppConfig.flavor == AppBrand.Flavor.Rutaxi) {
            button.setVisibility(View.VISIBLE);
        }
        else {
            button.setVisibility(View.GONE);
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {

                {
                    try {
                        String city = RutaxiOnlineApplication.getInstance().getCityKey();
                        if (city == null) {
                            city = "unknown";
                        }

                        JSONObject jo = new JSONObject();
                        try {
                            jo.put("city", city);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        EventLogger.logEventWithParams("PushButton_Promo", jo);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                Intent browser = new Intent(getActivity(), LandingWebActivity.class);
                browser.putExtra("url", "https://www.promo-group.example/russia");
                startActivity(browser);
            }
        });
    }

    /**
     * Maps the Session price onto the panel: -1 means no price and shows blanks, -2 means an error
     * and shows a placeholder, 0 shows another placeholder in smaller text, and any other value is
     * shown as a number with the city's currency. The background then shows one of the error,
     * plain, optimal or note animations.
     */
    public void updatePrice() {
        View rootView = getView();

        if (rootView != null) {
            TextView price_text = (TextView) rootView.findViewById(R.id.textView_price);
            TextView money_text = (TextView) rootView.findViewById(R.id.textView_money);
            View errorPanelView = rootView.findViewById(R.id.panel_price_info_error);

            View card_commission_view = rootView.findViewById(R.id.text_card_commission);
            // The commission text is hidden on every call and never made visible here.
            card_commission_view.setVisibility(View.GONE);

            RutaxiOnlineApplication application = RutaxiOnlineApplication.getInstance();
            Session session = application.getSession();

            int price = session.getPrice();

            // Reset to 34sp on every call, so the 28sp used for a zero price does not remain once
            // a real price arrives.
            price_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 34);

            if (price == -1) {
                price_text.setText(null);
                money_text.setText(null);
            }
            else if (price == -2) {
                price_text.setText(activity.getString(R.string.fragment_placeholder_text_05));
                money_text.setText(null);
            }
            else if (price == 0) {
                price_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
                price_text.setText(activity.getString(R.string.fragment_placeholder_text_06));
                money_text.setText(null);
            }
            else {
                Route city = application.getCity();
                String currency = "";
                // Without a city the price is shown with an empty currency.
                if (city != null) {
                    currency = city.getCurrency();
                }

                price_text.setText(Integer.toString(price));
                money_text.setText(currency);
                session.getPaymentType();
            }

            String priceError = session.getPriceError();
            String priceNote = session.getPriceNote();

            // The info panel is visible when either the error or the note is non-empty, and hidden
            // only when both are empty.
            if (!(TextUtils.isEmpty(priceError) && TextUtils.isEmpty(priceNote))) {
                errorPanelView.setVisibility(View.VISIBLE);
            }
            else {
                errorPanelView.setVisibility(View.GONE);
            }

            {
                RelativeLayout priceView = rootView.findViewById(R.id.panel_price_main);

                if (price == -2) {
                    priceView.setBackgroundResource(R.drawable.anim_price_error);

                    // The cast assumes the drawable is a frame animation. start() is called
                    // because a frame animation set as a background does not run by itself.
                    AnimationDrawable frameAnimation = (AnimationDrawable) priceView.getBackground();
                    frameAnimation.start();
                }
                else if (price == -1) {
                    priceView.setBackgroundResource(R.drawable.background_price_frame_0);
                }
                else {
                    // Both an approved route and a non-empty note give an animated frame; the
                    // combined case is tested first, so it wins over either one alone.
                    boolean routeIsApproved = session.isRouteApproved();

                    String cardPay = session.getPriceNote();

                    session.getRouteDecision();

                    if (routeIsApproved && !TextUtils.isEmpty(cardPay)) {
                        priceView.setBackgroundResource(R.drawable.anim_price_note_optimal);

                        AnimationDrawable frameAnimation = (AnimationDrawable) priceView.getBackground();
                        frameAnimation.start();
                    }
                    else if (routeIsApproved) {
                        priceView.setBackgroundResource(R.drawable.anim_price_optimal);

                        AnimationDrawable frameAnimation = (AnimationDrawable) priceView.getBackground();
                        frameAnimation.start();
                    }
                    else if (TextUtils.isEmpty(cardPay)) {
                        priceView.setBackgroundResource(R.drawable.background_price_frame_0);
                    }
                    else {
                        priceView.setBackgroundResource(R.drawable.anim_price_note);

                        AnimationDrawable frameAnimation = (AnimationDrawable) priceView.getBackground();
                        frameAnimation.start();
                    }
                }
            }
        }
    }

    /**
     * Update orders list.
     *
     */
    public void updateOrders () {

        // A null response passes null items to the adapter, so the list is emptied.
        Response response = RutaxiOnlineApplication.getInstance().getOrdersState();
        ArrayList items = null;
        if (response != null) {
            items = response.getOrders();
        }

        // The adapter is null until onCreateView has run.
        if (adapter != null) {
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        }

        getView();
    }

    /**
     * Requires the view to exist, since getView() is not checked.
     */
    public boolean isDrawerOpened() {
        View rootView = getView();
        SlidingDrawer drawerLayout = rootView.findViewById(R.id.slidingDrawer_orders);

        return drawerLayout.isOpened();
    }

    /**
     * Closes with animation; like isDrawerOpened, it requires the view.
     */
    public void closeDrawer() {
        View rootView = getView();
        SlidingDrawer drawerLayout = rootView.findViewById(R.id.slidingDrawer_orders);

        drawerLayout.animateClose();
    }

    /**
     * Returns early when there is no view, so it is safe to call before onCreateView has run. A
     * time set to now shows the now panel; any other time shows the time, and a title that reads
     * today, tomorrow or the formatted date.
     */
    public void updateWhen() {
        View rootView = getView();
        if (rootView == null) {
            return;
        }

        RutaxiOnlineApplication application = RutaxiOnlineApplication.getInstance();
        Session session = application.getSession();

        ScheduleState scheduleState = session.getWhen();

        if (scheduleState.isNow()) {
            rootView.findViewById(R.id.panel_when_now).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.panel_when_set).setVisibility(View.INVISIBLE);
        }
        else {
            rootView.findViewById(R.id.panel_when_now).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.panel_when_set).setVisibility(View.VISIBLE);

            String time = DateFormat.getTimeFormat(getActivity()).format(scheduleState.getDate());
            String day = DateFormat.getDateFormat(getActivity()).format(scheduleState.getDate());

            ((TextView) rootView.findViewById(R.id.text_time)).setText(time);

            String title = day;

            Date ts = scheduleState.getDate();

            // A null date gets the same title text as today.
            if (ts == null) {
                title = activity.getString(R.string.fragment_placeholder_text_01);
            }
            else {
                long ts_mills = ts.getTime();
                if (DateUtils.isToday(ts_mills)) {
                    title = activity.getString(R.string.fragment_placeholder_text_01);
                }
                else if (TimeUtils.isTomorrow(ts_mills)) {
                    title = activity.getString(R.string.fragment_placeholder_text_02);
                }
            }

            ((TextView) rootView.findViewById(R.id.text_when)).setText(title);
        }
    }

    /**
     * Пересоздаёт элементы точек маршрута.
     *
     */
    public void rebuildElements() {
        // Drops every row and inflates one per Session point, with listeners bound. The new rows
        // have no tags or text until updateElements runs, so callers follow this with
        // updateElements.
        LinearLayout rute_panel = getView().findViewById(R.id.panel_elements);

        FragmentActivity activity = getActivity();
        if (activity != null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            rute_panel.removeAllViews();

            int count = RutaxiOnlineApplication.getInstance().getSession().getPoints().size();

            for (int i = 0; i < count; i++) {
                LinearLayout element_view = (LinearLayout) inflater.inflate(R.layout.element_order_object, null, false);
                addElement(rute_panel, element_view);
            }
        }
    }

    /**
     * The first point, and the second point when only two exist, are cleared in place instead of
     * removed, so the form keeps its two base rows. For example, with three points, removing index
     * 1 deletes both the row view and the point, and the later rows move up one place. With two
     * points, removing index 1 only clears it.
     */
    public void removeElement(int point_id) {

        Session session = RutaxiOnlineApplication.getInstance().getSession();

        if ((point_id == 0) || ((point_id == 1) && (session.getPointsCount() == 2))) {
            session.clearPoint(point_id);
        }
        else {
            LinearLayout rute_panel = getView().findViewById(R.id.panel_elements);
            // The view is removed first, so the panel's children match the Session's points again
            // before updateElements re-tags them.
            rute_panel.removeViewAt(point_id);

            session.removePoint(point_id);
        }

        updateElements();
    }

    @Override
    public void onDetach() {
        // Cleared so methods that use the field do not hold on to a finished activity.
        activity = null;

        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * Backs the orders list in the drawer; set in onCreateView and refreshed by updateOrders.
     */
    private OrderStateAdapter adapter;
}
