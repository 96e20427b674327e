/*
 * Builds a settings row for media auto-upload with two switches and a tappable location label, and
 * reads its starting state from the app preferences when the view is inflated. Switch toggles and
 * label taps go to one AutoUploadCallbacks listener, which the hosting screen registers and which
 * decides what gets stored. The setters let that host push preference changes back into the views.
 * They only work once onCreateView has assigned the view fields.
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
import android.widget.TextView;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.app.R;

public class AutoUploadPreference extends Preference {
  private static final String TAG = AutoUploadPreference.class.getName();

  public AutoUploadPreference(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public AutoUploadPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public AutoUploadPreference(Context context) {
    super(context);
  }

  /**
   * Receives user actions from this row: each switch callback gets the new checked state, and
   * onLocationClicked fires on a tap of the location label.
   */
  public interface AutoUploadCallbacks {
    public void onAutoUploadChanged(boolean checked);
    public void onWifiOnlyChanged(boolean checked);
    public void onLocationClicked();
  }

  /**
   * These stay null until onCreateView inflates the layout, so calling any setter below before
   * that throws.
   */
  Switch autoUploadSwitch, wifiOnlySwitch;
  TextView location;

  private AutoUploadCallbacks autoUploadCallbacks;

  public void setAutoUploadCallbacks(AutoUploadCallbacks auc) {
    autoUploadCallbacks = auc;
  }

  public void setChecked(boolean checked, boolean wifionly) {
    setAutoUploadChecked(checked);
    setWifiOnlyChecked(wifionly);
  }

  /**
   * The Wi-Fi-only switch is enabled only while auto-upload is on. Turning auto-upload off greys
   * it out but keeps its checked state.
   */
  public void setAutoUploadChecked(boolean checked) {
    autoUploadSwitch.setChecked(checked);
    wifiOnlySwitch.setEnabled(checked);
  }

  public void setWifiOnlyChecked(boolean checked) {
    wifiOnlySwitch.setChecked(checked);
  }

  public void setLocationVisibility(boolean visible) {
    location.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  public void setLocationText(String text) {
    location.setText(text);
  }

  protected @SuppressLint("MissingSuperCall") View onCreateView(ViewGroup parent) {
    LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View v = inflater.inflate(R.layout.pref_autoupload, parent, false);

    autoUploadSwitch = (Switch)v.findViewById(R.id.autoupload);
    // CompoundButton also reports setChecked calls that change the state, not just user taps, so
    // setter calls from the host reach the callbacks too.
    autoUploadSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        if (autoUploadCallbacks != null)
          autoUploadCallbacks.onAutoUploadChanged(b);
      }
    });


    wifiOnlySwitch = (Switch)v.findViewById(R.id.wifionly);
    wifiOnlySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        if (autoUploadCallbacks != null)
          autoUploadCallbacks.onWifiOnlyChanged(b);
      }
    });

    location = (TextView)v.findViewById(R.id.location);
    location.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (autoUploadCallbacks != null)
          autoUploadCallbacks.onLocationClicked();
      }
    });

    // Assumes the application context is a BradalinApp; any other context throws ClassCastException.
    BradalinApp app = (BradalinApp)getContext().getApplicationContext();

    // With no upload mount stored, the label uses the same format string with an empty path.
    if (app.prefs().getMediaUploadMount() != null) {
      setLocationText(getContext().getResources().getString(R.string.settings_autoupload_location, app.prefs().getMediaUploadPath()));
    } else {
      setLocationText(getContext().getResources().getString(R.string.settings_autoupload_location, ""));
    }

    setChecked(app.prefs().isMediaUploadEnabled(), app.prefs().isMediaUploadWifiOnly());

    setLocationVisibility(app.prefs().isPowerUser()); // only power users can change the target location

    return v;
  }
}
