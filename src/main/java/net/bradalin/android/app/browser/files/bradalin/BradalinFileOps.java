/*
 * Runs file-browser actions against the server API: offline marking, copy, move, bulk and single
 * delete, rename, bookmark toggling, undo of a single delete, trash recovery and folder creation.
 * Each public override returns early without an activity, then registers a task in tasks() and
 * executes it, handing over its input either through constructor fields or as execute parameters.
 * Copy, move and bulk delete only build mount-id/path lists and submit one server job, so success
 * means the job started; the other tasks act directly and then reload or patch the fragment's
 * listing. The single-delete snack can offer an undo that calls back into recoverLastVersion
 * through the fragment's ops, and copy or move conflicts hand the selection to a conflict dialog.
 */
package net.bradalin.android.app.browser.files.bradalin;

import android.accounts.Account;
import android.content.ContentResolver;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.bradalin.android.app.browser.dialogs.ConflictDialogFragment;
import net.bradalin.android.app.browser.files.FileBrowserFragment;
import net.bradalin.android.app.browser.files.FileOps;
import net.bradalin.android.app.files.DeletedFilesProvider;
import net.bradalin.android.app.files.FilesProvider.FFile;
import net.bradalin.android.app.saf.DocumentCache;
import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.android.foundation.util.ChangeMonitor;
import net.bradalin.android.foundation.util.IBradalinActivity;
import net.bradalin.android.foundation.util.BradalinContextTask;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.api.http.errors.HttpException;
import net.bradalin.api.rest.v2.RFiles;
import net.bradalin.api.rest.v2.data.Bookmarks;
import net.bradalin.api.rest.v2.data.Files;
import net.bradalin.api.rest.v2.data.Jobs;
import net.bradalin.api.rest.v2.data.Mounts;

/**
 * Bradalin-backed FileOps: each operation runs as a BradalinContextTask registered in tasks(), so the
 * network call happens in doWork and the UI is touched only from onSuccess/onError through
 * contextEx().
 */
public class BradalinFileOps extends FileOps {
    /**
     * The class's fully qualified name, shared by every nested task as its log tag.
     */
    private static final String TAG = BradalinFileOps.class.getName();

    /**
     * Reduces a browser entry to the mount id and path that job requests take; copy, move and bulk
     * delete build their sources with it, dropping name, size and permission data.
     */
    private static Jobs.JobMountPath file2JobMountPath(FFile f) {
        Jobs.JobMountPath mp = new Jobs.JobMountPath();
        mp.mountId = f.mountId;
        mp.path = f.path;
        return mp;
    }

    public BradalinFileOps(FileBrowserFragment frag) {
        super(frag);
    }

    @Override
    public void markOffline(Set<FFile> files) {
        // Every entry point bails out when the fragment is detached, because each task constructor
        // casts getActivity() to IBradalinActivity and would otherwise get null.
        if (frag.getActivity() == null)
            return;
        // The set given to execute arrives in doWork as params[0].
        tasks().add(new MarkOfflineTask(frag)).execute(files);
    }

    /**
     * Records files in the DocumentCache as offline entries, expanding folders through server
     * listings, then asks the sync framework to run so the cache can be filled.
     */
    protected static class MarkOfflineTask extends BradalinContextTask<FileBrowserFragment, Set<FFile>, Boolean> {
        public MarkOfflineTask(FileBrowserFragment frag) {
            super(frag, (IBradalinActivity) frag.getActivity());
        }

        /**
         * A plain file becomes one offline entry carrying its size, mtime and mime; a failure
         * there is only logged, so the walk goes on with the next file. A folder is listed on the
         * server and each child is recursed into; a listing failure propagates and fails the whole
         * task. Example: folder /a holding x and subfolder b adds x, then lists b and adds b's
         * files.
         */
        protected void markOffline(FileBrowserFragment frag, FFile f) throws Exception {
            DocumentCache docCache = DocumentCache.getInstance(frag.app());

            if (!f.isDir) {
                try {
                    docCache.addOfflineEntry(f.mountId, f.path, f.size, f.mtime, f.mime);
                } catch (Exception e) {
                    Log.w(TAG, "Failed to make file available offline.");
                }
            } else {
                Files rv = frag.app().api().mounts().mount(f.mountId).files().list(f.path);
                for (Files.File sf : rv.files) {
                    // Each child is built from the server entry with the folder's path as parent,
                    // and inherits the folder's write, link, receive and mount flags instead of
                    // getting its own.
                    markOffline(frag, FFile.fromFilesFile(f.mountId, f.path, sf, f.permWrite, f.permLink, f.permReceive, f.permMount));
                }
            }
        }

