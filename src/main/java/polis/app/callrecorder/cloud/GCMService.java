/*
 * Turns a kept recording into a pending network job and later runs that job. scheduleCloudUpload
 * and scheduleCloudBackup both go through schedule, which puts the recording id and a kind string
 * into the job's extras and asks JobScheduler to start this service once any network is available.
 * onStartJob reads those extras back, looks the recording up in CallDatabase, and passes the
 * recording's file and the kind to CloudStore. KeepRecordTest expects the result as copies under
 * the files directory's cloud/upload and cloud/backup folders.
 */
package polis.app.callrecorder.cloud;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

import java.io.File;
import java.io.IOException;

import polis.app.callrecorder.Logger;
import polis.app.callrecorder.data.CallDatabase;
import polis.app.callrecorder.data.Recording;

/**
 * Schedules and runs the jobs that send a kept recording to the cloud, once a network is there
 */
public class GCMService extends JobService {

    public static void scheduleCloudUpload(Context context, long id) {
        // Offset 0 gives the upload job the even id of the pair.
        schedule(context, id, "upload", 0);
    }

    public static void scheduleCloudBackup(Context context, long id) {
        schedule(context, id, "backup", 1);
    }

    // Each recording has two job ids, so its upload and its backup don't replace each other.
    private static void schedule(Context context, long id, String kind, int offset) {
        PersistableBundle extras = new PersistableBundle();
        extras.putLong("recording_id", id);
        extras.putString("kind", kind);
        // For example, recording 7 gets job 14 for its upload and job 15 for its backup.
        // Scheduling again with the same job id replaces that job if it is still pending.
        JobInfo job = new JobInfo.Builder((int) id * 2 + offset, new ComponentName(context, GCMService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setExtras(extras)
                .build();
        ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(job);
    }

    /**
     * Hands the recording's file to the cloud store; a recording deleted since is skipped.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        // The database is opened only for this one lookup and closed again before any file work
        // starts.
        CallDatabase db = new CallDatabase(this);
        Recording recording = db.getRecording(params.getExtras().getLong("recording_id"));
        db.close();
        // A recording deleted before the job ran comes back as the id -1 sentinel, so nothing is
        // sent for it.
        if (recording.getId() >= 0) {
            try {
                CloudStore.put(this, params.getExtras().getString("kind"), new File(recording.getFilePath()));
            } catch (IOException e) {
                Logger.log("GCMService", e.toString());
            }
        }
        // Returning false tells the scheduler the work ended inside this call, so it neither waits
        // for jobFinished nor reschedules.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Nothing is left running that a stop could interrupt, so no retry is requested.
        return false;
    }
}
