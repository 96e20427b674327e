/*
 * Runs selection mode for the trash list. It adds the trash selection menu after the base setup.
 * Undelete collects the selection as deleted-file entries, passes them to recoverTrash and closes
 * the mode. Select-all and deselect-all only change the selection.
 */
package net.bradalin.android.app.browser.files.bradalin;

import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashSet;
import java.util.Set;

import net.bradalin.android.app.browser.files.FileSelection;
import net.bradalin.android.app.files.DeletedFilesProvider;
import net.bradalin.android.app.files.FilesProvider;
import net.bradalin.app.R;

public class TrashFileSelection extends FileSelection<TrashBrowserFragment> {
    private final static String TAG = TrashFileSelection.class.getName();

    public TrashFileSelection(TrashBrowserFragment frag) {
        super(frag);
    }

    @Override
    public boolean onContextualItemClicked(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_undelete) {
            // Copies the selection into a new set typed as FFileDeleted, the type recoverTrash
            // takes.
            Set<DeletedFilesProvider.FFileDeleted> trashed = new HashSet<>();

            for (FilesProvider.FFile f : getSelection()) {
                // The cast requires every selected file to be an FFileDeleted; any other type
                // throws ClassCastException here.
                trashed.add((DeletedFilesProvider.FFileDeleted) f);
            }

            frag.getOps().recoverTrash(trashed);
            stop();
        } else if (id == R.id.menu_select_all) {
            // Selects every file of the current listing and leaves the mode open.
            select(frag.current().files);
        } else if (id == R.id.menu_deselect_all) {
            clear();
        } else {
            // Ids not handled here return false, so other handlers can take them.
            return false;
        }

        return true;
    }

    @Override
    public void onStart(MenuInflater inflater, Menu menu, Toolbar contextbar) {
        super.onStart(inflater, menu, contextbar);

        inflater.inflate(R.menu.trash_selection_menu, menu);
    }

}