        @SafeVarargs
        @Override
        protected final Boolean doWork(Set<FFile>... params) throws Exception {
            // The whole set is walked in one background call; the Boolean result is always true
            // and onSuccess never reads it.
            FileBrowserFragment frag = contextEx();
            for (FFile f : params[0]) {
                markOffline(frag, f);
            }
            return true;
        }

        @Override
        protected void onSuccess(Boolean result) {
            FileBrowserFragment frag = contextEx();

            // The same configured authority is used both for the immediate sync request and for
            // the automatic-sync switch below.
            String authority = frag.app().getResources().getString(net.bradalin.app.R.string.net_bradalin_app_config_saf_authority);
            Bundle b = new Bundle();
            // MANUAL and EXPEDITED ask the sync framework to run this sync right away and ahead of
            // queued ones rather than waiting for a scheduled run.
            b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            b.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            ContentResolver.requestSync(frag.app().getAccount(), authority, b);

            // The first successful run turns on automatic sync for the account and records that in
            // prefs, so later runs skip this step while the flag stays set.
            if (!frag.app().prefs().getOfflineUsed()) {
                Account a = frag.app().getAccount();
                ContentResolver.setSyncAutomatically(a, authority, true);
                frag.app().prefs().setOfflineUsed(true);
            }

            frag.snack(frag.getResources().getString(net.bradalin.app.R.string.files_copy_offline_started));
        }

        @Override
        protected void onError(Exception err) {
            // Entries already added to the cache before the failure stay there; nothing here
            // removes them.
            Log.w(TAG, "Failed to mark files offline.", err);
            FileBrowserFragment frag = contextEx();
            frag.app().toast(frag.getActivity(), net.bradalin.app.R.string.files_copy_offline_failed);
        }
    }

    @Override
    public void copy(Set<FFile> files, FFile dst, String resolution) {
        if (frag.getActivity() == null)
            return;
        // Inputs travel in the constructor, so execute takes no parameters.
        tasks().add(new CopyFilesJobTask(frag, files, dst, resolution)).execute();
    }

    /**
     * Keeps its inputs in fields; onError reads files and dst from them when it reopens the
     * conflict dialog.
     */
    protected static class CopyFilesJobTask extends BradalinContextTask<FileBrowserFragment, Void, Boolean> {
        Set<FFile> files;
        FFile dst;
        /**
         * Forwarded unchanged to the copy job; this class never sets or inspects it.
         */
        String resolution;

        public CopyFilesJobTask(FileBrowserFragment frag, Set<FFile> files, FFile dst, String resolution) {
            super(frag, (IBradalinActivity) frag.getActivity());
            this.files = files;
            this.dst = dst;
            this.resolution = resolution;
        }

        @Override
        protected Boolean doWork(Void... params) throws Exception {
            // Each source maps to a pair whose target is dst's mount and dst.path joined with the
            // source's own name, e.g. /docs/a.txt copied into /backup gives /backup/a.txt.
            List<Jobs.JobMountPathPair> cp = new ArrayList<Jobs.JobMountPathPair>(files.size());
            for (FFile f : files) {
                Jobs.JobMountPathPair p = new Jobs.JobMountPathPair();
                p.src = file2JobMountPath(f);
                p.dst = new Jobs.JobMountPath();
                p.dst.mountId = dst.mountId;
                p.dst.path = PathUtils.join(dst.path, f.name);
                cp.add(p);
            }
            // All pairs go out in one request; once it returns, the task reports that copying
            // started, and the listing is not reloaded here.
            contextEx().app().api().jobs().files().copy(cp, resolution);
            return true;
        }

        @Override
        protected void onSuccess(Boolean result) {
            FileBrowserFragment frag = contextEx();
            frag.snack(frag.getResources().getString(net.bradalin.app.R.string.files_copy_started));
        }

