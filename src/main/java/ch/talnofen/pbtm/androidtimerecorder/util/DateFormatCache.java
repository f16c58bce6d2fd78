/*
 * Memoizes formatted strings for millisecond timestamps, formatting each value once with the given
 * DateFormat. At most maxSize entries are kept, and the oldest inserted entry is evicted when the
 * limit is exceeded.
 */
package ch.talnofen.pbtm.androidtimerecorder.util;

import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class DateFormatCache {

    private int maxSize;

    private DateFormat dateFormat;

    private Date date;

    private LinkedHashMap<Long, String> gridDateFormatCache;

    public DateFormatCache(int maxSize, final DateFormat dateFormat) {
        this.maxSize = maxSize;
        this.dateFormat = dateFormat;
        date = new Date();
        // The map keeps insertion order, so eviction follows first insertion, not recent use; with
        // maxSize 0 each new entry is removed right after it is put.
        gridDateFormatCache = new LinkedHashMap<Long, String>() {
            @Override protected boolean removeEldestEntry(Map.Entry<Long, String> eldest) {
                return size() > DateFormatCache.this.maxSize;
            }
        };
    }

    public String getFormattedDate(long d) {
        Long key = d;
        String s = gridDateFormatCache.get(key);
        if (s == null) {
            // Reuses one mutable Date and the shared DateFormat on every miss rather than
            // allocating per call.
            date.setTime(d);
            s = dateFormat.format(date);
            gridDateFormatCache.put(key, s);
        }
        return s;
    }
}
