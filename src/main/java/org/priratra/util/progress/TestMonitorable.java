/*
 * Simulates a monitored job: run advances the position from 0 to the fixed size of 20, sending a
 * type 1 event first, a type 2 event per step and a type 6 event at the end. A cancel call from
 * another thread stops the loop before the next step.
 */
package org.priratra.util.progress;

import java.util.Vector;

class TestMonitorable implements Monitorable
  {
  private Vector _listeners = new Vector(3);
  private int _pos = 0;
  private String _msg = "Sample Message";
  private int _size = 20;
  private String _status = "Sample Status";
  private volatile boolean _cancelled = false;
  private volatile boolean _done = false;

  public void addProgressListener(ProgressListener pl)
    {
    _listeners.add(pl);
    }

  private void notifyProgressListeners(ProgressEvent se)
    {
    for (int i = 0; i < _listeners.size(); i++)
      {
      ((ProgressListener) _listeners.elementAt(i)).progressChanged(se);
      }
    }

  public void cancel()
    {
    _cancelled = true;
    }

  public int getCurrentPos()
    {
    return _pos;
    }

  public int getSize()
    {
    return _size;
    }

  public String getStatus()
    {
    return _status;
    }

  public boolean isCancelled()
    {
    return _cancelled;
    }

  public boolean isDone()
    {
    return _done;
    }

  public void run()
    {
    notifyProgressListeners(new ProgressEvent(this, 1));
    while (_pos < _size && !_cancelled)
      {
      _pos++;
      try
        {
        notifyProgressListeners(new ProgressEvent(this, 2, "Processesing #" + _pos));
        // Each step waits 10 seconds, so a full run of 20 steps takes about 200 seconds, and a
        // cancel is seen only after the current wait ends.
        Thread.currentThread().sleep(10000);
        }
      catch (InterruptedException ie)
        {
        // An interrupt during the wait counts as a cancellation; the type 6 event is still sent
        // after the loop.
        _cancelled = true;
        break;
        }
      }
    _done = true;
    notifyProgressListeners(new ProgressEvent(this, 6));
    }
  }
