package com.torvaren.app.client.listener;

/**
 * Receives the id of the entry whose details are asked.
 */
public interface OnIndexSelectedListener {
    public void onIndexSelected(int id);
}
