package com.torvaren.app.client.data.other;

import java.util.Date;

/**
 * Holds a schedule choice; a null date together with now true is the default state.
 */
public class ScheduleState {

    private boolean now = true;

    private Date date;

    public void setDate (Date date){
        this.date = date;
    }

    public void setNow(boolean now){
        this.now = now;
    }

    public boolean isNow(){
        return now;
    }

    public Date getDate(){
        return date;
    }

    /**
     * Restores the defaults the fields start with.
     */
    public void reset(){
        now = true;
        date = null;
    }

}
