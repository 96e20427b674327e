/*
 * Cancels a JobScheduler job whose id arrives as an intent extra; getCancellationIntent builds the
 * matching intent, which DownloadService wraps in a notification action.
 */
package net.bradalin.android.foundation.services;

import android.app.Service;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

public class CancellationService extends Service {
  public static final String ARG_JOB_ID = CancellationService.class.getName() + ".JOB_ID";

  private static final String TAG = CancellationService.class.getName();

  public CancellationService() {}

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if(intent != null) {
      int jobId = intent.getIntExtra(ARG_JOB_ID, -1);
      Log.d(TAG, "Cancelling job: " + jobId);
      // A missing extra yields -1, so no cancel is attempted; negative ids are ignored.
      if(jobId >= 0) {
       JobScheduler js = (JobScheduler)getSystemService(JOB_SCHEDULER_SERVICE);
        js.cancel(jobId);
      }
    }

    // One-shot work: the system does not restart the service after killing it.
    return Service.START_NOT_STICKY;
  }

  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  public static Intent getCancellationIntent(Context ctx, int jobId) {
    Intent i = new Intent(ctx, CancellationService.class);
    i.putExtra(ARG_JOB_ID, jobId);
    return i;
  }
}
