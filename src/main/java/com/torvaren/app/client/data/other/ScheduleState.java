package com.torvaren.app.client.data.other;

import java.util.Date;

/**
 * Holds a schedule choice; a null date together with enabled true is the default state.
 */
public class ScheduleState {

    private boolean enabled = true;

    private Date date;

    public void setDate (Date date){
        this.date = date;
    }

    public void setEnabled(boolean enabled){
        this.enabled = enabled;
    }

    public boolean isEnabled(){
        return enabled;
    }

    public Date getDate(){
        return date;
    }

    /**
     * Restores the defaults the fields start with.
     */
    public void reset(){
        enabled = true;
        date = null;
    }

}
