package com.torvaren.app.client.listener;

/**
 * Receives the position of the row whose remove icon was tapped.
 */
public interface OnMinuteChangedListener {
    public void onMinuteChanged(int position);
}
