/*
 * Runs the app's settings screen. It inflates the preference XML, fills in the language list,
 * about text, usage and link buttons, and is the callback target for the auto-upload and
 * password-protection rows. User actions on those rows are written to the app preferences, and the
 * fragment also listens to those preferences so each stored change shows up in the matching row.
 * The app and activity references come from onAttach and must be set before onCreate, which
 * registers the listener that onDestroy removes. Changing the language or logging out ends the
 * process after scheduling LoginActivity to start again.
 */
package net.bradalin.android.app.settings;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.Map;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.Preferences;
import net.bradalin.android.app.account.LoginActivity;
import net.bradalin.android.app.browser.SelectorActivity;
import net.bradalin.android.app.files.FilesProvider;
import net.bradalin.android.app.util.AutouploadUtils;
import net.bradalin.android.foundation.ui.ButtonPreference;
import net.bradalin.android.foundation.ui.TextViewPreference;
import net.bradalin.android.foundation.util.IBradalinActivity;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.app.R;

public class SettingsFragment extends PreferenceFragment implements
  SharedPreferences.OnSharedPreferenceChangeListener,
  AutoUploadPreference.AutoUploadCallbacks,
  PasswordProtectionPreference.PasswordProtectionCallbacks {

  private static final String TAG = SettingsFragment.class.getName();

  public static final String URL_TOS = "/legal/tos";
  public static final String URL_PRIVACY = "/legal/privacy";
  public static final String URL_HELP = "/help/android";

  /**
   * Schedules LoginActivity through AlarmManager about 100 ms of elapsed realtime later, closes
   * every activity in this task's affinity, then exits the process. The alarm is what brings the
   * app back, since the process is gone before it fires. System.exit runs even when scheduling
   * throws, so in that case the app just closes.
   */
  private void restart() {
    try {
      // schedule a fresh start of the login activity, then kill the process

      Intent i = new Intent(getActivity(), LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      PendingIntent p = PendingIntent.getActivity(
        getActivity(),
        123456,
        i,
        PendingIntent.FLAG_IMMUTABLE);

      AlarmManager m = (AlarmManager)getActivity().getSystemService(
        Context.ALARM_SERVICE
      );

      m.setExact(
          AlarmManager.ELAPSED_REALTIME,
          SystemClock.elapsedRealtime() + 100,
          p
      );

      getActivity().finishAffinity();
    } catch (Exception ex) {
      Log.w(TAG, "Failed to schedule language change restart.", ex);
    }

    System.exit(0);
  }

  @Override
  public void onAutoUploadChanged(boolean checked) {
    // Enabling is stored only when the activity's requestEnableAutoUpload returns true; otherwise
    // the preference is not touched here. Disabling is always stored.
    if (checked) {
      if (((SettingsActivity)getActivity()).requestEnableAutoUpload()) {
        app.prefs().setMediaUploadEnabled(true);
      }
    } else {
      app.prefs().setMediaUploadEnabled(false);
    }
  }

  @Override
  public void onWifiOnlyChanged(boolean checked) {
    app.prefs().setMediaUploadWifiOnly(checked);
  }

  private static final int REQ_LOCATION = 1;

  /**
   * The chosen folder comes back in onActivityResult under REQ_LOCATION.
   */
  @Override
  public void onLocationClicked() {
    SelectorActivity.startForResult(
        this,
        REQ_LOCATION,
        R.string.settings_select_location_ok,
        R.string.settings_select_location_cancel,
        getResources().getString(R.string.settings_select_location_title));
  }

  @Override
  public void onDownloadLinkProtectionChanged(boolean checked) {
    app.prefs().setSecurityDlPassword(checked);
  }

  @Override
  public void onUploadLinkProtectionChanged(boolean checked) {
    app.prefs().setSecurityUlPassword(checked);
  }

  protected Activity activity;
  protected BradalinApp app;

  @TargetApi(23)
  @Override
  public void onAttach(Context activity) {
    super.onAttach(activity);

    // On API 23 and later this overload sets the fields, and the Activity overload below skips
    // them so they are assigned once. Both casts need the host to be an Activity implementing
    // IBradalinActivity whose app() returns a BradalinApp.
    this.activity = (Activity)activity;
    app = (BradalinApp)((IBradalinActivity)activity).app();
  }

  @SuppressWarnings("deprecation")
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // Below API 23 the framework calls only this overload, so it must set the fields itself.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      this.activity = activity;
      app = (BradalinApp)((IBradalinActivity)activity).app();
    }
  }

  private class LanguageInfo {
    String name;
    String code;

    /**
     * Splits "name;code". A string without a semicolon gets an empty code, which matches the
     * system-default entry.
     */
    public LanguageInfo(String namecode) {
      String[] t = namecode.split(";");
      name = t[0];
      if (t.length >= 2)
        code = t[1];
      else
        code = "";
    }

    public LanguageInfo(String name, String code) {
      this.name = name;
      this.code = code;
    }
  }

  /**
   * Index 0 is always the system-default entry with code "", so it serves as the fallback summary.
   * Config entries are read code first and name second: an entry "A;B" gives name B and code A.
   * Entries that do not split into exactly two parts are dropped.
   */
  private LanguageInfo[] getLanguageChoices() {
    String[] languages = getResources().getStringArray(R.array.net_bradalin_app_config_languages);
    ArrayList<LanguageInfo> rv = new ArrayList<>(languages.length);

    rv.add(new LanguageInfo(getResources().getString(R.string.settings_language_system), ""));

    for (String s: languages) {
      String[] lt = s.split(";");
      if (lt.length == 2)
        rv.add(new LanguageInfo(lt[1], lt[0]));
    }

    return rv.toArray(new LanguageInfo[rv.size()]);
  }

  /**
   * Entries and values are built from the same array, so index i of each describes the same
   * language, as ListPreference requires.
   */
  private String[] getEntries(LanguageInfo[] info) {
    String[] rv = new String[info.length];

    for (int i = 0; i < rv.length; ++i)
      rv[i] = info[i].name;

    return rv;
  }

  private String[] getValues(LanguageInfo[] info) {
    String[] rv = new String[info.length];

    for (int i = 0; i < rv.length; ++i)
      rv[i] = info[i].code;

    return rv;
  }

  protected Map<String, Object> appConfig;
  protected Mounts mounts;
  protected Handler handler;

  @Override
  public void onStart() {
    super.onStart();

    // dynamically populate
    ListPreference l = (ListPreference)findPreference("language");
    LanguageInfo[] li = getLanguageChoices();
    l.setEntries(getEntries(li));
    l.setEntryValues(getValues(li));

    setLanguageSummary(app.prefs().getLanguage());

    // easter egg: 7 clicks on the about entry within 10 seconds toggle power user mode
    TextViewPreference about = (TextViewPreference)findPreference("info.about");
    // Clicks after the seventh do nothing until the reset fires. The reset is posted on the first
    // click, so the window runs 10 seconds from that click, not from the latest one. Each toggle
    // flips the stored flag, so power user mode goes on or off.
    about.setOnClickListener(new View.OnClickListener() {
      int count = 0;

      @Override
      public void onClick(View view) {
        ++count;

        if (count == 1) {
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              count = 0;
            }
          }, 10000);
        } else if (count == 7) {
          Log.i(TAG, "Woohoo!");
          app.toast(getActivity(), "Woohoo!");

          boolean powerUser = !app.prefs().isPowerUser();
          app.prefs().setPowerUser(powerUser);

          AutoUploadPreference pf = (AutoUploadPreference)findPreference("media.upload");
          pf.setLocationVisibility(powerUser);
        }
      }
    });

    AutoUploadPreference ap = (AutoUploadPreference)findPreference("media.upload");
    ap.setAutoUploadCallbacks(this);

    PasswordProtectionPreference pp = (PasswordProtectionPreference)findPreference("security.password");
    // When local security is disabled in the config, the row is removed from the screen and no
    // callbacks are registered for it.
    if (pp != null) {
      if (!getResources().getBoolean(R.bool.net_bradalin_app_config_enablelocalsecurity)) {
        getPreferenceScreen().removePreference(pp);
      } else {
        pp.setPasswordProtectionCallbacks(this);
      }
    }

    ButtonPreference tos = (ButtonPreference) findPreference("info.tos");
    tos.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Each info link is the stored base URL with its path constant appended, opened by
        // whatever app handles ACTION_VIEW.
        Uri uri = Uri.parse(app.getPrefs().getBaseUrl() + URL_TOS);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
      }
    });


    ButtonPreference privacy = (ButtonPreference)findPreference("info.pp");
    privacy.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Uri uri = Uri.parse(app.getPrefs().getBaseUrl() + URL_PRIVACY);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
      }
    });

    ButtonPreference help = (ButtonPreference)findPreference("info.help");
    help.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Uri uri = Uri.parse(app.getPrefs().getBaseUrl() + URL_HELP);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
      }
    });

    ButtonPreference bug = (ButtonPreference)findPreference("info.bug");
    bug.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Intent i = new Intent(Intent.ACTION_SENDTO);
        i.setData(Uri.parse("mailto:" + getResources().getString(R.string.bug_report_recipient)));
        i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.bug_report_subject));
        // If no app handles the mailto intent, the click has no effect.
        try {
          startActivity(i);
        } catch (ActivityNotFoundException noemailclient) {

        }
      }
    });

    ButtonPreference logout = (ButtonPreference)findPreference("logout");
    logout.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        app.logout();
        restart();
      }
    });

    Context ctx = getActivity().getApplicationContext();

    // A NameNotFoundException leaves the about row without its icon and app text.
    try {
      String appName = ctx.getPackageManager().getPackageInfo (ctx.getPackageName(), 0).applicationInfo.loadLabel(ctx.getPackageManager()).toString();
      String appDesc = ctx.getPackageManager().getPackageInfo (ctx.getPackageName(), 0).applicationInfo.loadDescription(ctx.getPackageManager()).toString();
      String verName = ctx.getPackageManager().getPackageInfo (ctx.getPackageName(), 0).versionName;
      String baseUrl = app.getPrefs().getBaseUrl();
      Drawable icon = ctx.getPackageManager().getPackageInfo (ctx.getPackageName(), 0).applicationInfo.loadIcon(ctx.getPackageManager());

      about.setIcon(icon);
      about.setText(getResources().getString(R.string.settings_about, appName, verName, appDesc, baseUrl));
    } catch (PackageManager.NameNotFoundException e) {
    }

    UsagePreference usage = (UsagePreference)findPreference("usage");
    // mounts comes from the fragment arguments read in onCreate.
    usage.setMounts(mounts.mounts);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Both values come from the arguments that SettingsActivity supplies under its ARG_ keys. The
    // handler created next drives the about-row reset timer.
    appConfig = (Map<String, Object>)getArguments().getSerializable(SettingsActivity.ARG_APPCONFIG);
    mounts = (Mounts)getArguments().getSerializable(SettingsActivity.ARG_MOUNTS);
    handler = new Handler();

    addPreferencesFromResource(R.xml.settings);

    // app is usable here only because onAttach runs before onCreate.
    app.prefs().registerListener(this);
  }

  @Override
  public void onDestroy() {
    app.prefs().unregisterListener(this);

    super.onDestroy();
  }

  private void setLanguageSummary(String language) {
    ListPreference p = (ListPreference)findPreference("language");

    LanguageInfo[] li = getLanguageChoices();
    // Falls back to the first entry, the system default, when the stored code matches no choice.
    String summary = li[0].name;

    for (LanguageInfo i: li) {
      if (i.code.equals(language)) {
        summary = i.name;
        break;
      }
    }

    p.setSummary(summary);
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // Rows are refreshed from the stored preference values, not from the switch that triggered the
    // change.
    if (key.equals(Preferences.PREF_LANGUAGE)) {
      String language = sharedPreferences.getString(key, "");
      setLanguageSummary(language);

      // write all NOW, we're gonna restart...
      sharedPreferences.edit().commit();

      restart();
    } else if (key.equals(Preferences.PREF_MEDIA_UPLOAD_ENABLED)) {
      AutoUploadPreference ap = (AutoUploadPreference)findPreference("media.upload");
      ap.setAutoUploadChecked(app.prefs().isMediaUploadEnabled());

      // When auto-upload turns on without a stored mount and path, a default location is tried
      // first. If either is still missing after that, the flag is written back to false.
      if (app.prefs().isMediaUploadEnabled() && (app.prefs().getMediaUploadMount() == null || app.prefs().getMediaUploadPath() == null)) {
        new AutouploadUtils(app, mounts, appConfig).setDefaultAutoUploadLocation();
        if (app.prefs().getMediaUploadMount() == null || app.prefs().getMediaUploadPath() == null) {
          // failed; abort
          app.snack(getView(), R.string.settings_autoupload_no_location);
          app.prefs().setMediaUploadEnabled(false);
        }
      }
    } else if (key.equals(Preferences.PREF_MEDIA_UPLOAD_WIFI)) {
      AutoUploadPreference ap = (AutoUploadPreference)findPreference("media.upload");
      ap.setWifiOnlyChecked(app.prefs().isMediaUploadWifiOnly());
    } else if (key.equals(Preferences.PREF_SECURITY_DL_PASSWORD)) {
      PasswordProtectionPreference pp = (PasswordProtectionPreference)findPreference("security.password");
      pp.setDownloadLinkProtectionChecked(app.prefs().isSecurityDlPassword());
    } else if (key.equals(Preferences.PREF_SECURITY_UL_PASSWORD)) {
      PasswordProtectionPreference pp = (PasswordProtectionPreference)findPreference("security.password");
      pp.setUploadLinkProtectionChecked(app.prefs().isSecurityUlPassword());
    } else if (key.equals(Preferences.PREF_MEDIA_UPLOAD_PATH)) {
        // The label is rebuilt from the stored path whenever the upload path changes.
        AutoUploadPreference ap = (AutoUploadPreference)findPreference("media.upload");
        ap.setLocationText(getResources().getString(R.string.settings_autoupload_location, app.prefs().getMediaUploadPath()));
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQ_LOCATION) {
      if (resultCode == Activity.RESULT_OK) {
        FilesProvider.FFile fl = (FilesProvider.FFile)data.getSerializableExtra(SelectorActivity.ARG_SELECTED);
        // Stores the selected file's mount id and path as the upload destination. The label is
        // also updated directly here, with an empty path if no mount ended up stored.
        app.prefs().setMediaUploadDestination(fl.mountId, fl.path);

        AutoUploadPreference p = (AutoUploadPreference)findPreference("media.upload");

        if (app.prefs().getMediaUploadMount() != null) {
          p.setLocationText(getResources().getString(R.string.settings_autoupload_location, app.prefs().getMediaUploadPath()));
        } else {
          p.setLocationText(getResources().getString(R.string.settings_autoupload_location, ""));
        }
      }
    } else {
      // Other request codes fall through to the default handling.
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

}
