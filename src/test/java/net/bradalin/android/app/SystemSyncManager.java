package net.bradalin.android.app;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Test-side stand-in for the system's sync manager, which Robolectric lacks: it runs a sync that
 * the app requested as the system does, binding the service that declares itself the app's sync
 * adapter and starting the sync through its binder, then waits for the adapter to finish.
 */
public class SystemSyncManager {
    private SystemSyncManager() {}

    /** Whether the app asked for a sync of the authority since the last run. */
    public static boolean requested(Account account, String authority) {
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, authority);
        // A request counts only while the status's request count is above zero; run sets it back
        // to 0.
        return status != null && status.syncRequests > 0;
    }

    /** Runs the sync; gives its result. */
    @SuppressWarnings("unchecked")
    public static SyncResult run(Account account, String authority) throws Exception {
        // Cleared before the sync starts, so a request made during the sync counts for the next
        // run.
        ShadowContentResolver.getStatus(account, authority, true).syncRequests = 0;
        // The first service of the app's package that declares the sync adapter action is bound;
        // with none, get(0) throws.
        Intent intent = new Intent("android.content.SyncAdapter").setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentServices(intent, PackageManager.GET_META_DATA).get(0);
        Service service = Robolectric.buildService((Class<? extends Service>) Class.forName(info.serviceInfo.name), intent).create().get();
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(service.onBind(intent));
        final CountDownLatch done = new CountDownLatch(1);
        final SyncResult[] result = new SyncResult[1];
        Bundle extras = new Bundle();
        // Marked manual, as a sync the user asked for is.
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        // The call comes from the system, which the adapter checks.
        ShadowBinder.setCallingUid(android.os.Process.SYSTEM_UID);
        adapter.startSync(new ISyncContext.Stub() {
            public void sendHeartbeat() {
            }

            public void onFinished(SyncResult r) {
                result[0] = r;
                done.countDown();
            }
        }, authority, account, extras);
        // Reset right after the call, so only startSync sees the system uid.
        ShadowBinder.reset();
        // The main thread goes on meanwhile, as on a device.
        for (int i = 0; !done.await(50, TimeUnit.MILLISECONDS); i++) {
            // Gives up after 600 waits of 50 ms, some 30 seconds plus the time spent idling.
            if (i == 600) {
                throw new AssertionError("The sync did not finish");
            }
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        return result[0];
    }
}
