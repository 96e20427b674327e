package net.bradalin.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import org.junit.Rule;
import org.junit.Test;

import net.bradalin.api.http.Request;
import net.bradalin.api.http.errors.CancelledException;
import net.bradalin.api.http.errors.HttpException;
import net.bradalin.api.rest.v2.RFiles;
import net.bradalin.api.rest.v2.data.Files;
import net.bradalin.api.rest.v2.data.Trash;

public class FilesTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    private RFiles files() {
        return stub.api.mounts().mount("m1").files();
    }

    private static byte[] bytes(InputStream in) throws Exception {
        try (InputStream is = in) {
            return is.readAllBytes();
        }
    }

    @Test
    public void uploadListDownloadAndKeepNamesApart() throws Exception {
        byte[] data = "hello".getBytes(StandardCharsets.UTF_8);
        final List<Long[]> progress = new ArrayList<>();
        Files.UploadOptions o = new Files.UploadOptions();
        o.callback = new Request.TransferCallback() {
            public void progress(Long transferred, Long total) { progress.add(new Long[]{transferred, total}); }
            public boolean isCancelled() { return false; }
        };

        assertEquals("a.txt", files().upload("/", "a.txt", "text/plain", (long) data.length, new ByteArrayInputStream(data), o).name);
        // The last report covers all 5 bytes of "hello" against a total of 5.
        assertArrayEquals(new Long[]{5L, 5L}, progress.get(progress.size() - 1));
        // Unknown length goes chunked; the same name without overwrite gets a new one.
        assertEquals("a (1).txt", files().upload("/", "a.txt", "text/plain", (Long) null, new ByteArrayInputStream(data), null).name);

        // Two files, a.txt and "a (1).txt". The upload's hidden ".part" file was moved onto the
        // name, so it isn't listed.
        assertEquals(2, files().list("/").files.size());
        Files.File info = files().info("/a.txt");
        assertEquals("file", info.type);
        assertEquals(Long.valueOf(5), info.size);
        Files.DownloadResult r = files().download("/a.txt", null);
        assertEquals(Long.valueOf(5), r.contentLength);
        assertArrayEquals(data, bytes(r.downloadStream));
        // Other apps open the download URL without the bearer header.
        assertArrayEquals(data, bytes(new URL(files().getDownloadUrl("/a.txt")).openStream()));
    }

    @Test
    public void overwriteKeepsAVersionThatCanBeRecovered() throws Exception {
        files().upload("/", "v.txt", "text/plain", 3, new ByteArrayInputStream("one".getBytes()), null);
        Files.UploadOptions o = new Files.UploadOptions();
        o.forceOverwrite = true;
        // The old contents are moved aside as a version before the new file takes the name.
        files().upload("/", "v.txt", "text/plain", 3, new ByteArrayInputStream("two".getBytes()), o);

        Files.Versions v = files().versions().get("/v.txt");
        assertEquals(1, v.versions.size());
        // Recovering over an existing file keeps "two" as a further version, then moves "one" back
        // to the path.
        assertEquals("/v.txt", files().versions().recover("/v.txt", v.versions.get(0).id));
        assertArrayEquals("one".getBytes(), bytes(files().download("/v.txt", null).downloadStream));
    }

    @Test
    public void foldersAreCreatedRenamedZippedDeletedAndUndeleted() throws Exception {
        files().createFolder("/", "docs");
        try {
            files().createFolder("/", "docs");
            fail();
        } catch (HttpException.Conflict expected) {
        }
        files().upload("/docs", "n.txt", "text/plain", 1, new ByteArrayInputStream("x".getBytes()), null);
        // The new name stays in the same parent folder, so the path becomes /papers.
        files().rename("/docs", "papers");

        ZipInputStream zip = new ZipInputStream(files().download("/papers", null).downloadStream);
        // Entry names are relative to the folder's parent, so they start with the folder's own
        // name.
        assertEquals("papers/n.txt", zip.getNextEntry().getName());
        zip.close();

        // The folder is moved out of the tree under a version id and listed in the trash.
        files().delete("/papers", null);
        try {
            files().info("/papers");
            fail();
        } catch (HttpException.NotFound expected) {
        }
        Trash t = stub.api.trash().get();
        assertEquals("papers", t.files.get(0).name);
        assertEquals("m1", t.mounts.get("m1").id);
        // A trashed version goes back to its path, or to the first free name beside it, and leaves
        // the trash.
        assertEquals("/papers", files().versions().recover(t.files.get(0).path, t.files.get(0).versionId));
        assertEquals(1, files().list("/papers").files.size());
        assertTrue(stub.api.trash().get().files.isEmpty());
    }

    @Test
    public void thumbnailsAreScaledImages() throws Exception {
        // "small" fits the longer side into 64 pixels. The scale is 64 / 800 = 0.08, so 800 x 400
        // becomes 64 x 32.
        BufferedImage image = new BufferedImage(800, 400, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        files().upload("/", "p.png", "image/png", png.size(), new ByteArrayInputStream(png.toByteArray()), null);

        Files.DownloadOptions o = new Files.DownloadOptions();
        o.thumbnailSize = "small";
        BufferedImage thumb = ImageIO.read(files().download("/p.png", o).downloadStream);
        assertEquals(64, thumb.getWidth());
        assertEquals(32, thumb.getHeight());
    }

    @Test
    public void cancelledUploadStopsAndStoresNothing() throws Exception {
        Files.UploadOptions o = new Files.UploadOptions();
        o.callback = new Request.TransferCallback() {
            long seen;
            public void progress(Long transferred, Long total) { seen = transferred; }
            // Cancels as soon as any bytes are reported, so the upload stops in its first part.
            public boolean isCancelled() { return seen > 0; }
        };
        try {
            files().upload("/", "big.bin", "application/octet-stream", (Long) null, new ByteArrayInputStream(new byte[1 << 20]), o);
            fail();
        } catch (CancelledException expected) {
        }
        try {
            // The server writes into a hidden ".big.bin.part" and deletes it when the body breaks
            // off, so no file appears.
            files().info("/big.bin");
            fail();
        } catch (HttpException.NotFound expected) {
        }
    }
}
