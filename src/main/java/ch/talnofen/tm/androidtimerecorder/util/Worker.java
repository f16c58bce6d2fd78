package ch.talnofen.tm.androidtimerecorder.util;

import android.os.Handler;

/**
 * Ein Worker führt die execute()-Methode in einem neuen Thread aus und ruft danach
 * finish() über den Handler des startenden Threads auf.
 * Das Ergebnis liefert die get()-Methode; trat in execute() eine Exception auf, wirft get() diese.
 */
public abstract class Worker<T>
{
	private transient T result;
	private transient Throwable ex;

	/**
	 * Long-running computation must be in this method.
	 */
	public abstract T execute() throws Throwable;

	protected abstract void finish();

	/**
	 * Starts the computation on a new thread.
	 */
	@SuppressWarnings("unchecked")
	public void start()
	{
		// The handler binds to the thread calling start. That thread needs a Looper, such as the
		// UI thread, or this constructor throws.
		final Handler handler = new Handler();
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					result = (T) execute();
				}
				catch (Throwable ex)
				{
					Worker.this.ex = ex;
				}

				// finish is posted even when execute threw, so finish should call get to see the
				// result or the exception.
				handler.post(new Runnable()
				{
					public void run()
					{
						finish();
					}
				});
			}
		}).start();
	}

	/**
	 * @return value returned by execute()
	 * @throws Throwable if execute() threw an exception
	 */
	public T get() throws Throwable
	{
		// Meaningful only after the worker ends; before that it returns null.
		if (ex != null)
		{
			throw ex;
		}
		return result;
	}
}
