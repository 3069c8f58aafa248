/*
 * Writes each message to Android's log at debug level under the caller's tag.
 */
package polis.app.callrecorder;

import android.util.Log;

/**
 * Writes the app's debug log
 */
public class Logger {

    public static void log(String tag, String message) {
        // String.valueOf, since a message can be null (an exception without one)
        Log.d(tag, String.valueOf(message));
    }
}
