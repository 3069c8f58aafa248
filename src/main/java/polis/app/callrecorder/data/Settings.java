/*
 * Reads and writes the app's switches and a few counters in the default shared preferences through
 * one lazily created instance. Every getter supplies its own default, so a key that was never
 * written reads as that default. Writes use apply, which updates the in-memory values at once and
 * saves to disk later. The notification counter moves up by one for each per-recording notice and
 * goes back to FIRST_NOTIFICATION_ID when those notices are cleared. The stored last recording id
 * is what CallDatabase.getLastRecording reads.
 */
package polis.app.callrecorder.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Singleton over the app's default shared preferences; init must run before any getter.
 */
public class Settings {

    /**
     * Per-recording notification ids start above the fixed ids 1 to 4 of NotificationHelper.
     */
    private static final int FIRST_NOTIFICATION_ID = 5;

    private static Settings instance;

    /**
     * Null until init runs, so calling a getter first throws a NullPointerException. init may run
     * again; it only rebinds this field.
     */
    private SharedPreferences preferences;

    private Settings() {
    }

    public static Settings getInstance() {
        if (instance == null) {
            instance = new Settings();
        }
        return instance;
    }

    public void init(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean isDarkTheme() {
        return preferences.getBoolean("dark_theme", false);
    }

    public boolean isCloudUploadEnabled() {
        return preferences.getBoolean("cloud_upload", false);
    }

    public boolean isCloudBackupEnabled() {
        return preferences.getBoolean("cloud_backup", false);
    }

    public boolean isNotificationsEnabled() {
        return preferences.getBoolean("notifications", true);
    }

    public boolean isRecordingNotificationEnabled() {
        return preferences.getBoolean("recording_notification", true);
    }

    public boolean isAskToKeepEnabled() {
        return preferences.getBoolean("ask_to_keep", false);
    }

    public boolean isRecordingEnabled() {
        return preferences.getBoolean("recording", true);
    }

    public long getLastRecordingId() {
        // -1 means no recording, and CallDatabase turns it into its id -1 sentinel.
        return preferences.getLong("last_recording_id", -1L);
    }

    public void setLastRecordingId(long id) {
        preferences.edit().putLong("last_recording_id", id).apply();
    }

    public int getNotificationId() {
        return preferences.getInt("notification_id", FIRST_NOTIFICATION_ID);
    }

    public void incrementNotificationId() {
        // This reads and then writes. Because apply updates memory immediately, successive calls
        // yield 5, 6, 7.
        preferences.edit().putInt("notification_id", getNotificationId() + 1).apply();
    }

    public void resetNotificationId() {
        // Called when notices are cleared, so the next recording notice reuses id 5.
        preferences.edit().putInt("notification_id", FIRST_NOTIFICATION_ID).apply();
    }

    public float getPlayerPosition() {
        return preferences.getFloat("player_position", 0f);
    }

    public void setPlayerPosition(float position) {
        preferences.edit().putFloat("player_position", position).apply();
    }
}
