/*
 * A browser for picking a target folder. It replaces the options menu with the selector menu. Its
 * create-folder item opens a dialog that calls back into onCreateFolderDialogOk, which creates the
 * folder in the shown location through the BradalinFileOps built in onCreate. Between onStart and
 * onStop it listens for change broadcasts and relists the folder when a change touches the shown
 * mount and path.
 */
package net.bradalin.android.app.browser.files.bradalin;

import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import net.bradalin.android.app.browser.dialogs.CreateFolderDialogFragment;
import net.bradalin.android.app.browser.files.FileBrowserFragment;
import net.bradalin.android.foundation.util.ChangeMonitor;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.app.R;

public class BradalinSelectorFragment extends FileBrowserFragment implements CreateFolderDialogFragment.CreateFolderDialogCallbacks {
    private final static String TAG = BradalinSelectorFragment.class.getName();

    private BroadcastReceiver changeReceiver;

    protected BradalinFileOps ops;

    @Override
    public void onStart() {
        super.onStart();
        // A change counts when its mount id matches and the shown path starts with the parent of
        // the changed path. This is a plain string prefix test, so subfolders of that parent are
        // relisted too.
        changeReceiver = ChangeMonitor.subscribeChanges(getActivity(), new ChangeMonitor.ChangeCallback() {
            @Override
            public void onChange(String mountId, String path) {
                String parentPath = PathUtils.parent(path);

                // The null checks cover a change that arrives before any listing exists.
                if (current != null &&
                        current.here != null &&
                        current.here.mountId.equals(mountId) &&
                        current.here.path.startsWith(parentPath)) {

                    listFiles();
                }
            }
        });
    }

    @Override
    public void onStop() {
        // The receiver exists only if onStart subscribed; the check avoids unsubscribing null.
        if (changeReceiver != null) {
            ChangeMonitor.unsubscribe(getActivity(), changeReceiver);
        }
        super.onStop();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ops = new BradalinFileOps(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops any items already in the menu, so only the selector menu's entries
        // remain.
        menu.clear();
        inflater.inflate(R.menu.selector_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        int id = item.getItemId();

        if (id == R.id.menu_create_folder) {
            // The dialog starts with an empty name and reports back to this fragment through
            // CreateFolderDialogCallbacks.
            final CreateFolderDialogFragment sf = CreateFolderDialogFragment.create("", this);
            sf.show(getFragmentManager(), CreateFolderDialogFragment.TAG);
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreateFolderDialogOk(String name) {
        // The new folder goes into current.here, the folder shown when the dialog was confirmed.
        ops.createFolder(current.here, name);
    }

    /**
     * Cancelling needs no action; nothing was changed before the dialog closed.
     */
    @Override
    public void onCreateFolderDialogCancel() {
    }

    /**
     * Narrows the return type, so callers get BradalinFileOps without a cast.
     */
    @Override
    public BradalinFileOps getOps() {
        return ops;
    }
}
