/*
 * Formats byte counts for display, either in full with locale digit grouping or shortened to one
 * decimal in steps of 1024.
 */
package de.prinonor.powerfolder.util;

import java.text.NumberFormat;

public final class Format {
    private static final String[] UNITS = {"bytes", "KB", "MB", "GB", "TB"};

    private Format() {
    }

    /**
     * @return e.g. "10,737,418,240 bytes"
     */
    public static String formatBytes(long bytes) {
        return NumberFormat.getIntegerInstance().format(bytes) + " bytes";
    }

    /**
     * @return e.g. "10.0 GB", in steps of 1024
     */
    public static String formatBytesShort(long bytes) {
        double value = bytes;
        int unit = 0;
        // Stops at TB, so larger counts stay in TB; 10737418240 is divided by 1024 three times to
        // give 10.0 GB.
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format("%.1f %s", value, UNITS[unit]);
    }
}
