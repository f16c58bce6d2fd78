/*
 * Collects chart values keyed by a series label and a category label, keeping insertion order.
 * addValue stores a Content per pair. The getters derive the distinct series and categories, look
 * up single cells, and compute minimum, maximum, count and the total of the "Duration" series.
 */
package ch.talnofen.tm.androidtimerecorder.chart;

import ch.talnofen.tm.androidtimerecorder.TimeRecorderActivity;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

public class CategoryDataset {

  private TimeRecorderActivity.SummaryReportLevel summaryReportLevel;
  private LinkedHashMap<Key, Content> values;
  /**
   * A single reusable key that getContent mutates for lookups, avoiding a new object per call.
   */
  private Key tempKey;

  public CategoryDataset(TimeRecorderActivity.SummaryReportLevel summaryReportLevel) {
    this.summaryReportLevel = summaryReportLevel;
    values = new LinkedHashMap<Key, Content>();
    tempKey = new Key("", "");
  }

    public TimeRecorderActivity.SummaryReportLevel getSummaryReportLevel() {
        return summaryReportLevel;
    }

    /**
     * Adding the same series and category pair again replaces its Content but keeps the pair's
     * first position in iteration order.
     */
    public void addValue(String project, String parentProject, int duration, String seriesLabel, String categoryLabel) {
    values.put(new Key(seriesLabel, categoryLabel), new Content(project, parentProject, duration));
  }

  /**
   * A LinkedHashSet is returned under the HashSet type, so series appear in order of first
   * insertion. Keys (A,x), (B,x), (A,y) give [A, B].
   */
  public HashSet<String> getSeries() {
    LinkedHashSet<String> result = new LinkedHashSet<String>();

    Set<Key> keys = values.keySet();
    for (Key key : keys) {
      result.add(key.getSeries());
    }

    return result;
  }

  public HashSet<String> getCategories() {
    LinkedHashSet<String> result = new LinkedHashSet<String>();

    Set<Key> keys = values.keySet();
    for (Key key : keys) {
      result.add(key.getCategory());
    }

    return result;
  }

  /**
   * Equality of the mutated tempKey uses both labels. The result is null when the pair was never
   * added.
   */
  public Content getContent(String series, String category) {
    tempKey.setSeries(series);
    tempKey.setCategory(category);
    return values.get(tempKey);
  }

  public double getMaxValue() {
    // Starts at Double.MIN_VALUE, which an empty dataset returns unchanged.
    double result = Double.MIN_VALUE;

    Collection<Content> contentValues = values.values();
    for (Content content : contentValues) {
      if (content.getValue() > result) {
        result = content.getValue();
      }
    }

    return result;
  }

  /**
   * Only entries in the series labelled exactly "Duration" are summed. Entries (Duration,a)=3 and
   * (Other,a)=5 total 3.
   */
  public double getTotalValue() {
    double result = 0;

      Set<Key> keys = values.keySet();
      for (Key key : keys) {
          if (key.getSeries().equals("Duration")) {
              result += values.get(key).getValue();
          }
      }

    return result;
  }

  public int getCount() {
    return values.size();
  }

  public double getMinValue() {
    // Starts at Double.MAX_VALUE, which an empty dataset returns unchanged.
    double result = Double.MAX_VALUE;

    Collection<Content> contentValues = values.values();
    for (Content content : contentValues) {
      if (content.getValue() < result) {
        result = content.getValue();
      }
    }

    return result;
  }

  /**
   * Equality and hash use both labels and accept nulls, so a null label matches only null.
   * Mutating a key already in the map would break lookups, which is why only tempKey is ever
   * changed.
   */
  private static class Key {
    private String series;
    private String category;

    private Key(String series, String category) {
      this.series = series;
      this.category = category;
    }

    public String getSeries() {
      return series;
    }

    public String getCategory() {
      return category;
    }

    public void setSeries(String series) {
      this.series = series;
    }

    public void setCategory(String category) {
      this.category = category;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      Key key = (Key) o;

      if (category != null ? !category.equals(key.category) : key.category != null) {
        return false;
      }
      if (series != null ? !series.equals(key.series) : key.series != null) return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = series != null ? series.hashCode() : 0;
      result = 31 * result + (category != null ? category.hashCode() : 0);
      return result;
    }
  }
}
