/*
 * Holds the match, import and commit notes read from one result-set row and renders each one as a
 * bold-labelled HTML line.
 */
package org.priratra.hdms.reconcile.record;

import java.sql.ResultSet;

import org.priratra.hdms.holdingarea.RecordConsts;
import org.priratra.hdms.reconcile.HtmlBase;

public class RecordInfos
extends HtmlBase implements RecordConsts {
  private String _matchNote;
  private String _importNote;
  private String _commitNote;
  /**
   * Reads only the row the caller has already positioned rs on, which must contain MATCH_NOTE,
   * IMPORT_NOTE and COMMIT_NOTE.
   */
  public RecordInfos(ResultSet rs)throws Exception{
    _matchNote = rs.getString("MATCH_NOTE");
    _importNote =rs.getString("IMPORT_NOTE");
    _commitNote =rs.getString("COMMIT_NOTE");

  }
  /**
   * A null note yields an empty string, so callers can join all three notes without checks; k
   * "Match note" with v "ok" gives <b>Match note:</b>&nbsp;ok<br>.
   */
  private String getRecordNote(String k,String v) {
    if(v != null) {
      return "<b>"+k+":</b>&nbsp;"+v+"<br>";
    }
    else {
      return "";
    }
  }
  public String getImportNote() {
    return getRecordNote("Import note",_importNote);
  }
  public String getMatchNote() {
    return getRecordNote("Match note",_matchNote);
  }
  public String getCommitNote() {
    return getRecordNote("Commit note",_commitNote);
  }
}
