/*
 * Runs the offline document sync when the Android sync framework calls in. Each pass hands the
 * framework's SyncResult to a controller, lets the shared DocumentCache sync through it, and then
 * sends a local broadcast so in-app listeners can react. A cancellation from the framework is
 * passed to the same controller.
 */
package net.bradalin.android.app.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.saf.DocumentCache;

public class OfflineSyncAdapter extends AbstractThreadedSyncAdapter {
	BradalinApp app;

	private static final String TAG = OfflineSyncAdapter.class.getName();

	public static final String ACTION_OFFLINE_SYNC_COMPLETED = OfflineSyncAdapter.class.getName()
			+ ".ACTION_OFFLINE_SYNC_COMPLETED";

	/**
	 * One controller serves every sync on this adapter, so onSyncCanceled reaches whichever pass
	 * is running.
	 */
	private DocumentCache.SyncController ctrl = new DocumentCache.SyncController();

	public OfflineSyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
		app = (BradalinApp) context.getApplicationContext();
	}

	public OfflineSyncAdapter(Context context, boolean autoInitialize,
			boolean allowParallelSyncs) {
		super(context, autoInitialize, allowParallelSyncs);
		app = (BradalinApp) context.getApplicationContext();
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority,
			ContentProviderClient provider, SyncResult syncResult) {
		DocumentCache cache = DocumentCache.getInstance(app);

		// The controller is started with this pass's SyncResult before the cache runs and stopped
		// after it returns, so it brackets the sync work.
		ctrl.start(syncResult);

		cache.syncOffline(ctrl);

		ctrl.stop();

		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(app);

		Intent i = new Intent(ACTION_OFFLINE_SYNC_COMPLETED);

		lbm.sendBroadcast(i);
	}

	@Override
	public void onSyncCanceled() {
		super.onSyncCanceled();
		ctrl.cancel();
	}
}
