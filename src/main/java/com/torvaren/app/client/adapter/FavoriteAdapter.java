/*
 * Shows Favorite rows with a title, a formatted address, a comment and a remove icon, reusing rows
 * through a ViewHolder in the tag. Tapping the remove icon passes the row's position to the
 * OnMinuteChangedListener. The adapter itself never changes its list, so any removal and redraw
 * happen outside it.
 */
package com.torvaren.app.client.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torvaren.app.client.data.other.Favorite;
import com.torvaren.app.client.listener.OnMinuteChangedListener;
import com.torvaren.rto.R;

import java.util.ArrayList;
import java.util.List;

public class FavoriteAdapter extends BaseAdapter {
	
	private final Context context;
	/**
	 * May be null; in that case the remove click does nothing.
	 */
	private final OnMinuteChangedListener listener;
	
	private List<Favorite> items;

	public FavoriteAdapter(Context context, OnMinuteChangedListener listener) {
		this.context = context;
		this.listener = listener;
	}
	
	/**
	 * Keeps the caller's list as it is; getCount returns 0 until a list is set.
	 */
	public void setItems(ArrayList<Favorite> items) {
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
		ViewHolder listItemViewHolder;
		
		if (listItemView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			listItemView = inflater.inflate(R.layout.row_favorite_item, null);			
	    	listItemViewHolder = new ViewHolder();
	    	listItemViewHolder.titleView = (TextView) listItemView.findViewById(R.id.textView_title);
	    	listItemViewHolder.addressView = (TextView) listItemView.findViewById(R.id.textView_address);
	    	listItemViewHolder.commentView = (TextView) listItemView.findViewById(R.id.textView_comment);
	    	listItemViewHolder.removeButton = listItemView.findViewById(R.id.imageView_remove);
	    	listItemView.setTag(listItemViewHolder);
	    } else {
	    	listItemViewHolder = (ViewHolder) listItemView.getTag();
	    }		
		
	    Favorite favorite = items.get(position);
	    if (favorite != null) {
	    	TextView titleView = listItemViewHolder.titleView;
	    	TextView addressView = listItemViewHolder.addressView;
	    	TextView commentView = listItemViewHolder.commentView;
	    	View imageView = listItemViewHolder.removeButton;	    	
	    	
	    	if (titleView != null) {
	    		titleView.setText(favorite.getTitle());
	    	}
	    	
	    	if (addressView != null) {
	    		addressView.setText(favorite.format(context, true));
	    	}
	    	
	    	if (commentView != null) {
	    		commentView.setText(favorite.getComment());
	    	}
	    	
	    	if (imageView != null) {
				// The click listener is set again on each bind, replacing the one a recycled row
				// carried, so the click reports the position now shown rather than the row's
				// earlier one.
				listItemViewHolder.removeButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.onMinuteChanged(position);
						}
					}
				});
			}
	    } 
		
		return listItemView;
	}	
	
	static class ViewHolder { 
		TextView titleView;
		TextView addressView;
		TextView commentView;
		View removeButton;
	}	
}
