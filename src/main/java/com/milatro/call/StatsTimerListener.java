/*
 * Detects a stalled call from stats samples. Each sample's byte total is compared with the
 * previous one stored on the call. Samples without new bytes count up while the client is
 * connected and the call is not on hold. Past Limits.MAX_IDLE_TICKS the count resets and
 * restartIce runs.
 */
package com.milatro.call;

import sdk.core.common.Limits;

public class StatsTimerListener
implements MilatroCall.CallStatsListener {
    public final StatsTimerTask timerTask;

    public StatsTimerListener(StatsTimerTask statsTimerTask) {
        this.timerTask = statsTimerTask;
    }

    @Override
    public void onCallStats(MilatroCall.MilatroCallStats milatroCallStats) {
        // For example, totals of 5000 then 5000 give a delta of 0, which counts as one idle tick.
        long receivedDelta = milatroCallStats.callBytesReceived - this.timerTask.call.lastBytesReceived;
        this.timerTask.call.lastBytesReceived = milatroCallStats.callBytesReceived;
        if (receivedDelta <= 0L && this.timerTask.call.client != null && this.timerTask.call.client.isConnected() && !this.timerTask.call.onHold) {
            this.timerTask.call.tickCount++;
            if (this.timerTask.call.tickCount > Limits.MAX_IDLE_TICKS) {
                this.timerTask.call.tickCount = 0;
                this.timerTask.call.restartIce();
            }
        } else {
            this.timerTask.call.tickCount = 0;
        }
    }
}
