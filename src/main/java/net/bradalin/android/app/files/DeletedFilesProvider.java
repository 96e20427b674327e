/*
 * Shows the trash as a flat, read-only file list. get fetches the trash from the API and turns
 * each trash entry into an FFileDeleted. It keeps only the entries whose mount appears in the
 * trash's mount map. It stores that map in the mounts field, and child later uses it to open a
 * MountPathFilesProvider, so child needs get to have run first on the same instance. location
 * describes the list with a fixed id and the delete icon.
 */
package net.bradalin.android.app.files;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.api.rest.v2.data.Files;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.api.rest.v2.data.Trash;
import net.bradalin.app.R;

public class DeletedFilesProvider extends FilesProvider.BaseFilesProvider
		implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final String TAG = DeletedFilesProvider.class.getName();
	public static final String DELETED_MOUNT_ID = "deleted";
	String name;
	/**
	 * Filled by get from the trash response and null until then, so calling child before get fails
	 * with a NullPointerException.
	 */
	Map<String, Mounts.Mount> mounts;

	public DeletedFilesProvider(String name) {
		this.name = name;
	}

	@Override
	public FilesProvider.FilesData get(BradalinApp app) throws Exception {
		// Builds a made-up root entry at "/" whose name comes from a string resource. It has no
		// mountId, size or mtime.
		FFile parent = new FFile();
		parent.name = app.getResources().getString(R.string.list_deleted_files);
		parent.path = "/";
		parent.isDir = true;
		Trash trash = app.api().trash().get();
		List<FFile> unfilteredFiles = fromTrash(trash);
		mounts = trash.mounts;
		List<FFile> files = new ArrayList<FFile>();
		// Drops entries whose mountId has no mount in the map. For example, if the trash holds
		// files on mounts A and B but the map has only A, just A's files are listed. This also
		// guarantees that child finds a mount for every listed entry.
		for (FFile f : unfilteredFiles) {
			if (mounts.get(f.mountId) != null) {
				files.add(f);
			}
		}
		return new FilesProvider.FilesData(this, location(), parent, files);
	}

	@Override
	public FilesProvider.FLocation location() {
		FLocation rv = new FLocation();
		rv.id = DELETED_MOUNT_ID;
		rv.name = this.name;
		rv.icon = R.drawable.ic_action_delete;
		rv.emptyImageId = R.drawable.empty_deleted_files;
		rv.emptyTextId = R.string.empty_files_deleted;
		return rv;
	}

	@Override
	public FilesProvider child(FFile f) {
		// Opens the file's own mount at the file's path; the new provider carries that mount's
		// permissions and quota.
		Mounts.Mount m = mounts.get(f.mountId);
		return new MountPathFilesProvider(m, f.path);
	}

	/**
	 * With no sort description, deleted files sort by time, newest first, and mtime holds the
	 * deletion time (see fromTrashFile).
	 */
	@Override
	public Sorter sorter(String desc) {
		return (desc == null ? Sorter.get(Sorter.SORT_ATTRIBUTE_TIME, Sorter.DIR_DESCENDING, true) : Sorter.get(desc,
				true));
	}

	/**
	 * Matches the id that location() reports.
	 */
	@Override
	public String toString() {
		return DELETED_MOUNT_ID;
	}

	/**
	 * A trash entry that also carries the server's versionId. Its three stream accessors throw
	 * IOException, so the content of a deleted entry can't be read through them. cachedUri is
	 * inherited from FFile unchanged.
	 */
	public static class FFileDeleted extends FFile implements Serializable {
		private static final long serialVersionUID = 1L;
		public String versionId;

		@Override
		public InputStream download(ABradalinApp app, Files.DownloadOptions options)
				throws Exception {
			throw new IOException("Deleted files can not be downloaded.");
		}

		@Override
		public InputStream cachedIfExists(ABradalinApp app, Files.DownloadOptions options)
				throws Exception {
			throw new IOException("Deleted files can not be downloaded.");
		}

		@Override
		public InputStream cached(ABradalinApp app, Files.DownloadOptions options)
				throws Exception {
			throw new IOException("Deleted files can not be downloaded.");
		}
	}

	/**
	 * isDir is always false here, and mtime holds the deletion time, not the modification time.
	 * The permission flags and isImport/isExport keep FFile's default of false.
	 */
	public static FFileDeleted fromTrashFile(Trash.TrashFile f) {
		FFileDeleted rv = new FFileDeleted();
		rv.name = f.name;
		rv.path = f.path;
		rv.mountId = f.mountId;
		rv.isDir = false;
		rv.mime = f.contentType;
		rv.size = f.size;
		rv.mtime = f.deleted;
		rv.isMountRoot = false;
		rv.hasReceiver = false;
		rv.hasLink = false;
		rv.bookmarkName = null;
		rv.versionId = f.versionId;
		return rv;
	}

	/**
	 * Creates one entry per trash file, in server order, with no filtering; get does the mount
	 * check afterwards.
	 */
	public static List<FFile> fromTrash(Trash t) {
		List<FFile> rv = new ArrayList<FFile>();
		for (Trash.TrashFile f : t.files) {
			rv.add(fromTrashFile(f));
		}
		return rv;
	}
}
