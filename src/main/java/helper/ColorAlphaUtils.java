/*
 * Scales a colour's transparency and leaves its red, green and blue as they are.
 */
package helper;

import android.graphics.Color;

public final class ColorAlphaUtils {

    /** The colour with its alpha scaled by factor (0..1). */
    public static int adjustAlpha(int color, double factor) {
        // Rounded, so alpha 255 with factor 0.5 gives 127.5 and then 128.
        int alpha = (int) Math.round(Color.alpha(color) * factor);
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }
}
