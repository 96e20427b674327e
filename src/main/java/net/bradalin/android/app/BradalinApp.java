/*
 * Application object that opens the upload queue database, starts the media watch service when
 * media upload is enabled, and on startup copies user details from old preference keys into the
 * account manager. It listens to its own preferences to start or stop that service. A local
 * broadcast receiver drops a queued upload once a change arrives for the configured upload folder.
 * The add, remove and next-entry queue methods share one lock. It also builds the intents and
 * notification actions shown for upload and download results, and shrinks image caches when the
 * system asks for memory.
 */
package net.bradalin.android.app;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.NotificationCompat.Action;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.List;
import java.util.Set;

import net.bradalin.android.app.browser.BrowserActivity;
import net.bradalin.android.app.files.FilesProvider.FFile;
import net.bradalin.android.app.media.MediaWatchService;
import net.bradalin.android.app.share.ShareFromActivity;
import net.bradalin.android.app.util.ConnectivityReceiver;
import net.bradalin.android.app.util.BradalinFileIconCache;
import net.bradalin.android.app.util.ProfilePicture;
import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.android.foundation.util.ChangeMonitor;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.app.R;

public class BradalinApp extends ABradalinApp implements SharedPreferences.OnSharedPreferenceChangeListener {

  private static final String TAG = BradalinApp.class.getName();

  protected BradalinDB bradalinDb;

  protected BradalinFileIconCache iconCache;

  /**
   * Stored as given; the getter returns the same list object.
   */
  protected List<FFile> galleryFiles;

  public void setGalleryFiles(List<FFile> galleryFiles) {
    this.galleryFiles = galleryFiles;
  }

  public List<FFile> getGalleryFiles() {
    return this.galleryFiles;
  }

  protected Set<FFile> selectedFiles;

  public void setSelectedFiles(Set<FFile> f) {
    this.selectedFiles = f;
  }

  /**
   * Hand-over read: the set is cleared on return, so a second call yields null until
   * setSelectedFiles runs again.
   */
  public Set<FFile> getSelectedFiles() {
    Set<FFile> rv = this.selectedFiles;
    this.selectedFiles = null;
    return rv;
  }

  public BradalinFileIconCache icons() {
    return iconCache;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // The database is opened here, before any upload method below can touch bradalinDb.
    bradalinDb = new BradalinDB(this);
    bradalinDb.open();

    iconCache = new BradalinFileIconCache(this);

    // Only the state at launch is checked here; later toggles are handled in
    // onSharedPreferenceChanged.
    if (this.prefs().isMediaUploadEnabled()) {
      startMediaUploadService();
    }

    IntentFilter f = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    registerReceiver(new ConnectivityReceiver(),
      f);

    // Move user data kept in preferences over to the account manager.

    Preferences p = prefs();

    // Migration runs only while the old email key is non-empty.
    if (p.getObsoleteUserEmail().length() > 0) {
      Log.i(TAG, "Migrating user data to account manager.");

      AccountManager am = (AccountManager) getSystemService(ACCOUNT_SERVICE);
      Account account = getAccount();

      // With no account yet, the old values stay in preferences, so the migration is tried again
      // on the next launch.
      if (account != null) {
        am.setUserData(account, AUTH_USER_EMAIL, p.getObsoleteUserEmail());
        am.setUserData(account, AUTH_USER_ID, p.getObsoleteUserId());
        am.setUserData(account, AUTH_USER_NAME, p.getObsoleteUserName());

        // Cleared only after all three values are copied, so nothing is lost if the account lookup
        // fails.
        p.resetObsoleteUserData();
      }
    }

    // Registered after the migration, so removing the old keys above does not reach
    // onSharedPreferenceChanged.
    prefs().registerListener(this);

    uploadReceiver = new UploadReceiver();

    IntentFilter filter = new IntentFilter();
    filter.addAction(ChangeMonitor.ACTION_CHANGE_BROADCAST);
    filter.addAction(ChangeMonitor.ACTION_CANCEL_BROADCAST);

    // Local broadcasts only reach receivers in this process; UploadReceiver reacts to both change
    // and cancel actions the same way.
    LocalBroadcastManager.getInstance(this).registerReceiver(uploadReceiver, filter);
  }

  UploadReceiver uploadReceiver;

  public boolean hasConnection() {
    final ConnectivityManager connManager = (ConnectivityManager) this
      .getSystemService(CONNECTIVITY_SERVICE);

    NetworkInfo ni = connManager.getActiveNetworkInfo();

    // No active network (null) counts as offline, the same as a network that is not yet connected.
    return ni != null && ni.isConnected();
  }
	
