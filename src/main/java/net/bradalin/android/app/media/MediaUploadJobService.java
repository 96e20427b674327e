package net.bradalin.android.app.media;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.util.Date;

import net.bradalin.android.app.BradalinApp;

/**
 * Content-URI triggers need API 24.
 */
@TargetApi(24)
public class MediaUploadJobService extends JobService {
    private static final String TAG = MediaUploadJobService.class.getName();

    /**
     * This fixed job id lets each schedule call replace the previous job, and lets stop cancel it.
     */
    private static final int MEDIA_WATCH_JOB = 42;

    public static void startMediaUploadJobService(BradalinApp app) {
        JobInfo.Builder builder = new JobInfo.Builder(MEDIA_WATCH_JOB, new ComponentName(app.getPackageName(), MediaUploadJobService.class.getName()));

        // Watches image and video stores on both internal and external volumes.
        // FLAG_NOTIFY_FOR_DESCENDANTS makes the job fire on per-item URIs under each collection as
        // well.
        JobInfo job = builder
                .addTriggerContentUri(new JobInfo.TriggerContentUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS))
                .addTriggerContentUri(new JobInfo.TriggerContentUri(MediaStore.Images.Media.INTERNAL_CONTENT_URI, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS))
                .addTriggerContentUri(new JobInfo.TriggerContentUri(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS))
                .addTriggerContentUri(new JobInfo.TriggerContentUri(MediaStore.Video.Media.INTERNAL_CONTENT_URI, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS))
                .build();

        JobScheduler js = app.getSystemService(JobScheduler.class);

        js.schedule(job);
    }

    public static void stopMediaUploadJobService(BradalinApp app) {
        JobScheduler js = app.getSystemService(JobScheduler.class);

        js.cancel(MEDIA_WATCH_JOB);
    }

    private static final String[] IMAGE_PROJECTION = new String[] {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.TITLE,
            MediaStore.Images.Media.DATE_TAKEN
    };

    private static final String[] VIDEO_PROJECTION = new String[] {
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.TITLE,
            MediaStore.Video.Media.DATE_TAKEN
    };

    @Override
    public boolean onStartJob(JobParameters params) {
        BradalinApp app = (BradalinApp) getApplication();

        // A content-trigger job fires only once, so it is rescheduled at the start of every run to
        // keep watching for later changes.
        startMediaUploadJobService(app);

        // A null authorities value means the run did not come from a content change, so there is
        // nothing to query.
        if (params.getTriggeredContentAuthorities() == null) {
            jobFinished(params, false);
        } else {
            // The URI list can be null even when authorities are present, for example when too
            // many changes were reported to list them all. Those changes are not uploaded.
            if (params.getTriggeredContentUris() == null) {
                Log.w(TAG, "No triggered content URIs for media upload.");

                jobFinished(params, false);
            } else {
                for (Uri uri: params.getTriggeredContentUris()) {
                    if ((uri.toString().startsWith(MediaStore.Images.Media.INTERNAL_CONTENT_URI.toString())) || (uri.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()))) {
                        Cursor cursor = null;

                        try {
                            long now = new Date().getTime();
                            // Only items taken in the last 60 seconds are queued. For example, if
                            // now is 1,000,000 ms, the cutoff is 940,000 ms. This keeps older
                            // media that was merely modified from being re-uploaded.
                            long cutOff = now - 60000;

                            cursor = getContentResolver().query(uri, IMAGE_PROJECTION, MediaStore.Images.Media.DATE_TAKEN + ">" + cutOff, null, null);

                            while (cursor.moveToNext()) {
                                // Column 2 is DATA, the file path, following the order of the
                                // projection array.
                                String path = cursor.getString(2);

                                app.addMediaUpload(path, MediaWatchService.CONSTRAINT_MEDIA_UPLOAD);
                            }
                        } catch (SecurityException e) {
                            Log.w(TAG, "No access to media.", e);
                        } catch (Exception e) {
                            // A failure on one URI is logged and skipped, so the remaining
                            // triggered URIs are still processed.
                            Log.w(TAG, "Failed to access change URI.", e);
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    } else if ((uri.toString().startsWith(MediaStore.Video.Media.INTERNAL_CONTENT_URI.toString())) || (uri.toString().startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString()))) {
                        Cursor cursor = null;

                        try {
                            long now = new Date().getTime();
                            long cutOff = now - 60000;

                            cursor = getContentResolver().query(uri, VIDEO_PROJECTION, MediaStore.Video.Media.DATE_TAKEN + ">" + cutOff, null, null);

                            while (cursor.moveToNext()) {
                                String path = cursor.getString(2);

                                app.addMediaUpload(path, MediaWatchService.CONSTRAINT_MEDIA_UPLOAD);
                            }
                        } catch (SecurityException e) {
                            Log.w(TAG, "No access to media.", e);
                        } catch (Exception e) {
                            Log.w(TAG, "Failed to access change URI.", e);
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                }

                // All work is done synchronously above, so the job is finished here. Returning
                // false afterwards also signals that nothing is still pending.
                jobFinished(params, false);
            }
        }

        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Nothing runs asynchronously, so there is never anything to retry.
        return false;
    }
}
