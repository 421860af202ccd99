/*
 * Lists OrderItem rows with from and to addresses, a price and a state text, reusing rows through
 * a ViewHolder in the tag. The price line appends the unit of the application's current route.
 * That unit is read at bind time, so a change of route shows only once rows are rebound.
 */
package com.torvaren.app.client.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.app.client.data.other.OrderItem;
import com.torvaren.app.client.data.other.Route;
import com.torvaren.rto.R;

import java.util.ArrayList;

/**
 * Order list showing the addresses from and to, the price with the current route's unit, and the
 * order's state per row.
 */
public class OrderStateAdapter extends BaseAdapter {
	
	private final Context context;
	/**
	 * Null until setItems runs; getCount reports 0 then.
	 */
	private ArrayList<OrderItem> items;
	
	public OrderStateAdapter(Context context) {
		this.context = context;
	}
	
	public void setItems(ArrayList<OrderItem> items) {
		this.items = items;
	}
	
	@Override
	public int getCount() {
		if (items == null) {
			return 0;
		}
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View listItemView, ViewGroup parent) {
		ViewHolder listItemViewHolder;
		
		if (listItemView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			listItemView = inflater.inflate(R.layout.row_order_state_item, null);
	    	listItemViewHolder = new ViewHolder();	    	
	    	listItemViewHolder.fromView = (TextView) listItemView.findViewById(R.id.text_from);	 
	    	listItemViewHolder.toView = (TextView) listItemView.findViewById(R.id.text_to);	    	
	    	listItemViewHolder.priceView = (TextView) listItemView.findViewById(R.id.text_price);	    	
	    	listItemViewHolder.stateView = (TextView) listItemView.findViewById(R.id.text_state);	    	
	    	listItemView.setTag(listItemViewHolder);
	    } else {
	    	// Rows are inflated only by the branch above, so the tag always holds a ViewHolder.
	    	listItemViewHolder = (ViewHolder) listItemView.getTag();
	    }
	    
	    OrderItem orderItem = items.get(position);
	    if (orderItem != null) {
	    	TextView fromView = listItemViewHolder.fromView;
	    	TextView toView = listItemViewHolder.toView;
	    	TextView priceView = listItemViewHolder.priceView;
	    	TextView stateView = listItemViewHolder.stateView;
	    	
	    	if (fromView != null) {
	    		fromView.setText(orderItem.getAddressFrom());
	    	}
	    	
	    	if (toView != null) {
	    		toView.setText(orderItem.getAddressTo());
	    	}	    	
	    	
	    	if (priceView != null) {
	    		
	    		// Stays empty when no current route is set, which leaves the price followed by a
	    		// single space.
	    		String unit = "";
	    		
	    		Route city = RutaxiOnlineApplication.getInstance().getCity();
	    		if (city != null) {
	    			unit = city.getCurrency();
	    		}
	    		
	    		// Trimming lets padding around a zero still count as zero: " 0 " shows the fixed
	    		// string, while " 250 " becomes "250" followed by a space and the unit.
	    		String price = orderItem.getPrice().trim();
	    		String c = !price.equals("0") ? price + " " + unit : 
	    			context.getString(R.string.adapter_orders_state_text_01);
	    		priceView.setText(c);
	    	}
	    	
	    	if (stateView != null) {
	    		stateView.setText(orderItem.getStateText());
	    	}	    	
	    }
	    
		return listItemView;
	}
	
	static class ViewHolder { 
		TextView fromView;
		TextView toView;
		TextView priceView;
		TextView stateView;
	}	
}
