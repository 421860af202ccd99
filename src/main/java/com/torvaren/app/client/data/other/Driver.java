package com.torvaren.app.client.data.other;

import com.torvaren.app.client.application.AppBrand;
import com.torvaren.app.client.application.AppConfig;

public class Driver {
    private String code;
    private String name;
    private String carNumber;
    private String carModel;

    /**
     * Flavor picks the dialing code; other flavors leave code null.
     */
    public Driver(){
        if (AppConfig.flavor == AppBrand.Flavor.Rutaxi) {
            code = "7";
        }
        else if (AppConfig.flavor == AppBrand.Flavor.Jetax) {
            code = "420";
        }
    }

    public Driver(String code, String name, String carNumber, String carModel){
        // A null code stays null because the flavor defaults run only in the no-argument
        // constructor.
        if (code != null) this.code = code;
        this.name = name;
        this.carNumber = carNumber;
        this.carModel = carModel;
    }

    public String getCode(){
        return code;
    }

    public void setCode(String value){
        code = value;
    }

    public String getName(){
        return name;
    }

    public void setName(String value){
        name = value;
    }

    public String getCarNumber(){
        return carNumber;
    }

    public void setCarNumber(String value){
        carNumber = value;
    }

    public String getCarModel(){
        return carModel;
    }

    public void setCarModel(String value){
        carModel = value;
    }
}
