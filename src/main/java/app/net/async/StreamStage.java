/*
 * Acts as its source's DataCallback and passes each piece on through its own deliver, so its
 * consumer sees the data on the source's loop.
 */
package app.net.async;

/**
 * A stream that filters the data of its source stream. This base stage passes data on unchanged;
 * the filter stages decode it.
 */
public class StreamStage extends Stream implements Stream.DataCallback {
    public Stream source;

    @Override
    public AppContext getAppContext() {
        // source must be set before this is called.
        return source.getAppContext();
    }

    @Override
    public void onData(Stream from, byte[] data) {
        deliver(data);
    }
}
