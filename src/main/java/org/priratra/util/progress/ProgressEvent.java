package org.priratra.util.progress;

import java.util.EventObject;

/**
 * A progress report sent by a {@link Monitorable} (or returned by a {@link ProgressIterator})
 * to its {@link ProgressListener}s.  The type codes, as {@link ProgressDialog} reads them:
 * 1 start/reset size, 2 update position, 3 warning, 4 error, 5 info,
 * 6 done (the user closes the dialog), 7 finished (the dialog closes by itself).
 */
public class ProgressEvent extends EventObject
  {
  private int _type;
  private String _message;

  public ProgressEvent(Object source, int type)
    {
    this(source, type, null);
    }

  public ProgressEvent(Object source, int type, String message)
    {
    super(source);
    _type = type;
    _message = message;
    }

  /**
   * For events without a source.  EventObject rejects a null source, so the class stands in.
   */
  public ProgressEvent(int type, String message)
    {
    this(ProgressEvent.class, type, message);
    }

  public int getType()
    {
    return _type;
    }

  public String getMessage()
    {
    return _message;
    }
  }
