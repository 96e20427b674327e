/*
 * Shows one folder of a remote mount and adds the service's actions to the base file browser.
 * These actions are sharing a file as a download link, an upload receiver or a submount, uploading
 * picked files, folders or a camera photo, downloading after a storage permission check, and copy
 * or move with conflict handling. Dialog callbacks and activity results return to this fragment,
 * which passes the real work to ops, background tasks or the upload and download services. An
 * event stream opened in onStart and closed in onStop delivers file events for the mount; events
 * that touch the shown folder are posted to eventHandler, which updates the list.
 */
package net.bradalin.android.app.browser.files.bradalin;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v13.app.FragmentCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

import com.eclipsesource.json.JsonObject;
import com.neovisionaries.ws.client.WebSocketException;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

import net.bradalin.android.app.browser.BrowserActivity;
import net.bradalin.android.app.browser.SelectorActivity;
import net.bradalin.android.app.browser.dialogs.ConflictDialogFragment;
import net.bradalin.android.app.browser.dialogs.CreateFolderDialogFragment;
import net.bradalin.android.app.browser.dialogs.RenameDialogFragment;
import net.bradalin.android.app.browser.dialogs.ShareAppsDialogFragment;
import net.bradalin.android.app.browser.dialogs.ShareInternalDialogFragment;
import net.bradalin.android.app.browser.files.FileBrowserFragment;
import net.bradalin.android.app.browser.files.FileGridViewHolder;
import net.bradalin.android.app.browser.files.FileViewHolder;
import net.bradalin.android.app.browser.files.SlidingFileListViewHolder;
import net.bradalin.android.app.files.FilesProvider;
import net.bradalin.android.app.files.MountPathFilesProvider;
import net.bradalin.android.app.files.SearchFilesProvider;
import net.bradalin.android.foundation.sdk.EventStream;
import net.bradalin.android.foundation.services.DownloadService;
import net.bradalin.android.foundation.services.UploadService;
import net.bradalin.android.foundation.util.IBradalinActivity;
import net.bradalin.android.foundation.util.BradalinContextTask;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.android.foundation.util.PermissionExplanationDialogFragment;
import net.bradalin.api.rest.v2.data.Jobs;
import net.bradalin.api.rest.v2.data.Links;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.api.rest.v2.data.Receivers;
import net.bradalin.app.R;

/**
 * Implements the callback interface of each dialog it opens so their results come back here. It
 * also gives BrowserActivity the search context and receives the event stream's callbacks.
 */
public class BradalinBrowserFragment extends FileBrowserFragment implements PermissionExplanationDialogFragment.PermissionDialogCallbacks, CreateFolderDialogFragment.CreateFolderDialogCallbacks, RenameDialogFragment.RenameDialogCallbacks, ShareAppsDialogFragment.ShareDialogCallbacks, ConflictDialogFragment.ConflictDialogCallbacks, BrowserActivity.SearchContextProvider, EventStream.EventHandler {
    private static final String TAG = BradalinBrowserFragment.class.getName();

    /**
     * Thirty seconds in milliseconds; onError adds it to SystemClock.uptimeMillis() to schedule a
     * reopen of the event stream.
     */
    private static final long EVENT_STREAM_REOPEN_DELAY = 30 * 1000;

    /**
     * Finds the mount already attached to a file or creates a submount for it, then opens the
     * internal share dialog with that mount's id.
     */
    protected static class ShareInternalTask extends BradalinContextTask<BradalinBrowserFragment, FilesProvider.FFile, Mounts.Mount> {
        /**
         * Set by doWork so onSuccess can refresh the shared item's row; stays null if doWork
         * throws before the end.
         */
        FilesProvider.FFile target = null;

        public ShareInternalTask(BradalinBrowserFragment parent) {
            super(parent, (IBradalinActivity) parent.getActivity());
        }

        @Override
        protected Mounts.Mount doWork(FilesProvider.FFile ...params) throws Exception {
            BradalinBrowserFragment parent = contextEx();

            FilesProvider.FFile target = params[0];
            String parentPath = PathUtils.parent(target.path);
            // Fetches the bundle of the file's parent folder to learn whether the file already
            // carries a mount.
            net.bradalin.api.rest.v2.data.Bundle b = parent.app().api().mounts().mount(target.mountId).bundle(parentPath);

            Mounts.Mount rv = null;
            // Names are compared case-insensitively in the root locale, so "Report.PDF" matches a
            // bundle entry "report.pdf". The first name match ends the loop even when it has no
            // mount, and then a submount is created below.
            for (net.bradalin.api.rest.v2.data.Bundle.BundleFile f : b.files) {
                if (!f.name.toLowerCase(Locale.ROOT).equals(target.name.toLowerCase(Locale.ROOT))) {
                    continue;
                }

                if (f.mount != null) {
                    rv = f.mount;
                }
                break;
            }

            // No existing mount was found, so a submount named after the file is created at the
            // file's path on the same mount.
            if (rv == null) {
                rv = parent.app().api().mounts()
                        .mount(target.mountId)
                        .createSubmount(
                                target.name,
                                target.path);
            }

            // set shared flag
            target.isExport = true;
            // The local variable of the same name hides the field, so the field has to be set
            // explicitly for onSuccess to see it.
            this.target = target;

            return rv;
        }

