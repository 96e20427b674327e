package net.bradalin.api.json;

/**
 * A server answer that is not the JSON the client expects.
 */
public class JsonException extends Exception {
    public JsonException(String message, Throwable cause) {
        super(message, cause);
    }
}
