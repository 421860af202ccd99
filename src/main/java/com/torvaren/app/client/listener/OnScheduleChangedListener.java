/*
 * Single callback that hands over a changed ScheduleState.
 */
package com.torvaren.app.client.listener;

import com.torvaren.app.client.data.other.ScheduleState;

public interface OnScheduleChangedListener {

    public void onScheduleChanged(ScheduleState state);

}
