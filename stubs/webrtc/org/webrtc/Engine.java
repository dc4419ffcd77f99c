package org.webrtc;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Stands in for the WebRTC engine's signaling thread: observers are called from it, in order. */
final class Engine {
    private static final ExecutorService THREAD = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "signaling_thread");
        thread.setDaemon(true);
        return thread;
    });

    private Engine() {
    }

    static void post(Runnable task) {
        THREAD.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        });
    }
}
