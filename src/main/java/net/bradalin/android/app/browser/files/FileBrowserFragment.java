/*
 * Shows one folder of a file provider as a list or a two-column grid, with folder navigation,
 * sorting, multi-selection and in-place updates to single entries. `current` holds the folder on
 * screen and its files, and `history` is a stack of the folders left behind, so back and home can
 * return to them. Every listing goes through `ListFilesTask`, whose success path hands the loaded
 * data to `setCurrent`. `setCurrent` fills in the file list, sorts it, applies the saved view
 * mode, refreshes the title bar and tells the adapter to redraw. `onSaveInstanceState` parks file
 * lists in `FilesCache`, and `onCreate` reads them back, so the two must use the same key, which
 * is `here.toString()`.
 */
package net.bradalin.android.app.browser.files;

import android.content.BroadcastReceiver;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.Preferences;
import net.bradalin.android.app.browser.BaseBrowserActivity;
import net.bradalin.android.app.browser.dialogs.SortDialogFragment;
import net.bradalin.android.app.files.FilesProvider;
import net.bradalin.android.app.files.Sorter;
import net.bradalin.android.app.util.EmptySign;
import net.bradalin.android.app.util.TransitionTarget;
import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.android.foundation.ui.FrameItemDecoration;
import net.bradalin.android.foundation.util.ApiErrors;
import net.bradalin.android.foundation.util.ChangeMonitor;
import net.bradalin.android.foundation.util.BradalinActivity;
import net.bradalin.android.foundation.util.BradalinContextTask;
import net.bradalin.android.foundation.util.BradalinFragment;
import net.bradalin.android.timeago.TimeAgo;
import net.bradalin.app.R;

