/*
 * Holds one call's database row as unchanging values and turns millisecond lengths into clock
 * text. CallDatabase builds it from a cursor, or as the id -1 sentinel when no row matches.
 */
package polis.app.callrecorder.data;

import java.util.Locale;

/**
 * One recorded call: its row in CallDatabase
 */
public class Recording {

    private final long id;
    private final String phoneNumber;
    private final String filePath;
    private final long duration;

    /**
     * @param duration length of the recording in milliseconds
     */
    public Recording(long id, String phoneNumber, String filePath, long duration) {
        this.id = id;
        this.phoneNumber = phoneNumber;
        this.filePath = filePath;
        this.duration = duration;
    }

    public long getId() {
        return id;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getFilePath() {
        return filePath;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * Same text as the Player's: "mm:ss", or "hh:mm:ss" from an hour on; hours wrap at 24.
     */
    public String formatDuration(long ms) {
        long seconds = ms / 1000;
        // 3725000 ms gives 3725 s, which is 1 hour, 62 % 60 = 2 minutes and 5 seconds, so the
        // result is "01:02:05".
        long hours = seconds / 3600 % 24;
        if (hours == 0) {
            // Under an hour the hours field is left out: 65000 ms gives "01:05".
            return String.format(Locale.getDefault(), "%02d:%02d", seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
    }
}
