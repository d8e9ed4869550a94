package org.priratra.hdms.reconcile;

/**
 * Holds various constants used to tag attributes in record view html.
 * Note that there should not be any greater value after its '*END' numbers.
 */
public interface ReconcileConstants {
    /**
     * Each group spans one decade. BEGIN is x0 and END is x9, and the first member shares the
     * BEGIN value. A new tag must stay inside its group's range.
     */
    int RECORD_BEGIN = 10;
    int RECORD_NOTE = 10;
    int RECORD_LABEL = 11;
    int RECORD_END = 19;
    int FIELD_BEGIN = 20;
    int EDIT_FIELD = 20;
    int A_R_FIELD = 21;
    int FLAG_FIELD = 22;
    int BROKEN_LINK = 23;
    int FIELD_END = 29;
    int CHILD_BEGIN = 30;
    int A_R_TABLE = 30;
    int ZOOM_CHILD_TABLE = 31;
    int CHILD_END = 39;
    int UNMATCHED_CHILD_BEGIN = 40;
    int ZOOM_UNMATCHED_CHILD = 40;
    int DEL_KEEP_UNMATCHED = 41;
    int UNMATCHED_CHILD_END = 49;
    int MATCH_BEGIN = 50;
    int VIEW_CANDIDATE = 50;
    int ACCEPT_CANDIDATE = 51;
    int MATCH_END = 59;

    /**
     * -1 lies outside every tag range.
     */
    int NO_DISPLAY_ORDER = -1;
}
