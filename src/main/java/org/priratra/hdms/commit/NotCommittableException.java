/*
 * Signals a record that cannot be committed; the message carries its id.
 */
package org.priratra.hdms.commit;

public class NotCommittableException extends Exception {
  public NotCommittableException(long messageNumber) {
    super(new StringBuffer().append("Record (").append(messageNumber).append(") is not committable").toString());
  }
}
