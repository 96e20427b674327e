package net.bradalin.android.foundation.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PathAndMimeRulesTest {
    @Test
    public void pathsSplitJoinAndWalkUpToTheRoot() {
        assertEquals(Arrays.asList("a", "b"), PathUtils.split("/a/b"));
        assertEquals("/a/b", PathUtils.join(PathUtils.split("/a/b")));
        assertEquals("/a", PathUtils.parent("/a/b"));
        // The parent of a top-level entry is the root "/".
        assertEquals("/", PathUtils.parent("/a"));
        // The root has no parent and gives null.
        assertNull(PathUtils.parent("/"));
        assertEquals("/a/b", PathUtils.join("/a", "b"));
        assertEquals("/b", PathUtils.join("/", "b"));
        // A trailing slash is ignored when taking the last part.
        assertEquals("b", PathUtils.last("/a/b/"));
    }

    @Test
    public void extensionsAndBaseNames() {
        // Only the last extension counts: "a.tar.gz" gives "gz".
        assertEquals("gz", PathUtils.getExtension("/x/a.tar.gz"));
        assertEquals("", PathUtils.getExtension("/x/README"));
        assertEquals("a.tar", PathUtils.getBaseName("a.tar.gz"));
        // In ".rc" the whole name is the extension, which leaves an empty base name.
        assertEquals("", PathUtils.getBaseName(".rc"));
    }

    @Test
    public void mediaKindsComeFromTheExtension() {
        // The extension is matched whatever its case.
        assertTrue(MimeUtils.isImage("/p/IMG.JPG"));
        assertTrue(MimeUtils.isRawImage("/p/shot.dng"));
        // A raw image is an image, but not a cooked one.
        assertFalse(MimeUtils.isCookedImage("/p/shot.dng"));
        assertTrue(MimeUtils.isVideo("/p/clip.mp4"));
        assertFalse(MimeUtils.isImage("/p/notes.txt"));
    }

    @Test
    public void mimeTypesFallBackToOctetStream() {
        // With no extension at all the type falls back to octet-stream.
        assertEquals("application/octet-stream", MimeUtils.getMimeTypeFromExt(""));
        assertEquals("application/octet-stream", MimeUtils.getMimeType("/a/file.nosuchext"));
        assertEquals("image/png", MimeUtils.getMimeType("/a/b.PNG"));
        assertTrue(MimeUtils.isArchive("application/zip"));
        // A null type gives false rather than an error.
        assertFalse(MimeUtils.isArchive(null));
        assertTrue(MimeUtils.isText("text/plain"));
    }

    @Test
    public void officeFilesAreDocumentsSheetsAndPresentations() {
        assertTrue(MimeUtils.isDocument(MimeUtils.getMimeType("/a/report.docx")));
        assertTrue(MimeUtils.isSheet(MimeUtils.getMimeType("/a/budget.xlsx")));
        assertTrue(MimeUtils.isPresentation(MimeUtils.getMimeType("/a/talk.pptx")));
    }
}
