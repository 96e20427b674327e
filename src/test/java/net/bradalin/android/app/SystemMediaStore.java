package net.bradalin.android.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;

/**
 * Test-side stand-in for the system's media store, which Robolectric lacks: the photos that the
 * camera took, by id, with their file and the time they were taken. A query may ask for those
 * taken after a time, as "datetaken>TIME".
 */
public class SystemMediaStore extends ContentProvider {
    private static final String[] COLUMNS = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.DATE_TAKEN};
    /**
     * Static, so it outlives the provider instance; each row follows COLUMNS, and a photo's id is
     * its 1-based place in the list.
     */
    private static final List<Object[]> images = new ArrayList<>();

    public static void install() {
        // Clears earlier photos, so ids start again at 1.
        images.clear();
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        // Registered under the media store authority, so queries on MediaStore URIs reach this
        // provider.
        Robolectric.buildContentProvider(SystemMediaStore.class).create(info);
    }

    /** A photo the camera took; gives its URI, as the media store reports the change. */
    public static Uri addImage(File file, long dateTaken) {
        images.add(new Object[]{(long) images.size() + 1, file.getName(), file.getAbsolutePath(), file.getName(), dateTaken});
        // Ends in the new id; the third photo added gives a URI ending in /3.
        return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(images.size()));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A video query gets no rows, only the asked-for columns.
        boolean video = uri.toString().startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString());
        long after = Long.MIN_VALUE;
        // Only the first "datetaken>N" of the selection is read, and the selection arguments are
        // ignored; with none, every photo matches.
        Matcher m = Pattern.compile("datetaken\\s*>\\s*(\\d+)").matcher(selection == null ? "" : selection);
        if (m.find()) {
            after = Long.parseLong(m.group(1));
        }
        MatrixCursor rv = new MatrixCursor(projection);
        for (Object[] row : video ? new ArrayList<Object[]>() : images) {
            // Strictly later; with "datetaken > 1000", a photo taken at 1000 is left out.
            if ((Long) row[4] > after) {
                // The projection must not be null and may name only columns from COLUMNS; any
                // other name finds index -1 and throws.
                Object[] out = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    out[i] = row[Arrays.asList(COLUMNS).indexOf(projection[i])];
                }
                rv.addRow(out);
            }
        }
        return rv;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
