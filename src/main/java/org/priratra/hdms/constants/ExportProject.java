/*
 * Relative subdirectory names used for export output, each ending in a slash so a file name can be
 * appended directly.
 */
package org.priratra.hdms.constants;

public interface ExportProject {

  public static final String SUPPORTING_RECORDS_SUBDIRECTORY = "supportingRecords/";
  public static final String AUDIT_RECORDS_SUBDIRECTORY = "auditLogs/";
  public static final String POST_DX_SUBDIRECTORY = "postDxUpdates/";
  public static final String DOMAIN_RECORDS_SUBDIRECTORY = "domains/";
}
