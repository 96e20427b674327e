package net.bradalin.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;

import net.bradalin.android.foundation.sdk.Api;
import net.bradalin.api.auth.oauth2.OAuth2Authenticator;
import net.bradalin.api.http.errors.HttpException;
import net.bradalin.api.http.impl.basic.BasicClient;
import net.bradalin.stub.StorageServer;

public class AuthTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    @Test
    public void grantCodeGivesARefreshTokenThatSignsRequests() throws Exception {
        assertNotNull(stub.auth.getRefreshToken());
        assertEquals(StorageServer.USER_EMAIL, stub.api.self().get().email);

        // A new client with only the stored refresh token, as after a restart.
        OAuth2Authenticator later = stub.authenticator();
        // A new authenticator holds no token until a code is exchanged or one is set.
        assertNull(later.getRefreshToken());
        // A refresh grant keeps the same refresh token, so this one still works.
        later.setRefreshToken(stub.auth.getRefreshToken());
        assertEquals(StorageServer.USER_ID, new Api(stub.baseUrl + "/api/v2", later, new BasicClient()).self().get().id);
    }

    @Test
    public void wrongPasswordGivesNoCode() throws Exception {
        assertNull(stub.login(StorageServer.USER_EMAIL, "wrong"));
    }

    @Test
    public void missingOrRevokedTokensAreUnauthorized() throws Exception {
        try {
            // Neither code nor refresh token is set, so no valid token reaches the server and it
            // answers 401.
            new Api(stub.baseUrl + "/api/v2", stub.authenticator(), new BasicClient()).self().get();
            fail();
        } catch (HttpException.Unauthorized expected) {
        }
        try {
            stub.authenticator().setGrantCode("no-such-code");
            fail();
        } catch (HttpException.Unauthorized expected) {
        }

        // Clears both access and refresh tokens, so the client can't get a new access token
        // either.
        stub.server.revokeTokens();
        try {
            stub.api.mounts().get();
            fail();
        } catch (HttpException.Unauthorized expected) {
        }
    }
}
