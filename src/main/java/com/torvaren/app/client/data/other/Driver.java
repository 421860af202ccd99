/*
 * Mutable holder for a driver's phone code, login, password and city id. The no-argument
 * constructor sets the code from the build flavor ("7" for Rutaxi, "420" for Jetax) and leaves it
 * null for any other flavor. The four-argument constructor keeps the passed code unless it is
 * null.
 */
package com.torvaren.app.client.data.other;

import com.torvaren.app.client.application.AppBrand;
import com.torvaren.app.client.application.AppConfig;

public class Driver {
    private String code;
    private String login;
    private String password;
    private String cityId;

    public Driver(){
        if (AppConfig.flavor == AppBrand.Flavor.Rutaxi) {
            code = "7";
        }
        else if (AppConfig.flavor == AppBrand.Flavor.Jetax) {
            code = "420";
        }
    }

    public Driver(String code, String login, String password, String cityId){
        // With a null code the field stays null, because the flavor default is only set by the
        // other constructor.
        if (code != null) this.code = code;
        this.login = login;
        this.password = password;
        this.cityId = cityId;
    }

    public String getCode(){
        return code;
    }

    public void setCode(String value){
        code = value;
    }

    public String getLogin(){
        return login;
    }

    public void setLogin(String value){
        login = value;
    }

    public String getPassword(){
        return password;
    }

    public void setPassword(String value){
        password = value;
    }

    public String getCityId(){
        return cityId;
    }

    public void setCityId(String value){
        cityId = value;
    }
}
