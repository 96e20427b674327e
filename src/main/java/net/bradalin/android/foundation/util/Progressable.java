package net.bradalin.android.foundation.util;

/**
 * Told the running total of bytes a long operation such as IO.copy has moved.
 */
public interface Progressable {
    /**
     * bytes is the total since the operation started, not the amount since the last call.
     */
    public void progress(long bytes);
}
