/*
 * Gives the transport one shared single-threaded scheduler. Work posted from any thread runs one
 * task at a time on the same thread, so these tasks need no locks among themselves.
 */
package app.net.async;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * One loop thread that runs posted work in the order posted. The room signaling transport runs
 * all its callbacks, stages and listeners on it.
 */
public class AppContext {
    public static final AppContext instance = new AppContext();

    /**
     * A daemon thread, so the loop never keeps the JVM alive.
     */
    private final ScheduledExecutorService loop = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "AppContext");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Runs the work on the loop thread after the delay; work with the same delay runs in the order
     * posted.
     */
    public void postDelayed(Runnable runnable, long delayMillis) {
        // A delay of 0 queues the work behind anything already due; SignalingTransport uses this
        // to move its calls onto the loop.
        loop.schedule(runnable, delayMillis, TimeUnit.MILLISECONDS);
    }
}
