/*
 * Tests a string for null, empty or whitespace-only content, and gives the negation.
 */
package de.prinonor.powerfolder.util;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isBlank(String string) {
        return string == null || string.isBlank();
    }

    public static boolean isNotBlank(String string) {
        return !isBlank(string);
    }
}
