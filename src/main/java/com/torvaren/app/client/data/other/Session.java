/*
 * Holds the order being built: route points, schedule, mode, payment, chosen tariff, extras and
 * the price returned for the route. Points live in a list that starts with two null slots, and the
 * editing methods keep the first point in place and at least two points. setRouteResult stores a
 * price or a failure marker. canOrder combines isReadyToOrder, which checks the current city's
 * tariff, with a valid price. resetOrder restores the order fields but leaves the phone, promo
 * code and price note as they are.
 */
package com.torvaren.app.client.data.other;

import com.torvaren.app.client.application.RutaxiOnlineApplication;

import java.util.ArrayList;

public class Session {
    public enum OrderMode {
        Route,
        ByTime,
        Taxometer
    }

    public enum PaymentType {
        Cash,
        CorpCard,
        CreditCard,
        Terminal
    }

    private ArrayList<AddressItem> addresses;
    private ScheduleState when;
    private OrderMode mode;
    private PaymentType payment;
    private String source;
    private String phone;
    private String clientName;
    private String childSeatComment;
    private String priceError;
    private String priceNote;
    private String comment;
    private String promoCode;
    private boolean needChild;
    private boolean needAnimal;
    private boolean noSmoke;
    private boolean foreigner;
    private boolean useTable;
    private boolean yellowNumberCar;
    private int changeSum;
    private boolean needSurrender;
    private boolean[] luggage;
    /**
     * Non-null only after a successful setRouteResult whose returned order was not consecutive.
     */
    private int[] routeIndexes;
    private boolean routeApproved;
    /**
     * tariffId and tariffIndex are -1 when no tariff is chosen; tariffIndex is a position in the
     * current city's tariff list.
     */
    private int tariffId;
    private int tariffIndex;
    /**
     * -1 means no price yet, -2 means the calculation failed, and any other value is the parsed
     * price.
     */
    private int price;
    private int corpOptimal;

    public Session(){
        when = new ScheduleState();
        // Capacity 2 covers the start and the destination that resetAddresses adds below.
        addresses = new ArrayList<>(2);
        mode = OrderMode.Route;
        payment = PaymentType.Cash;
        tariffId = -1;
        tariffIndex = -1;
        needChild = false;
        needAnimal = false;
        noSmoke = false;
        foreigner = false;
        useTable = false;
        yellowNumberCar = false;
        changeSum = 0;
        needSurrender = false;
        // Four luggage flags (1, 2, 5, 6 pieces); setLuggage indexes this array directly.
        luggage = new boolean[4];
        routeIndexes = null;
        routeApproved = false;
        price = -1;
        corpOptimal = 0;
        // Must run after addresses is created, since it clears and refills that list.
        resetAddresses();
    }

    /**
     * Two null slots, the start and one destination, so getPoint(0) and getPoint(1) are valid at
     * once but not yet ready to order.
     */
    private void resetAddresses(){
        addresses.clear();
        addresses.add(null);
        addresses.add(null);
    }

    public ScheduleState getWhen(){
        return when;
    }

    /**
     * Can only set foreigner to true, never back to false, so callers must clear it first, as
     * resetOrder does.
     */
    public void applyDefaultForeigner(){
        RutaxiOnlineApplication app = RutaxiOnlineApplication.getInstance();
        if (app.isOrderPlaced()){
            foreigner = true;
        }
    }

    /**
     * An empty or null list leaves addresses empty, unlike the two-slot reset. A single item gets
     * a null end slot added. The reversed copy does not store the source.
     */
    public void setAddresses(ArrayList<AddressItem> items, boolean reverse, String source) {
        addresses.clear();
        if (items != null && items.size() > 1){
            if (!reverse){
                this.source = source;
                for (int i = 0; i < items.size(); i++){
                    addresses.add(items.get(i));
                }
            }
            else {
                // For example [A, B, C] is stored as [C, B, A], and source keeps its earlier
                // value.
                for (int i = items.size() - 1; i >= 0; i--){
                    addresses.add(items.get(i));
                }
            }
        }
        else if (items != null && items.size() == 1){
            this.source = source;
            for (int i = 0; i < items.size(); i++){
                addresses.add(items.get(i));
            }
            // Pads the list to two slots so a destination can still be entered.
            addresses.add(null);
        }
    }

    public void setPhoneFor(String value){
        phone = value;
    }

    /**
     * Returns source, the same value as getSource.
     */
    public String getNote(){
        return source;
    }

    public void setOrderMode(OrderMode value){
        mode = value;
    }

    public OrderMode getOrderMode(){
        return mode;
    }

    public void setPaymentType(PaymentType value){
        payment = value;
    }

