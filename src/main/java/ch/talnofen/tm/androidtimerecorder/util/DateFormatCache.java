/*
 * Caches the text of one date format per millisecond timestamp in an insertion-ordered map capped
 * at maxSize entries.
 */
package ch.talnofen.tm.androidtimerecorder.util;

import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class DateFormatCache {

    private LinkedHashMap<Long, String> gridDateFormatCache;
    private int maxSize;
    private DateFormat dateFormat;
    private Date date;

    public DateFormatCache(int maxSize, DateFormat dateFormat) {
        this.maxSize = maxSize;
        this.dateFormat = dateFormat;

        date = new Date();
        // Once a put takes the size past maxSize, the oldest inserted entry is dropped: with
        // maxSize 2, putting t1, t2 and t3 leaves t2 and t3.
        gridDateFormatCache = new LinkedHashMap<Long, String>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Long, String> eldest) {
                return size() > DateFormatCache.this.maxSize;
            }
        };

    }

    public String getFormattedDate(long time) {
        Long timeLong = time;
        String value = gridDateFormatCache.get(timeLong);
        if (value == null) {
            // One Date is reused on every miss instead of creating a new one per call.
            date.setTime(time);
            value = dateFormat.format(date);
            gridDateFormatCache.put(timeLong, value);
        }
        return value;
    }

}
