/*
 * Describes the result of executing a Request: the status, single or all-valued headers, a body
 * stream, and close.
 */
package net.bradalin.api.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

public interface Response {
    int getStatus() throws IOException;

    String getHeader(String name);

    Map<String, List<String>> getHeaders();

    InputStream getInputStream() throws IOException;

    void close();
}
