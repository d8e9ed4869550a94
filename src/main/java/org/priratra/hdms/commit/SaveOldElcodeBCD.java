package org.priratra.hdms.commit;

import org.priratra.hdms.commons.FieldBase;
import org.priratra.hdms.commons.FieldTransformer;
import org.priratra.hdms.holdingarea.AbstractField;
import org.priratra.hdms.holdingarea.Project;
import org.priratra.hdms.holdingarea.Record;

public class SaveOldElcodeBCD implements FieldTransformer {

  // Returns the ELCODE_BCD value of the record's ELEMENT_GLOBAL_ID
  // grandparent as a quoted SQL string literal.
  public String transform(FieldBase sourceField) {

    //cast generic type to allow access to methods not in the interface
    HaRecord r=(HaRecord) sourceField.getRecord();

    Project p=r.getProject();

    if(!p.isDataExchange())
      throw new RuntimeException("This transformation is not applicable to "+
                  "non-data exchange projects");

    // The record is re-read uncached, then the code walks up to the ELEMENT_NATIONAL_ID parent and
    // from there to the ELEMENT_GLOBAL_ID parent.
    Record r2=p.getUncachedRecord(r.getId());
    r2=(Record) r2.getParentRecord("ELEMENT_NATIONAL_ID");
    r2=(Record) r2.getParentRecord("ELEMENT_GLOBAL_ID");

    AbstractField f2=(AbstractField) r2.getField("ELCODE_BCD");

    if(f2==null)
      throw new RuntimeException(
         "This transformation cannot be performed w/o " +
            "and incoming EGT.ELCODE_BCD value");

    String oldbcd=f2.getStringValue();

    // Returned as an SQL literal with quotes doubled. Example: O'Neil becomes 'O''Neil'. A null
    // value becomes 'null'.
    return("'" + String.valueOf(oldbcd).replaceAll("'", "''") + "'");
  }//transform
}
