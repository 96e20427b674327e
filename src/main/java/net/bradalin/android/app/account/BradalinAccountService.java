/*
 * Bound service whose onBind builds a new BradalinAccountAuthenticator for this service and
 * returns its binder to the caller.
 */
package net.bradalin.android.app.account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class BradalinAccountService extends Service {

    public BradalinAccountService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return (new BradalinAccountAuthenticator(this)).getIBinder();
    }
}
