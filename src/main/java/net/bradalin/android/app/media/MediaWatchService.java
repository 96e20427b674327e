/*
 * Runs four kinds of scheduled job that together queue newly taken or existing photos and videos
 * and push them to a remote mount. The start and stop jobs manage media watching: below API 24
 * they keep one process-wide pair of content observers that queue media taken in the last minute,
 * and from 24 on they hand off to MediaUploadJobService. The upload job drains the app's upload
 * queue on a worker thread, dropping entries whose local file is gone or whose name already exists
 * remotely, creating the destination folder if needed and handing each file to UploadService. The
 * backup job walks all images and then all videos in DATE_TAKEN order, queuing each one, and keeps
 * a resume mark and stage in preferences so a cancelled run continues later. The static helpers
 * schedule a job only when no pending job with the same ID exists, and onStopJob cancels a running
 * task through a flag the worker polls.
 */
package net.bradalin.android.app.media;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.io.File;
import java.util.Date;
import java.util.List;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.BradalinDB;
import net.bradalin.android.app.Preferences;
import net.bradalin.android.foundation.services.UploadService;
import net.bradalin.android.foundation.util.ApiErrors;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.api.rest.v2.data.Files;

@TargetApi(21)
public class MediaWatchService extends JobService {
    /**
     * The full class name; it also prefixes the constraint strings, which keeps them distinct from
     * other classes' values.
     */
    private static final String TAG = MediaWatchService.class.getName();

    /**
     * Tag stored with entries queued by the observers; the upload task passes it to
     * isConstrainedUploadAllowed and on to UploadService.
     */
    public static final String CONSTRAINT_MEDIA_UPLOAD = TAG
            + ".CONSTRAINT_MEDIA_UPLOAD";
    /**
     * Tag stored with entries queued by the backup task, so they can be allowed or held separately
     * from fresh captures.
     */
    public static final String CONSTRAINT_MEDIA_BACKUP = TAG
            + ".CONSTRAINT_MEDIA_BACKUP";

    private static final String ACTION_UPLOAD_CHECK = TAG
            + ".ACTION_UPLOAD_CHECK";

    /**
     * onStartJob dispatches on these IDs, and run() looks for a pending job with the same ID so
     * each kind is scheduled at most once at a time.
     */
    private static final int START_JOB_ID = 1003;
    private static final int STOP_JOB_ID = 1004;
    private static final int UPLOAD_JOB_ID = 1005;
    private static final int BACKUP_JOB_ID = 1006;

	/**
	 * Starts and stops media watching; start and stop must be paired, since stop unregisters what
	 * start registered.
	 */
	private interface MediaWatcher {
        public void start();
        public void stop();
	}

	/**
	 * Watches the image and video tables with one content observer each and queues rows that were
	 * taken recently.
	 */
	private static class PreNougatMediaObserver implements MediaWatcher {
		BradalinApp app;

        /**
         * Column 2 here is DATA, the file path that the observers read with getString(2).
         */
        private static final String[] IMAGE_PROJECTION = new String[] {
                MediaStore.Images.Media._ID,
                MediaStore.Images.ImageColumns.DISPLAY_NAME,
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.TITLE,
                MediaStore.Images.ImageColumns.DATE_TAKEN };
        private static final String[] VIDEO_PROJECTION = new String[] {
                MediaStore.Video.Media._ID,
                MediaStore.Video.VideoColumns.DISPLAY_NAME,
                MediaStore.Video.VideoColumns.DATA,
                MediaStore.Video.VideoColumns.TITLE,
                MediaStore.Video.VideoColumns.DATE_TAKEN };

		Handler handler;

		ContentObserver imageObserver;
		ContentObserver videoObserver;

