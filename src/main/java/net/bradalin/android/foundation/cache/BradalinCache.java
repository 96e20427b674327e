/*
 * Keeps local copies of remote files, or of their thumbnails, in a directory on disk, named by an
 * MD5 digest of mount, path, size and mtime, so a changed size or mtime maps to a new cache file.
 * Each lookup builds the cache path and downloads through the app's API only when no file is there
 * yet, then returns the path, a File or a stream opened on it. The async variants run the same
 * lookup as a task on the cache's executor, pass the task's cancellation into the copy and hand
 * the result or error to an optional callback.
 */
package net.bradalin.android.foundation.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Executor;

import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.android.foundation.util.Cancellable;
import net.bradalin.android.foundation.util.Hex;
import net.bradalin.android.foundation.util.IO;
import net.bradalin.android.foundation.util.BradalinTask;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.android.foundation.util.TaskManager;
import net.bradalin.api.http.errors.CancelledException;
import net.bradalin.api.rest.v2.data.Files;

public class BradalinCache {
	private static final String TAG = BradalinCache.class.getName();
	
	public interface Callback<T> {
		public void onSuccess(T result);

		public void onError(Exception err);
	}

	/**
	 * Given by the overloads that take no Cancellable, so their download copy is never stopped
	 * early.
	 */
	private Cancellable uncancellable = new Cancellable() {
		public boolean isCancelled() {
			return false;
		}
	};

	public static class GetFileTask extends GetTask<File> {
		public GetFileTask(String mount, String path, long size, long mtime,
				String thumbSize, Callback<File> cb, BradalinCache cache,
				TaskManager tasks) {
			super(mount, path, size, mtime, thumbSize, cb, cache, tasks);
		}

		@Override
		protected File doWork(Void... params) throws Exception {
			// Forwards the task's own cancelled state, so cancelling the task stops the copy
			// inside getPath, which then throws CancelledException to this task.
			return cache.getFile(mount, path, size, mtime, thumbSize,
					new Cancellable() {
						@Override
						public boolean isCancelled() {
							return GetFileTask.this.isCancelled();
						}
					});
		}
	}

	public static class GetStreamTask extends GetTask<InputStream> {
		public GetStreamTask(String mount, String path, long size, long mtime,
				String thumbSize, Callback<InputStream> cb, BradalinCache cache,
				TaskManager tasks) {
			super(mount, path, size, mtime, thumbSize, cb, cache, tasks);
		}

		@Override
		protected InputStream doWork(Void... params) throws Exception {
			return cache.get(mount, path, size, mtime, thumbSize,
					new Cancellable() {
						@Override
						public boolean isCancelled() {
							return GetStreamTask.this.isCancelled();
						}
					});
		}
	}

	/**
	 * Holds the lookup arguments for doWork and delivers the outcome; a null callback is allowed,
	 * and the result or error is then dropped.
	 */
	private static abstract class GetTask<R> extends BradalinTask<Void, R> {
		BradalinCache cache;
		String mount, path;
		long size, mtime;
		String thumbSize;
		Callback<R> cb;

		public GetTask(String mount, String path, long size, long mtime,
				String thumbSize, Callback<R> cb, BradalinCache cache,
				TaskManager tasks) {
			super(tasks);
			this.cache = cache;
			this.mount = mount;
			this.path = path;
			this.size = size;
			this.mtime = mtime;
			this.thumbSize = thumbSize;
			this.cb = cb;
		}

		@Override
		protected void onSuccess(R result) {
			if (cb != null) {
				cb.onSuccess(result);
			}
		}

		@Override
		protected void onError(Exception err) {
			if (cb != null) {
				cb.onError(err);
			}
		}
	}
	
	protected ABradalinApp app;
	protected String rootDir;
	protected String subCache;
	/**
	 * One digest instance is shared by every hash call, which is why hash is synchronized: reset
	 * and digest on the same MessageDigest must not interleave across threads.
	 */
	protected MessageDigest hash;
	protected Executor executor;

	public BradalinCache(ABradalinApp app, String rootDir, String subCache,
			Executor executor) throws NoSuchAlgorithmException {
		this.app = app;
		this.rootDir = rootDir;
		this.subCache = subCache;
		this.hash = MessageDigest.getInstance("MD5");
		this.executor = executor;
	}

	public BradalinCache(ABradalinApp app, String subCache, Executor executor) throws NoSuchAlgorithmException {
		// Uses the app's cache directory as the root, so files land under that directory's
		// bradalin-cache folder.
		this(app, app.getSomeCacheDir(), subCache, executor);
	}
	
	protected String getCacheDir(String subcache) {
		// Called on every path lookup, so a subcache directory removed in the meantime is created
		// again before the path is used.
		File dir = new File(this.rootDir + "/bradalin-cache/" + subcache);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}
	
	public String getRoot() {
		return getCacheDir(subCache);
	}

