package net.bradalin.android.app.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import net.bradalin.android.app.AppHost;
import net.bradalin.android.app.SystemJobScheduler;
import net.bradalin.android.app.saf.SafPushService;
import net.bradalin.app.R;

/** Other apps reach the files through the Storage Access Framework. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class DocumentsProviderTest {
    @Rule
    public AppHost host = new AppHost();

    private String authority() {
        return RuntimeEnvironment.getApplication().getString(R.string.net_bradalin_app_config_saf_authority);
    }

    private List<String> names(Uri uri) {
        List<String> rv = new ArrayList<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
            while (c.moveToNext()) {
                rv.add(c.getString(c.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME)));
            }
        }
        return rv;
    }

    @Test
    public void browseSearchCreateRenameDelete() throws Exception {
        File docs = new File(host.server.mountDir("m1"), "docs");
        docs.mkdirs();
        Files.writeString(new File(docs, "a.txt").toPath(), "alpha");
        host.signIn();
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

        Uri roots = DocumentsContract.buildRootsUri(authority());
        String rootDoc;
        try (Cursor c = cr.query(roots, null, null, null, null)) {
            // The first root's document is the top level, which lists the mounts.
            assertTrue(c.moveToFirst());
            rootDoc = c.getString(c.getColumnIndex(DocumentsContract.Root.COLUMN_DOCUMENT_ID));
        }
        // Listings are polled with await rather than asserted once, so one that is still filling
        // in is tried again.
        host.await("the mounts at the top", () -> names(DocumentsContract.buildChildDocumentsUri(authority(), rootDoc)).contains("My device"));

        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // A document id is the package name, the mount and an absolute path, as in
        // "<package>:m1:/docs".
        String docsId = pkg + ":m1:/docs";
        host.await("the folder's files", () -> names(DocumentsContract.buildChildDocumentsUri(authority(), docsId)).contains("a.txt"));

        String rootId;
        try (Cursor c = cr.query(roots, null, null, null, null)) {
            c.moveToFirst();
            rootId = c.getString(c.getColumnIndex(DocumentsContract.Root.COLUMN_ROOT_ID));
        }
        // Search matches part of a name: "a.t" finds "a.txt".
        host.await("the search hit", () -> names(DocumentsContract.buildSearchDocumentsUri(authority(), rootId, "a.t")).contains("a.txt"));

        Uri created = DocumentsContract.createDocument(cr, doc("/docs"), "text/plain", "new.txt");
        host.await("the created file", () -> new File(docs, "new.txt").exists());
        // A taken name is kept; the new document gets a free one. The top level holds no files.
        assertEquals(pkg + ":m1:/docs/a (1).txt", DocumentsContract.getDocumentId(DocumentsContract.createDocument(cr, doc("/docs"), "text/plain", "a.txt")));
        assertEquals("alpha", Files.readString(new File(docs, "a.txt").toPath()));
        // The top level may refuse the file either by returning null or by throwing
        // FileNotFoundException; both pass.
        try {
            assertEquals(null, DocumentsContract.createDocument(cr, DocumentsContract.buildDocumentUri(authority(), rootDoc), "text/plain", "top.txt"));
        } catch (java.io.FileNotFoundException expected) {
        }
        DocumentsContract.renameDocument(cr, created, "renamed.txt");
        host.await("the renamed file", () -> new File(docs, "renamed.txt").exists() && !new File(docs, "new.txt").exists());
        DocumentsContract.deleteDocument(cr, doc("/docs/renamed.txt"));
        host.await("the deleted file", () -> !new File(docs, "renamed.txt").exists());
    }

    @Test
    public void aTreeGrantReachesOnlyItsFolder() throws Exception {
        host.put("docs/a.txt", "alpha");
        host.put("docs2/b.txt", "beta");
        host.signIn();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // The tree grant covers /docs and what lies below it.
        Uri tree = DocumentsContract.buildTreeDocumentUri(authority(), pkg + ":m1:/docs");
        host.await("the granted folder", () -> names(DocumentsContract.buildChildDocumentsUriUsingTree(tree, pkg + ":m1:/docs")).contains("a.txt"));
        try {
            names(DocumentsContract.buildChildDocumentsUriUsingTree(tree, pkg + ":m1:/docs2"));
            // Reached only when listing the sibling did not throw.
            throw new AssertionError("A sibling folder was listed");
        } catch (SecurityException expected) {
        }
    }

    /** The document of a path on the primary mount. */
    private Uri doc(String path) {
        // For example "/docs" gives the id "<package>:m1:/docs".
        return DocumentsContract.buildDocumentUri(authority(), RuntimeEnvironment.getApplication().getPackageName() + ":m1:" + path);
    }

    /**
     * Reads the stream until the bytes are whole; Robolectric's pipe is a file that fills as the
     * provider writes, so the reader waits.
     */
    private byte[] readAll(InputStream in, java.util.function.Predicate<byte[]> whole) throws Exception {
        java.io.ByteArrayOutputStream rv = new java.io.ByteArrayOutputStream();
        try (InputStream is = in) {
            // Each poll drains what the pipe holds so far and appends it; the predicate decides
            // whether the bytes are whole.
            host.await("the content", () -> {
                byte[] buf = new byte[8192];
                // The loop ends on -1 or on a read of 0, and the next poll carries on from there.
                for (int n; (n = is.read(buf)) > 0; ) {
                    rv.write(buf, 0, n);
                }
                return whole.test(rv.toByteArray());
            });
        }
        return rv.toByteArray();
    }

    private String read(Uri doc) throws Exception {
        // Any non-empty read counts as whole, which suits the short texts these tests use.
        return new String(readAll(RuntimeEnvironment.getApplication().getContentResolver().openInputStream(doc), b -> b.length > 0));
    }

    private void write(Uri doc, String text) throws Exception {
        // The stream is closed before returning, which ends the edit; callers then await the
        // server's copy.
        try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(doc, "w")) {
            out.write(text.getBytes());
        }
    }

    @Test
    public void thumbnailsAreScaledByTheServer() throws Exception {
        // An 800x600 JPEG is written into the file that host.put created.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(800, 600, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg",
                host.put("pics/p.jpg", ""));
        host.signIn();
        android.os.Bundle opts = new android.os.Bundle();
        // Asks the provider for a thumbnail near 96x96.
        opts.putParcelable(ContentResolver.EXTRA_SIZE, new android.graphics.Point(96, 96));
        // A whole JPEG ends with its end-of-image marker.
        byte[] jpeg = readAll(RuntimeEnvironment.getApplication().getContentResolver()
                .openTypedAssetFileDescriptor(doc("/pics/p.jpg"), "image/*", opts, null).createInputStream(),
                b -> b.length > 2 && (b[b.length - 2] & 0xff) == 0xff && (b[b.length - 1] & 0xff) == 0xd9);
        // A thumbnail request reached the server, so the scaling was done there.
        assertTrue(host.server.requests.stream().anyMatch(r -> r.contains("path=/pics/p.jpg&thumbnail=")));
        java.awt.image.BufferedImage thumb = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(jpeg));
        // Only a width under 800 is checked, not an exact 96.
        assertTrue(thumb.getWidth() < 800);
    }

    @Test
    public void editsArePushedAndARefusedOneIsDropped() throws Exception {
        File a = host.put("docs/a.txt", "alpha");
        host.signIn();
        Uri doc = doc("/docs/a.txt");
        assertEquals("alpha", read(doc));

        write(doc, "beta");
        host.await("the edit on the server", () -> Files.readString(a.toPath()).equals("beta"));
        host.await("saved", () -> RuntimeEnvironment.getApplication().getString(R.string.document_cache_upload_ok, "a.txt")
                .equals(ShadowToast.getTextOfLatestToast()));

        // From here on the server refuses every upload.
        host.server.rejectUploads = true;
        write(doc, "gamma");
        host.await("refused", () -> RuntimeEnvironment.getApplication().getString(R.string.document_cache_upload_failed_permanent, "a.txt")
                .equals(ShadowToast.getTextOfLatestToast()));
        // The local copy is gone, so the server's version is read again.
        assertEquals("beta", read(doc));
    }

    /** Writes the document without network; gives the network back as the system tells it. */
    private Runnable writeOffline(Uri doc, String text) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the write has to stay local.
        shadowOf(cm).setActiveNetworkInfo(null);
        write(doc, text);
        // Pumped so the app handles the write while still offline.
        host.pump(20);
        // Puts back the earlier network, then sends the connectivity broadcast the system would
        // send.
        return () -> {
            shadowOf(cm).setActiveNetworkInfo(network);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        };
    }

    @Test
    public void anEditMadeWithoutNetworkIsPushedWhenItComesBack() throws Exception {
        File a = host.put("docs/a.txt", "alpha");
        host.signIn();
        Uri doc = doc("/docs/a.txt");
        assertEquals("alpha", read(doc));

        Runnable online = writeOffline(doc, "offline edit");
        // The server still has the old content while the device is offline.
        assertEquals("alpha", Files.readString(a.toPath()));

        online.run();
        host.await("the edit on the server", () -> Files.readString(a.toPath()).equals("offline edit"));
    }

    /** Whether a push has ended and left one edit waiting for the server. */
    private boolean anEditWaits() {
        // The table is read only after the push has ended, so a push still under way is never
        // counted.
        if (!SystemJobScheduler.ended(SafPushService.class)) {
            return false;
        }
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("bradalin.provider.db").getPath(), null, 0)) {
            // Exactly one cache row with last > 0 stands for the waiting edit.
            return DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM cache WHERE last > 0", null) == 1;
        }
    }

    @Test
    public void anEditWaitingForTheNetworkOutlivesTheCacheLimit() throws Exception {
        File big = host.put("docs/big.bin", "");
        try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(big, "rw")) {
            // 129L << 20 is 129 MiB (135,266,304 bytes), meant to exceed the cache limit this test
            // is named after.
            f.setLength(129L << 20);
        }
        host.signIn();
        Runnable online = writeOffline(doc("/docs/big.bin"), "small now");
        host.await("the edit waiting", this::anEditWaits);
        online.run();
        host.await("the edit on the server", () -> Files.readString(big.toPath()).equals("small now"));
    }

    @Test
    public void aRefusedSessionEndsThePush() throws Exception {
        // "alpha" repeated 20000 times is 100,000 bytes, so with a 100 ms delay the download is
        // still running when the tokens are revoked.
        host.put("docs/a.txt", "alpha".repeat(20000));
        host.signIn();
        // The session ends while the edited file's old content is still coming.
        host.server.downloadDelayMillis = 100;
        write(doc("/docs/a.txt"), "beta");
        // The tokens are revoked only once the download has been seen to start.
        host.await("the download", () -> host.server.requests.stream().anyMatch(r -> r.contains("/files/get?path=/docs/a.txt")));
        host.server.revokeTokens();
        // The push ends with the edit kept and waiting, not lost.
        host.await("the edit waiting", this::anEditWaits);
    }
}
