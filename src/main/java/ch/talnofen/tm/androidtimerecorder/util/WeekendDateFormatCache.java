/*
 * Memoizes DateUtil.isWeekend for a fixed number of exact millisecond values. It keeps three
 * parallel arrays: the key, the cached answer and an age counter, which isWeekend updates on each
 * call and uses to evict the entry unused for longest.
 */
package ch.talnofen.tm.androidtimerecorder.util;

public class WeekendDateFormatCache
{
	private long[] millis;
	private boolean[] weekend;
	private int[] access;

	public static void main(String[] args)
	{
		long testMillis = System.currentTimeMillis();
		testMillis = DateUtil.getDateFast(testMillis, 0, 0, 0);

		WeekendDateFormatCache wdfc;
		wdfc = new WeekendDateFormatCache(20);

		for (int i = 0; i < 100; i++)
		{
			long currentMillis = testMillis + (long) (Math.random() * 20) * DateUtil.MILLIS_PER_DAY;
			boolean wknd = wdfc.isWeekend(currentMillis);
		}

	}

	public WeekendDateFormatCache(int aCacheSize)
	{
		millis = new long[aCacheSize];
		weekend = new boolean[aCacheSize];
		access = new int[aCacheSize];
	}

	public boolean isWeekend(long aDate)
	{
		boolean result = false;
		boolean found = false;
		// Every lookup resets the matching slot's counter to 0 and decrements all the others, so
		// the most negative counter marks the slot unused for longest.
		for (int i = 0; i < millis.length; i++)
		{
			if (aDate == millis[i])
			{
				found = true;
				result = weekend[i];
				access[i] = 0;
			}
			else
			{
				access[i]--;
			}
		}
		if (!found)
		{
			// replace the least recently used entry
			int currentIndex = 0;
			int currentAccess = 0;
			for (int i = 0; i < millis.length; i++)
			{
				if (access[i] < currentAccess)
				{
					currentIndex = i;
					currentAccess = access[i];
				}
			}
			result = DateUtil.isWeekend(aDate);
			weekend[currentIndex] = result;
			access[currentIndex] = 0;
			millis[currentIndex] = aDate;
		}
		return result;
	}
}
