package net.bradalin.api.rest.v2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import net.bradalin.api.http.Body;
import net.bradalin.api.http.Request;
import net.bradalin.api.http.Response;
import net.bradalin.api.http.errors.HttpException;
import net.bradalin.api.json.Json;
import net.bradalin.api.json.JsonException;

/**
 * A place on the REST API: the api's base URL plus a path that grows with each child resource.
 * Requests carry the authenticator's credential and are tried once more after a 401 with a fresh
 * one; other failures become the HttpException of their status.
 */
public class Resource {
    protected final Api api;
    protected final String path;

    public Resource(Api api, String path) {
        this.api = api;
        this.path = path;
    }

    public Resource(Resource parent, String path) {
        this(parent.api, parent.path + path);
    }

    protected static Map<String, String> query(String... pairs) {
        Map<String, String> rv = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null) {
                rv.put(pairs[i], pairs[i + 1]);
            }
        }
        return rv;
    }

    protected static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException ex) {
            throw new IllegalStateException(ex);
        }
    }

    protected String url(Map<String, String> query) {
        StringBuilder rv = new StringBuilder(api.baseUrl).append(path);
        char sep = '?';
        for (Map.Entry<String, String> e : query.entrySet()) {
            rv.append(sep).append(e.getKey()).append('=').append(encode(e.getValue()));
            sep = '&';
        }
        return rv.toString();
    }

    /**
     * Sends the request and hands back the response of a status below 300.
     */
    protected Response send(Request.Method method, Map<String, String> query, Body body, Request.TransferCallback cb) throws IOException {
        for (int attempt = 0; ; attempt++) {
            Request r = api.client.createRequest(method, url(query));
            r.addHeader("Authorization", "Bearer " + api.auth.getAccessToken());
            Response rv = r.execute(body, cb);
            int status = rv.getStatus();
            if (status < 300) {
                return rv;
            }
            String message = Json.text(rv.getInputStream());
            rv.close();
            // Only a body held in memory can be sent again.
            if (status == 401 && attempt == 0 && (body == null || body.getContent() instanceof ByteArrayInputStream)) {
                api.auth.invalidate();
                if (body != null) {
                    body.getContent().reset();
                }
                continue;
            }
            throw HttpException.forStatus(status, message);
        }
    }

    protected <T> T result(Request.Method method, Map<String, String> query, Object json, Class<T> cls) throws IOException, JsonException {
        Body body = json == null ? null : new Body("application/json", Json.write(json).toString());
        Response r = send(method, query, body, null);
        try {
            if (r.getStatus() == 204) {
                throw new HttpException.NoContent("No content");
            }
            return cls == null ? null : Json.read(Json.text(r.getInputStream()), cls);
        } finally {
            r.close();
        }
    }

    protected <T> T getResult(Class<T> cls) throws IOException, JsonException {
        return result(Request.Method.GET, query(), null, cls);
    }

    protected void call(Request.Method method, Map<String, String> query) throws IOException {
        send(method, query, null, null).close();
    }

    protected InputStream stream(Map<String, String> query) throws IOException {
        return send(Request.Method.GET, query, null, null).getInputStream();
    }
}
