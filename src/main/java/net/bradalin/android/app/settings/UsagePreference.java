/*
 * Renders a settings row that lists storage usage for each device mount that is online. setMounts
 * stores the list, and onCreateView, called when the preference view is built, inflates one usage
 * row for each mount whose type is "device" and whose online flag is set. Each row gets an icon,
 * the mount name, a percentage, a progress bar and a hidden used/total line, and tapping the row
 * toggles that line with a short animation. Mounts set after the view is built do not appear until
 * the view is created again.
 */
package net.bradalin.android.app.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import net.bradalin.android.app.util.BradalinFileIconCache;
import net.bradalin.android.foundation.ui.Expander;
import net.bradalin.android.foundation.util.SizeFormatter;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.app.R;

public class UsagePreference extends Preference {
    private final static String TAG = UsagePreference.class.getName();

    private final static String ARG_MOUNTS = TAG + ".STATE_MOUNTS";

    /**
     * Read only in onCreateView; while it is null the bare pref_usage layout is returned with no
     * device rows.
     */
    List<Mounts.Mount> mounts;

    public UsagePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public UsagePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UsagePreference(Context context) {
        super(context);
    }

    public void setMounts(List<Mounts.Mount> mounts) {
        this.mounts = mounts;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Builds the view without calling super, so the pref_usage layout replaces the default
     * preference layout.
     */
    @Override
    @SuppressLint("MissingSuperCall")
    protected View onCreateView(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.pref_usage, parent, false);

        if (mounts != null) {
            for (final Mounts.Mount mount : mounts) {
                if (mount.type.equals("device") && mount.online) {
                    final View item = inflater.inflate(R.layout.item_usage, v, false);

                    ImageView icon = (ImageView) item.findViewById(R.id.icon);
                    icon.setImageResource(BradalinFileIconCache.getIconForMount(mount));

                    TextView device = (TextView) item.findViewById(R.id.device);
                    device.setText(mount.name);

                    // The cast to float before dividing keeps integer division from truncating to
                    // 0. The result is then truncated: 999 used of 1000 total gives 99.9 and shows
                    // 99.
                    int usedPercent = (int) ((float) mount.spaceUsed / mount.spaceTotal * 100.0f);

                    TextView percent = (TextView) item.findViewById(R.id.percent);
                    percent.setText(getContext().getResources().getString(R.string.usage_fmt_perc, usedPercent));

                    final TextView absolute = (TextView) item.findViewById(R.id.space_absolute);
                    // Starts hidden, with the ratio text filled in now, so the click listener only
                    // has to toggle its visibility.
                    absolute.setVisibility(View.GONE);
                    absolute.setText(getContext().getResources().getString(R.string.usage_fmt_ratio,
                            SizeFormatter.formatMB(mount.spaceUsed), SizeFormatter.formatMB(mount.spaceTotal)));

                    item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Expander.toggle(absolute, getContext().getResources().getInteger(R.integer.animation_trans_short));
                        }
                    });

                    ProgressBar usage = (ProgressBar) item.findViewById(R.id.usage);
                    // A max of 100 matches the scale of usedPercent, so the bar shows the same
                    // truncated percentage as the text.
                    usage.setMax(100);
                    usage.setProgress(usedPercent);
                    usage.setIndeterminate(false);

                    v.addView(item);
                }
            }
        }

        return v;
    }
}
