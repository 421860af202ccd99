package com.torvaren.app.client.listener;

/**
 * Receives the hour value after it changes.
 */
public interface OnHourChangedListener {
    public void onHourChanged(int hour);
}
