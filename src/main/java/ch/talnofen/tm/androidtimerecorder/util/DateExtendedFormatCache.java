/*
 * Caches the text of two date formats per millisecond timestamp, each format in its own bounded
 * map, so a repeated timestamp is formatted once. On a miss the shared Date is set to the
 * timestamp, formatted and stored; a hit returns the stored string.
 */
package ch.talnofen.tm.androidtimerecorder.util;

import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class DateExtendedFormatCache {

    private LinkedHashMap<Long, String> gridDateExtendedFormatCache;
    private LinkedHashMap<Long, String> gridDateShortFormatCache;
    private int maxSize;
    private DateFormat dateFormat;
    private DateFormat dateShortFormat;
    private Date date;

    public DateExtendedFormatCache(int maxSize, DateFormat dateFormat, DateFormat dateShortFormat) {
        this.maxSize = maxSize;
        this.dateFormat = dateFormat;
        this.dateShortFormat = dateShortFormat;

        date = new Date();
        // Each map keeps insertion order, so the oldest inserted entry is evicted once size exceeds
        // maxSize. Lookups do not refresh an entry.
        gridDateExtendedFormatCache = newCache();
        gridDateShortFormatCache = newCache();

    }

    /**
     * removeEldestEntry runs after each put, so the map never keeps more than maxSize entries;
     * with maxSize 0 nothing stays cached.
     */
    private LinkedHashMap<Long, String> newCache() {
        return new LinkedHashMap<Long, String>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Long, String> eldest) {
                return size() > DateExtendedFormatCache.this.maxSize;
            }
        };
    }

    public String getFormattedDate(long time) {
        Long timeLong = time;
        String value = gridDateExtendedFormatCache.get(timeLong);
        // A formatted string is never null, so null here can only mean a miss.
        if (value == null) {
            // The single Date is reused on every miss, so calls must not overlap across threads.
            date.setTime(time);
            value = dateFormat.format(date);
            gridDateExtendedFormatCache.put(timeLong, value);
        }
        return value;
    }

    public String getFormattedDateShort(long time) {
        Long timeLong = time;
        String value = gridDateShortFormatCache.get(timeLong);
        if (value == null) {
            date.setTime(time);
            value = dateShortFormat.format(date);
            gridDateShortFormatCache.put(timeLong, value);
        }
        return value;
    }

}
