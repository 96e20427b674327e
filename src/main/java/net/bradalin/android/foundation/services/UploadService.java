/*
 * Uploads local files, content URIs and whole document trees to a remote mount from a background
 * job queue. The static helpers build intents carrying a mount, a target path and a source, and
 * enqueue them; onHandleWork sends each one to a single-file or a tree upload. Every file passes
 * through Uploader, which checks the upload constraint, probes the account so auth failures are
 * surfaced, streams the data through the API and reports progress into one ongoing notification
 * keyed by JOB_ID. Tree uploads first walk the document tree, creating remote folders and queuing
 * files, then upload the queued files one after another. Each finished file replaces the progress
 * notification with a result notification under FINISHED_NOTIFICATION_ID, and lastNotification
 * throttles progress updates across all items.
 */
package net.bradalin.android.foundation.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

import net.bradalin.android.foundation.R;
import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.android.foundation.util.ApiErrors;
import net.bradalin.android.foundation.util.ChangeMonitor;
import net.bradalin.android.foundation.util.MimeUtils;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.api.http.Request;
import net.bradalin.api.json.JsonException;
import net.bradalin.api.rest.v2.data.Files;

public class UploadService extends JobIntentService {

    private static final String TAG = UploadService.class.getName();
    private static final String NOTIFICATION_CHANNEL_UPLOAD = TAG + ".UPLOAD_CHANNEL";
    /**
     * Used as the enqueue job id, the id of the ongoing progress notification and the request code
     * of its cancel action, so cancelling JOB_ID in success and failure removes exactly that
     * progress notification.
     */
    private static final int JOB_ID = 2000;
    /**
     * Shared by success and failure notifications and their PendingIntents, so each finished
     * upload replaces the previous result and FLAG_UPDATE_CURRENT refreshes the intent's extras.
     */
    private static final int FINISHED_NOTIFICATION_ID = 181;
    /**
     * Minimum gap in milliseconds between progress notifications, compared against wall-clock time
     * in notify.
     */
    private static final long NOTIFY_THRESHOLD = 25;

    public static final String ACTION_UPLOAD_FILE = UploadService.class.getName() + ".ACTION_UPLOAD_FILE";
    public static final String ACTION_UPLOAD_TREE = UploadService.class.getName() + ".ACTION_UPLOAD_TREE";

    public static final String ARG_MOUNT = UploadService.class.getName() + ".ARG_MOUNT";
    public static final String ARG_PATH = UploadService.class.getName() + ".ARG_PATH";
    public static final String ARG_SOURCE_URI = UploadService.class.getName() + ".ARG_SOURCE_URI";
    public static final String ARG_SOURCE_PATH = UploadService.class.getName() + ".ARG_SOURCE_PATH";
    public static final String ARG_CONSTRAINT = UploadService.class.getName() + ".ARG_CONSTRAINT";

    private NotificationManager notificationManager;
    private ABradalinApp app;
    /**
     * Wall-clock milliseconds of the last posted progress notification; shared by every upload
     * this service instance runs, so the throttle spans items.
     */
    private long lastNotification;

    /**
     * One pending upload: the source stream is either given at construction or opened later from
     * sourceUri, and name may be replaced by the server's name once the upload returns.
     */
    private static class Item {
        public String mount;
        public String path;
        public InputStream source;
        public String name;
        public String contentType;
        /**
         * Null when the size is unknown, which is the case for URI and tree uploads; only local
         * file paths set it.
         */
        public Long contentSize;
        /**
         * Local source path for path-based uploads, passed on to the change broadcast after
         * success; null for URI and tree uploads.
         */
        public String extra;
        public String constraint;
        /** A source opened only when its upload starts, so a tree holds one file open at a time. */
        public Uri sourceUri;

        public Item(String mount, String path, String name, String contentType, Long contentSize, InputStream source) {
            this.mount = mount;
            this.path = path;
            this.source = source;
            this.name = name;
            this.contentType = contentType;
            this.contentSize = contentSize;
        }

