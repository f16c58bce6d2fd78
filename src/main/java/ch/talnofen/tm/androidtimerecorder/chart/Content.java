package ch.talnofen.tm.androidtimerecorder.chart;

/**
 * One chart cell: the names it belongs to and a value (seconds, hundredths of hours or a count,
 * depending on the report). The value is changed in place while totals are summed up.
 */
public class Content {

    private final String domainName;

    private final String projetName;

    private int value;

    public Content(String domainName, String projetName, int value) {
        this.domainName = domainName;
        this.projetName = projetName;
        this.value = value;
    }

    public String getDomainName() {
        return domainName;
    }

    public String getProjetName() {
        return projetName;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
