package org.priratra.hdms.export;

/**
 * RecordSelectionException is a Custom Exception for record selection problems.
 */
public class RecordSelectionException extends Exception
{
    public RecordSelectionException()
    {
        super();
    }

    /**
     * Thrown by getTaskWhereSql when a task has no include selection; the message names the
     * entity.
     */
    public RecordSelectionException(String message)
    {
        super(message);
    }

    public RecordSelectionException(String message, Throwable theThrowable)
    {
        super(message, theThrowable);
    }

}
