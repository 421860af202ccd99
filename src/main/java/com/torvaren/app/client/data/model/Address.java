/*
 * Immutable address value that can only be created through its nested Builder, because the
 * constructor is private. Any field that is never set stays null.
 */
package com.torvaren.app.client.data.model;

/**
 * The details of one address of a delivery: street, house, apartment and entrance, as typed.
 */
public class Address {
    private final String street;
    private final String house;
    private final String apartment;
    private final String entrance;

    /**
     * Values are copied out of the builder once, so calling its setters afterwards does not change
     * an Address that was already built.
     */
    private Address(Builder builder) {
        street = builder.street;
        house = builder.house;
        apartment = builder.apartment;
        entrance = builder.entrance;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getStreet() {
        return street;
    }

    public String getHouse() {
        return house;
    }

    public String getApartment() {
        return apartment;
    }

    public String getEntrance() {
        return entrance;
    }

    /**
     * Each setter returns the same builder so calls can be chained. A builder can be reused, and
     * each build() call takes a fresh snapshot of its current values.
     */
    public static class Builder {
        private String street;
        private String house;
        private String apartment;
        private String entrance;

        public Builder setStreet(String value) {
            street = value;
            return this;
        }

        public Builder setHouse(String value) {
            house = value;
            return this;
        }

        public Builder setApartment(String value) {
            apartment = value;
            return this;
        }

        public Builder setEntrance(String value) {
            entrance = value;
            return this;
        }

        public Address build() {
            return new Address(this);
        }
    }
}