    public PaymentType getPaymentType(){
        return payment;
    }

    /**
     * isReadyToOrder reads only the index, so it must be the tariff's position in the city's list.
     */
    public void setTariff(int id, int index){
        tariffId = id;
        tariffIndex = index;
    }

    public int getTariffId(){
        return tariffId;
    }

    public int getTariffIndex(){
        return tariffIndex;
    }

    public void setNeedChild(boolean value){
        needChild = value;
    }

    public boolean isNeedChild(){
        return needChild;
    }

    public void setNeedAnimal(boolean value){
        needAnimal = value;
    }

    public boolean isNeedAnimal(){
        return needAnimal;
    }

    public void setNoSmoke(boolean value){
        noSmoke = value;
    }

    public boolean isNoSmoke(){
        return noSmoke;
    }

    public void setForeigner(boolean value){
        foreigner = value;
    }

    public boolean isForeigner(){
        return foreigner;
    }

    public void setUseTable(boolean value){
        useTable = value;
    }

    public boolean isUseTable(){
        return useTable;
    }

    public void setYellowNumberCar(boolean value){
        yellowNumberCar = value;
    }

    public boolean isYellowNumberCar(){
        return yellowNumberCar;
    }

    public void setChangeSum(int value){
        changeSum = value;
    }

    public int getChangeSum(){
        return changeSum;
    }

    public void setNeedSurrender(boolean value){
        needSurrender = value;
    }

    public boolean isNeedSurrender(){
        return needSurrender;
    }

    /**
     * Clears all four flags and then sets one; a negative value leaves none set, and a value above
     * 3 throws ArrayIndexOutOfBoundsException after the flags are cleared.
     */
    public void setLuggage(int value){
        for (int i = 0; i < luggage.length; i++) luggage[i] = false;
        if (value >= 0) luggage[value] = true;
    }

    /**
     * Returns the index of the first set flag, or -1 when none is set; setLuggage keeps at most
     * one set.
     */
    public int getLuggage(){
        for (int i = 0; i < luggage.length; i++)
            if (luggage[i]) return i;
        return -1;
    }

    /**
     * On failure price becomes -2, which canOrder rejects. On success price must parse as an
     * int or this throws.
     */
    public void setRouteResult(boolean success, String price, String note, int[] routeIndexes) {
        boolean reordered = false;

        if (!success){
            this.price = -2;
            this.priceError = note;
            return;
        }

        // set when the indexes are not consecutive
        if (routeIndexes != null && routeIndexes.length > 1){
            // For example [0, 2, 1] is reordered at the first step because 2 is not 0 + 1, while
            // [0, 1, 2] is not.
            for (int i = 1; i < routeIndexes.length; i++)
                if (routeIndexes[i] != routeIndexes[i - 1] + 1){
                    reordered = true;
                    break;
                }
        }

        this.priceError = null;
        // On success the passed note goes to priceNote and priceError is cleared.
        this.priceNote = note;
        // If parsing throws here, priceError and priceNote have already changed, but price and the
        // route fields keep their old values.
        this.price = Integer.parseInt(price);

        // A consecutive or missing order clears any earlier decision, so routeApproved is true
        // only for a real reordering.
        if (routeIndexes == null || !reordered){
            routeApproved = false;
            this.routeIndexes = null;
        }
        else{
            routeApproved = true;
            this.routeIndexes = routeIndexes;
        }
    }

    public String getPriceNote(){
        return priceNote;
    }

    public String getPriceError(){
        return priceError;
    }

    public void setPriceNote(String value){
        priceNote = value;
    }

    public void setPriceError(String value){
        priceError = value;
    }

    public void setWhen(ScheduleState value) {
        when = value;
    }

    /**
     * Keeps the slot but empties it, unlike removePoint; an out-of-range index makes ArrayList.set
     * throw.
     */
    public void clearPoint(int index){
        if (addresses != null){
            addresses.set(index, null);
        }
    }

    public void removePoint(int index){
        if (addresses == null) return;
        int count = addresses.size();
        // The start point is never removed and the list never drops below two points. For example,
        // with 3 points removePoint(2) leaves 2, and then removePoint(1) does nothing.
        if (index >= count || count <= 2 || index <= 0) return;
        addresses.remove(index);
    }

    public void moveAddressUp(int index){
        if (addresses == null) return;
        int count = addresses.size();
        // Index 1 cannot move up, so the start stays first; for example, moving index 2 of [S, A,
        // B] gives [S, B, A].
        if (index >= count || count <= 2 || index <= 1) return;

        AddressItem item = addresses.get(index);
        addresses.remove(index);
        addresses.add(index - 1, item);
    }

