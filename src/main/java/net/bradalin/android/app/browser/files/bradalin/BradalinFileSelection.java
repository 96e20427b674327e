/*
 * Runs the selection bar that the file list shows while files are picked. onStart hides the
 * fragment's own actions, inflates the selection menu and keeps its items in fields.
 * onSelectionChanged shows or hides those items from the selection size and each file's permission
 * flags. onContextualItemClicked passes the chosen action to the fragment, its ops object or a
 * selector activity. onStop shows the fragment's actions again.
 */
package net.bradalin.android.app.browser.files.bradalin;

import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Set;

import net.bradalin.android.app.browser.SelectorActivity;
import net.bradalin.android.app.browser.files.FileSelection;
import net.bradalin.android.app.files.FilesProvider;
import net.bradalin.app.R;

/**
 * Contextual action mode for the Bradalin file list: picks menu entries by selection size and
 * per-file permissions, and runs the chosen action on the current selection.
 */
public class BradalinFileSelection extends FileSelection<BradalinBrowserFragment> {
    private final static String TAG = BradalinFileSelection.class.getName();

    /**
     * Menu item references are assigned only in onStart and toggled in onSelectionChanged, so they
     * stay null until onStart has inflated the menu.
     */
    MenuItem renameItem;

    MenuItem downloadItem;
    MenuItem copyItem;
    MenuItem moveItem;
    MenuItem deleteItem;
    MenuItem copyOfflineItem;
    MenuItem receiveItem;
    MenuItem shareItem;

    public BradalinFileSelection(BradalinBrowserFragment frag) {
        super(frag);
    }

    @Override
    public void onStart(MenuInflater inflater, Menu menu, Toolbar contextbar) {
        super.onStart(inflater, menu, contextbar);

        // The fragment's own actions stay hidden while the selection bar is up; onStop calls
        // showActions to bring them back.
        frag.hideActions();

        inflater.inflate(R.menu.files_selection_menu, menu);

        renameItem = menu.findItem(R.id.menu_rename);

        downloadItem = menu.findItem(R.id.menu_download);
        copyItem = menu.findItem(R.id.menu_copy);
        moveItem = menu.findItem(R.id.menu_move);
        deleteItem = menu.findItem(R.id.menu_delete);
        copyOfflineItem = menu.findItem(R.id.menu_copy_offline);

        receiveItem = menu.findItem(R.id.menu_receive);

        shareItem = menu.findItem(R.id.menu_share);
    }

    @Override
    public void onStop() {
        frag.showActions();
        super.onStop();
    }

    /**
     * For exactly one file the title carries that file's name. Any other size, including 0, takes
     * the plural branch, where the count is both the quantity and the format argument: with 3
     * files Android picks the plural form for 3 and inserts 3.
     */
    private String getCopyTitle() {
        if (selection.size() == 1) {
            return frag.getResources().getString(R.string.copy_title_1, selection.iterator().next().name);
        } else {
            return frag.getResources().getQuantityString(R.plurals.copy_title_M, selection.size(), selection.size());
        }
    }

    /**
     * Builds the move title by the same rule as getCopyTitle, with the move strings.
     */
    private String getMoveTitle() {
        if (selection.size() == 1) {
            return frag.getResources().getString(R.string.move_title_1, selection.iterator().next().name);
        } else {
            return frag.getResources().getQuantityString(R.plurals.move_title_M, selection.size(), selection.size());
        }
    }

    @Override
    public boolean onContextualItemClicked(MenuItem item) {
        // This local hides the field of the same name; every branch below works on this set.
        final Set<FilesProvider.FFile> selection = getSelection();

        int id = item.getItemId();

        // Each action branch skips its work on an empty selection but still calls stop(), so the
        // bar closes either way.
        if (id == R.id.menu_download) {
            if (!selection.isEmpty()) {
                frag.download(selection);
            }
            stop();
        } else if (id == R.id.menu_copy) {
            if (!selection.isEmpty()) {
                frag.app().setSelectedFiles(selection);
                // The files travel through the app object rather than the intent; the request
                // codes tell the copy and move results apart.
                SelectorActivity.startForResult(frag, BradalinBrowserFragment.REQ_COPY, R.string.copy_btn_copy, R.string.copy_btn_cancel, getCopyTitle());
            }
            stop();
        } else if (id == R.id.menu_move) {
            if (!selection.isEmpty()) {
                frag.app().setSelectedFiles(selection);
                SelectorActivity.startForResult(frag, BradalinBrowserFragment.REQ_MOVE, R.string.move_btn_move, R.string.move_btn_cancel, getMoveTitle());
            }
            stop();
        } else if (id == R.id.menu_delete) {
            if (!selection.isEmpty()) {
                frag.getOps().delete(selection);
            }
            stop();
        } else if (id == R.id.menu_rename) {
            if (!selection.isEmpty()) {
                // Rename, receive and share act only on the first element of the set.
                // onSelectionChanged shows these items only when exactly one file is selected.
                frag.openRenameDialog(selection.iterator().next());
            }
            stop();
        } else if (id == R.id.menu_copy_offline) {
            if (!selection.isEmpty()) {
                frag.getOps().markOffline(selection);
            }
            stop();
        } else if (id == R.id.menu_select_all) {
            // Select-all and deselect-all change the selection without calling stop(), so the bar
            // stays open.
            select(frag.current().files);
        } else if (id == R.id.menu_deselect_all) {
            clear();
        } else if (id == R.id.menu_receive) {
            if (!selection.isEmpty()) {
                frag.openShareReceiverDialog(selection.iterator().next());
            }
            stop();
        } else if (id == R.id.menu_share) {
            if (!selection.isEmpty()) {
                frag.openShareLinkDialog(selection.iterator().next());
            }
            stop();
        } else {
            // Unknown ids return false, which leaves the click for other handlers.
            return false;
        }

        return true;
    }

    @Override
    public void onSelectionChanged() {
        super.onSelectionChanged();

        // firstItem stays null on an empty selection. Each `size() == 1 && firstItem...` test
        // below checks the size first and short-circuits, so firstItem is read only when one file
        // is selected.
        FilesProvider.FFile firstItem = null;

        if (!selection.isEmpty()) {
            firstItem = selection.iterator().next();
        }

        // The flag starts true, so an empty selection counts as writeable; the isEmpty checks
        // still hide the items. With two files where one has permWrite false, move and delete are
        // hidden and copy stays visible.
        boolean allWriteable = true;

        for (FilesProvider.FFile file : selection) {
            allWriteable = allWriteable && file.permWrite;
        }

        downloadItem.setVisible(!selection.isEmpty());
        copyItem.setVisible(!selection.isEmpty());
        moveItem.setVisible(!selection.isEmpty() && allWriteable);
        deleteItem.setVisible(!selection.isEmpty() && allWriteable);
        copyOfflineItem.setVisible(!selection.isEmpty());

        renameItem.setVisible(selection.size() == 1 && firstItem.permWrite);

        // Share needs a single file with link or mount permission. Receive additionally needs that
        // file to be a directory with permReceive.
        shareItem.setVisible(selection.size() == 1 && (firstItem.permLink || firstItem.permMount));

        receiveItem.setVisible(selection.size() == 1 && firstItem.isDir && firstItem.permReceive);
    }
}
