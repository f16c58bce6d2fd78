/*
 * Runs execute() on a new thread, then posts finish() to a Handler created on the thread that
 * called start(), so start() must run on a thread with a Looper. finish() can read the outcome
 * through get(), which rethrows any Throwable from execute() or else returns its result.
 */
package ch.talnofen.pbtm.androidtimerecorder.util;

import android.os.Handler;

import org.jetbrains.annotations.Nullable;

public abstract class Worker<T> {

    @Nullable
    private transient T result;
    @Nullable
    private transient Throwable ex;

    public void start() {
        final Handler handler = new Handler();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    result = execute();
                } catch (Throwable throwable) {
                    ex = throwable;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        });
        t.start();
    }

    protected abstract void finish();

    @Nullable
    public abstract T execute() throws Throwable;

    @Nullable
    public T get() throws Throwable {
        if (this.ex != null) {
            throw this.ex;
        }
        return this.result;
    }
}
