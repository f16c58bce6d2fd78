/*
 * Stores Double values under a (series, category) pair and derives the distinct series, the
 * categories, single lookups and the extremes from that one map. The LinkedHashMap keeps pairs in
 * first-insertion order, and the series and category sets follow that order. Adding the same pair
 * again replaces its value but keeps its position. getValue reuses one mutable Key instead of
 * creating one per lookup.
 */
package ch.talnofen.pbtm.androidtimerecorder.chart;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

public class CategoryDataset {

  private LinkedHashMap<Key, Double> values = new LinkedHashMap<>();

  private Key tempKey = new Key("", "");

  public void addValue(final Double value, final String series, final String category) {
    values.put(new Key(series, category), value);
  }

  /**
   * Returns a LinkedHashSet typed as HashSet, so each series appears once, in the order it was
   * first added.
   */
  public HashSet<String> getSeries() {
    final LinkedHashSet<String> series = new LinkedHashSet<>();
    
    for (Key key : values.keySet()) {
      series.add(key.getSeries());
    }

    return series;
  }

  public HashSet<String> getCategories() {
    final LinkedHashSet<String> categories = new LinkedHashSet<>();

    for (Key key : values.keySet()) {
      categories.add(key.getCategory());
    }

    return categories;
  }

  public Double getValue(final String series, final String category) {
    tempKey.setSeries(series);
    tempKey.setCategory(category);
    
    // Returns null when the pair was never added.
    return values.get(tempKey);
  }

  public double getMaxValue() {
    // Double.MIN_VALUE is the smallest positive double, not the most negative one. An empty
    // dataset, or one whose values are all zero or below, therefore returns that tiny positive
    // number. A stored null throws NullPointerException when it is unboxed below.
    double maxValue = Double.MIN_VALUE;

    for (Double v : values.values()) {
      if (v > maxValue) {
        maxValue = v;
      }
    }
    
    return maxValue;
  }

  /**
   * An empty dataset returns Double.MAX_VALUE.
   */
  public double getMinValue() {
    double minValue = Double.MAX_VALUE;

    for (Double v : values.values()) {
      if (v < minValue) {
        minValue = v;
      }
    }

    return minValue;
  }

  private static class Key {
    
    private String series;
    private String category;

    private Key(final String series, final String category) {
      this.series = series;
      this.category = category;
    }

    public String getSeries() {
      return series;
    }

    public String getCategory() {
      return category;
    }

    public void setSeries(final String series) {
      this.series = series;
    }

    public void setCategory(final String category) {
      this.category = category;
    }

    @Override
    public boolean equals(final Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      final Key key = (Key) o;

      // Compares the two fields in a null-tolerant way, so null series or category names still
      // work as map keys.
      if (category != null ? !category.equals(key.category) : key.category != null) return false;
      return !(series != null ? !series.equals(key.series) : key.series != null);
    }

    @Override
    public int hashCode() {
      // Uses the usual 31-multiplier combination, which agrees with equals: equal pairs give equal
      // hashes and null fields count as 0.
      int result = series != null ? series.hashCode() : 0;
      result = 31 * result + (category != null ? category.hashCode() : 0);
      return result;
    }
  }

}
