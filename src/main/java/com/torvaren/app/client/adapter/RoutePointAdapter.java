/*
 * Shows a list made of a few fixed action rows followed by one row per AddressItem from the
 * history list. The mode passed to the constructor sets how many fixed rows come first. Modes 0
 * and 1 show four: map, favorites, station and history title. Mode 2 shows three and has no
 * favorites row, and any other mode shows only the items. getCount, getItem and getView all use
 * the same header count, so an item's index is always its position minus that count.
 */
package com.torvaren.app.client.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torvaren.app.client.data.other.AddressItem;
import com.torvaren.rto.R;

import java.util.List;

public class RoutePointAdapter extends BaseAdapter {

	private final Context context;
	/**
	 * Null until setItems is called; getCount treats null as an empty history and shows only the
	 * header rows.
	 */
	private List<AddressItem> items;
	/**
	 * Modes 0 and 1 behave the same in every method here; 2 drops the favorites row; any other
	 * value means no header rows at all.
	 */
	private int mode = 0;

	public RoutePointAdapter(final Context context, final int mode) {
		super();
		this.context = context;
		this.mode = mode;
	}

	/**
	 * Keeps the caller's list by reference and sends no change notification, so the list view
	 * picks up the new rows only on its next refresh.
	 */
	public void setItems(final List<AddressItem> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		// The count is header rows plus items: mode 0 with 5 items gives 5 + 3 + 1 = 9 rows, and
		// with a null list just the 4 headers.
		if (mode == 0) {
			if (items == null) {
				return 4;
			} else
				return items.size() + 3 + 1;
		} else if (mode == 1) {
			if (items == null) {
				return 4;
			} else
				return items.size() + 3 + 1;
		} else if (mode == 2) {
			if (items == null) {
				return 3;
			} else
				return items.size() + 2 + 1;
		} else {
			if (items == null) {
				return 0;
			} else
				return items.size();
		}
	}

	@Override
	public Object getItem(int position) {
		// Header positions return null; item positions are shifted by the header count, so in mode
		// 2 position 3 returns items.get(0).
		if (mode == 0) {
			if (position > 3) {
				return items.get(position - 4);
			} else
				return null;
		} else if (mode == 1) {
			if (position > 3) {
				return items.get(position - 4);
			} else
				return null;
		} else if (mode == 2) {
			if (position > 2) {
				return items.get(position - 3);
			} else
				return null;
		} else {
			// Without headers the position is the list index directly, so items must be set before
			// this is called.
			return items.get(position);
		}
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so the same id can point to a different item after
		// setItems.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		final LayoutInflater inflater;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// number of fixed rows shown before the history items
		int headers = 0;

		// Header rows are always inflated fresh with no parent and the recycled view is ignored,
		// so every call builds a new view.
		if (mode == 0) {
			headers = 4;

			if (position == 0) {
				view = inflater.inflate(R.layout.row_route_point_standart_map, null);
				TextView textAction = (TextView) view.findViewById(R.id.text_action);
				String actionTxt = context.getString(R.string.adapter_search_main_history_text_01);
				textAction.setText(actionTxt);
			} else if (position == 1) {
				view = inflater.inflate(R.layout.row_route_point_standart_favorites, null);
				TextView textAction = (TextView) view.findViewById(R.id.text_action);
				String actionTxt = context.getString(R.string.adapter_search_main_history_text_02);
				textAction.setText(actionTxt);
			} else if (position == 2) {
				view = inflater.inflate(R.layout.row_route_point_standart_station, null);
				TextView textAction = (TextView) view.findViewById(R.id.text_action);
				String actionTxt = context.getString(R.string.adapter_search_main_history_text_03);
				textAction.setText(actionTxt);
			} else if (position == 3) {
				view = inflater.inflate(R.layout.row_route_point_history_title, null);
				TextView textAction = (TextView) view.findViewById(R.id.text_action);
				String actionTxt = context.getString(R.string.adapter_search_main_history_text_04);
				textAction.setText(actionTxt);
			}
		} else if (mode == 1) {
			headers = 4;
			if (position == 0) {
				view = inflater.inflate(R.layout.row_route_point_standart_map, null);
				TextView textAction = (TextView) view.findViewById(R.id.text_action);
				String actionTxt = context.getString(R.string.adapter_search_main_history_text_01);
				textAction.setText(actionTxt);
			} else if (position == 1) {
				view = inflater.inflate(R.layout.row_route_point_standart_favorites, null);
				TextView textAction = (TextView) view.findViewById(R.id.text_action);
				String actionTxt = context.getString(R.string.adapter_search_main_history_text_02);
				textAction.setText(actionTxt);
			} else if (position == 2) {
				view = inflater.inflate(R.layout.row_route_point_standart_station, null);
				TextView textAction = (TextView) view.findViewById(R.id.text_action);
				String actionTxt = context.getString(R.string.adapter_search_main_history_text_03);
				textAction.setText(actionTxt);
			} else if (position == 3) {
				view = inflater.inflate(R.layout.row_route_point_history_title, null);
				TextView textAction = (TextView) view.findViewById(R.id.text_action);
				String actionTxt = context.getString(R.string.adapter_search_main_history_text_04);
				textAction.setText(actionTxt);
			}
		} else if (mode == 2) {
			// Mode 2 has no favorites layout, so position 1 is the station row and position 2 is
			// the history title.
			headers = 3;
			if (position == 0) {
				view = inflater.inflate(R.layout.row_route_point_standart_map, null);
				TextView textAction = (TextView) view.findViewById(R.id.text_action);
				String actionTxt = context.getString(R.string.adapter_search_main_history_text_01);
				textAction.setText(actionTxt);
			} else if (position == 1) {
				view = inflater.inflate(R.layout.row_route_point_standart_station, null);
				TextView textAction = (TextView) view.findViewById(R.id.text_action);
				String actionTxt = context.getString(R.string.adapter_search_main_history_text_03);
				textAction.setText(actionTxt);
			} else if (position == 2) {
				view = inflater.inflate(R.layout.row_route_point_history_title, null);
				TextView textAction = (TextView) view.findViewById(R.id.text_action);
				String actionTxt = context.getString(R.string.adapter_search_main_history_text_04);
				textAction.setText(actionTxt);
			}
		}

		// Positions past the header rows show history entries, so in mode 0 position 4 renders
		// items.get(0), using the text from AddressItem.format with the context and true.
		if (position >= headers) {
			AddressItem routePoint = items.get((position - headers));
			view = inflater.inflate(R.layout.row_route_point_standart_history_item, null);

			TextView adressText = (TextView) view.findViewById(R.id.text1);
			String text = routePoint.format(context, true);
			adressText.setText(text);
		}

		return view;
	}
}
