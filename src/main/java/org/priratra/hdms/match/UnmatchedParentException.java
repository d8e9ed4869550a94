/*
 * Exception raised when a record's parent has not been matched yet.
 */
package org.priratra.hdms.match;

public class UnmatchedParentException extends MatchException {

	public UnmatchedParentException() {
		super();
	}

	public UnmatchedParentException(String mes) {
		super(mes);
	}

}
