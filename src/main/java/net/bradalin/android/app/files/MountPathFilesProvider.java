/*
 * Browses one folder of one mount. get fetches the folder's bundle from the mount API, turns the
 * bundle's own file into the current entry and its files into the children, and stamps each with
 * this provider's permission flags. The public constructor takes permissions, quota and icon from
 * a Mounts.Mount. child clones these through the private copy constructor and changes only path,
 * so going into a subfolder never fetches mount data again. location picks empty and error art
 * from the icon chosen for the mount.
 */
package net.bradalin.android.app.files;

import java.io.Serializable;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.util.BradalinFileIconCache;
import net.bradalin.api.rest.v2.data.Bundle;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.api.rest.v2.data.Permissions;
import net.bradalin.app.R;

public class MountPathFilesProvider extends FilesProvider.BaseFilesProvider
		implements Serializable {
	private static final long serialVersionUID = 1L;
	public String mountId;
	public String path;
	public String name;
	public int icon;
	public boolean permMount = false;
	public boolean permReceive = false;
	public boolean permWrite = false;
	public boolean permLink = false;
	public boolean overQuota;
	public boolean almostOverQuota;
	public long total;
	public long used;

	/**
	 * Each permission stays false when the mount has no permissions map or the key isn't true.
	 * Null quota fields become 0 or false.
	 */
	public MountPathFilesProvider(Mounts.Mount mount, String path) {
		this(mount.id, mount.name, path,
				BradalinFileIconCache.getSmallIconForMount(mount));
		if (mount.permissions != null) {
			this.permWrite = Boolean.TRUE.equals(mount.permissions
					.get(Permissions.P.WRITE.toString()));
			this.permLink = Boolean.TRUE.equals(mount.permissions
					.get(Permissions.P.CREATE_LINK.toString()));
			this.permReceive = Boolean.TRUE.equals(mount.permissions
					.get(Permissions.P.CREATE_RECEIVER.toString()));
			this.permMount = Boolean.TRUE.equals(mount.permissions
					.get(Permissions.P.MOUNT.toString()));
		}
		this.total = mount.spaceTotal != null ? mount.spaceTotal : 0;
		this.used = mount.spaceUsed != null ? mount.spaceUsed : 0;
		this.overQuota = mount.overQuota != null ? mount.overQuota : false;
		this.almostOverQuota = mount.almostOverQuota != null ? mount.almostOverQuota
				: false;
	}

	/**
	 * Sets only identity and icon; the public constructor fills in permissions and quota
	 * afterwards.
	 */
	private MountPathFilesProvider(String mountId, String name, String path,
			int icon) {
		this.name = name;
		this.mountId = mountId;
		this.path = path;
		this.icon = icon;
	}

	/**
	 * Copies every field, so a child provider keeps the parent's permissions, quota and icon.
	 */
	private MountPathFilesProvider(MountPathFilesProvider from) {
		this.name = from.name;
		this.mountId = from.mountId;
		this.path = from.path;
		this.icon = from.icon;
		this.permWrite = from.permWrite;
		this.permLink = from.permLink;
		this.permReceive = from.permReceive;
		this.permMount = from.permMount;
		this.overQuota = from.overQuota;
		this.almostOverQuota = from.almostOverQuota;
		this.total = from.total;
		this.used = from.used;
	}

	@Override
	public FilesData get(BradalinApp app) throws Exception {
		// One API request returns both the folder's own entry and its contents.
		Bundle bundle = app.api().mounts().mount(this.mountId)
				.bundle(this.path);
		// The current entry keeps this.path unchanged, while fromBundle joins the path with each
		// child's name.
		return new FilesData(this, location(), FFile.fromBundleFile(mountId,
				this.path, bundle.file, this), FFile.fromBundle(this.mountId,
				this.path, bundle, this));
	}

	@Override
	public FLocation location() {
		FLocation rv = new FLocation();
		// Uses the same "mountId:path" form as toString, so each folder of each mount has its own
		// location id.
		rv.id = this.mountId + ":" + this.path;
		rv.name = this.name;
		rv.icon = this.icon;
		rv.almostOverQuota = almostOverQuota;
		rv.overQuota = overQuota;
		rv.total = total;
		rv.used = used;
		// Chooses empty and error art by comparing the mount icon with known resource ids; any
		// other icon gets the generic art.
		if (this.icon == R.drawable.ic_bar_dropbox) {
			rv.emptyImageId = R.drawable.empty_folder_dropbox;
			rv.errorImageId = R.drawable.empty_folder_error_dropbox;
		} else if (this.icon == R.drawable.ic_bar_amazon) {
			rv.emptyImageId = R.drawable.empty_folder_amazon;
			rv.errorImageId = R.drawable.empty_folder_error_amazon;
		} else if (this.icon == R.drawable.ic_bar_google_drive) {
			rv.emptyImageId = R.drawable.empty_folder_googledrive;
			rv.errorImageId = R.drawable.empty_folder_error_googledrive;
		} else if (this.icon == R.drawable.ic_bar_onedrive) {
			rv.emptyImageId = R.drawable.empty_folder_onedrive;
			rv.errorImageId = R.drawable.empty_folder_error_onedrive;
		} else {
			rv.emptyImageId = R.drawable.empty_folder_bradalin;
			rv.errorImageId = R.drawable.empty_folder_error_bradalin;
		}
		rv.emptyTextId = R.string.empty_files;
		return rv;
	}

	@Override
	public FilesProvider child(FFile f) {
		// Accepts only a directory on this same mount; anything else throws
		// IllegalArgumentException, for example a folder from another mount's search hit.
		if (!f.isDir) {
			throw new IllegalArgumentException("File is not a directory.");
		}
		if (!f.mountId.equals(this.mountId)) {
			throw new IllegalArgumentException("File belongs to another mount.");
		}
		// Starts from a full copy of this provider so that only path differs in the child.
		MountPathFilesProvider rv = new MountPathFilesProvider(this);
		rv.path = f.path;
		return rv;
	}

	@Override
	public String toString() {
		return this.mountId + ":" + this.path;
	}
}
