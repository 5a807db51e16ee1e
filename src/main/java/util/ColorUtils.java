/*
 * Parses colour strings and picks black or white text to show on them.
 */
package util;

import android.graphics.Color;

public final class ColorUtils {

    public static int parseColor(String color) {
        return Color.parseColor(color);
    }

    /** White for a dark colour, black for a light one (perceived brightness below or above half). */
    public static int getContrastColor(String color) {
        int c = parseColor(color);
        // The weights sum to 1000, so the result stays within 0 to 255. #FFFF00 gives 225.9 and
        // black; #FF0000 gives 76.2 and white.
        double brightness = (299 * Color.red(c) + 587 * Color.green(c) + 114 * Color.blue(c)) / 1000.0;
        return brightness < 128 ? Color.WHITE : Color.BLACK;
    }
}
