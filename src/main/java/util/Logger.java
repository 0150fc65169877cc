package util;

import android.util.Log;

/**
 * Writes to android.util.Log only when the caller's print flag is set.
 */
public class Logger {

    public static void log(String tag, String msg, boolean print) {
        if (print) Log.d(tag, msg);
    }

    public static void logError(String tag, String msg, boolean print) {
        if (print) Log.e(tag, msg);
    }
}
