/*
 * Exposes the server's mounts, bookmarks and folder contents as a Storage Access Framework
 * document tree. Document ids join the package name, a mount id and a path with colons;
 * DocumentLocation splits them back, and an id without a mount id stands for the single root.
 * Listing calls fill MatrixCursors from two short-lived caches: one entry for the top-level mounts
 * and bookmarks, and one folder bundle per document id, each refetched after a minute. Opening a
 * document or thumbnail hands the caller one end of a pipe while a pump on the executor copies
 * between the other end and a local file. Create, rename and delete run as tasks that call the
 * server API.
 */
package net.bradalin.android.app.saf;

import android.annotation.TargetApi;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MatrixCursor.RowBuilder;
import android.graphics.Point;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.files.FilesProvider.FFile;
import net.bradalin.android.app.util.BradalinFileIconCache;
import net.bradalin.android.app.util.Thumbnailer;
import net.bradalin.android.foundation.util.ApiErrors;
import net.bradalin.android.foundation.util.Cancellable;
import net.bradalin.android.foundation.util.IO;
import net.bradalin.android.foundation.util.BradalinContextTask;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.android.foundation.util.TaskManager;
import net.bradalin.api.rest.v2.RSearch;
import net.bradalin.api.rest.v2.data.Bookmarks;
import net.bradalin.api.rest.v2.data.Bookmarks.Bookmark;
import net.bradalin.api.rest.v2.data.Bundle;
import net.bradalin.api.rest.v2.data.Bundle.BundleFile;
import net.bradalin.api.rest.v2.data.Files.UploadOptions;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.api.rest.v2.data.Mounts.Mount;
import net.bradalin.api.rest.v2.data.SearchResult;
import net.bradalin.api.rest.v2.data.SearchResult.SearchHit;
import net.bradalin.app.R;

