/*
 * Describes one tariff: its id and labels, option flags for the extras it offers, and integer
 * limits parsed from text. Each parse method keeps the previous value (0 from the constructor)
 * when the text is not a valid int. getDurationMinutes and getWaitMinutesTotal return the first
 * nonzero limit in a fixed order and turn preorder days into days times 24.
 */
package com.torvaren.app.client.data.other;

public class Order {
    private int id;
    private String title;
    private String driver;
    private String operatorPhone;
    private String sms;
    private int waitMinutes;
    private int autopayWaitMinutes;
    private int preorderDays;
    private int minTimeUnit;
    private int maxAutopayCost;
    private int minAutopayCost;
    /**
     * Option flags default to false and change only through their setters; the is and has prefixes
     * on the getters differ only in name.
     */
    private boolean taxometer;
    private boolean preorder;
    private boolean child;
    private boolean useTable;
    private boolean terminal;
    private boolean luggage;
    private boolean yellowNumberCar;
    private boolean needChange;
    private boolean card;
    private boolean autopay;
    private boolean main;
    private boolean vip;
    private boolean corpCard;
    private boolean onHour;
    private boolean animal;
    private boolean noSmoke;
    private boolean foreigner;

    /**
     * Zero marks a limit as unset, and the getters below test against exactly 0 to choose which
     * value to return.
     */
    public Order(){
        waitMinutes = 0;
        autopayWaitMinutes = 0;
        preorderDays = 0;
        minTimeUnit = 0;
        maxAutopayCost = 0;
        minAutopayCost = 0;
    }

    public void setId(int value){
        id = value;
    }

    public int getId(){
        return id;
    }

    public void setTitle(String value){
        title = value;
    }

    public String getTitle(){
        return title;
    }

    public void setDriver(String value){
        driver = value;
    }

    public String getDriver(){
        return driver;
    }

    public void setOperatorPhone(String value){
        operatorPhone = value;
    }

    public String getOperatorPhone(){
        return operatorPhone;
    }

    public void setSms(String value){
        sms = value;
    }

    public String getSms(){
        return sms;
    }

    /**
     * Integer.parseInt throws NumberFormatException on null, empty or non-numeric text such as "5
     * min"; the catch swallows it, so waitMinutes keeps its last value.
     */
    public void parseWaitMinutes(String value){
        try{
            waitMinutes = Integer.parseInt(value);
        } catch (Exception ex){
        }
    }

    /**
     * Parsed the same way as wait minutes; a zero here lets getWaitMinutesTotal fall through to
     * the wait minutes.
     */
    public void parseAutopayWaitMinutes(String value){
        try{
            autopayWaitMinutes = Integer.parseInt(value);
        } catch (Exception ex){
        }
    }

    /**
     * For example, "2" stores 2, which becomes 48 in both duration getters when no earlier field
     * is nonzero.
     */
    public void parsePreorderDays(String value){
        try{
            preorderDays = Integer.parseInt(value);
        } catch (Exception ex){
        }
    }

    /**
     * A failed parse keeps the last value, so it is still 0 when no valid text has ever arrived.
     */
    public void parseMinTimeUnit(String value){
        try{
            minTimeUnit = Integer.parseInt(value);
        } catch (Exception ex){
        }
    }

    /**
     * The two cost limits are parsed with the same swallow-on-failure rule, and a bad value leaves
     * the previous number in place.
     */
    public void parseMaxAutopayCost(String value){
        try{
            maxAutopayCost = Integer.parseInt(value);
        } catch (Exception ex){
        }
    }

    public void parseMinAutopayCost(String value){
        try{
            minAutopayCost = Integer.parseInt(value);
        } catch (Exception ex){
        }
    }

    public void setVip(boolean value){
        vip = value;
    }

    public boolean isVip(){
        return vip;
    }

    public void setMain(boolean value){
        main = value;
    }

    public boolean isMain(){
        return main;
    }

    public void setCorpCard(boolean value){
        corpCard = value;
    }

    public boolean hasCorpCard(){
        return corpCard;
    }

    public void setOnHour(boolean value){
        onHour = value;
    }

    public boolean hasOnHour(){
        return onHour;
    }

    public void setPreorder(boolean value){
        preorder = value;
    }

    public boolean hasPreorder(){
        return preorder;
    }

    public void setAnimal(boolean value){
        animal = value;
    }

    public boolean hasAnimal(){
        return animal;
    }

    public void setNoSmoke(boolean value){
        noSmoke = value;
    }

    public boolean hasNoSmoke(){
        return noSmoke;
    }

    public void setForeigner(boolean value){
        foreigner = value;
    }

    public boolean hasForeigner(){
        return foreigner;
    }

    public void setTaxometer(boolean value){
        taxometer = value;
    }

    public boolean isTaxometer(){
        return taxometer;
    }

    public void setChild(boolean value){
        child = value;
    }

    public boolean hasChild(){
        return child;
    }

    public void setUseTable(boolean value){
        useTable = value;
    }

    public boolean hasUseTable(){
        return useTable;
    }

    public void setTerminal(boolean value){
        terminal = value;
    }

    public boolean hasTerminal(){
        return terminal;
    }

    public void setLuggage(boolean value){
        luggage = value;
    }

    public boolean hasLuggage(){
        return luggage;
    }

    public void setYellowNumberCar(boolean value){
        yellowNumberCar = value;
    }

    public boolean hasYellowNumberCar(){
        return yellowNumberCar;
    }

    /**
     * waitMinutes wins over hours, which holds the days of max_days_for_predv: times 24 they give
     * the hours that the when dialog takes as its max_hours, e.g. 2 gives 48.
     */
    public int getDurationMinutes(){
        // Only 0 counts as unset, so a parsed negative value is returned as it is.
        if (waitMinutes != 0) return waitMinutes;
        if (preorderDays != 0) return preorderDays * 24;
        return 0;
    }

    /**
     * Priority is autopay wait, then wait, then preorder days times 24, else 0; for example
     * autopay 0, wait 0 and days 3 gives 72.
     */
    public int getWaitMinutesTotal(){
        if (autopayWaitMinutes != 0) return autopayWaitMinutes;
        if (waitMinutes != 0) return waitMinutes;
        if (preorderDays != 0) return preorderDays * 24;
        return 0;
    }

    public int getPreorderDays(){
        return preorderDays;
    }

    /**
     * Returns the title, which is null until setTitle is called.
     */
    @Override
    public String toString() {
        return title;
    }

    public int getMinTimeUnit() {
        return minTimeUnit;
    }

    public void setNeedChange(boolean value){
        needChange = value;
    }

    public boolean hasNeedChange(){
        return needChange;
    }

    public void setCard(boolean value){
        card = value;
    }

    public boolean hasCard(){
        return card;
    }

    public void setAutopay(boolean value){
        autopay = value;
    }

    public boolean hasAutopay(){
        return autopay;
    }
}
