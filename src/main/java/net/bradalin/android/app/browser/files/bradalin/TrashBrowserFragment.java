/*
 * Browses the trash. onCreate installs TrashFileSelection and a BradalinFileOps instance. A click
 * only toggles the item's selection while selection mode is active and is otherwise ignored, so no
 * file is opened from here. The options menu is replaced by the trash menu.
 */
package net.bradalin.android.app.browser.files.bradalin;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Menu;
import android.view.MenuInflater;

import net.bradalin.android.app.browser.dialogs.SortDialogFragment;
import net.bradalin.android.app.browser.files.FileBrowserFragment;
import net.bradalin.android.app.files.FilesProvider;
import net.bradalin.android.foundation.util.BradalinActivity;
import net.bradalin.app.R;

public class TrashBrowserFragment extends FileBrowserFragment implements BradalinActivity.BackHandler, SortDialogFragment.SortDialogCallbacks {
    private final static String TAG = TrashBrowserFragment.class.getName();

    @Override
    public void onFileClick(FilesProvider.FFile item) {
        // Outside selection mode, and for a null item, the click does nothing at all; the base
        // onFileClick is never called.
        if (item != null && listSelection != null && listSelection.isStarted()) {
            if (listSelection.isSelected(item)) {
                listSelection.deselect(item);
            } else {
                listSelection.select(item);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These are set after super.onCreate, so they replace whatever the base class set up.
        listSelection = new TrashFileSelection(this);
        ops = new BradalinFileOps(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.trash_browser_menu, menu);
    }
}
