package org.priratra.util.progress;

import java.util.Iterator;

/**
 * Work that a {@link Task} runs one <code>next()</code> at a time.  A {@link ProgressEvent}
 * returned by <code>prepare()</code>, <code>next()</code> or <code>cleanup()</code> is passed on
 * to the listeners; <code>null</code> or any other object is not.
 */
public interface ProgressIterator extends Iterator
  {
  public ProgressEvent prepare();

  public ProgressEvent cleanup();

  /**
   * The number of entries <code>next()</code> will return, used as the progress size.
   */
  public int getCount();
  }