        @Override
        protected void onError(Exception err) {
            FileBrowserFragment frag = contextEx();
            // On a name conflict the selection is stashed in the app and the conflict dialog is
            // shown for a copy, so the user can retry with a resolution. NoContent is treated as
            // "nothing to copy" and gets its own message.
            if (err instanceof HttpException.Conflict) {
                // The selection is stored on the app object, so it outlives this task and the
                // fragment's current state.
                frag.app().setSelectedFiles(files);
                ConflictDialogFragment sf = ConflictDialogFragment.create(frag, ConflictDialogFragment.OP_COPY, dst);
                sf.show(frag.getFragmentManager(), ConflictDialogFragment.TAG);
            } else if (err instanceof HttpException.NoContent) {
                frag.app().toast(frag.getActivity(), net.bradalin.app.R.string.files_copy_none);
            } else {
                Log.w(TAG, "Failed to start copy job.", err);
                frag.app().toast(frag.getActivity(), net.bradalin.app.R.string.files_copy_failed);
            }
        }
    }

    @Override
    public void move(Set<FFile> files, FFile dst, String resolution) {
        if (frag.getActivity() == null)
            return;
        tasks().add(new MoveFilesJobTask(frag, files, dst, resolution)).execute();
    }

    /**
     * Mirrors CopyFilesJobTask, differing only in the job endpoint, the messages and the operation
     * passed to the conflict dialog.
     */
    protected static class MoveFilesJobTask extends BradalinContextTask<FileBrowserFragment, Void, Boolean> {
        Set<FFile> files;
        FFile dst;
        String resolution;

        public MoveFilesJobTask(FileBrowserFragment frag, Set<FFile> files, FFile dst,
                String resolution) {
            super(frag, (IBradalinActivity) frag.getActivity());
            this.files = files;
            this.dst = dst;
            this.resolution = resolution;
        }

        @Override
        protected Boolean doWork(Void... params) throws Exception {
            // Target paths are built exactly as for copy: dst's mount plus dst.path joined with
            // each source name.
            List<Jobs.JobMountPathPair> mv = new ArrayList<Jobs.JobMountPathPair>(files.size());
            for (FFile f : files) {
                Jobs.JobMountPathPair p = new Jobs.JobMountPathPair();
                p.src = file2JobMountPath(f);
                p.dst = new Jobs.JobMountPath();
                p.dst.mountId = dst.mountId;
                p.dst.path = PathUtils.join(dst.path, f.name);
                mv.add(p);
            }
            // Returning means the move job was submitted; onSuccess only shows a snack and does
            // not reload the listing.
            contextEx().app().api().jobs().files().move(mv, resolution);
            return true;
        }

        @Override
        protected void onSuccess(Boolean result) {
            FileBrowserFragment frag = contextEx();
            frag.snack(frag.getResources().getString(net.bradalin.app.R.string.files_move_started));
        }

        @Override
        protected void onError(Exception err) {
            FileBrowserFragment frag = contextEx();
            if (err instanceof HttpException.Conflict) {
                frag.app().setSelectedFiles(files);
                // The conflict dialog is told that a move, not a copy, hit the conflict.
                ConflictDialogFragment sf = ConflictDialogFragment.create(frag, ConflictDialogFragment.OP_MOVE, dst);
                sf.show(frag.getFragmentManager(), ConflictDialogFragment.TAG);
            } else if (err instanceof HttpException.NoContent) {
                frag.app().toast(frag.getActivity(), net.bradalin.app.R.string.files_move_none);
            } else {
                Log.w(TAG, "Failed to start move job.", err);
                frag.app().toast(frag.getActivity(), net.bradalin.app.R.string.files_move_failed);
            }
        }
    }

    @Override
    public void delete(Set<FFile> files) {
        if (frag.getActivity() == null)
            return;
        tasks().add(new DeleteFilesJobTask(frag)).execute(files);
    }

