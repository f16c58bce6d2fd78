/*
 * Memoizes formatted strings per seconds value, up to maxSize entries; a miss formats through
 * DataMediator's duration format, passing "0m", and stores the result.
 */
package ch.talnofen.tm.androidtimerecorder.util;

import ch.talnofen.tm.androidtimerecorder.DataMediator;

import java.util.LinkedHashMap;
import java.util.Map;

public class DurationFormatCache
{
  public enum FormatType
  {
    HOUR_MINUTE
  }

  private int maxSize;
  private FormatType formatType;

  private LinkedHashMap<Integer, String> durationFormatCache;

  public DurationFormatCache(int maxSize, FormatType formatType)
  {
    this.maxSize = maxSize;
    this.formatType = formatType;

    // anonymous inner class to access maxSize variable form above
    durationFormatCache = new LinkedHashMap<Integer, String>()
    {
      @Override
      protected boolean removeEldestEntry(Map.Entry<Integer, String> eldest)
      {
        return size() > DurationFormatCache.this.maxSize;
      }
    };
  }

  public void clear()
  {
    durationFormatCache.clear();
  }

  public String getFormattedDuration(int durationInSeconds)
  {
    Integer durationO = durationInSeconds;

    String formattedDuration = durationFormatCache.get(durationO);

    if (formattedDuration == null)
    {
      switch (formatType)
      {
        case HOUR_MINUTE:
          formattedDuration = DataMediator.INSTANCE.getDurationFormat()
              .format(durationInSeconds, "0m");
          break;
      }

      durationFormatCache.put(durationO, formattedDuration);
    }

    return formattedDuration;
  }
}
