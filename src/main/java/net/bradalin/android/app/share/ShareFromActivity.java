/*
 * Hosts a share dialog for one remote file and carries out the choice the user makes in it.
 * onCreate reads the file from the ARG_TARGET extra and shows the share dialog with this activity
 * as its callback target. A link share runs ShareLinkTask, which creates a link, sets its password
 * and then either puts the text into the chosen app's intent or copies it to the clipboard. An
 * internal share runs ShareInternalTask, which finds or creates a submount for the file and opens
 * the internal share dialog. Every other outcome ends by finishing the activity.
 */
package net.bradalin.android.app.share;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Locale;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.browser.dialogs.ShareAppsDialogFragment;
import net.bradalin.android.app.browser.dialogs.ShareInternalDialogFragment;
import net.bradalin.android.app.files.FilesProvider.FFile;
import net.bradalin.android.foundation.util.BradalinActivity;
import net.bradalin.android.foundation.util.BradalinContextTask;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.api.rest.v2.data.Links;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.app.R;

public class ShareFromActivity extends BradalinActivity<BradalinApp> implements ShareAppsDialogFragment.ShareDialogCallbacks {
    private static final String TAG = ShareFromActivity.class.getName();

    public static final String ARG_TARGET = TAG + ".ARG_TARGET";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Expects the caller to have put a serialized FFile under ARG_TARGET; it is passed to the
        // dialog as is.
        FFile target = (FFile) intent.getSerializableExtra(ARG_TARGET);

        ShareAppsDialogFragment dlg = ShareAppsDialogFragment.createForLink(this, target);

        dlg.show(getFragmentManager(), ShareAppsDialogFragment.TAG);
    }

    private String formatLinkText(Links.Link link) {
        String msg;

        // With a password the text is the short URL and the password joined by " | ", so both
        // travel in one message; otherwise it is only the short URL.
        if (link.hasPassword) {
            msg = link.shortUrl + " | " + link.password;
        } else {
            msg = link.shortUrl;
        }

        return msg;
    }

    private String formatLinkSubject(Links.Link link) {
        return link.name;
    }

    @Override
    public void onShareLink(FFile target, Intent intent) {
        // Runs in the background through the activity's task list. The intent is the target app's
        // send intent; if it is null, onSuccess copies the text to the clipboard instead.
        tasks().add(new ShareLinkTask(this, intent)).execute(target);
    }

    @Override
    public void onShareReceiver(FFile target, Intent intent) {
        finish();
    }

    @Override
    public void onShareInternal(FFile target) {
        tasks().add(new ShareInternalTask(this)).execute(target);
    }

    @Override
    public void onShareFailed(Exception ex) {
        // TODO inform the user of a failure
        finish();
    }

    @Override
    public void onShareCancel() {
        finish();
    }

    protected static class ShareInternalTask extends BradalinContextTask<ShareFromActivity, FFile, Mounts.Mount> {
        public ShareInternalTask(ShareFromActivity parent) {
            super(parent, parent);
        }

        @Override
        protected Mounts.Mount doWork(FFile... params) throws Exception {
            ShareFromActivity parent = contextEx();

            FFile target = params[0];

            // Lists the parent directory so that the file's own entry, and any mount already
            // attached to it, can be looked up.
            String dirName = PathUtils.parent(target.path);

            net.bradalin.api.rest.v2.data.Bundle bundle = parent.app().api().mounts().mount(target.mountId).bundle(dirName);

            Mounts.Mount submount = null;

            for (net.bradalin.api.rest.v2.data.Bundle.BundleFile bmount : bundle.files) {
                // Compares names in lower case with Locale.ROOT, so Photos and photos match
                // whatever the device locale is.
                if (!bmount.name.toLowerCase(Locale.ROOT).equals(target.name.toLowerCase(Locale.ROOT))) {
                    continue;
                }

                if (bmount.mount != null) {
                    submount = bmount.mount;
                }

                // Stops at the first name match even when that entry has no mount, leaving
                // submount null so a new one is created below.
                break;
            }

            if (submount == null) {
                submount = parent.app().api().mounts().mount(target.mountId).createSubmount(target.name, target.path);
            }

            return submount;
        }

        @Override
        protected void onSuccess(Mounts.Mount mount) {
            // Only the mount id is passed to the dialog, and the activity is not finished here, so
            // it stays open behind the dialog.
            ShareInternalDialogFragment dlg = ShareInternalDialogFragment.create(mount.id);

            ShareFromActivity parent = contextEx();
            dlg.show(parent.getFragmentManager(), ShareInternalDialogFragment.TAG);
        }

        @Override
        protected void onError(Exception err) {
            Log.w(TAG, "Failed to create a submount.", err);

            ShareFromActivity parent = contextEx();

            // A failure here shows a toast and closes the activity, rather than going through
            // onShareFailed.
            parent.app().toast(parent, R.string.share_error_create);
            parent.finish();
        }
    }

    protected static class ShareLinkTask extends BradalinContextTask<ShareFromActivity, FFile, Links.Link> {
        Intent intent;

        public ShareLinkTask(ShareFromActivity parent, Intent intent) {
            super(parent, parent);

            this.intent = intent;
        }

        @Override
        protected Links.Link doWork(FFile... params) throws Exception {
            ShareFromActivity parent = contextEx();

            FFile target = params[0];

            Links.Link link = parent.app().api().mounts().mount(target.mountId).links().create(target.path);
            // The password is set only when the file had no link before, so an existing link keeps
            // its password state. With the download-password preference on, the password is reset,
            // and otherwise it is deleted. In both cases the returned link replaces the one from
            // create.
            if (!target.hasLink) {
                if (parent.app().prefs().isSecurityDlPassword()) {
                    link = parent.app().api().mounts().mount(target.mountId).links().link(link.id).password().reset();
                } else {
                    link = parent.app().api().mounts().mount(target.mountId).links().link(link.id).password().delete();
                }
            }

            return link;
        }

        @Override
        protected void onSuccess(Links.Link link) {
            ShareFromActivity parent = contextEx();

            String msg = parent.formatLinkText(link);
            String sub = parent.formatLinkSubject(link);

            // A null intent sends the text to the clipboard as a plain-text clip instead of
            // starting another app.
            if (intent != null) {
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                intent.putExtra(Intent.EXTRA_SUBJECT, sub);

                parent.startActivity(intent);
            } else {
                ClipboardManager clipboard = (ClipboardManager) parent.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Bradalin receiver", msg);
                clipboard.setPrimaryClip(clip);
            }

            parent.finish();
        }

        @Override
        protected void onError(Exception err) {
            ShareFromActivity parent = contextEx();

            // Goes through onShareFailed, so a failed link share closes the activity the same way
            // a failure reported by the dialog does.
            parent.onShareFailed(err);
        }
    }
}