        @Override
        protected void onSuccess(Mounts.Mount result) {
            BradalinBrowserFragment parent = contextEx();
            if (target != null) {
                parent.itemChanged(target);
            }

            // The dialog is built from the mount id alone, whether the mount was found or newly
            // created.
            ShareInternalDialogFragment d = ShareInternalDialogFragment.create(result.id);
            d.show(contextEx().getFragmentManager(), ShareInternalDialogFragment.TAG);
        }

        @Override
        protected void onError(Exception err) {
            // Unlike the link and receiver tasks, this failure is reported with a toast rather
            // than through onShareFailed.
            Log.w(TAG, "Failed to create a submount.", err);
            BradalinBrowserFragment parent = contextEx();
            parent.app().toast(parent.getActivity(), R.string.share_error_create);
        }
    }

    /**
     * Creates a download link for a file, sets its password according to the settings, and then
     * sends the link text through a chosen app or copies it to the clipboard.
     */
    protected static class CreateLinkTask extends BradalinContextTask<BradalinBrowserFragment, FilesProvider.FFile, Links.Link> {
        /**
         * The share intent picked in the dialog, or null to copy the text to the clipboard
         * instead.
         */
        Intent intent;
        FilesProvider.FFile target;

        public CreateLinkTask(BradalinBrowserFragment parent, Intent intent) {
            super(parent, (IBradalinActivity) parent.getActivity());
            this.intent = intent;
            target = null;
        }

        @Override
        protected Links.Link doWork(FilesProvider.FFile ...params) throws Exception {
            BradalinBrowserFragment parent = contextEx();

            FilesProvider.FFile f = params[0];
            Links.Link l = parent.app().api().mounts()
                    .mount(f.mountId)
                    .links()
                    .create(f.path);
            // Passwords are only adjusted for a file that had no link before and only when the
            // local security flag is on, so existing links keep their settings. The download
            // password preference chooses between reset, which generates a password, and delete,
            // which removes it, and the returned link replaces the first one.
            if (!f.hasLink && parent.getResources().getBoolean(R.bool.net_bradalin_app_config_enablelocalsecurity)) {
                if (parent.app().prefs().isSecurityDlPassword()) {
                    // auto generate a password
                    l = parent.app().api().mounts()
                            .mount(f.mountId)
                            .links()
                            .link(l.id)
                            .password()
                            .reset();
                } else {
                    // disable the password
                    l = parent.app().api().mounts()
                            .mount(f.mountId)
                            .links()
                            .link(l.id)
                            .password()
                            .delete();
                }
            }

            // set shared flag
            f.hasLink = true;
            target = f;

            return l;
        }

        @Override
        protected void onSuccess(Links.Link link) {
            BradalinBrowserFragment parent = contextEx();
            if (target != null) {
                parent.itemChanged(target);
            }

            // The text is the short URL, followed by " | " and the password when the link has one.
            String msg = parent.formatLinkText(link);
            String sub = parent.formatLinkSubject(link);
            // With an intent, the text and subject go into the standard extras and the chosen app
            // is started; without one, the text becomes the primary clip under a fixed label.
            if (intent != null) {
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                intent.putExtra(Intent.EXTRA_SUBJECT, sub);
                parent.getActivity().startActivity(intent);
            } else {
                ClipboardManager clipboard = (ClipboardManager) parent.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Bradalin link", msg);
                clipboard.setPrimaryClip(clip);
            }
        }

        @Override
        protected void onError(Exception err) {
            // Failures go to onShareFailed, which logs them and shows a snack message.
            contextEx().onShareFailed(err);
        }

    }

    /**
     * Works like CreateLinkTask but for an upload receiver on a folder, and uses the upload
     * password preference instead of the download one.
     */
    protected static class CreateReceiverTask extends BradalinContextTask<BradalinBrowserFragment, FilesProvider.FFile, Receivers.Receiver> {
        Intent intent;
        FilesProvider.FFile target;

        public CreateReceiverTask(BradalinBrowserFragment parent, Intent intent) {
            super(parent, (IBradalinActivity) parent.getActivity());
            this.intent = intent;
            target = null;
        }

        @Override
        protected Receivers.Receiver doWork(FilesProvider.FFile ...params) throws Exception {
            BradalinBrowserFragment parent = contextEx();

            FilesProvider.FFile f = params[0];
            Receivers.Receiver r = parent.app().api().mounts()
                    .mount(f.mountId)
                    .receivers()
                    .create(f.path);
            // Same rule as for links: only a first receiver on this file, and only with local
            // security enabled, gets its password reset or removed.
            if (!f.hasReceiver && parent.getResources().getBoolean(R.bool.net_bradalin_app_config_enablelocalsecurity)) {
                if (parent.app().prefs().isSecurityUlPassword()) {
                    // auto generate a password
                    r = parent.app().api().mounts()
                            .mount(f.mountId)
                            .receivers()
                            .receiver(r.id)
                            .password()
                            .reset();
                } else {
                    // disable the password
                    r = parent.app().api().mounts()
                            .mount(f.mountId)
                            .receivers()
                            .receiver(r.id)
                            .password()
                            .delete();
                }
            }

            // set shared flag
            f.hasReceiver = true;
            target = f;

            return r;
        }

