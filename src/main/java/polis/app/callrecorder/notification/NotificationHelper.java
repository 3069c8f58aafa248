/*
 * Builds and posts the app's status-bar notifications through one shared instance. attachContext
 * must run first: it stores the context, creates the notification manager once and initialises
 * Settings, and every show, build and cancel method uses these. Fixed ids separate the kinds of
 * notification: 1 for a recording in progress, 2 for errors and troubleshooting, 3 for the group
 * summary and 4 for the on/off status. Each finished recording gets its id from a counter in
 * Settings, which advances after each post and is reset when all notifications are cancelled.
 */
package polis.app.callrecorder.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import polis.app.callrecorder.R;
import polis.app.callrecorder.data.ContactResolver;
import polis.app.callrecorder.data.Recording;
import polis.app.callrecorder.data.Settings;
import polis.app.callrecorder.passcode.PasscodeActivity;

/**
 * Class creates different types of notifications shown in status bar
 */
public class NotificationHelper {

    /**
     * Created lazily on the first getInstance call and then held in this static field; the
     * constructor is private, so getInstance is the only way to obtain it.
     */
    private static NotificationHelper instance;

    private Context context;
    /**
     * Created from the first attached context only; later attachContext calls replace context and
     * settings but keep this manager.
     */
    private NotificationManagerCompat notificationManager;
    private Settings settings;

    private NotificationHelper() {
    }

    public static NotificationHelper getInstance() {
        if (instance == null) {
            instance = new NotificationHelper();
        }
        return instance;
    }

