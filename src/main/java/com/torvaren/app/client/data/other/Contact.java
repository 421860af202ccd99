/*
 * Mutable holder for a login, password and display name; the no-argument constructor leaves all
 * three null until the setters fill them, and no value is checked.
 */
package com.torvaren.app.client.data.other;

public class Contact {
    private String login;
    private String password;
    private String name;

    public Contact(){}

    public Contact(String login, String password, String name){
        this.login = login;
        this.password = password;
        this.name = name;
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

    public String getName(){
        return name;
    }

    public void setName(String value){
        name = value;
    }
}