		public PreNougatMediaObserver(final BradalinApp app) {
			this.app = app;

			// A no-argument Handler binds to the creating thread's looper; it is created from
			// onStartJob, which a JobService runs on the main thread, so observer callbacks arrive
			// there.
			handler = new Handler();

			imageObserver = new ContentObserver(handler) {
				@Override
				public void onChange(boolean selfChange, Uri uri) {
					if (uri == null) {
						return;
					}

					// Only image table URIs are handled here, whether from internal or external
					// storage; anything else is ignored.
					if (!(uri.toString().startsWith(
							MediaStore.Images.Media.INTERNAL_CONTENT_URI
									.toString()) || uri.toString().startsWith(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI
									.toString()))) {
						return;
					}

					Cursor cursor = null;

					try {
						// The cutoff is one minute back, so only fresh captures are queued. For
						// example, at now = 1,000,000 ms the cutoff is 940,000, and a row with
						// DATE_TAKEN 950,000 is queued while one with 900,000 is not.
						long cutOff = new Date().getTime() - 60 * 1000;

						String qs = MediaStore.Images.ImageColumns.DATE_TAKEN + ">" + cutOff;

						cursor = PreNougatMediaObserver.this.app
								.getContentResolver().query(uri,
										IMAGE_PROJECTION, qs, null, null);

						// If the query returns a null cursor, moveToNext throws and the generic
						// catch below logs it.
						while (cursor.moveToNext()) {
							String path = cursor.getString(2);

							PreNougatMediaObserver.this.app.addMediaUpload(path,
									CONSTRAINT_MEDIA_UPLOAD);
						}
					} catch (SecurityException e) {
						Log.w(TAG, "No access to media.", e);
					} catch (Exception e) {
						Log.w(TAG, "Failed to access change URI.", e);
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}
				}
			};

			// Same logic as the image observer, applied to the video tables with VIDEO_PROJECTION.
			videoObserver = new ContentObserver(handler) {
				@Override
				public void onChange(boolean selfChange, Uri uri) {
					if (uri == null) {
						return;
					}

					// Only video table URIs are handled; other changes are ignored.
					if (!(uri.toString().startsWith(
							MediaStore.Video.Media.INTERNAL_CONTENT_URI
									.toString()) || uri.toString().startsWith(
							MediaStore.Video.Media.EXTERNAL_CONTENT_URI
									.toString()))) {
						return;
					}

					Cursor cursor = null;

					try {
						long cutOff = new Date().getTime() - 60 * 1000;

						String qs = MediaStore.Video.VideoColumns.DATE_TAKEN + ">" + cutOff;

						cursor = PreNougatMediaObserver.this.app
								.getContentResolver().query(uri,
										VIDEO_PROJECTION, qs, null, null);

						while (cursor.moveToNext()) {
							String path = cursor.getString(2);

							PreNougatMediaObserver.this.app.addMediaUpload(path,
									CONSTRAINT_MEDIA_UPLOAD);
						}
					} catch (SecurityException e) {
						Log.w(TAG, "No access to media.", e);
					} catch (Exception e) {
						Log.w(TAG, "Failed to access change URI.", e);
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}
				}
			};
		}

		/**
		 * Observers are registered with notifyForDescendants set to true, so item URIs below each
		 * table also trigger onChange.
		 */
		@Override
		public void start() {
			Log.i(TAG, "Registering content observer for: "
					+ MediaStore.Images.Media.INTERNAL_CONTENT_URI);
			app.getContentResolver().registerContentObserver(
					MediaStore.Images.Media.INTERNAL_CONTENT_URI, true,
					imageObserver);

			// The external URI is registered only when it differs from the internal one, so a
			// shared URI is not registered twice.
			if (!MediaStore.Images.Media.INTERNAL_CONTENT_URI
					.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
				Log.i(TAG, "Registering content observer for: "
						+ MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				app.getContentResolver().registerContentObserver(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true,
						imageObserver);
			}

			Log.i(TAG, "Registering content observer for: "
					+ MediaStore.Video.Media.INTERNAL_CONTENT_URI);
			app.getContentResolver().registerContentObserver(
					MediaStore.Video.Media.INTERNAL_CONTENT_URI, true,
					videoObserver);

			if (!MediaStore.Video.Media.INTERNAL_CONTENT_URI
					.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)) {
				Log.i(TAG, "Registering content observer for: "
						+ MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
				app.getContentResolver().registerContentObserver(
						MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true,
						videoObserver);
			}
		}

		/**
		 * Unregisters both observers from every URI they were registered for.
		 */
		@Override
		public void stop() {
			app.getContentResolver().unregisterContentObserver(imageObserver);
			app.getContentResolver().unregisterContentObserver(videoObserver);
		}
	}

    /**
     * Worker thread for the upload job. It keeps the service and job parameters so that it can
     * clear the service's task field and finish the job when it is done.
     */
    private static class MediaUploaderTask extends Thread {
        BradalinApp app;
        MediaWatchService service;
        JobParameters parameters;
        /**
         * Set by onStopJob on the main thread and read by this worker between steps; volatile
         * makes the change visible across threads.
         */
        volatile boolean canceled;

        public MediaUploaderTask(BradalinApp app, MediaWatchService service,
                JobParameters parameters) {
            this.app = app;
            this.service = service;
            this.parameters = parameters;

            this.canceled = false;
        }

