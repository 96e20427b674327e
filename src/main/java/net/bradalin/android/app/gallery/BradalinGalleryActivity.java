/*
 * Shows a list of remote or offline files full-screen, one swipeable page per file, with overlay
 * buttons to step between pages, download, share, delete or leave. start puts the list on the app
 * object; onCreate reads the list and the starting file, wires the buttons and fills the pager
 * through MediaListAdapter, and every page change or deletion recomputes which buttons show.
 * Server work runs in BradalinContextTask subclasses: doWork calls the API and onSuccess or
 * onError reports back to this activity. Tapping the image shows the overlay, and hideTask,
 * hideTime and the two animators fade it out again once the user stops tapping.
 */
package net.bradalin.android.app.gallery;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.browser.dialogs.ShareAppsDialogFragment;
import net.bradalin.android.app.browser.dialogs.ShareInternalDialogFragment;
import net.bradalin.android.app.files.FilesProvider;
import net.bradalin.android.app.files.OfflineFilesProvider;
import net.bradalin.android.foundation.services.DownloadService;
import net.bradalin.android.foundation.util.BradalinActivity;
import net.bradalin.android.foundation.util.BradalinContextTask;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.android.foundation.util.PermissionExplanationDialogFragment;
import net.bradalin.api.rest.v2.data.Links;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.api.rest.v2.data.Receivers;
import net.bradalin.app.R;

/**
 * Image taps, confirmations in the storage-permission explanation dialog and choices made in the
 * share dialog all come back to this activity through these callback interfaces.
 */
