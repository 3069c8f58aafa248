/*
 * Checks NotificationHelper's notices by the ids they are posted under: 1 while a call records, 2
 * for errors and troubleshooting, 3 for the recordings' group summary, 4 for the on/off status,
 * and from 5 upward one notice per recording. Each test starts from a fresh helper bound to the
 * test application, and reads the posted notices and their pending intents through Robolectric
 * shadows. The tests also follow the Settings counter: it moves up by one with each recording
 * notice and goes back to 5 when the summary is swiped away or everything is cancelled.
 */
package polis.app.callrecorder.notification;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import polis.app.callrecorder.R;
import polis.app.callrecorder.data.CallDatabase;
import polis.app.callrecorder.data.Recording;
import polis.app.callrecorder.data.Settings;
import polis.app.callrecorder.passcode.PasscodeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {

    Application context;
    Settings settings;
    NotificationHelper helper;
    ShadowNotificationManager manager;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        settings = Settings.getInstance();
        settings.init(context);
        // The helper is a singleton, so it is cleared to stop an earlier test's context and state
        // from leaking in.
        ReflectionHelpers.setStaticField(NotificationHelper.class, "instance", null);
        helper = NotificationHelper.getInstance();
        // attachContext must come before any show or build call.
        helper.attachContext(context);
        manager = shadowOf(context.getSystemService(NotificationManager.class));
    }

    private void set(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
    }

    private String text(int id, String key) {
        // Throws if nothing was posted under the id, so every call also asserts that the notice
        // exists.
        return manager.getNotification(id).extras.getCharSequence(key).toString();
    }

    private Intent saved(PendingIntent intent) {
        return shadowOf(intent).getSavedIntent();
    }

    private Recording recording() throws Exception {
        // Goes through KeepRecordTest's helper, so the row has duration 3725000 ms and becomes the
        // last recording.
        return new CallDatabase(context).getRecording(KeepRecordTest.addRecording("0123"));
    }

    @Test
    public void recordingNotice() {
        // true posts the notice under id 1 and returns it; false takes it down.
        assertNotNull(helper.buildRecordingNotification(true));
        assertEquals(context.getString(R.string.call_is_recording_now), text(1, Notification.EXTRA_TITLE));
        helper.buildRecordingNotification(false);
        assertNull(manager.getNotification(1));

        set("recording_notification", false);
        // Either switch off means nothing is built or posted.
        assertNull(helper.buildRecordingNotification(true));
        set("recording_notification", true);
        set("notifications", false);
        assertNull(helper.buildRecordingNotification(true));
        assertEquals(0, manager.size());
    }

    @Test
    public void errorNoticesShowEvenWithNotificationsOff() {
        set("notifications", false);
        // Errors ignore the notifications switch and share id 2, so the troubleshoot notice
        // replaces the error notice.
        helper.showErrorNotification("no microphone");
        assertEquals("no microphone", text(2, Notification.EXTRA_TEXT));
        helper.showTroubleshootNotification();
        assertEquals(context.getString(R.string.tap_here_to_troubleshoot), text(2, Notification.EXTRA_TEXT));
    }

    @Test
    public void recordingAsksToKeep() throws Exception {
        set("ask_to_keep", true);
        Recording recording = recording();
        helper.showRecordingNotification(recording);

        Notification notification = manager.getNotification(5);
        assertEquals("0123", text(5, Notification.EXTRA_TITLE));
        // 3725000 ms formatted by the same rule as Recording.formatDuration.
        assertEquals("01:02:05", text(5, Notification.EXTRA_TEXT));
        // The actions are ordered with No at index 0 and Yes at index 1.
        String[] answers = {"no", "yes"};
        for (int i = 0; i < 2; i++) {
            Intent intent = saved(notification.actions[i].actionIntent);
            assertEquals(KeepRecord.class.getName(), intent.getComponent().getClassName());
            assertEquals(answers[i], intent.getStringExtra("save_this_call"));
            assertEquals(recording.getId(), intent.getLongExtra("call_recording_id", -1));
            // The notice's own id rides along so that KeepRecord can cancel it.
            assertEquals(5, intent.getIntExtra("notification_id", -1));
        }
        // Posting the notice with id 5 moved the counter to 6.
        assertEquals(6, settings.getNotificationId());
        // A recording notice also posts the group summary under id 3.
        assertNotNull(manager.getNotification(3));
    }

    @Test
    public void recordingTapOpensPasscodeAndSummaryDismissalRestartsNumbering() throws Exception {
        helper.showRecordingNotification(recording());
        Intent tap = saved(manager.getNotification(5).contentIntent);
        assertEquals(PasscodeActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(6, settings.getNotificationId());

        // Fires the summary's delete intent, which is a broadcast to
        // NotificationBroadcastReceiver.
        manager.getNotification(3).deleteIntent.send();
        // The broadcast is only delivered when the main looper runs.
        shadowOf(context.getMainLooper()).idle();
        assertEquals(5, settings.getNotificationId());
    }

    @Test
    public void statusNotice() {
        helper.showStatusNotification();
        assertEquals(context.getString(R.string.enabled), text(4, Notification.EXTRA_TITLE));
        set("recording", false);
        // The title follows the recording switch, which was just turned off.
        helper.showStatusNotification();
        assertEquals(context.getString(R.string.disabled), text(4, Notification.EXTRA_TITLE));
    }

    @Test
    public void cancelAllRestartsNumbering() throws Exception {
        helper.showStatusNotification();
        helper.showRecordingNotification(recording());
        helper.cancelAllNotifications();
        // Cancelling everything clears the status notice, the summary and the recording notice
        // together.
        assertEquals(0, manager.size());
        assertEquals(5, settings.getNotificationId());
    }
}
