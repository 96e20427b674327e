package net.bradalin.android.app;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Test-side stand-in for how the system hands a query to a documents provider: as on a device,
 * the query's arguments reach it as a bundle, where Robolectric would use the older form that
 * documents providers refuse.
 */
@Implements(ContentResolver.class)
public class SystemContentResolver extends ShadowContentResolver {
    @Implementation
    @Override
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The short form goes on with no cancellation signal, so both forms take the same path.
        return query(uri, projection, selection, selectionArgs, sortOrder, null);
    }

    @Implementation
    @Override
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder,
            CancellationSignal signal) {
        ContentProvider provider = getProvider(uri);
        if (provider instanceof DocumentsProvider) {
            // The bundle is null when selection, arguments and sort order are all null, and an
            // empty one is passed instead.
            android.os.Bundle args = ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder);
            return provider.query(uri, projection, args == null ? new android.os.Bundle() : args, signal);
        }
        // Any other provider keeps Robolectric's own handling.
        return super.query(uri, projection, selection, selectionArgs, sortOrder, signal);
    }
}
