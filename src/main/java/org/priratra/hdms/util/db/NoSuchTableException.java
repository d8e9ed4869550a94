/*
 * Unchecked exception whose message names the missing table.
 */
package org.priratra.hdms.util.db;

public class NoSuchTableException extends RuntimeException
{
   public NoSuchTableException(String table)
   {
      super("No table named "+table+" found in the database!");
   }
}
