/*
 * Shows the signed-in account's name, email and profile picture as a settings row, reading all
 * three from the application object each time the view is built. The picture is loaded through
 * ProfilePicture using the account id, with a fallback drawable.
 */
package net.bradalin.android.app.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.bradalin.android.app.util.ProfilePicture;
import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.android.foundation.util.IBradalinActivity;
import net.bradalin.android.foundation.util.TaskManager;
import net.bradalin.app.R;

public class ProfilePreference extends Preference {
  /**
   * Requested picture size, passed unchanged to ProfilePicture.
   */
  private static final int ICON_SIZE = 64;

  TaskManager tasks = new TaskManager();

  public ProfilePreference(Context ctx, AttributeSet attrs) {
    super(ctx, attrs);
  }

  @Override
  @SuppressLint("MissingSuperCall")
  protected View onCreateView(ViewGroup parent) {

    // Unlike the other settings rows, this cast only needs the foundation ABradalinApp type, which
    // supplies the user name, email and account id.
    ABradalinApp app = (ABradalinApp)getContext().getApplicationContext();
    View rv = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pref_profile, parent, false);

    TextView user = (TextView)rv.findViewById(R.id.user);
    user.setText(app.getUserName());

    TextView email = (TextView)rv.findViewById(R.id.email);
    email.setText(app.getUserEmail());

    ImageView icon = (ImageView)rv.findViewById(R.id.icon);
    // The hosting context must implement IBradalinActivity or this cast throws.
    ProfilePicture.getInstance().setImageViewBitmap((IBradalinActivity)getContext(), icon, app.getAccountUserId(), ICON_SIZE, R.drawable.ic_profile_account);
    return rv;
  }
}