  /* preferences */
  @Override
  protected net.bradalin.android.foundation.app.Preferences createPrefs() {
    // Must be this package's Preferences, because prefs() casts the foundation result to it. The
    // listener is null here; the app registers itself later in onCreate.
    return new Preferences(this, null);
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
      String key) {
    // Enabling starts the service and also kicks an upload pass; disabling only stops the service.
    if (key.equals(Preferences.PREF_MEDIA_UPLOAD_ENABLED)) {
      if (prefs().isMediaUploadEnabled()) {
        startMediaUploadService();
        startMediaUploaderTask();
      } else {
        stopMediaUploadService();
      }
    } else if (key.equals(Preferences.PREF_MEDIA_UPLOAD_WIFI)) {
      // Turning wifi-only off starts a pass at once, since mobile data now counts; turning it on
      // needs no action here.
      if (!prefs().isMediaUploadWifiOnly()) {
        startMediaUploaderTask();
      }
    }
  }

  protected class UploadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String changeMount = intent.getStringExtra(ChangeMonitor.ARG_MOUNT);
      String changePath = intent.getStringExtra(ChangeMonitor.ARG_PATH);
      String localPath = intent.getStringExtra(ChangeMonitor.ARG_EXTRA);

      // All three extras are required; a broadcast missing any of them is ignored.
      if (changeMount == null || changePath == null || localPath == null) {
        return;
      }

      String changeDir = PathUtils.parent(changePath);

