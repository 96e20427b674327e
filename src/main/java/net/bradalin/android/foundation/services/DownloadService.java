/*
 * Downloads files from a Bradalin mount into the app's download directory in the background, one
 * queued request at a time. download() packs mount, path, destination name and open flag into an
 * intent and enqueues it; onHandleWork rebuilds an Item and runs a Downloader on the worker
 * thread. The Downloader streams the API response to disk, reports percentages through notify(),
 * polls isStopped() for cancellation, then calls success() or failure(). Every notification uses
 * JOB_ID, so progress and failure notices replace one another.
 */
package net.bradalin.android.foundation.services;

import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import net.bradalin.android.foundation.R;
import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.android.foundation.util.ApiErrors;
import net.bradalin.android.foundation.util.Cancellable;
import net.bradalin.android.foundation.util.IO;
import net.bradalin.android.foundation.util.MimeUtils;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.android.foundation.util.Progressable;
import net.bradalin.api.rest.v2.data.Files;

/**
 *<p>This service handles asynchronous file downloads from Bradalin. Queued downloads
 * are processed one after another on a {@link JobIntentService}.
 *
 */
public class DownloadService extends JobIntentService {
  private static final String TAG = DownloadService.class.getName();
  private static final int JOB_ID = 3000;
  /**
   * Minimum gap between progress notification updates, so fast copies do not flood the
   * notification manager.
   */
  private static final long NOTIFY_THRESHOLD = 25; // ms

  private static final String NOTIFICATION_CHANNEL_DOWNLOAD = TAG + ".DOWNLOAD_CHANNEL";

  public static final String ACTION_DOWNLOAD = DownloadService.class.getName() + ".ACTION_DOWNLOAD";
  public static final String ARG_MOUNT = DownloadService.class.getName() + ".ARG_MOUNT";
  public static final String ARG_PATH = DownloadService.class.getName() + ".ARG_PATH";
  public static final String ARG_OPEN = DownloadService.class.getName() + ".ARG_OPEN";
  public static final String ARG_DST = DownloadService.class.getName() + ".ARG_DST";

  private NotificationManager notificationManager;
  private ABradalinApp app;
  /**
   * Time of the last posted progress update in ms; it starts at 0 so the first update passes the
   * threshold.
   */
  private long lastNotification;

  public DownloadService() { }

