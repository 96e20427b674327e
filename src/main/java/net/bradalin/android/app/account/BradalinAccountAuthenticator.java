package net.bradalin.android.app.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import net.bradalin.android.foundation.app.ABradalinApp;

/**
 * The account authenticator that BradalinAccountService hands the system. A new account, or an
 * account whose stored refresh token was dropped, is signed in through AuthenticateActivity;
 * otherwise the stored refresh token is the auth token.
 */
public class BradalinAccountAuthenticator extends AbstractAccountAuthenticator {
    private final Context context;

    public BradalinAccountAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Returns no token but an intent: the account manager starts AuthenticateActivity with it, and
     * the activity answers through the response carried in the extra.
     */
    private Bundle signIn(AccountAuthenticatorResponse response) {
        Intent intent = new Intent(context, AuthenticateActivity.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle rv = new Bundle();
        rv.putParcelable(AccountManager.KEY_INTENT, intent);
        return rv;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
            String[] requiredFeatures, Bundle options) {
        return signIn(response);
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        // peekAuthToken only reads what is stored and never calls back into this authenticator.
        // The lookup always uses ABradalinApp.AUTH_TOKEN_TYPE, whatever authTokenType the caller
        // asked for.
        String token = AccountManager.get(context).peekAuthToken(account, ABradalinApp.AUTH_TOKEN_TYPE);
        if (token == null) {
            return signIn(response);
        }
        // The account manager expects the account name and type next to the token in a successful
        // result.
        Bundle rv = new Bundle();
        rv.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        rv.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        rv.putString(AccountManager.KEY_AUTHTOKEN, token);
        return rv;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        // Every feature list is answered false.
        Bundle rv = new Bundle();
        rv.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return rv;
    }
}
