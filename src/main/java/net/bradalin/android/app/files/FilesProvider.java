/*
 * Defines how sources of file lists work and the value types they share. A provider's get loads a
 * FilesData: the location description, the entry for the current folder and its child entries.
 * location describes the source for display (quota, icon, empty and error art), child returns the
 * provider for a chosen entry, and sorter picks a Sorter. FFile is the shared entry type, built by
 * static factories from each API payload (folder bundle, shared list, search, event stream). It
 * streams its content through the app cache or a direct download, keyed by mount, path, size and
 * mtime. FilesCache is a single LRU of lists for the whole process, sized by entry count.
 */
package net.bradalin.android.app.files;

import android.net.Uri;
import android.support.v4.util.LruCache;

import com.eclipsesource.json.JsonObject;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.api.rest.v2.data.Bundle;
import net.bradalin.api.rest.v2.data.Files;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.api.rest.v2.data.Permissions;
import net.bradalin.api.rest.v2.data.SearchResult;
import net.bradalin.api.rest.v2.data.Shared;
import net.bradalin.app.R;

public interface FilesProvider extends Serializable {
	/**
	 * All quota values and resource ids default to zero except errorImageId, which starts at the
	 * generic error art; providers overwrite what applies to them.
	 */
	public class FLocation implements Serializable {
		private static final long serialVersionUID = 1L;
		public String id;
		public String name;
		public int icon;
		public boolean almostOverQuota = false;
		public boolean overQuota = false;
		public long total = 0;
		public long used = 0;
		public int emptyTextId = 0;
		public int emptyImageId = 0;
		public int errorImageId = R.drawable.empty_folder_error_bradalin;

		public String toString() {
			return id;
		}
	}

	/**
	 * Groups a provider with one loaded list, so the list can be reloaded later through
	 * provider.get.
	 */
	public class FilesData implements Serializable {
		private static final long serialVersionUID = 1L;
		public FilesProvider provider;
		public FLocation location;
		public FFile here;
		/**
		 * Transient, so Java serialization drops it: after deserialization files is null while
		 * provider, location and here remain.
		 */
		public transient List<FFile> files;

		public FilesData(FilesProvider provider, FLocation location,
				FFile here, List<FFile> files) {
			this.provider = provider;
			this.location = location;
			this.here = here;
			this.files = files;
		}

		/**
		 * Empty placeholder with no current entry and an empty list; the location is taken from
		 * the provider at once.
		 */
		public FilesData(FilesProvider provider) {
			this.provider = provider;
			this.location = provider.location();
			this.here = null;
			this.files = new ArrayList<FFile>();
		}
	}

	public interface FFileOps {
		Uri cachedUri(ABradalinApp app, Files.DownloadOptions options) throws Exception;

		InputStream cachedIfExists(ABradalinApp app, Files.DownloadOptions options)
				throws Exception;

		InputStream cached(ABradalinApp app, Files.DownloadOptions options)
				throws Exception;

		InputStream download(ABradalinApp app, Files.DownloadOptions options)
				throws Exception;
	}

	/**
	 * An entry's identity for hashing and display is mountId plus path; equals also compares size
	 * and mtime.
	 */
	public class FFile implements Serializable, FFileOps {
		private static final long serialVersionUID = 1L;
		private static final String TAG = FFile.class.getName();

		/**
		 * Copies the listed fields into this object and returns it for chaining. Subclass fields
		 * such as FFileDeleted.versionId are not copied.
		 */
		public FFile copy(FFile other) {
			this.name = other.name;
			this.path = other.path;
			this.mountId = other.mountId;
			this.mime = other.mime;
			this.isDir = other.isDir;
			this.size = other.size;
			this.mtime = other.mtime;
			this.isMountRoot = other.isMountRoot;
			this.isImport = other.isImport;
			this.isExport = other.isExport;
			this.hasLink = other.hasLink;
			this.hasReceiver = other.hasReceiver;
			this.bookmarkName = other.bookmarkName;
			this.permLink = other.permLink;
			this.permReceive = other.permReceive;
			this.permWrite = other.permWrite;
			this.permMount = other.permMount;
			return this;
		}

