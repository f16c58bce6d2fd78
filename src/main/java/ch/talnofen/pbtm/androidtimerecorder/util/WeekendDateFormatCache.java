/*
 * Caches DateUtil.isWeekend results for up to maxSize timestamps, matched by exact millisecond
 * value, and replaces entries in least-recently-used order. Each lookup resets the matching slot's
 * counter to 0 and lowers every other slot's counter by one, so the most negative counter marks
 * the slot unused longest. On a miss, the answer is computed and stored in that slot. main only
 * runs lookups over twenty consecutive midnights.
 */
package ch.talnofen.pbtm.androidtimerecorder.util;

public class WeekendDateFormatCache {

    private long[] millis;
    private boolean[] weekend;
    private int[] access;

    public static void main(String[] args) {
        long ms = DateUtil.getDateFast(System.currentTimeMillis(), 0, 0, 0);
        final WeekendDateFormatCache c = new WeekendDateFormatCache(20);
        for (int i=0;i < 100;i++) {
            final long days = (long) (Math.random() * 20);
            c.isWeekend(24 * days * 60 * 60 * 1000 + ms);
        }

    }
    public WeekendDateFormatCache(int maxSize) {
        this.millis = new long[maxSize];
        this.weekend = new boolean[maxSize];
        this.access = new int[maxSize];
    }

    public boolean isWeekend(long ms) {
        boolean w = false;

        boolean found = false;
        int i;
        for (i=0;i < millis.length;i++) {
            if (ms == millis[i]) {
                w = weekend[i];
                this.access[i] = 0;
                found = true;
            } else {
                this.access[i]--;
            }
        }

        if (!found) {
            // replace the least recently used entry
            int oldestIndex = 0;
            // Starting at 0 means that when every counter is 0, as on the first miss, slot 0 is
            // replaced. Ties go to the lowest index, because only a strictly lower count moves the
            // choice.
            int oldestIndexAccess = 0;
            for (i=0;i < millis.length;i++) {
                final int access = this.access[i];
                if (access < oldestIndexAccess) {
                    oldestIndex = i;
                    oldestIndexAccess = access;
                }
            }

            w = DateUtil.isWeekend(ms);

            weekend[oldestIndex] = w;
            access[oldestIndex] = 0;
            millis[oldestIndex] = ms;
        }

        return w;
    }

}
