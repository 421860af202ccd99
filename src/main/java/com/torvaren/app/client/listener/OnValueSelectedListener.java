package com.torvaren.app.client.listener;

/**
 * Receives the id of the entry the user selected.
 */
public interface OnValueSelectedListener {
    public void onValueSelected(int id);
}
