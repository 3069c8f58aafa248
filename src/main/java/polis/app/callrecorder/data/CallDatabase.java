/*
 * Keeps one SQLite table of recorded calls: number, audio file path and duration in milliseconds.
 * It reads rows into Recording objects and deletes them by id. A missing row always comes back as
 * a Recording with id -1 rather than null, and callers test getId() against that.
 */
package polis.app.callrecorder.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database of recorded calls
 */
public class CallDatabase extends SQLiteOpenHelper {

    public CallDatabase(Context context) {
        // With version 1 and no migration steps, onCreate runs only when the database file does
        // not exist yet.
        super(context, "recordings.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE recordings (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " phone_number TEXT, file_path TEXT, duration INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * @return the recording, or one with id -1 when there is no such row
     */
    public Recording getRecording(long id) {
        // The id is bound as a selection argument, and the columns come back in the order of this
        // projection, which the getters below rely on.
        Cursor cursor = getReadableDatabase().query("recordings",
                new String[]{"id", "phone_number", "file_path", "duration"},
                "id = ?", new String[]{String.valueOf(id)}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return new Recording(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getLong(3));
            }
            // AUTOINCREMENT ids start at 1, so -1 can never clash with a real row.
            return new Recording(-1, "", "", 0);
        } finally {
            // The finally block closes the cursor on both return paths.
            cursor.close();
        }
    }

    /**
     * @return the recording whose id Settings, initialised by the caller, holds as the last one
     */
    public Recording getLastRecording() {
        // With no last recording stored, Settings yields -1, so this returns the sentinel.
        return getRecording(Settings.getInstance().getLastRecordingId());
    }

    public void deleteRecording(Recording recording) {
        // Removes only the row; the audio file at getFilePath stays on disk. Passing the sentinel
        // matches no row and deletes nothing.
        getWritableDatabase().delete("recordings", "id = ?", new String[]{String.valueOf(recording.getId())});
    }
}
