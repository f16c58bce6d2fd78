package ch.talnofen.tm.androidtimerecorder.util.sectionlist;

/**
 * A selectable row with a title and a help text below it. Equality is identity, so a row can be
 * recognised by comparing with the instance that was added.
 */
public class EntryItem implements Item {

    private final String title;

    private final String subtitle;

    public EntryItem(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
    }

    @Override
    public boolean isSection() {
        return false;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getSubtitle() {
        return subtitle;
    }

    /**
     * 0: no icon.
     */
    @Override
    public int getDrawableId() {
        return 0;
    }

    /**
     * 0: the row takes the height of its content.
     */
    @Override
    public int getMinimumHeight() {
        return 0;
    }
}