  @Override
  public void onCreate() {
    super.onCreate();
    app = (ABradalinApp) getApplication();

    lastNotification = 0;

    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_DOWNLOAD, getString(R.string.notification_ch_dl_name), NotificationManager.IMPORTANCE_LOW);
      channel.setDescription(getString(R.string.notification_ch_dl_desc));
      notificationManager.createNotificationChannel(channel);
    }
  }

  protected void failure(Item item) {
    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
        app.downloadFailIntent(item.mount, item.path), PendingIntent.FLAG_IMMUTABLE);

    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_DOWNLOAD);
    builder.setContentTitle(getResources().getString(R.string.download_note_failure_title))
        .setSmallIcon(R.drawable.ic_bar_download)
        .setPriority(NotificationCompat.PRIORITY_HIGH).setOngoing(false)
        .setWhen(new Date().getTime())
        .setContentText(getResources().getString(R.string.download_note_failure, item.dst))
        .setContentIntent(pendingIntent).setAutoCancel(true);

    // Same id as the progress notification, so this dismissable notice replaces the ongoing one.
    notificationManager.notify(JOB_ID, builder.build());
  }

  protected void notify(Item item, int percentage) {
    long now = new Date().getTime();
    // Example: with updates at 0, 10 and 30 ms, the 10 ms one is dropped and the 30 ms one is
    // posted.
    if (now - lastNotification >= NOTIFY_THRESHOLD) {
      lastNotification = now;

      // The cancel action asks CancellationService to cancel job JOB_ID; on Android O and later
      // JobIntentService runs its work as a JobScheduler job under that id, and stopping it makes
      // isStopped() true, which Downloader.isCancelled reads.
      Intent targetIntent = CancellationService.getCancellationIntent(this, JOB_ID);
      PendingIntent cancelIntent = PendingIntent.getService(this, JOB_ID, targetIntent, PendingIntent.FLAG_IMMUTABLE);

      NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_DOWNLOAD);
      builder.setContentTitle(getResources().getString(R.string.download_note_title))
          .setSmallIcon(R.drawable.ic_bar_download).setPriority(NotificationCompat.PRIORITY_LOW)
          .setOngoing(true).setWhen(new Date().getTime())
          .addAction(android.R.drawable.ic_menu_close_clear_cancel, getResources().getString(R.string.notification_action_cancel), cancelIntent);

      builder.setContentText(getResources().getString(R.string.download_note_current, item.dst));
      builder.setProgress(100, percentage, false);

      notificationManager.notify(JOB_ID, builder.build());
    }
  }

  protected void success(Item item, String localPath) {
    File localFile = new File(localPath);
    String name = localFile.getName();
    String mime = MimeUtils.getMimeType(localPath);

    // Removes the ongoing progress notification; completion is announced through the
    // DownloadManager entry added below.
    notificationManager.cancel(JOB_ID);

    DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
    // Registers the finished file with the system DownloadManager, marked scannable by the media
    // scanner and with its own completion notification shown.
    long id = dm.addCompletedDownload(
        name, getResources().getString(R.string.download_note_success, name),
        true, mime, localPath, localFile.length(), true);

    if (item.open) {
      // A DownloadManager content URI is opened rather than a raw path, with read and write grants
      // for the receiving app.
      Uri uri = dm.getUriForDownloadedFile(id);

      Intent openIntent = new Intent(Intent.ACTION_VIEW);
      openIntent.setDataAndType(uri, mime);
      openIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
      try {
        // No app may handle the MIME type; this is only logged, since the download itself
        // succeeded.
        startActivity(openIntent);
      } catch (Exception ex) {
        Log.w(TAG, "Failed to open " + uri, ex);
      }
    }
  }

  @Override
  protected void onHandleWork(@NonNull Intent intent) {
    Bundle extras = intent.getExtras();
    String action = intent.getAction();

    if (action.equals(ACTION_DOWNLOAD)) {
      String mount = extras.getString(ARG_MOUNT);
      String path = extras.getString(ARG_PATH);
      String dst = extras.getString(ARG_DST);
      // An absent ARG_DST gives null, which Item replaces with a name from the path; an absent
      // ARG_OPEN means false.
      boolean openDownloaded = extras.getBoolean(ARG_OPEN, false);

      Downloader downloader = new Downloader(new Item(mount, path, dst, openDownloaded), app, this);
      downloader.run();
    }
  }

  @Override
  public boolean onStopCurrentWork() {
    // False: work interrupted by a stop is dropped, not rescheduled.
    return false;
  }

  public static void download(ABradalinApp app, String mount, String path, String dst, boolean open) {
    Intent i = new Intent(ACTION_DOWNLOAD);
    i.putExtra(ARG_MOUNT, mount);
    i.putExtra(ARG_PATH, path);

    if (dst != null) {
      i.putExtra(ARG_DST, dst);
    }

    if (open) {
      i.putExtra(ARG_OPEN, open);
    }

    i.setAction(ACTION_DOWNLOAD);
    // All requests are queued under the same JOB_ID that the notifications and cancel action use.
    enqueueWork(app, DownloadService.class, JOB_ID, i);
  }

  /**
   * Performs one download for one Item, acting as its own progress listener and cancellation check
   * while the stream is copied.
   */
  private static class Downloader implements Runnable, Cancellable, Progressable {
    ABradalinApp app;
    DownloadService service;
    Item item;

    String name;
    int lastProgress;
    /**
     * Expected byte count from the response; 0 when unknown, which disables percentage updates.
     */
    long total;

    public Downloader(Item item, ABradalinApp app, DownloadService service) {
      this.app = app;
      this.service = service;
      this.item = item;

      name = "";
      lastProgress = 0;
      total = 0;
    }

    @Override
    public void run() {
      work();
    }

    @Override
    public void progress(long progress) {
      if (total > 0) {
        // Example: 512 of 2048 bytes gives 25; a notification is requested only when the rounded
        // percentage rises by at least one.
        int currentProgress = (int) Math.round(progress * 100.0 / total);
        if (currentProgress - lastProgress >= 1) {
          lastProgress = currentProgress;
          service.notify(item, currentProgress);
        }
      }
    }

    @Override
    public boolean isCancelled() {
      return service.isStopped();
    }

    protected String download() throws IOException {
      // Requests a 0% progress notification before the network call, offering the cancel action
      // early.
      service.notify(item, 0);

      String downloadLocation = app.getSomeDownloadDir();
      File f = new File(downloadLocation);
      if (!f.exists()) {
        f.mkdirs();
      }

      String localPath = downloadLocation + File.separator + item.dst;
      // Rejects destinations such as "../x" that resolve outside the download directory; the check
      // runs before any network request.
      if (!isInside(f, new File(localPath))) {
        throw new IOException("Destination outside download directory: " + item.dst);
      }

      Files.DownloadResult result = app.api().mounts().mount(item.mount).files().download(item.path, null);

      total = result.contentLength != null ? result.contentLength : 0;
      FileOutputStream out = new FileOutputStream(localPath);

      try {
        // A cancelled copy is a failed download, not a finished one.
        if (!IO.copy(out, result.downloadStream, this, this)) {
          throw new IOException("Download cancelled: " + item.dst);
        }
      } finally {
        // Closes the file and the response on success, failure or cancellation; a cancelled
        // download leaves the partial file in place.
        out.close();
        result.close();
      }

      return localPath;
    }

    private static boolean isInside(File base, File target) throws IOException {
      String basePath = base.getCanonicalPath();
      // The trailing separator keeps a sibling such as "/dl2" from matching base "/dl".
      if (!basePath.endsWith(File.separator)) {
        basePath += File.separator;
      }
      // Canonical paths resolve ".." segments and symbolic links before the prefix comparison.
      return target.getCanonicalPath().startsWith(basePath);
    }

    private void work() {
      try {
        // Probes the API only to detect rejected authorisation: an unauthorized error triggers
        // authFailNotify, any error here is swallowed, and the download is still attempted.
        app.api().self().get();
      } catch (Exception ex) {
        if (ApiErrors.cause(ex) == ApiErrors.UNAUTHORIZED) {
          app.authFailNotify();
        }
      }

      try {
        String localPath = download();
        service.success(item, localPath);
      } catch (Exception ex) {
        Log.w(DownloadService.TAG, "Failed to download " + item.mount + ":" + item.path, ex);
        service.failure(item);
      }
    }
  }

  /**
   * Parameters of one download request; dst is the file name under the download directory.
   */
  private static class Item {
    public String mount;
    public String path;
    public String dst;
    public boolean open;

    public Item(String mount, String path, String dst, boolean open) {
      this.mount = mount;
      this.path = path;
      this.dst = dst;
      // Without an explicit destination, the name is taken from the remote path via
      // PathUtils.last.
      if (dst == null) {
        this.dst = PathUtils.last(path);
      }

      this.open = open;
    }
  }
}
