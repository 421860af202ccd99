package com.torvaren.app.client.listener;

/**
 * Receives the position of the selected entry.
 */
public interface OnIndexSelectedListener {
    public void onIndexSelected(int index);
}
