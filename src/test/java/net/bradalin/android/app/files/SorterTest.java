package net.bradalin.android.app.files;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SorterTest {
    private FilesProvider.FFile file(String name, boolean dir, long size, long mtime) {
        FilesProvider.FFile f = new FilesProvider.FFile();
        f.name = name;
        f.isDir = dir;
        f.size = size;
        f.mtime = mtime;
        return f;
    }

    /**
     * Copies into a new list, so a sort working in place cannot reorder the array shared by the
     * assertions.
     */
    private List<String> names(Sorter s, FilesProvider.FFile... files) {
        List<String> rv = new ArrayList<>();
        for (FilesProvider.FFile f : s.sort(new ArrayList<>(Arrays.asList(files)))) {
            rv.add(f.name);
        }
        return rv;
    }

    @Test
    public void foldersComeFirstByNameWhateverTheOrder() {
        FilesProvider.FFile[] files = {file("b.txt", false, 1, 30), file("Zeta", true, 0, 10),
                file("A.txt", false, 300, 20), file("alpha", true, 0, 40)};
        // Names compare without regard to case: alpha before Zeta, A.txt before b.txt.
        assertEquals(Arrays.asList("alpha", "Zeta", "A.txt", "b.txt"), names(Sorter.get("+name", false), files));
        // Descending size: A.txt (300) before b.txt (1). The folders still lead.
        assertEquals(Arrays.asList("alpha", "Zeta", "A.txt", "b.txt"), names(Sorter.get("-size", false), files));
        // Newest first: b.txt (30) before A.txt (20).
        assertEquals(Arrays.asList("alpha", "Zeta", "b.txt", "A.txt"), names(Sorter.get("-time", false), files));
        // Mixed, folders sort with the files.
        assertEquals(Arrays.asList("alpha", "b.txt", "A.txt", "Zeta"), names(Sorter.get("-time", true), files));
    }

    @Test
    public void sortSpecsFallBackToNameAscending() {
        // A null spec, a bare "-", an unknown attribute or a first character other than + or -
        // falls back to name, ascending, or both.
        assertEquals(Sorter.SORT_ATTRIBUTE_NAME, Sorter.get(null, false).attribute());
        assertEquals(Sorter.DIR_ASCENDING, Sorter.get("-", false).dir());
        assertEquals(Sorter.SORT_ATTRIBUTE_NAME, Sorter.get("-color", false).attribute());
        assertEquals(Sorter.DIR_DESCENDING, Sorter.get("-size", false).dir());
        assertEquals(Sorter.DIR_ASCENDING, Sorter.get("xsize", false).dir());
    }
}
