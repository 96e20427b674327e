/*
 * Keeps a SQLite table that maps remote files, keyed by mount id, path, size and mtime, to local
 * copies fetched through a BradalinCache. Callers acquire a file as read-write, read-only or
 * offline, which finds or inserts a row. Releasing a writable file stamps its "last" time and
 * enqueues push work, and pushUpstream uploads content whose MD5 hash changed, then trims
 * non-offline entries to a 128 MiB budget. syncOffline refreshes offline entries against the
 * remote under a SyncController. One process-wide instance owns the database handle and a shared
 * digest, and many public entry points synchronize on it.
 */
package net.bradalin.android.app.saf;

import android.content.ContentValues;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.files.FilesProvider;
import net.bradalin.android.app.files.OfflineFilesProvider;
import net.bradalin.android.foundation.cache.BradalinCache;
import net.bradalin.android.foundation.util.ApiErrors;
import net.bradalin.android.foundation.util.ChangeMonitor;
import net.bradalin.android.foundation.util.Hex;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.android.foundation.util.TaskManager;
import net.bradalin.api.rest.v2.data.Files;
import net.bradalin.app.R;

public class DocumentCache extends SQLiteOpenHelper {
    private static final String TAG = DocumentCache.class.getName();
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static DocumentCache instance;
    BradalinCache cache;
    /**
     * Single shared MD5 digest, used only inside the synchronized hashFile.
     */
    MessageDigest contentHash;
    BradalinApp app;
    /**
     * Bound to the main looper, so toasts requested from the upload worker run on the UI thread.
     */
    Handler notificationHandler;

    private static final String DATABASE_NAME = "bradalin.provider.db";
    /**
     * Raising this needs a matching step in onUpgrade; version 2 added the offline column.
     */
    private static final int DATABASE_VERSION = 2;

    private static final String TABLE_CACHE = "cache";
    private static final String COLUMN_CACHE_ID = "id";
    private static final String COLUMN_CACHE_REMOTE_PATH = "remote_path";
    private static final String COLUMN_CACHE_LOCAL_PATH = "local_path";
    private static final String COLUMN_CACHE_MOUNT_ID = "mount_id";
    private static final String COLUMN_CACHE_HASH = "hash";
    private static final String COLUMN_CACHE_SIZE = "size";
    private static final String COLUMN_CACHE_MTIME = "mtime";
    private static final String COLUMN_CACHE_RW = "rw";
    private static final String COLUMN_CACHE_MIME = "mime";
    private static final String COLUMN_CACHE_LAST = "last";
    private static final String COLUMN_CACHE_USED = "used";
    private static final String COLUMN_CACHE_OFFLINE = "offline";

    /**
     * local_path is UNIQUE, so every row needs a distinct path, and entries without a file get a
     * generated placeholder. "last" is 0 when no upload is pending and holds the release time in
     * milliseconds otherwise. "used" is the last insert or acquire time and drives purge order.
     */
    private static final String TABLE_CACHE_CREATE =
            "CREATE TABLE " + TABLE_CACHE +
                    " (" +
                       COLUMN_CACHE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                       COLUMN_CACHE_LOCAL_PATH + " TEXT NOT NULL UNIQUE, " +
                       COLUMN_CACHE_MOUNT_ID + " TEXT NOT NULL, " +
                       COLUMN_CACHE_REMOTE_PATH + " TEXT NOT NULL, " +
                       COLUMN_CACHE_HASH + " TEXT NOT NULL," +
                       COLUMN_CACHE_SIZE + " INTEGER NOT NULL, " +
                       COLUMN_CACHE_MTIME + " INTEGER NOT NULL, " +
                       COLUMN_CACHE_RW + " INTEGER NOT NULL, " +
                       COLUMN_CACHE_MIME + " TEXT NOT NULL, " +
                       COLUMN_CACHE_LAST + " INTEGER NOT NULL, " +
                       COLUMN_CACHE_USED + " INTEGER NOT NULL," +
                       COLUMN_CACHE_OFFLINE + " INTEGER NOT NULL DEFAULT 0" +
                    ");";

