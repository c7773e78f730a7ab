/*
 * Runs a repeating TimerTask between startTimer and endTimer calls, with a default period of 1000
 * ms. isTiming blocks a second start and makes endTimer do nothing when idle. When shouldSetTimer
 * is false, startTimer never starts anything.
 */
package com.norvira.player;

import java.util.Timer;

public class CustomTimer {
    private boolean shouldSetTimer;
    private boolean isTiming;
    private Timer timer;
    private long period;

    private ICustomTaskFactory taskFactory;

    public CustomTimer(ICustomTaskFactory taskFactory, boolean shouldSetTimer) {
        this.period = 1000;
        this.isTiming = false;
        this.taskFactory = taskFactory;
        this.shouldSetTimer = shouldSetTimer;
    }

    public CustomTimer(ICustomTaskFactory taskFactory, boolean shouldSetTimer, long period) {
        this(taskFactory, shouldSetTimer);
        this.period = period;
    }

    public void startTimer(){
        if(shouldSetTimer && !isTiming){
            timer = new Timer();
            // A cancelled Timer and an already scheduled TimerTask cannot be reused, so each start
            // makes a new Timer and takes a fresh task from the factory.
            timer.schedule(taskFactory.getNewTask(), 0, period);
            isTiming = true;
        }
    }

    public void endTimer(){
        if(isTiming){
            timer.cancel();
            timer.purge();
            isTiming = false;
        }
    }
}
