package org.priratra.util.progress;

/**
 * Receives the {@link ProgressEvent}s of a {@link Monitorable}, on the thread that does the work.
 */
public interface ProgressListener
  {
  public void progressChanged(ProgressEvent e);
  }
