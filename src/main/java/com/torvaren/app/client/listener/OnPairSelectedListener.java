/*
 * Single callback reporting a selected number together with an integer tag.
 */
package com.torvaren.app.client.listener;

public interface OnPairSelectedListener {
    public void onPairSelected(int tag, int selectedNumber);
}
