package net.bradalin.android.foundation.util;

/**
 * Polled by long operations such as IO.copy; true stops them.
 */
public interface Cancellable {
    /**
     * Polled again and again, so it should answer quickly.
     */
    public boolean isCancelled();
}
