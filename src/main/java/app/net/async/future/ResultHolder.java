/*
 * Records the first outcome of an asynchronous operation. Later completions return false, which
 * lets callers such as ConnectHandler notify a listener only once.
 */
package app.net.async.future;

/**
 * Holds the outcome of an asynchronous operation once it is complete: its error or its result.
 */
public class ResultHolder<T> {
    public Exception error;
    public T result;
    public boolean complete;

    /**
     * Completes the holder; returns false, keeping the first outcome, when it was already complete.
     */
    public synchronized boolean setComplete(Exception error, T result) {
        // Synchronized, so two threads completing at once cannot both see complete as false.
        if (complete) {
            return false;
        }
        this.error = error;
        this.result = result;
        complete = true;
        return true;
    }
}