        @Override
        public boolean equals(Object o) {
            return (o instanceof Item
                    && ((Item) o).name.equals(name)
                    && ((Item) o).path.equals(path)
                    && ((Item) o).mount.equals(mount));
        }

        /**
         * Hashes the same mount, path and name that equals compares, so equal items hash alike.
         */
        @Override
        public int hashCode() {
            return (mount + ":" + PathUtils.join(path, name)).hashCode();
        }

        @Override
        public String toString() {
            return "Upload: " + name + "->" + "(" + mount + ":" + path + ")";
        }
    }

    /**
     * Runs one Item on the calling thread and doubles as the transfer callback, so the API can
     * poll it for cancellation and feed it progress.
     */
    private static class Uploader implements Runnable, Request.TransferCallback {
        UploadService service;
        Item current;
        /**
         * Last percentage posted, used to suppress repeats of the same value.
         */
        int lastProgress = 0;

        public Uploader(UploadService service, Item current) {
            this.current = current;
            this.service = service;
        }

        @Override
        public void run() {
            // When the constraint forbids the upload, the item is dropped with no notification at
            // all, neither success nor failure.
            if (current.constraint != null) {
                if (!service.app.isConstrainedUploadAllowed(current.constraint)) {
                    return;
                }
            }

            // Probe of the account; only an unauthorized error triggers the auth notice, every
            // other error is ignored, and the upload is attempted in every case.
            try {
                service.app.api().self().get();
            } catch(Exception ex) {
                if(ApiErrors.cause(ex) == ApiErrors.UNAUTHORIZED) {
                    service.app.authFailNotify();
                }
            }

            // Success is posted only when upload returns normally; any exception, including one
            // raised after cancellation, turns into a failure notification.
            try {
                service.upload(current, this);
                service.success(current);
            } catch (Exception ex) {
                Log.w(TAG, "Failed to upload " + current, ex);
                service.failure(current);
            }
        }

        /**
         * Polled during the transfer: it stops once the job is stopped by the system or the
         * constraint no longer allows uploading, so permission is rechecked mid-transfer, not only
         * at start.
         */
        @Override
        public boolean isCancelled() {
            return service.isStopped() || !service.app.isConstrainedUploadAllowed(current.constraint);
        }

        @Override
        public void progress(Long transferred, Long total) {
            if(transferred != null && total != null) {
                // Rounds to a whole percentage; for example 512 of 2048 bytes gives 25.
                int currentProgress = (int)Math.round((double)transferred * 100 / (double)total);
                // Posts 0 and every increase of at least one point; a repeat such as 25 after 25
                // is skipped, while 26 is posted.
                if(currentProgress == 0 || currentProgress - lastProgress >= 1) {
                    lastProgress = currentProgress;
                    service.notify(current.name, current.mount, current.path, currentProgress);
                }
            } else {
                // Unknown transferred or total size is shown as an indeterminate bar via -1.
                service.notify(current.name, current.mount, current.path, -1);
            }
        }
    }

    /**
     * Uploads a document tree in two phases: walk all folders first, creating them remotely and
     * queuing files, then drain the queue.
     */
    private static class TreeUploader implements Runnable {
        UploadService service;
        Uri root;
        String mount;
        String path;
        /**
         * Filled depth-first by uploadLevel and drained in insertion order by run.
         */
        Queue<Item> items = new LinkedList<Item>();
        String constraint;

        public TreeUploader(UploadService service, Uri root, String mount, String path, String constraint) {
            this.root = root;
            this.mount = mount;
            this.path = path;
            this.constraint = constraint;
            this.service = service;
        }

