/*
 * Builds one row per Station order and stacks an element for each of its addresses inside the row,
 * each with a colour bar that cycles through three colours. The repeat and remove icons report the
 * row's position to the OnRangeChangedListener, with action code 0 or 1. Rows are inflated anew on
 * each call because address elements are added to the row rather than rebound.
 */
package com.torvaren.app.client.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvaren.app.client.data.other.AddressItem;
import com.torvaren.app.client.data.other.Station;
import com.torvaren.app.client.listener.OnRangeChangedListener;
import com.torvaren.rto.R;

import java.util.ArrayList;
import java.util.List;

/**
 * History list where each order shows all its addresses as stacked elements, with repeat and
 * remove actions.
 */
public class HistoryAdapter extends BaseAdapter {
	
	private final Context context;	
	private final OnRangeChangedListener listener;
	
	private List<Station> items;

	public HistoryAdapter(Context context, OnRangeChangedListener listener) {
		this.context = context;		
		this.listener = listener;
	}
	
	public void setItems(ArrayList<Station> items) {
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
	public View getView(final int position, View listItemView, ViewGroup parent) {
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A recycled row would still hold the previous order's elements, and addView below would
		// append to them; inflating fresh starts the panel empty.
		listItemView = inflater.inflate(R.layout.row_history_item, null);			
	    	
	    LinearLayout panelElements = (LinearLayout) listItemView.findViewById(R.id.panel_elements);
	    View repeatButton = listItemView.findViewById(R.id.image_repeat);	    	
	    View removeButton = listItemView.findViewById(R.id.image_remove);
	    
	    Station order = items.get(position);
	    if (order != null) {
	    	
	    	// An order with no addresses still gets its buttons, with an empty element panel.
	    	ArrayList<AddressItem> addresses = order.getAddresses();
	    	if (addresses != null && !addresses.isEmpty()) {
	    		
	    		
	    		for (int i = 0; i < addresses.size(); i ++) {
	    			
	    			AddressItem item = addresses.get(i);
	    			
	    			View element = inflater.inflate(R.layout.element_history_object, null);
	    			
	    			panelElements.addView(element);
	    			
	    			TextView elementView = (TextView) element.findViewById(R.id.text_point);
	    			elementView.setText(item.format(context, true));
	    			
	    			View colorView = element.findViewById(R.id.panel_color);
	    			// The three tests cycle the colour by index: i = 0 matches only (i + 3) % 3, i
	    			// = 1 only (i + 2) % 3, i = 2 only (i + 1) % 3, and i = 3 starts over like i =
	    			// 0.
	    			if ((i + 1) % 3 == 0) {
	    				colorView.setBackgroundColor(Color.parseColor("#0095D4"));
	    			} else if ((i+2) % 3 == 0) {
	    				colorView.setBackgroundColor(Color.parseColor("#FFC000"));
	    			} else if ((i+3) % 3 == 0) {
	    				colorView.setBackgroundColor(Color.parseColor("#9A5AE7"));
	    			} 
	    			
	    		}
	    		
	    	}	    	
	    	
	    	// Repeat sends action 0 with the position; the remove icon below sends action 1.
	    	repeatButton.setOnClickListener(new View.OnClickListener() {
	    		
	    		@Override
	    		public void onClick(View v) {
	    			if (listener != null) {
	    				listener.onRangeChanged(0, position);
	    			}
	    			
	    		}
	    	});
	    	
	    	removeButton.setOnClickListener(new View.OnClickListener() {
	    		
	    		@Override
	    		public void onClick(View v) {
	    			if (listener != null) {
	    				listener.onRangeChanged(1, position);
	    			}
	    			
	    		}
	    	});
	    } 
		
		return listItemView;
	}
}
