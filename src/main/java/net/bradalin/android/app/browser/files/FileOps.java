/*
 * Base set of file operations for a browser fragment. Every operation here throws
 * IllegalArgumentException with "Operation not supported.", so a call does work only where a
 * subclass overrides it. app() and tasks() give such overrides the fragment's application object
 * and task manager.
 */
package net.bradalin.android.app.browser.files;

import java.util.Set;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.files.DeletedFilesProvider;
import net.bradalin.android.app.files.FilesProvider;
import net.bradalin.android.foundation.util.TaskManager;

public class FileOps {
    private static final String TAG = FileOps.class.getName();

    /**
     * The fragment whose app and task manager back app() and tasks().
     */
    protected FileBrowserFragment frag;

    public BradalinApp app() {
        return frag.app();
    }

    public TaskManager tasks() {
        return frag.tasks();
    }

    public FileOps(FileBrowserFragment frag) {
        super();
        this.frag = frag;
    }

    /**
     * In this class every operation, this one included, fails with IllegalArgumentException, so a
     * caller holding a plain FileOps must expect it.
     */
    public void markOffline(Set<FilesProvider.FFile> files) {
        throw new IllegalArgumentException("Operation not supported.");
    }

    public void copy(Set<FilesProvider.FFile> src, FilesProvider.FFile dst, String resolution) {
        throw new IllegalArgumentException("Operation not supported.");
    }

    public void move(Set<FilesProvider.FFile> src, FilesProvider.FFile dst, String resolution) {
        throw new IllegalArgumentException("Operation not supported.");
    }

    public void delete(Set<FilesProvider.FFile> src) {
        throw new IllegalArgumentException("Operation not supported.");
    }

    public void rename(FilesProvider.FFile src, String newName) {
        throw new IllegalArgumentException("Operation not supported.");
    }

    public void toggleBookmark() {
        throw new IllegalArgumentException("Operation not supported.");
    }

    public void recoverLastVersion(FilesProvider.FFile versionsFile) {
        throw new IllegalArgumentException("Operation not supported.");
    }

    public void recoverTrash(DeletedFilesProvider.FFileDeleted item) {
        throw new IllegalArgumentException("Operation not supported.");
    }

    /**
     * recoverTrash and delete each take either a single item or a set, and both forms throw here.
     */
    public void recoverTrash(Set<DeletedFilesProvider.FFileDeleted> trashItems) {
        throw new IllegalArgumentException("Operation not supported.");
    }

    public void delete(FilesProvider.FFile item) {
        throw new IllegalArgumentException("Operation not supported.");
    }

    public void createFolder(FilesProvider.FFile curDir, String newFolderName) {
        throw new IllegalArgumentException("Operation not supported.");
    }
}
