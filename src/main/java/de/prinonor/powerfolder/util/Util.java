package de.prinonor.powerfolder.util;

public final class Util {

    private Util() {
    }

    public static String removeLastSlashFromURI(String uri) {
        return uri.endsWith("/") ? uri.substring(0, uri.length() - 1) : uri;
    }

    /**
     * @return the characters as string, null for null.
     */
    public static String toString(char[] chars) {
        return chars == null ? null : new String(chars);
    }
}
