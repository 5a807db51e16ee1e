/*
 * Reads the search placement integer from resources once, when built. The value then lives in a
 * public field, which getSearchPlacement returns.
 */
package com.appyet.helper;

import android.content.Context;

import com.foooot.en.direct.R;

/** The navigation settings of the settings resource. */
public class NavigationHelper {
    /** 1: search in the options menu; 2: the in-bar search field too. */
    public int searchPlacement;

    public NavigationHelper(Context context) {
        searchPlacement = context.getResources().getInteger(R.integer.search_placement);
    }

    public int getSearchPlacement() {
        return searchPlacement;
    }
}
