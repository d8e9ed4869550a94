/*
 * Holds a candidate key with its quality and note, merges candidates by joining their notes and
 * summing their qualities, and records the result on a Record with the note trimmed to 200
 * characters.
 */
package org.priratra.hdms.match;

import java.sql.SQLException;

import org.priratra.hdms.holdingarea.Record;

public class CandidateMatch {
    
    String note;
    long key;
    int matchQual;
    Integer noteLength = null;
    
    public CandidateMatch (long key, int matchQual, String note) {
        this.key = key;
        this.matchQual = matchQual;
        this.note = note;
    }
    
    public void addToRec ( Record rec ) throws SQLException {
        if ( noteLength == null ) {
            initNoteLength ( rec );
        }
        trimNote ();
        rec.addCandidateMatch( key, note, matchQual );
    }
    
    /**
     * For example, qualities 40 and 50 merge to 90, and their notes are joined with a comma.
     */
    public void merge ( CandidateMatch candidate ) {
        note += ", " + candidate.note;
        matchQual += candidate.matchQual;
    }
    
    private void initNoteLength ( Record rec ) {
        noteLength = new Integer ( 200 );
    }
    
    private void trimNote () {
        if ( note != null && note.length () > noteLength.intValue () ) {
            note = note.substring(0, noteLength.intValue ());
        }
    }
}