        /**
         * Returns true when the queue is empty and false when a cancel is seen. Each entry is
         * either skipped, dropped from the queue or handed to UploadService.
         */
        public boolean work() {
            while (true) {
                BradalinDB.UploadEntry e = app.getNextMediaUpload();

                if (e == null) {
                    break;
                }

                // Entries whose constraint is not allowed right now are skipped without being
                // removed from the queue.
                if (e.constraint != null
                        && !app.isConstrainedUploadAllowed(e.constraint)) {
                    continue;
                }

                if (canceled) {
                    return false;
                }

                String path = e.srcPath;

                File f = new File(path);

                // A local file that no longer exists, or is not a regular file, is dropped from
                // the queue.
                if (!f.exists() || !f.isFile()) {
                    app.removeMediaUpload(path);

                    continue;
                }

                // Mount and folder are read for each entry, so a preference change takes effect
                // partway through a run.
                String dstMount = app.prefs().getMediaUploadMount();
                String dstPath = app.prefs().getMediaUploadPath();

                Files.File mi;

                try {
                    // The remote name is the last segment of the local path, so two local files
                    // with the same name map to one remote path.
                    String dstFilePath = PathUtils.join(dstPath,
                            PathUtils.last(path));

                    mi = app.api().mounts().mount(dstMount).files()
                            .info(dstFilePath);

                    // If info finds the remote file, the entry counts as done and is removed; only
                    // the path is compared, not the content.
                    if (mi != null) {
                        app.removeMediaUpload(path);

                        continue;
                    }
                } catch (Exception ex) {
                    // UNAUTHORIZED raises a notice and skips the entry; NOTFOUND means the file is
                    // absent and falls through to the upload; any other error skips the entry.
                    if (ApiErrors.cause(ex) == ApiErrors.UNAUTHORIZED) {
                        app.authFailNotifyAsync();
                        continue;
                    } else if (ApiErrors.cause(ex) != ApiErrors.NOTFOUND) {
                        Log.w(TAG, "Failed to check remote media presence.", ex);
                        continue;
                    }
                }

                if (canceled) {
                    return false;
                }

                // Checks that the destination folder exists. A NOTFOUND answer makes the task
                // create it, using the parent path and the last segment as the new folder's name.
                try {
                    mi = app.api().mounts().mount(dstMount).files()
                            .info(dstPath);
                } catch (Exception ex) {
                    if (ApiErrors.cause(ex) == ApiErrors.UNAUTHORIZED) {
                        app.authFailNotifyAsync();
                        continue;
                    } else if (ApiErrors.cause(ex) != ApiErrors.NOTFOUND) {
                        Log.w(TAG,
                                "Failed to check remote destination presence.",
                                ex);
                        continue;
                    } else {
                        String parentPath = PathUtils.parent(dstPath);
                        String dstMediaName = PathUtils.last(dstPath);

                        try {
                            app.api()
                                    .mounts()
                                    .mount(dstMount)
                                    .files()
                                    .createFolder(parentPath, dstMediaName);
                        } catch (Exception exx) {
                            Log.w(TAG,
                                    "Failed to create remote destination folder.",
                                    exx);
                            continue;
                        }
                    }
                }

                if (canceled) {
                    return false;
                }

                // The entry is handed off with its constraint; this method does not remove it from
                // the queue.
                UploadService.uploadFile(app, dstMount, dstPath, path,
                        e.constraint);
            }

            return true;
        }

        /**
         * Clears the service's task field under the service lock so a later upload job starts a
         * new thread, then finishes the job without asking for a reschedule.
         */
        @Override
        public void run() {
            work();

            synchronized (service) {
                service.uploadTask = null;
            }

            service.jobFinished(parameters, false);
        }
    }

    /**
     * Worker thread for the backup job. It queues every image and then every video newer than the
     * saved mark.
     */
    private static class MediaBackupTask extends Thread {
        BradalinApp app;
        MediaWatchService service;
        JobParameters parameters;
        volatile boolean canceled;

        /**
         * Unlike the observer projections, DATE_TAKEN is column 2 and DATA is column 3 here, which
         * matches the reads in processCursor.
         */
        private static final String[] IMAGE_PROJECTION = new String[] {
                MediaStore.Images.Media._ID,
                MediaStore.Images.ImageColumns.DISPLAY_NAME,
                MediaStore.Images.ImageColumns.DATE_TAKEN,
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.TITLE };
        private static final String[] VIDEO_PROJECTION = new String[] {
                MediaStore.Video.Media._ID,
                MediaStore.Video.VideoColumns.DISPLAY_NAME,
                MediaStore.Video.VideoColumns.DATE_TAKEN,
                MediaStore.Video.VideoColumns.DATA,
                MediaStore.Video.VideoColumns.TITLE };

