package ch.talnofen.pbtm.androidtimerecorder.util;

import android.app.Activity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs the listener on the activity's UI thread once every interval milliseconds, from a
 * background loop, until stop() is called.
 */
public class Timer {

    private static final String TAG = "Timer";

    private int interval;
    private volatile boolean running;
    private volatile ActionListener actionListener;
    private Activity activity;
    @Nullable private Thread thread;

    public Timer(@NotNull Activity activity, int interval, @NotNull ActionListener actionListener) {
        this.activity = activity;
        this.interval = interval;
        this.actionListener = actionListener;
    }

    public synchronized void start() {
        if (running) {
            Logger.info(TAG, "start timer is already running");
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
                while (running) {
                    try {
                        // The interval is in milliseconds, and the first tick comes only after one
                        // full interval.
                        Thread.sleep(interval);
                        // The flag is checked again after sleeping, so a stop() that lands during
                        // the sleep does not post another tick.
                        if (running) {
                            activity.runOnUiThread(runnable);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

        });
        // Daemon, so this loop never keeps the process alive by itself.
        thread.setDaemon(true);
        thread.start();
        this.thread = thread;
    }

    public synchronized void stop() {
        // The thread is not interrupted. The loop ends only after its current sleep, up to one
        // interval later.
        this.running = false;
        this.thread = null;
    }
}