		public String name;
		public String path;
		public String mountId;
		public String mime;
		public boolean isDir;
		public Long size;
		public Long mtime;
		public boolean isMountRoot;
		public boolean isImport;
		public boolean isExport;
		public boolean hasLink;
		public boolean hasReceiver;
		public String bookmarkName;

		public boolean permMount = false;
		public boolean permReceive = false;
		public boolean permWrite = false;
		public boolean permLink = false;

		/**
		 * The entry's path is the parent path joined with the file name, and the four permission
		 * flags come from the caller.
		 */
		public static FFile fromFilesFile(String mountId, String path, Files.File f,
				boolean permWrite, boolean permLink, boolean permReceive,
				boolean permMount) {
			FFile rv = new FFile();
			rv.name = f.name;
			rv.path = PathUtils.join(path, f.name);
			rv.mountId = mountId;
			rv.isDir = f.type.equals("dir");
			rv.mime = f.contentType;
			rv.size = f.size;
			rv.mtime = f.modified;
			rv.isMountRoot = false;
			rv.hasLink = false;
			rv.hasReceiver = false;
			rv.bookmarkName = null;
			rv.permWrite = permWrite;
			rv.permLink = permLink;
			rv.permReceive = permReceive;
			rv.permMount = permMount;
			return rv;
		}

		/**
		 * Uses path exactly as given. fromBundle passes a path already joined with the file's
		 * name, while MountPathFilesProvider.get passes the folder's own path for the bundle's own
		 * file. Import/export flags are set only when the file carries a mount. Permissions are
		 * copied from the provider when it is non-null and otherwise stay false.
		 */
		public static FFile fromBundleFile(String mountId, String path,
				Bundle.BundleFile f, MountPathFilesProvider provider) {
			FFile rv = new FFile();
			rv.name = f.name;
			rv.path = path;
			rv.mountId = mountId;
			rv.isDir = f.type.equals("dir");
			rv.mime = f.contentType;
			rv.size = f.size;
			rv.mtime = f.modified;
			rv.isMountRoot = f.mount != null;
			if (rv.isMountRoot) {
				rv.isExport = f.mount.type.equals("export");
				rv.isImport = f.mount.type.equals("import");
			}
			rv.hasLink = f.link != null;
			rv.hasReceiver = f.receiver != null;
			if (f.bookmark != null) {
				rv.bookmarkName = f.bookmark.name;
			}
			if (provider != null) {
				rv.permWrite = provider.permWrite;
				rv.permLink = provider.permLink;
				rv.permReceive = provider.permReceive;
				rv.permMount = provider.permMount;
			}
			return rv;
		}

		/**
		 * Treats each shared item as the root "/" of its mount. An empty name falls back to the
		 * mount's name.
		 */
		public static FFile fromSharedFile(Shared.SharedFile f) {
			FFile rv = new FFile();
			rv.name = f.name.length() > 0 ? f.name : f.mount.name;
			rv.path = "/";
			rv.mountId = f.mount.id;
			rv.isDir = f.type.equals("dir");
			rv.mime = f.contentType;
			rv.size = f.size;
			rv.mtime = f.modified;
			rv.isMountRoot = f.mount != null;
			if (rv.isMountRoot) {
				rv.isExport = f.mount.type.equals("export");
				rv.isImport = f.mount.type.equals("import");
			}
			rv.hasLink = f.link != null;
			rv.hasReceiver = f.receiver != null;
			// Boolean.TRUE.equals turns a missing key (null) or any non-true value into false.
			rv.permWrite = Boolean.TRUE.equals(f.mount.permissions
					.get(Permissions.P.WRITE.toString()));
			rv.permLink = Boolean.TRUE.equals(f.mount.permissions
					.get(Permissions.P.CREATE_LINK.toString()));
			rv.permReceive = Boolean.TRUE.equals(f.mount.permissions
					.get(Permissions.P.CREATE_RECEIVER.toString()));
			rv.permMount = Boolean.TRUE.equals(f.mount.permissions
					.get(Permissions.P.MOUNT.toString()));
			return rv;
		}