public abstract class FileBrowserFragment extends BradalinFragment<BradalinApp> implements
        BradalinActivity.BackHandler,
        SortDialogFragment.SortDialogCallbacks,
        ChangeMonitor.MountRemovedCallback,
        TransitionTarget {
    /**
     * Also serves as the prefix for the saved-state and argument keys below, so they cannot clash
     * with keys from other classes.
     */
    private static final String TAG = FileBrowserFragment.class.getName();

    protected static final String STATE_PROVIDERS = TAG + ".STATE_PROVIDERS";
    protected static final String STATE_PROVIDER = TAG + ".STATE_PROVIDER";

    public static final String ARG_PROVIDER = TAG + ".ARG_PROVIDER";
    public static final String ARG_FILE = TAG + ".ARG_FILE";

    protected RecyclerView listView;
    protected FrameItemDecoration frameItemDecoration;
    protected View frame;
    /**
     * Holds one of the `Preferences` view-mode strings; `onCreate` starts it at list mode before
     * any saved value is loaded.
     */
    protected String mode;
    protected static final int TYPE_LIST = 0;
    protected static final int TYPE_GRID = 1;
    protected EmptySign emptySign;

    /**
     * Folders left behind, newest on top: `list` pushes onto it, back pops one entry and the home
     * button pops all of them.
     */
    protected Stack<FilesProvider.FilesData> history;
    protected FilesProvider.FilesData current;
    protected FileListAdapter adapter;
    protected Sorter sorter;
    protected TimeAgo timeAgo;
    protected FileSelection listSelection;
    protected FileListGestureHandler listGestureHandler;
    protected BroadcastReceiver mountRemovedReceiver;
    /**
     * File name to scroll to once the next listing succeeds; it is cleared after that first
     * attempt.
     */
    protected String fileToShow;
    protected FileOps ops;

    OnFileOpenCallback onFileOpenCallback;

    /**
     * While selection mode is on, a tap toggles the item in or out of the selection. Otherwise a
     * tap on a folder opens it, and a tap on a file goes to the callback along with the whole
     * current list.
     */
    public void onFileClick(FilesProvider.FFile item) {
        if (item != null) {
            if (listSelection != null && listSelection.isStarted()) {
                if (listSelection.isSelected(item)) {
                    listSelection.deselect(item);
                } else {
                    listSelection.select(item);
                }
            } else {
                if (item.isDir) {
                    list(item);
                } else if (onFileOpenCallback != null && current != null) {
                    onFileOpenCallback.onFileOpen(current.files, item);
                }
            }
        }
    }

    /**
     * Returns true whenever there is an item and a selection helper, so the long press is
     * consumed. It starts selection with this item only when selection is not already running.
     */
    public boolean onFileLongClick(FilesProvider.FFile item) {
        if (item != null && listSelection != null) {
            if (!listSelection.isStarted()) {
                listSelection.start();
                listSelection.select(item);
            }
            return true;
        } else {
            return false;
        }
    }

    public FileOps getOps() {
        return ops;
    }

    protected int itemPosition(FilesProvider.FFile file) {
        return pathPosition(file.path);
    }

    /**
     * Compares paths with `equals` and returns the index of the first match, or -1 if no entry has
     * that path.
     */
    protected int pathPosition(String path) {
        int i = 0;

        for (FilesProvider.FFile f : current.files) {
            if (f.path.equals(path)) {
                return i;
            }
            i++;
        }

        return -1;
    }

    /**
     * `findViewHolderForAdapterPosition` returns null for rows that are not laid out, so only
     * visible rows get their icons refreshed. Off-screen rows rebind later.
     */
    protected void itemsChanged() {
        for (int i = 0; i < current.files.size(); i++) {
            FileViewHolder holder = (FileViewHolder)listView.findViewHolderForAdapterPosition(i);

            if (holder != null) {
                holder.fixIcon();
            }
        }
    }

    /**
     * Refreshes only the icon of an existing row, without a full rebind; the call is skipped if
     * the path is not listed.
     */
    protected void itemChanged(String path) {
        int p = pathPosition(path);

        if (p < 0) {
            return;
        }

        FileViewHolder holder = (FileViewHolder)listView.findViewHolderForAdapterPosition(p);

        if (holder != null) {
            holder.fixIcon();
        }
    }

    /**
     * The match is found with `equals`, and the listed entry is updated in place from the new
     * data. The row is then found again by path.
     */
    protected void itemChanged(FilesProvider.FFile file) {
        for (FilesProvider.FFile f : current.files) {
            if (f.equals(file)) {
                f.copy(file);

                itemChanged(file.path);

                return;
            }
        }
    }

    /**
     * Keeps the list sorted by putting the new file before the first entry the sorter ranks above
     * it. For example, inserting b into [a, c, d]: compare(b, a) is not negative so p becomes 1,
     * then compare(b, c) is negative so b goes in at 1. An entry equal to an existing one is
     * ignored.
     */
    protected void itemInserted(FilesProvider.FFile file) {
        int p = 0;

        for (FilesProvider.FFile f : current.files) {
            if (f.equals(file)) {
                return;
            }

            if (sorter.compare(file, f) < 0) {
                break;
            }

            p++;
        }

        current.files.add(p, file);
        // The empty sign is updated before the adapter is notified, so the first file added to an
        // empty folder also hides the placeholder.
        checkIfEmpty();
        adapter.notifyItemInserted(p);
    }

    /**
     * Paths that are not listed are ignored. Removing the last entry brings up the empty sign.
     */
    protected void itemRemoved(String path) {
        int p = pathPosition(path);

        if (p < 0) {
            return;
        }

        current.files.remove(p);
        checkIfEmpty();
        adapter.notifyItemRemoved(p);
    }

    /**
     * The folder being left is pushed first, so back can return to it. The child `FilesData`
     * starts without files, and `listFiles` then loads them.
     */
    protected void list(FilesProvider.FFile f) {
        history.push(current);
        setCurrent(new FilesProvider.FilesData(current.provider.child(f)));
        listFiles();
    }

    private void updateForListViewMode() {
        if (listView == null) {
            // Not initialized yet.
            return;
        }

        // List mode uses a linear layout with no frame decoration. Swipe-style gestures are turned
        // on only when selection is not active.
        if (mode.equals(Preferences.VIEW_MODE_LIST)) {
            listView.setLayoutManager(new LinearLayoutManager(getActivity()));
            listView.removeItemDecoration(frameItemDecoration);

            if (listSelection == null || !listSelection.isStarted()) {
                listGestureHandler.start();
            }

        } else {
            // Gallery mode uses a vertical two-column grid with the framed border decoration, and
            // it always turns gestures off.
            listView.setLayoutManager(new GridLayoutManager(getActivity(), 2, OrientationHelper.VERTICAL, false));
            listView.addItemDecoration(frameItemDecoration);

            listGestureHandler.stop();
        }
    }

    /**
     * Ignores a value equal to the current mode and any string that is neither list nor gallery. A
     * real change is saved per location id, and then the menu and the layout are rebuilt.
     */
    private void setViewMode(String mode) {
        if (this.mode.equals(mode) ||
                (!mode.equals(Preferences.VIEW_MODE_LIST) && !mode.equals(Preferences.VIEW_MODE_GALLERY))) {
            return;
        }

        this.mode = mode;
        app().prefs().setViewMode(current.location.id, mode);

        getActivity().invalidateOptionsMenu();
        updateForListViewMode();
    }

    /**
     * The menu item offers the other mode: in list mode it shows the tile title and icon, and in
     * gallery mode the list ones.
     */
    private void updateViewModeMenuItem(Menu menu) {
        MenuItem i = menu.findItem(R.id.menu_viewmode);

        if (i != null) {
            if (mode.equals(Preferences.VIEW_MODE_LIST)) {
                i.setTitle(R.string.menu_viewmode_tile);
                i.setIcon(R.drawable.ic_bar_view_tile);
            } else {
                i.setTitle(R.string.menu_viewmode_list);
                i.setIcon(R.drawable.ic_bar_view_list);
            }
        }
    }

    private void toggleViewMode() {
        if (mode.equals(Preferences.VIEW_MODE_LIST)) {
            setViewMode(Preferences.VIEW_MODE_GALLERY);
        } else {
            setViewMode(Preferences.VIEW_MODE_LIST);
        }
    }

    /**
     * Any view type other than `TYPE_LIST` or `TYPE_GRID` falls back to a list row. Subclasses can
     * override the two factory methods below to use their own holders.
     */
    protected FileViewHolder createFileViewHolder(FileBrowserFragment f,
                                                  int viewType,
                                                  ViewGroup parent,
                                                  LayoutInflater inflater) {
        FileViewHolder holder;


        switch (viewType) {
            case TYPE_LIST:
                holder = createListItemHolder(f, parent, inflater);
                break;
            case TYPE_GRID:
                holder = createGridItemHolder(f, parent, inflater);
                break;
            default:
                holder = createListItemHolder(f, parent, inflater);
                break;
        }

        return holder;
    }

    protected FileViewHolder createListItemHolder(FileBrowserFragment f, ViewGroup parent,
                                                  LayoutInflater inflater) {
        return new FileListViewHolder(f, inflater.inflate(R.layout.item_file_list, parent, false));
    }

    protected FileViewHolder createGridItemHolder(FileBrowserFragment f, ViewGroup parent,
                                                  LayoutInflater inflater) {
        return new FileGridViewHolder(f, inflater.inflate(R.layout.item_file_grid, parent, false));
    }

    /**
     * Does nothing while the fragment is detached.
     */
    public void updateTitlebar() {
        if (getActivity() == null) {
            return;
        }

        // During selection the home icon is hidden and the title shows the selection count in
        // plural form. For example, 3 selected items picks the plural string with the number 3.
        if (listSelection != null && listSelection.isStarted()) {
            home.setVisibility(View.GONE);
            title.setText(getResources().getQuantityString(R.plurals.selection_items, listSelection.getSelection().size(), listSelection.getSelection().size()));
        } else {
            home.setVisibility(View.VISIBLE);
            home.setImageResource(current.location.icon);

            if (current.here != null) {
                // A folder whose name is empty shows the location's name instead.
                if (current.here.name.length() == 0) {
                    title.setText(current.location.name);
                } else {
                    title.setText(current.here.name);
                }
            }
        }
    }

    /**
     * The empty image and text come from the current location.
     */
    protected void checkIfEmpty() {
        if (current.files.size() == 0) {
            emptySign.show(current.location.emptyImageId, current.location.emptyTextId);
        } else {
            emptySign.hide();
        }
    }

    /**
     * The order matters. The files must be set before they are sorted, and the sorter depends on
     * the location, so it is rebuilt for every new folder. The view mode is read per location,
     * with the current mode as the default.
     */
    protected void setCurrent(FilesProvider.FilesData data) {
        current = data;

        if (current.here != null) {
            // When there is no file list, the cached list for this folder is used, or an empty
            // list if the cache has none. This lets the cached rows show while a fresh listing
            // loads.
            if (current.files == null) {
                current.files = FilesProvider.FilesCache.getInstance().get(current.here.toString());

                if (current.files == null) {
                    current.files = new ArrayList<FilesProvider.FFile>();
                }
            }

            checkIfEmpty();
        } else {
            emptySign.hide();
        }

        String sortDesc = app().prefs().getFileComparatorDescription(data.location.id);
        sorter = current.provider.sorter(sortDesc);

        current.files = sorter.sort(current.files);
        adapter.notifyDataSetChanged();

        setViewMode(app().prefs().getViewMode(current.location.id, mode));
        updateTitlebar();

        // An over-quota location gets the stronger warning, and the almost-over-quota warning is
        // shown only when that one does not apply.
        if (current.location.overQuota) {
            snack(getResources().getString(R.string.warning_over_quota));
        } else if (current.location.almostOverQuota) {
            snack(getResources().getString(R.string.warning_almost_over_quota));
        }
    }

    /**
     * Sorts the existing list again and redraws everything, without loading anything.
     */
    protected void setSorter(Sorter sorter) {
        this.sorter = sorter;
        current.files = sorter.sort(current.files);
        adapter.notifyDataSetChanged();
    }

    /**
     * Starts a listing through the task registry only while the fragment is attached to an
     * activity.
     */
    public void listFiles() {
        if (getActivity() == null) {
            return;
        }

        tasks.add(new ListFilesTask(this)).execute();
    }

    /**
     * A folder counts as loaded once `here` is known, and until then its file list can be missing.
     */
    protected boolean isLoaded() {
        return current != null && current.here != null;
    }

    /**
     * Registers this fragment as the back handler and, when the activity implements it, as the
     * file-open callback. It also takes over the activity toolbar's navigation button and
     * subscribes to mount-removal events. A loaded folder is shown again at once, and then a fresh
     * listing is always started.
     */
    @Override
    public void onStart() {
        super.onStart();

        final BradalinActivity<BradalinApp> activity = (BradalinActivity<BradalinApp>)getActivity();
        activity.setBackHandler(this);

        if (activity instanceof OnFileOpenCallback) {
            onFileOpenCallback = (OnFileOpenCallback)activity;
        }

        if (isLoaded()) {
            setCurrent(current);
        }

        final BaseBrowserActivity baseActivity = (BaseBrowserActivity)activity;

        baseActivity.getToolbar().setNavigationIcon(R.drawable.ic_bar_home);
        baseActivity.getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toolbar's navigation button leaves the browser fragment through the fragment
                // back stack, not through the folder history.
                baseActivity.getFragmentManager().popBackStack();
            }
        });

        mountRemovedReceiver = ChangeMonitor.subscribeMountRemoved(activity, this);

        listFiles();
    }

    /**
     * Undoes `onStart` in the same parts: it unsubscribes the receiver, clears the back handler
     * and clears the toolbar navigation icon and listener.
     */
    @Override
    public void onStop() {
        BradalinActivity<BradalinApp> activity = (BradalinActivity<BradalinApp>)getActivity();

        if (mountRemovedReceiver != null) {
            ChangeMonitor.unsubscribe(activity, mountRemovedReceiver);
            mountRemovedReceiver = null;
        }

        activity.setBackHandler(null);

        BaseBrowserActivity baseActivity = (BaseBrowserActivity)activity;

        baseActivity.getToolbar().setNavigationIcon(null);
        baseActivity.getToolbar().setNavigationOnClickListener(null);

        super.onStop();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        updateViewModeMenuItem(menu);
    }

    /**
     * Stores the chosen attribute and direction per location. The description returned by that
     * call is then used to build and apply the new sorter.
     */
    @Override
    public void onSortDialogOk(String attr, int dir) {
        String desc = app().prefs().setFileComparatorDescription(current.location.id, attr, dir);
        setSorter(current.provider.sorter(desc));
    }

    @Override
    public void onSortDialogCancel() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_viewmode) {
            toggleViewMode();
        } else if (item.getItemId() == R.id.menu_sort) {
            // The dialog opens with the active sorter's attribute and direction already chosen.
            SortDialogFragment sf = SortDialogFragment.create(sorter.attribute(), sorter.dir(), this);
            sf.show(getFragmentManager(), SortDialogFragment.TAG);
        } else if (item.getItemId() == R.id.menu_select) {
            listSelection.start();
        } else if (item.getItemId() == R.id.menu_select_all) {
            // Starts selection mode and then adds every file in the current folder to the
            // selection.
            listSelection.start();
            listSelection.select(current.files);
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mode = Preferences.VIEW_MODE_LIST;
        timeAgo = new TimeAgo(getActivity());

        // Turns a gap of 2 density-independent pixels into pixels for the grid border, cutting off
        // any fraction. For example, a density of 2.75 gives 5.5, which becomes 5 px.
        int pxGap = (int)(2 * Resources.getSystem().getDisplayMetrics().density);
        frameItemDecoration = new FrameItemDecoration(getActivity(), R.drawable.item_grid_border, pxGap);
        sorter = Sorter.DEFAULT_SORTER;
        adapter = new FileListAdapter();

        if (savedInstanceState != null) {
            // A restored history is accepted only if it really is a `Stack`, and otherwise a new
            // empty stack is used.
            Serializable s = savedInstanceState.getSerializable(STATE_PROVIDERS);

            if (s instanceof Stack) {
                history = (Stack<FilesProvider.FilesData>)savedInstanceState.getSerializable(STATE_PROVIDERS);
            }

            current = (FilesProvider.FilesData)savedInstanceState.getSerializable(STATE_PROVIDER);
        }

        if (history == null) {
            history = new Stack<>();
        }

        // With nothing restored, the starting folder comes from the provider argument, and its
        // files are loaded later. A restored folder gets its file list back from `FilesCache`, or
        // an empty list.
        if (current == null) {
            current = new FilesProvider.FilesData((FilesProvider)getArguments().getSerializable(ARG_PROVIDER));
        } else if (current.here != null) {
            current.files = FilesProvider.FilesCache.getInstance().get(current.here.toString());

            if (current.files == null) {
                current.files = new ArrayList<FilesProvider.FFile>();
            }
        }

        // `getArguments()` must be non-null here and in `onCreateView`; the provider argument
        // above is read from it too.
        fileToShow = getArguments().getString(ARG_FILE);

        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Each folder in the history has its file list parked in `FilesCache` under
        // `here.toString()`, the key `onCreate` and `setCurrent` read it back with.
        for (FilesProvider.FilesData d : history) {
            FilesProvider.FilesCache.getInstance().put(d.here.toString(), d.files);
        }

        outState.putSerializable(STATE_PROVIDERS, history);

        // The current folder is saved only when it has been loaded, so `onCreate` builds a new one
        // from the arguments otherwise.
        if (current != null && current.here != null) {
            FilesProvider.FilesCache.getInstance().put(current.here.toString(), current.files);
            outState.putSerializable(STATE_PROVIDER, current);
        }
    }

    protected TextView title;
    protected ImageButton home;
    protected Toolbar titlebar;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle args = getArguments();

        final View v = inflater.inflate(R.layout.frag_file_list, container, false);

        listView = (RecyclerView)v.findViewById(R.id.filelist);
        frame = v.findViewById(R.id.frame);
        // The gesture handler must exist before `updateForListViewMode`, which starts or stops it
        // depending on the mode.
        listGestureHandler = new FileListGestureHandler(this);
        updateForListViewMode();
        listView.setAdapter(adapter);

        emptySign = new EmptySign(v);

        titlebar = (Toolbar)v.findViewById(R.id.titlebar);
        titlebar.setNavigationIcon(null);

        home = (ImageButton)v.findViewById(R.id.home);
        // Transition names let the location icon and title carry over visually from the screen
        // that opened this fragment. The optional icon and title arguments fill them in before the
        // folder has loaded.
        home.setTransitionName(TRANSITION_ICON);

        if (args.containsKey(ARG_ICON)) {
            home.setImageResource(args.getInt(ARG_ICON));
        }

        title = (TextView)v.findViewById(R.id.title);
        title.setTransitionName(TRANSITION_TEXT);

        if (args.containsKey(ARG_TITLE)) {
            title.setText(args.getCharSequence(ARG_TITLE));
        }

        // The home button pops the whole history and returns to the oldest entry, the root of this
        // browse. When the history is empty it does nothing.
        home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FilesProvider.FilesData p = null;

                while (!history.isEmpty()) {
                    p = history.pop();
                }

                if (p != null) {
                    setCurrent(p);
                    listFiles();
                }
            }
        });

        return v;
    }

    /**
     * Goes back one folder and returns true. With an empty history it returns false, so the
     * activity handles back itself.
     */
    @Override
    public boolean onBackPressed() {
        if (history.empty()) {
            return false;
        } else {
            setCurrent(history.pop());
            listFiles();

            return true;
        }
    }

    public void snack(String msg) {
        app().snack(frame, msg, Snackbar.LENGTH_LONG);
    }

    public void snack(String msg, ABradalinApp.SnackAction action) {
        app().snack(frame, msg, Snackbar.LENGTH_LONG, action);
    }

    public FilesProvider.FilesData current() {
        return current;
    }

    public FileListAdapter adapter() {
        return adapter;
    }

    /**
     * Hook that subclasses can override; it runs after every listing that succeeds.
     */
    protected void onFilesListed() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * A removed mount may affect the listed folder, so it is listed again.
     */
    @Override
    public void onMountRemoved(String path) {
        listFiles();
    }

    /**
     * Loads the current folder from its provider. The progress indicator is shown only when there
     * are no files, cached or listed, to display meanwhile.
     */
    private static class ListFilesTask extends BradalinContextTask<FileBrowserFragment, Void, FilesProvider.FilesData> {
        public ListFilesTask(FileBrowserFragment parent) {
            super(parent, (BradalinActivity<BradalinApp>)parent.getActivity());
            showProgress = parent.current.files == null || parent.current.files.isEmpty();
        }

        @Override
        protected FilesProvider.FilesData doWork(Void... params) throws Exception {
            FileBrowserFragment parent = this.contextEx();
            return parent.current.provider.get(parent.app);
        }

        @Override
        protected void onSuccess(FilesProvider.FilesData result) {
            FileBrowserFragment parent = this.contextEx();
            parent.setCurrent(result);

            // After the data has been applied, scrolls to the first file whose name matches the
            // requested one. The request is cleared whether or not a match was found.
            if (parent.fileToShow != null) {
                int p = 0;

                for (FilesProvider.FFile f : result.files) {
                    if (f.name.equals(parent.fileToShow)) {
                        parent.listView.smoothScrollToPosition(p);

                        break;
                    }

                    p++;
                }

                parent.fileToShow = null;
            }

            parent.onFilesListed();
        }

        @Override
        protected void onError(Exception err) {
            FileBrowserFragment parent = this.contextEx();

            Log.w(TAG, "Failed to list files from " + parent.current.provider, err);

            // An unauthorized error starts sign-in and shows no message. A network error shows
            // only the network message, and leaves the empty sign alone.
            if (ApiErrors.cause(err) == ApiErrors.UNAUTHORIZED) {
                parent.app().authRequestAsync(parent.getActivity());
            } else {
                int msg;

                switch (ApiErrors.cause(err)) {
                    case ApiErrors.IO:
                        msg = R.string.error_network_failed;
                        break;
                    default:
                        msg = R.string.files_list_error;

                        // Other errors show the location's error image, with no text, when a
                        // loaded folder has no files, and otherwise hide the placeholder.
                        if (parent.current.here != null && parent.current.files.size() == 0) {
                            parent.emptySign.show(parent.current.location.errorImageId, 0);
                        } else {
                            parent.emptySign.hide();
                        }
                        break;
                }

                parent.app().toast(parent.getActivity(), msg);
            }
        }
    }

    public interface OnFileOpenCallback {
        void onFileOpen(List<FilesProvider.FFile> files, FilesProvider.FFile file);
    }

    /**
     * Reads rows straight from `current.files`, so any change to that list must be followed by a
     * matching notify call, as the item methods above do.
     */
    public class FileListAdapter extends RecyclerView.Adapter<FileViewHolder> {
        @Override
        public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            return createFileViewHolder(FileBrowserFragment.this, viewType, parent, inflater);
        }

        @Override
        public void onBindViewHolder(FileViewHolder holder, int position) {
            holder.item = current.files.get(position);
            holder.bind();
        }

        @Override
        public int getItemCount() {
            return current.files.size();
        }

        @Override
        public long getItemId(int i) {
            // The id is derived from the file's `hashCode`.
            return current.files.get(i).hashCode();
        }

        @Override
        public void onViewAttachedToWindow(FileViewHolder holder) {
            super.onViewAttachedToWindow(holder);

            holder.fixButtons();
            holder.fixIcon();
        }

        @Override
        public int getItemViewType(int i) {
            return mode.equals(Preferences.VIEW_MODE_LIST) ?
                TYPE_LIST :
                TYPE_GRID;
        }
    }
}