        public MediaBackupTask(BradalinApp app, MediaWatchService service,
                JobParameters parameters) {
            this.app = app;
            this.service = service;
            this.parameters = parameters;

            this.canceled = false;
        }

        /**
         * Queues each row and advances the mark. Returns false on cancel or on any error and true
         * after the last row; the cursor is closed in every case.
         */
        private boolean processCursor(Cursor cursor) {
			try {
				while (cursor.moveToNext()) {
					if (canceled) {
						return false;
					}

					String path = cursor.getString(3);
					long dateTaken = cursor.getLong(2);

					app.addMediaUpload(path, CONSTRAINT_MEDIA_BACKUP);
					// The stored mark advances after each row, so a cancelled run resumes after
					// the last queued item. This holds because the rows are asked for in DATE_TAKEN
					// order.
					app.prefs().setMediaBackupLast(dateTaken);
				}
			} catch (SecurityException e) {
				Log.w(TAG, "No access to media.", e);

				return false;
			} catch (Exception e) {
				Log.w(TAG, "Failed to access change URI.", e);

				return false;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return true;
		}

		/**
		 * Returns true only after the video stage completes. It returns false when backup is
		 * disabled, when permissions are missing, when a stage stops early, or when the saved
		 * stage is neither image nor video.
		 */
		public boolean work() {
			if (!app.prefs().isMediaBackupEnabled()) {
				return false;
			}

			long last = app.prefs().getMediaBackupLast();
			String state = app.prefs().getMediaBackupStage();

			Log.i(TAG, "Starting media backup task: " + state + "," + last);

			// Both permissions must be granted. Without them the run ends before any query, and
			// the saved stage and mark are left unchanged.
			if (ContextCompat.checkSelfPermission(app, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
				ContextCompat.checkSelfPermission(app, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				
				Log.w(TAG, "No permissions to access media.");
				
				return false;
			}

			// The stage is saved in prefs as image, video or done. The image branch falls through
			// into the video branch within one run. Any other value does nothing and returns false.
			if (state.equals(Preferences.MEDIA_BACKUP_STAGE_IMAGE)) {
				// Fetches external images newer than the saved mark, oldest first. A resumed run
				// therefore starts just past the last row queued.
				Cursor cursor = app.getContentResolver().query(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						IMAGE_PROJECTION,
						MediaStore.Images.ImageColumns.DATE_TAKEN + " > "
								+ last, null, MediaStore.Images.ImageColumns.DATE_TAKEN + " ASC");

				Log.i(TAG, "Backing up images: " + cursor.getCount());

				boolean result = processCursor(cursor);

				if (!result) {
					return false;
				}

				// Once the images are done, the mark resets to 0 and the stage moves to video. The
				// change is saved so a later run skips the image pass.
				last = 0;
				state = Preferences.MEDIA_BACKUP_STAGE_VIDEO;

				app.prefs().setMediaBackupLast(last);
				app.prefs().setMediaBackupStage(state);
			}

			if (state.equals(Preferences.MEDIA_BACKUP_STAGE_VIDEO)) {
				Cursor cursor = app.getContentResolver().query(
						MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
						VIDEO_PROJECTION,
						MediaStore.Video.VideoColumns.DATE_TAKEN + " > "
								+ last, null, MediaStore.Video.VideoColumns.DATE_TAKEN + " ASC");

				Log.i(TAG, "Backing up videos: " + cursor.getCount());

				boolean result = processCursor(cursor);

				if (!result) {
					return false;
				}

				// Finishing the videos sets the stage to done and disables backup, so later runs
				// return at the enabled check until backup is turned on again.
				last = 0;
				state = Preferences.MEDIA_BACKUP_STAGE_DONE;
				app.prefs().setMediaBackupLast(last);
				app.prefs().setMediaBackupStage(state);
				app.prefs().setMediaBackupEnabled(false);

				return true;
			}

            return false;
        }

        @Override
        public void run() {
            work();

            synchronized (service) {
                service.backupTask = null;
            }

            service.jobFinished(parameters, false);
        }
    }

    /** Kept for the process, so that the stop job's service instance finds the start job's. */
    static MediaWatcher watcher = null;
    /**
     * Guarded by the service instance lock. The field is non-null while the worker runs and blocks
     * a second upload thread.
     */
    MediaUploaderTask uploadTask = null;
    MediaBackupTask backupTask = null;

	/**
	 * The start and stop jobs finish at once and return false. Upload and backup return true
	 * because their threads call jobFinished later. An unknown ID returns false.
	 */
	@Override
    public boolean onStartJob(JobParameters params) {
        boolean result = false;
        BradalinApp app = (BradalinApp) getApplication();

        if (params.getJobId() == START_JOB_ID) {
            // Below API 24 a content observer is kept for the process. From 24 on the separate
            // job service is used instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                Log.i(TAG, "Starting pre-Nougat media upload service.");

                // The watcher is static and shared across service instances, so it is guarded by
                // the class lock rather than by this.
                synchronized (MediaWatchService.class) {
                    if (watcher == null) {
                        watcher = new PreNougatMediaObserver(app);
                        watcher.start();
                    }
                }
            } else {
                Log.i(TAG, "Starting Nougat-and-up media upload service.");

                MediaUploadJobService.startMediaUploadJobService(app);
            }

            jobFinished(params, false);
        } else if (params.getJobId() == STOP_JOB_ID) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                Log.i(TAG, "Stopping pre-Nougat media upload service.");

                synchronized (MediaWatchService.class) {
                    if (watcher != null) {
                        watcher.stop();

                        watcher = null;
                    }
                }
            } else {
                Log.i(TAG, "Stopping Nougat-and-up media upload service.");

                MediaUploadJobService.stopMediaUploadJobService(app);
            }

            jobFinished(params, false);
        } else if (params.getJobId() == UPLOAD_JOB_ID) {
            // If a task is already running, no new thread is started and the existing one keeps
            // its own parameters.
            synchronized (this) {
                if (uploadTask == null) {
                    uploadTask = new MediaUploaderTask(app, this, params);
                    uploadTask.start();
                }

                result = true;
            }
        } else if (params.getJobId() == BACKUP_JOB_ID) {
            synchronized (this) {
                if (backupTask == null) {
                    backupTask = new MediaBackupTask(app, this, params);
                    backupTask.start();
                }

                result = true;
            }
        }

