/*
 * Four states of a rating request: not asked yet, yes, no, or ask later.
 */
package ch.talnofen.tm.androidtimerecorder;

public enum RatingRequestOption {
    NOT_ASKED_YET,
    YES,
    NO,
    ASK_LATER
}
