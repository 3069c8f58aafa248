/*
 * On the notification_cancelled broadcast, which NotificationHelperTest shows the summary notice's
 * delete intent sending, puts the notification counter back to its first value.
 */
package polis.app.callrecorder.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import polis.app.callrecorder.data.Settings;

/**
 * Dismissing the recordings' group summary dismisses their notices, so their numbering restarts
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("notification_cancelled".equals(intent.getAction())) {
            Settings settings = Settings.getInstance();
            // init has to run first because the preferences stay null until it does; running it
            // again is harmless.
            settings.init(context);
            settings.resetNotificationId();
        }
    }
}
