/*
 * Stand-in for the phone-mask library's predefined slots (decoro, which is not served). Only the
 * Russian phone number that the delivery form uses.
 */
package ru.tinkoff.decoro.slots;

public final class PredefinedSlots {
    /** "+7 (" and ten digit slots ('_') with their separators. */
    public static final String RUS_PHONE_NUMBER = "+7 (___) ___-__-__";

    private PredefinedSlots() {
    }
}
