package com.torvaren.app.client.data.other;

import com.torvaren.app.client.application.RutaxiOnlineApplication;

import java.util.ArrayList;

/**
 * addresses always holds at least two slots after reset; a null slot marks an address still to be
 * chosen.
 */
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
    private ScheduleState driverInfo;
    private OrderMode mode;
    private PaymentType payment;
    private String address;
    private String phone;
    private String clientName;
    private String note;
    private String cardNumber;
    private String cardHolder;
    private String comment;
    private String promoCode;
    private boolean started;
    private boolean paused;
    private boolean finished;
    private boolean ready;
    private boolean confirmed;
    private boolean locked;
    private int stage;
    private boolean priority;
    private boolean[] stops;
    private int[] routeIndexes;
    private boolean routed;
    private int startIndex;
    private int endIndex;
    private int rideId;
    private int waitMinutes;

    public Session(){
        driverInfo = new ScheduleState();
        addresses = new ArrayList<>(2);
        mode = OrderMode.Route;
        payment = PaymentType.Cash;
        startIndex = -1;
        endIndex = -1;
        started = false;
        paused = false;
        finished = false;
        ready = false;
        confirmed = false;
        locked = false;
        stage = 0;
        priority = false;
        // Four luggage flags (1, 2, 5, 6 pieces); setLuggage indexes this array directly.
        stops = new boolean[4];
        routeIndexes = null;
        routed = false;
        rideId = -1;
        waitMinutes = 0;
        // Leaves two empty slots for start and end.
        resetAddresses();
    }

    private void resetAddresses(){
        addresses.clear();
        addresses.add(null);
        addresses.add(null);
    }

    public ScheduleState getDriverInfoState(){
        return driverInfo;
    }

    public void getDriverInfo(){
        RutaxiOnlineApplication app = RutaxiOnlineApplication.getInstance();
        if (app.isOrderPlaced()){
            ready = true;
        }
    }

    /**
     * An empty or null list leaves addresses empty, unlike the two-slot reset. A single item gets
     * a null end slot added. The reversed copy does not store the phone.
     */
    public void setAddresses(ArrayList<AddressItem> items, boolean reverse, String phone) {
        addresses.clear();
        if (items != null && items.size() > 1){
            if (!reverse){
                this.address = phone;
                for (int i = 0; i < items.size(); i++){
                    addresses.add(items.get(i));
                }
            }
            else {
                for (int i = items.size() - 1; i >= 0; i--){
                    addresses.add(items.get(i));
                }
            }
        }
        else if (items != null && items.size() == 1){
            this.address = phone;
            for (int i = 0; i < items.size(); i++){
                addresses.add(items.get(i));
            }
            addresses.add(null);
        }
    }

    public void setPhoneFor(String value){
        phone = value;
    }

    public String getNote(){
        return address;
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

    public void setIndexes(int start, int end){
        startIndex = start;
        endIndex = end;
    }

    public int getStartIndex(){
        return startIndex;
    }

    public int getEndIndex(){
        return endIndex;
    }

    public void setNeedChild(boolean value){
        started = value;
    }

    public boolean isNeedChild(){
        return started;
    }

    public void setNeedAnimal(boolean value){
        paused = value;
    }

    public boolean isNeedAnimal(){
        return paused;
    }

    public void setNoSmoke(boolean value){
        finished = value;
    }

    public boolean isNoSmoke(){
        return finished;
    }

    public void setForeigner(boolean value){
        ready = value;
    }

    public boolean isForeigner(){
        return ready;
    }

    public void setUseTable(boolean value){
        confirmed = value;
    }

    public boolean isUseTable(){
        return confirmed;
    }

    public void setYellowNumberCar(boolean value){
        locked = value;
    }

    public boolean isYellowNumberCar(){
        return locked;
    }

    public void setChangeSum(int value){
        stage = value;
    }

    public int getChangeSum(){
        return stage;
    }

    public void setNeedSurrender(boolean value){
        priority = value;
    }

    public boolean isNeedSurrender(){
        return priority;
    }

    public void setLuggage(int value){
        for (int i = 0; i < stops.length; i++) stops[i] = false;
        // An index of 4 or more throws; a negative value only clears all flags.
        if (value >= 0) stops[value] = true;
    }

    public int getLuggage(){
        for (int i = 0; i < stops.length; i++)
            if (stops[i]) return i;
        return -1;
    }

    /**
     * On failure rideId becomes -2, which canOrder rejects. On success rideId must parse as an
     * int or this throws.
     */
    public void setRouteResult(boolean value, String rideId, String cardNumber, int[] routeIndexes) {
        boolean sequential = false;

        if (!value){
            this.rideId = -2;
            this.cardNumber = cardNumber;
            return;
        }

        // set when the indexes are not consecutive
        if (routeIndexes != null && routeIndexes.length > 1){
            for (int i = 1; i < routeIndexes.length; i++)
                if (routeIndexes[i] != routeIndexes[i - 1] + 1){
                    sequential = true;
                    break;
                }
        }

        this.cardNumber = null;
        // On success the passed card number goes to cardHolder and cardNumber is cleared.
        this.cardHolder = cardNumber;
        this.rideId = Integer.parseInt(rideId);

        // Indexes are kept only when there are at least two and some step is not +1, e.g. [0,2,3];
        // [1,2,3] is dropped.
        if (routeIndexes == null || !sequential){
            routed = false;
            this.routeIndexes = null;
        }
        else{
            routed = true;
            this.routeIndexes = routeIndexes;
        }
    }

    public String getPriceNote(){
        return cardHolder;
    }

    public String getPriceError(){
        return cardNumber;
    }

    public void setCardHolder(String value){
        cardHolder = value;
    }

    public void setCardNumber(String value){
        cardNumber = value;
    }

    public void setDriverInfo(ScheduleState info) {
        driverInfo = info;
    }

    public void clearPoint(int index){
        if (addresses != null){
            addresses.set(index, null);
        }
    }

    public void removePoint(int index){
        if (addresses == null) return;
        int count = addresses.size();
        // Slot 0 and lists of two or fewer are never shortened.
        if (index >= count || count <= 2 || index <= 0) return;
        addresses.remove(index);
    }

    public void moveAddressUp(int index){
        if (addresses == null) return;
        int count = addresses.size();
        // Slot 0 stays fixed, so index 1 cannot move up.
        if (index >= count || count <= 2 || index <= 1) return;

        AddressItem item = addresses.get(index);
        addresses.remove(index);
        addresses.add(index - 1, item);
    }

    public void moveAddressDown(int index){
        if (addresses == null) return;
        int count = addresses.size();
        // The last slot and slot 0 cannot move down.
        if (index >= count || count <= 2 || index <= 0 || index >= count - 1) return;

        AddressItem item = addresses.get(index);
        addresses.remove(index);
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
        // Only the upper bound is checked; a negative index throws.
        return (index < addresses.size()) ? addresses.get(index) : null;
    }

    public void addPoint(){
        addresses.add(null);
    }

    public void setAddressAt(int index, AddressItem item){
        if (index < addresses.size()) addresses.set(index, item);
    }

    public int getPrice(){
        return rideId;
    }

    public void resetOrder() {
        startIndex = -1;
        endIndex = -1;
        driverInfo.reset();
        mode = OrderMode.Route;
        payment = PaymentType.Cash;
        started = false;
        paused = false;
        finished = false;
        ready = false;
        confirmed = false;
        locked = false;
        stage = 0;
        priority = false;
        note = null;
        for (int i = 0; i < stops.length; i++) stops[i] = false;
        // Runs after ready is cleared so an online order sets it back to true.
        getDriverInfo();
        address = null;
        rideId = -1;
        cardNumber = null;
        comment = null;
        resetAddresses();
        routeIndexes = null;
        routed = false;
        waitMinutes = 0;
        clientName = null;
    }

    public boolean isReadyToOrder() {
        int count = addresses.size();

        Route city = RutaxiOnlineApplication.getInstance().getCity();
        Order tariff = null;

        // endIndex is -1 after a reset, when there is no tariff to look up.
        if (city != null && endIndex >= 0){
            tariff = city.getTariff(endIndex);
        }

        // ByTime or a taxometer tariff needs only the first address filled.
        if (mode == OrderMode.ByTime || tariff != null && tariff.isTaxometer()){
            return count > 0 && addresses.get(0) != null;
        }

        // Route mode needs every slot filled; Taxometer or an empty list gives false.
        if (mode == OrderMode.Route && count > 0) {
            for (AddressItem address: addresses) {
                if (address == null) return false;
            }
            return  true;
        }

        return false;
    }

    /**
     * rideId -1 (unset) and -2 (failed) both block submission.
     */
    public boolean canOrder(){
        return isReadyToOrder() && rideId >= 0;
    }

    public void updateRoute(){
        rideId = -1;
        cardNumber = null;
    }

    public boolean isRouteApproved(){
        return routed;
    }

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
        return note;
    }

    public void setCorpOptimal(int value){
        waitMinutes = value;
    }

    public int getCorpOptimal() {
        return waitMinutes;
    }

    public String getPhone(){
        return phone;
    }

    public String getAddress(){
        return address;
    }

    public ArrayList<AddressItem> getPoints(){
        return addresses;
    }

    public void setClientName(String value){
        clientName = value;
    }

    public void setChildSeatComment(String value){
        note = value;
    }

    public void setPromoCode(String value){
        promoCode = value;
    }

    public String getPromoCode(){
        return promoCode;
    }
}
