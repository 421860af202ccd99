/*
 * Drives a navigation drawer whose first rows are fixed entries and whose remaining rows are
 * Station history entries. refreshState reads the application's current city to decide whether a
 * cards row appears; that row raises headerCount from 6 to 7. getCount, getItem and getView all
 * offset history indexes by headerCount. Actions reach the OnPairSelectedListener as a code and a
 * history index: 1 with -1 clears the history, and 3, 0, 2 or 4 come from a history entry's popup
 * menu.
 */
package com.torvaren.app.client.adapter;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.app.client.data.other.Route;
import com.torvaren.app.client.data.other.Station;
import com.torvaren.app.client.listener.OnPairSelectedListener;
import com.torvaren.rto.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Drawer list with fixed header rows followed by history entries; the header count depends on
 * whether the current city has cards.
 */
public class NavDrawerAdapter extends BaseAdapter {
	
	private final Context context;
	private final OnPairSelectedListener listener;
	
	/**
	 * Counts the fixed rows before the first history entry, the last of which is the history group
	 * title: 6 by default, 7 with the cards row.
	 */
	private int headerCount = 6;
	private boolean hasCardsRow = false;
	
	private List<Station> items;
	
	public NavDrawerAdapter(Context context, OnPairSelectedListener listener) {
		this.context = context;
		this.listener = listener;
		
		// Sets headerCount and hasCardsRow from the current city before the first getCount.
		refreshState();
	}
	
	/**
	 * Must be called, followed by notifyDataSetChanged, when the current city changes, since
	 * headerCount and row layout follow it.
	 */
	public void refreshState() {
		Route city = RutaxiOnlineApplication.getInstance().getCity();
		if (city != null && city.hasCards()) {
			headerCount = 7;
			hasCardsRow = true;
		} else {
			headerCount = 6;
			hasCardsRow = false;
		}
	}
	
	public void setItems(List<Station> items) {
		this.items = items;
	}
	
	@Override
	public int getCount() {
		int c = 0;
		
		// A null list and an empty list both count as no history.
		if (items != null && !items.isEmpty()) {
			c = items.size();
		}
		
		if (c > 0) {
			return headerCount + c;
		}
		
		// Without history the group title row at headerCount - 1 is left out, so 6 gives 5 rows at
		// positions 0..4; with 3 entries and no cards row the count is 6 + 3 = 9.
		return headerCount - 1;
	}

	@Override
	public Object getItem(int position) {
		// Header rows have no item and return null; with headerCount 6, position 6 maps to history
		// entry 0.
		if (position >= headerCount) {
			return items.get(position - headerCount);
		}		
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View listItemView, ViewGroup parent) {
		
		// Recycled rows are ignored; each position inflates its own layout, because header rows
		// and history rows differ.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		if (position == 0) {
			listItemView = inflater.inflate(R.layout.row_nav_drawer_city_1, parent, false);		
			
			Route city = RutaxiOnlineApplication.getInstance().getCity();
			TextView textView = (TextView) listItemView.findViewById(R.id.text_action);
			textView.setText((city != null ? city.getTitle() : ""));
			
		} else if (position == 1) {
			listItemView = inflater.inflate(R.layout.row_nav_drawer_favorites, parent, false);
		} else if (position == 2) {
			listItemView = inflater.inflate(R.layout.row_nav_drawer_profile, parent, false);
		} else if (position == 3) {
			listItemView = inflater.inflate(R.layout.row_nav_drawer_feedback, parent, false);
		} else if (position == 4) {
			listItemView = inflater.inflate(R.layout.row_nav_drawer_call_operator, parent, false);
		} else if (hasCardsRow && position == 5) {
			listItemView = inflater.inflate(R.layout.row_nav_drawer_cards_management, parent, false);
		} else if ((hasCardsRow && position == 6) || (!hasCardsRow && position == 5)) {
			
			// The history group title sits at position 6 with the cards row and at 5 without it,
			// which is headerCount - 1 in both cases.
			listItemView = inflater.inflate(R.layout.row_nav_drawer_history_group, parent, false);
			View panelClear = listItemView.findViewById(R.id.panel_clear);
			panelClear.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					listener.onPairSelected(1, -1);
				}
			});
			
		}
		
		// Positions past the header rows show history; the same index, position - headerCount, is
		// used both to read the list and in the menu callbacks.
		if (position >= headerCount) {
			
			Station item = items.get(position - headerCount);
			
			View historyView = inflater.inflate(R.layout.row_nav_drawer_history_item, parent, false);
			((TextView) historyView.findViewById(R.id.text_order_date)).setText(item.getOrderDate());
			((TextView) historyView.findViewById(R.id.text_order_from)).setText(item.getFrom());
			
			TextView textView = ((TextView) historyView.findViewById(R.id.text_order_to));
			
			// The destination line shows only the last entry of the to list, and it stays as
			// inflated when that list is null or empty.
			ArrayList<String> to = item.getTo();
			if (to != null && !to.isEmpty()) {
				textView.setText(to.get(to.size() - 1));
			}
			
			final View menuButton = historyView.findViewById(R.id.button_menu);
			menuButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ContextThemeWrapper contextWrapper = new ContextThemeWrapper(context, R.style.PoppupMenu);
					PopupMenu popup = new PopupMenu(contextWrapper, menuButton);        
					popup.inflate(R.menu.menu_popup_nd_history_element);
					
					// Force the popup menu to show item icons
					try {
						Field[] fields = popup.getClass().getDeclaredFields();
						for (Field field : fields) {
							if ("mPopup".equals(field.getName())) {
								field.setAccessible(true);
								Object menuPopupHelper = field.get(popup);
								Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
								Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
								setForceIcons.invoke(menuPopupHelper, true);
								break;
							}
						}
					} catch (Exception e) {
						// A reflection failure is only printed, and the menu then shows as usual.
						e.printStackTrace();
					}
					
					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							
							// menu_delete gives code 3, menu_retry 0, menu_feedback 2 and
							// menu_repeate_back 4; any other id returns false, so the click is not
							// consumed.
							if (item.getItemId() == R.id.menu_delete) {
								listener.onPairSelected(3, position - headerCount);
							} else if (item.getItemId() == R.id.menu_retry) {
								listener.onPairSelected(0, position - headerCount);
							} else if (item.getItemId() == R.id.menu_feedback) {
								listener.onPairSelected(2, position - headerCount);
							} else if (item.getItemId() == R.id.menu_repeate_back) {
								listener.onPairSelected(4, position - headerCount);
							} else {
								return false;
							}
							
							return true;
						}				
					});
					
					popup.show();
					
				}
			});
			
			listItemView = historyView;
		}
		
		
		return listItemView;
	}
}
