/*
 * Typed getters and setters over the app's shared preferences, with every key kept as a constant.
 * Most values default to false, null or 0. The exceptions are wifi-only and first-timer, which
 * default to true, and backup stage, which defaults to "image". View-mode and sort keys are built
 * per location from a prefix plus the location with trailing slashes removed. The three obsolete
 * user keys are only read and cleared by the startup migration.
 */
package net.bradalin.android.app;

import android.content.Context;
import android.content.SharedPreferences;

import net.bradalin.android.app.files.Sorter;

public class Preferences extends net.bradalin.android.foundation.app.Preferences {

  private static final String TAG = Preferences.class.getName();

  /**
   * Read and removed by the account-manager migration at startup; the empty-string defaults mean
   * "nothing to migrate".
   */
  public static final String OBSOLETE_PREF_USER_EMAIL = "user.email";

  public static final String OBSOLETE_PREF_USER_ID = "user.id";

  public static final String OBSOLETE_PREF_USER_NAME = "user.name";

  /**
   * Holds one of the three stage values below; an unset stage reads as MEDIA_BACKUP_STAGE_IMAGE.
   */
  public static final String PREF_MEDIA_BACKUP_STAGE = "media.backup.stage";

  public static final String MEDIA_BACKUP_STAGE_IMAGE = "image";

  public static final String MEDIA_BACKUP_STAGE_VIDEO = "video";

  public static final String MEDIA_BACKUP_STAGE_DONE = "done";

  public static final String PREF_MEDIA_BACKUP_ENABLED = "media.backup.enabled";

  public static final String PREF_MEDIA_BACKUP_LAST = "media.backup.last";

  public static final String PREF_SECURITY_DL_PASSWORD = "security.password.dl";

  public static final String PREF_SECURITY_UL_PASSWORD = "security.password.ul";

  public static final String PREF_MEDIA_UPLOAD_BASE = "media.upload.base";

  public static final String PREF_MEDIA_UPLOAD_PATH = "media.upload.path";

  public static final String PREF_MEDIA_UPLOAD_ENABLED = "media.upload.enabled";

  public static final String PREF_MEDIA_UPLOAD_WIFI = "media.upload.wifi";

  public static final String PREF_POWER_USER = "power.user";

  public static final String PREF_VIEW_MODE_PREFIX = "view.mode.";

  public static final String VIEW_MODE_LIST = "list";

  public static final String VIEW_MODE_GALLERY = "gallery";

  public static final String PREF_SORT_ATTRIBUTE_PREFIX = "sort.attribute.";

  public static final String PREF_OFFLINE_USED = "offline.used";

  public static final String PREF_FIRST_TIMER = "misc.first_timer";

  public static final String PREF_BOOKMARKS_OPEN = "misc.bookmarks_open";

  public static final String ICONS_VERSION = "icons.version";

  public Preferences(Context ctx, SharedPreferences.OnSharedPreferenceChangeListener listener) {
    super(ctx, listener);
  }

  public String getObsoleteUserEmail() {
    return prefs.getString(OBSOLETE_PREF_USER_EMAIL, "");
  }

  public String getObsoleteUserId() {
    return prefs.getString(OBSOLETE_PREF_USER_ID, "");
  }

  public String getObsoleteUserName() {
    return prefs.getString(OBSOLETE_PREF_USER_NAME, "");
  }

  /**
   * All three removals go in one edit, so they are applied together.
   */
  public void resetObsoleteUserData() {
    prefs.edit().remove(OBSOLETE_PREF_USER_EMAIL)
      .remove(OBSOLETE_PREF_USER_ID)
      .remove(OBSOLETE_PREF_USER_NAME)
      .apply();
  }

  public void setMediaBackupStage(String v) {
    edit().putString(PREF_MEDIA_BACKUP_STAGE, v).apply();
  }

  public String getMediaBackupStage() {
    return prefs.getString(PREF_MEDIA_BACKUP_STAGE, MEDIA_BACKUP_STAGE_IMAGE);
  }

  public void setMediaBackupEnabled(boolean v) {
    edit().putBoolean(PREF_MEDIA_BACKUP_ENABLED, v).apply();
  }

  public boolean isMediaBackupEnabled() {
    return prefs.getBoolean(PREF_MEDIA_BACKUP_ENABLED, false);
  }

  public void setMediaBackupLast(long ms) {
    edit().putLong(PREF_MEDIA_BACKUP_LAST, ms).apply();
  }

  public long getMediaBackupLast() {
    return prefs.getLong(PREF_MEDIA_BACKUP_LAST, 0);
  }

  public void setSecurityDlPassword(boolean enabled) {
    edit().putBoolean(PREF_SECURITY_DL_PASSWORD, enabled).apply();
  }

