/*
 * Reacts to network changes by probing whether the server answers, then broadcasting the result
 * locally. onReceive runs on the main thread, so it only stops media upload when uploads are no
 * longer allowed and then starts a background task. When the server answers, the task restarts
 * uploading, notifies the DocumentCache and sends the accessible action; otherwise it sends the
 * inaccessible action.
 */
package net.bradalin.android.app.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.media.MediaWatchService;
import net.bradalin.android.app.saf.DocumentCache;

public class ConnectivityReceiver extends BroadcastReceiver {
	private static final String TAG = ConnectivityReceiver.class.getName();

	public static String ACTION_SERVER_ACCESSIBLE = ConnectivityReceiver.class
			.getName() + ".ACTION_SERVER_ACCESSIBLE";

	public static String ACTION_SERVER_INACCESSIBLE = ConnectivityReceiver.class
			.getName() + ".ACTION_SERVER_INACCESSIBLE";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ConnectivityManager.CONNECTIVITY_ACTION
				.equals(intent.getAction())) {
			BradalinApp app = (BradalinApp) context.getApplicationContext();

			boolean mediaUploadAllowed = app.isMediaUploadAllowed();

			if (!mediaUploadAllowed) {
				MediaWatchService.stopUpload(app);
			}

			new CheckConnectivityTask(app).execute();
		}
	}

	protected static class CheckConnectivityTask extends
			AsyncTask<Void, Void, Boolean> {
		/**
		 * Held weakly so a pending task does not keep the application object alive.
		 */
		WeakReference<BradalinApp> appRef;

		public CheckConnectivityTask(BradalinApp app) {
			appRef = new WeakReference<>(app);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean b;

			// Any exception from the self request counts as the server being unreachable,
			// including the failure caused by a null app reference once the app is collected.
			try {
				appRef.get().api().self().get();

				b = true;
			} catch (Exception e) {
				b = false;
			}

			return b;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			BradalinApp app = appRef.get();

			if (app == null) {
				return;
			}

			LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(app);

			if (result) {
				if (app.isMediaUploadAllowed()) {
					app.startMediaUploaderTask();
				}

				// The cache is notified before the broadcast goes out, so receivers act after it
				// has been told.
				DocumentCache.getInstance(app).onConnectivityEstablished();

				Intent i = new Intent(ACTION_SERVER_ACCESSIBLE);

				lbm.sendBroadcast(i);
			} else {
				Intent i = new Intent(ACTION_SERVER_INACCESSIBLE);

				lbm.sendBroadcast(i);
			}
		}
	}
}
