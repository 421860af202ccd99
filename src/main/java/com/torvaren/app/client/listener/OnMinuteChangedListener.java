package com.torvaren.app.client.listener;

/**
 * Receives the minute value after it changes.
 */
public interface OnMinuteChangedListener {
    public void onMinuteChanged(int minute);
}
