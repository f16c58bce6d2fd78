package ch.talnofen.tm.androidtimerecorder.util.sectionlist;

/**
 * A header row that cannot be selected, e.g. "Project " with "[ name ]" beside it.
 */
public class SectionItem implements Item {

    private final String title;

    private final String subtitle;

    public SectionItem(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
    }

    @Override
    public boolean isSection() {
        return true;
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