    private static final String TABLE_CACHE_UPGRADE_1_2 = "ALTER TABLE " + TABLE_CACHE + " ADD COLUMN " + COLUMN_CACHE_OFFLINE + " INTEGER NOT NULL DEFAULT 0;";

    /**
     * This order differs from the CREATE order and must match cursor2CacheEntry, which reads by
     * position. Any query whose rows are converted must use this array.
     */
    private static final String[] COLUMNS_CACHE_ALL = new String[] {
            COLUMN_CACHE_ID,
            COLUMN_CACHE_MOUNT_ID,
            COLUMN_CACHE_REMOTE_PATH,
            COLUMN_CACHE_LOCAL_PATH,
            COLUMN_CACHE_SIZE,
            COLUMN_CACHE_MTIME,
            COLUMN_CACHE_RW,
            COLUMN_CACHE_LAST,
            COLUMN_CACHE_USED,
            COLUMN_CACHE_HASH,
            COLUMN_CACHE_MIME,
            COLUMN_CACHE_OFFLINE
    };

    private static final int HASH_BUFFER_SIZE = 64 * 1024;
    /**
     * 128 MiB, that is 134,217,728 bytes. The int product fits, since it is below 2^31.
     */
    private static final long MAX_SIZE = 128 * 1024 * 1024;
    SQLiteDatabase db;
    /**
     * Static and atomic, so two placeholder paths made in the same millisecond still differ.
     */
    private static AtomicInteger cntr = new AtomicInteger();

    /**
     * In-memory copy of one table row, filled by cursor2CacheEntry.
     */
    private static final class CacheEntry {
        int id;
        String mountId;
        String remotePath;
        String localPath;
        long size;
        long mtime;
        boolean rw;
        long last;
        long used;
        String mime;
        String hash;
        boolean offline;
    }

    /**
     * Reads columns by index in COLUMNS_CACHE_ALL order, so a cursor with another projection would
     * fill the wrong fields. rw and offline are stored as integers, and any nonzero value reads as
     * true.
     */
    private CacheEntry cursor2CacheEntry(Cursor c) {
        CacheEntry rv = new CacheEntry();
        int column = 0;

        rv.id = c.getInt(column++);
        rv.mountId = c.getString(column++);
        rv.remotePath = c.getString(column++);
        rv.localPath = c.getString(column++);
        rv.size = c.getLong(column++);
        rv.mtime = c.getLong(column++);
        rv.rw = (c.getInt(column++) != 0);
        rv.last = c.getLong(column++);
        rv.used = c.getLong(column++);
        rv.hash = c.getString(column++);
        rv.mime = c.getString(column++);
        rv.offline = (c.getInt(column++) != 0);

        return rv;
    }

