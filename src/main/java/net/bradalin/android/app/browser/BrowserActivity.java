/*
 * Main file-browsing screen: it swaps list fragments (mounts, deleted, recent, jobs, offline) into
 * the R.id.list container, opens files and reacts to whether the server can be reached. Between
 * onStart and onStop, connectivity broadcasts clear the back stack and switch to either the
 * offline list or the mount list. Intents received at creation or through onNewIntent go to
 * processIntent, which either starts a mount lookup task or runs a search. Images open in the
 * gallery, offline copies open through a content URI, and other files open through a download URL
 * fetched by a task; if no app can view that URL, the file is held in downloadFile until storage
 * permission allows a DownloadService download. While a ContextualMode is active, a separate
 * contextbar toolbar takes the place of the main toolbar.
 */
package net.bradalin.android.app.browser;

import android.Manifest;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.bradalin.android.app.account.CloudConnectActivity;
import net.bradalin.android.app.browser.dialogs.MediaUploadIntroDialogFragment;
import net.bradalin.android.app.browser.files.FileBrowserFragment;
import net.bradalin.android.app.browser.files.bradalin.BradalinBrowserFragment;
import net.bradalin.android.app.browser.files.bradalin.TrashBrowserFragment;
import net.bradalin.android.app.browser.files.offline.OfflineBrowserFragment;
import net.bradalin.android.app.browser.jobs.JobListFragment;
import net.bradalin.android.app.browser.mounts.BaseMountListFragment;
import net.bradalin.android.app.browser.mounts.MainMountListFragment;
import net.bradalin.android.app.files.DeletedFilesProvider;
import net.bradalin.android.app.files.FilesProvider;
import net.bradalin.android.app.files.FilesProvider.FFile;
import net.bradalin.android.app.files.MountPathFilesProvider;
import net.bradalin.android.app.files.OfflineFilesProvider;
import net.bradalin.android.app.files.RecentFilesProvider;
import net.bradalin.android.app.files.SearchFilesProvider;
import net.bradalin.android.app.gallery.BradalinGalleryActivity;
import net.bradalin.android.app.media.MediaWatchService;
import net.bradalin.android.app.util.ConnectivityReceiver;
import net.bradalin.android.foundation.services.DownloadService;
import net.bradalin.android.foundation.util.ApiErrors;
import net.bradalin.android.foundation.util.BradalinContextTask;
import net.bradalin.android.foundation.util.MimeUtils;
import net.bradalin.android.foundation.util.PermissionExplanationDialogFragment;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.app.R;

