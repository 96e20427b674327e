/*
 * Browses the offline copies of files, reusing the generic file browser but installing
 * offline-specific file operations and a selection mode in onCreate. Its list and grid row holders
 * wire per-item delete actions to those operations. Each delete removes the cache entry and then
 * lists the files again. While the fragment is started, it listens for change broadcasts on the
 * offline mount and re-lists on each one. The grid holder hides its action button while a
 * multi-selection is in progress, so bulk actions go through the contextual bar instead.
 */
package net.bradalin.android.app.browser.files.offline;

import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import net.bradalin.android.app.browser.dialogs.SortDialogFragment;
import net.bradalin.android.app.browser.files.FileBrowserFragment;
import net.bradalin.android.app.browser.files.FileGridViewHolder;
import net.bradalin.android.app.browser.files.FileViewHolder;
import net.bradalin.android.app.browser.files.SlidingFileListViewHolder;
import net.bradalin.android.app.files.OfflineFilesProvider;
import net.bradalin.android.foundation.util.ChangeMonitor;
import net.bradalin.android.foundation.util.BradalinActivity;
import net.bradalin.app.R;

public class OfflineBrowserFragment extends FileBrowserFragment implements BradalinActivity.BackHandler, SortDialogFragment.SortDialogCallbacks {
    private static final String TAG = OfflineBrowserFragment.class.getName();

    /**
     * Receiver returned by subscribeChanges in onStart and handed back to unsubscribe in onStop;
     * it stays null until the first onStart.
     */
    private BroadcastReceiver changeReceiver;

    @Override
    protected FileViewHolder createListItemHolder(FileBrowserFragment frag, ViewGroup parent, LayoutInflater inflater) {
        return new OfflineFileListViewHolder(inflater.inflate(R.layout.item_file_list, parent, false));
    }

    @Override
    protected FileViewHolder createGridItemHolder(FileBrowserFragment frag, ViewGroup parent, LayoutInflater inflater) {
        return new OfflineFileGridViewHolder(inflater.inflate(R.layout.item_file_grid, parent, false));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These base-class fields are assigned after super.onCreate, so the row holders and the
        // contextual menu below act through the offline variants.
        ops = new OfflineFileOps(this);
        listSelection = new OfflineFileSelection(this);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Subscribes at the mount root "/", so a change anywhere under the offline mount triggers
        // a full listFiles.
        changeReceiver = ChangeMonitor.subscribeChanges(getActivity(), OfflineFilesProvider.OFFLINE_MOUNT_ID, "/", new ChangeMonitor.ChangeCallback() {
            @Override
            public void onChange(String mount, String path) {
                listFiles();
            }
        });
    }

    @Override
    public void onStop() {
        // The null check covers an onStop that was not preceded by a subscription.
        if (changeReceiver != null) {
            ChangeMonitor.unsubscribe(getActivity(), changeReceiver);
        }

        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        // Clearing first drops any items already in the menu, so only the offline browser menu is
        // shown.
        menu.clear();
        inflater.inflate(R.menu.offline_browser_menu, menu);
    }

    protected class OfflineFileGridViewHolder extends FileGridViewHolder {
        protected PopupMenu actionsMenu;

        public OfflineFileGridViewHolder(View itemView) {
            super(OfflineBrowserFragment.this, itemView);

            // The per-item action button is made visible here, and fixButtons later toggles it
            // according to the selection state.
            actions.setVisibility(View.VISIBLE);
            actions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionsMenu.show();
                }
            });

            // The popup is anchored to the actions button; the click listener above only reads
            // actionsMenu on a click, and by then it has been assigned here.
            actionsMenu = new PopupMenu(OfflineBrowserFragment.this.getActivity(), actions);
            actionsMenu.inflate(R.menu.offline_grid_actions_menu);

            actionsMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    boolean handled = false;

                    // Only menu_delete is handled; any other id returns false.
                    if (menuItem.getItemId() == R.id.menu_delete) {
                        // item is whatever file the holder is bound to at click time, so a
                        // recycled row deletes its current file.
                        ops.delete(item);
                        handled = true;
                    }

                    return handled;
                }
            });
        }

        @Override
        public void fixButtons() {
            // listSelection can be null before onCreate; while a selection is started, the
            // per-item menu is hidden.
            if (listSelection != null && listSelection.isStarted()) {
                actions.setVisibility(View.GONE);
            } else {
                actions.setVisibility(View.VISIBLE);
            }
        }
    }

    protected class OfflineFileListViewHolder extends SlidingFileListViewHolder {
        public OfflineFileListViewHolder(View itemView) {
            super(OfflineBrowserFragment.this, itemView);

            // ldel and rdel do the same thing; slideNeutral first returns the slid row to rest
            // before the delete re-lists the files.
            ldel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    slideNeutral();
                    getOps().delete(item);
                }
            });

            rdel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    slideNeutral();
                    getOps().delete(item);
                }
            });

            ldel.setVisibility(View.VISIBLE);
            rdel.setVisibility(View.VISIBLE);
        }

        @Override
        protected void fixButtons() {
            // The base buttons are fixed first; then both delete buttons are enabled only if the
            // item has write permission.
            super.fixButtons();

            ldel.setEnabled(item.permWrite);
            rdel.setEnabled(item.permWrite);
        }
    }
}
