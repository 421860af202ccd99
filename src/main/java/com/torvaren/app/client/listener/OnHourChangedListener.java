package com.torvaren.app.client.listener;

/**
 * Receives the index of the route point to remove.
 */
public interface OnHourChangedListener {
    public void onHourChanged(int index);
}
