/*
 * Lets the user browse the mounts and pick the location shown in the file list, then returns it to
 * the caller. A footer with OK and Cancel buttons is added; OK returns the list fragment's
 * current().here under ARG_SELECTED with RESULT_OK, while Cancel, the close icon, or pressing OK
 * on a screen with no file list returns RESULT_CANCELED. OK is disabled while the mount list is
 * showing and enabled once a location is being browsed. Callers start it through startForResult,
 * which passes the button labels and the title.
 */
package net.bradalin.android.app.browser;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import net.bradalin.android.app.browser.files.FileBrowserFragment;
import net.bradalin.android.app.browser.files.bradalin.BradalinSelectorFragment;
import net.bradalin.android.app.browser.mounts.BaseMountListFragment;
import net.bradalin.android.app.browser.mounts.MountListFragment;
import net.bradalin.android.app.files.FilesProvider;
import net.bradalin.android.app.files.FilesProvider.FFile;
import net.bradalin.app.R;

public class SelectorActivity extends BaseBrowserActivity {

    private static final String TAG = SelectorActivity.class.getName();
    public static final String ARG_OK_ID = TAG + ".ARG_OK_ID";
    public static final String ARG_CANCEL_ID = TAG + ".ARG_CANCEL_ID";
    public static final String ARG_TITLE = TAG + ".ARG_TITLE";
    public static final String ARG_SELECTED = TAG + ".ARG_SELECTED";
    protected Button ok;
    protected Button cancel;

    /**
     * Finishing right after setResult delivers the chosen file to the caller.
     */
    protected void onSelect(FFile file) {
        Intent result = new Intent();
        result.putExtra(ARG_SELECTED, file);
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    protected void onCancel() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewGroup footer = (ViewGroup) findViewById(R.id.footer);
        // Inflated with attachToRoot false and then added by hand, so the footer receives the
        // inflated layout as its child.
        final View buttons = getLayoutInflater().inflate(R.layout.frag_footer_buttons, footer, false);
        footer.addView(buttons);

        ok = (Button) buttons.findViewById(R.id.btn_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = getFragmentManager().findFragmentById(R.id.list);
                // The list container holds either a file list or the mount list; with the mount
                // list showing, OK acts like Cancel.
                if (fragment != null && fragment instanceof FileBrowserFragment) {
                    FFile file = ((FileBrowserFragment) fragment).current().here;
                    onSelect(file);
                } else {
                    onCancel();
                }
            }
        });
        // Button labels are string resource ids from the intent, with btn_ok and btn_cancel as
        // defaults when the extras are missing.
        ok.setText(getIntent().getIntExtra(ARG_OK_ID, R.string.btn_ok));

        cancel = (Button) buttons.findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel();
            }
        });
        cancel.setText(getIntent().getIntExtra(ARG_CANCEL_ID, R.string.btn_cancel));

        footer.setVisibility(View.VISIBLE);

        toolbar.setNavigationIcon(R.drawable.ic_bar_close);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel();
            }
        });
        // The title is null if the caller passed none.
        toolbar.setTitle(getIntent().getStringExtra(ARG_TITLE));
    }

    @Override
    public void mounts() {
        super.mounts();

        // A mount itself cannot be returned, so OK is disabled until a location is browsed.
        ok.setEnabled(false);
    }

    @Override
    public void browse(FilesProvider provider, String fileToScroll, ImageView icon, TextView title) {
        super.browse(provider, fileToScroll, icon, title);

        // Re-enabled whenever a file list is shown.
        ok.setEnabled(true);
    }

    @Override
    protected BaseMountListFragment getMountListFragment() {
        return new MountListFragment();
    }

    @Override
    protected FileBrowserFragment getFileListFragment() {
        return new BradalinSelectorFragment();
    }

    @Override
    public void onBackPressed() {
        // Finishes once back has emptied the back stack.
        super.onBackPressed();

        if (getFragmentManager().getBackStackEntryCount() == 0) {
            finish();
        }
    }

    public static void startForResult(Fragment frag, int requestCode,
                                      int okId, int cancelId, String title) {
        // Does nothing when the fragment is not attached to an activity; otherwise the result
        // returns to the fragment's onActivityResult under requestCode.
        if (frag.getActivity() != null) {
            Intent intent = new Intent(frag.getActivity(), SelectorActivity.class);
            intent.putExtra(ARG_OK_ID, okId);
            intent.putExtra(ARG_CANCEL_ID, cancelId);
            intent.putExtra(ARG_TITLE, title);
            frag.startActivityForResult(intent, requestCode);
        }
    }
}
