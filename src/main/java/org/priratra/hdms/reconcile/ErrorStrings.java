/*
 * Builds the message reported when a table has no record matching a key value.
 */
package org.priratra.hdms.reconcile;

public class ErrorStrings
{
  public static String getNoRecordString (String table, String key, String name)
  {
    return "No record found in table " + table + " with " + key + " = " + name;
  }
}
