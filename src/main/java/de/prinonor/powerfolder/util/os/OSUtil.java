/*
 * Detects Windows by the os.name prefix; without the property it reports false.
 */
package de.prinonor.powerfolder.util.os;

public final class OSUtil {

    private OSUtil() {
    }

    public static boolean isWindowsSystem() {
        return System.getProperty("os.name", "").startsWith("Windows");
    }
}