    /**
     * Sends only the mount-id/path of each entry as one removal job; unlike copy and move there is
     * no conflict or empty-result branch, so every failure gets the same toast.
     */
    protected static class DeleteFilesJobTask extends
            BradalinContextTask<FileBrowserFragment, Set<FFile>, Boolean> {
        public DeleteFilesJobTask(FileBrowserFragment frag) {
            super(frag, (IBradalinActivity) frag.getActivity());
        }

        @SafeVarargs
        @Override
        protected final Boolean doWork(Set<FFile>... params) throws Exception {
            List<Jobs.JobMountPath> list = new ArrayList<Jobs.JobMountPath>();
            for (FFile f : params[0]) {
                list.add(file2JobMountPath(f));
            }
            // An empty set still sends a request, with an empty list.
            contextEx().app().api().jobs().files().remove(list);
            return true;
        }

        @Override
        protected void onSuccess(Boolean result) {
            FileBrowserFragment frag = contextEx();
            frag.snack(frag.getResources().getString(net.bradalin.app.R.string.files_delete_started));
        }

        @Override
        protected void onError(Exception err) {
            Log.w(TAG, "Failed to start delete job.", err);
            FileBrowserFragment frag = contextEx();
            frag.app().toast(frag.getActivity(), net.bradalin.app.R.string.files_delete_failed);
        }
    }

    @Override
    public void rename(FFile file, String newName) {
        if (frag.getActivity() == null)
            return;
        tasks().add(new RenameTask(frag, file)).execute(newName);
    }

    /**
     * The target file is held in a field and the new name arrives as params[0]; the rename is
     * addressed by the file's current path on its mount.
     */
    protected static class RenameTask extends BradalinContextTask<FileBrowserFragment, String, Boolean> {
        FFile f;

        public RenameTask(FileBrowserFragment frag, FFile f) {
            super(frag, (IBradalinActivity) frag.getActivity());
            this.f = f;
        }

        @Override
        protected Boolean doWork(String... params) throws Exception {
            contextEx().app().api().mounts().mount(f.mountId).files().rename(f.path, params[0]);
            return true;
        }

        @Override
        protected void onSuccess(Boolean result) {
            FileBrowserFragment frag = contextEx();
            frag.snack(frag.getResources().getString(net.bradalin.app.R.string.files_rename_done));
            // Reloads the listing so the entry appears under its new name.
            frag.listFiles();
        }

        @Override
        protected void onError(Exception err) {
            Log.w(TAG, "Failed to rename file.", err);
            FileBrowserFragment frag = contextEx();
            frag.app().toast(frag.getActivity(), net.bradalin.app.R.string.files_rename_failed);
        }
    }

    @Override
    public void toggleBookmark() {
        if (frag.getActivity() == null)
            return;
        tasks().add(new ToggleBookmarkTask(frag)).execute();
    }

    /**
     * Toggles the bookmark on the folder being shown, returning the bookmark name after a create
     * and an empty string after a delete; onSuccess uses that to update local state.
     */
    protected static class ToggleBookmarkTask
            extends BradalinContextTask<FileBrowserFragment, Void, String> {
        public ToggleBookmarkTask(FileBrowserFragment frag) {
            super(frag, (IBradalinActivity) frag.getActivity());
        }

        @Override
        protected String doWork(Void... params) throws Exception {
            String name;
            FileBrowserFragment frag = contextEx();
            // A null bookmarkName means not bookmarked, so a bookmark is created with the folder's
            // own name; otherwise it is deleted by mount id and path.
            if (frag.current().here.bookmarkName == null) {
                Bookmarks.Bookmark b = new Bookmarks.Bookmark();
                b.mountId = frag.current().here.mountId;
                b.name = frag.current().here.name;
                b.path = frag.current().here.path;
                frag.app().api().self().bookmarks().create(b);
                name = b.name;
            } else {
                frag.app().api().self().bookmarks().delete(
                        frag.current().here.mountId, frag.current().here.path);
                // onSuccess tells the outcomes apart by length alone, so a create whose folder
                // name is empty also takes the removal branch.
                name = "";
            }
            return name;
        }

        @Override
        protected void onSuccess(String result) {
            FileBrowserFragment frag = contextEx();
            if (result.length() > 0) {
                // Local bookmark state changes only after the server call succeeded, and the title
                // bar is redrawn to match.
                frag.current().here.bookmarkName = result;
                frag.snack(frag.getResources().getString(net.bradalin.app.R.string.bookmark_create_done));
            } else {
                frag.current().here.bookmarkName = null;
                frag.snack(frag.getResources().getString(net.bradalin.app.R.string.bookmark_remove_done));
            }
            frag.updateTitlebar();
        }

        @Override
        protected void onError(Exception err) {
            Log.w(TAG, "Failed to create bookmark.", err);
            FileBrowserFragment frag = contextEx();
            frag.app().toast(frag.getActivity(), net.bradalin.app.R.string.bookmark_toggle_fail);
        }
    }

