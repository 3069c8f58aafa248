/*
 * Resolves the user's choice on whether to keep a just-recorded call. When it is started with the
 * three extras from a notification action, it acts at once and shows no layout. "yes" schedules
 * the enabled cloud upload and backup for the recording id, while any other answer deletes the
 * database row, the audio file and the stored last-recording id. In both cases it then cancels
 * that notification and finishes. Without those extras it shows the last recording's contact with
 * Yes and No buttons that perform the same two actions.
 */
package polis.app.callrecorder.notification;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import polis.app.callrecorder.Logger;
import polis.app.callrecorder.R;
import polis.app.callrecorder.data.CallDatabase;
import polis.app.callrecorder.data.ContactResolver;
import polis.app.callrecorder.data.Recording;
import polis.app.callrecorder.data.Settings;
import polis.app.callrecorder.cloud.GCMService;

/**
 * Activity asking whether to keep the last recorded call; also handles the answer
 * given from the "save this call" notification
 */
public class KeepRecord extends AppCompatActivity {

    /**
     * Initialised in onCreate and read again later by the button listeners.
     */
    Settings settings;
    /**
     * The recording being decided on: loaded by id in the notification path, or the newest
     * recording in the dialog path.
     */
    Recording recording;

    /**
     * Initializing UI and actions for buttons
     *
     * @param savedInstanceState saved instance state
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settings = Settings.getInstance();
        settings.init(getApplicationContext());

        // The defaults of null and -1 mark a missing extra, so the notification path runs only
        // when all three extras are present and both ids are non-negative.
        String param = getIntent().getStringExtra("save_this_call");
        long id = getIntent().getLongExtra("call_recording_id", -1);
        int notificationId = getIntent().getIntExtra("notification_id", -1);

        if (param != null && id >= 0 && notificationId >= 0) {
            // Only the exact string "yes" keeps the call; any other value, including "no", falls
            // through to deletion.
            if (param.contentEquals("yes")) {
                Logger.log("KeepRec", "Notification Yes Pressed");
                if (settings.isCloudUploadEnabled()) {
                    GCMService.scheduleCloudUpload(getApplicationContext(), id);
                }
                if (settings.isCloudBackupEnabled()) {
                    GCMService.scheduleCloudBackup(getApplicationContext(), id);
                }
            } else {
                CallDatabase callDatabase = new CallDatabase(getApplicationContext());
                recording = callDatabase.getRecording(id);
                // The row is deleted first, then the last-recording id is set to -1, then the file
                // is deleted using the path read from the recording loaded above.
                callDatabase.deleteRecording(recording);
                settings.setLastRecordingId(-1L);
                new File(recording.getFilePath()).delete();
                callDatabase.close();
            }
            // The context is attached before cancelling because cancelNotification uses the
            // manager that attachContext creates.
            NotificationHelper helper = NotificationHelper.getInstance();
            helper.attachContext(getApplicationContext());
            helper.cancelNotification(notificationId);
            finish();

        } else {
            // Only the dialog path inflates a layout, so the theme is set here, just before
            // setContentView.
            if (settings.isDarkTheme()) {
                setTheme(R.style.PlayerDarkTheme);
            }
            setContentView(R.layout.activity_keep_record);
            CallDatabase db = new CallDatabase(getBaseContext());
            recording = db.getLastRecording();
            db.close();

            // A negative id is taken to mean there is no last recording, and the activity closes
            // without showing anything.
            if (recording.getId() >= 0) {
                ContactResolver cr = new ContactResolver(this);
                String name = cr.getContactName(recording.getPhoneNumber());
                // "hidden" marks a withheld number and overrides the resolver's result; a resolver
                // result of "unknown" is replaced by the raw number.
                if (recording.getPhoneNumber().equals("hidden")) {
                    name = getString(R.string.hidden);
                } else if (name.equals("unknown")) {
                    name = recording.getPhoneNumber();
                }
                ((ImageView) findViewById(R.id.keep_record_user_icon)).setImageDrawable(cr.getContactPhoto(recording.getPhoneNumber()));
                ((TextView) findViewById(R.id.keep_record_text_user_name)).setText(name);


                Button buttonYes = (Button) findViewById(R.id.keep_record_button_yes);
                Button buttonNo = (Button) findViewById(R.id.keep_record_button_no);

                buttonYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (settings.isCloudUploadEnabled()) {
                            GCMService.scheduleCloudUpload(getApplicationContext(), recording.getId());
                        }
                        if (settings.isCloudBackupEnabled()) {
                            GCMService.scheduleCloudBackup(getApplicationContext(), recording.getId());
                        }
                        finish();
                    }
                });
                // A final local copy, so the anonymous No listener can capture it.
                final Recording captured = recording;
                buttonNo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CallDatabase callDatabase = new CallDatabase(getBaseContext());
                        callDatabase.deleteRecording(captured);
                        settings.setLastRecordingId(-1L);
                        new File(captured.getFilePath()).delete();
                        callDatabase.close();
                        finish();
                    }
                });
            } else {
                finish();
            }
        }
    }
}
