/*
 * SQLite store for the queue of local files waiting for automatic upload. Each row holds the local
 * path, its last path segment, the time of the last attempt in epoch seconds, and an optional
 * constraint. getNextUploadEntry hands out the row tried longest ago that has not been tried in
 * the last 60 seconds, and restamps it, so a row that keeps failing moves to the back. Rows leave
 * the queue only through removeUploadEntry. open() must run before any other call, since it sets
 * the database handle they all use.
 */
package net.bradalin.android.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Date;

public class BradalinDB extends SQLiteOpenHelper {

  private static final String TAG = BradalinDB.class.getName();

  private static final String DATABASE_NAME = "bradalin.db";

  private static final int DATABASE_VERSION = 3;

  /**
   * Cool-down between two hand-outs of the same entry.
   */
  private static final int MIN_SECS_SINCE_LAST_ATTEMPT = 60;

  @Override
  public void onCreate(SQLiteDatabase db) {
    Log.i(TAG, "Database create: version " + DATABASE_VERSION);

    db.execSQL(TABLE_AUTO_UPLOAD_CREATE);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    Log.i(TAG, "Database upgrade: version " + oldVersion + " -> " + newVersion);

    // Every known older version drops and recreates the table, so queued uploads are lost on
    // upgrade. Version 1 to 3 takes the first branch.
    if (oldVersion == 1 && newVersion >= 2) {
      db.execSQL("DROP TABLE " + TABLE_AUTO_UPLOAD);
      db.execSQL(TABLE_AUTO_UPLOAD_CREATE);
    } else if (oldVersion == 2 && newVersion == 3) {
      db.execSQL("DROP TABLE " + TABLE_AUTO_UPLOAD);
      db.execSQL(TABLE_AUTO_UPLOAD_CREATE);
    }
  }

  private static final String TABLE_AUTO_UPLOAD = "upload";

  private static final String COLUMN_AUTO_UPLOAD_ID = "id";

  private static final String COLUMN_AUTO_UPLOAD_PATH = "local_path";

  private static final String COLUMN_AUTO_UPLOAD_NAME = "name";

  private static final String COLUMN_AUTO_UPLOAD_LAST = "last";

  private static final String COLUMN_AUTO_UPLOAD_CONSTRAINT = "cnst";

  private static final String TABLE_AUTO_UPLOAD_CREATE = "CREATE TABLE " +
    TABLE_AUTO_UPLOAD + " (" +
    COLUMN_AUTO_UPLOAD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
    COLUMN_AUTO_UPLOAD_PATH + " TEXT NOT NULL UNIQUE, " +
    COLUMN_AUTO_UPLOAD_NAME + " TEXT NOT NULL UNIQUE, " +
    COLUMN_AUTO_UPLOAD_LAST + " INTEGER NOT NULL, " +
    COLUMN_AUTO_UPLOAD_CONSTRAINT + " TEXT DEFAULT NULL" +
    ");";

  public BradalinDB(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  private SQLiteDatabase db;

  public void open() {
    this.db = this.getWritableDatabase();
  }

  public static class UploadEntry {
    public int id;

    public String srcPath;

    public String constraint;

    @Override
    public String toString() {
      return "UploadEntry[" + id + ":" + srcPath + "]";
    }
  }

  public boolean addUpload(String src, String constraint) {
    boolean rv = false;
    ContentValues vals = new ContentValues();

    String[] pathElements = src.split("/");

    vals.put(COLUMN_AUTO_UPLOAD_PATH, src);
    // The name is the text after the last '/'. For example, "/sdcard/DCIM/a.jpg" gives "a.jpg".
    vals.put(COLUMN_AUTO_UPLOAD_NAME, pathElements[pathElements.length - 1]);
    // new Date(0) gives 0, so a new entry is older than any cutoff and comes first in the ASC
    // order.
    vals.put(COLUMN_AUTO_UPLOAD_LAST, (int) (new Date(0).getTime() / 1000));
    vals.put(COLUMN_AUTO_UPLOAD_CONSTRAINT, constraint);

    try {
      // insert returns -1 on a failed insert, such as a UNIQUE clash, so rv is false for an
      // already-queued path.
      rv = this.db.insert(TABLE_AUTO_UPLOAD, null, vals) != -1;
    } catch (Exception ex) {
      Log.w(TAG, "Failed to add upload entry.", ex);
    }

    return rv;
  }

  private void timestampUploadEntry(int id, int timestamp) {
    ContentValues vals = new ContentValues();
    vals.put(COLUMN_AUTO_UPLOAD_LAST, timestamp);

    try {
      this.db.update(
        TABLE_AUTO_UPLOAD, vals,
        COLUMN_AUTO_UPLOAD_ID + " = " + id, null);
    } catch (Exception ex) {
      Log.w(TAG, "Failed to timestamp upload entry.", ex);
    }
  }

  public synchronized void removeUploadEntry(String path) {
    try {
      this.db.delete(TABLE_AUTO_UPLOAD, COLUMN_AUTO_UPLOAD_PATH +
        " = ?", new String[]{path});
    } catch (Exception ex) {
      Log.w(TAG, "Failed to remove upload entry.", ex);
    }
  }

  public synchronized UploadEntry getNextUploadEntry() {
    UploadEntry rv = null;

    // Cutoff in seconds. With now = 1000, maxAge = 940: a row stamped 950 is skipped, 930
    // qualifies, and a new row stamped 0 comes first.
    int maxAge = (int) (new Date().getTime() / 1000) - MIN_SECS_SINCE_LAST_ATTEMPT;

    Cursor c = null;

    try {
      c = this.db.query(TABLE_AUTO_UPLOAD, new String[]{
          COLUMN_AUTO_UPLOAD_ID,
          COLUMN_AUTO_UPLOAD_PATH,
          COLUMN_AUTO_UPLOAD_CONSTRAINT
        }, COLUMN_AUTO_UPLOAD_LAST + " < " + maxAge, null, null, null,
        COLUMN_AUTO_UPLOAD_LAST + " ASC"
      );

      if (c != null && c.moveToFirst()) {
        rv = new UploadEntry();
        rv.id = c.getInt(0);
        rv.srcPath = c.getString(1);
        rv.constraint = c.getString(2);
      }
    } catch (Exception ex) {
      Log.w(TAG, "Failed to get next upload entry.", ex);
      rv = null;
    } finally {
      if (c != null) {
        c.close();
      }
    }

    // Stamped after the cursor is closed, with the current time, so the next call within 60
    // seconds skips this row.
    if (rv != null) {
      this.timestampUploadEntry(rv.id, (int) (new Date().getTime() / 1000));
    }

    return rv;
  }
}
