/*
 * Checked exception for working list lookups; each constructor just passes its arguments to the
 * matching Exception constructor.
 */
package org.priratra.hdms.util;

public class WorkingListUtilException extends Exception
{
    public WorkingListUtilException()
    {
        super();
    }
    public WorkingListUtilException(String msg)
    {
        super(msg);
    }
    public WorkingListUtilException(String msg, Throwable ex)
    {
        super(msg, ex);
    }
}
