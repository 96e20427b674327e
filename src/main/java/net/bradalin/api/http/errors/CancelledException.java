package net.bradalin.api.http.errors;

import java.io.IOException;

/**
 * A transfer stopped because its callback said it was cancelled.
 */
public class CancelledException extends IOException {
    public CancelledException() {
        super("Cancelled");
    }
}
