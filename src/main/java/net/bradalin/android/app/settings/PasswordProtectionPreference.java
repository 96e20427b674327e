/*
 * Builds a settings row with two switches that turn password protection on or off for download and
 * upload links, set from the app preferences when the view is inflated. Each toggle goes to a
 * PasswordProtectionCallbacks listener set by the host. The two setters let the host copy
 * preference changes back into the switches once the view exists.
 */
package net.bradalin.android.app.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.app.R;

public class PasswordProtectionPreference extends Preference {
  private static final String TAG = PasswordProtectionPreference.class.getName();

  public interface PasswordProtectionCallbacks {
    public void onDownloadLinkProtectionChanged(boolean checked);
    public void onUploadLinkProtectionChanged(boolean checked);
  }

  public PasswordProtectionPreference(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public PasswordProtectionPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public PasswordProtectionPreference(Context context) {
    super(context);
  }

  /**
   * Assigned in onCreateView, so the setters below only work after that has run.
   */
  Switch dlSwitch, ulSwitch;


  private PasswordProtectionCallbacks passwordProtectionCallbacks;

  public void setPasswordProtectionCallbacks(PasswordProtectionCallbacks ppc) {
    passwordProtectionCallbacks = ppc;
  }

  public void setDownloadLinkProtectionChecked(boolean checked) {
    dlSwitch.setChecked(checked);
  }

  public void setUploadLinkProtectionChecked(boolean checked) {
    ulSwitch.setChecked(checked);
  }

  protected @SuppressLint("MissingSuperCall") View onCreateView(ViewGroup parent) {
    LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View v = inflater.inflate(R.layout.pref_password_protection, parent, false);

    dlSwitch = (Switch)v.findViewById(R.id.dlprotect);
    // This also fires on setChecked calls that change the state, so the initial setChecked calls
    // below reach a registered callback whenever the stored value differs from the layout default.
    dlSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        if (passwordProtectionCallbacks != null)
          passwordProtectionCallbacks.onDownloadLinkProtectionChanged(b);
      }
    });


    ulSwitch = (Switch)v.findViewById(R.id.ulprotect);
    ulSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        if (passwordProtectionCallbacks != null)
          passwordProtectionCallbacks.onUploadLinkProtectionChanged(b);
      }
    });

    // The cast needs the application object to be a BradalinApp, whose preferences hold the two
    // stored flags.
    BradalinApp app = (BradalinApp)getContext().getApplicationContext();

    dlSwitch.setChecked(app.prefs().isSecurityDlPassword());
    ulSwitch.setChecked(app.prefs().isSecurityUlPassword());

    return v;
  }
}
