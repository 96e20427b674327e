package net.bradalin.api.http.errors;

import java.io.IOException;

/**
 * A server answer with a status the caller did not ask for. The statuses the app tells apart have
 * their own types.
 */
public class HttpException extends IOException {
    private final int code;

    public HttpException(int code, String message) {
        super(code + ": " + message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static class NoContent extends HttpException {
        public NoContent(String message) { super(204, message); }
    }

    public static class Unauthorized extends HttpException {
        public Unauthorized(String message) { super(401, message); }
    }

    public static class Forbidden extends HttpException {
        public Forbidden(String message) { super(403, message); }
    }

    public static class NotFound extends HttpException {
        public NotFound(String message) { super(404, message); }
    }

    public static class Conflict extends HttpException {
        public Conflict(String message) { super(409, message); }
    }

    public static HttpException forStatus(int code, String message) {
        switch (code) {
            case 204: return new NoContent(message);
            case 401: return new Unauthorized(message);
            case 403: return new Forbidden(message);
            case 404: return new NotFound(message);
            case 409: return new Conflict(message);
            default: return new HttpException(code, message);
        }
    }
}
