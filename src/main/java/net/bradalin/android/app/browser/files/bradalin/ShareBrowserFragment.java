/*
 * Lists files and hands directory clicks to the hosting activity's mount-list callback instead of
 * opening them in place. Each row gets a share button that opens an internal share dialog for that
 * row's mount. fixButtons shows the button only on mount roots when no selection is active.
 * onCreate nulls listSelection and ops after the base setup, turning off selection and file
 * operations. The options menu is replaced by the share browser menu, whose sort item opens a sort
 * dialog seeded with the current order.
 */
package net.bradalin.android.app.browser.files.bradalin;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import net.bradalin.android.app.browser.dialogs.ShareInternalDialogFragment;
import net.bradalin.android.app.browser.dialogs.SortDialogFragment;
import net.bradalin.android.app.browser.files.FileBrowserFragment;
import net.bradalin.android.app.browser.files.FileListViewHolder;
import net.bradalin.android.app.browser.files.FileViewHolder;
import net.bradalin.android.app.browser.mounts.BaseMountListFragment;
import net.bradalin.android.app.files.FilesProvider;
import net.bradalin.android.foundation.util.BradalinActivity;
import net.bradalin.app.R;

public class ShareBrowserFragment extends FileBrowserFragment implements BradalinActivity.BackHandler, SortDialogFragment.SortDialogCallbacks {
    private final static String TAG = ShareBrowserFragment.class.getName();

    /**
     * Assigned in onCreate only when the activity implements the interface; otherwise it stays
     * null.
     */
    protected BaseMountListFragment.OnMountListItemClicked onMountListItemClicked;

    @Override
    public void onFileClick(FilesProvider.FFile item) {
        if (item.isDir) {
            // A directory goes to the activity as a child provider of the current one. Any other
            // file falls back to the base click handling.
            onMountListItemClicked.browse(current.provider.child(item), null, null);
        } else {
            super.onFileClick(item);
        }
    }

    protected class ShareListViewHolder extends FileListViewHolder {
        public ShareListViewHolder(View itemView) {
            super(ShareBrowserFragment.this, itemView);

            // The listener reads the holder's item when clicked, not when the holder is built, so
            // it follows whatever row the holder currently shows.
            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final ShareInternalDialogFragment f = ShareInternalDialogFragment.create(item.mountId);
                    f.show(getFragmentManager(), ShareInternalDialogFragment.TAG);
                }
            });
            // The button starts invisible; fixButtons decides its visibility for each bound row.
            share.setImageResource(R.drawable.ic_action_rename);
            share.setVisibility(View.INVISIBLE);
        }

        @Override
        protected void fixButtons() {
            super.fixButtons();
            // toggle share button; only shown on mount roots outside selection mode
            if (listSelection != null && listSelection.isStarted()) {
                share.setVisibility(View.INVISIBLE);
            } else {
                if (item.isMountRoot) {
                    share.setVisibility(View.VISIBLE);
                } else {
                    share.setVisibility(View.INVISIBLE);
                }
            }
        }

        @Override
        protected void fixIcon() {
            // The icon comes from the app's small-icon source for this item instead of the base
            // class's icon.
            icon.setImageBitmap(frag.app().icons().getSmall(item));
        }
    }

    @Override
    protected FileViewHolder createListItemHolder(FileBrowserFragment f, ViewGroup parent, LayoutInflater inflater) {
        // Passing parent with attachToRoot false gives the row its layout params without adding it
        // to the parent.
        return new ShareListViewHolder(
                inflater.inflate(R.layout.item_file_list, parent, false));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These fields are nulled after super.onCreate, turning off selection mode and file
        // operations here. fixButtons relies on the null check for listSelection.
        listSelection = null;
        ops = null;

        if (getActivity() instanceof BaseMountListFragment.OnMountListItemClicked) {
            onMountListItemClicked = (BaseMountListFragment.OnMountListItemClicked) getActivity();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        int id = item.getItemId();

        if (id == R.id.menu_sort) {
            // The dialog starts from the sorter's current attribute and direction and reports back
            // to this fragment.
            final SortDialogFragment sf = SortDialogFragment.create(sorter.attribute(), sorter.dir(), this);
            sf.show(getFragmentManager(), SortDialogFragment.TAG);
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.share_browser_menu, menu);
    }
}
