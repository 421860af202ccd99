package com.torvaren.app.client.data.other;

/**
 * Plain contact holder; every field may be null.
 */
public class Contact {
    private String name;
    private String phone;
    private String email;

    public Contact(){}

    public Contact(String name, String phone, String email){
        this.name = name;
        this.phone = phone;
        this.email = email;
    }

    public String getName(){
        return name;
    }

    public void setName(String value){
        name = value;
    }

    public String getPhone(){
        return phone;
    }

    public void setPhone(String value){
        phone = value;
    }

    public String getEmail(){
        return email;
    }

    public void setEmail(String value){
        email = value;
    }
}
