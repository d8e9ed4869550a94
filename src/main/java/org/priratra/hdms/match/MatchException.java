/*
 * Checked exception that matchers throw when a record cannot be matched, with optional message and
 * cause.
 */
package org.priratra.hdms.match;

//==================================================
public class MatchException extends Exception
{
	public MatchException()
	{
		super();
	}

	public MatchException(String message)
	{
		super(message);
	}

	public MatchException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
