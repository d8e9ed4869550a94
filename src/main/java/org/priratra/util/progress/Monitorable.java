package org.priratra.util.progress;

/**
 * Work that a {@link ProgressDialog} runs on its own thread and watches through
 * {@link ProgressEvent}s.
 */
public interface Monitorable extends Runnable
  {
  public void addProgressListener(ProgressListener pl);

  /**
   * Asks the work to stop; it still ends with a type 6 or 7 event.
   */
  public void cancel();

  public int getCurrentPos();

  public int getSize();

  public boolean isCancelled();
  }
