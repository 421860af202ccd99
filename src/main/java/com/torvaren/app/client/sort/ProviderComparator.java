/*
 * Orders Route objects by the natural String order of getTitle; compare casts both arguments to
 * Route before comparing them.
 */
package com.torvaren.app.client.sort;

import com.torvaren.app.client.data.other.Route;

import java.util.Comparator;

public class ProviderComparator implements Comparator {

	public int compareByName(Route item1, Route item2) {
		return item1.getTitle().compareTo(item2.getTitle());
	}

	@Override
	public int compare(Object x, Object y) {
		return this.compareByName((Route) x, (Route) y);
	}
}