		/**
		 * mount must be non-null because its permissions field is read. If that map is null, all
		 * four flags stay false.
		 */
		public static FFile fromSearchHit(SearchResult.SearchHit hit, Mounts.Mount mount) {
			FFile rv = new FFile();
			rv.name = hit.name;
			rv.path = hit.path;
			rv.mountId = hit.mountId;
			rv.isDir = hit.type.equals("dir");
			rv.mime = hit.contentType;
			rv.size = hit.size;
			rv.mtime = hit.modified;
			rv.isMountRoot = hit.mount != null;
			if (rv.isMountRoot) {
				rv.isExport = hit.mount.type.equals("export");
				rv.isImport = hit.mount.type.equals("import");
			}
			rv.hasLink = hit.link != null;
			rv.hasReceiver = hit.receiver != null;
			rv.bookmarkName = null;
			if (mount.permissions != null) {
				rv.permWrite = Boolean.TRUE.equals(mount.permissions
						.get(Permissions.P.WRITE.toString()));
				rv.permLink = Boolean.TRUE.equals(mount.permissions
						.get(Permissions.P.CREATE_LINK.toString()));
				rv.permReceive = Boolean.TRUE.equals(mount.permissions
						.get(Permissions.P.CREATE_RECEIVER.toString()));
				rv.permMount = Boolean.TRUE.equals(mount.permissions
						.get(Permissions.P.MOUNT.toString()));
			}
			return rv;
		}

		/**
		 * Each field is read with JsonObject.get, which returns null for a missing key, so a
		 * message without name, type, contentType, size or modified throws. This overload leaves
		 * all permissions false.
		 */
		public static FFile fromEventStreamMessage(JsonObject m, String mountId,
				String path) {
			FFile rv = new FFile();
			rv.name = m.get("name").asString();
			rv.path = path;
			rv.mountId = mountId;
			rv.isDir = m.get("type").asString().equals("dir");
			rv.mime = m.get("contentType").asString();
			rv.size = m.get("size").asLong();
			rv.mtime = m.get("modified").asLong();
			rv.isMountRoot = false;
			rv.hasLink = false;
			rv.hasReceiver = false;
			rv.bookmarkName = null;
			return rv;
		}

		/**
		 * Same parsing, but the mountId and permission flags are taken from the provider p.
		 */
		public static FFile fromEventStreamMessage(JsonObject m, String path,
				MountPathFilesProvider p) {
			FFile rv = new FFile();
			rv.name = m.get("name").asString();
			rv.path = path;
			rv.mountId = p.mountId;
			rv.isDir = m.get("type").asString().equals("dir");
			rv.mime = m.get("contentType").asString();
			rv.size = m.get("size").asLong();
			rv.mtime = m.get("modified").asLong();
			rv.isMountRoot = false;
			rv.hasLink = false;
			rv.hasReceiver = false;
			rv.bookmarkName = null;
			rv.permLink = p.permLink;
			rv.permReceive = p.permReceive;
			rv.permWrite = p.permWrite;
			rv.permMount = p.permMount;
			return rv;
		}

		/**
		 * Each child's path is the folder path joined with the child's name by PathUtils.join, and
		 * each child gets the provider's permissions.
		 */
		public static List<FFile> fromBundle(String mountId, String path,
				Bundle bundle, MountPathFilesProvider provider) {
			List<FFile> rv = new ArrayList<FFile>();
			for (Bundle.BundleFile f : bundle.files) {
				rv.add(fromBundleFile(mountId, PathUtils.join(path, f.name), f,
						provider));
			}
			return rv;
		}

