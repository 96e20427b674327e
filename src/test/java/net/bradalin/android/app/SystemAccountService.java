package net.bradalin.android.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

/**
 * Test-side stand-in for the part of the system's AccountManager service that Robolectric lacks:
 * an add-account or get-token request binds the service that declares itself the app's account
 * authenticator, asks it, and starts the activity it hands back, whose answer ends the request.
 * Accounts, tokens and user data stay with Robolectric's AccountManager.
 */
@Implements(AccountManager.class)
public class SystemAccountService extends ShadowAccountManager {
    /**
     * One call to the bound authenticator; the response passed in is the one whose answer ends the
     * request.
     */
    interface Request {
        void ask(IAccountAuthenticator authenticator, IAccountAuthenticatorResponse response) throws Exception;
    }

    /** The answer of an authenticator, given when it comes. */
    static class Answer implements AccountManagerFuture<Bundle> {
        /**
         * Counted down once, by a result, an error or a failed bind; until then getResult blocks.
         */
        final CountDownLatch done = new CountDownLatch(1);
        Bundle result;
        int errorCode;
        String errorMessage;

        /**
         * A request cannot be withdrawn; it counts as cancelled only when the authenticator
         * answers with the cancel code.
         */
        public boolean cancel(boolean mayInterruptIfRunning) { return false; }
        public boolean isCancelled() { return errorCode == AccountManager.ERROR_CODE_CANCELED; }
        public boolean isDone() { return done.getCount() == 0; }

        /**
         * Waits at most 60 seconds, and no answer by then is reported as a cancel.
         */
        public Bundle getResult() throws OperationCanceledException, AuthenticatorException {
            return getResult(60, TimeUnit.SECONDS);
        }

        public Bundle getResult(long timeout, TimeUnit unit) throws OperationCanceledException, AuthenticatorException {
            try {
                if (!done.await(timeout, unit)) {
                    throw new OperationCanceledException("No answer");
                }
            } catch (InterruptedException ex) {
                throw new OperationCanceledException(ex);
            }
            // The cancel code wins over everything else; any other error leaves no bundle and is
            // raised as "CODE: MESSAGE".
            if (errorCode == AccountManager.ERROR_CODE_CANCELED) {
                throw new OperationCanceledException(errorMessage);
            } else if (result == null) {
                throw new AuthenticatorException(errorCode + ": " + errorMessage);
            }
            return result;
        }
    }

    private AccountManagerFuture<Bundle> ask(final Activity activity, Request request) {
        final Answer answer = new Answer();
        IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
            public void onResult(Bundle b) {
                // A bundle holding an intent means the user must answer, so the latch stays up
                // until the activity reports back through a later onResult or onError.
                final Intent intent = b == null ? null : (Intent) b.getParcelable(AccountManager.KEY_INTENT);
                // Without an activity the intent cannot be shown, so the bundle holding it falls
                // through and becomes the result, with no token in it.
                if (intent != null && activity != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            activity.startActivity(intent);
                        }
                    });
                    return;
                }
                // Only a positive code counts as an error; a bundle without one reads as 0 and
                // passes as a result.
                if (b != null && b.getInt(AccountManager.KEY_ERROR_CODE) > 0) {
                    onError(b.getInt(AccountManager.KEY_ERROR_CODE), b.getString(AccountManager.KEY_ERROR_MESSAGE));
                    return;
                }
                answer.result = b;
                answer.done.countDown();
            }

            public void onRequestContinued() {
            }

            public void onError(int code, String message) {
                answer.errorCode = code;
                answer.errorMessage = message;
                answer.done.countDown();
            }
        };
        final Request call = request;
        final IAccountAuthenticatorResponse r = response;
        // The service is bound on the main thread, as the system does.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                try {
                    call.ask(bind(), r);
                } catch (Exception ex) {
                    answer.errorCode = AccountManager.ERROR_CODE_REMOTE_EXCEPTION;
                    answer.errorMessage = String.valueOf(ex);
                    answer.done.countDown();
                }
            }
        });
        // Returned before the service is bound; the callback and handler of the callers are not
        // used, so the answer comes only through this future.
        return answer;
    }

    /** Binds the service that answers AccountManager.ACTION_AUTHENTICATOR_INTENT in the manifest. */
    @SuppressWarnings("unchecked")
    private static IAccountAuthenticator bind() throws Exception {
        // Only services of the app's own package are asked, and the first match is taken; with
        // none, get(0) throws and the request ends as a remote exception.
        Intent intent = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentServices(intent, PackageManager.GET_META_DATA).get(0);
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(info.serviceInfo.name);
        // Each request builds and creates a new instance of the service.
        Service service = Robolectric.buildService(cls, intent).create().get();
        return IAccountAuthenticator.Stub.asInterface(service.onBind(intent));
    }

    @Implementation
    protected AccountManagerFuture<Bundle> addAccount(final String accountType, final String authTokenType, final String[] requiredFeatures,
            final Bundle options, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        return ask(activity, new Request() {
            public void ask(IAccountAuthenticator a, IAccountAuthenticatorResponse r) throws Exception {
                // The authenticator gets an empty bundle in place of null options.
                a.addAccount(r, accountType, authTokenType, requiredFeatures, options == null ? new Bundle() : options);
            }
        });
    }

    @Implementation
    protected AccountManagerFuture<Bundle> getAuthToken(final Account account, final String authTokenType, final Bundle options,
            Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        return ask(activity, new Request() {
            public void ask(IAccountAuthenticator a, IAccountAuthenticatorResponse r) throws Exception {
                a.getAuthToken(r, account, authTokenType, options == null ? new Bundle() : options);
            }
        });
    }

    /**
     * Without an activity, a request that needs the user ends in a notification on a real device;
     * here it gives null.
     */
    @Implementation
    protected String blockingGetAuthToken(Account account, String authTokenType, boolean notifyAuthFailure) {
        try {
            // With no activity, an answer that needs the user comes back as an intent bundle, so
            // the token read here is null; waits up to 60 seconds.
            return getAuthToken(account, authTokenType, null, null, null, null).getResult().getString(AccountManager.KEY_AUTHTOKEN);
        } catch (OperationCanceledException | AuthenticatorException | java.io.IOException ex) {
            return null;
        }
    }
}