	protected synchronized String hash(String mount, String path, long size,
			long mtime) {
		hash.reset();
		// For mount "m1", path "/a/b.jpg", size 10 and mtime 5 the digested text is
		// "m1:/a/b.jpg:10:5"; getBytes uses the platform's default charset.
		return Hex.encode(hash.digest((mount + ":" + path + ":" + size + ":"
				+ mtime).getBytes()));
	}

	/**
	 * The name is the hex digest, then "-" and thumbSize when one is given, then "." and the
	 * extension, as in "<digest>-128.jpg", so each thumbnail size and the full file are separate
	 * entries.
	 */
	protected String getCacheName(String mount, String path, long size,
			long mtime, String thumbSize) {
		String ext = PathUtils.getExtension(path);

		String cacheName = hash(mount, path, size, mtime);
		if (thumbSize != null) {
			cacheName += "-" + thumbSize;
		}

		if (ext != null && ext.length() > 0) {
			cacheName += "." + ext;
		}

		return cacheName;
	}

	public void remove(String mount, String path, long size, long mtime,
			String thumbSize) {
		String cachePath = getCachePath(mount, path, size, mtime, thumbSize);
		File f = new File(cachePath);
		// The result of delete is ignored, so removing an entry that is not cached does nothing.
		f.delete();
	}

	protected String getCachePath(String mount, String path, long size,
			long mtime, String thumbSize) {
		return PathUtils.join(getCacheDir(subCache),
				getCacheName(mount, path, size, mtime, thumbSize));
	}

	protected String getPath(String mount, String path, long size, long mtime,
			String thumbSize, Cancellable c) throws IOException {
		String cachePath = getCachePath(mount, path, size, mtime, thumbSize);
		File f = new File(cachePath);
		// Two callers that miss at the same moment each download into their own temp file.
		if (!f.exists()) {
			Files.DownloadOptions o = new Files.DownloadOptions();
			o.thumbnailSize = thumbSize;
			// Written under a name of its own and renamed once whole, so no other lookup takes a
			// file still coming, or one whose copy was cancelled, for the cached file.
			File part = File.createTempFile(f.getName(), ".part", f.getParentFile());
			Files.DownloadResult r = null;
			try {
				r = app.api().mounts().mount(mount).files()
						.download(path, o);
				FileOutputStream fos = new FileOutputStream(part);
				try {
					// A false return from the copy is treated as cancellation, and the partial
					// file is deleted by the catch below.
					if (!IO.copy(fos, r.downloadStream, c)) {
						throw new CancelledException();
					}
				} finally {
					fos.close();
				}
				if (!part.renameTo(f)) {
					throw new IOException("Failed to store " + f);
				}
			} catch (Exception ex) {
				// don't leave a partial file behind in the cache
				part.delete();
				throw ex;
			} finally {
				// r is still null when the download call itself threw; otherwise the response is
				// closed on success and on failure alike.
				if (r != null) {
					r.close();
				}
			}
		}
		// The same path is returned for a hit and for a fresh download.
		return f.getAbsolutePath();
	}

	public String getPath(String mount, String path, long size, long mtime,
			String thumbSize) throws IOException {
		return getPath(mount, path, size, mtime, thumbSize, uncancellable);
	}

	public File getFile(String mount, String path, long size, long mtime,
			String thumbSize, Cancellable c) throws IOException {
		return new File(getPath(mount, path, size, mtime, thumbSize, c));
	}

	public File getFile(String mount, String path, long size, long mtime,
			String thumbSize) throws IOException {
		return getFile(mount, path, size, mtime, thumbSize, uncancellable);
	}

	/**
	 * Never downloads: null on a miss, otherwise an open stream that the caller must close.
	 */
	public InputStream getIfExists(String mount, String path, long size,
			long mtime, String thumbSize) throws IOException {
		String cachePath = getCachePath(mount, path, size, mtime, thumbSize);
		File f = new File(cachePath);
		return f.exists() ? new FileInputStream(f) : null;
	}
	
	public InputStream get(String mount, String path, long size, long mtime,
			String thumbSize, Cancellable c) throws IOException {
		// The stream is opened on the cached file after any download has finished, and the caller
		// owns it.
		return new FileInputStream(getPath(mount, path, size, mtime,
				thumbSize, c));
	}

	public InputStream get(String mount, String path, long size, long mtime,
			String thumbSize) throws IOException {
		return get(mount, path, size, mtime, thumbSize, uncancellable);
	}

	public GetFileTask getFileAsync(String mount, String path, long size,
			long mtime, String thumbSize, TaskManager tasks, Callback<File> cb) {
		GetFileTask rv = new GetFileTask(mount, path, size, mtime, thumbSize, cb,
				this, tasks);
		// The task is registered with the manager before it runs on the cache's executor; it is
		// returned so the caller can cancel it.
		tasks.add(rv).executeOnExecutor(executor);
		return rv;
	}

	public GetStreamTask getAsync(String mount, String path, long size,
			long mtime, String thumbSize, TaskManager tasks,
			Callback<InputStream> cb) {
		GetStreamTask rv = new GetStreamTask(mount, path, size, mtime,
				thumbSize, cb, this, tasks);
		tasks.add(rv).executeOnExecutor(executor);
		return rv;
	}
}
