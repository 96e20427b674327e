/*
 * Binds the sync framework to a single OfflineSyncAdapter. The adapter is created on the first
 * bind and kept in a static field, so later binds, even from a new service instance, reuse it.
 */
package net.bradalin.android.app.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class OfflineSyncService extends Service {
	private static OfflineSyncAdapter adapter = null;
	private static final Object sSyncAdapterLock = new Object();

	private synchronized OfflineSyncAdapter getAdapter() {
		if (adapter == null) {
			adapter = new OfflineSyncAdapter(getApplicationContext(), true);
		}

		return adapter;
	}

	@Override
	public void onCreate() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return getAdapter().getSyncAdapterBinder();
	}
	
}
