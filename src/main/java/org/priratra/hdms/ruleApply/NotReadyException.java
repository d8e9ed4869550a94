/*
 * Raised by HaRecord's constructor when a record's matching is not final.
 */
package org.priratra.hdms.ruleApply;

public class NotReadyException extends Exception {

	public NotReadyException(long id, String tableName) {
		super(tableName + " record (" + id + ") is not ready for apply rule (matching must be finished)");
	}
}
