/*
 * Guards that throw NullPointerException for a null object, or IllegalArgumentException for a
 * null, empty or whitespace-only string, each with the caller's message.
 */
package de.prinonor.powerfolder.util;

/**
 * Argument checks that throw at once.
 */
public final class Reject {

    private Reject() {
    }

    public static void ifNull(Object object, String message) {
        if (object == null) {
            throw new NullPointerException(message);
        }
    }

    public static void ifBlank(String string, String message) {
        if (StringUtils.isBlank(string)) {
            throw new IllegalArgumentException(message);
        }
    }
}
