/*
 * Holds the country phone code, login and password used to sign in. The no-argument constructor
 * picks the code from the build flavor: Rutaxi gives "7", Jetax gives "420", and any other flavor
 * gives null. isIncomplete is true when the login or the password is null or empty.
 */
package com.torvaren.app.client.data.other;

import android.text.TextUtils;

import com.torvaren.app.client.application.AppBrand;
import com.torvaren.app.client.application.AppConfig;

public class AuthInfo {
    private String code;
    private String login;
    private String password;

    public AuthInfo(){
        if (AppConfig.flavor == AppBrand.Flavor.Rutaxi) {
            code = "7";
        }
        else if (AppConfig.flavor == AppBrand.Flavor.Jetax) {
            code = "420";
        }
        else {
            code = null;
        }
    }

    public AuthInfo(String code, String login, String password){
        // A null code leaves the field null, so the flavor default is not applied by this
        // constructor.
        if (code != null) this.code = code;
        this.login = login;
        this.password = password;
    }

    public String getCode(){
        return code;
    }

    public String getLogin(){
        return login;
    }

    public String getPassword(){
        return password;
    }

    public boolean isIncomplete(){
        return TextUtils.isEmpty(login) || TextUtils.isEmpty(password);
    }
}
