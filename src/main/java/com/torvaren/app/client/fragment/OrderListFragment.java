/*
 * Lists the orders held by the application in a ListView and opens a detail screen for a tapped
 * order. onCreateView creates the adapter, wires the click handler and fills the list once through
 * loadOrders; the host can call loadOrders again later to refresh from the application's current
 * orders response.
 */
package com.torvaren.app.client.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torvaren.app.client.activity.OrderStateDetailOsmActivity;
import com.torvaren.app.client.adapter.OrderStateAdapter;
import com.torvaren.app.client.application.AppConfig;
import com.torvaren.app.client.application.MapSettings;
import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.app.client.data.other.OrderItem;
import com.torvaren.app.client.data.other.Response;
import com.torvaren.rto.R;

import java.util.ArrayList;

public class OrderListFragment extends Fragment {

    /**
     * Null until onCreateView runs, in which case loadOrders leaves the list untouched.
     */
    private OrderStateAdapter adapter;

    public static OrderListFragment newInstance() {
        OrderListFragment fragment = new OrderListFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_oders_state_list_v2, container, false);

        adapter = new OrderStateAdapter(getActivity());

        ListView listView = (ListView) view.findViewById(R.id.list_orders);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's items are cast to OrderItem; a null entry opens nothing.
                OrderItem item = (OrderItem)parent.getAdapter().getItem(position);
                if(item != null){
                    String orderId = item.getOrderId();
                    Intent intent = null;
                    // GoogleMaps and CITY_DEPENDS both open OrderStateDetailOsmActivity; for any
                    // other map type the intent stays null and the tap does nothing.
                    if(AppConfig.mapType == MapSettings.MapType.GoogleMaps){
                        intent = new Intent(getActivity(), OrderStateDetailOsmActivity.class);
                    }
                    else if(AppConfig.mapType == MapSettings.MapType.CITY_DEPENDS){
                        intent = new Intent(getActivity(), OrderStateDetailOsmActivity.class);
                    }
                    if(intent != null) {
                        // The detail screen receives only the order id under "order_id", not the
                        // whole item.
                        intent.putExtra("order_id", orderId);
                        startActivity(intent);
                    }
                }
            }
        });

        // Called here, after the adapter exists, so the first display already shows the loaded
        // orders.
        loadOrders();

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    public void loadOrders(){
        // A null response leaves items null, and the adapter then receives null rather than an
        // empty list.
        Response response = RutaxiOnlineApplication.getInstance().getOrdersState();
        ArrayList<OrderItem> items = null;
        if(response != null){
            items = response.getOrders();
        }
        if(adapter != null) {
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    public static interface OrderListCallbacks {

    }

    private OrderListCallbacks callbacks;

}
