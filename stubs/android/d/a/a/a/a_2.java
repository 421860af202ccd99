/*
 * Stand-in for the phone-mask library's predefined slots (decoro, which is not served; the app
 * calls it under shrunk names). Only the Russian phone number that the delivery form uses.
 */
package d.a.a.a;

public final class a_2 {
    /** "+7 (" and ten digit slots ('_') with their separators. */
    public static final String b = "+7 (___) ___-__-__";

    private a_2() {
    }
}
