package com.torvaren.app.client.listener;

/**
 * Receives the value the user selected.
 */
public interface OnValueSelectedListener {
    public void onValueSelected(int value);
}
