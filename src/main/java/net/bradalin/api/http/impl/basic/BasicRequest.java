package net.bradalin.api.http.impl.basic;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.bradalin.api.http.Body;
import net.bradalin.api.http.Request;
import net.bradalin.api.http.Response;
import net.bradalin.api.http.errors.CancelledException;

/**
 * One HTTP exchange on HttpURLConnection. A body of known length goes out in fixed-length mode,
 * any other chunked; the transfer callback is told the bytes sent and can cancel between writes.
 */
public class BasicRequest implements Request {
    private static final int BUFFER_SIZE = 64 * 1024;

    private final Method method;
    private final String url;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private int connectTimeout;
    private int readTimeout;

    public BasicRequest(Method method, String url) {
        this.method = method;
        this.url = url;
    }

    @Override
    public void setConnectTimeout(int timeOut) {
        connectTimeout = timeOut;
    }

    @Override
    public void setReadTimeout(int timeOut) {
        readTimeout = timeOut;
    }

    @Override
    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    @Override
    public void setHeaders(Map<String, String> headers) {
        this.headers.clear();
        this.headers.putAll(headers);
    }

    @Override
    public Response execute() throws IOException {
        return execute(null, null);
    }

    @Override
    public Response execute(Body body) throws IOException {
        return execute(body, null);
    }

    @Override
    public Response execute(Body body, TransferCallback cb) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method.name());
        c.setConnectTimeout(connectTimeout);
        c.setReadTimeout(readTimeout);
        c.setInstanceFollowRedirects(true);
        for (Map.Entry<String, String> h : headers.entrySet()) {
            c.setRequestProperty(h.getKey(), h.getValue());
        }

        if (body != null) {
            Long total = body.getContentLength();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", body.getContentType());
            if (total != null) {
                c.setFixedLengthStreamingMode(total);
            } else {
                c.setChunkedStreamingMode(BUFFER_SIZE);
            }

            try (OutputStream os = c.getOutputStream(); InputStream in = body.getContent()) {
                byte[] buf = new byte[BUFFER_SIZE];
                long sent = 0;
                int r;
                while ((r = in.read(buf)) >= 0) {
                    if (cb != null && cb.isCancelled()) {
                        c.disconnect();
                        throw new CancelledException();
                    }
                    os.write(buf, 0, r);
                    sent += r;
                    if (cb != null) {
                        cb.progress(sent, total);
                    }
                }
            }
        }

        return new BasicResponse(c);
    }

    private static class BasicResponse implements Response {
        private final HttpURLConnection c;

        BasicResponse(HttpURLConnection c) {
            this.c = c;
        }

        @Override
        public int getStatus() throws IOException {
            return c.getResponseCode();
        }

        @Override
        public String getHeader(String name) {
            return c.getHeaderField(name);
        }

        @Override
        public Map<String, List<String>> getHeaders() {
            return c.getHeaderFields();
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return getStatus() >= 400 ? c.getErrorStream() : c.getInputStream();
        }

        @Override
        public void close() {
            c.disconnect();
        }
    }
}