		/**
		 * Looks up each hit's mount in the result's mount map by the hit's mountId and passes it
		 * to fromSearchHit.
		 */
		public static List<FFile> fromSearch(SearchResult r) {
			List<FFile> rv = new ArrayList<FFile>();
			for (SearchResult.SearchHit h : r.hits) {
				rv.add(fromSearchHit(h, r.mounts.get(h.mountId)));
			}
			return rv;
		}

		/**
		 * Hands the app cache the key fields mountId, path, size and mtime, plus the thumbnail
		 * size, or null when no options are given; cachedIfExists and cached pass the same values.
		 */
		@Override
		public Uri cachedUri(ABradalinApp app, Files.DownloadOptions options)
				throws Exception {
			return Uri.fromFile(app.cache().getFile(mountId, path,
					size, mtime,
					(options != null ? options.thumbnailSize : null)));
		}

		@Override
		public InputStream cachedIfExists(ABradalinApp app, Files.DownloadOptions options)
				throws Exception {
			return app.cache().getIfExists(mountId, path,
					size, mtime, (options != null ? options.thumbnailSize
					: null));
		}

		@Override
		public InputStream cached(ABradalinApp app, Files.DownloadOptions options)
				throws Exception {
			return app.cache().get(mountId, path,
					size, mtime, (options != null ? options.thumbnailSize
					: null));
		}

		/**
		 * Skips the cache and requests the file through the mount's files API, returning the
		 * stream from the download result.
		 */
		@Override
		public InputStream download(ABradalinApp app, Files.DownloadOptions options)
				throws Exception {
			Files.DownloadResult result = app.api().mounts().mount(mountId).files()
					.download(path, options);
			return result.downloadStream;
		}

		/**
		 * this.path and this.mountId must be non-null, since the equals calls rely on them, while
		 * size and mtime are compared null-safely. Equal entries share mountId and path, so they
		 * also share the hashCode built from "mountId:path".
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj == null || !(obj instanceof FFile)) {
				return false;
			}
			FFile other = (FFile) obj;
			return other.path.equals(this.path)
					&& other.mountId.equals(this.mountId)
					&& (other.size == null ? this.size == null : other.size.equals(this.size))
					&& (other.mtime == null ? this.mtime == null : other.mtime.equals(this.mtime));
		}

		@Override
		public String toString() {
			return this.mountId + ":" + this.path;
		}

		@Override
		public int hashCode() {
			return this.toString().hashCode();
		}
	}

	/**
	 * LruCache capacity here counts FFile entries, not lists, because sizeOf returns the list
	 * length. With the limit of 32768, two cached lists of 20000 entries can't fit together, so
	 * adding the second evicts the first.
	 */
	public class FilesCache extends LruCache<String, List<FFile>> {

		private static FilesCache instance = null;
		private static int MAX_CACHED_FILES = 32768;

		public FilesCache(int max) {
			super(max);
		}

		@Override
		protected int sizeOf(String key, List<FFile> value) {
			return value.size();
		}

		/**
		 * Creates the single instance on first use; synchronized so concurrent first calls build
		 * only one.
		 */
		public static synchronized FilesCache getInstance() {
			if (instance == null) {
				instance = new FilesCache(MAX_CACHED_FILES);
			}

			return instance;
		}

	}

	/**
	 * The default sorter passes false as the second argument, while DeletedFilesProvider passes
	 * true.
	 */
	public abstract class BaseFilesProvider implements FilesProvider {
		public Sorter sorter(String desc) {
			return Sorter.get(desc, false);
		}
	}

	/**
	 * May block on the network and passes API failures through as exceptions.
	 */
	FilesData get(BradalinApp app) throws Exception;

	FLocation location();

	/**
	 * Returns a provider for the chosen entry; implementations may reject entries they can't open.
	 */
	FilesProvider child(FFile f);

	Sorter sorter(String desc);
}
