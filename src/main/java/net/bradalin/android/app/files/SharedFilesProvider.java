/*
 * Lists what the server reports as shared, turning each shared entry into a file row under a
 * synthetic root. get also records each entry in sharedFiles under its mount id. child uses that
 * record to open the shared mount at its root "/", so child depends on an earlier get having
 * stored the file's mount.
 */
package net.bradalin.android.app.files;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.api.rest.v2.data.Shared;
import net.bradalin.app.R;

public class SharedFilesProvider extends FilesProvider.BaseFilesProvider implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	public static final String
		SHARED_MOUNT_ID = "shared";

	private static final String TAG = SharedFilesProvider.class.getName();
	
	String name;
	/**
	 * Never cleared: entries from earlier get calls stay, and when two shared files have the same
	 * mount id only the last one put is kept.
	 */
	HashMap<String, Shared.SharedFile> sharedFiles;
	
	public SharedFilesProvider(String name) {
		this.name = name;
		sharedFiles = new HashMap<String, Shared.SharedFile>();
	}
	
	@Override
	public FilesProvider.FilesData get(BradalinApp app) throws Exception {
		FFile parent = new FFile();
		parent.name = app.getResources().getString(R.string.list_shared);
		parent.path = "/";
		parent.isDir = true;
		Shared shared = app.api().shared().get();
		List<FFile> files = new ArrayList<FFile>();
		for (Shared.SharedFile sf : shared.files) {
			sharedFiles.put(sf.mount.id, sf);
			files.add(FilesProvider.FFile.fromSharedFile(sf));
		}
		return new FilesData(this, location(), parent, files);
	}

	@Override
	public FLocation location() {
		FLocation rv = new FLocation();
		rv.id = SHARED_MOUNT_ID;
		rv.name = name;
		rv.icon = R.drawable.ic_bar_share;
		rv.emptyImageId = R.drawable.empty_shared_files;
		rv.emptyTextId = R.string.empty_files_shared;
		return rv;
	}

	@Override
	public FilesProvider child(FFile f) {
		return new MountPathFilesProvider(sharedFiles.get(f.mountId).mount, "/");
	}
	
	@Override
	public Sorter sorter(String by) {
		return by == null ? Sorter.get(Sorter.SORT_ATTRIBUTE_TIME, Sorter.DIR_DESCENDING, true) : Sorter.get(by, true);
	}

	@Override
	public String toString() {
		return SHARED_MOUNT_ID;
	}

}
