/*
 * String codes for kinds of imported record.
 */
package org.priratra.hdms.constants;

public interface RecordType {
   String SUPPORTING = "Supporting";
   String DOMAIN        = "Domain";
   String DELETED    = "Deleted";

   String NORMAL        = "Logical";
   String CUSTOM        = "Custom";
   String LOGICAL       = "Logical";

}
