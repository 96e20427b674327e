package net.bradalin.android.app.saf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import net.bradalin.android.app.BradalinApp;

/**
 * Work is funnelled through JobIntentService so uploads run off the main thread, one job at a
 * time.
 */
public class SafPushService extends JobIntentService {
  private static final String TAG = SafPushService.class.getName();
  private static final int JOB_ID = 1002;
  // 32MB
  private static final int CACHE_MAX_SIZE = 32 * 1024 * 1024;

  public static void enqueueWork(Context ctx) {
    enqueueWork(ctx, SafPushService.class, JOB_ID, new Intent());
  }

  @Override
  protected void onHandleWork(@NonNull Intent intent) {
    final Application oapp = getApplication();

    // Without a BradalinApp there is no DocumentCache owner, so the job ends as a no-op instead of
    // failing on the cast.
    if (oapp == null || !(oapp instanceof BradalinApp)) {
      Log.w(TAG, "No app or app not instance of BradalinApp. Not starting SAF document upload service.");
      return;
    }

    final BradalinApp app = (BradalinApp) oapp;

    Log.i(TAG, "SAF document upload service starting.");

    // Runs synchronously; the job counts as finished only once this call returns.
    DocumentCache.getInstance(app).pushUpstream();

    Log.i(TAG, "SAF document upload service done.");
  }

  @Override
  public IBinder onBind(Intent intent) {
    // The job scheduler runs the work through this binder.
    return super.onBind(intent);
  }


}
