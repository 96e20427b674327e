/*
 * Lists files kept on the device as a flat, one-level listing, with its contents and root taken
 * from DocumentCache. get pairs these with the fixed location that location() builds. Each entry
 * is an FFileOffline, and its cached, cachedIfExists and cachedUri calls never reach a server. The
 * stream calls all end in download, which opens the local file and, when a thumbnail size is asked
 * for, replaces it with a re-encoded JPEG. child always throws, because the listing has no
 * folders.
 */
package net.bradalin.android.app.files;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.List;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.saf.DocumentCache;
import net.bradalin.android.app.util.Thumbnailer;
import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.api.rest.v2.data.Files;
import net.bradalin.app.R;

public class OfflineFilesProvider extends FilesProvider.BaseFilesProvider implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	public static final String
		OFFLINE_MOUNT_ID = "offline";

	private static final String TAG = OfflineFilesProvider.class.getName();
	
	String name;
	
	public OfflineFilesProvider(String name) {
		this.name = name;
	}
	
	public static class FFileOffline extends FilesProvider.FFile implements Serializable
	{
		private static final long serialVersionUID = 1L;

		public String localPath;
		/**
		 * Local copies can be written but not received or linked, so those two permissions start
		 * off.
		 */
		public FFileOffline() {
			permReceive = false;
			permLink = false;
			permWrite = true;
		}
		
		@Override
		public Uri cachedUri(ABradalinApp cacheApp, Files.DownloadOptions options) {
			return Uri.fromFile(new File(localPath));
		}
		
		@Override
		public InputStream cachedIfExists(ABradalinApp cacheApp, Files.DownloadOptions options) throws Exception {
			return download(cacheApp, options);
		}
		
		@Override
		public InputStream cached(ABradalinApp cacheApp, Files.DownloadOptions options) throws Exception {
			return download(cacheApp, options);
		}
		
		@Override
		public InputStream download(ABradalinApp cacheApp, Files.DownloadOptions options) throws Exception {
			Log.d(TAG, "Downloading offline: " + localPath);
			InputStream is = new FileInputStream(localPath);
			try {
				// Scales the image so the shorter side equals size and the longer side keeps the
				// aspect ratio: a 4000x3000 image with size 200 becomes 266x200, the width
				// truncated by the int cast.
				if (options.thumbnailSize != null) {
					int size = Thumbnailer.getPxSize(options.thumbnailSize);
					Bitmap thumbnail = BitmapFactory.decodeStream(is);
					// decodeStream returns null for data it cannot decode, so the file stream is
					// closed before the error is raised.
					if (thumbnail == null) {
						is.close();
						throw new IOException("Not an image: " + localPath);
					}
					if (thumbnail.getWidth() > thumbnail.getHeight()) {
						thumbnail = Bitmap.createScaledBitmap(thumbnail, (int)((double)thumbnail.getWidth() / thumbnail.getHeight() * size), size, true);
					}
					else {
						thumbnail = Bitmap.createScaledBitmap(thumbnail, size, (int)((double)thumbnail.getHeight() / thumbnail.getWidth() * size), true);
					}
					try { is.close(); } catch (IOException e) {}
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					// The scaled bitmap is re-encoded as JPEG at quality 95 and recycled, and the
					// caller gets a new in-memory stream in place of the file stream closed just
					// above.
					thumbnail.compress(Bitmap.CompressFormat.JPEG, 95, bos);
					thumbnail.recycle();
					is = new ByteArrayInputStream(bos.toByteArray());
				}
				return is;
			}
			catch (OutOfMemoryError e) {
				is.close();
				throw new IOException("OOM thumbnailing local file.", e);
			}
		}
	}
	
	@Override
	public FilesProvider.FilesData get(BradalinApp app) throws Exception {
		List<FFile> files = DocumentCache.getInstance(app).getOfflineFiles();
		FFile parent = DocumentCache.getInstance(app).getOfflineFilesRoot();
		return new FilesData(this, location(), parent, files);
	}

	@Override
	public FLocation location() {
		FLocation rv = new FLocation();
		rv.id = OFFLINE_MOUNT_ID;
		rv.name = name;
		rv.icon = R.drawable.ic_bar_offline_files;
		rv.emptyImageId = R.drawable.empty_offline_files;
		rv.emptyTextId = R.string.empty_files_offline;
		return rv;
	}

	@Override
	public FilesProvider child(FFile f) {
		throw new IllegalArgumentException("Offline files have no children.");
	}
	
	@Override
	public String toString() {
		return OFFLINE_MOUNT_ID;
	}
	
}
