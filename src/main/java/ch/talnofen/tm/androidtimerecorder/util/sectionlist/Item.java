/*
 * Contract for sectioned-list entries: a section flag, title, subtitle, drawable id and minimum
 * height.
 */
package ch.talnofen.tm.androidtimerecorder.util.sectionlist;

public interface Item {

    public boolean isSection();

    public String getTitle();

    public String getSubtitle();

    public int getDrawableId();

    public int getMinimumHeight();

}