    @Override
    public void recoverLastVersion(FFile f) {
        if (frag.getActivity() == null)
            return;
        tasks().add(new RecoverLastVersionTask(frag)).execute(f);
    }

    protected static class RecoverLastVersionTask
            extends BradalinContextTask<FileBrowserFragment, FFile, String> {
        public RecoverLastVersionTask(FileBrowserFragment frag) {
            super(frag, (IBradalinActivity) frag.getActivity());
        }

        /**
         * Restores the version with the greatest modified time. With no versions, null is returned
         * without a server call, which the task reports through onError as a failed undo.
         */
        @Override
        protected String doWork(FFile... params) throws Exception {
            FFile f = params[0];
            RFiles.RFilesVersions fv = contextEx().app().api().mounts().mount(
                f.mountId).files().versions();
            Files.Versions vs = fv.get(f.path);
            Files.Version v = null;
            for (Files.Version vv : vs.versions) {
                if (v == null || vv.modified > v.modified) {
                    v = vv;
                }
            }
            // Example: versions modified at 100, 250 and 180 give the 250 one; the strict
            // comparison keeps the first of equal times. recover's returned string reaches
            // onSuccess as newPath, which it does not use.
            return v != null ? fv.recover(f.path, v.id) : null;
        }

        @Override
        protected void onSuccess(String newPath) {
            FileBrowserFragment frag = contextEx();
            frag.snack(frag.getResources().getString(net.bradalin.app.R.string.delete_single_undo_done));
            // Reloads so the restored file shows up again.
            frag.listFiles();
        }

        @Override
        protected void onError(Exception err) {
            Log.w(TAG, "Failed to undelete.", err);
            FileBrowserFragment frag = contextEx();
            frag.app().toast(frag.getActivity(), net.bradalin.app.R.string.delete_single_undo_fail);
        }
    }

    @Override
    public void delete(FFile f) {
        if (frag.getActivity() == null)
            return;
        tasks().add(new DeleteFileTask(frag)).execute(f);
    }

    /**
     * Carries the deleted entry and its mount to the UI thread; onSuccess needs the entry to
     * update the list and the mount to decide on undo.
     */
    private static class DeleteResult {
        FFile f;
        Mounts.Mount m;
    }

    protected static class DeleteFileTask extends BradalinContextTask<FileBrowserFragment, FFile, DeleteResult> {
        public DeleteFileTask(FileBrowserFragment frag) {
            super(frag, (IBradalinActivity) frag.getActivity());
        }

        @Override
        protected DeleteResult doWork(FFile... params) throws Exception {
            FFile f = params[0];
            // The mount is fetched before deleting, so its origin is known for the undo decision;
            // if this lookup fails, the delete is never sent.
            Mounts.Mount m = contextEx().app().api().mounts().mount(
                f.mountId).get();
            contextEx().app().api().mounts().mount(
                f.mountId).files().delete(f.path, null);
            DeleteResult r = new DeleteResult();
            r.f = f;
            r.m = m;
            return r;
        }

        @Override
        protected void onSuccess(final DeleteResult result) {
            final FileBrowserFragment frag = contextEx();

            // indexOf matches by equals against the loaded listing; if the entry is gone from it,
            // the whole listing is reloaded, otherwise only that row is removed. The list removal
            // comes before notifyItemRemoved so the adapter sees the shortened list.
            int p = frag.current().files.indexOf(result.f);
            if (p < 0) {
                frag.listFiles();
            } else {
                frag.current().files.remove(p);
                frag.adapter().notifyItemRemoved(p);
            }

            ABradalinApp.SnackAction action = null;
            // Undo is offered only for mounts whose origin is "hosted"; other mounts get the same
            // snack with a null action.
            if (result.m.origin.equals("hosted")) {
                action = new ABradalinApp.SnackAction() {
                    @Override
                    public String name() {
                        return frag.getResources().getString(net.bradalin.app.R.string.snack_action_undo);
                    }

                    @Override
                    public void onClick(View view) {
                        // Undo goes through the fragment's current ops, which restores the newest
                        // stored version of the deleted path.
                        frag.getOps().recoverLastVersion(result.f);
                    }
                };
            }
            frag.snack(frag.getResources().getString(net.bradalin.app.R.string.delete_single_done), action);
        }

