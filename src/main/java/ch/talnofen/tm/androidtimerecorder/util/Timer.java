/*
 * Repeatedly runs an ActionListener on an Activity's UI thread. start launches a daemon thread
 * that sleeps interval milliseconds and then posts the listener through runOnUiThread. stop ends
 * the loop by clearing the shared volatile flag and the thread reference.
 */
package ch.talnofen.tm.androidtimerecorder.util;

import android.app.Activity;

public class Timer
{
	private volatile boolean running;

	private int interval;
	private Activity activity;
	private volatile ActionListener actionListener;
	private volatile Thread thread;
	private static final String TAG = "Timer";

	public Timer(Activity aActivity, int aInterval, ActionListener aActionListener)
	{
		activity = aActivity;
		interval = aInterval;
		actionListener = aActionListener;
	}

	public synchronized void start()
	{
		// A repeated start only logs and still starts another thread, which replaces the
		// previous one. Only the latest thread keeps running, so one stop ends it.
		if (running)
		{
			Logger.info(TAG, "start timer is already running");
		}
		running = true;
		final Runnable runnable = new Runnable()
		{
			public void run()
			{
				actionListener.actionPerformed();
			}
		};
		Thread aThread = new Thread(new Runnable()
		{
			public void run()
			{
				// A thread keeps looping only while it is still the one stored in thread, so stop
				// or a newer start makes it exit after its current sleep. The same check after
				// sleeping keeps a stopped timer from firing once more.
				while (running && thread == Thread.currentThread())
				{
					try
					{
						Thread.sleep(interval);
						if (running && thread == Thread.currentThread())
						{
							activity.runOnUiThread(runnable);
						}
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
		});
		aThread.setDaemon(true);
		thread = aThread;
		aThread.start();
	}

	public synchronized void stop()
	{
		running = false;
		thread = null;
	}
}
