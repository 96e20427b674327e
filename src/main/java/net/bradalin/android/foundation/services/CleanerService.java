package net.bradalin.android.foundation.services;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.util.Log;

import net.bradalin.android.foundation.app.ABradalinApp;

/**
 * This provides a cron job style execution of cache file cleaning.
 *<p>Schedule it anywhere in you application:
 *<code>
 *CleanerService.schedule(app); // app == instance of ABradalinApp
 *</code>
 *<br>
 * and add this to your AndroidManifest.xml inside &lt;application&gt; block:
 *<code>
  <service
  android:name="net.bradalin.android.foundation.services.CleanerService"
  android:permission="android.permission.BIND_JOB_SERVICE" />

 </code>
 *
 *
 */
public class CleanerService extends JobService {

  private static final String TAG = CleanerService.class.getName();

  /**
   * Fixed id, so scheduling again replaces the existing periodic job instead of adding a second
   * one.
   */
  private final static int JOB_ID = 1001;
  /**
   * Cache size limit passed to the cleaner: 32 * 1024 * 1024 = 33,554,432 bytes.
   */
  private static final int CACHE_MAX_SIZE = 32 * 1024 * 1024;

  public static void schedule(ABradalinApp ctx) {
    JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(ctx.getPackageName(), CleanerService.class.getName()))
      .setPeriodic(AlarmManager.INTERVAL_DAY)
      .build();

    JobScheduler js = (JobScheduler)ctx.getSystemService(JOB_SCHEDULER_SERVICE);
    js.schedule(job);
  }

  @Override
  public boolean onStartJob(final JobParameters jobParameters) {
    final ABradalinApp app = (ABradalinApp)getApplication();

    // The job callback runs on the main thread, so the file cleaning is moved to a worker thread.
    new Thread() {
      @Override
      public void run() {
        Log.i(TAG, "CleanerService starting.");
        app.cleanCachedFiles(new String[] {app.cache().getRoot(), app.getTmpDir()}, CACHE_MAX_SIZE);
        Log.i(TAG, "CleanerService done.");
        // Reports completion with no reschedule; the daily period alone triggers the next run.
        jobFinished(jobParameters, false);
      }
    }.start();

    // True tells the scheduler work is still running until jobFinished is called.
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters jobParameters) {

    // False: a stopped run is not retried, the next daily run will clean instead.
    return false;
  }
}