        @Override
        protected void onError(Exception err) {
            FileBrowserFragment frag = contextEx();
            frag.app().toast(frag.getActivity(), net.bradalin.app.R.string.delete_single_fail);
        }
    }

    @Override
    public void recoverTrash(Set<DeletedFilesProvider.FFileDeleted> items) {
        if (frag.getActivity() == null)
            return;
        tasks().add(new RecoverDeletedTask(frag)).execute(items);
    }

    /**
     * Wraps the single item in a one-element set so both overloads share RecoverDeletedTask.
     */
    @Override
    public void recoverTrash(DeletedFilesProvider.FFileDeleted item) {
        if (frag.getActivity() == null)
            return;
        Set<DeletedFilesProvider.FFileDeleted> recover = new HashSet<DeletedFilesProvider.FFileDeleted>();
        recover.add(item);
        tasks().add(new RecoverDeletedTask(frag)).execute(recover);
    }

    /**
     * Restores each trashed item to the exact version id it carries, then returns the same set so
     * onSuccess can announce each restored path.
     */
    protected static class RecoverDeletedTask extends
            BradalinContextTask<FileBrowserFragment, Set<DeletedFilesProvider.FFileDeleted>, Set<DeletedFilesProvider.FFileDeleted>> {
        public RecoverDeletedTask(FileBrowserFragment frag) {
            super(frag, (IBradalinActivity) frag.getActivity());
        }

        @SafeVarargs
        @Override
        protected final Set<DeletedFilesProvider.FFileDeleted> doWork(Set<DeletedFilesProvider.FFileDeleted>... params)
            throws Exception {
            // Items are recovered one request at a time; an exception stops the loop, leaving
            // earlier items restored and later ones untouched.
            for (DeletedFilesProvider.FFileDeleted f : params[0]) {
                FileBrowserFragment frag = contextEx();
                frag.app().api().mounts().mount(f.mountId).files().versions().recover(f.path,
                        f.versionId);
            }
            return params[0];
        }

        @Override
        protected void onSuccess(Set<DeletedFilesProvider.FFileDeleted> undeleted) {
            FileBrowserFragment frag = contextEx();
            for (DeletedFilesProvider.FFileDeleted f : undeleted) {
                // Each restored mount id and path is announced through ChangeMonitor before the
                // snack and the reload.
                ChangeMonitor.broadcastChange(frag.getActivity(), f.mountId, f.path);
            }

            frag.snack(frag.getResources().getString(net.bradalin.app.R.string.undelete_done));
            frag.listFiles();
        }

        @Override
        protected void onError(Exception err) {
            Log.w(TAG, "Failed to undelete.", err);
            FileBrowserFragment frag = contextEx();
            frag.app().toast(frag.getActivity(), net.bradalin.app.R.string.undelete_fail);
            // The listing is reloaded on failure too, because items handled before the failing one
            // are already restored.
            frag.listFiles();
        }
    }

    @Override
    public void createFolder(FFile parent, String name) {
        if (frag.getActivity() == null)
            return;
        tasks().add(new CreateFolderTask(frag, parent)).execute(name);
    }

    /**
     * The parent folder is held in a field and the new folder name arrives as params[0]; the
     * folder is created under the parent's path on its mount, and the listing is reloaded on
     * success.
     */
    protected static class CreateFolderTask extends
            BradalinContextTask<FileBrowserFragment, String, Boolean> {
        FFile parent;

        CreateFolderTask(FileBrowserFragment frag, FFile parent) {
            super(frag, (IBradalinActivity) frag.getActivity());
            this.parent = parent;
        }

        @Override
        protected Boolean doWork(String... params) throws Exception {
            contextEx().app().api().mounts().mount(
                parent.mountId).files().createFolder(parent.path, params[0]);
            return true;
        }

        @Override
        protected void onSuccess(Boolean result) {
            FileBrowserFragment frag = contextEx();
            frag.snack(frag.app().getResources().getString(net.bradalin.app.R.string.create_folder_done));
            frag.listFiles();
        }

        @Override
        protected void onError(Exception err) {
            FileBrowserFragment frag = contextEx();
            frag.app().toast(frag.getActivity(), net.bradalin.app.R.string.create_folder_failed);
        }
    }
}
