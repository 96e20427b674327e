/*
 * Drives the contextual multi-selection mode for the offline browser, adding the offline selection
 * menu when selection starts and handling delete, select all and deselect all.
 */
package net.bradalin.android.app.browser.files.offline;

import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import net.bradalin.android.app.browser.files.FileSelection;
import net.bradalin.app.R;

public class OfflineFileSelection extends FileSelection<OfflineBrowserFragment> {
    @SuppressWarnings("unused")
    private static final String TAG = OfflineFileSelection.class.getName();

    public OfflineFileSelection(OfflineBrowserFragment frag) {
        super(frag);
    }

    @Override
    public boolean onContextualItemClicked(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_delete) {
            // The whole selection goes through the ops in one call, and stop then ends selection
            // mode.
            frag.getOps().delete(getSelection());

            stop();
        } else if (id == R.id.menu_select_all) {
            // Selects every file in the current listing.
            select(frag.current().files);
        } else if (id == R.id.menu_deselect_all) {
            clear();
        } else {
            // Unrecognised ids return false, leaving them unhandled by this selection.
            return false;
        }

        return true;
    }

    @Override
    public void onStart(MenuInflater inflater, Menu menu, Toolbar contextbar) {
        // super.onStart runs first, so the offline items are inflated into the menu after the base
        // setup.
        super.onStart(inflater, menu, contextbar);

        inflater.inflate(R.menu.offline_selection_menu, menu);
    }
}
