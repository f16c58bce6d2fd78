/*
 * Possible states of the rating request, including not asked and asking later.
 */
package ch.talnofen.pbtm.androidtimerecorder;

public enum RatingRequestOption {

    NOT_ASKED_YET,

    YES,

    NO,

    ASK_LATER

}
