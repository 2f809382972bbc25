package com.tool.mimimicphone.util;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs a callback once, after a fixed delay, on a java.util.Timer thread. stop cancels a run that
 * has not happened yet. After the callback fires, the task stops itself, and the finished flag
 * blocks any later firing.
 */
public class DelayedTask {
    private Timer timer;
    private TimerTask timerTask;
    private Callback callback;
    private long delay;
    /**
     * Set on the first run and never reset, so an instance that has fired will not call the
     * callback again, even after stop and start.
     */
    private boolean finished = false;

    public interface Callback {
        void onTimeout();
    }

    public DelayedTask(long delay, Callback callback) {
        this.delay = delay;
        this.callback = callback;
    }

    public void start() {
        if (timer == null) {
            timer = new Timer();
        }
        if (timerTask == null) {
            timerTask = new TimerTask() {

                @Override
                public void run() {
                    if (!finished) {
                        finished = true;
                        if (callback != null) {
                            callback.onTimeout();
                            // This is reached only when a callback exists. It runs on the timer
                            // thread and cancels the timer after the current run.
                            stop();
                        }
                    }
                    Log.d("TimerUtil", "run: 正在執行");
                }
            };
        }
        // Calling start twice without stop in between schedules the same TimerTask again, and
        // Timer rejects that with IllegalStateException.
        timer.schedule(timerTask, delay);
    }

    public void stop() {
        if(timerTask!=null) {
            timerTask.cancel();
            timerTask = null;
        }
        if(timer!=null) {
            timer.cancel();
            timer = null;
        }
    }
}