/**
 * DocumentsProvider exists only from KitKat on, and the annotation tells lint so.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class BradalinDocumentProvider extends DocumentsProvider {
	private static final String TAG = BradalinDocumentProvider.class.getName();
	
	/**
	 * Keys of three extra columns that addMsOfficeColumns fills with fixed values on every root
	 * and document row built here.
	 */
	private static final String COLUMN_MS_OFFICE_DOCTYPE = "com_microsoft_office_doctype";
	private static final String COLUMN_MS_OFFICE_TERMSOFUSE = "com_microsoft_office_termsofuse";
	private static final String COLUMN_MS_OFFICE_SERVICENAME = "com_microsoft_office_servicename";
	
	private static final String VALUE_MS_OFFICE_DOCTYPE = "<consumer>";
	private static final String VALUE_MS_OFFICE_TERMSOFUSE = "<I agree to the terms located at http://go.microsoft.com/fwlink/p/?LinkId=528381>";
	
	/**
	 * Default root columns, used only when the caller passes a null projection.
	 */
	private static final String[] BRADALIN_ROOT_PROJECTION = new String[] {
		Root.COLUMN_ROOT_ID,
		Root.COLUMN_FLAGS,
		Root.COLUMN_ICON,
		Root.COLUMN_TITLE,
		Root.COLUMN_SUMMARY,
		Root.COLUMN_DOCUMENT_ID,
		COLUMN_MS_OFFICE_DOCTYPE,
		COLUMN_MS_OFFICE_TERMSOFUSE,
		COLUMN_MS_OFFICE_SERVICENAME,
	};

	/**
	 * Default document columns for a null projection. COLUMN_ICON is not among them, and
	 * RowBuilder.add(column, value) skips columns the cursor lacks, so icon values set by the row
	 * builders reach only callers that ask for that column.
	 */
	private static final String[] BRADALIN_DOCUMENT_PROJECTION = new String[] {
		Document.COLUMN_DOCUMENT_ID,
		Document.COLUMN_MIME_TYPE,
		Document.COLUMN_DISPLAY_NAME,
		Document.COLUMN_LAST_MODIFIED,
		Document.COLUMN_FLAGS,
		Document.COLUMN_SIZE,
		COLUMN_MS_OFFICE_DOCTYPE,
		COLUMN_MS_OFFICE_TERMSOFUSE,
		COLUMN_MS_OFFICE_SERVICENAME,
	};
	
	/**
	 * Mounts and bookmarks are fetched together and stored in one cache entry, so they expire and
	 * refresh as a pair.
	 */
	static class TopLevel {
		Mounts mounts;
		Bookmarks bookmarks;
	}
	
	/**
	 * Pairs fetched data with the time the entry was built, which expired() compares against the
	 * current time.
	 */
	static class CacheEntry<T> {
		Date fetched = new Date();
		T data;
		
		public CacheEntry(T data) {
			this.data = data;
		}
	};
	
	/**
	 * One minute in milliseconds: 1 * 60 * 1000 = 60000.
	 */
	private static final long CACHE_EXPIRATION = 1 * 60 * 1000;
	
	/**
	 * A thread for each running pump, so a copy between two documents has both ends served.
	 */
	Executor executor = Executors.newCachedThreadPool();
	
	/**
	 * Replaced as a whole by fetchMounts, and volatile so other threads see the completed entry.
	 * It is null until the first successful fetch, and a failed fetch leaves the previous entry in
	 * place.
	 */
	private volatile CacheEntry<TopLevel> topLevel;
	/**
	 * Folder listings keyed by the exact document id passed to queryChildren. The map is
	 * concurrent because provider calls can arrive on several binder threads at once. Entries are
	 * only added or replaced here, never removed.
	 */
	private Map<String, CacheEntry<Bundle>> bundles = new ConcurrentHashMap<String, CacheEntry<Bundle>>();
	
	Handler closeHandler;
	/**
	 * Supplies the local files that the read and write pumps acquire and later release.
	 */
	DocumentCache documentCache;
	/**
	 * Runs the create, rename and delete tasks; each task is handed this manager in its
	 * constructor.
	 */
	TaskManager tasks;
	
	/**
	 * The application object is the route to the API client, icons and cache used throughout the
	 * provider.
	 */
	private BradalinApp app() {
		return (BradalinApp) getContext().getApplicationContext();
	}
	
	/**
	 * Only sets up fields; no network call happens until the first query.
	 */
	@Override
	public boolean onCreate() {
		tasks = new TaskManager();
		closeHandler = new Handler();
		documentCache = DocumentCache.getInstance(app());
		
		return true;
	}
	
	/**
	 * The root id is the prefix alone, such as "pkg:". DocumentLocation parses it to a null
	 * mountId, which marks it as the root everywhere.
	 */
	private String getRootDocumentId() {
		return getDocumentIdPrefix();
	}
	
	private String getDocumentIdPrefix() {
		return getContext().getPackageName() + ":";
	}
	
	/**
	 * With mountId "m1" and path "/a" the id is "pkg:m1:/a". A null path gives "pkg:m1:", whose
	 * parsed path is the empty string.
	 */
	public String getDocumentId(String mountId, String path) {
		if (path != null) {
			return getDocumentIdPrefix() + mountId + ":" + path;
		} else {
			return getDocumentIdPrefix() + mountId + ":";
		}
	}
	
	public String getDocumentId(BundleFile f, String mountId, String parentPath) {
		return getDocumentId(mountId, PathUtils.join(parentPath, f.name));
	}
	
	/**
	 * Example: parent "pkg:m1:/a" gives the prefix "pkg:m1:/a/", so "pkg:m1:/a/b" is a child and
	 * "pkg:m1:/ab" is not. The root "pkg:" already ends in a colon and is used as it is, so every
	 * id of this provider falls under it.
	 */
	@Override
	public boolean isChildDocument(String parentDocumentId, String documentId) {
		// A prefix test that ends at a separator, so ":a/bc" is no child of ":a/b".
		String prefix = parentDocumentId.endsWith("/") || parentDocumentId.endsWith(":") ? parentDocumentId : parentDocumentId + "/";
		return documentId.equals(parentDocumentId) || documentId.startsWith(prefix);
	}
	
	/**
	 * Reports one root whose document is the top level. FLAG_SUPPORTS_IS_CHILD is what lets the
	 * system call isChildDocument, and FLAG_SUPPORTS_SEARCH routes searches to
	 * querySearchDocuments.
	 */
	@Override
	public Cursor queryRoots(String[] projection) throws FileNotFoundException {
		MatrixCursor result = new MatrixCursor(projection != null ? projection : BRADALIN_ROOT_PROJECTION);

		RowBuilder row = result.newRow();
		row.add(Root.COLUMN_ROOT_ID, getContext().getPackageName());
		row.add(Root.COLUMN_ICON, R.drawable.ic_launcher);
		row.add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE | Root.FLAG_SUPPORTS_SEARCH | Root.FLAG_SUPPORTS_IS_CHILD);
		row.add(Root.COLUMN_DOCUMENT_ID, getRootDocumentId());
		row.add(Root.COLUMN_TITLE, getContext().getResources().getString(R.string.app_name));
		row.add(Root.COLUMN_SUMMARY, getContext().getResources().getString(R.string.app_desc));
		addMsOfficeColumns(row);
		
		return result;
	}
	
	/**
	 * Every row builder calls this, so each row carries the same fixed doctype and terms values,
	 * with the app's name as the service name.
	 */
	private void addMsOfficeColumns(MatrixCursor.RowBuilder row) {
		row.add(COLUMN_MS_OFFICE_DOCTYPE, VALUE_MS_OFFICE_DOCTYPE);
		row.add(COLUMN_MS_OFFICE_TERMSOFUSE, VALUE_MS_OFFICE_TERMSOFUSE);
		row.add(COLUMN_MS_OFFICE_SERVICENAME, app().getResources().getString(R.string.app_name));
	}
	
	/**
	 * A mount's id always uses the path "/", so a listing of the mount is cached under
	 * "pkg:<mountId>:/". Only a writable mount offers document creation.
	 */
	private void mountToRow(Mount m, MatrixCursor.RowBuilder row) {
		row.add(Document.COLUMN_DOCUMENT_ID, getDocumentId(m.id, "/"));
		row.add(Document.COLUMN_DISPLAY_NAME, m.name);
		row.add(Document.COLUMN_SIZE, 0L);
		if (m.canWrite) {
			row.add(Document.COLUMN_FLAGS, Document.FLAG_DIR_SUPPORTS_CREATE);
		} else {
			row.add(Document.COLUMN_FLAGS, 0);
		}
		row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);
		addMsOfficeColumns(row);
	}
	
	/**
	 * Trailing slashes are stripped from the bookmark path, so "/docs//" becomes "/docs" and "/"
	 * becomes the empty path. Bookmarks are always flagged as folders that accept new documents;
	 * the mount is not consulted.
	 */
	private void bookmarkToRow(Bookmark b, MatrixCursor.RowBuilder row) {
		row.add(Document.COLUMN_DOCUMENT_ID, getDocumentId(b.mountId, b.path.replaceAll("/+$", "")));
		row.add(Document.COLUMN_DISPLAY_NAME, b.name);
		row.add(Document.COLUMN_SIZE, 0L);
		row.add(Document.COLUMN_FLAGS, Document.FLAG_DIR_SUPPORTS_CREATE);
		row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);
		addMsOfficeColumns(row);
	}
	
	private DocumentLocation idToLocation(String documentId) {
		return new DocumentLocation(documentId);
	}
	
	/**
	 * The mount is looked up only in the cached top level. If it is absent or the lookup throws, m
	 * stays null and the row gets no write-related flags.
	 */
	private void fileToDocument(BundleFile f, String mountId, String parentPath, MatrixCursor.RowBuilder row) {
		Mount m = null;
		try {
			m = getMount(mountId);
		} catch (Exception e) {
		}
		
		// A null parent path means the entry is the mount itself, so it gets the mount's "/" id.
		String documentId;
		if (parentPath != null) {
			documentId = getDocumentId(f, mountId, parentPath);
		} else {
			documentId = getDocumentId(mountId, "/");
		}
		
		row.add(Document.COLUMN_DOCUMENT_ID, documentId);
		row.add(Document.COLUMN_DISPLAY_NAME, f.name);
		row.add(Document.COLUMN_LAST_MODIFIED, f.modified);
		row.add(Document.COLUMN_SIZE, f.size);
		
		int flags = 0;
		String mimeType;
		
		// Folders can offer only creation. Files on a writable mount offer delete, rename and
		// write, and any file offers a thumbnail when Thumbnailer accepts its name.
		if (f.type.equals("dir")) {
			if (m != null && m.canWrite) {
				flags |= Document.FLAG_DIR_SUPPORTS_CREATE;
			}
			
			mimeType = Document.MIME_TYPE_DIR;
			
			row.add(Document.COLUMN_ICON, R.drawable.ic_list_folder);
		} else {
			if (m != null && m.canWrite) {
				flags |= Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_RENAME | Document.FLAG_SUPPORTS_WRITE;
			}
			
			if (Thumbnailer.isThumbnailable(f.name)) {
				flags |= Document.FLAG_SUPPORTS_THUMBNAIL;
			}
			
			mimeType = f.contentType;
			
			row.add(Document.COLUMN_ICON, app().icons().getSmall(FFile.fromBundleFile(mountId, PathUtils.join(parentPath, f.name), f, null)));
		}
		
		row.add(Document.COLUMN_FLAGS, flags);
		row.add(Document.COLUMN_MIME_TYPE, mimeType);
		addMsOfficeColumns(row);
	}
	
	/**
	 * True once more than CACHE_EXPIRATION ms have passed: an entry fetched 60000 ms ago is still
	 * fresh, while one fetched 60001 ms ago is stale.
	 */
	private boolean expired(CacheEntry<?> entry) {
		return new Date().getTime() - entry.fetched.getTime() > CACHE_EXPIRATION;
	}
	
	private String getAuthority() {
		return app().getResources().getString(R.string.net_bradalin_app_config_saf_authority);
	}
	
	protected void fetchMounts() {
		// checks the session first so an auth failure can be reported
		try {
			app().api().self().get();
		} catch (Exception ex) {
			// An authentication failure triggers the auth-failure notification. Any other failure
			// still goes on to try the real fetch.
			if (ApiErrors.cause(ex) == ApiErrors.UNAUTHORIZED) {
				app().authFailNotify();
			}
		}

		// Both lists must load before topLevel is replaced; if either call throws, the old entry,
		// or null, stays.
		try {
			TopLevel topLevelData = new TopLevel();
			
			topLevelData.mounts = app().api().mounts().get();
			topLevelData.bookmarks = app().api().self().bookmarks().get();
			
			topLevel = new CacheEntry<BradalinDocumentProvider.TopLevel>(topLevelData);
		} catch (Exception ex) {
			Log.w(TAG, "Failed to fetch mounts.", ex);
		}
	}
	
	/**
	 * Searches only the cached top level and never fetches. It returns null when nothing is cached
	 * or no mount has that id.
	 */
	protected Mount getMount(String id) throws Exception {
		if (topLevel != null) {
			for (Mount m : topLevel.data.mounts.mounts) {
				if (m.id.equals(id)) {
					return m;
				}
			}
		}
		
		return null;
	}

	/**
	 * Refetches when nothing is cached or the entry is older than a minute. It then lists device
	 * mounts, then import mounts, then bookmarks, each in server order; mounts of any other type
	 * are left out. If no fetch has ever succeeded, the cursor is empty rather than an error.
	 */
	protected Cursor queryToplevel(String[] projection) throws FileNotFoundException {
		boolean fetchNeeded = topLevel == null || expired(topLevel);
		
		MatrixCursor result = new MatrixCursor(projection != null ? projection : BRADALIN_DOCUMENT_PROJECTION);
		
		if (fetchNeeded) {
			fetchMounts();
		}
		
		if (topLevel != null) {
			List<Mount> places = new ArrayList<Mount>();
			List<Mount> imports = new ArrayList<Mount>();
			
			for (Mount m : topLevel.data.mounts.mounts) {
				if (m.type.equals("device")) {
					places.add(m);
				} else if (m.type.equals("import")) {
					imports.add(m);
				}
			}
			
			for (Mount m : places) {
				MatrixCursor.RowBuilder row = result.newRow();
				
				mountToRow(m, row);
				row.add(Document.COLUMN_ICON, BradalinFileIconCache.getIconForMount(m));
			}
			
			for (Mount m : imports) {
				MatrixCursor.RowBuilder row = result.newRow();
				
				mountToRow(m, row);
				row.add(Document.COLUMN_ICON, BradalinFileIconCache.getIconForMount(m));
			}
			
			for (Bookmark b : topLevel.data.bookmarks.bookmarks) {
				MatrixCursor.RowBuilder row = result.newRow();
				
				bookmarkToRow(b, row);
				row.add(Document.COLUMN_ICON, R.drawable.ic_list_bookmark);
			}
		}
		
		return result;
	}
	
	/**
	 * Loads the listing for the mount and path parsed from the id and caches it under that exact
	 * id. Failures are only logged, so queryChildren then finds a stale entry or none.
	 */
	private void fetchBundle(String parentDocumentId) {
		DocumentLocation l = idToLocation(parentDocumentId);
		
		try {
			// The same session check as in fetchMounts, so a lost login raises the auth-failure
			// notification.
			app().api().self().get();
		} catch (Exception ex) {
			if (ApiErrors.cause(ex) == ApiErrors.UNAUTHORIZED) {
				app().authFailNotify();
			}
		}
		
		CacheEntry<Bundle> b;
		try {
			b = new CacheEntry<Bundle>(app().api().mounts().mount(l.mountId).bundle(l.path));
			
			Log.i(TAG, "PUTTING BUNDLE FOR " + parentDocumentId);
			bundles.put(parentDocumentId, b);
		} catch (Exception ex) {
			Log.w(TAG, "Failed to fetch bundle for " + parentDocumentId, ex);
		}
	}
	
	/**
	 * The map is read again after the fetch because fetchBundle stores its result there instead of
	 * returning it. A folder that was never fetched successfully yields an empty cursor.
	 */
	protected Cursor queryChildren(String[] projection, String parentDocumentId) throws FileNotFoundException {
		CacheEntry<Bundle> b = bundles.get(parentDocumentId);
		boolean fetchNeeded = b == null || expired(b);
		
		MatrixCursor result = new MatrixCursor(projection != null ? projection : BRADALIN_DOCUMENT_PROJECTION);
		
		if (fetchNeeded) {
			fetchBundle(parentDocumentId);
		}
		
		b = bundles.get(parentDocumentId);
		
		if (b != null) {
			DocumentLocation l = idToLocation(parentDocumentId);
			
			for (BundleFile f : b.data.files) {
				MatrixCursor.RowBuilder row = result.newRow();
				
				fileToDocument(f, l.mountId, l.path, row);
			}
		}
		
		return result;
	}
	
	/**
	 * An id without a mount id is the root, whose children are the top-level mounts and bookmarks;
	 * every other id is listed as a folder.
	 */
	@Override
	public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder)
			throws FileNotFoundException {
		DocumentLocation l = idToLocation(parentDocumentId);
		
		return l.mountId == null ? queryToplevel(projection) : queryChildren(projection, parentDocumentId);
	}
	
	/**
	 * Unlike fileToDocument, write flags come from the mount object carried in the hit, not from
	 * the cached top level.
	 */
	private void hitToDocument(SearchHit h, MatrixCursor.RowBuilder row) {
		row.add(Document.COLUMN_DOCUMENT_ID, getDocumentId(h.mountId, h.path));
		row.add(Document.COLUMN_DISPLAY_NAME, h.name);
		row.add(Document.COLUMN_LAST_MODIFIED, h.modified);
		row.add(Document.COLUMN_SIZE, h.size);

		int flags = 0;
		if (h.mount.canWrite) {
			flags |= Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_RENAME | Document.FLAG_SUPPORTS_WRITE;
		}

		if (Thumbnailer.isThumbnailable(h.name)) {
			flags |= Document.FLAG_SUPPORTS_THUMBNAIL;
		}

		row.add(Document.COLUMN_ICON, app().icons().getSmall(FFile.fromSearchHit(h, h.mount)));
		row.add(Document.COLUMN_FLAGS, flags);
		row.add(Document.COLUMN_MIME_TYPE, h.contentType);
		addMsOfficeColumns(row);
	}

	/**
	 * Sends the query text to the server search and lists only hits that are not folders. Any
	 * exception, even one raised by a single hit, discards the partial cursor and is reported as
	 * FileNotFoundException.
	 */
	@Override
	public Cursor querySearchDocuments(String rootId, String query, String[] projection)
			throws FileNotFoundException {
		MatrixCursor result = new MatrixCursor(projection != null ? projection : BRADALIN_DOCUMENT_PROJECTION);

		try {
			RSearch.QueryParameters qp = new RSearch.QueryParameters();
			qp.query = query;

			SearchResult hits = app().api().search().query(qp);
			for (SearchHit h : hits.hits) {
				if (h.type.equals("dir")) {
					continue;
				}

				MatrixCursor.RowBuilder row = result.newRow();
				hitToDocument(h, row);
			}
		} catch (Exception ex) {
			Log.w(TAG, "Failed to execute search query.", ex);
			if (ApiErrors.cause(ex) == ApiErrors.UNAUTHORIZED) {
				app().authFailNotify();
			}
			throw new FileNotFoundException();
		}

		return result;
	}

	/**
	 * For a path inside a mount, the answer comes only from the parent folder's cached listing,
	 * matched by name; nothing is fetched here. When PathUtils.parent returns null, the id is
	 * looked up as a mount in the cached top level instead. If neither lookup finds the document,
	 * the call ends in FileNotFoundException.
	 */
	@Override
	public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
		DocumentLocation l = idToLocation(documentId);
		
		MatrixCursor result = new MatrixCursor(projection != null ? projection : BRADALIN_DOCUMENT_PROJECTION);
		
		if (l.mountId != null) {
			try {
				String parent = PathUtils.parent(l.path);
				if (parent != null) {
					String parentDocumentId = getDocumentId(l.mountId, parent);
					String name = PathUtils.last(l.path);
					
					Log.i(TAG, "GET BUNDLE FOR PARENT " + parentDocumentId);
					
					CacheEntry<Bundle> b = bundles.get(parentDocumentId);
					
					if (b != null) {
						for (BundleFile f : b.data.files) {
							if (f.name.equals(name)) {
								Log.i(TAG, "Found " + f);
								
								MatrixCursor.RowBuilder row = result.newRow();
								
								fileToDocument(f, l.mountId, PathUtils.parent(l.path), row);
								
								return result;
							}
						}
					}
				} else if (topLevel != null) {
					for (Mount m : topLevel.data.mounts.mounts) {
						if (m.id.equals(l.mountId)) {
							MatrixCursor.RowBuilder row = result.newRow();
							
							mountToRow(m, row);
							
							return result;
						}
					}
				}
			} catch (Exception ex) {
				Log.w(TAG, "Failed to get info for document " + documentId, ex);
			}
			
			throw new FileNotFoundException("Failed to get info for document " + documentId);
		} else {
			// The root has no mount id, so its row is built from fixed values.
			RowBuilder row = result.newRow();
			row.add(Document.COLUMN_DOCUMENT_ID, getRootDocumentId());
			row.add(Document.COLUMN_DISPLAY_NAME, getContext().getResources().getString(R.string.app_name));
			row.add(Document.COLUMN_LAST_MODIFIED, 0L);
			row.add(Document.COLUMN_SIZE, 0L);
			row.add(Document.COLUMN_ICON, R.drawable.ic_launcher);
			// Documents are created in mounts and folders only: the root has no mountId.
			row.add(Document.COLUMN_FLAGS, 0);
			row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);
			addMsOfficeColumns(row);
		}
		
		return result;
	}

	/**
	 * Returns the read end of a pipe at once while ThumbPump fills the write end in the
	 * background, which is why the length is reported as unknown.
	 */
	@Override
	public AssetFileDescriptor openDocumentThumbnail(String documentId, Point sizeHint, CancellationSignal signal)
			throws FileNotFoundException {
		final DocumentLocation l = idToLocation(documentId);
		
		try {
			final ParcelFileDescriptor[] fds = ParcelFileDescriptor.createReliablePipe();
			
			executor.execute(new ThumbPump(l, fds[1], sizeHint, signal));
			
			return new AssetFileDescriptor(fds[0], 0 /* start offset */, AssetFileDescriptor.UNKNOWN_LENGTH /* length */);
		} catch (IOException ex) {
			Log.w(TAG, "Open document thumbnail failed.", ex);
			
			throw new FileNotFoundException("Failed to open document thumbnail " + l.mountId + ":" + l.path);
		}
	}

	/**
	 * Only plain "r" and "w" are accepted; modes such as "rw" or "wt" raise
	 * UnsupportedOperationException before any pipe is made.
	 */
	@Override
	public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
			throws FileNotFoundException {
		final DocumentLocation l = idToLocation(documentId);
		
		boolean writeAccess = mode.equals("w");
		
		if (!(mode.equals("w") || mode.equals("r"))) {
			throw new UnsupportedOperationException("Unsupported open mode: " + mode);
		}
		
		try {
			// A reliable pipe lets a pump's closeWithError reach the caller as an error instead of
			// an ordinary end of data.
			ParcelFileDescriptor[] fds = ParcelFileDescriptor.createReliablePipe();
			
			ParcelFileDescriptor descriptor;
			
			// the caller gets one end of the pipe, a pump on the executor serves the other
			if (writeAccess) {
				// For writing, the caller gets the write end fds[1] and WritePump drains fds[0].
				// For reading, ReadPump fills fds[1] and the caller reads fds[0].
				executor.execute(new WritePump(l, fds[0], signal));
				descriptor = fds[1];
			} else {
				executor.execute(new ReadPump(l, fds[1], signal));
				descriptor = fds[0];
			}
			
			return descriptor;
		} catch (IOException ex) {
			Log.w(TAG, "Open document failed.", ex);
			
			throw new FileNotFoundException("Failed to open document " + l.mountId + ":" + l.path);
		}
	}
	
	/**
	 * Blocks the calling thread until the upload task finishes. Any exception from the task or
	 * from get() is dropped here and leaves name null, which is reported as FileNotFoundException.
	 */
	@Override
	public String createDocument(String parentDocumentId, String mimeType, String displayName)
			throws FileNotFoundException {
		final DocumentLocation l = new DocumentLocation(parentDocumentId);
		
		// Waits for the upload, whose name the server makes unique when the display name is taken.
		String name = null;
		try {
			name = tasks.add(new CreateDocumentTask(this, l, displayName, mimeType)).execute().get();
		} catch (Exception ex) {
		}
		if (name == null) {
			throw new FileNotFoundException("Failed to create document " + displayName + " in " + parentDocumentId);
		}
		
		// The returned id is the parent path joined with the name the upload got.
		return getDocumentId(l.mountId, PathUtils.join(l.path, name));
	}
	
	/**
	 * The new id is built from the old parent path and the requested display name, not from a
	 * server reply. execute() is called without get(), so the task's result does not affect the
	 * returned id.
	 */
	@Override
	public String renameDocument(String documentId, String displayName) throws FileNotFoundException {
		DocumentLocation l = new DocumentLocation(documentId);
		
		String parent = PathUtils.parent(l.path);

		tasks.add(new RenameDocumentTask(this, l, displayName)).execute();
		
		return getDocumentId(l.mountId, PathUtils.join(parent, displayName));
	}
	
	/**
	 * The task's result is not read here; its failures are logged by its onError.
	 */
	@Override
	public void deleteDocument(String documentId) throws FileNotFoundException {
		DocumentLocation l = new DocumentLocation(documentId);
		
		tasks.add(new DeleteDocumentTask(this, l)).execute();
	}
	
	/**
	 * Holds the mount id and path parsed from a document id, and is the target that listings,
	 * pumps and tasks work on.
	 */
	private class DocumentLocation {
		public DocumentLocation(String mountId, String path) {
			super();
			
			this.mountId = mountId;
			this.path = path;
		}

		String mountId;
		String path;
		
		// document ids have the form "<package>:<mountId>:<path>"
		public DocumentLocation(String documentId) {
			// A limit of 3 keeps any colons inside the path: "pkg:m1:/a:b" gives mountId "m1" and
			// path "/a:b". The root id "pkg:" splits into only two tokens, so both fields stay
			// null.
			String[] tokens = documentId.split(":", 3);
			
			if (tokens.length < 3) {
				mountId = null;
				path = null;
			} else {
				mountId = tokens[1];
				path = tokens[2];
			}
		}
		
		@Override
		public String toString() {
			return mountId + ":" + path;
		}
	}
	
	/**
	 * Closes a pump's end of the pipe so that the caller sees the failure.
	 */
	private static void closeWithError(ParcelFileDescriptor fd, Exception ex) {
		// String.valueOf turns a null exception message into the text "null". A failure while
		// closing is ignored, since the pump is already ending with an error.
		Log.w(TAG, "Document pump failed.", ex);
		try {
			fd.closeWithError(String.valueOf(ex.getMessage()));
		} catch (IOException e) {}
	}
	
	/**
	 * Reads what the caller writes into the pipe and copies it into the file DocumentCache hands
	 * out for read-write use.
	 */
	private class WritePump implements Runnable {
		ParcelFileDescriptor read;
		DocumentLocation location;
		CancellationSignal sig;
		
		public WritePump(DocumentLocation location, ParcelFileDescriptor read, CancellationSignal sig) {
			super();

			this.read = read;
			this.location = location;
			this.sig = sig;
		}

		@Override
		public void run() {
			FileInputStream is;
			FileOutputStream os = null;
			Bundle b;
			File f = null;
			
			try {
				is = new FileInputStream(this.read.getFileDescriptor());
				// The file's metadata is fetched first. The mount's write permission gates the
				// copy, and the size, modification time and content type are passed to the cache.
				b = app().api().mounts().mount(location.mountId).bundle(location.path);
				
				// A read-only mount ends the pump without copying, and the pipe is closed with an
				// error, so the caller's writes end early and fail.
				if (!b.file.mount.canWrite) {
					Log.w(TAG, "Attempting to open read-only file " + location.mountId + ":" + location.path + " for writing.");
					throw new IOException("Read-only mount");
				}
				
				f = documentCache.acquireFileRW(location.mountId, location.path, b.file.size, b.file.modified, b.file.contentType);

				os = new FileOutputStream(f);
				
				// The copy stops when the cancellation signal fires; a null signal never cancels.
				IO.copy(os, is, new Cancellable() {
					@Override
					public boolean isCancelled() {
						return (sig != null ? sig.isCanceled() : false);
					}
				});
			} catch (Exception ex) {
				closeWithError(read, ex);
			} finally {
				// The streams are closed whether or not the copy succeeded. The cache file is
				// released only if it was acquired, so a failure before acquisition releases
				// nothing.
				try {
					if (os != null) os.close();
					read.close();
				} catch (IOException ex) {}
				
				if (f != null) {
					documentCache.releaseFile(f);
				}
			}
		}
		
	}
	
	/**
	 * Copies the cache's read-only local file into the pipe the caller reads. Closing the write
	 * end in finally marks the end of data for the caller.
	 */
	private class ReadPump implements Runnable {
		ParcelFileDescriptor write;
		DocumentLocation location;
		CancellationSignal sig;
		
		public ReadPump(DocumentLocation location, ParcelFileDescriptor write, CancellationSignal sig) {
			super();
			
			this.write = write;
			this.location = location;
			this.sig = sig;
		}
		
		@Override
		public void run() {
			FileOutputStream os;
			FileInputStream is = null;
			Bundle b;
			File f = null;
			
			try {
				os = new FileOutputStream(this.write.getFileDescriptor());
				b = app().api().mounts().mount(location.mountId).bundle(location.path);
				
				f = documentCache.acquireFileRO(location.mountId, location.path, b.file.size, b.file.modified, b.file.contentType);
				is = new FileInputStream(f);
				
				IO.copy(os, is, new Cancellable() {
					@Override
					public boolean isCancelled() {
						return (sig != null ? sig.isCanceled() : false);
					}
				});
			} catch (Exception ex) {
				closeWithError(write, ex);
			} finally {
				try {
					if (is != null) is.close();
					write.close();
				} catch (IOException ex) {}
				
				if (f != null) {
					documentCache.releaseFile(f);
				}
			}
		}
	}
	
	/**
	 * Only sizeHint.x is passed to Thumbnailer, so the width alone chooses the thumbnail size. The
	 * thumbnail file comes from the app cache and is not acquired from or released to
	 * DocumentCache.
	 */
	private class ThumbPump implements Runnable {
		ParcelFileDescriptor write;
		DocumentLocation location;
		CancellationSignal sig;
		Point sizeHint;
		
		public ThumbPump(DocumentLocation location, ParcelFileDescriptor write, Point sizeHint, CancellationSignal sig) {
			super();
			
			this.write = write;
			this.location = location;
			this.sig = sig;
			this.sizeHint = sizeHint;
		}
		
		@Override
		public void run() {
			FileInputStream is = null;
			try {
				FileOutputStream os = new FileOutputStream(this.write.getFileDescriptor());
				Bundle b = app().api().mounts().mount(location.mountId).bundle(location.path);
				
				File f = Thumbnailer.getFile(location.mountId, location.path, b.file.size, b.file.modified, Thumbnailer.getStringSize(sizeHint.x), app().cache());
				is = new FileInputStream(f); 
				
				IO.copy(os, is, new Cancellable() {
					@Override
					public boolean isCancelled() {
						return (sig != null ? sig.isCanceled() : false);
					}
				});
			} catch (Exception ex) {
				closeWithError(write, ex);
			} finally {
				try {
					// A failure closes the pipe with an error, so the caller does not take an empty
					// or truncated thumbnail for a whole one.
					if (is != null) is.close();
					write.close();
				} catch (IOException ex) {}
			}
		}
	}
	
	/**
	 * Uploads a zero-byte file named displayName into the parent folder and returns the name the
	 * server reports. createDocument reads that name through get(), so onSuccess has nothing to
	 * do.
	 */
	protected static class CreateDocumentTask extends BradalinContextTask<BradalinDocumentProvider, Void, String> {
		DocumentLocation l;
		String mimeType;
		String displayName;

		public CreateDocumentTask(BradalinDocumentProvider parent, DocumentLocation l, String displayName, String mimeType) {
			super(parent, parent.tasks);
			
			this.l = l;
			this.mimeType = mimeType;
			this.displayName = displayName;
		}

		@Override
		protected String doWork(Void... params) throws Exception {
			UploadOptions uploadOptions = new UploadOptions();
			// An existing file with the same name is kept: the new document gets a free name.
			uploadOptions.forceOverwrite = false;
			
			// uploads an empty file as the new document
			return contextEx().app().api().mounts().mount(l.mountId).files().upload(l.path, displayName, mimeType, 0, new ByteArrayInputStream(new byte[] {}), uploadOptions).name;
		}

		@Override
		protected void onSuccess(String result) {
		}

		@Override
		protected void onError(Exception ex) {
			Log.w(TAG, "Failed to create empty document " + l, ex);
		}
	}
	
	/**
	 * Renames the path on the server and returns true; any failure goes to onError, which only
	 * logs it.
	 */
	protected static class RenameDocumentTask extends BradalinContextTask<BradalinDocumentProvider, Void, Boolean> {
		DocumentLocation l;
		String displayName;

		public RenameDocumentTask(BradalinDocumentProvider parent, DocumentLocation l, String displayName) {
			super(parent, parent.tasks);
			
			this.l = l;
			this.displayName = displayName;
		}

		@Override
		protected Boolean doWork(Void... params) throws Exception {
			contextEx().app().api().mounts().mount(l.mountId).files().rename(l.path, displayName);
			
			return true;
		}

		@Override
		protected void onSuccess(Boolean result) {
		}

		@Override
		protected void onError(Exception ex) {
			Log.w(TAG, "Failed to rename document " + l, ex);
		}
	}

	/**
	 * Deletes the path on the server and returns true when the call does not throw; failures go to
	 * onError, which only logs them.
	 */
	protected static class DeleteDocumentTask extends BradalinContextTask<BradalinDocumentProvider, Void, Boolean> {
		DocumentLocation l;
		
		public DeleteDocumentTask(BradalinDocumentProvider parent, DocumentLocation l) {
			super(parent, parent.tasks);
			
			this.l = l;
		}

		@Override
		protected Boolean doWork(Void... params) throws Exception {
			contextEx().app().api().mounts().mount(l.mountId).files().delete(l.path, null);
			
			return true;
		}

		@Override
		protected void onSuccess(Boolean result) {
		}

		@Override
		protected void onError(Exception ex) {
			Log.w(TAG, "Failed to delete document " + l, ex);
		}
	}

}