        /**
         * Walks one folder level: the target folder is ensured first, then subfolders recurse into
         * path/name and files are queued under this level's path. Nothing is uploaded here; the
         * queued items hold their document URIs, opened when TreeUploader.run polls them. A level
         * that fails is reported as a failed upload of its folder.
         */
        private void uploadLevel(ContentResolver resolver, Uri treeUri, Uri uri, String mount, String path) {
            // A null cursor skips this level and everything below it without any notification.
            Cursor cursor = resolver.query(uri, null, null, null, null);

            if(cursor != null) {
                try {
                    try {
                        service.app.api().self().get();
                    } catch(Exception ex) {
                        if(ApiErrors.cause(ex) == ApiErrors.UNAUTHORIZED) {
                            service.app.authFailNotify();
                        }
                    }

                    // Ensured before the children are read, so each subfolder created during
                    // recursion already has its parent on the server.
                    service.ensureDir(mount, path);

                    while(cursor.moveToNext()) {
                        String mime = cursor.getString(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE));
                        String id = cursor.getString(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID));
                        String name = cursor.getString(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME));

                        // Subfolders recurse immediately, so all folders are created before any
                        // queued file is uploaded.
                        if(mime.equals(DocumentsContract.Document.MIME_TYPE_DIR)) {
                            Uri dirUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, id);
                            String dirPath = PathUtils.join(path, name);
                            uploadLevel(resolver, treeUri, dirUri, mount, dirPath);
                        } else {
                            Uri fileUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, id);
                            // Size stays null and the stream is left unopened until run reaches
                            // this item.
                            Item i = new Item(mount, path, name, mime, null, null);
                            i.sourceUri = fileUri;
                            i.constraint = constraint;
                            items.add(i);
                        }
                    }
                } catch(Exception ex) {
                    Log.w(TAG, "Failed to copy a subtree @ " + uri, ex);
                    // Reports the folder itself by splitting its path; for example
                    // "/a/Photos/Trips" becomes path "/a/Photos" and name "Trips", which join back
                    // to the full path in the notification. Children of this level not yet reached
                    // are skipped, but items queued earlier stay queued.
                    service.failure(new Item(mount, PathUtils.parent(path), PathUtils.last(path), null, null, null));
                } finally {
                    cursor.close();
                }
            }
        }

        @Override
        public void run() {
            String rootName;

            ContentResolver resolver = service.getContentResolver();
            // Document URI of the picked root itself, not of its children, queried only to read
            // its display name.
            Uri childrenUri = DocumentsContract.buildDocumentUriUsingTree(
                    root,
                    DocumentsContract.getTreeDocumentId(root));

            Cursor cursor = resolver.query(childrenUri, null, null, null, null);

            if(cursor == null) {
                Log.w(TAG, "Failed to get subtree root name.");
                return;
            }

            try {
                if(cursor.moveToFirst()) {
                    rootName = cursor.getString(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME));
                } else {
                    Log.w(TAG, "Failed to get subtree root name.");
                    return;
                }
            } finally {
                cursor.close();
            }

            // The tree is placed under path/rootName, where rootName is the display name of the
            // picked root. For example, a root named "Photos" with path "/a" goes to "/a/Photos".
            uploadLevel(resolver, root, DocumentsContract.buildChildDocumentsUriUsingTree(root, DocumentsContract.getTreeDocumentId(root)), mount, PathUtils.join(path, rootName));

            // Each stream is opened just before its upload, so at most one file is open at a time;
            // a file that cannot be opened gets a failure notification and the loop moves on to
            // the next.
            while(! items.isEmpty()) {
                Item i = items.poll();
                try {
                    i.source = resolver.openInputStream(i.sourceUri);
                } catch(Exception ex) {
                    Log.w(TAG, "Failed to open " + i.sourceUri, ex);
                    service.failure(i);
                    continue;
                }
                new Uploader(service, i).run();
            }
        }
    }

    /**
     * Last-resort name when the URI yields neither a display name nor a path segment; the random
     * UUID keeps it unique.
     */
    private String generateName() {
        return "upload-" + UUID.randomUUID().toString();
    }

    /**
     * Returns null when the cursor lacks the display-name column, letting the caller fall back to
     * other sources.
     */
    private String getCursorName(Cursor cursor) {
        String name = null;
        int idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        if(idx >= 0) {
            name = cursor.getString(idx);
        }
        return name;
    }

    private String getUriName(Uri uri) {
        return uri.getLastPathSegment();
    }

    /**
     * Handles one file upload. When both source extras are present, the local path wins over the
     * URI.
     */
    private void processUploadFile(Intent intent) {
        String mount = intent.getStringExtra(ARG_MOUNT);
        String path = intent.getStringExtra(ARG_PATH);

        String constraint = intent.getStringExtra(ARG_CONSTRAINT);

        try {
            String name = null, type = null, sourcePath = null;
            Long size = null;
            InputStream content = null;

            if(intent.hasExtra(ARG_SOURCE_PATH)) {
                sourcePath = intent.getStringExtra(ARG_SOURCE_PATH);
                File f = new File(sourcePath);
                // A missing path or a directory leaves content null, so the request ends as a
                // logged bad request with no notification.
                if(f.exists() && f.isFile()) {
                    name = PathUtils.last(sourcePath);
                    type = MimeUtils.getMimeType(sourcePath);
                    size = f.length();
                    content = new FileInputStream(f);
                } else {
                    Log.w(TAG, "Source path " + sourcePath + " does not exist or is not a file.");
                }
            } else if(intent.hasExtra(ARG_SOURCE_URI)) {
                Uri uri = intent.getParcelableExtra(ARG_SOURCE_URI);
                ContentResolver resolver = getContentResolver();

                // Only content URIs are asked for a MIME type and display name; other schemes go
                // straight to the path-segment name and the extension-based type.
                if(uri.getScheme().equals("content")) {
                    type = resolver.getType(uri);

                    Cursor cursor = resolver.query(
                            uri,
                            new String[]{ OpenableColumns.DISPLAY_NAME },
                            null,
                            null,
                            null);

                    if(cursor != null) {
                        try {
                            if(cursor.moveToFirst()) {
                                name = getCursorName(cursor);
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                }

                // Name fallback chain: display name, then the last URI path segment, then a
                // generated name.
                if(name == null) {
                    name = uri.getLastPathSegment();
                }

                if(name == null) {
                    name = generateName();
                }

                // MIME type is inferred from the chosen name's extension only when the resolver
                // gave none.
                if(type == null) {
                    type = MimeUtils.getMimeType(name);
                }

                content = resolver.openInputStream(uri);
            }

            if(mount != null && path != null && content != null) {
                Item i = new Item(mount, path, name, type, size, content);
                // Null for URI sources, since sourcePath is only set on the path branch.
                i.extra = sourcePath;
                i.constraint = constraint;
                new Uploader(this, i).run();
            } else {
                Log.w(TAG, "Bad upload request.");
            }
        } catch(Exception ex) {
            // Errors here happen before Uploader runs, for example opening the stream, so they are
            // only logged and no failure notification is shown.
            Log.w(TAG, "Failed to start upload.", ex);
        }
    }

    private void processUploadTree(Intent intent) {
        String mount = intent.getStringExtra(ARG_MOUNT);
        String path = intent.getStringExtra(ARG_PATH);
        Uri uri = intent.getParcelableExtra(ARG_SOURCE_URI);
        String constraint = intent.getStringExtra(ARG_CONSTRAINT);

        // Missing extras are only logged; no notification reaches the user.
        if(uri != null && mount != null && path != null) {
            new TreeUploader(this, uri, mount, path, constraint).run();
        } else {
            Log.w(TAG, "Bad tree upload request.");
        }
    }

    /**
     * JobIntentService calls this on a background thread for each enqueued intent, one at a time,
     * which is why the uploads and the shared lastNotification need no locking here.
     */
    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        if(intent == null || intent.getAction() == null) {
            Log.w(TAG, "No intent or no action.");
            return;
        }

        String action = intent.getAction();
        if(action.equals(ACTION_UPLOAD_FILE)) {
            processUploadFile(intent);
        } else if(action.equals(ACTION_UPLOAD_TREE)) {
            processUploadTree(intent);
        } else {
            Log.w(TAG, "Unknown action: " + action);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The application object must be an ABradalinApp, otherwise the cast fails when the
        // service is created.
        app = (ABradalinApp) getApplication();
        lastNotification = 0;
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // On Android O and later notifications need a channel, so it is created here before any
        // upload can post to it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_UPLOAD,
                    getString(R.string.notification_ch_ul_name),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(getString(R.string.notification_ch_ul_desc));
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Removes the progress notification and posts a tappable failure notice whose intent comes
     * from the app for the item's full remote path.
     */
    protected void failure(Item item) {
        notificationManager.cancel(JOB_ID);
        PendingIntent pending = PendingIntent.getActivity(
                this,
                FINISHED_NOTIFICATION_ID,
                app.uploadFailIntent(item.mount, PathUtils.join(item.path, item.name)),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_UPLOAD);
        builder.setContentTitle(getResources().getString(R.string.upload_note_failure_title))
                .setSmallIcon(R.drawable.ic_bar_upload)
                .setPriority(Notification.PRIORITY_LOW)
                .setOngoing(false)
                .setWhen(new Date().getTime())
                .setContentText(getResources().getString(R.string.upload_note_failure, item.name))
                .setContentIntent(pending)
                .setCategory(Notification.CATEGORY_ERROR)
                .setAutoCancel(true);
        notificationManager.notify(FINISHED_NOTIFICATION_ID, builder.build());
    }

    /**
     * Removes the progress notification, broadcasts the change for the uploaded path and posts a
     * result notice carrying the app's extra actions.
     */
    protected void success(Item item) {
        notificationManager.cancel(JOB_ID);
        PendingIntent defaultIntent = PendingIntent.getActivity(
                this,
                FINISHED_NOTIFICATION_ID,
                app.uploadOkIntent(item.mount, PathUtils.join(item.path, item.name)),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_UPLOAD);
        builder.setContentTitle(getResources().getString(R.string.upload_note_success_title))
                .setSmallIcon(R.drawable.ic_bar_upload)
                .setPriority(Notification.PRIORITY_LOW)
                .setOngoing(false)
                .setWhen(new Date().getTime())
                .setContentText(getResources().getString(R.string.upload_note_success, item.name))
                .setContentIntent(defaultIntent)
                .setCategory(Notification.CATEGORY_PROGRESS)
                .setAutoCancel(true);

        NotificationCompat.Action[] actions = app.uploadOkActions(item.mount, PathUtils.join(item.path, item.name));
        for(NotificationCompat.Action a : actions) {
            builder.addAction(a);
        }

        // Uses item.name after upload has replaced it with the server's name, so listeners see the
        // path that was actually stored.
        ChangeMonitor.broadcastChange(this, item.mount, PathUtils.join(item.path, item.name), item.extra);
        notificationManager.notify(FINISHED_NOTIFICATION_ID, builder.build());
    }

    /**
     * Posts the ongoing progress notification, dropping calls that come within NOTIFY_THRESHOLD of
     * the last one; for example a call at 1020 ms after one at 1000 ms is dropped, while one at
     * 1025 ms is posted. Dropped updates are not replayed.
     */
    protected void notify(String name, String mount, String path, int percentage) {
        long now = new Date().getTime();
        if(now - lastNotification < NOTIFY_THRESHOLD) {
            return;
        } else {
            lastNotification = now;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_UPLOAD);
        Intent targetIntent = CancellationService.getCancellationIntent(this, JOB_ID);
        PendingIntent cancelIntent = PendingIntent.getService(this, JOB_ID, targetIntent, PendingIntent.FLAG_IMMUTABLE);
        String title = getResources().getString(R.string.upload_note_title);
        String content;

        // A null name shows the waiting text instead of the current file.
        if (name != null) {
            content = getResources().getString(R.string.upload_note_current, name);
        } else {
            content = getResources().getString(R.string.upload_note_waiting);
        }

        builder.setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(R.drawable.ic_bar_upload)
                .setPriority(Notification.PRIORITY_LOW)
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_PROGRESS)
                .setWhen(new Date().getTime())
                .addAction(
                        android.R.drawable.ic_menu_close_clear_cancel,
                        getResources().getString(R.string.notification_action_cancel),
                        cancelIntent);


        // Non-negative values draw a determinate bar out of 100; -1 from an unknown size draws an
        // indeterminate one.
        if(percentage >= 0) {
            builder.setProgress(100, percentage, false);
        } else {
            builder.setProgress(0, 0, true);
        }

        notificationManager.notify(JOB_ID, builder.build());
    }

    /**
     * Streams the item to mount/path through the API with cb for progress and cancellation, then
     * copies the server's name into the item, which may differ from the requested one.
     */
    protected void upload(Item item, Request.TransferCallback cb) throws IOException, JsonException {
        Files.UploadOptions options = new Files.UploadOptions();
        options.callback = cb;
        Files.File result = app.api().mounts().mount(item.mount).files().upload(item.path, item.name, item.contentType,
                item.contentSize, item.source, options);

        item.name = result.name;
    }

    /**
     * Makes sure path exists on the mount as a folder. Only the last segment is created, so the
     * parent must already exist; uploadLevel works top-down, so every level except the tree root
     * has its parent ensured first.
     */
    protected void ensureDir(String mount, String path) throws IOException, JsonException {
        Files.File f = null;
        try {
            f = app.api().mounts().mount(mount).files().info(path);
        } catch (IOException ex) {
            // Not-found means the folder must be created; any other lookup error is passed on to
            // abort the caller.
            if (ApiErrors.cause(ex) != ApiErrors.NOTFOUND) {
                throw ex;
            }
        }

        if (f == null) {
            String parent = PathUtils.parent(path);
            String name = PathUtils.last(path);

            app.api().mounts().mount(mount).files().createFolder(parent, name);

            ChangeMonitor.broadcastChange(this, mount, path, null);
        } else if(!f.type.equals("dir")) {
            throw new IOException("Path already exists and is not a folder: " + path);
        }
    }

    /**
     * Enqueues an intent the caller built, which must carry one of the two actions and the
     * matching extras.
     */
    public static void upload(Context ctx, Intent i) {
        enqueueWork(ctx, UploadService.class, JOB_ID, i);
    }

    public static void uploadFile(Context ctx, String mount, String path, String sourcePath, String constraint) {
        Intent i = new Intent(ctx, UploadService.class);
        i.setAction(ACTION_UPLOAD_FILE);
        i.putExtra(ARG_MOUNT, mount);
        i.putExtra(ARG_PATH, path);
        i.putExtra(ARG_SOURCE_PATH, sourcePath);

        // Left out when null; reading an absent extra yields null, which Uploader treats as no
        // constraint.
        if(constraint != null) {
            i.putExtra(ARG_CONSTRAINT, constraint);
        }

        enqueueWork(ctx, UploadService.class, JOB_ID, i);
    }

    public static void uploadFile(Context ctx, String mount, String path, String sourcePath) {
        uploadFile(ctx, mount, path, sourcePath, null);
    }

    /**
     * Sets no constraint, so the upload is never held back by isConstrainedUploadAllowed at start.
     */
    public static void uploadUri(Context ctx, String mount, String path, Uri uri) {
        Intent i = new Intent(ctx, UploadService.class);
        i.setAction(ACTION_UPLOAD_FILE);
        i.putExtra(ARG_MOUNT, mount);
        i.putExtra(ARG_PATH, path);
        i.putExtra(ARG_SOURCE_URI, uri);
        enqueueWork(ctx, UploadService.class, JOB_ID, i);
    }

    /**
     * The URI must be a document tree URI, since TreeUploader reads its tree document id.
     */
    public static void uploadTreeUri(Context ctx, String mount, String path, Uri uri) {
        Intent i = new Intent(ctx, UploadService.class);
        i.setAction(ACTION_UPLOAD_TREE);
        i.putExtra(ARG_MOUNT, mount);
        i.putExtra(ARG_PATH, path);
        i.putExtra(ARG_SOURCE_URI, uri);
        enqueueWork(ctx, UploadService.class, JOB_ID, i);
    }
}
