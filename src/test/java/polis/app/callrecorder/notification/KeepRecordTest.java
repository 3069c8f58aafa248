/*
 * Drives KeepRecord, the screen that asks whether to keep the newest recording, through its dialog
 * buttons and through the notification's yes and no answers. addRecording writes a real file and a
 * database row and marks that row as the last recording, which is what KeepRecord reads when it is
 * started without extras. exists checks the row and the file for the recording made for "555". The
 * last test follows a Yes with both cloud switches on, all the way through GCMService's two jobs
 * to the copied files.
 */
package polis.app.callrecorder.notification;

import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import polis.app.callrecorder.R;
import polis.app.callrecorder.cloud.GCMService;
import polis.app.callrecorder.data.CallDatabase;
import polis.app.callrecorder.data.Settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KeepRecordTest {

    /**
     * Reset in setUp, since each Robolectric test gets a fresh application.
     */
    Application context;

    /**
     * A contacts provider that knows one contact: Alice, at 555.
     */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The cursor has the caller's own projection, so lookup's getString(0) reads the
            // requested column.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.getLastPathSegment().equals("555") && projection[0].equals(ContactsContract.PhoneLookup.DISPLAY_NAME)) {
                cursor.addRow(new Object[]{"Alice"});
            }
            return cursor;
        }

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The Settings singleton outlives a single test, so it is rebound to this test's
        // application and its fresh preferences.
        Settings.getInstance().init(context);
        // Clears NotificationHelper's singleton so that it does not keep the context from an
        // earlier test.
        ReflectionHelpers.setStaticField(NotificationHelper.class, "instance", null);
    }

    /**
     * Puts a recording with a real audio file into the app's database and makes it the last one.
     */
    static long addRecording(String number) throws IOException {
        // The file name is the number plus ".amr", so exists can find the file made for "555".
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), number + ".amr");
        FileOutputStream out = new FileOutputStream(file);
        out.write(("audio of " + number).getBytes());
        out.close();
        ContentValues values = new ContentValues();
        values.put("phone_number", number);
        values.put("file_path", file.getPath());
        // 3725000 ms is 1 h 2 min 5 s, which NotificationHelperTest expects to see as "01:02:05".
        values.put("duration", 3725000);
        CallDatabase db = new CallDatabase(RuntimeEnvironment.getApplication());
        // insert returns the new row's id, which is positive for AUTOINCREMENT.
        long id = db.getWritableDatabase().insert("recordings", null, values);
        db.close();
        // Each call replaces the last id, so the recording added most recently is the one that
        // gets asked about.
        Settings.getInstance().setLastRecordingId(id);
        return id;
    }

    private boolean exists(long id) {
        CallDatabase db = new CallDatabase(context);
        // A deleted row comes back as the id -1 sentinel, which never equals a real id.
        boolean found = db.getRecording(id).getId() == id;
        db.close();
        // Only meaningful for recordings made with number "555".
        return found && new File(context.getFilesDir(), "555.amr").exists();
    }

    private KeepRecord ask() {
        // No intent extras are passed, so the activity works from Settings' last recording.
        return Robolectric.buildActivity(KeepRecord.class).setup().get();
    }

    private String askedName() {
        return ((TextView) ask().findViewById(R.id.keep_record_text_user_name)).getText().toString();
    }

    @Test
    public void showsContactAndYesKeeps() throws IOException {
        // Registered under the contacts authority so that PhoneLookup queries reach the fake
        // provider. Only this test registers it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        long id = addRecording("555");
        KeepRecord activity = ask();
        assertEquals("Alice", ((TextView) activity.findViewById(R.id.keep_record_text_user_name)).getText().toString());
        assertNotNull(((ImageView) activity.findViewById(R.id.keep_record_user_icon)).getDrawable());

        activity.findViewById(R.id.keep_record_button_yes).performClick();
        assertTrue(activity.isFinishing());
        assertTrue(exists(id));
        // Both cloud switches default to off, so keeping a recording schedules no jobs.
        assertTrue(context.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
    }

    @Test
    public void showsHiddenLabelOrRawNumber() throws IOException {
        addRecording("hidden");
        assertEquals(context.getString(R.string.hidden), askedName());
        // The second addRecording becomes the last recording, so the second ask shows the raw
        // number "0123", which has no contact.
        addRecording("0123");
        assertEquals("0123", askedName());
    }

    @Test
    public void noDeletesRowAndFile() throws IOException {
        long id = addRecording("555");
        KeepRecord activity = ask();
        activity.findViewById(R.id.keep_record_button_no).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(exists(id));
        // After a No, the last-recording marker is cleared back to -1.
        assertEquals(-1, Settings.getInstance().getLastRecordingId());
    }

    @Test
    public void closesWithoutLastRecording() {
        // With no last recording the id is -1, the lookup returns the sentinel, and the activity
        // finishes at once.
        assertTrue(ask().isFinishing());
    }

    /**
     * Posts the recording's notice, then starts KeepRecord with the same extras the notice's
     * actions carry. Only create runs, because the answer is handled without showing the dialog.
     */
    private void answer(String param, long id) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationHelper.getInstance().attachContext(context);
        NotificationHelper.getInstance().showRecordingNotification(new CallDatabase(context).getRecording(id));
        // With fresh numbering, the first per-recording notice gets id 5.
        assertNotNull(shadowOf(manager).getNotification(5));
        Intent intent = new Intent(context, KeepRecord.class)
                .putExtra("save_this_call", param)
                .putExtra("call_recording_id", id)
                .putExtra("notification_id", 5);
        assertTrue(Robolectric.buildActivity(KeepRecord.class, intent).create().get().isFinishing());
        // The notification_id extra is what lets KeepRecord cancel exactly this notice.
        assertNull(shadowOf(manager).getNotification(5));
        // Cancelling everything resets the numbering to 5, so the second call to answer again gets
        // id 5.
        NotificationHelper.getInstance().cancelAllNotifications();
    }

    @Test
    public void answersFromNotification() throws IOException {
        long id = addRecording("555");
        // Yes must leave the row and the file in place; the later No must then remove both.
        answer("yes", id);
        assertTrue(exists(id));
        answer("no", id);
        assertFalse(exists(id));
    }

    @Test
    public void yesUploadsAndBacksUp() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("cloud_upload", true).putBoolean("cloud_backup", true).commit();
        long id = addRecording("555");
        ask().findViewById(R.id.keep_record_button_yes).performClick();

        List<JobInfo> jobs = context.getSystemService(JobScheduler.class).getAllPendingJobs();
        // One upload job and one backup job, with ids id*2 and id*2+1.
        assertEquals(2, jobs.size());
        GCMService service = Robolectric.setupService(GCMService.class);
        for (JobInfo job : jobs) {
            assertEquals(id, job.getExtras().getLong("recording_id"));
            // The test scheduler only stores jobs, so each one is started by hand with its own id
            // and extras.
            service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null));
        }
        byte[] audio = "audio of 555".getBytes();
        // Upload and backup each get a byte-for-byte copy under the files directory's cloud/upload
        // and cloud/backup folders.
        assertArrayEquals(audio, Files.readAllBytes(new File(context.getFilesDir(), "cloud/upload/555.amr").toPath()));
        assertArrayEquals(audio, Files.readAllBytes(new File(context.getFilesDir(), "cloud/backup/555.amr").toPath()));
    }
}
