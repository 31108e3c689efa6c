/*
 * Picks the largest unit up to TB that keeps the value at least 1, dividing by 1024 per step; 2300
 * bytes gives 2.246, printed as "2.2 kB" with a dot.
 */
package shared.android.helper.size;

import java.util.Locale;

public class SizeFormatter {

    /**
     * A byte count as readable text: "512 B", "2.2 kB", "2.1 MB".
     */
    public static String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        String[] units = {"kB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }
}
