/*
 * Checked exception that addRecord throws when the cache is full and bumping is not allowed.
 */
package org.priratra.hdms.holdingarea;

public class RecordCacheFullException extends Exception {
  public RecordCacheFullException() {
    super();
  }

  public RecordCacheFullException(String message) {
    super(message);
  }
}
