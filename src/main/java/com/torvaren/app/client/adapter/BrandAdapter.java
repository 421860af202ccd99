/*
 * Shows OrderSummary rows with a checkbox and an info icon, keeping at most one summary marked
 * selected. Ticking a box runs selectItem, which marks that summary alone, reports its id to the
 * selection listener and redraws the list. The info icon reports the row's id to the detail
 * listener. The selection is stored in the summaries themselves, so getSelectedId and
 * getSelectedPosition read it back from the list.
 */
package com.torvaren.app.client.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvaren.app.client.data.other.OrderSummary;
import com.torvaren.app.client.listener.OnIndexSelectedListener;
import com.torvaren.app.client.listener.OnValueSelectedListener;
import com.torvaren.rto.R;

import java.util.ArrayList;
import java.util.List;

public class BrandAdapter extends BaseAdapter {
	
	private final Context context;
	
	private final OnValueSelectedListener selectionListener;
	private final OnIndexSelectedListener detailListener;
	
	private List<OrderSummary> items;
	
	public BrandAdapter(Context context, OnValueSelectedListener selectionListener, OnIndexSelectedListener detailListener) {
		this.context = context;
		this.selectionListener = selectionListener;
		this.detailListener = detailListener;
	}
	
	/**
	 * Walks the whole list so that every other summary is cleared; a position outside the list
	 * clears all of them and reports id -1. notifyDataSetChanged afterwards redraws the checkboxes
	 * to match.
	 */
	private void selectItem(int position) {
		
		int id = -1;
		
		for (int i = 0; i < items.size(); i++) {
			OrderSummary summary = items.get(i);
			if (i == position) {
				summary.setSelected(true);
				id = summary.getId();
			} else {
				summary.setSelected(false);			
			}
		}
		
		selectionListener.onValueSelected(id);
		
		notifyDataSetChanged();
	}
	
	/**
	 * Returns the first selected summary's id, or -1 when the list is null or nothing is selected.
	 */
	public int getSelectedId() {
		
		if (items != null) {
			for (OrderSummary summary : items) {
				if (summary.isSelected()) {
					return summary.getId();
				}
			}
		}
		
		return -1;
	}
	
	public void setItems(ArrayList<OrderSummary> items) {
		this.items = items;
	}
	
	public int getSelectedPosition() {
		
		if (items != null) {
			for (int i = 0; i < items.size(); i++) {
				if (items.get(i).isSelected()) {
					return i;
				} 
			} 
		}
		
		return -1;
		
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
		// Every call inflates a fresh row, so the click listeners below always capture this call's
		// position.
		listItemView = inflater.inflate(R.layout.row_brand_adapter_item, null);
		
		TextView titleView = (TextView) listItemView.findViewById(R.id.text_title);
		final CheckBox checkView = (CheckBox) listItemView.findViewById(R.id.checkBox_current);
		ImageView infoView = (ImageView) listItemView.findViewById(R.id.imageView_info);
		
		checkView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CheckBox checkBox = (CheckBox) v;
				// Unticking is undone by checking the box again, so a click can move the selection
				// but never clear it.
				if (checkBox.isChecked()) {
					selectItem(position);
				} else {
					checkBox.setChecked(true);
				}
				
			}
		});
		
		infoView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int id = items.get(position).getId();
				detailListener.onIndexSelected(id);
			}
		});
		
	    OrderSummary summary = items.get(position);
	    if (summary != null) {
	    	if (titleView != null) {
	    		titleView.setText(summary.getTitle());
	    	}
	    	
	    	if (checkView != null) {
				checkView.setChecked(summary.isSelected());
			}
	    } 
		
	    return listItemView;
	}	
}
