/*
 * Turns a size into readable text by dividing by 1024 per unit step up to TB, with one decimal in
 * the default locale.
 */
package net.bradalin.android.foundation.util;

import java.util.Locale;

public class SizeFormatter {
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    public static String format(long size) {
        return format(size, 0);
    }

    /**
     * pos is the starting unit index. For example, 1536 from B becomes "1.5 KB", and anything past
     * TB stays in TB.
     */
    public static String format(double size, int pos) {
        while (size >= 1024 && pos < UNITS.length - 1) {
            size /= 1024;
            pos++;
        }

        return String.format(Locale.getDefault(), "%.1f %s", size, UNITS[pos]);
    }

    /**
     * Treats the input as megabytes, so 2048 gives "2.0 GB".
     */
    public static String formatMB(long size) {
        return format(size, 2);
    }
}
