/*
 * Writes each tracked screen to the Android log at info level under the tag Analytics.
 */
package com.appyet.helper;

import android.util.Log;

import com.appyet.context.Constants.ScreenName;

/** Stand-in for the analytics service, which is not rebuilt here: it only logs the screen name. */
public class AnalyticsTracker {

    public void trackScreen(ScreenName screen) {
        Log.i("Analytics", "screen " + screen);
    }
}
