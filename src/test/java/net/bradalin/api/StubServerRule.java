package net.bradalin.api;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.rules.ExternalResource;

import net.bradalin.android.foundation.sdk.Api;
import net.bradalin.api.auth.oauth2.OAuth2Authenticator;
import net.bradalin.api.http.impl.basic.BasicClient;
import net.bradalin.stub.StorageServer;

/**
 * Runs the stand-in storage server for a test and signs its user in, as the app does: the login
 * form gives a code, and the authenticator exchanges it.
 */
public class StubServerRule extends ExternalResource {
    public StorageServer server;
    public String baseUrl;
    public OAuth2Authenticator auth;
    public Api api;

    @Override
    protected void before() throws Throwable {
        // A new folder each time, so no files or versions pass from one test to the next.
        server = new StorageServer(Files.createTempDirectory("stub").toFile());
        // The URL of the front port, which hands each connection to HTTP or to the websocket.
        baseUrl = server.start();
        auth = authenticator();
        auth.setGrantCode(login(StorageServer.USER_EMAIL, StorageServer.USER_PASSWORD));
        api = new Api(baseUrl + "/api/v2", auth, new BasicClient());
    }

    @Override
    protected void after() {
        try {
            server.stop();
        } catch (Exception ex) {
            // after() can't throw checked exceptions, so a failed stop is rethrown unchecked.
            throw new IllegalStateException(ex);
        }
    }

    public OAuth2Authenticator authenticator() {
        return authenticator(baseUrl);
    }

    public static OAuth2Authenticator authenticator(String baseUrl) {
        return new OAuth2Authenticator(new BasicClient(), baseUrl + "/oauth2/token", StorageServer.CLIENT_ID,
                StorageServer.CLIENT_SECRET, "urn:ietf:wg:oauth:2.0:oob");
    }

    /** The REST client of another device of the user, signed in as the app does. */
    public static Api client(String baseUrl) throws IOException {
        OAuth2Authenticator auth = authenticator(baseUrl);
        auth.setGrantCode(login(baseUrl, StorageServer.USER_EMAIL, StorageServer.USER_PASSWORD));
        return new Api(baseUrl + "/api/v2", auth, new BasicClient());
    }

    /** Posts the login form; gives the code of the redirect, or null when the page stays. */
    public String login(String email, String password) throws IOException {
        return login(baseUrl, email, password);
    }

    public static String login(String baseUrl, String email, String password) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(baseUrl
                + "/oauth2/auth?redirect_uri=urn:ietf:wg:oauth:2.0:oob&response_type=code&client_id=android").openConnection();
        // The code is in the 302's Location header, which following the redirect would lose.
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            // Encoded so that "&", "=" or "+" in a value don't break the form.
            os.write(("email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8"))
                    .getBytes(StandardCharsets.UTF_8));
        }
        // A wrong password gives the page again with status 200 and no Location, hence null.
        String location = c.getHeaderField("Location");
        c.disconnect();
        // Everything after "code=", so "...oob?code=abc" gives "abc".
        return location == null ? null : location.substring(location.indexOf("code=") + 5);
    }
}
