/*
 * Lists Route entries by title and highlights the one whose position equals selectedIndex. Rows
 * are reused through a ViewHolder kept in the view tag. Each bind sets both the highlight colours
 * and the normal colours, so a recycled row never keeps a previous row's look.
 */
package com.torvaren.app.client.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torvaren.app.client.data.other.Route;
import com.torvaren.rto.R;

import java.util.ArrayList;
import java.util.List;

/**
 * List of cities showing their titles; the row at selectedIndex is highlighted.
 */
public class CityAdapter extends BaseAdapter {
	
	private final Context context;
	private List<Route> items;
	
	/**
	 * -1 matches no position, so no row is highlighted until setSelectedIndex supplies a real one.
	 */
	private int selectedIndex = -1;
	
	public CityAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Stores the index only; rows already on screen change when the list rebinds them, for example
	 * after notifyDataSetChanged.
	 */
	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}
	
	public void setItems(ArrayList<Route> items) {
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
			listItemView = inflater.inflate(R.layout.row_city_item, null);
	    	listItemViewHolder = new ViewHolder();	    	
	    	listItemViewHolder.titleView = (TextView) listItemView.findViewById(R.id.textView_title);	 
	    	listItemViewHolder.panel = listItemView.findViewById(R.id.panel_city);
	    	listItemView.setTag(listItemViewHolder);
	    } else {
	    	listItemViewHolder = (ViewHolder) listItemView.getTag();
	    }
	    
	    Route city = items.get(position);
	    if (city != null) {
	    	TextView titleView = listItemViewHolder.titleView;
	    	View panel = listItemViewHolder.panel;
	    	
	    	if (titleView != null) {
	    		titleView.setText(city.getTitle());
	    	}
	    	
	    	// Both branches set the panel background and the text colour, because a recycled row
	    	// may come from the highlighted position.
	    	if (position == selectedIndex) {
	    		panel.setBackgroundColor(Color.parseColor("#33ffc000"));
	    		titleView.setTextColor(Color.parseColor("#99ff0000"));
	    	} else {
	    		titleView.setTextColor(Color.parseColor("#292929"));
	    		panel.setBackgroundColor(Color.parseColor("#ffffff"));
	    	}
	    }
	    
		return listItemView;
	}
	
	private static class ViewHolder {
		TextView titleView;
		View panel;
	} 		
}