public class BradalinGalleryActivity extends BradalinActivity<BradalinApp>
        implements
        ImageFragment.ImageClickedCallback,
        PermissionExplanationDialogFragment.PermissionDialogCallbacks,
        ShareAppsDialogFragment.ShareDialogCallbacks {

    private static final String TAG = BradalinGalleryActivity.class.getName();

    /**
     * Serves both as the runtime-permission request code and as the explanation dialog id, so both
     * callbacks can recognise the storage request.
     */
    private static final int REQ_PM_EXTERNAL_STORAGE = 1;

    public static final String ARG_FILES = TAG + ".ARG_FILES";
    /**
     * ARG_CURSOR names the file to open on, both in the launching intent and in saved instance
     * state.
     */
    public static final String ARG_CURSOR = TAG + ".ARG_CURSOR";

    /**
     * Both are in milliseconds. The overlay stays up for HIDE_TIMEOUT after the last tap, and the
     * pending hide is re-checked every HIDE_CHECK.
     */
    private static final long HIDE_TIMEOUT = 5000;
    private static final long HIDE_CHECK = 1000;

    List<FilesProvider.FFile> files;
    ViewPager pager;
    ImageButton prev;
    ImageButton next;
    View overlay;
    ImageButton download;
    ImageButton delete;
    ImageButton share;
    ImageButton back;

    Handler delayHandler;

    Animator fadeOutAnimator;
    Animator fadeInAnimator;

    /**
     * Wall-clock time in milliseconds at which the overlay should fade out. Zero means the overlay
     * is hidden or fading and no hide check is pending.
     */
    private long hideTime;

    MediaListAdapter adapter;

    /**
     * The list travels through the app object, not the intent, so onCreate takes its
     * getGalleryFiles branch. Only the cursor goes into the intent.
     */
    public static void start(Context ctx, BradalinApp app, ArrayList<FilesProvider.FFile> files, FilesProvider.FFile cursor) {
        Intent i = new Intent(ctx, BradalinGalleryActivity.class);
        app.setGalleryFiles(files);
        i.putExtra(ARG_CURSOR, cursor);
        ctx.startActivity(i);
    }

    /**
     * Finds or creates a submount for the target file's path on the server, then opens the
     * internal-share dialog for that mount's id.
     */
    protected static class ShareInternalTask extends BradalinContextTask<BradalinGalleryActivity, FilesProvider.FFile, Mounts.Mount> {


        public ShareInternalTask(BradalinGalleryActivity parent) {
            super(parent, parent);
        }

        @Override
        protected Mounts.Mount doWork(FilesProvider.FFile... params) throws Exception {
            BradalinGalleryActivity a = contextEx();

            FilesProvider.FFile target = params[0];

            // Find if there's an existing submount
            String parent = PathUtils.parent(target.path);
            // Lists the directory that holds the target, to see whether the file already carries a
            // mount.
            net.bradalin.api.rest.v2.data.Bundle b = a.app().api().mounts().mount(target.mountId).bundle(parent);

            Mounts.Mount rv = null;

            for (net.bradalin.api.rest.v2.data.Bundle.BundleFile f : b.files) {
                // Names are compared case-insensitively using Locale.ROOT, so the match does not
                // depend on the device's locale rules.
                if (f.name.toLowerCase(Locale.ROOT).equals(target.name.toLowerCase(Locale.ROOT))) {
                    if (f.mount != null) {
                        rv = f.mount;
                    }
                    // The loop stops at the first name match. If that entry has no mount, rv stays
                    // null and a new submount is created below.
                    break;
                }
            }

            // Create one
            if (rv == null) {
                rv = a.app().api().mounts().mount(target.mountId).createSubmount(target.name, target.path);
            }

            return rv;
        }

        @Override
        protected void onSuccess(Mounts.Mount result) {
            ShareInternalDialogFragment d = ShareInternalDialogFragment.create(result.id);
            BradalinGalleryActivity a = contextEx();
            d.show(a.getFragmentManager(), ShareInternalDialogFragment.TAG);
        }

        @Override
        protected void onError(Exception err) {
            Log.w(TAG, "Failed to create a submount.", err);
            BradalinGalleryActivity a = contextEx();
            a.app().toast(a, R.string.share_error_create);

        }
    }

    /**
     * Deletes one file on the server. On success it drops the file from the shared list so the
     * pager stops showing it.
     */
    protected static class DeleteFileTask extends BradalinContextTask<BradalinGalleryActivity, FilesProvider.FFile, FilesProvider.FFile> {
        public DeleteFileTask(BradalinGalleryActivity parent) {
            super(parent, parent);
        }

        @Override
        protected FilesProvider.FFile doWork(FilesProvider.FFile... params) throws Exception {
            FilesProvider.FFile f = params[0];
            contextEx().app().api().mounts().mount(f.mountId).files().delete(f.path, null);
            return f;
        }

        @Override
        protected void onSuccess(FilesProvider.FFile result) {
            BradalinGalleryActivity parent = contextEx();

            // The lookup uses mountId and path. If the file is no longer in the list (p is -1),
            // the list is left alone and only the confirmation snackbar appears.
            int p = parent.adapter.getPositionForFile(result);

            if (p >= 0) {
                parent.files.remove(p);
                parent.adapter.notifyDataSetChanged();
                // The page shown may be another file at the same position.
                parent.setPrevNextVisibility();
            }

            parent.app().snack(parent.pager, parent.getResources().getString(R.string.delete_single_done), Snackbar.LENGTH_LONG);

        }

        @Override
        protected void onError(Exception err) {
            BradalinGalleryActivity parent = contextEx();

            parent.app().toast(parent, R.string.delete_single_fail);
        }

    }

    /**
     * The first tap after the overlay is hidden shows it and schedules one hide check. Later taps
     * only push hideTime forward, and the pending check reschedules itself. Example: a tap at t=0
     * sets hideTime to 5000; a tap at t=3000 moves it to 8000; the check at 5000 re-posts at 6000
     * and 7000 and fades out at 8000.
     */
    @Override
    public void onImageClicked() {
        if (hideTime == 0) {
            // A fade-out still running would hide the overlay as it ends.
            fadeOutAnimator.cancel();
            overlay.setAlpha(0);
            overlay.setVisibility(View.VISIBLE);
            fadeInAnimator.start();
            delayHandler.postDelayed(hideTask, HIDE_TIMEOUT);
        }
        hideTime = new Date().getTime()+HIDE_TIMEOUT;
    }

    @Override
    public void onPermissionExplanationConfirmed(int id) {
        // Runs once the user accepts the explanation dialog that checkStoragePermission shows, and
        // asks the system for the permission.
        if (id == REQ_PM_EXTERNAL_STORAGE) {
            ActivityCompat.requestPermissions(this,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                REQ_PM_EXTERNAL_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == REQ_PM_EXTERNAL_STORAGE) {
            // An empty grantResults array, which a cancelled request can produce, counts as
            // refused. When permission is granted the download that was deferred runs now.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                download();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Returns true only when write access is already granted. Otherwise it starts either the
     * explanation dialog or the system request and returns false, and the download goes ahead
     * later from onRequestPermissionsResult.
     */
    private boolean checkStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                PermissionExplanationDialogFragment
                    .create(R.string.permission_explanation_storage, REQ_PM_EXTERNAL_STORAGE)
                    .show(getFragmentManager(), PermissionExplanationDialogFragment.TAG);

            } else {
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    REQ_PM_EXTERNAL_STORAGE);
            }
            return false;
        } else {
            return true;
        }
    }

    private void download() {
        // The current page is read when this runs, so after a permission prompt it downloads
        // whatever page is showing at that moment.
        FilesProvider.FFile cursor = adapter.getFileForPosition(pager.getCurrentItem());

        if (cursor != null) {
            DownloadService.download(this.app, cursor.mountId, cursor.path, cursor.name, false);
        }
    }

    @Override
    public void onShareCancel() {

    }

    @Override
    public void onShareFailed(Exception ex) {
        Log.w(TAG, "Sharing failed.", ex);
        // Both share tasks send their errors here, so all sharing failures end in the same
        // snackbar.
        app().snack(pager, getResources().getString(R.string.share_failed));
    }

    @Override
    public void onShareInternal(FilesProvider.FFile target) {
        tasks().add(new ShareInternalTask(this)).execute(target);
    }

    /**
     * When the link has a password, the text becomes "shortUrl | password", so the recipient gets
     * both in one message.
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
        tasks().add(new ShareLinkTask(this, intent)).execute(target);
    }

    @Override
    public void onShareReceiver(FilesProvider.FFile target, Intent intent) {
        tasks().add(new ShareReceiverTask(this, intent)).execute(target);
    }

    /**
     * Creates an upload receiver for the file's path and hands its text either to the share intent
     * chosen in the dialog or, when there is no intent, to the clipboard.
     */
    protected static class ShareReceiverTask extends BradalinContextTask<BradalinGalleryActivity, FilesProvider.FFile, Receivers.Receiver> {

        Intent intent;

        public ShareReceiverTask(BradalinGalleryActivity parent, Intent intent) {
            super(parent, parent);
            this.intent = intent;
        }

        @Override
        protected Receivers.Receiver doWork(FilesProvider.FFile... params) throws Exception {
            BradalinGalleryActivity a = contextEx();

            FilesProvider.FFile f = params[0];
            Receivers.Receiver r = a.app().api().mounts().mount(f.mountId).receivers().create(f.path);

            // The password is adjusted only when the file had no receiver before and the
            // local-security resource flag is on. The preference decides between resetting the
            // password and removing it, and the returned receiver replaces r so its password
            // fields are current.
            if (!f.hasReceiver && a.getResources().getBoolean(R.bool.net_bradalin_app_config_enablelocalsecurity)) {
                if (a.app().prefs().isSecurityUlPassword()) {
                    r = a.app().api().mounts().mount(f.mountId).receivers().receiver(r.id).password().reset();
                } else {
                    r = a.app().api().mounts().mount(f.mountId).receivers().receiver(r.id).password().delete();
                }
            }

            return r;

        }

        @Override
        protected void onSuccess(Receivers.Receiver result) {
            BradalinGalleryActivity a = contextEx();
            String msg = a.formatReceiverText(result);
            String sub = a.formatReceiverSubject(result);
            // A null intent means the user picked copy rather than an app, so the text goes to the
            // clipboard instead of an activity.
            if (this.intent != null) {
                this.intent.putExtra(Intent.EXTRA_TEXT, msg);
                this.intent.putExtra(Intent.EXTRA_SUBJECT, sub);
                a.startActivity(this.intent);
            } else {
                ClipboardManager clipboard = (ClipboardManager) a.getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Bradalin link", msg);
                clipboard.setPrimaryClip(clip);
            }
        }

        @Override
        protected void onError(Exception err) {
            contextEx().onShareFailed(err);
        }
    }

    /**
     * Works like ShareReceiverTask but creates a download link, and uses the download-password
     * preference and the file's hasLink flag.
     */
    protected static class ShareLinkTask extends BradalinContextTask<BradalinGalleryActivity, FilesProvider.FFile, Links.Link> {

        Intent intent;

        public ShareLinkTask(BradalinGalleryActivity parent, Intent intent) {
            super(parent, parent);
            this.intent = intent;
        }

        @Override
        protected Links.Link doWork(FilesProvider.FFile... params) throws Exception {
            BradalinGalleryActivity a = contextEx();

            FilesProvider.FFile f = params[0];
            Links.Link l = a.app().api().mounts().mount(f.mountId).links().create(f.path);
            if (!f.hasLink && a.getResources().getBoolean(R.bool.net_bradalin_app_config_enablelocalsecurity)) {
                if (a.app().prefs().isSecurityDlPassword()) {
                    l = a.app().api().mounts().mount(f.mountId).links().link(l.id).password().reset();
                } else {
                    l = a.app().api().mounts().mount(f.mountId).links().link(l.id).password().delete();
                }
            }

            return l;
        }

        @Override
        protected void onSuccess(Links.Link link) {
            BradalinGalleryActivity a = contextEx();
            String msg = a.formatLinkText(link);
            String sub = a.formatLinkSubject(link);
            if (this.intent != null) {
                this.intent.putExtra(Intent.EXTRA_TEXT, msg);
                this.intent.putExtra(Intent.EXTRA_SUBJECT, sub);
                a.startActivity(this.intent);
            } else {
                ClipboardManager clipboard = (ClipboardManager) a.getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Bradalin receiver", msg);
                clipboard.setPrimaryClip(clip);
            }
        }

        @Override
        protected void onError(Exception err) {
            contextEx().onShareFailed(err);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_gallery);

        FilesProvider.FFile cursor;

        Intent i = getIntent();

        // An explicit ARG_FILES extra takes precedence. Otherwise the list comes from the app
        // object, and when that is null there is nothing to show, so the activity closes before
        // any view is wired.
        if (i.hasExtra(ARG_FILES)) {
            files = (List<FilesProvider.FFile>) i.getSerializableExtra(ARG_FILES);
        } else {
            files = app().getGalleryFiles();
            if (files == null) {
                finish();
                return;
            }
        }

        // A cursor in saved state, the page shown before recreation, wins over the intent's
        // starting file.
        if (savedInstanceState != null && savedInstanceState.containsKey(ARG_CURSOR)) {
            cursor = (FilesProvider.FFile) savedInstanceState.getSerializable(ARG_CURSOR);
        } else {
            cursor = (FilesProvider.FFile) i.getSerializableExtra(ARG_CURSOR);
        }

        pager = (ViewPager)findViewById(R.id.gallery_pager);

        prev = (ImageButton)findViewById(R.id.gallery_prev);
        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prevPage();
            }
        });

        next = (ImageButton)findViewById(R.id.gallery_next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextPage();
            }
        });

        overlay = findViewById(R.id.overlay);
        overlay.setVisibility(View.GONE);

        download = (ImageButton)findViewById(R.id.download);
        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FilesProvider.FFile cursor = adapter.getFileForPosition(pager.getCurrentItem());
                if (cursor == null) {
                    return;
                }

                if (checkStoragePermission()) {
                    download();
                }
            }
        });

        share = (ImageButton)findViewById(R.id.share);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FilesProvider.FFile cursor = adapter.getFileForPosition(pager.getCurrentItem());
                if (cursor == null) {
                    return;
                }

                ShareAppsDialogFragment d = ShareAppsDialogFragment.createForLink(BradalinGalleryActivity.this, cursor);
                d.show(getFragmentManager(), ShareAppsDialogFragment.TAG);
            }
        });

        delete = (ImageButton)findViewById(R.id.delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FilesProvider.FFile cursor = adapter.getFileForPosition(pager.getCurrentItem());
                if (cursor == null) {
                    return;
                }
                new DeleteFileTask(BradalinGalleryActivity.this).execute(cursor);

            }
        });

        back = (ImageButton)findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Offline files hide the whole toolbar. The check looks at the cursor, or at the first
        // list entry when the list is non-empty.
        if ((cursor != null && cursor instanceof OfflineFilesProvider.FFileOffline) || files.size() > 0 && files.get(0) instanceof OfflineFilesProvider.FFileOffline) {
            View toolbar = findViewById(R.id.toolbar);
            toolbar.setVisibility(View.GONE);
        }

        fadeOutAnimator = AnimatorInflater.loadAnimator(this, R.animator.fade_to_transparent);
        fadeOutAnimator.setTarget(overlay);
        fadeOutAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                overlay.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        // Fade-in reuses the fade-to-transparent animator, and the reversing interpolator makes it
        // run from transparent to opaque.
        fadeInAnimator = AnimatorInflater.loadAnimator(this, R.animator.fade_to_transparent);
        fadeInAnimator.setInterpolator(new ReverseInterpolator());
        fadeInAnimator.setTarget(overlay);

        delayHandler = new Handler();
        hideTime = 0;

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                setPrevNextVisibility();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Keeps one page on each side of the current one alive, so neighbouring images are ready
        // when the user swipes.
        pager.setOffscreenPageLimit(1);

        adapter = new MediaListAdapter();
        pager.setAdapter(adapter);

        if (cursor != null) {
            // The cursor may not be in the list; then pos is -1 and the pager stays on page 0.
            int pos = adapter.getPositionForFile(cursor);
            if (pos >= 0) {
                pager.setCurrentItem(pos);
            }
        }

        setPrevNextVisibility();
    }

    /**
     * Maps the animation fraction f to |1 - f|, so 0 gives 1, 0.25 gives 0.75 and 1 gives 0, and
     * the animator runs backwards.
     */
    private static class ReverseInterpolator implements Interpolator {
        @Override
        public float getInterpolation(float value) {
            return Math.abs(1.0f - value);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        // Saves the current file under ARG_CURSOR the same way the single-argument variant below
        // does.
        super.onSaveInstanceState(outState, outPersistentState);

        FilesProvider.FFile cursor = adapter.getFileForPosition(pager.getCurrentItem());
        if (cursor != null) {
            outState.putSerializable(ARG_CURSOR, cursor);
        }
    }

    /**
     * Posted by onImageClicked. Each run either fades the overlay out, after which the fade-out
     * listener sets it GONE, or checks again in HIDE_CHECK, so the overlay can hide up to about a
     * second after hideTime.
     */
    private Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            if (new Date().getTime() >= hideTime) {
                // hideTime is reset before the fade starts, so a tap during the fade-out goes
                // through the show path again and cancels the animator.
                hideTime = 0;
                fadeOutAnimator.start();
            } else {
                delayHandler.postDelayed(hideTask, HIDE_CHECK);
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate can finish before the adapter and pager exist (no file list), so nothing is
        // saved in that case.
        if (adapter == null || pager == null) {
            return;
        }
        FilesProvider.FFile f = adapter.getFileForPosition(pager.getCurrentItem());
        if (f != null) {
            outState.putSerializable(ARG_CURSOR, f);
        } else {
            // With no current file, the key is removed so that a restore does not bring back a
            // stale cursor.
            outState.remove(ARG_CURSOR);
        }
    }

    protected void prevPage() {
        int pos = pager.getCurrentItem();
        if (files == null) {
            return;
        }
        if (pos > 0) {
            pager.setCurrentItem(pos-1);
        }
    }

    protected void nextPage() {
        int pos = pager.getCurrentItem();
        if (files == null) {
            return;
        }
        // Example with three files: from position 1 the pager moves to 2, and from position 2 it
        // stays, because 2 is not less than 2.
        if (pos < files.size()-1) {
            pager.setCurrentItem(pos+1);
        }
    }

    /**
     * Called on create, on every page selection and after a deletion. The arrows depend only on
     * position and list size; share and delete follow the current file's permLink and permWrite
     * flags.
     */
    protected void setPrevNextVisibility() {
        int pos = pager.getCurrentItem();
        if (pos <=0) {
            prev.setVisibility(View.GONE);
        } else {
            prev.setVisibility(View.VISIBLE);
        }
        // With an empty list, size-1 is -1, so next is hidden, and the range check below hides
        // delete and share too.
        if (files == null || pos >= files.size()-1) {
            next.setVisibility(View.GONE);
        } else {
            next.setVisibility(View.VISIBLE);
        }
        if (files == null || pos < 0 || pos >= files.size()) {
            delete.setVisibility(View.GONE);
            share.setVisibility(View.GONE);
        } else {
            // pos has already been checked against the list bounds here, so getFileForPosition
            // returns a file and not null.
            FilesProvider.FFile f = adapter.getFileForPosition(pos);
            if (f.permLink) {
                this.share.setVisibility(View.VISIBLE);
            } else {
                this.share.setVisibility(View.GONE);
            }
            if (f.permWrite) {
                this.delete.setVisibility(View.VISIBLE);
            } else {
                this.delete.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Pages are built straight from the activity's files list, so changes to that list take effect
     * only after notifyDataSetChanged.
     */
    protected class MediaListAdapter extends FragmentStatePagerAdapter {

        public MediaListAdapter() {
            super(getFragmentManager());
        }

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Fragment getItem(int position) {
            FilesProvider.FFile f = files.get(position);

            Bundle args = new Bundle();
            args.putSerializable(ImageFragment.ARG_FILE, f);
            // Each page gets its file through the fragment arguments under ImageFragment.ARG_FILE.
            return Fragment.instantiate(BradalinGalleryActivity.this, ImageFragment.class.getName(), args);
        }

        public int getPositionForFile(FilesProvider.FFile target) {
            int p = 0;

            for (FilesProvider.FFile f : files) {
                // Files match on mountId and path, not identity, so a deserialized cursor that is
                // a different instance still finds its page.
                if (f.mountId.equals(target.mountId) && f.path.equals(target.path)) {
                    return p;
                }
                p++;
            }

            return -1;
        }

        /**
         * Returns null for any position outside the list, which the button handlers and download
         * use as their "no current file" check.
         */
        public FilesProvider.FFile getFileForPosition(int pos) {
            if (pos < 0 || pos >= files.size()) {
                return null;
            }
            return files.get(pos);
        }

        @Override
        public int getItemPosition(Object object) {
            // An object not found in the list becomes POSITION_NONE, which tells
            // FragmentStatePagerAdapter to drop that page and build it again on the next data
            // change.
            int p = files.indexOf(object);
            if (p < 0) {
                p = FragmentStatePagerAdapter.POSITION_NONE;
            }
            return p;
        }
    }

}
