/*
 * Stand-in for the phone-mask library's mask (decoro, which is not served): puts the digits of a
 * text into the slots of a pattern.
 */
package ru.tinkoff.decoro;

public final class MaskImpl {
    private final String pattern;

    private MaskImpl(String pattern) {
        this.pattern = pattern;
    }

    /** A mask of the pattern: each '_' takes one digit, everything else stands as written. */
    public static MaskImpl createTerminated(String slots) {
        return new MaskImpl(slots);
    }

    /**
     * The text's digits in the slots, up to the last digit given; extra digits are dropped. A
     * text that already starts with the pattern's head ("+7") does not count its digits again.
     */
    public String format(String text) {
        String head = pattern.substring(0, pattern.indexOf('_'));
        String headDigits = head.replaceAll("[^0-9]", "");
        String digits = text.replaceAll("[^0-9]", "");
        if (text.startsWith("+") && digits.startsWith(headDigits))
            digits = digits.substring(headDigits.length());
        if (digits.isEmpty())
            return "";
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (char c : pattern.toCharArray()) {
            if (next == digits.length() && (c == '_' || next > 0))
                break;
            out.append(c == '_' ? digits.charAt(next++) : c);
        }
        return out.toString();
    }
}