    /**
     * Drains pending uploads one entry at a time until none remain, connectivity drops or the
     * session is refused, then trims the cache. Each other iteration either clears the entry's
     * "last" or deletes the row, so the same entry is not picked again unless it is released again.
     */
    public synchronized void pushUpstream() {
        for (; ; ) {
            CacheEntry e = getCacheEntryToUpload();

            // Connectivity is checked after picking, so without a connection the entry keeps its
            // pending mark for the next pass.
            if (e == null || !app.hasConnection()) {
                break;
            }
            Log.d(TAG, "Pushing upstream: " + e.remotePath);

            // A cheap account request made before touching the file. Its only effect here is to
            // raise an auth notification for an authentication failure. Other failures are ignored
            // and the upload is still attempted.
            try {
                app.api().self().get();
            } catch (Exception ex) {
                if (ApiErrors.cause(ex) == ApiErrors.UNAUTHORIZED) {
                    app.authFailNotify();
                }
            }

            // The upload API takes the parent folder and the file name separately.
            String parentPath = PathUtils.parent(e.remotePath);
            String fileName = PathUtils.last(e.remotePath);

            File f = new File(e.localPath);
            // A missing local file leaves nothing to upload, so its row is dropped.
            if (!f.exists()) {
                /* Somebody deleted the file */
                removeCacheEntryAndFile(e.id, f);
                continue;
            }

            try {
                // The stored hash was taken when the row was added or updated. Equal content means
                // nothing to send, so only the pending mark is cleared.
                if (hashFile(f).equals(e.hash)) {
                    setLastSyncByID(e.id, 0);
                    continue;
                }
            } catch (IOException ex) {
                Log.w(TAG, "Hashing local file failed. Schedule upload just in case.", ex);
            }

            try (FileInputStream is = new FileInputStream(f)) {
                Files.UploadOptions uploadOptions = new Files.UploadOptions();
                // Overwrite is forced, so the local content replaces the remote file.
                uploadOptions.forceOverwrite = true;
                // The length is taken from the file now, not from the stored size column.
                app.api().mounts().mount(e.mountId).files().upload(parentPath, fileName, e.mime, f.length(), is, uploadOptions);
                postNotification(app.getResources().getString(R.string.document_cache_upload_ok, fileName));
                setLastSyncByID(e.id, 0);
            } catch (Exception ex) {
                Log.w(TAG, "Failed to upload file to " + e.mountId + ":" + e.remotePath, ex);
                int err = ApiErrors.cause(ex);
                // On an authentication failure the entry keeps its pending mark and the pass ends,
                // so it is pushed again on the next release or connectivity change.
                if (err == ApiErrors.UNAUTHORIZED) {
                    app.authFailNotify();
                    break;
                }
                // A conflict or a bad request drops the local copy and entry, but only for
                // non-offline entries. Offline entries, and all other causes, keep the file and
                // clear the pending mark, so they are not retried until released again.
                if ((err == ApiErrors.CONFLICT || err == ApiErrors.BADREQUEST) && !e.offline) {
                    postNotification(app.getResources().getString(R.string.document_cache_upload_failed_permanent, fileName));
                    removeCacheEntryAndFile(e.id, f);
                } else {
                    postNotification(app.getResources().getString(R.string.document_cache_upload_failed_transient, fileName));
                    setLastSyncByID(e.id, 0);
                }
            }
        }
        // Runs after every pass, including one ended by an authentication failure.
        purgeCache(MAX_SIZE);
    }

    /**
     * Only posts to the main-thread handler, so it returns without waiting for the toast.
     */
    private void postNotification(final String msg) {
        notificationHandler.post(new Runnable() {
            @Override
            public void run() {
                app.toast(app, msg);
            }
        });
    }

    /**
     * The row is deleted before the file, and the result of the file delete is not checked.
     */
    private synchronized void removeCacheEntryAndFile(int id, File f) {
        removeCacheEntry(id);
        f.delete();
    }

    /**
     * Enqueues work with SafPushService instead of uploading on the caller's thread.
     */
    private void startPushUpstream() {
        SafPushService.enqueueWork(app);
    }

    public void onConnectivityEstablished() {
        startPushUpstream();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(TAG, "Provider database create: version " + DATABASE_VERSION);
        db.execSQL(TABLE_CACHE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "Provider database upgrade: " + oldVersion + " -> " + newVersion);
        // Only the 1 to 2 step is handled. Any other version pair gets no schema change.
        if (oldVersion == 1 && newVersion == 2) {
            db.execSQL(TABLE_CACHE_UPGRADE_1_2);
        }
    }

    /**
     * Closes the database handle opened in the constructor.
     */
    public void stop() {
        db.close();
    }

    /**
     * Static synchronized, so concurrent first calls still create only one instance.
     */
    synchronized public static DocumentCache getInstance(BradalinApp app) {
        if (instance == null) {
            instance = new DocumentCache(app);
        }
        return instance;
    }

    /**
     * getWritableDatabase opens the file at once, which runs onCreate or onUpgrade as needed. If
     * building the cache or the digest throws, that is logged and the field stays null.
     */
    private DocumentCache(BradalinApp app) {
        super(app.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
        this.app = app;
        this.db = getWritableDatabase();
        notificationHandler = new Handler(Looper.getMainLooper());
        try {
            this.cache = new BradalinCache(app, app.getSomeFilesDir(), "documents", TaskManager.EXECUTOR_SAF) {
                @Override
                protected String getCacheDir(String subcache) {
                    // Subcache directories are resolved under the app's files directory and
                    // created on demand.
                    File dir = new File(this.app.getFilesDir() + "/" + subcache);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }

                    return dir.getAbsolutePath();
                }
            };
            this.contentHash = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            Log.w(TAG, "Failed to create instance.");
        }
    }

