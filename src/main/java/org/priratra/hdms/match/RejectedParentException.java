/*
 * MatchException subtype with an optional message and no added state.
 */
package org.priratra.hdms.match;

public class RejectedParentException extends MatchException {

	public RejectedParentException() {
		super();
	}

	public RejectedParentException(String msg) {
		super(msg);
	}

}
