/*
 * Tints a menu item's icon with a colour resource.
 */
package util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public final class ViewUtils {

    /** Tints the item's icon with the colour resource. */
    public static void tint(Context context, MenuItem item, int colorResId) {
        Drawable icon = item.getIcon();
        if (icon == null)
            return;
        // mutate keeps the tint off other icons that share this drawable's state. The wrapped
        // drawable may be a new object, hence the setIcon afterwards.
        icon = DrawableCompat.wrap(icon.mutate());
        DrawableCompat.setTint(icon, ContextCompat.getColor(context, colorResId));
        item.setIcon(icon);
    }
}
