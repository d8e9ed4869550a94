/*
 * Prepares the ELCODE_BCD value of ELEMENT_GLOBAL rows for the commit SQL; any other table or
 * field throws a RuntimeException.
 */
package org.priratra.hdms.commit;

import org.priratra.hdms.commons.FieldBase;
import org.priratra.hdms.commons.FieldTransformer;
import org.priratra.hdms.commons.SqlUtil;

public class EcologyPKTransformer implements FieldTransformer {
    public String transform(FieldBase fb) {
        HaField hf = (HaField) fb;
        String tabName = ((HaRecord) hf.getRecord()).getTableName().toUpperCase();
        if ("ELEMENT_GLOBAL".equals(tabName)) {
            if (!hf.getName().equalsIgnoreCase("ELCODE_BCD")) {
                throw new RuntimeException("This transformation can only be applied to the ELCODE_BCD field.  Not applicable to " +
                                           hf.getName());
            }
        } else
            throw new RuntimeException("This transformation is not applicable to this table: " +
                                       tabName);

        String primaryKey = hf.getValue();
        // A value starting with CEGL gives null, so for example CEGL001 yields null rather than a
        // quoted string.
        if (primaryKey.startsWith("CEGL")) return null;
        // the value is written into the commit SQL as it is, so it goes as a quoted literal
        return SqlUtil.transformChar(primaryKey);
    }
}
