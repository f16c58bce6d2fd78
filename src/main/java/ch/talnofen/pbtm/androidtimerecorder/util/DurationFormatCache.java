/*
 * Memoizes formatted duration strings keyed by second count and evicts once more than maxSize
 * entries are held. On a miss with the HOUR_MINUTE type, the string is formatted through
 * DataMediator's duration format and stored.
 */
package ch.talnofen.pbtm.androidtimerecorder.util;

import ch.talnofen.pbtm.androidtimerecorder.DataMediator;

import java.util.LinkedHashMap;
import java.util.Map;

public class DurationFormatCache {

    private int maxSize;
    private FormatType formatType;
    private LinkedHashMap<Integer, String> durationFormatCache;

    public enum FormatType {
        HOUR_MINUTE
    }

    public DurationFormatCache(int maxSize, FormatType formatType) {
        this.maxSize = maxSize;
        this.formatType = formatType;

        // With the default insertion order, eviction removes the entry added first, not the one
        // least recently read. E.g. with maxSize 2, adding 60, 120 and then 180 drops 60.
        this.durationFormatCache = new LinkedHashMap<Integer, String>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Integer, String> eldest) {
                return size() > DurationFormatCache.this.maxSize;
            }
        };
    }

    public void clear() {
        this.durationFormatCache.clear();
    }

    public String getFormattedDuration(int d) {
        Integer key = d;

        String s = this.durationFormatCache.get(key);
        if (s == null) {
            switch (this.formatType) {
                case HOUR_MINUTE:
                    s = DataMediator.INSTANCE.getDurationFormat().format(d);
                    break;
            }

            this.durationFormatCache.put(key, s);
        }

        return s;
    }
}
