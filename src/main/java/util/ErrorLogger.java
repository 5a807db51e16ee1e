/*
 * Sends throwables to the log under the tag Forum: log writes at warning level, logError at error
 * level.
 */
package util;

import android.util.Log;

/** Writes caught exceptions and errors to the log. */
public final class ErrorLogger {
    private static final String TAG = "Forum";

    public static void log(Throwable ex) {
        Log.w(TAG, ex);
    }

    public static void logError(Throwable er) {
        Log.e(TAG, "error", er);
    }
}