        @Override
        protected void onSuccess(Receivers.Receiver result) {
            BradalinBrowserFragment parent = contextEx();
            if (target != null) {
                parent.itemChanged(target);
            }

            // Formats the receiver the same way as a link, as short URL plus optional password,
            // and sends or copies it the same way.
            String msg = parent.formatReceiverText(result);
            String sub = parent.formatReceiverSubject(result);
            if (intent != null) {
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                intent.putExtra(Intent.EXTRA_SUBJECT, sub);
                parent.getActivity().startActivity(intent);
            } else {
                ClipboardManager clipboard = (ClipboardManager) parent.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Bradalin receiver", msg);
                clipboard.setPrimaryClip(clip);
            }
        }

        @Override
        protected void onError(Exception err) {
            contextEx().onShareFailed(err);
        }

    }

    /**
     * List row holder whose slide actions are share and delete on both the left and the right
     * side.
     */
    protected class BradalinFileListViewHolder extends SlidingFileListViewHolder {
        public BradalinFileListViewHolder(View itemView) {
            super(BradalinBrowserFragment.this, itemView);

            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openShareLinkDialog(item);
                }
            });

            ldel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Returns the row to its neutral slide position before the delete is started.
                    slideNeutral();
                    getOps().delete(item);
                }
            });

            rdel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    slideNeutral();
                    getOps().delete(item);
                }
            });

            share.setVisibility(View.VISIBLE);
            ldel.setVisibility(View.VISIBLE);
            rdel.setVisibility(View.VISIBLE);
        }

        @Override
        protected void fixButtons() {
            super.fixButtons();

            // The && binds before the ||, so share is hidden while a selection is running or
            // whenever the item lacks link permission. The delete buttons stay visible but are
            // disabled without write permission.
            if (listSelection != null && listSelection.isStarted() || !item.permLink) {
                share.setVisibility(View.INVISIBLE);
            } else {
                share.setVisibility(View.VISIBLE);
            }
            ldel.setEnabled(item.permWrite);
            rdel.setEnabled(item.permWrite);
        }
    }

    /**
     * Grid cell holder with an actions button that opens a popup menu of delete, rename and share.
     */
    protected class BradalinFileGridViewHolder extends FileGridViewHolder {

        protected PopupMenu actionsMenu;
        protected MenuItem itemDelete;
        protected MenuItem itemRename;
        protected MenuItem itemShare;

        public BradalinFileGridViewHolder(View itemView) {
            super(BradalinBrowserFragment.this, itemView);

            actions.setVisibility(View.VISIBLE);
            actions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    actionsMenu.show();
                }
            });

            // The popup is anchored on the actions button and uses gravity 0.
            actionsMenu = new PopupMenu(BradalinBrowserFragment.this.getActivity(), actions, 0);
            actionsMenu.inflate(R.menu.files_grid_actions_menu);

            itemDelete = actionsMenu.getMenu().findItem(R.id.menu_delete);
            itemRename = actionsMenu.getMenu().findItem(R.id.menu_rename);
            itemShare = actionsMenu.getMenu().findItem(R.id.menu_share);

            actionsMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    int id = item.getItemId();
                    if (id == R.id.menu_delete) {
                        // The listener's own parameter is named item, so the holder's file must be
                        // reached through the qualified outer reference.
                        ops.delete(BradalinFileGridViewHolder.this.item);
                        return true;
                    } else if (id == R.id.menu_share) {
                        openShareLinkDialog(BradalinFileGridViewHolder.this.item);
                        return true;
                    } else if (id == R.id.menu_rename) {
                        openRenameDialog(BradalinFileGridViewHolder.this.item);
                        return true;
                    }

                    return false;
                }
            });
        }

        @Override
        public void fixButtons() {
            // The actions button is removed during selection, or when the item has neither link
            // nor write permission. Inside the menu, delete and rename need write permission, and
            // share needs link or mount permission.
            if ((listSelection != null && listSelection.isStarted()) || (!item.permLink && !item.permWrite)) {
                actions.setVisibility(View.GONE);
            } else {
                actions.setVisibility(View.VISIBLE);
            }

            itemDelete.setVisible(item.permWrite);
            itemRename.setVisible(item.permWrite);
            itemShare.setVisible(item.permLink || item.permMount);
        }

    }

    /**
     * Both factories inflate their layouts without attaching them, because the list adapter
     * attaches the views.
     */
    @Override
    protected FileViewHolder createListItemHolder(FileBrowserFragment f, ViewGroup parent, LayoutInflater inflater) {
        return new BradalinFileListViewHolder(inflater.inflate(R.layout.item_file_list, parent, false));
    }

    @Override
    protected FileViewHolder createGridItemHolder(FileBrowserFragment f, ViewGroup parent, LayoutInflater inflater) {
        return new BradalinFileGridViewHolder(inflater.inflate(R.layout.item_file_grid, parent, false));
    }

    /**
     * Created in onCreate, opened in onStart and closed in onStop. eventHandler posts list updates
     * and delayed reopens, and it is also the lock that keeps open, reopen and close from
     * interleaving.
     */
    protected EventStream eventStream;
    protected Handler eventHandler;

    /**
     * Registers for the whole current mount with path "/" instead of the shown folder, and
     * onMessage narrows events down to that folder. Nothing is registered while no folder has been
     * listed yet.
     */
    protected void registerForCurrentEvents(EventStream es) {
        if (current().here != null) {
            EventStream.Registration r = new EventStream.Registration();
            r.mountId = current().here.mountId;
            r.path = "/";
            es.register(r);
        }
    }

    @Override
    public void onOpened(EventStream es) {
        registerForCurrentEvents(es);
    }

    @Override
    public void onMessage(EventStream es, JsonObject msg) {
        // Only messages whose action is "event" are handled, and only once a folder is shown.
        // Missing strings default to "", which matches no event type.
        final String action = msg.getString("action", "");
        final FilesProvider.FFile here = current().here;
        if (here == null || !action.equals("event")) {
            return;
        }

        JsonObject e = msg.get("event").asObject();
        String type = e.getString("type", "");
        String mountId = e.getString("mountId", "");
        final String path = e.getString("path", "");
        // An event counts for the shown folder when the parent of its path equals here.path; a
        // path with no parent is treated as the root "/".
        String parentPath = PathUtils.parent(path);
        if (parentPath == null) {
            parentPath = "/";
        }

        if (type.equals("fileCreated")) {
            if (mountId.equals(here.mountId) && parentPath.equals(here.path)) {
                final FilesProvider.FFile f;
                // The file entry is built through the mount-path provider when the current
                // provider is one, and otherwise from the plain mount id.
                if (current.provider instanceof MountPathFilesProvider) {
                    f = FilesProvider.FFile.fromEventStreamMessage(e.get("file").asObject(), path, (MountPathFilesProvider) current.provider);
                } else {
                    f = FilesProvider.FFile.fromEventStreamMessage(e.get("file").asObject(), mountId, path);
                }
                // List changes are posted to eventHandler, which was created in onCreate on the
                // main thread, so the adapter is only touched on that thread.
                eventHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        itemInserted(f);
                    }
                });
            }
        } else if (type.equals("fileRemoved")) {
            if (mountId.equals(here.mountId) && parentPath.equals(here.path)) {
                eventHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        itemRemoved(path);
                    }
                });
            }
        } else if (type.equals("fileCopied")) {
            // For a copy, the source folder does not change, so only the parent of "newPath"
            // decides whether the new file appears here.
            String newParentPath = PathUtils.parent(e.getString("newPath", ""));
            if (newParentPath == null) {
                newParentPath = "/";
            }
            if (mountId.equals(here.mountId) && newParentPath.equals(here.path)) {
                final FilesProvider.FFile f;
                String newPath = e.getString("newPath", "");
                if (current.provider instanceof MountPathFilesProvider) {
                    f = FilesProvider.FFile.fromEventStreamMessage(e.get("file").asObject(), newPath, (MountPathFilesProvider) current.provider);
                } else {
                    f = FilesProvider.FFile.fromEventStreamMessage(e.get("file").asObject(), mountId, newPath);
                }
                eventHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        itemInserted(f);
                    }
                });
            }
        } else if (type.equals("fileMoved")) {
            String newParentPath = PathUtils.parent(e.getString("newPath", ""));
            if (newParentPath == null) {
                newParentPath = "/";
            }
            // The old path is removed from its folder and the new one inserted into its folder; a
            // rename does both in the current folder.
            if (mountId.equals(here.mountId)) {
                // In a rename both parents equal here.path, so a removal of the old path and an
                // insertion of the new file are posted, in that order.
                if (parentPath.equals(here.path)) {
                    eventHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            itemRemoved(path);
                        }
                    });
                }
                if (newParentPath.equals(here.path)) {
                    final FilesProvider.FFile f;
                    String newPath = e.getString("newPath", "");
                    if (current.provider instanceof MountPathFilesProvider) {
                        f = FilesProvider.FFile.fromEventStreamMessage(e.get("file").asObject(), newPath, (MountPathFilesProvider) current.provider);
                    } else {
                        f = FilesProvider.FFile.fromEventStreamMessage(e.get("file").asObject(), mountId, newPath);
                    }
                    eventHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            itemInserted(f);
                        }
                    });
                }
            }
        } else if (type.equals("fileRefreshed")) {
            // A refresh is applied with no mount or folder check, passing only the path to
            // itemChanged.
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    itemChanged(path);
                }
            });
        }
    }

    /**
     * Reopens the stream right away when it closed on its own and is still set. The lock on
     * eventHandler keeps this from overlapping the open in onStart or the close in onStop.
     */
    @Override
    public void onClosed(EventStream es) {
        synchronized (eventHandler) {
            try {
                if (eventStream != null && !eventStream.isOpen()) {
                    eventStream.open(tasks(), app());
                }
            } catch (Exception ex) {
                Log.w(TAG, "Failed to reopen event stream.", ex);
            }
        }
    }

    /**
     * Schedules one reopen attempt EVENT_STREAM_REOPEN_DELAY later; an error at uptime 100000 ms
     * runs it at 130000 ms. eventStream is the token, so onStop's
     * removeCallbacksAndMessages(eventStream) can cancel the attempt.
     */
    @Override
    public void onError(EventStream es, WebSocketException err) {
        Log.w(TAG, "Event stream error, reopening in a while.", err);
        eventHandler.postAtTime(new Runnable() {
            @Override
            public void run() {
                synchronized (eventHandler) {
                    try {
                        if (eventStream != null && !eventStream.isOpen()) {
                            eventStream.open(tasks(), app());
                        }
                    } catch (Exception ex) {
                        Log.w(TAG, "Failed to reopen event stream.", ex);
                    }
                }
            }
        }, eventStream, SystemClock.uptimeMillis() + EVENT_STREAM_REOPEN_DELAY);
    }

    @Override
    public void onShareCancel() {

    }

    @Override
    public void onShareFailed(Exception ex) {
        Log.w(TAG, "Sharing failed.", ex);
        // The error itself is only logged; the user sees a generic message.
        snack(getResources().getString(R.string.share_failed));
    }

    @Override
    public void onShareInternal(FilesProvider.FFile target) {
        // The task is added to tasks() before it runs.
        tasks().add(new ShareInternalTask(this)).execute(target);
    }

    /**
     * A link with short URL "S" and password "P" yields "S | P"; without a password, only "S".
     */
    private String formatLinkText(Links.Link link) {
        if (link.hasPassword) {
            return link.shortUrl + " | " + link.password;
        } else {
            return link.shortUrl;
        }
    }

    private String formatLinkSubject(Links.Link link) {
        return link.name;
    }

    private String formatReceiverText(Receivers.Receiver receiver) {
        if (receiver.hasPassword) {
            return receiver.shortUrl + " | " + receiver.password;
        } else {
            return receiver.shortUrl;
        }
    }

    private String formatReceiverSubject(Receivers.Receiver receiver) {
        return receiver.name;
    }

    @Override
    public void onShareLink(FilesProvider.FFile target, Intent intent) {
        // Skipped when detached, because the task's constructor casts getActivity() to
        // IBradalinActivity.
        if (getActivity() != null) {
            tasks().add(new CreateLinkTask(this, intent)).execute(target);
        }
    }

    @Override
    public void onShareReceiver(FilesProvider.FFile target, Intent intent) {
        if (getActivity() != null) {
            tasks().add(new CreateReceiverTask(this, intent)).execute(target);
        }
    }

    /**
     * The dialog reports back through this fragment's ShareDialogCallbacks methods, such as
     * onShareLink or onShareInternal.
     */
    public void openShareLinkDialog(FilesProvider.FFile target) {
        ShareAppsDialogFragment d = ShareAppsDialogFragment.createForLink(this, target);
        d.show(getFragmentManager(), ShareAppsDialogFragment.TAG);
    }

    public void openShareReceiverDialog(FilesProvider.FFile target) {
        ShareAppsDialogFragment d = ShareAppsDialogFragment.createForReceiver(this, target);
        d.show(getFragmentManager(), ShareAppsDialogFragment.TAG);
    }

    @Override
    public void onCreateFolderDialogCancel() {

    }

    @Override
    public void onCreateFolderDialogOk(String name) {
        // The new folder is created inside the folder currently shown.
        ops.createFolder(current.here, name);
    }

    @Override
    public void onRenameDialogCancel() { }

    @Override
    public void onRenameDialogOk(FilesProvider.FFile file, String name) {
        ops.rename(file, name);
    }

    /**
     * fabMenu holds the create and upload actions behind the floating button. The four animations,
     * set up in setupAnimations, show, hide, open and close that button.
     */
    protected PopupMenu fabMenu;
    protected FloatingActionButton fab;
    protected ImageButton bookmark;
    protected Animation animFabScaleIn;
    protected Animation animFabScaleOut;
    protected Animation animFabOpen;
    protected Animation animFabClose;

    public void bookmark() {
        ops.toggleBookmark();
    }

    /**
     * Brings the button in only when a folder is loaded, the folder is writable and the button is
     * not already visible; the scale-in listener makes the view visible as the animation starts.
     */
    public void showActions() {
        if (current.here != null && current.here.permWrite && fab.getVisibility() != View.VISIBLE) {
            fab.startAnimation(animFabScaleIn);
        }
    }

    /**
     * The scale-out listener sets GONE when the animation ends, so the button shrinks before it
     * disappears.
     */
    public void hideActions() {
        if (fab.getVisibility() != View.GONE) {
            fab.startAnimation(animFabScaleOut);
        }
    }

    /**
     * The filled bookmark icon marks a folder that has a bookmark name. The button is visible only
     * for a loaded folder that is not the root, and only while no selection is running.
     */
    @Override
    public void updateTitlebar() {
        super.updateTitlebar();

        if (bookmark != null) {
            if (isLoaded()) {
                if (current.here.bookmarkName != null) {
                    bookmark.setImageResource(R.drawable.ic_bar_bookmark_click);
                } else {
                    bookmark.setImageResource(R.drawable.ic_bar_bookmark);
                }
            }

            if (isLoaded() && !current.here.path.equals("/") &&
                    listSelection != null && !listSelection.isStarted()) {
                bookmark.setVisibility(View.VISIBLE);
            } else {
                bookmark.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void openRenameDialog(FilesProvider.FFile file) {
        // The dialog starts with the current name and calls back onRenameDialogOk with the file
        // and the new name.
        RenameDialogFragment sf = RenameDialogFragment.create(file, file.name, this);
        sf.show(getFragmentManager(), RenameDialogFragment.TAG);
    }

    /**
     * Activity-result codes (101 to 103, 201, 202) are matched in onActivityResult, and permission
     * codes (2, 3) in onRequestPermissionsResult and onPermissionExplanationConfirmed; any other
     * code goes to the superclass.
     */
    private static final int REQ_PHOTO = 101;
    private static final int REQ_PM_PHOTO_UPLOAD = 2;
    private static final int REQ_PM_EXTERNAL_STORAGE = 3;
    private static final int REQ_UPLOAD_FILES_SAF = 102;
    private static final int REQ_UPLOAD_TREE_SAF = 103;
    public static final int REQ_COPY = 201;
    public static final int REQ_MOVE = 202;

    /**
     * Saves lastPhotoPath so a pending camera result can still be matched after the fragment is
     * recreated.
     */
    private static final String STATE_PHOTO_PATH = TAG + ".STATE_PHOTO_PATH";

    String lastPhotoPath;
    Set<FilesProvider.FFile> toDownload = null;

    /**
     * Needs both storage and camera permission. The rationale is checked for storage only, and
     * either path ends in a request for both, whose result is handled in
     * onRequestPermissionsResult.
     */
    private void takeAndUploadPhotoCheckPermissions() {
        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            takeAndUploadPhoto();

        } else if (FragmentCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            PermissionExplanationDialogFragment f = PermissionExplanationDialogFragment.create(R.string.permission_explanation_photo_upload, REQ_PM_PHOTO_UPLOAD);
            f.setTargetFragment(this, REQ_PM_PHOTO_UPLOAD);
            f.show(getFragmentManager(), PermissionExplanationDialogFragment.TAG);

        } else {
            FragmentCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA}, REQ_PM_PHOTO_UPLOAD);
        }
    }

    private File createImageFile() throws IOException {
        // The yyyyMMdd-HHmmss stamp makes names sort by time, and createTempFile adds random
        // digits between the prefix and ".jpg", so two photos in the same second do not collide.
        String timeStamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
        String imageFileName = "photo-" + timeStamp;
        File storageDir = new File(app.getTmpDir());
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    private void takeAndUploadPhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // When no app can handle the capture intent, nothing happens and no file is created.
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            File photoFile;
            try {
                photoFile = createImageFile();
                // The path is stored before the camera starts, because the result only carries the
                // status and the file must be found again afterwards.
                lastPhotoPath = photoFile.getAbsolutePath();
                // The camera app gets a content URI from the configured FileProvider authority
                // rather than a raw file path.
                Uri uri = FileProvider.getUriForFile(getActivity(), getResources().getString(R.string.net_bradalin_app_config_files_authority), photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                startActivityForResult(takePictureIntent, REQ_PHOTO);
            } catch (IOException e) {
                app().toast(getActivity(), R.string.error_photo_failed);
            }
        }
    }

    private void startUpload(Uri uri) {
        // Both uploads target the folder shown at the time of the call.
        UploadService.uploadUri(getActivity(), current.here.mountId, current.here.path, uri);
    }

    private void startTreeUpload(Uri uri) {
        UploadService.uploadTreeUri(getActivity(), current.here.mountId, current.here.path, uri);
    }

    private void openViaSAF() {
        // Any openable document of any type, with multiple selection allowed.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(intent, REQ_UPLOAD_FILES_SAF);
    }

    private void openFolderViaSAF() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        startActivityForResult(intent, REQ_UPLOAD_TREE_SAF);
    }

    private void uploadViaSAF(Intent data) {
        // A multiple selection arrives as ClipData and a single one as the data URI. ClipData is
        // checked first, and each of its items starts its own upload.
        ClipData clipData = data.getClipData();
        Uri uri = data.getData();

        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                ClipData.Item item = clipData.getItemAt(i);
                startUpload(item.getUri());
            }
        } else if (uri != null) {
            startUpload(uri);
        } else {
            Log.w(TAG, "Neither single nor multiple selection was found in upload reply.");
        }
    }

    private void uploadTreeViaSAF(Intent data) {
        Uri uri = data.getData();
        if (uri != null) {
            startTreeUpload(uri);
        }
    }

    /**
     * Called in onCreate before fab exists; the listeners only read fab when an animation runs.
     * Opening rotates from 0 to 45 degrees and then shows fabMenu, and closing rotates back.
     */
    private void setupAnimations() {
        animFabScaleIn = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_in);
        animFabScaleIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                fab.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        animFabScaleOut = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_out);
        animFabScaleOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                fab.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        animFabOpen = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_0_45);
        animFabOpen.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // A view animation does not change the view's real rotation, so the final angle is
                // set here to keep the button turned after the animation ends.
                fab.setRotation(45);
                fabMenu.show();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        animFabClose = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_45_0);
        animFabClose.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                fab.setRotation(0);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Opening failures are logged, and the fragment goes on without live updates until a later
        // start.
        synchronized (eventHandler) {
            try {
                if (eventStream != null) {
                    eventStream.open(tasks(), app());
                }
            } catch (Exception ex) {
                Log.w(TAG, "Failed to open event stream.", ex);
            }
        }
    }

    @Override
    public void onStop() {
        // Closing removes the stream's listener first, so no onClosed reopens it, and a reopen
        // still waiting after an error is dropped: a stopped fragment does not stay connected.
        synchronized (eventHandler) {
            eventHandler.removeCallbacksAndMessages(eventStream);
            if (eventStream != null) {
                eventStream.close();
            }
        }
        super.onStop();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // eventHandler is created last, but nothing uses it before onStart opens the stream.
        super.onCreate(savedInstanceState);

        // Restores a photo path saved while the camera app was in front.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_PHOTO_PATH)) {
            lastPhotoPath = savedInstanceState.getString(STATE_PHOTO_PATH);
        }

        // Selection and ops are replaced with this app's subclasses, which the holders and dialog
        // callbacks use through the inherited fields.
        listSelection = new BradalinFileSelection(this);
        ops = new BradalinFileOps(this);

        eventStream = new EventStream(app.getEventStreamUrl(), this);

        setupAnimations();

        eventHandler = new Handler();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        fab = (FloatingActionButton) v.findViewById(R.id.fab);

        // The create menu is anchored on the button. Dismissing it, with or without a choice,
        // plays the rotate-back animation.
        fabMenu = new PopupMenu(getActivity(), fab);
        fabMenu.inflate(R.menu.files_create_menu);

        fabMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                fab.startAnimation(animFabClose);
            }
        });

        fabMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.menu_create_folder) {
                    // Opens the folder-name dialog with an empty name; its result arrives in
                    // onCreateFolderDialogOk.
                    CreateFolderDialogFragment sf = CreateFolderDialogFragment.create("", BradalinBrowserFragment.this);
                    sf.show(getFragmentManager(), CreateFolderDialogFragment.TAG);
                } else if (id == R.id.menu_upload_file) {
                    openViaSAF();

                } else if (id == R.id.menu_upload_folder) {
                    openFolderViaSAF();

                } else if (id == R.id.menu_upload_photo) {
                    takeAndUploadPhotoCheckPermissions();
                }
                // Every click is reported as handled, including unknown ids.
                return true;
            }
        });

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only starts the rotation; the menu appears when animFabOpen ends.
                fab.startAnimation(animFabOpen);
            }
        });

        // The title bar may not contain a bookmark button, so every later use checks for null.
        bookmark = (ImageButton) titlebar.findViewById(R.id.bookmark);
        if (bookmark != null) {
            bookmark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    bookmark();
                }
            });
        }

        return v;
    }

    @Override
    public void onPermissionExplanationConfirmed(int id) {
        // After the explanation is confirmed, the same permissions are requested as on the direct
        // path, with the same codes.
        if (id == REQ_PM_PHOTO_UPLOAD) {
            FragmentCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA}, REQ_PM_PHOTO_UPLOAD);

        } else if (id == REQ_PM_EXTERNAL_STORAGE) {
            FragmentCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_PM_EXTERNAL_STORAGE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_UPLOAD_FILES_SAF) {
            if (resultCode == Activity.RESULT_OK) {
                uploadViaSAF(data);
            }
        } else if (requestCode == REQ_UPLOAD_TREE_SAF) {
            if (resultCode == Activity.RESULT_OK) {
                uploadTreeViaSAF(data);
            }
        } else if (requestCode == REQ_PHOTO) {
            // If the path is gone or the file does not exist, nothing is done. On success the
            // photo uploads into the current folder; on cancel the empty temp file is deleted.
            if (lastPhotoPath != null && new File(lastPhotoPath).exists()) {
                if (resultCode == Activity.RESULT_OK) {
                    UploadService.uploadFile(getActivity(), current.here.mountId, current.here.path, lastPhotoPath);
                    lastPhotoPath = null;
                } else {
                    new File(lastPhotoPath).delete();
                    lastPhotoPath = null;
                }
            }
        } else if (requestCode == REQ_COPY) {
            if (resultCode == Activity.RESULT_OK) {
                // The files were put into the app's selection before the selector was started. The
                // destination comes back as the serialized selected item, and the first attempt
                // uses no conflict resolution.
                Set<FilesProvider.FFile> files = app.getSelectedFiles();
                FilesProvider.FFile dst = (FilesProvider.FFile) data.getSerializableExtra(SelectorActivity.ARG_SELECTED);
                ops.copy(files, dst, Jobs.JobCopyFiles.CONFLICT_RESOLUTION_NONE);
            } else {
                // A cancelled selector clears the stored selection so it is not reused.
                app.setSelectedFiles(null);
            }
        } else if (requestCode == REQ_MOVE) {
            if (resultCode == Activity.RESULT_OK) {
                Set<FilesProvider.FFile> files = app.getSelectedFiles();
                FilesProvider.FFile dst = (FilesProvider.FFile) data.getSerializableExtra(SelectorActivity.ARG_SELECTED);
                ops.move(files, dst, Jobs.JobMoveFiles.CONFLICT_RESOLUTION_NONE);
            } else {
                app.setSelectedFiles(null);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConflictDialogRename(int op, FilesProvider.FFile dst) {
        // Retries the same stored selection and destination with an explicit conflict strategy,
        // "RENAME" or "SKIP".
        Set<FilesProvider.FFile> files = app.getSelectedFiles();

        if (op == ConflictDialogFragment.OP_COPY) {
            ops.copy(files, dst, "RENAME");
        } else if (op == ConflictDialogFragment.OP_MOVE) {
            ops.move(files, dst, "RENAME");
        }
    }

    @Override
    public void onConflictDialogSkip(int op, FilesProvider.FFile dst) {
        Set<FilesProvider.FFile> files = app.getSelectedFiles();

        if (op == ConflictDialogFragment.OP_COPY) {
            ops.copy(files, dst, "SKIP");
        } else if (op == ConflictDialogFragment.OP_MOVE) {
            ops.move(files, dst, "SKIP");
        }
    }

    @Override
    public void onConflictDialogCancel() {
        app.setSelectedFiles(null);
    }

    public void download(Set<FilesProvider.FFile> files) {
        if (checkStoragePermission()) {
            for (FilesProvider.FFile f : files) {
                if (!f.isDir) {
                    DownloadService.download(app, f.mountId, f.path, f.name, false);
                } else {
                    DownloadService.download(app, f.mountId, f.path, f.name + ".zip", false);
                }
            }
        } else {
            toDownload = files;
        }
    }

    /**
     * Returns true only when the permission is already granted. Otherwise it shows the rationale
     * or starts the request and returns false, and the answer arrives later through the
     * REQ_PM_EXTERNAL_STORAGE callbacks.
     */
    public boolean checkStoragePermission() {
        boolean granted = false;

        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (FragmentCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                PermissionExplanationDialogFragment f = PermissionExplanationDialogFragment.create(R.string.permission_explanation_storage, REQ_PM_EXTERNAL_STORAGE);
                f.setTargetFragment(this, REQ_PM_EXTERNAL_STORAGE);
                f.show(getFragmentManager(), PermissionExplanationDialogFragment.TAG);
            } else {
                FragmentCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_PM_EXTERNAL_STORAGE);
            }
        } else {
            granted = true;
        }

        return granted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQ_PM_PHOTO_UPLOAD) {
            // Both results must be granted, matching the two permissions requested together.
            if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                takeAndUploadPhoto();
            }

        } else if (requestCode == REQ_PM_EXTERNAL_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The retry goes back through checkStoragePermission, which now passes, and the
                // pending set is cleared afterwards.
                download(toDownload);
                toDownload = null;
            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public Bundle getSearchContext() {
        Bundle bundle = null;

        // Returns null until a folder is loaded and the options menu has created the search view.
        // Otherwise the search provider receives the current mount and path.
        if (current != null && current.here != null && searchView != null) {
            bundle = new Bundle();
            bundle.putString(SearchFilesProvider.ARG_MOUNT, current.here.mountId);
            bundle.putString(SearchFilesProvider.ARG_PATH, current.here.path);
        }

        return bundle;
    }

    protected SearchView searchView;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first makes this fragment's menu replace any items already in the menu.
        menu.clear();
        inflater.inflate(R.menu.files_browser_menu, menu);

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a pending photo is saved; otherwise the key is left out and onCreate finds nothing
        // to restore.
        if (lastPhotoPath != null) {
            outState.putString(STATE_PHOTO_PATH, lastPhotoPath);
        }
    }

    @Override
    protected void setCurrent(FilesProvider.FilesData data) {
        super.setCurrent(data);
    }

    @Override
    protected void onFilesListed() {
        // The create button returns after each listing unless a selection is in progress.
        if (!listSelection.isStarted()) {
            showActions();
        }
        // A stream that opened before the first listing had no mount to register for.
        if (eventStream != null && eventStream.isOpen()) {
            registerForCurrentEvents(eventStream);
        }
    }

    @Override
    protected void onAttachDo(Context activity) {
        super.onAttachDo(activity);
        // Registers as the activity's search context provider. onDetach unregisters before calling
        // super, while getActivity still returns the activity.
        if (activity instanceof BrowserActivity) {
            ((BrowserActivity) activity).setSearchContextProvider(this);
        }

    }

    @Override
    public void onDetach() {
        Activity activity = getActivity();
        if (activity != null && activity instanceof BrowserActivity) {
            ((BrowserActivity) activity).setSearchContextProvider(null);
        }

        super.onDetach();
    }

}
