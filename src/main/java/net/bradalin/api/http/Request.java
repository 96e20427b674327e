/*
 * Describes an HTTP request. Callers set timeouts and headers, then execute it with no body, a
 * Body, or a Body plus a TransferCallback. The callback receives progress counts and is asked
 * whether the transfer is cancelled. Each execute returns a Response.
 */
package net.bradalin.api.http;

import java.io.IOException;
import java.util.Map;

public interface Request {
    enum Method {
        GET, PUT, POST, DELETE
    }

    interface TransferCallback {
        void progress(Long transferred, Long total);

        boolean isCancelled();
    }

    void setConnectTimeout(int timeOut);

    void setReadTimeout(int timeOut);

    void addHeader(String name, String value);

    void setHeaders(Map<String, String> headers);

    Response execute() throws IOException;

    Response execute(Body body) throws IOException;

    Response execute(Body body, TransferCallback transferCallback) throws IOException;
}
