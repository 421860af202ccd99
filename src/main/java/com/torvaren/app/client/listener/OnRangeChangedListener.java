package com.torvaren.app.client.listener;

/**
 * Receives the action asked for a row (0 repeat, 1 remove) and the row's position.
 */
public interface OnRangeChangedListener {
    public void onRangeChanged(int action, int position);
}
