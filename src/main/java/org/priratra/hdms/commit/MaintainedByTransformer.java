/*
 * Computes the D_MAINTAINED_BY_STATUS_ID value for a committing record: "2" for data exchange
 * projects, otherwise "3". Any other field, or any table except ELEMENT_SUBNATIONAL and
 * ELEMENT_NATIONAL, raises a RuntimeException.
 */
package org.priratra.hdms.commit;

import org.priratra.hdms.commons.FieldBase;
import org.priratra.hdms.commons.FieldTransformer;

public class MaintainedByTransformer implements FieldTransformer {
  @Override
public String transform(FieldBase field1) {
    HaField field = (HaField) field1;
    HaRecord rec = (HaRecord)field.getRecord();
    String retVal = null;
    if(!field.getName().equalsIgnoreCase("D_MAINTAINED_BY_STATUS_ID")) {
      throw new RuntimeException("This transformation can only be applied to the D_MAINTAINED_BY_STATUS_ID field."+
                                 "  Not applicable to " + field.getName());
    }
    retVal = rec.getProject().isDataExchange()?"2":"3"; // in all cases 2-dx, 3 - imp/mig
    // Upper-casing lets lower-case table names pass.
    String tName = rec.getTableName().toUpperCase();
    if(!("ELEMENT_SUBNATIONAL".equals(tName)) &&
       !("ELEMENT_NATIONAL".equals(tName)) ){
      throw new RuntimeException("This transformation is not applicable to this table: "+ tName);
    }
    return retVal;
  }

}