      // Both parts must match the configured destination. If no destination is stored, the getters
      // return null, equals fails, and nothing is removed.
      if (changeMount.equals(prefs().getMediaUploadMount()) &&
        changeDir.equals(prefs().getMediaUploadPath())) {
        removeMediaUpload(localPath);
      }
    }
  }

  /**
   * Upload needs storage and camera permission, a connected network, and, when wifi-only is set
   * (its default), a network of type WIFI. For example, a connected mobile network with wifi-only
   * on yields false.
   */
  public boolean isMediaUploadAllowed() {
    if (ContextCompat.checkSelfPermission(BradalinApp.this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        || ContextCompat.checkSelfPermission(BradalinApp.this,
            Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      Log.w(TAG, "No permissions to access media.");
      return false;
    }
    final ConnectivityManager connManager = (ConnectivityManager) this
      .getSystemService(CONNECTIVITY_SERVICE);

    NetworkInfo ni = connManager.getActiveNetworkInfo();

    if (ni == null || !ni.isConnected()) {
      return false;
    }

    if (prefs().isMediaUploadWifiOnly() && ni.getType() != ConnectivityManager.TYPE_WIFI) {
      return false;
    }

    return true;
  }

  public void startMediaUploaderTask() {
    MediaWatchService.startUpload(this);
  }

  public void startMediaBackupTask() {
    MediaWatchService.startBackup(this);
  }

  /**
   * Lock shared by addMediaUpload, removeMediaUpload and getNextMediaUpload, so queue reads and
   * writes do not interleave.
   */
  private Object mediaUploadMonitor = new Object();

  public void addMediaUpload(String path, String constraint) {
    synchronized (mediaUploadMonitor) {
      try {
        // The insert result is not checked, so an upload pass starts even when the insert fails,
        // for example on a duplicate path.
        bradalinDb.addUpload(path, constraint);
        startMediaUploaderTask();
      } catch (Exception e) {
        Log.w(TAG, "Adding media upload failed.", e);
      }
    }
  }

  public void removeMediaUpload(String path) {
    synchronized (mediaUploadMonitor) {
      bradalinDb.removeUploadEntry(path);
    }
  }

  /**
   * Returns null when no entry is due. The database restamps the returned entry, so it is not
   * handed out again for 60 seconds.
   */
  public BradalinDB.UploadEntry getNextMediaUpload() {
    synchronized (mediaUploadMonitor) {
      return bradalinDb.getNextUploadEntry();
    }
  }

  public Preferences prefs() {
    return (Preferences) getPrefs();
  }

  protected void startMediaUploadService() {
    MediaWatchService.start(this);
  }

  protected void stopMediaUploadService() {
    MediaWatchService.stop(this);
  }

  /**
   * Opens the browser at the folder that holds the file, not at the file itself.
   */
  @Override
  public Intent downloadFailIntent(String mount, String path) {
    Intent targetIntent = new Intent(this, BrowserActivity.class);
    targetIntent.putExtra(BrowserActivity.ARG_MOUNT, mount);
    targetIntent.putExtra(BrowserActivity.ARG_PATH, PathUtils.parent(path));
    return targetIntent;
  }

  @Override
  public Intent uploadFailIntent(String mount, String path) {
    Intent targetIntent = new Intent(this, BrowserActivity.class);
    targetIntent.setAction(BrowserActivity.ACTION_UPLOAD_FAIL);
    targetIntent.putExtra(BrowserActivity.ARG_MOUNT, mount);
    targetIntent.putExtra(BrowserActivity.ARG_PATH, PathUtils.parent(path));
    return targetIntent;
  }

  /**
   * Like the failure intent, but also passes the file name so the browser can point at the
   * uploaded file.
   */
  @Override
  public Intent uploadOkIntent(String mount, String path) {
    Intent targetIntent = new Intent(this, BrowserActivity.class);
    targetIntent.setAction(BrowserActivity.ACTION_UPLOAD_OK);
    targetIntent.putExtra(BrowserActivity.ARG_MOUNT, mount);
    targetIntent.putExtra(BrowserActivity.ARG_PATH, PathUtils.parent(path));
    targetIntent.putExtra(BrowserActivity.ARG_FILE, PathUtils.last(path));
    return targetIntent;
  }

  @Override
  public Action[] uploadOkActions(String mount, String path) {

    // Share target is built from the uploaded path alone.

    Intent shareTargetIntent = new Intent(this, ShareFromActivity.class);

    // Built only from mount and path, with every permission flag set and isDir false, so the share
    // screen treats it as a writable file.
    FFile target = new FFile();
    target.mountId = mount;
    target.path = path;
    target.name = PathUtils.last(path);
    target.isDir = false;
    target.permWrite = target.permReceive = target.permLink = target.permMount = true;

    shareTargetIntent.putExtra(ShareFromActivity.ARG_TARGET, target);

    // Both pending intents use the hash of "mount:path" as their request code. They stay distinct
    // because they target different activities. FLAG_UPDATE_CURRENT replaces the extras of an
    // earlier pending intent for the same file.
    PendingIntent shareIntent = PendingIntent.getActivity(this, (mount + ":" + path).hashCode(),
      shareTargetIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    Intent targetIntent = new Intent(this, BrowserActivity.class);
    targetIntent.setAction(BrowserActivity.ACTION_UPLOAD_OPEN);
    targetIntent.putExtra(BrowserActivity.ARG_MOUNT, mount);
    targetIntent.putExtra(BrowserActivity.ARG_PATH, PathUtils.parent(path));
    targetIntent.putExtra(BrowserActivity.ARG_FILE, PathUtils.last(path));

    PendingIntent openIntent = PendingIntent.getActivity(this, (mount + ":" + path).hashCode(),
      targetIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    return new Action[]{
      new Action(
        R.drawable.ic_list_share,
          getResources().getString(R.string.notification_action_share),
            shareIntent),
              new Action(
                R.drawable.ic_list_folder_open,
                  getResources().getString(R.string.notification_action_open),
                    openIntent)
    };
  }

  /**
   * Both media constraints map to the same check. A null or any other constraint is always
   * allowed.
   */
  @Override
  public boolean isConstrainedUploadAllowed(String constraint) {
    if (constraint != null) {
      if (constraint.equals(MediaWatchService.CONSTRAINT_MEDIA_BACKUP)) {
        return this.isMediaUploadAllowed();
      } else if (constraint.equals(MediaWatchService.CONSTRAINT_MEDIA_UPLOAD)) {
        return this.isMediaUploadAllowed();
      }
    }
    return true;
  }

  @Override
  public void onTrimMemory(int level) {
    // Level ordering decides the action. At MODERATE or above, for example COMPLETE, both caches
    // are emptied. From BACKGROUND up to below MODERATE they are halved. Lower levels, such as
    // UI_HIDDEN or the RUNNING_* levels, leave them untouched.
    if (level >= TRIM_MEMORY_MODERATE) {
      iconCache.evictAll();
      ProfilePicture.getInstance().evictAll();
    } else if (level >= TRIM_MEMORY_BACKGROUND) {
      iconCache.evictHalf();
      ProfilePicture.getInstance().evictHalf();
    }
    super.onTrimMemory(level);
  }
}
