/*
 * Base of a push-style byte pipeline: a producer calls deliver for each piece and report once at
 * the end, and the callbacks set by the consumer receive them. ended makes the end final. After
 * report, deliver passes nothing on and any further report is ignored. Callbacks run on the thread
 * that calls deliver or report.
 */
package app.net.async;

/**
 * A source of bytes that arrive over time on an AppContext loop: data goes to the data callback
 * and the end, with its error or null, goes once to the end callback.
 */
public abstract class Stream {

    /** Takes a part of the stream's data. */
    public interface DataCallback {
        void onData(Stream source, byte[] data);
    }

    /** Told once that the stream ended, with the error that ended it or null. */
    public interface EndCallback {
        void onEnd(Exception error);
    }

    /**
     * Either callback may be null; data or an end that arrives without one is dropped.
     */
    public DataCallback dataCallback;
    public EndCallback endCallback;
    public boolean ended;

    /** The loop the stream's callbacks run on. */
    public abstract AppContext getAppContext();

    public void setDataCallback(DataCallback dataCallback) {
        this.dataCallback = dataCallback;
    }

    public void setEndCallback(EndCallback endCallback) {
        this.endCallback = endCallback;
    }

    /**
     * Hands data to the data callback; empty data and data after the end are dropped.
     */
    public void deliver(byte[] data) {
        // data must be non-null, because its length is read before anything else.
        if (!ended && data.length > 0 && dataCallback != null) {
            dataCallback.onData(this, data);
        }
    }

    /**
     * Ends the stream; only the first end reaches the end callback.
     */
    public void report(Exception error) {
        if (ended) {
            return;
        }
        // ended is set before the callback runs, so a report made from inside the callback is
        // ignored.
        ended = true;
        if (endCallback != null) {
            endCallback.onEnd(error);
        }
    }
}
