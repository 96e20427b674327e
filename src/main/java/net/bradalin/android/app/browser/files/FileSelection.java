/*
 * Tracks which files are selected while the browser's contextual mode runs. onStart and onStop
 * flip the started flag, turn list swipes off and back on in list mode, and redraw the title bar
 * and every item. select, deselect and clear change the set, redraw the affected rows and refresh
 * the title bar through onSelectionChanged. start and stop only ask the hosting activity to enter
 * or leave the mode.
 */
package net.bradalin.android.app.browser.files;

import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import net.bradalin.android.app.Preferences;
import net.bradalin.android.app.browser.BrowserActivity;
import net.bradalin.android.app.files.FilesProvider;

public abstract class FileSelection<F extends FileBrowserFragment> implements BrowserActivity.ContextualMode {
    private static final String TAG = FileSelection.class.getName();
    protected F frag;
    /**
     * Selecting a file twice keeps one entry, and membership follows FFile's equals and hashCode.
     */
    protected Set<FilesProvider.FFile> selection;

    boolean started;
    Toolbar contextbar;
    public FileSelection(F frag) {
        this.frag = frag;
        this.selection = new HashSet<>();
    }

    public boolean isStarted() {
        return started;
    }

    @Override
    public void onStart(MenuInflater menuInflater, Menu menu, Toolbar contextbar) {
        this.started = true;
        this.contextbar = contextbar;
        if (frag.mode.equals(Preferences.VIEW_MODE_LIST)) {
            // Swiping is turned off so that drags don't slide rows while items are being picked.
            frag.listGestureHandler.stop();
        }
        frag.updateTitlebar();
        // Every row is redrawn so its icon becomes a check or uncheck mark.
        frag.itemsChanged();
    }

    @Override
    public void onStop() {
        this.started = false;
        // Clearing here means the next selection always starts empty.
        this.selection.clear();
        this.contextbar = null;
        if (frag.mode.equals(Preferences.VIEW_MODE_LIST)) {
            frag.listGestureHandler.start();
        }
        frag.updateTitlebar();
        frag.itemsChanged();
    }

    public boolean isSelected(FilesProvider.FFile file) {
        return selection.contains(file);
    }

    public Set<FilesProvider.FFile> getSelection() {
        // This is a copy, so callers can change the result without touching the selection.
        return new HashSet<FilesProvider.FFile>(selection);
    }

    public void select(Collection<FilesProvider.FFile> selection) {
        this.selection.addAll(selection);
        frag.itemsChanged();
        onSelectionChanged();
    }

    public void clear() {
        this.selection.clear();
        frag.itemsChanged();
        onSelectionChanged();
    }

    public void select(FilesProvider.FFile file) {
        this.selection.add(file);
        // Only this file's row changes, so only it is redrawn.
        frag.itemChanged(file);
        onSelectionChanged();
    }

    public void deselect(FilesProvider.FFile file) {
        this.selection.remove(file);
        frag.itemChanged(file);
        onSelectionChanged();
    }

    public void start() {
        BrowserActivity activity = (BrowserActivity) frag.getActivity();
        // A detached fragment has no activity, and then nothing happens.
        if (activity != null) {
            activity.startContextualMode(this);
        }
    }

    public void stop() {
        BrowserActivity activity = (BrowserActivity) frag.getActivity();
        if (activity != null) {
            activity.stopContextualMode(this);
        }
    }

    public void onSelectionChanged() {
        frag.updateTitlebar();
    }
}
