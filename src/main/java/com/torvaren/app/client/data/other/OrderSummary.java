/*
 * Lightweight id and title pair copied from a tariff, plus a selection flag. The copy is taken
 * once in the constructor, so later changes to the Order do not show here.
 */
package com.torvaren.app.client.data.other;

public class OrderSummary {
    private boolean selected;
    private int id;
    private String title;

    public OrderSummary(){

    }

    /**
     * A null tariff throws NullPointerException on the first getter call.
     */
    public OrderSummary(Order tariff){
        id = tariff.getId();
        title = tariff.getTitle();
    }

    public int getId(){
        return id;
    }

    public void setSelected(boolean value){
        selected = value;
    }

    public String getTitle(){
        return title;
    }

    public boolean isSelected(){
        return selected;
    }

    @Override
    public String toString(){
        return title;
    }
}
