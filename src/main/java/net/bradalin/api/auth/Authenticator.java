package net.bradalin.api.auth;

import java.io.IOException;

/**
 * Gives the bearer token that signs the REST client's requests.
 */
public interface Authenticator {
    /**
     * May go to the server for a new token, hence the IOException.
     */
    String getAccessToken() throws IOException;

    /**
     * Drops the token that the server has just refused, so the next request gets a new one.
     */
    void invalidate();
}
