package net.bradalin.api.http;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * A request payload: its content type, its length when known in advance, and its bytes.
 */
public class Body {
    private final String contentType;
    private final Long contentLength;
    private final InputStream content;

    /**
     * @param contentLength null when the length is not known, which sends the body chunked
     */
    public Body(String contentType, Long contentLength, InputStream content) {
        this.contentType = contentType;
        this.contentLength = contentLength;
        this.content = content;
    }

    public Body(String contentType, String text) {
        this(contentType, text.getBytes(StandardCharsets.UTF_8));
    }

    private Body(String contentType, byte[] data) {
        this(contentType, (long) data.length, new ByteArrayInputStream(data));
    }

    public String getContentType() {
        return contentType;
    }

    public Long getContentLength() {
        return contentLength;
    }

    public InputStream getContent() {
        return content;
    }
}
