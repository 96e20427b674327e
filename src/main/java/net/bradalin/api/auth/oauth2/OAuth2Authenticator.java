package net.bradalin.api.auth.oauth2;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;

import net.bradalin.api.auth.Authenticator;
import net.bradalin.api.http.Body;
import net.bradalin.api.http.Client;
import net.bradalin.api.http.Request;
import net.bradalin.api.http.Response;
import net.bradalin.api.http.errors.HttpException;

/**
 * OAuth2 on the server's token endpoint: a grant code is exchanged for a refresh token, and the
 * refresh token for short-lived access tokens that sign the requests as bearer tokens.
 */
public class OAuth2Authenticator implements Authenticator {
    private final Client client;
    private final String tokenUrl;
    private final String clientId;
    private final String clientSecret;
    private final String redirectUri;

    /**
     * These three fields are read and written only inside synchronized methods.
     */
    private String refreshToken;
    private String accessToken;
    private long accessTokenExpiry;

    public OAuth2Authenticator(Client client, String tokenUrl, String clientId, String clientSecret, String redirectUri) {
        this.client = client;
        this.tokenUrl = tokenUrl;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.redirectUri = redirectUri;
    }

    /**
     * Exchanges the code at once; getRefreshToken then gives the refresh token it brought.
     */
    public synchronized void setGrantCode(String code) throws IOException {
        // LinkedHashMap keeps the form fields in the order they were put; token adds the client id
        // and secret last.
        Map<String, String> form = new LinkedHashMap<>();
        form.put("grant_type", "authorization_code");
        form.put("code", code);
        form.put("redirect_uri", redirectUri);
        token(form);
    }

    public synchronized String getRefreshToken() {
        return refreshToken;
    }

    public synchronized void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
        // Drops the cached access token, so the next request refreshes with the new refresh token.
        invalidate();
    }

    @Override
    public synchronized String getAccessToken() throws IOException {
        // A new access token is fetched when there is none or it has expired.
        if (accessToken == null || System.currentTimeMillis() >= accessTokenExpiry) {
            if (refreshToken == null) {
                // Without a refresh token the caller sees the same Unauthorized as for a refused
                // grant.
                throw new HttpException.Unauthorized("No refresh token");
            }
            Map<String, String> form = new LinkedHashMap<>();
            form.put("grant_type", "refresh_token");
            form.put("refresh_token", refreshToken);
            token(form);
        }
        return accessToken;
    }

    @Override
    public synchronized void invalidate() {
        accessToken = null;
    }

    private void token(Map<String, String> form) throws IOException {
        form.put("client_id", clientId);
        form.put("client_secret", clientSecret);
        StringBuilder s = new StringBuilder();
        for (Map.Entry<String, String> e : form.entrySet()) {
            // Each value is percent-encoded as UTF-8, with spaces as "+", as a form body expects.
            // The keys are fixed and go as they are.
            s.append(s.length() > 0 ? "&" : "").append(e.getKey()).append('=')
                    .append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8.name()));
        }

        Response r = client.createRequest(Request.Method.POST, tokenUrl)
                .execute(new Body("application/x-www-form-urlencoded", s.toString()));
        try {
            int status = r.getStatus();
            String text = net.bradalin.api.json.Json.text(r.getInputStream());
            // A refused grant means the user has to sign in again.
            if (status == 400 || status == 401) {
                throw new HttpException.Unauthorized(text);
            } else if (status >= 300) {
                throw HttpException.forStatus(status, text);
            }

            // Unparsable JSON, or JSON that is not an object, ends in the catch below as "Bad
            // token response".
            JsonObject o = Json.parse(text).asObject();
            accessToken = o.getString("access_token", null);
            // The token is treated as expired 10 seconds early. For expires_in 3600 it is used for
            // 3590 seconds, and a missing expires_in counts as 3600.
            accessTokenExpiry = System.currentTimeMillis() + 1000L * o.getLong("expires_in", 3600) - 10000L;
            // If the response brings no new refresh token, the old one is kept.
            refreshToken = o.getString("refresh_token", refreshToken);
        } catch (RuntimeException ex) {
            throw new IOException("Bad token response", ex);
        } finally {
            // The response is closed on every path, including errors.
            r.close();
        }
    }
}
