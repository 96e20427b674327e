/*
 * Lists the most recently modified files across mounts by running a server search sorted by mtime,
 * newest first, capped at limit results. Results whose mount is missing from the search's mounts
 * map are dropped. That map is kept in a field so child can open a file's mount at its path, which
 * means child needs get to have run first.
 */
package net.bradalin.android.app.files;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.api.rest.v2.RSearch;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.api.rest.v2.data.SearchResult;
import net.bradalin.app.R;

public class RecentFilesProvider extends FilesProvider.BaseFilesProvider implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	public static final String
		RECENT_MOUNT_ID = "recent";

	private static final String TAG = RecentFilesProvider.class.getName();
	
	/**
	 * Filled by get from the latest search and null until then.
	 */
	Map<String, Mounts.Mount> mounts;
	String name;
	int limit;
	
	public RecentFilesProvider(String name, int limit) {
		this.name = name;
		this.limit = limit;
	}
	
	@Override
	public FilesProvider.FilesData get(BradalinApp app) throws Exception {
		FFile parent = new FFile();
		parent.name = app.getResources().getString(R.string.list_recent_files);
		parent.path = "/";
		parent.isDir = true;
		RSearch.QueryParameters qp = new RSearch.QueryParameters();
		qp.sortField = "mtime";
		qp.sortDir = "desc";
		qp.limit = limit;
		
		SearchResult r = app.api().search().query(qp);
		List<FFile> unfilteredFiles = FilesProvider.FFile.fromSearch(r);
		mounts = r.mounts;
		List<FFile> files = new ArrayList<FFile>();
		for (FFile f : unfilteredFiles) { // keep only files whose mount is in the result
			if (mounts.get(f.mountId) != null) {
				files.add(f);
			}
		}
		return new FilesData(this, location(), parent, files);
	}

	@Override
	public FLocation location() {
		FLocation rv = new FLocation();
		rv.id = RECENT_MOUNT_ID;
		rv.name = name;
		rv.icon = R.drawable.ic_bar_schedule;
		rv.emptyTextId = R.string.empty_files_recent;
		return rv;
	}

	@Override
	public FilesProvider child(FFile f) {
		Mounts.Mount m = mounts.get(f.mountId);
		return new MountPathFilesProvider(m, f.path);
	}
	
	@Override
	public Sorter sorter(String by) {
		// With no choice given, the list shows newest first with folders and files mixed;
		// otherwise the "+/-attribute" string is parsed by Sorter.get.
		return by == null ? Sorter.get(Sorter.SORT_ATTRIBUTE_TIME, Sorter.DIR_DESCENDING, true) : Sorter.get(by, true);
	}

	@Override
	public String toString() {
		return RECENT_MOUNT_ID;
	}

}
