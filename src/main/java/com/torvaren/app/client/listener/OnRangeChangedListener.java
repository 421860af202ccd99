package com.torvaren.app.client.listener;

/**
 * Receives both ends of a range after either one changes.
 */
public interface OnRangeChangedListener {
    public void onRangeChanged(int leftValue, int rightValue);
}
