/*
 * Feeds an Android list with Place rows, each binding a kind label resolved through the Context
 * and a name into two text views. Items arrive through setItems and are read by position in
 * getCount and getView. Inflated rows carry a ViewHolder in their tag, so recycled rows skip the
 * view lookups. getObject is the bounds-checked way to read an item from outside the list.
 */
package com.torvaren.app.client.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torvaren.app.client.data.other.Place;
import com.torvaren.rto.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Backs a list of Place rows, each showing a kind label and a name; views are reused through a
 * ViewHolder kept in the row tag.
 */
public class AddressObjectAdapter extends BaseAdapter {
	
	private final Context context;
	
	/**
	 * Null until setItems runs; getCount reports 0 then, while getItem and getView would throw.
	 */
	private List<Place> items;

	public AddressObjectAdapter(Context context) {
		this.context = context;
	}
	
	/**
	 * Returns null for a missing or empty list or for an index outside 0..size-1, such as -1 or
	 * size, where getItem would throw instead.
	 */
	public Place getObject(int i) {
		if (items == null || items.isEmpty() || i < 0 || i >= items.size()) {
			return null;
		}
		
		return items.get(i);
	}
	
	/**
	 * Keeps the caller's list itself; the rows on screen change only after the list is told to
	 * redraw, for example through notifyDataSetChanged.
	 */
	public void setItems(ArrayList<Place> items) {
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
			listItemView = inflater.inflate(R.layout.row_address_objects_item, null);			
	    	listItemViewHolder = new ViewHolder();
	    	listItemViewHolder.typeView = (TextView) listItemView.findViewById(R.id.text_object_type);
	    	listItemViewHolder.nameView = (TextView) listItemView.findViewById(R.id.text_object_name);
	    	listItemView.setTag(listItemViewHolder);
	    } else {
	    	// A recycled row was inflated by the branch above, so its tag holds the ViewHolder.
	    	listItemViewHolder = (ViewHolder) listItemView.getTag();  
	    }		
		
	    Place place = items.get(position);
	    if (place != null) {
	    	TextView typeView = listItemViewHolder.typeView;
	    	TextView nameView = listItemViewHolder.nameView;
	    	
	    	if (typeView != null) {
	    		typeView.setText(place.getKindLabel(context));
	    	}
	    	
	    	if (nameView != null) {
	    		nameView.setText(place.getName());
	    	}
			
	    } 
		
		return listItemView;
	}	
	
	static class ViewHolder { 
		TextView typeView;
		TextView nameView;
	}	
}
