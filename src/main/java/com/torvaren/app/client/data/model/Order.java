/*
 * Immutable order value holding two Address objects and a comment, created only through the nested
 * Builder. Fields that are never set stay null.
 */
package com.torvaren.app.client.data.model;

/**
 * A delivery's details: where it is picked up, where it goes, and a comment (the recipient's
 * phone).
 */
public class Order {
    private final Address pickup;
    private final Address dropoff;
    private final String comment;

    /**
     * The pickup and dropoff references are stored as they are, so the order shares those Address
     * instances rather than copying them.
     */
    private Order(Builder builder) {
        pickup = builder.pickup;
        dropoff = builder.dropoff;
        comment = builder.comment;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Address getPickup() {
        return pickup;
    }

    public Address getDropoff() {
        return dropoff;
    }

    public String getComment() {
        return comment;
    }

    public static class Builder {
        private Address pickup;
        private Address dropoff;
        private String comment;

        public Builder setPickup(Address value) {
            pickup = value;
            return this;
        }

        public Builder setDropoff(Address value) {
            dropoff = value;
            return this;
        }

        public Builder setComment(String value) {
            comment = value;
            return this;
        }

        /**
         * build() can be called more than once, and each call yields a separate Order holding
         * whatever the builder holds at that moment.
         */
        public Order build() {
            return new Order(this);
        }
    }
}
