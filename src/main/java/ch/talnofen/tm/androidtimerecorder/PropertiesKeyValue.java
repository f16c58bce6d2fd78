package ch.talnofen.tm.androidtimerecorder;

/**
 * One key/value row for the property table.
 */
public class PropertiesKeyValue {

    private final String key;

    private final String value;

    public PropertiesKeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
