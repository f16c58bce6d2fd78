/*
 * Runs a background daemon thread that sleeps for interval milliseconds and then posts the
 * listener callback to the activity's UI thread, repeating until stop(). The first tick comes one
 * interval after start(). start() and stop() are synchronized and share the running flag and the
 * thread field. The loop keeps going only while it is still the thread stored in that field, so
 * after stop() and a new start() only the new loop posts ticks. stop() does not interrupt the
 * sleep, so the old thread ends once its current sleep finishes.
 */
package ch.talnofen.pbtm.androidtimerecorder.util;

import android.app.Activity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Timer {

    private static final String TAG = "Timer";

    private int interval;
    private volatile boolean running;
    private volatile ActionListener actionListener;
    private Activity activity;
    @Nullable private volatile Thread thread;

    public Timer(@NotNull Activity activity, int interval, @NotNull ActionListener actionListener) {
        this.activity = activity;
        this.interval = interval;
        this.actionListener = actionListener;
    }

    public synchronized void start() {
        if (running) {
            Logger.info(TAG, "start timer is already running");
            return;
        }

        running = true;

        final Runnable runnable = new Runnable() {

            @Override
            public void run() {
                actionListener.actionPerformed();
            }

        };

        Thread thread = new Thread(new Runnable() {

            public void run() {
                while (running && Timer.this.thread == Thread.currentThread()) {
                    try {
                        Thread.sleep(interval);
                        // The flag is checked again after sleeping, so a stop() that lands during
                        // the sleep does not post another tick, nor does a loop that a later
                        // start() has replaced.
                        if (running && Timer.this.thread == Thread.currentThread()) {
                            activity.runOnUiThread(runnable);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

        });
        // As a daemon, this thread does not keep the JVM running if stop() is never called.
        thread.setDaemon(true);
        this.thread = thread;
        thread.start();
    }

    public synchronized void stop() {
        this.running = false;
        this.thread = null;
    }
}
