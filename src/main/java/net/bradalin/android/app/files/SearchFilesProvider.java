/*
 * Runs a server search built from the public fields, which the caller sets before get: query text,
 * mount, path, limit, sort field and direction, and mime type. The results become a flat list
 * under a synthetic root that carries the searched mount id. Only files whose mount is present in
 * the result's mounts map are kept. That map is stored so child can open a hit's mount at the
 * hit's path, so child must come after a get.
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

public class SearchFilesProvider extends FilesProvider.BaseFilesProvider implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	public static final String
		SEARCH_MOUNT_ID = "search";

	private static final String TAG = SearchFilesProvider.class.getName();
	
	/**
	 * Argument keys are prefixed with this class's name.
	 */
	public final static String ARG_MOUNT = TAG + ".ARG_MOUNT";
	public final static String ARG_PATH = TAG + ".ARG_PATH";
	
	public String mountId;
	public String path;
	public String query;
	public String sortField;
	public String sortDir;
	public int limit;
	public String mimeType;
	
	/**
	 * Replaced by every get and read by child.
	 */
	Map<String, Mounts.Mount> mounts;
	String name;
	
	public SearchFilesProvider(String name) {
		this.name = name;
	}	
	
	@Override
	public FilesProvider.FilesData get(BradalinApp app) throws Exception {
		FFile parent = new FFile();
		parent.name = name;
		parent.path = "/";
		parent.isDir = true;
		parent.mountId = mountId;
		RSearch.QueryParameters qp = new RSearch.QueryParameters();
		qp.query = query;
		qp.mountId = mountId;
		qp.path = path;
		qp.limit = limit;
		qp.sortField = sortField;
		qp.sortDir = sortDir;
		qp.mimeType = mimeType;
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
		rv.id = SEARCH_MOUNT_ID;
		rv.name = name;
		rv.icon = R.drawable.ic_bar_search;
		rv.emptyTextId = R.string.empty_files_search;
		return rv;
	}

	@Override
	public FilesProvider child(FFile f) {
		Mounts.Mount m = mounts.get(f.mountId);
		return new MountPathFilesProvider(m, f.path);
	}
	
	@Override
	public Sorter sorter(String by) {
		// Defaults to newest first with folders and files mixed; a given "+name"-style string goes
		// through Sorter.get.
		return by == null ? Sorter.get(Sorter.SORT_ATTRIBUTE_TIME, Sorter.DIR_DESCENDING, true) : Sorter.get(by, true);
	}

	@Override
	public String toString() {
		return SEARCH_MOUNT_ID;
	}

}
