/*
 * A TimerTask that on each run asks its call for stats, handing them to a new StatsTimerListener
 * built around this task.
 */
package com.milatro.call;

import java.util.TimerTask;

/**
 * One tick of a call's stats check: asks the call for a stats sample, which StatsTimerListener
 * compares with the previous one.
 */
public class StatsTimerTask extends TimerTask {
    public final MilatroCall call;

    public StatsTimerTask(MilatroCall call) {
        this.call = call;
    }

    @Override
    public void run() {
        call.getStats(new StatsTimerListener(this));
    }
}
