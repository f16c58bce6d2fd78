package ch.talnofen.tm.androidtimerecorder.sync;

/**
 * Base of the sync statistics of one direction. The timestamp is the last sync time stamp the
 * counters belong to.
 */
public abstract class SyncInfo {

    public enum Direction {
        IN, OUT
    }

    private final Direction direction;

    private final String timestamp;

    protected SyncInfo(Direction direction, String timestamp) {
        this.direction = direction;
        this.timestamp = timestamp;
    }

    public String getTimestamp() {
        return timestamp;
    }
}
