/*
 * Deletes offline copies by removing their DocumentCache entries by local path, then refreshes the
 * fragment's listing. Each file is cast to FFileOffline, so passing any other FFile type throws
 * ClassCastException.
 */
package net.bradalin.android.app.browser.files.offline;

import java.util.Set;

import net.bradalin.android.app.browser.files.FileBrowserFragment;
import net.bradalin.android.app.browser.files.FileOps;
import net.bradalin.android.app.files.FilesProvider;
import net.bradalin.android.app.files.OfflineFilesProvider;
import net.bradalin.android.app.saf.DocumentCache;

public class OfflineFileOps extends FileOps {
    public OfflineFileOps(FileBrowserFragment frag) {
        super(frag);
    }

    @Override
    public void delete(FilesProvider.FFile file) {
        DocumentCache.getInstance(app()).removeOfflineFileByLocalPath(((OfflineFilesProvider.FFileOffline)file).localPath);

        frag.listFiles();
    }

    @Override
    public void delete(Set<FilesProvider.FFile> files) {
        DocumentCache cache = DocumentCache.getInstance(app());

        // listFiles runs once after the loop rather than per file; an empty set just triggers the
        // refresh.
        for (FilesProvider.FFile file : files) {
            cache.removeOfflineFileByLocalPath(((OfflineFilesProvider.FFileOffline)file).localPath);
        }

        frag.listFiles();
    }
}