    public void moveAddressDown(int index){
        if (addresses == null) return;
        int count = addresses.size();
        // Neither the start nor the last point can move down; for example, moving index 1 of [S,
        // A, B, C] gives [S, B, A, C].
        if (index >= count || count <= 2 || index <= 0 || index >= count - 1) return;

        AddressItem item = addresses.get(index);
        addresses.remove(index);
        // After the removal the list holds count-1 items; when index is count-2 the target equals
        // the size, so the item is appended, for example [S, A, B] at 1 gives [S, B, A].
        if (index + 1 < addresses.size()){
            addresses.add(index + 1, item);
        }
        else{
            addresses.add(item);
        }
    }

    public int getPointsCount(){
        return (addresses != null) ? addresses.size() : 0;
    }

    public AddressItem getPoint(int index){
        // Indexes past the end return null, but a negative index still reaches ArrayList.get and
        // throws.
        return (index < addresses.size()) ? addresses.get(index) : null;
    }

    public void addPoint(){
        // The new point is an empty slot, so isReadyToOrder stays false in route mode until it is
        // filled.
        addresses.add(null);
    }

    public void setAddressAt(int index, AddressItem item){
        // Indexes at or past the end are ignored, but a negative index throws.
        if (index < addresses.size()) addresses.set(index, item);
    }

    public int getPrice(){
        return price;
    }

    public void resetOrder() {
        tariffId = -1;
        tariffIndex = -1;
        // Calls reset on the current ScheduleState instead of creating a new one, so the object
        // returned earlier by getWhen is the one being reset.
        when.reset();
        mode = OrderMode.Route;
        payment = PaymentType.Cash;
        needChild = false;
        needAnimal = false;
        noSmoke = false;
        foreigner = false;
        useTable = false;
        yellowNumberCar = false;
        changeSum = 0;
        needSurrender = false;
        childSeatComment = null;
        for (int i = 0; i < luggage.length; i++) luggage[i] = false;
        // Runs after foreigner is cleared so an online order sets it back to true.
        applyDefaultForeigner();
        source = null;
        price = -1;
        priceError = null;
        comment = null;
        // Back to two null slots, so isReadyToOrder is false until both are filled again.
        resetAddresses();
        routeIndexes = null;
        routeApproved = false;
        corpOptimal = 0;
        clientName = null;
    }

    public boolean isReadyToOrder() {
        int count = addresses.size();

        // Reads the current city from the application singleton; with no city no tariff is looked
        // up, and only the mode decides.
        Route city = RutaxiOnlineApplication.getInstance().getCity();
        Order tariff = null;

        // tariffIndex is -1 after a reset, when there is no tariff to look up.
        if (city != null && tariffIndex >= 0){
            tariff = city.getTariff(tariffIndex);
        }

        // ByTime or a taxometer tariff needs only the first address filled.
        if (mode == OrderMode.ByTime || tariff != null && tariff.isTaxometer()){
            return count > 0 && addresses.get(0) != null;
        }

        // Route mode needs every slot filled, including any added points; Taxometer mode with a
        // tariff that is not a taxometer falls through to false.
        if (mode == OrderMode.Route && count > 0) {
            for (AddressItem address: addresses) {
                if (address == null) return false;
            }
            return  true;
        }

        return false;
    }

    /**
     * price -1 (unset) and -2 (failed) both block submission.
     */
    public boolean canOrder(){
        return isReadyToOrder() && price >= 0;
    }

    /**
     * Drops the price back to -1, so canOrder is false until setRouteResult succeeds again;
     * routeIndexes and routeApproved are left as they are.
     */
    public void updateRoute(){
        price = -1;
        priceError = null;
    }

    public boolean isRouteApproved(){
        return routeApproved;
    }

    /**
     * Returns the stored order of points, or null when none was kept.
     */
    public int[] getRouteDecision(){
        return routeIndexes;
    }

    public void setComment(String value){
        comment = value;
    }

    public String getComment(){
        return comment;
    }

    public String getChildSeatComment(){
        return childSeatComment;
    }

    public void setCorpOptimal(int value){
        corpOptimal = value;
    }

    public int getCorpOptimal() {
        return corpOptimal;
    }

    public String getPhone(){
        return phone;
    }

    public String getSource(){
        return source;
    }

    /**
     * Returns the live list, so changes made through it skip the index checks in the methods
     * above.
     */
    public ArrayList<AddressItem> getPoints(){
        return addresses;
    }

    public void setClientName(String value){
        clientName = value;
    }

    public void setChildSeatComment(String value){
        childSeatComment = value;
    }

    public void setPromoCode(String value){
        promoCode = value;
    }

    public String getPromoCode(){
        return promoCode;
    }
}
