/*
 * Reads the dark-theme flag and two colour strings from resources once, when built, and keeps them
 * for the rest of the process.
 */
package com.appyet.helper;

import android.content.Context;

import com.foooot.en.direct.R;

/** The theme settings of the settings resource. */
public class ThemeHelper {

    /**
     * Colours are kept as strings; ColorUtils.parseColor turns one into an int.
     */
    public static class Theme {
        public String ActionBarBgColor;
        public String FloatActionButtonBgColor;
    }

    public boolean darkTheme;
    private final Theme theme = new Theme();

    public ThemeHelper(Context context) {
        darkTheme = context.getResources().getBoolean(R.bool.theme_dark);
        theme.ActionBarBgColor = context.getString(R.string.theme_action_bar_bg_color);
        theme.FloatActionButtonBgColor = context.getString(R.string.theme_float_action_button_bg_color);
    }

    public boolean isDarkTheme() {
        return darkTheme;
    }

    public Theme getTheme() {
        // Returns the same instance each time, so edits made through it are seen by every caller.
        return theme;
    }
}
