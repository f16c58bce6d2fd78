package ch.talnofen.tm.androidtimerecorder.model;

/**
 * A row of the deleted_object table: the id of a deleted element, its type code ("7" domain,
 * "1" project, "2" task, "3" entry) and the time of deletion in database date format.
 */
public class DeletedObject {

    private String id;

    private String type;

    private String lastChange;

    public DeletedObject(String id, String type, String lastChange) {
        this.id = id;
        this.type = type;
        this.lastChange = lastChange;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getLastChange() {
        return lastChange;
    }
}