    /**
     * Shares one MessageDigest across calls, so it holds this object's monitor. The digest is reset
     * first, so a previously aborted hash cannot leak into the next one.
     */
    private synchronized String hashFile(File f) throws IOException {
        FileInputStream is = new FileInputStream(f);
        int r;

        try {
            byte[] buffer = new byte[HASH_BUFFER_SIZE];
            contentHash.reset();
            for (;;) {
                r = is.read(buffer);
                // read returns -1 at end of stream. A zero-length read adds nothing and the loop
                // goes on.
                if (r < 0) break;
                if (r > 0) {
                    contentHash.update(buffer, 0, r);
                }
            }
        } finally {
            if (is != null) is.close();
        }

        // Hex-encodes the 16-byte MD5 digest.
        return Hex.encode(contentHash.digest());
    }

    /* Quotes a value as an SQL string literal, doubling embedded quotes. */
    private static String sqlQuote(String value) {
        // Example: O'Brien becomes 'O''Brien'. String.valueOf turns a null value into the text
        // null.
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    /**
     * Matches all four fields exactly, so a remote file with a new size or mtime finds no row and
     * gets a new entry. The numbers are inlined without quotes.
     */
    private String remoteSelector(String mount, String path, long size, long mtime) {
        return COLUMN_CACHE_MOUNT_ID + "=" + sqlQuote(mount) + " AND "
                + COLUMN_CACHE_REMOTE_PATH + "=" + sqlQuote(path) + " AND "
                + COLUMN_CACHE_MTIME + "=" + mtime + " AND "
                + COLUMN_CACHE_SIZE + "=" + size;
    }

    private String remoteSelector(String mount, String path) {
        return COLUMN_CACHE_MOUNT_ID + "='" + mount + "' AND "
                + COLUMN_CACHE_REMOTE_PATH + "='" + path;
    }

    private String idSelector(int id) {
        return COLUMN_CACHE_ID + "=" + id;
    }

    private String localSelector(String localPath) {
        return COLUMN_CACHE_LOCAL_PATH + "=" + sqlQuote(localPath);
    }

    /**
     * Returns -1 when no row matches. When several match, the first row the query returns is used.
     */
    private int getIDByRemote(String mount, String path, long size, long mtime) {
        Cursor c = db.query(TABLE_CACHE, new String[]{COLUMN_CACHE_ID},
                remoteSelector(mount, path, size, mtime), null, null, null, null, null);

        try {
            if (c.moveToNext()) {
                return c.getInt(0);
            } else {
                return -1;
            }
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * local_path is unique, so at most one row can match. Returns -1 for none.
     */
    private int getIDByLocalPath(String localPath) {
        Cursor c = db.query(TABLE_CACHE, new String[]{COLUMN_CACHE_ID},
                                 localSelector(localPath), null, null, null, null, null);
        try {
            if (c.moveToNext()) {
                return c.getInt(0);
            } else {
                return -1;
            }
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Returns null when the id has no row.
     */
    private String getLocalPathByID(int id) {
        Cursor c = db.query(TABLE_CACHE, new String[]{COLUMN_CACHE_LOCAL_PATH},
                                 idSelector(id), null, null, null, null, null);

        try {
            if (c.moveToNext()) {
                return c.getString(0);
            } else {
                return null;
            }
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Returns null when the id has no row.
     */
    private CacheEntry getCacheEntryByID(int id) {
        Cursor c = db.query(TABLE_CACHE, COLUMNS_CACHE_ALL, idSelector(id), null, null, null,  null, null);

        try {
            if (c.moveToNext()) {
                return cursor2CacheEntry(c);
            } else {
                return null;
            }
        } finally {
            if (c != null) c.close();
        }
    }

    private CacheEntry getCacheEntryToUpload() {
        // Only writable entries with a nonzero "last" are pending uploads. Oldest first means the
        // entry released earliest is pushed first. Every outcome in pushUpstream resets "last" to
        // 0, removes the row or ends the pass, which keeps that loop finite.
        Cursor c = db.query(TABLE_CACHE, COLUMNS_CACHE_ALL, "last>0 AND rw>0", null, null, null, "last ASC", null);

        try {
            if (c.moveToNext()) {
                return cursor2CacheEntry(c);
            } else {
                return null;
            }
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Evicts non-offline entries that wait for no upload, least recently used first and larger
     * first on ties, until the recorded total is at or under maxSize. It uses the stored size
     * column, not the on-disk length. Example: a total of 150 MiB against 128 MiB removes entries
     * until at least 22 MiB of recorded size is gone. The SUM is NULL on an empty table, and
     * getLong then yields 0.
     */
    private void purgeCache(long maxSize) {
        long size;
        // Offline entries are left out of the total, so they never count against the budget.
        Cursor sizeCursor = db.rawQuery("SELECT SUM(" + COLUMN_CACHE_SIZE + ") FROM " + TABLE_CACHE + " WHERE " + COLUMN_CACHE_OFFLINE + " = 0", null);

        if (sizeCursor.moveToNext()) {
            size = sizeCursor.getLong(0);
        } else {
            size = 0;
        }

        // Requiring last = 0 keeps entries with unsent edits out of eviction.
        Cursor c = db.query(TABLE_CACHE, COLUMNS_CACHE_ALL, COLUMN_CACHE_OFFLINE + " = 0 AND " + COLUMN_CACHE_LAST + " = 0", null, null, null, COLUMN_CACHE_USED + " ASC, " + COLUMN_CACHE_SIZE + " DESC", null);
        Log.i(TAG, "Purging cache: current size " + size + ", max " + maxSize);

        try {
            try {
                // Stops when the total is within budget or no candidates remain. The total can
                // stay above the budget if only offline or pending rows make it up.
                while (c.moveToNext() && size > maxSize) {
                    CacheEntry e = cursor2CacheEntry(c);
                    if (!e.offline) {
                        removeCacheEntryAndFile(e.id, new File(e.localPath));
                        size -= e.size;
                    } else {
                        Log.w(TAG, "BUG. File " + e.localPath + " marked offline. Retaining.");
                    }
                }
            } catch (Exception ex) {
                Log.w(TAG, "Failed to remove cache entry.", ex);
            }
        } finally {
            if (sizeCursor != null) sizeCursor.close();
            if (c != null) c.close();
        }
        Log.i(TAG, "Purge complete: new size " + size);
    }

    /**
     * Produces a path such as /net.bradalin.noplace/<ms>/<n> that names no real file and keeps
     * local_path unique.
     */
    private String getInexistentLocalPath() {
        return "/net.bradalin.noplace/" + new Date().getTime() + "/" + cntr.getAndIncrement();
    }

    /**
     * Without a local file the hash is empty and a placeholder path is used. New rows start with
     * "last" 0, so they are not pending, and "used" set to now. Returns false when the insert
     * fails, for example on a duplicate local path.
     */
    private boolean addCacheEntry(String mount, String path, long size, long mtime, String mime, File local, boolean writeable, boolean offline) throws IOException {
        ContentValues vals = new ContentValues();
        String hash = "";
        String lpath;

        if (local != null) {
            hash = hashFile(local);
            lpath = local.getAbsolutePath();
        } else {
            lpath = getInexistentLocalPath();
        }

        vals.put(COLUMN_CACHE_LOCAL_PATH, lpath);
        vals.put(COLUMN_CACHE_MOUNT_ID, mount);
        vals.put(COLUMN_CACHE_REMOTE_PATH, path);
        vals.put(COLUMN_CACHE_HASH, hash);
        vals.put(COLUMN_CACHE_SIZE, size);
        vals.put(COLUMN_CACHE_MTIME, mtime);
        vals.put(COLUMN_CACHE_RW, writeable ? 1 : 0);
        vals.put(COLUMN_CACHE_MIME, mime);
        vals.put(COLUMN_CACHE_LAST, 0L);
        vals.put(COLUMN_CACHE_USED, new Date().getTime());
        // A Boolean is bound by SQLite as 1 or 0.
        vals.put(COLUMN_CACHE_OFFLINE, offline);

        return db.insert(TABLE_CACHE, null, vals) != -1;
    }

    /**
     * Changes only content fields. rw, offline, last and used keep their values. Without a local
     * file, the local path is replaced by a new placeholder.
     */
    private void updateCacheEntry(int id, long size, long mtime, String mime, File local) throws IOException {
        ContentValues vals = new ContentValues();
        String hash = "";
        String lpath;

        if (local != null) {
            hash = hashFile(local);
            lpath = local.getAbsolutePath();
        } else {
            lpath = getInexistentLocalPath();
        }

        vals.put(COLUMN_CACHE_LOCAL_PATH, lpath);
        vals.put(COLUMN_CACHE_HASH, hash);
        vals.put(COLUMN_CACHE_SIZE, size);
        vals.put(COLUMN_CACHE_MTIME, mtime);
        vals.put(COLUMN_CACHE_MIME, mime);

        db.update(TABLE_CACHE, vals, idSelector(id), null);
    }

    private void removeCacheEntry(int id) {
        db.delete(TABLE_CACHE, idSelector(id), null);
    }

    private void setOfflineByID(int id, boolean offline) {
        ContentValues vals = new ContentValues();
        vals.put(COLUMN_CACHE_OFFLINE, offline ? 1 : 0);
        db.update(TABLE_CACHE, vals, idSelector(id), null);
    }

    /**
     * Also refreshes "used", so each acquire of an existing entry moves it to the back of the
     * purge order.
     */
    private void setWriteableByID(int id, boolean writeable) {
        ContentValues vals = new ContentValues();
        vals.put(COLUMN_CACHE_RW, writeable ? 1 : 0);
        vals.put(COLUMN_CACHE_USED, new Date().getTime());
        db.update(TABLE_CACHE, vals, idSelector(id), null);
    }

    private void setLocalPathByID(int id, String path) {
        ContentValues vals = new ContentValues();
        vals.put(COLUMN_CACHE_LOCAL_PATH, path);
        db.update(TABLE_CACHE, vals, idSelector(id), null);
    }

    /**
     * Zero clears the pending mark. A timestamp sets it and orders uploads oldest first.
     */
    private void setLastSyncByID(int id, long last) {
        ContentValues vals = new ContentValues();
        vals.put(COLUMN_CACHE_LAST, last);
        db.update(TABLE_CACHE, vals, idSelector(id), null);
    }

    /**
     * A new remote version is fetched and inserted, and the fetched file is deleted if the insert
     * fails. An existing row gets its file fetched again when the stored path has no file, which
     * covers placeholders from addOfflineEntry. Its rw and offline flags are then overwritten. For
     * example, acquireFileRO on an offline entry sets offline to 0 and makes it evictable.
     */
    synchronized private File acquireFile(String mount, String path, long size, long mtime, String mime, boolean writeable, boolean offline) throws IOException {
        int id = getIDByRemote(mount, path, size, mtime);
        File f;

        if (id < 0) {
            f = cache.getFile(mount, path, size, mtime, null);
            if (!addCacheEntry(mount, path, size, mtime, mime, f, writeable, offline)) {
                f.delete();
                throw new IOException("Failed to add entry to cache.");
            }
        } else {
            String localPath = getLocalPathByID(id);
            f = new File(localPath);
            if (!f.exists()) {
                f = cache.getFile(mount, path, size, mtime, null);
                setLocalPathByID(id, f.getAbsolutePath());
            }
            setWriteableByID(id, writeable);
            setOfflineByID(id, offline);
        }

        return f;
    }

    /**
     * Writable and not offline, so a later releaseFile schedules an upload.
     */
    synchronized public File acquireFileRW(String mount, String path, long size, long mtime, String mime) throws IOException {
        return acquireFile(mount, path, size, mtime, mime, true, false);
    }

    /**
     * Read-only, so releaseFile schedules nothing for it.
     */
    synchronized public File acquireFileRO(String mount, String path, long size, long mtime, String mime) throws IOException {
        return acquireFile(mount, path, size, mtime, mime, false, false);
    }

    /**
     * Offline and read-only, so purge keeps it and releaseFile schedules nothing.
     */
    synchronized public File acquireFileOffline(String mount, String path, long size, long mtime, String mime) throws IOException {
        return acquireFile(mount, path, size, mtime, mime, false, true);
    }

    /**
     * Marks an entry offline without downloading it. A new row gets a placeholder path, and its
     * file is fetched later by syncOffline or an acquire.
     */
    synchronized public boolean addOfflineEntry(String mount, String path, long size, long mtime, String mime) throws IOException {
        int id = getIDByRemote(mount, path, size, mtime);
        if (id < 0) {
            return addCacheEntry(mount, path, size, mtime, mime, null, false, true);
        } else {
            setOfflineByID(id, true);
            return true;
        }
    }

    /**
     * Rows with offline = 1, ordered by local path. Callers must close the cursor.
     */
    private Cursor getOfflineCursor() {
        return db.query(TABLE_CACHE, COLUMNS_CACHE_ALL, COLUMN_CACHE_OFFLINE + " = 1", null, null, null, COLUMN_CACHE_LOCAL_PATH + " ASC", null);
    }

    /**
     * Walks offline entries and refreshes each against the remote. Any exception other than
     * NOTFOUND from the info call aborts the whole pass and is counted once in the SyncResult stats.
     * ctrl.result must be set through start beforehand.
     */
    public void syncOffline(SyncController ctrl) {
        Log.i(TAG, "Offline sync starting.");
        Cursor c = getOfflineCursor();

        try {
            for (; ; ) {
                if (!c.moveToNext()) break;
                // Cancellation is checked between entries. Work already done on earlier entries
                // stays.
                if (ctrl.isCancelled()) {
                    Log.i(TAG, "Offline sync cancelled.");
                    break;
                }
                CacheEntry e = cursor2CacheEntry(c);

                // Counts each entry visited, whatever its outcome.
                ctrl.result.stats.numEntries += 1;
                Files.File fi;
                try {
                    fi = app.api().mounts().mount(e.mountId).files().info(e.remotePath);
                } catch (Exception ex) {
                    // A file no longer found removes just this entry and continues with the rest.
                    if (ApiErrors.cause(ex) == ApiErrors.NOTFOUND) {
                        removeCacheEntryAndFile(e.id, new File(e.localPath));
                        ctrl.result.stats.numDeletes += 1;
                        ChangeMonitor.broadcastChange(app, OfflineFilesProvider.OFFLINE_MOUNT_ID, "/");
                        continue;
                    } else {
                        throw ex;
                    }
                }

                File f = new File(e.localPath);
                // Skips only when the local file exists with the recorded size and the remote size
                // and mtime are unchanged. A placeholder path fails the exists check, so its file
                // is fetched.
                if (f.exists() && f.isFile() && f.length() == e.size
                    && e.size == fi.size && e.mtime == fi.modified) {
                    continue;
                }
                File old = f;

                // A remote whose type is no longer "file" loses its entry and local copy.
                if (!fi.type.equals("file")) {
                    removeCacheEntryAndFile(e.id, old);
                    ctrl.result.stats.numDeletes += 1;
                } else {
                    // Fetched under the remote's size and time, so a changed file is not served from
                    // the cached copy of the old one.
                    f = cache.getFile(e.mountId, e.remotePath, fi.size, fi.modified, null);
                    // rw and offline flags keep their values, so the entry stays offline.
                    updateCacheEntry(e.id, fi.size, fi.modified, fi.contentType, f);
                    ctrl.result.stats.numUpdates += 1;
                    // The old file is deleted only when the cache gave a different path, so a
                    // reused path is not removed.
                    if (!f.getAbsolutePath().equals(old.getAbsolutePath())) {
                        old.delete();
                    }
                }
                // Listeners are told after each changed entry, not once at the end.
                ChangeMonitor.broadcastChange(app, OfflineFilesProvider.OFFLINE_MOUNT_ID, "/");
            }
            Log.i(TAG, "Offline sync done.");
        } catch (Exception ex) {
            Log.w(TAG, "Offline sync failed.", ex);

            if (ApiErrors.cause(ex) == ApiErrors.UNAUTHORIZED) {
                app.authFailNotify();
                ctrl.result.stats.numAuthExceptions += 1;
            } else {
                ctrl.result.stats.numIoExceptions += 1;
            }
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Write permission is always reported as true, and the entry is always a plain file, whatever
     * the row's rw flag.
     */
    public static OfflineFilesProvider.FFileOffline cacheEntry2FFileOffline(CacheEntry e) {
        OfflineFilesProvider.FFileOffline f = new OfflineFilesProvider.FFileOffline();
        f.name = PathUtils.last(e.remotePath);
        f.path = e.remotePath;
        f.mountId = e.mountId;
        f.mime = e.mime;
        f.isDir = false;
        f.size = e.size;
        f.mtime = e.mtime;
        f.hasReceiver = false;
        f.hasLink = false;
        f.isMountRoot = false;
        f.bookmarkName = null;
        f.localPath = e.localPath;
        f.permWrite = true;
        f.permReceive = false;
        f.permLink = false;
        return f;
    }

    /**
     * Builds a full list under the lock, so callers get a snapshot rather than a live cursor.
     */
    synchronized public List<FilesProvider.FFile> getOfflineFiles() {
        Cursor c = getOfflineCursor();
        List<FilesProvider.FFile> rv = new ArrayList<>();

        try {
            while (c.moveToNext()) {
                CacheEntry e = cursor2CacheEntry(c);
                rv.add(cacheEntry2FFileOffline(e));
            }
        } finally {
            if (c != null) c.close();
        }

        return rv;
    }

    /**
     * A synthetic root directory at "/" whose name comes from a string resource. No database row
     * backs it.
     */
    public FilesProvider.FFile getOfflineFilesRoot() {
        FilesProvider.FFile rv = new OfflineFilesProvider.FFileOffline();
        rv.name = app.getResources().getString(R.string.list_offline_files);
        rv.path = "/";
        rv.isDir = true;
        return rv;
    }

    /**
     * Deletes only the row, and the local file stays on disk. Listeners of the offline root are
     * then notified.
     */
    public void removeOfflineFileByLocalPath(String localPath) {
        db.delete(TABLE_CACHE, localSelector(localPath), null);
        ChangeMonitor.broadcastChange(app, OfflineFilesProvider.OFFLINE_MOUNT_ID, "/");
    }

    /**
     * Only a file whose absolute path matches a row counts. For a read-only or offline entry this
     * does nothing, and a writable one is stamped pending and pushed.
     */
    synchronized public void releaseFile(File f) {
        int id = getIDByLocalPath(f.getAbsolutePath());

        if (id >= 0) {
            CacheEntry e = getCacheEntryByID(id);
            if (e.rw) {
                setLastSyncByID(id, new Date().getTime());
                startPushUpstream();
            }
        }
    }

    /**
     * Shared between the sync thread and whoever calls cancel. syncOffline polls the cancel flag
     * between entries.
     */
    public static final class SyncController {
        SyncResult result;
        boolean cancel;

        /**
         * Clears any earlier cancel and binds the SyncResult that syncOffline writes its counters
         * to. It must be called before syncOffline.
         */
        synchronized public void start(SyncResult result) {
            cancel = false;
            this.result = result;
        }

        /**
         * Drops the result reference. A syncOffline call after this would find no result to
         * update.
         */
        synchronized public void stop() {
            result = null;
        }

        synchronized public void cancel() {
            cancel = true;
        }

        public boolean isCancelled() {
            return cancel;
        }
    }
}
