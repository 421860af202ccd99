/*
 * Splits Places into two titled sections by kind: value 11031 goes to the first, 11032 to the
 * second, and any other kind is dropped. The flat list shows each non-empty section as a title row
 * followed by its items. getPosition turns a flat position into a section and an index, and
 * getCount, getItem and getView all rely on that mapping agreeing with the row count.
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

public class AirportStationAdapter extends BaseAdapter {
	
	private final Context context;
	
	private final List<Place> primaryItems = new ArrayList<Place>();
	private final List<Place> secondaryItems = new ArrayList<Place>();

	public AirportStationAdapter(Context context) {
		this.context = context;
	}
	
	/**
	 * The default, section 0 with index -1, is what getPosition returns when no branch matches;
	 * getView then shows the fixed "Error" label.
	 */
	private static class Position {
		public int section = 0;
		public int index = -1;
	}
	
	// Maps a list position to a section (1 = primary, 2 = secondary) and an index in it; index -1 is the section title
	private Position getPosition(int i) {
		Position position = new Position();
		
		int firstItemCount = primaryItems.size();
		int secondItemCount = secondaryItems.size();
		
		// Position 0 is the first title and positions 1..n are the first section's items at index
		// i - 1; with n = 3, positions 1..3 map to indexes 0..2.
		if (firstItemCount > 0 && i <= firstItemCount) {
			if (i == 0) {
				position.section = 1;
				position.index = -1;
			} else {
				position.section = 1;
				position.index = i - 1; 
			}
		} else if (firstItemCount == 0 && secondItemCount > 0 && i <= secondItemCount) {
			if (i == 0) {
				position.section = 2;
				position.index = -1;
			} else {
				position.section = 2;
				position.index = i - 1;
			}
		} else if (firstItemCount > 0 && secondItemCount > 0 && i + 2 > firstItemCount - 1) {
			// Reached only after the first section is used up: with 3 primary and 2 secondary
			// items, position 4 gives 4 - 3 - 2 = -1, the second title, and positions 5 and 6 give
			// indexes 0 and 1.
			if (i == firstItemCount) {
				position.section = 2;
				position.index = -1;
			} else {
				position.section = 2;
				position.index = i - firstItemCount - 2;
			}
		}
		
		return position;
	}
	
	/**
	 * Clears both sections before refilling, so a repeated call does not stack items; a null list
	 * leaves both empty and getCount at 0.
	 */
	public void setItems(ArrayList<Place> items) {
		primaryItems.clear();
		secondaryItems.clear();
		
		if (items != null) {
			for (Place place : items) {
				if (place.getKind() == 11031) {
					primaryItems.add(place);
				} else if (place.getKind() == 11032) {
					secondaryItems.add(place);
				}
			}
		}
	}
	
	@Override
	public int getCount() {
		// Adds one row per non-empty section for its title, so 3 and 2 items give 4 + 3 = 7 rows.
		int c = 0;
		
		if (!primaryItems.isEmpty()) {
			c = c + primaryItems.size() + 1;
		}
		
		if (!secondaryItems.isEmpty()) {
			c = c + secondaryItems.size() + 1;
		}
		
		return c;
	}

	@Override
	public Object getItem(int position) {
		
		Position p = getPosition(position);
		// Title rows and unmatched positions return null instead of a Place.
		if (p.index != -1) {
			if (p.section == 1) {
				return primaryItems.get(p.index);
			} else if (p.section == 2) {
				return secondaryItems.get(p.index);
			}
		}
		
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View listItemView, ViewGroup parent) {
		
		// The recycled row is ignored, and every call inflates either the item layout or the title
		// layout according to the index.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		Position p = getPosition(position);
		listItemView = inflater.inflate((p.index != -1 ? R.layout.row_airports_and_stations_data_item : R.layout.row_airports_and_stations_title), null);

		TextView titleView = null;
		if (p.index == -1) {
			titleView = (TextView) listItemView.findViewById(R.id.text_title);
		} else {
			titleView = (TextView) listItemView.findViewById(R.id.textView_object);
		}
		
		String label = null;
		Place object = null;
		
		if (p.index == -1) {
			if (p.section == 1) {
				label = context.getString(R.string.adapter_airports_station_text_01);
			} else if (p.section == 2) {
				label = context.getString(R.string.adapter_airports_station_text_02);
			} else {
				label = "Error";
			}
		} else {
			
			if (p.section == 1) {
				object = primaryItems.get(p.index);
			} else if (p.section == 2){
				object = secondaryItems.get(p.index);
			} 
			
			if (object == null) {
				return listItemView;
			} else {
				label = object.getName();
			}
		}
		
		titleView.setText(label);
		
		return listItemView;
	}	
}