        return result;
    }

    /**
     * Only sets the cancel flag. The thread stops at its next check, which is between queue
     * entries or between cursor rows. Returning false asks the scheduler not to reschedule.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        if (params.getJobId() == UPLOAD_JOB_ID) {
            synchronized (this) {
                if (uploadTask != null) {
                    uploadTask.canceled = true;
                }
            }
        } else if (params.getJobId() == BACKUP_JOB_ID) {
            synchronized (this) {
                if (backupTask != null) {
                    backupTask.canceled = true;
                }
            }
        }

        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Schedules the job only if no pending job has the same ID. With no constraints other than a
     * 1000 ms override deadline, it runs within about a second.
     */
    private static void run(BradalinApp app, int jobID) {
        JobScheduler js = (JobScheduler) app
                .getSystemService(Context.JOB_SCHEDULER_SERVICE);

        List<JobInfo> pending = js.getAllPendingJobs();

        for (JobInfo i : pending) {
            if (i.getId() == jobID) {
                return;
            }
        }

        JobInfo.Builder builder = new JobInfo.Builder(jobID, new ComponentName(
                app.getPackageName(), MediaWatchService.class.getName()));

        builder.setOverrideDeadline(1000);

        JobInfo job = builder.build();
        js.schedule(job);
    }

    public static void start(BradalinApp app) {
        run(app, START_JOB_ID);
    }

    public static void stop(BradalinApp app) {
        run(app, STOP_JOB_ID);
    }

    public static void startUpload(BradalinApp app) {
        run(app, UPLOAD_JOB_ID);
    }

    public static void startBackup(BradalinApp app) {
        run(app, BACKUP_JOB_ID);
    }

    /**
     * Cancelling through JobScheduler stops a running job through onStopJob, which sets the task's
     * cancel flag.
     */
    public static void stopUpload(BradalinApp app) {
        JobScheduler js = (JobScheduler) app
                .getSystemService(Context.JOB_SCHEDULER_SERVICE);

        js.cancel(UPLOAD_JOB_ID);
    }

    /**
     * Same as stopUpload, for the backup job ID.
     */
    public static void stopBackup(BradalinApp app) {
        JobScheduler js = (JobScheduler) app
                .getSystemService(Context.JOB_SCHEDULER_SERVICE);

        js.cancel(BACKUP_JOB_ID);
    }
}