  public boolean isSecurityDlPassword() {
    return prefs.getBoolean(PREF_SECURITY_DL_PASSWORD, false);
  }

  public void setSecurityUlPassword(boolean enabled) {
    edit().putBoolean(PREF_SECURITY_UL_PASSWORD, enabled).apply();
  }

  public boolean isSecurityUlPassword() {
    return prefs.getBoolean(PREF_SECURITY_UL_PASSWORD, false);
  }

  public boolean isMediaUploadEnabled() {
    return prefs.getBoolean(PREF_MEDIA_UPLOAD_ENABLED, false);
  }

  public boolean isMediaUploadWifiOnly() {
    // Defaults to true, so uploads wait for WiFi until the user turns this off.
    return prefs.getBoolean(PREF_MEDIA_UPLOAD_WIFI, true);
  }

  public String getMediaUploadMount() {
    // Null until a destination is set; upload folder matching then never succeeds.
    return prefs.getString(PREF_MEDIA_UPLOAD_BASE, null);
  }

  public String getMediaUploadPath() {
    return prefs.getString(PREF_MEDIA_UPLOAD_PATH, null);
  }

  public void setMediaUploadDestination(String mount, String path) {
    // Mount and path are written in one edit, so they are applied together.
    edit()
      .putString(PREF_MEDIA_UPLOAD_BASE, mount)
      .putString(PREF_MEDIA_UPLOAD_PATH, path)
      .apply();
  }

  public void setMediaUploadEnabled(boolean enabled) {
    edit().putBoolean(PREF_MEDIA_UPLOAD_ENABLED, enabled).apply();
  }

  public void setMediaUploadWifiOnly(boolean enabled) {
    edit().putBoolean(PREF_MEDIA_UPLOAD_WIFI, enabled).apply();
  }

  public boolean isPowerUser() {
    return prefs.getBoolean(PREF_POWER_USER, false);
  }

  public void setPowerUser(boolean power) {
    edit().putBoolean(PREF_POWER_USER, power).apply();
  }

  /**
   * Removes repeated trailing slashes but keeps a lone "/". For example, "/a//" becomes "/a",
   * while "/" and "" stay as they are. So "/docs/" and "/docs" share the key "view.mode./docs".
   */
  private String stripTrailingSlashes(String s) {
    while (s.length() > 1 && s.endsWith("/")) {
      s = s.substring(0, s.length() - 1);
    }
    return s;
  }

  public String getViewModeKeyFromLocation(String location) {
    return PREF_VIEW_MODE_PREFIX + stripTrailingSlashes(location);
  }

  public String getViewMode(String location, String defaultMode) {
    return prefs.getString(getViewModeKeyFromLocation(location), defaultMode);
  }

  public void setViewMode(String location, String viewMode) {
    edit().putString(getViewModeKeyFromLocation(location), viewMode).apply();
  }

  public String getSortKeyFromLocation(String location) {
    return PREF_SORT_ATTRIBUTE_PREFIX + stripTrailingSlashes(location);
  }

  public String getFileComparatorDescription(String location) {
    // Null when nothing is stored for this location, leaving the caller to choose a default order.
    return prefs.getString(getSortKeyFromLocation(location), null);
  }

  public String setFileComparatorDescription(String location, String attr, int dir) {
    // A positive dir stores ascending; zero or a negative dir stores descending. The direction
    // constant is prefixed to the attribute, and the stored string is returned so the caller can
    // use it at once.
    String rv = (dir > 0 ? Sorter.SORT_DIRECTION_ASCENDING : Sorter.SORT_DIRECTION_DESCENDING) + attr;
    edit().putString(getSortKeyFromLocation(location), rv).apply();
    return rv;
  }

  public boolean getOfflineUsed() {
    return prefs.getBoolean(PREF_OFFLINE_USED, false);
  }

  public void setOfflineUsed(boolean used) {
    prefs.edit().putBoolean(PREF_OFFLINE_USED, used).apply();
  }

  public boolean getFirstTimer() {
    // Defaults to true, so a fresh install counts as a first-time user until this is set to false.
    return prefs.getBoolean(PREF_FIRST_TIMER, true);
  }

  public void setFirstTimer(boolean firstTimer) {
    prefs.edit().putBoolean(PREF_FIRST_TIMER, firstTimer).apply();
  }

  public boolean getBookmarksOpen() {
    return prefs.getBoolean(PREF_BOOKMARKS_OPEN, false);
  }

  public void setBookmarksOpen(boolean v) {
    prefs.edit().putBoolean(PREF_BOOKMARKS_OPEN, v).apply();
  }

  public int getIconsVersion() {
    // Defaults to 0 when no version has been stored.
    return prefs.getInt(ICONS_VERSION, 0);
  }

  public void setIconsVersion(int v) {
    prefs.edit().putInt(ICONS_VERSION, v).apply();
  }
}