@SuppressWarnings("deprecation")
public class BrowserActivity extends BaseBrowserActivity
        implements FileBrowserFragment.OnFileOpenCallback,
        MainMountListFragment.OnExtendedMountListItemClicked,
        BaseMountListFragment.OnNetworkStateChanged, PermissionExplanationDialogFragment.PermissionDialogCallbacks,
        MediaUploadIntroDialogFragment.MediaUploadIntroDialogCallbacks {

    /**
     * Every action and extra key below is this fully qualified class name plus a suffix, e.g.
     * "net.bradalin.android.app.browser.BrowserActivity.ACTION_UPLOAD_OK".
     */
    private static final String TAG = BrowserActivity.class.getName();
    public static final String ACTION_UPLOAD_OK = TAG + ".ACTION_UPLOAD_OK";
    public static final String ACTION_UPLOAD_FAIL = TAG + ".ACTION_UPLOAD_FAIL";
    public static final String ACTION_UPLOAD_OPEN = TAG + ".ACTION_UPLOAD_OPEN";
    public static final String ARG_MOUNT = TAG + ".ARG_MOUNT";
    public static final String ARG_FILE = TAG + ".ARG_FILE";
    public static final String ARG_PATH = TAG + ".ARG_PATH";

    /**
     * Passed to RecentFilesProvider as its limit in recent().
     */
    private static final int MAX_RECENT_FILES = 256;
    /**
     * The two request codes are shared by the direct permission requests and the explanation
     * dialog, so onPermissionExplanationConfirmed and onRequestPermissionsResult can tell the
     * storage-download flow from the auto-upload flow.
     */
    private static final int REQ_PM_EXTERNAL_STORAGE = 1;
    private static final int REQ_PM_AUTOUPLOAD = 141;
    /**
     * Null whenever the normal toolbar is showing; back handling and the contextbar listeners
     * check it before forwarding anything.
     */
    ContextualMode contextualMode;
    Toolbar contextbar;
    /**
     * File waiting for storage permission before it is downloaded; set in
     * DownloadUrlTask.onSuccess and cleared after an immediate download or after the storage
     * permission result arrives.
     */
    FilesProvider.FFile downloadFile;
    /**
     * Source of the mount and path scope for searches whose intent carries no APP_DATA bundle, and
     * for onSearchRequested.
     */
    SearchContextProvider searchContextProvider;
    /**
     * Registered in onStart and unregistered in onStop through LocalBroadcastManager, so server
     * reachability changes are handled only while the activity is started; any other action is
     * ignored.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ConnectivityReceiver.ACTION_SERVER_ACCESSIBLE.equals(action)) {
                BrowserActivity.this.onNetworkRestored();
            } else if (ConnectivityReceiver.ACTION_SERVER_INACCESSIBLE.equals(action)) {
                BrowserActivity.this.onNetworkError();
            }
        }
    };

    public void setSearchContextProvider(SearchContextProvider searchContextProvider) {
        this.searchContextProvider = searchContextProvider;
    }

    /**
     * The menu is cleared before the mode's onStart so the mode inflates into an empty menu; only
     * then are the toolbars swapped, hiding the main toolbar and showing the contextbar.
     */
    public void startContextualMode(ContextualMode mode) {
        this.contextualMode = mode;
        Menu contextbarMenu = contextbar.getMenu();
        contextbarMenu.clear();
        this.contextualMode.onStart(getMenuInflater(), contextbarMenu, contextbar);

        toolbar.setVisibility(View.GONE);
        contextbar.setVisibility(View.VISIBLE);
    }

    public void stopContextualMode(ContextualMode mode) {
        // Only the mode that is currently active can end itself; a call with any other mode does
        // nothing, so an older mode finishing late cannot hide the contextbar of a newer one.
        if (this.contextualMode != null && this.contextualMode == mode) {
            contextbar.setVisibility(View.GONE);
            toolbar.setVisibility(View.VISIBLE);

            this.contextualMode.onStop();
            this.contextualMode = null;
        }
    }

    @Override
    public void onNetworkError() {
        // Shows the offline-only snackbar on the list view, clears the back stack and then shows
        // the offline file list.
        app.snack(findViewById(R.id.list), R.string.files_list_error_offline_only);

        FragmentManager fragmentManager = getFragmentManager();
        try {
            // FragmentManager.popBackStack only queues a pop, so the count stays the same during
            // the loop and one pop is queued for each entry counted at the start.
            for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
                fragmentManager.popBackStack();
            }
        } catch (IllegalStateException e) {
            // Back stack could not be popped; ignore.
        }

        // No icon or title views are passed, because the switch is triggered by connectivity and
        // not by a tapped list item.
        offline(null, null);
    }

    @Override
    public void onNetworkRestored() {
        FragmentManager fragmentManager = getFragmentManager();
        try {
            for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
                fragmentManager.popBackStack();
            }
        } catch (IllegalStateException e) {
            // Back stack could not be popped; ignore.
        }

        mounts();
    }

    @Override
    public void onBackPressed() {
        // Back first leaves contextual mode; otherwise the default back runs, and the activity
        // finishes once that leaves the back stack empty.
        if (contextualMode != null) {
            stopContextualMode(contextualMode);
        } else {
            super.onBackPressed();
            if (getFragmentManager().getBackStackEntryCount() == 0) {
                finish();
            }
        }
    }

    /**
     * Upload result actions go to OpenMountPathFile, which reads the ARG_MOUNT, ARG_PATH and
     * ARG_FILE extras; ACTION_SEARCH is scoped by the APP_DATA bundle or, when that is missing, by
     * searchContextProvider. A null intent or action, and any other action, does nothing.
     */
    protected void processIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_UPLOAD_OK) || action.equals(ACTION_UPLOAD_OPEN) || action.equals(ACTION_UPLOAD_FAIL)) {
                    // The task is added to tasks and then executed with the whole intent as its
                    // only parameter.
                    tasks.add(new OpenMountPathFile(this)).execute(intent);
                } else if (action.equals(Intent.ACTION_SEARCH)) {
                    String query = intent.getStringExtra(SearchManager.QUERY);
                    Bundle context = intent.getBundleExtra(SearchManager.APP_DATA);
                    String mountId = null;
                    String path = null;

                    // A search started through onSearchRequested normally already has APP_DATA;
                    // this fallback covers search intents that arrive without it.
                    if (context == null && searchContextProvider != null) {
                        context = searchContextProvider.getSearchContext();
                    }

                    // Keys missing from the bundle stay null; e.g. a bundle holding only ARG_MOUNT
                    // leads to search(query, mountId, null), and with no bundle at all both the
                    // mount and the path are null.
                    if (context != null) {
                        mountId = context.getString(SearchFilesProvider.ARG_MOUNT, null);
                        path = context.getString(SearchFilesProvider.ARG_PATH, null);
                    }

                    search(query, mountId, path);
                }
            }
        }
    }

    @Override
    public boolean onSearchRequested() {
        Bundle context = null;

        if (searchContextProvider != null) {
            context = searchContextProvider.getSearchContext();
        }

        // The provider's bundle is handed to the system search UI as app data and comes back as
        // SearchManager.APP_DATA in the resulting ACTION_SEARCH intent; there is no initial query
        // and global search is off. Returning true marks the request as handled.
        startSearch(null, false, context, false);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The contextbar is looked up only after super.onCreate, and both of its listeners read
        // contextualMode when they fire, not now.
        this.contextbar = (Toolbar) findViewById(R.id.contextbar);
        this.contextbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_bar_back, getTheme()));
        this.contextbar.setOverflowIcon(getResources().getDrawable(R.drawable.ic_bar_more, getTheme()));
        this.contextbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // With no active mode, a click is reported as unhandled.
                return contextualMode != null ? contextualMode.onContextualItemClicked(item) : false;
            }
        });
        this.contextbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (contextualMode != null) {
                    stopContextualMode(contextualMode);
                }
            }
        });

        // Handles the launching intent once; later intents arrive through onNewIntent.
        processIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent is not called, so getIntent() still returns the launching intent afterwards.
        processIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityReceiver.ACTION_SERVER_ACCESSIBLE);
        intentFilter.addAction(ConnectivityReceiver.ACTION_SERVER_INACCESSIBLE);

        // Pairs with unregisterReceiver in onStop.
        broadcastManager.registerReceiver(this.connectivityReceiver, intentFilter);

        // Runs on every start, together with the media backup task when the preference is on.
        MediaWatchService.startUpload(app);

        if (app().prefs().isMediaBackupEnabled()) {
            app().startMediaBackupTask();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);

        broadcastManager.unregisterReceiver(this.connectivityReceiver);
    }

    @Override
    public void deleted(ImageView icon, TextView title) {
        // deleted, recent, jobs and offline all follow the same steps: build the fragment, put its
        // provider or data and its icon into args, set up the transition from the tapped icon and
        // title, then replace the list container and add the change to the back stack so that back
        // returns to the previous list.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        FileBrowserFragment fragment = new TrashBrowserFragment();

        Bundle args = new Bundle();
        args.putSerializable(FileBrowserFragment.ARG_PROVIDER,
                new DeletedFilesProvider(getResources().getString(R.string.list_deleted_files)));
        args.putInt(FileBrowserFragment.ARG_ICON, R.drawable.ic_action_delete);

        // setUpTransition receives the same args bundle before setArguments hands it to the
        // fragment.
        setUpTransition(fragment, transaction, args, icon, title);

        fragment.setArguments(args);

        transaction.replace(R.id.list, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void recent(ImageView icon, TextView title) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        FileBrowserFragment fragment = new BradalinBrowserFragment();

        Bundle args = new Bundle();
        // Recent files are capped at MAX_RECENT_FILES, which is 256.
        args.putSerializable(FileBrowserFragment.ARG_PROVIDER,
                new RecentFilesProvider(getResources().getString(R.string.list_recent_files), MAX_RECENT_FILES));
        args.putInt(FileBrowserFragment.ARG_ICON, R.drawable.ic_bar_schedule);

        setUpTransition(fragment, transaction, args, icon, title);

        fragment.setArguments(args);

        transaction.replace(R.id.list, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void jobs(Mounts mounts, ImageView icon, TextView title) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        JobListFragment fragment = new JobListFragment();

        Bundle args = new Bundle();
        // Passes the Mounts object to the job list as a serialized argument, not as a provider.
        args.putSerializable(JobListFragment.ARG_MOUNTS, mounts);
        args.putInt(JobListFragment.ARG_ICON, R.drawable.ic_bar_jobs);

        setUpTransition(fragment, transaction, args, icon, title);

        fragment.setArguments(args);

        transaction.replace(R.id.list, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void connect(String cloud, String refreshUrl) {
        // Connecting a cloud is delegated to CloudConnectActivity, which receives the cloud name
        // and refresh URL.
        CloudConnectActivity.start(this, cloud, refreshUrl);
    }

    @Override
    public void offline(ImageView icon, TextView title) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        FileBrowserFragment fragment = new OfflineBrowserFragment();

        Bundle args = new Bundle();
        args.putSerializable(FileBrowserFragment.ARG_PROVIDER, new OfflineFilesProvider(getResources()
                .getString(R.string.list_offline_files)));
        args.putInt(FileBrowserFragment.ARG_ICON, R.drawable.ic_bar_offline_files);

        setUpTransition(fragment, transaction, args, icon, title);

        fragment.setArguments(args);

        transaction.replace(R.id.list, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onFileOpen(List<FFile> fileList, FFile fileToOpen) {
        // For an image, the gallery gets every image in fileList, in list order; e.g. a list of
        // a.jpg, b.txt and c.png with c.png opened gives the gallery a.jpg and c.png, with c.png
        // as the file to open.
        if (MimeUtils.isImage(fileToOpen.name)) {
            ArrayList<FFile> images = new ArrayList<FFile>();
            for (FFile f : fileList) {
                if (MimeUtils.isImage(f.name)) {
                    images.add(f);
                }
            }
            // The list can be empty only when no file in fileList has an image name; then nothing
            // is opened.
            if (!images.isEmpty()) {
                BradalinGalleryActivity.start(this, app(), images, fileToOpen);
            }
        } else {
            openFile(fileToOpen);
        }
    }

    private void openFile(FFile fileToOpen) {
        // Files that are not offline copies need a download URL from the API, which the task
        // fetches; offline copies open directly from localPath.
        if (!(fileToOpen instanceof OfflineFilesProvider.FFileOffline)) {
            tasks.add(new DownloadUrlTask(this)).execute(fileToOpen);
        } else {
            File local = new File(((OfflineFilesProvider.FFileOffline) fileToOpen).localPath);
            // Wraps the local file in a FileProvider content URI under the authority stored in
            // resources, so the viewer never gets a raw file path.
            Uri contentUri = FileProvider.getUriForFile(BrowserActivity.this,
                    getResources().getString(R.string.net_bradalin_app_config_files_authority), local);

            Intent openIntent = new Intent(Intent.ACTION_VIEW);
            openIntent.setDataAndType(contentUri, fileToOpen.mime);
            // Gives the receiving app read access to this one URI.
            openIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                startActivity(openIntent);
            } catch (ActivityNotFoundException ex) {
                Log.w(TAG, "No activity for opening " + fileToOpen.name + " of type " + fileToOpen.mime + " found.",
                        ex);
                app().toast(
                        BrowserActivity.this,
                        getResources().getString(R.string.error_open_no_application, fileToOpen.name)
                );
            }
        }
    }

    @SuppressWarnings("PointlessBooleanExpression")
    public boolean checkAutoUploadPermissions() {
        boolean isGranted = true;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            isGranted = false;
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                PermissionExplanationDialogFragment
                        .create(R.string.permission_explanation_photo_upload, REQ_PM_AUTOUPLOAD)
                        .show(getFragmentManager(), PermissionExplanationDialogFragment.TAG);
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                        REQ_PM_AUTOUPLOAD
                );
            }
        }
        return isGranted;
    }

    @Override
    public void onPermissionExplanationConfirmed(int requestCode) {
        if (requestCode == REQ_PM_EXTERNAL_STORAGE) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQ_PM_EXTERNAL_STORAGE
            );
        } else if (requestCode == REQ_PM_AUTOUPLOAD) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                    REQ_PM_AUTOUPLOAD
            );
        }
    }

    @SuppressWarnings("PointlessBooleanExpression")
    private boolean checkStoragePermission() {
        boolean isGranted = true;
        if (ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            isGranted = false;
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                PermissionExplanationDialogFragment
                        .create(R.string.permission_explanation_storage, REQ_PM_EXTERNAL_STORAGE)
                        .show(getFragmentManager(), PermissionExplanationDialogFragment.TAG);
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQ_PM_EXTERNAL_STORAGE
                );
            }
        }
        return isGranted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == REQ_PM_EXTERNAL_STORAGE) {
            // grantResults is empty when the permission dialog is interrupted, so the length is
            // checked before index 0 is read.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (downloadFile != null) {
                    DownloadService.download(
                            app,
                            downloadFile.mountId,
                            downloadFile.path,
                            downloadFile.name,
                            true
                    );
                }
            }
            // Cleared whether or not permission was granted, so a later grant cannot download a
            // file the user asked for earlier.
            downloadFile = null;
        } else if (requestCode == REQ_PM_AUTOUPLOAD
                && grantResults.length == 2
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && grantResults[1] == PackageManager.PERMISSION_GRANTED) {

            // Backup starts only if both results, in the order requested, are granted and the
            // preference is still enabled.
            if (app().prefs().isMediaBackupEnabled()) {
                app().startMediaBackupTask();
            }
        } else {
            // Also reached for REQ_PM_AUTOUPLOAD when either permission is denied or the result
            // count is not two.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected FileBrowserFragment getFileListFragment() {
        // Supplies the browser variants of the file list and mount list fragments for this screen.
        return new BradalinBrowserFragment();
    }

    @Override
    protected BaseMountListFragment getMountListFragment() {
        return new MainMountListFragment();
    }

    @Override
    public void onMediaUploadIntroDone() {
        // If permissions are missing, checkAutoUploadPermissions starts a request and backup
        // instead starts from onRequestPermissionsResult once both are granted.
        if (checkAutoUploadPermissions()) {
            if (app().prefs().isMediaBackupEnabled()) {
                app().startMediaBackupTask();
            }
        }
    }

    /**
     * The bundle it returns is read with the SearchFilesProvider.ARG_MOUNT and ARG_PATH keys; a
     * null bundle means the search has no scope.
     */
    public interface SearchContextProvider {
        Bundle getSearchContext();
    }

    /**
     * doWork fetches the file's download URL from the API and builds an ACTION_VIEW intent for it;
     * onSuccess starts that intent and, when no app can handle it, falls back to a DownloadService
     * download.
     */
    protected static class DownloadUrlTask extends BradalinContextTask<BrowserActivity, FFile, Intent> {
        /**
         * Kept from doWork so that onSuccess and onError can refer to the file.
         */
        private FFile file;

        public DownloadUrlTask(BrowserActivity context) {
            super(context, context.tasks());
        }

        @Override
        protected Intent doWork(FFile... params) throws Exception {
            // Only the first parameter is used.
            this.file = params[0];

            String mime = MimeUtils.getMimeType(this.file.name);

            String url = contextEx().app.api().mounts().mount(file.mountId).files()
                    .getDownloadUrl(file.path);

            Intent openIntent = new Intent(Intent.ACTION_VIEW);
            // A MIME type from the name that is only the generic application/octet-stream is
            // replaced by the type stored on the file.
            if (mime.equals("application/octet-stream")) {
                mime = file.mime;
            }
            openIntent.setDataAndType(Uri.parse(url), mime);

            return openIntent;
        }

        @Override
        protected void onSuccess(Intent openIntent) {
            BrowserActivity context = contextEx();

            try {
                context.startActivity(openIntent);
            } catch (ActivityNotFoundException e) {
                // No app can view the URL: the file is remembered and storage permission is
                // checked. If it is already granted, the download starts now and the field is
                // cleared; otherwise onRequestPermissionsResult downloads it once permission is
                // granted.
                context.downloadFile = file;

                if (context.checkStoragePermission() && context.downloadFile != null) {
                    DownloadService.download(
                            context.app,
                            context.downloadFile.mountId,
                            context.downloadFile.path,
                            context.downloadFile.name,
                            true
                    );

                    context.downloadFile = null;
                }
            }
        }

        @Override
        protected void onError(Exception e) {
            Log.w(TAG, "Failed to open file.", e);

            BrowserActivity context = contextEx();

            // An unauthorized error shows an authentication toast and starts re-authentication;
            // any other error shows a toast naming the file.
            if (ApiErrors.cause(e) == ApiErrors.UNAUTHORIZED) {
                context.app().toast(context, R.string.error_authentication_failed);
                context.app().authRequestAsync(context);
            } else {
                context.app().toast(
                        context,
                        context.getResources().getString(R.string.error_open_failed, file.name)
                );
            }
        }
    }

    /**
     * Looks up the mount named by the ARG_MOUNT extra, wraps it with the ARG_PATH extra in a
     * MountPathFilesProvider, then browses it with the ARG_FILE extra as the file to scroll to; a
     * failure is only logged.
     */
    protected static class OpenMountPathFile extends BradalinContextTask<BrowserActivity, Intent, MountPathFilesProvider> {
        /**
         * Kept from doWork so that onSuccess can read ARG_FILE from the same intent.
         */
        Intent intent;

        public OpenMountPathFile(BrowserActivity context) {
            super(context, context);
        }

        @Override
        protected MountPathFilesProvider doWork(Intent... params) throws Exception {
            intent = params[0];

            String mountId = intent.getStringExtra(ARG_MOUNT);
            String path = intent.getStringExtra(ARG_PATH);

            Mounts.Mount mount = contextEx().app().api().mounts().mount(mountId).get();

            return new MountPathFilesProvider(mount, path);
        }

        @Override
        protected void onSuccess(MountPathFilesProvider mountPathFilesProvider) {
            String fileToScroll = intent.getStringExtra(ARG_FILE);

            contextEx().browse(mountPathFilesProvider, fileToScroll, null, null);
        }

        @Override
        protected void onError(Exception e) {
            Log.w(TAG, "Failed to fetch mount data.", e);
        }
    }

    /**
     * onStart receives an inflater, the cleared contextbar menu and the contextbar itself; onStop
     * runs when stopContextualMode ends this mode; item clicks on the contextbar are forwarded to
     * onContextualItemClicked, whose return value says whether the click was handled.
     */
    public interface ContextualMode {
        void onStart(MenuInflater menuInflater, Menu menu, Toolbar contextbar);

        void onStop();

        boolean onContextualItemClicked(MenuItem menuItem);
    }
}