    /**
     * Lollipop and later get the dedicated recording icon; earlier versions fall back to the
     * launcher icon.
     */
    private int getSmallIcon() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return R.drawable.ic_rec;
        } else {
            return R.drawable.ic_launcher;
        }
    }

    /**
     * Returns the posted notification when visible is true. It returns null when visible is false
     * or when either notification setting is off, so callers must handle null.
     */
    public Notification buildRecordingNotification(boolean visible) {
        Notification notification = null;
        if (settings.isNotificationsEnabled() && settings.isRecordingNotificationEnabled()) {
            if (visible) {
                // Showing the in-progress notification first clears any earlier error notification
                // (id 2), then posts id 1.
                notificationManager.cancel(2);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                        .setContentTitle(context.getString(R.string.call_is_recording_now))
                        .setSmallIcon(R.drawable.ic_rec_progress);

                notification = builder.build();
                notificationManager.notify(1, notification);
            } else {
                notificationManager.cancel(1);
            }
        }
        return notification;
    }

    public void cancelNotification(int id) {
        notificationManager.cancel(id);
    }

    public void attachContext(Context context) {
        this.context = context;
        if (notificationManager == null) {
            notificationManager = NotificationManagerCompat.from(context);
        }
        settings = Settings.getInstance();
        if (settings != null) {
            settings.init(context);
        }
    }

    public void showErrorNotification(String message) {
        // All notifications are cleared first only when notifications are enabled, which also
        // resets the per-recording id counter. The error itself is posted regardless of that
        // setting.
        if (settings.isNotificationsEnabled()) {
            cancelAllNotifications();
        }
        Intent intentTroubleshoot = new Intent(Intent.ACTION_VIEW, Uri.parse("http://support.example/products/call-recorder/call-recorder-settings-configuration-instructions/"));
        // The request code is the current time cast to int, so this PendingIntent is kept apart
        // from ones made earlier for the same view intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intentTroubleshoot, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(context.getString(R.string.error_during_recording))
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        builder.setSmallIcon(R.drawable.ic_launcher);

        notificationManager.notify(2, builder.build());

    }

    public void showRecordingNotification(Recording recording) {
        if (settings.isNotificationsEnabled()) {
            ContactResolver cr = new ContactResolver(context);
            // Display name rule: a "hidden" number shows the localized hidden label, a resolver
            // result of "unknown" shows the raw number, and otherwise the contact name is used.
            String name = cr.getContactName(recording.getPhoneNumber());
            if (recording.getPhoneNumber().equals("hidden")) {
                name = context.getString(R.string.hidden);
            } else if (name.equals("unknown")) {
                name = recording.getPhoneNumber();
            }

            Intent intentContentActivity = new Intent(context, PasscodeActivity.class);
            // FLAG_ONE_SHOT lets this intent fire only once. It is the tap action when ask-to-keep
            // is off, and it is also reused by the group summary below.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intentContentActivity, PendingIntent.FLAG_ONE_SHOT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(getSmallIcon())
                    .setContentTitle(name)
                    .setContentText(recording.formatDuration(recording.getDuration()))
                    .setLargeIcon(cr.getContactPhotoBitmap(recording.getPhoneNumber()))
                    .setAutoCancel(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setGroup("group_recordings_notification");
            }

            // With ask-to-keep on, the No and Yes actions start KeepRecord with the recording id
            // and this notification's id, so KeepRecord can cancel it. Example: with the counter
            // at 7, both intents carry 7, the notification is posted as 7, and the counter then
            // moves to 8.
            if (settings.isAskToKeepEnabled()) {
                Intent nIntentNo = new Intent(context, KeepRecord.class);
                nIntentNo.putExtra("save_this_call", "no");
                nIntentNo.putExtra("call_recording_id", recording.getId());
                nIntentNo.putExtra("notification_id", settings.getNotificationId());
                nIntentNo.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                Intent nIntentYes = new Intent(context, KeepRecord.class);
                nIntentYes.putExtra("save_this_call", "yes");
                nIntentYes.putExtra("call_recording_id", recording.getId());
                nIntentYes.putExtra("notification_id", settings.getNotificationId());
                nIntentYes.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // PendingIntent matching ignores extras, so the two KeepRecord intents would
                // otherwise resolve to one PendingIntent; request codes t and t+1 keep yes and no
                // apart.
                PendingIntent piYes = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), nIntentYes, 0);
                PendingIntent piNo = PendingIntent.getActivity(context, (int) System.currentTimeMillis() + 1, nIntentNo, 0);

                NotificationCompat.Action actionYes = new NotificationCompat.Action.Builder(R.drawable.ic_check_circle_black_24dp, "Yes", piYes).build();
                NotificationCompat.Action actionNo = new NotificationCompat.Action.Builder(R.drawable.ic_cancel_black_24dp, "No", piNo).build();

                // The delete intent is piYes, so swiping the prompt away counts as keeping the
                // recording.
                builder.setSubText(context.getString(R.string.save_the_call))
                        .addAction(actionNo)
                        .addAction(actionYes)
                        .setDeleteIntent(piYes);

            } else {
                builder.setContentIntent(contentIntent);
            }

            // The counter's current value is used before it is incremented, so each recording
            // notification is added alongside the earlier ones instead of replacing them.
            notificationManager.notify(settings.getNotificationId(), builder.build());
            settings.incrementNotificationId();

            // On Android N and later, a summary with id 3 groups the recording notifications. Its
            // delete intent sends a broadcast to NotificationBroadcastReceiver when the group is
            // dismissed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                NotificationCompat.Builder summaryBuilder = new NotificationCompat.Builder(context)
                        .setContentTitle(context.getString(R.string.new_recordings))
                        .setDeleteIntent(createCancelIntent())
                        .setSmallIcon(R.drawable.ic_notify_on)
                        .setContentIntent(contentIntent)
                        .setGroup("group_recordings_notification")
                        .setAutoCancel(true)
                        .setGroupSummary(true);


                notificationManager.notify(3, summaryBuilder.build());
            }

        }
    }

    /**
     * Clears every notification this manager posted and resets the per-recording id counter in
     * Settings.
     */
    public void cancelAllNotifications() {
        notificationManager.cancelAll();
        settings.resetNotificationId();
    }

    protected PendingIntent createCancelIntent() {
        Intent broadcastIntent = new Intent(context, NotificationBroadcastReceiver.class);
        broadcastIntent.setAction("notification_cancelled");
        // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier pending broadcast for this
        // intent and issues a fresh one.
        return PendingIntent.getBroadcast(context, 0, broadcastIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    public void showTroubleshootNotification() {
        // Same flow as showErrorNotification, but with a fixed tap-to-troubleshoot text and a
        // version-dependent icon. Both use id 2, so each replaces the other.
        if (settings.isNotificationsEnabled()) {
            cancelAllNotifications();
        }
        Intent intentTroubleshoot = new Intent(Intent.ACTION_VIEW, Uri.parse("http://support.example/products/call-recorder/call-recorder-settings-configuration-instructions/"));
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intentTroubleshoot, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(context.getString(R.string.error_during_recording))
                .setContentText(context.getString(R.string.tap_here_to_troubleshoot))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.ic_error);
        } else {
            builder.setSmallIcon(R.drawable.ic_launcher);
        }

        notificationManager.notify(2, builder.build());
    }

    public void showStatusNotification() {
        if (settings.isNotificationsEnabled()) {
            Intent intentPasscode = new Intent(context, PasscodeActivity.class);
            // FLAG_UPDATE_CURRENT reuses a matching PendingIntent and updates it rather than
            // creating a second one.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intentPasscode, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true);

            // Icon and texts follow the recording-enabled setting; posting to id 4 replaces the
            // previous status notification.
            if (settings.isRecordingEnabled()) {
                builder.setSmallIcon(R.drawable.ic_notify_on)
                        .setContentTitle(context.getString(R.string.enabled))
                        .setContentText(context.getString(R.string.start_recording_details));
            } else {
                builder.setSmallIcon(R.drawable.ic_notify_off)
                        .setContentTitle(context.getString(R.string.disabled))
                        .setContentText(context.getString(R.string.stop_recording_details));
            }
            notificationManager.notify(4, builder.build());
        }
    }

}
