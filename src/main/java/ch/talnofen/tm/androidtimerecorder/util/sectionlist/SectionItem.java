package ch.talnofen.tm.androidtimerecorder.util.sectionlist;

/**
 * A header row that cannot be selected, e.g. "Project " with "[ name ]" beside it.
 */
public class SectionItem extends EntryItem {

    public SectionItem(String title, String subtitle) {
        super(title, subtitle);
    }

    @Override
    public boolean isSection() {
        return true;
    }
}
