package ch.talnofen.tm.androidtimerecorder.util;

import ch.talnofen.tm.androidtimerecorder.R;

/**
 * Predefined time ranges.
 */
public enum PresetTimeRange {
    /**
     * Option for all time ranges.
     */
    ALL(R.string.preset_all),

    /**
     * Option only for today.
     */
    TODAY(R.string.preset_daterange_today),

    /**
     * Option only for yesterday.
     */
    YESTERDAY(R.string.preset_daterange_yesterday),

    /**
     * Option only for the actual month.
     */
    THIS_MONTH(R.string.preset_daterange_this_month),

    /**
     * Option only for the last month.
     */
    LAST_MONTH(R.string.preset_daterange_last_month),

    /**
     * Option for a custom time range in the actual month.
     */
    THIS_MONTH_CUSTOM(R.string.preset_daterange_this_month_custom),

    /**
     * Option only for the actual week.
     */
    THIS_WEEK(R.string.preset_daterange_this_week),

    /**
     * Option only for the last week.
     */
    LAST_WEEK(R.string.preset_daterange_last_week),

    /**
     * Option for the actual week and the week before.
     */
    THIS_AND_LAST_WEEK(R.string.preset_daterange_this_and_last_week),

    /**
     * Option only for the actual year.
     */
    THIS_YEAR(R.string.preset_daterange_this_year),

    /**
     * Option only for the last year.
     */
    LAST_YEAR(R.string.preset_daterange_last_year);

    /**
     * String resource id of the label shown for this option.
     */
    int translationId;

    /**
     * ordinal() follows declaration order, so inserting or reordering constants changes the
     * ordinal values.
     */
    PresetTimeRange(int translationId) {
        this.translationId = translationId;
    }

    /**
     * This is a resource id, not text; resolve it with Resources.getString().
     */
    public int getTranslationId() {
        return translationId;
    }
}
