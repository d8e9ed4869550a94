package org.priratra.util.progress;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JFrame;

import org.priratra.hdms.util.Debug;

/**
 * Runs a {@link ProgressIterator} to completion and reports its progress to the
 * registered listeners, normally shown in a {@link ProgressDialog}.
 */
public class Task implements Monitorable
  {
  private ProgressIterator _iter;
  private int _pos;
  private Vector _progressListeners = new Vector(3);
  private volatile boolean _cancelled = false;
  private int _size = 0;
  private volatile boolean _done = false;
  private String _title = null;
  private ProgressDialog _pd = null;
  private boolean _interactive = true; // display message panel, Done btn
  private int _interval;

  public Task(ProgressIterator iter)
    {
    reset(iter);
    }

  public Task(java.util.Iterator iter, int totalEntries)
    {
    reset(new ProgressIteratorAdaptor(iter, totalEntries));
    }

  public void reset(ProgressIterator iter)
    {
    _iter = iter;
    _pos = 0;
    _size = _iter.getCount();
    _interval = 1;
    _cancelled = false;
    _done = false;
    if (_size >= 1000)
      {
      _interval = 10;
      }
    }

  public void setDisplayInterval(int interval)
    {
    if (interval < 1)
      {
      throw new IllegalArgumentException("The display interval must be > 0.  Value supplied was " + interval);
      }
    _interval = interval;
    }

  public ProgressDialog getDialog(Frame parent)
    {
    if (_pd == null)
      {
      if (parent == null)
        {
        parent = new java.awt.Frame();
        }

      _pd = new ProgressDialog(parent);
      }
    return _pd;
    }

  public ProgressDialog getDialog()
    {
    return getDialog(null);
    }

  public void setInteractive(boolean interactive)
    {
    _interactive = interactive;
    }

  public boolean isInteractive()
    {
    return _interactive;
    }

  /**
   * This method is normally invoked automatically when you call <code>Task.start()</code>.<br/><br/>
   * This method fires start and stop events and calls {@link #doProcessing()}.
   */
  public void run()
    {
    updateProgress(1);
    updateProgress(2);

    // Allow top-level ProgressIterator instance a chance to do anything special
    // before actual processing begins.
    ProgressEvent pe = _iter.prepare();
    if (pe != null)
      {
      notifyProgressListeners(pe);
      }

    try
      {
      doProcessing();
      }
    catch (Exception e)    // handles aborting run due to fatal errors during processing.
      {
      updateProgress(4, e.getMessage());
      }

    // Allow top-level ProgressIterator instance a chance to do anything special
    // after actual processing finishes.
    pe = _iter.cleanup();
    if (pe != null)
      {
      notifyProgressListeners(pe);
      }

    _done = true;
    if (_interactive)
      {
      updateProgress(6);
      }
    else
      {
      updateProgress(5, _pd.getDoneMessage(null));
      updateProgress(7);
      }
    }

  private void doProcessing()
    {
    Object entry = null;
    while (!_cancelled && _iter.hasNext())
      {
      _pos++;
      try
        {
        entry = _iter.next();
        if (entry != null && entry instanceof ProgressEvent)
          {
          notifyProgressListeners((ProgressEvent) entry);
          }
        }
      catch (RuntimeException fatalError)
        {
        updateProgress(4, fatalError);
        _interactive = true;
        throw fatalError;   // Don't want to continue processing if unrecoverable error occurs.
        }

      if (_pos % _interval == 0)
        {
        updateProgress(2);
        }
      }
    updateProgress(2);   // Make sure user can see 100% progress.
    }

  /**
   * Registers a progress listener.  A listener that is already registered is not added again.<br/><br/>
   */
  public void addProgressListener(ProgressListener pl)
    {
    synchronized (_progressListeners)
      {
      if (!_progressListeners.contains(pl))
        {
        _progressListeners.add(pl);
        }
      }
    }

  /**
   * Requests cancellation; processing stops before the next entry.<br/><br/>
   */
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

  public boolean isCancelled()
    {
    return _cancelled;
    }

  public boolean isDone()
    {
    return _done;
    }

  public void notifyProgressListeners(ProgressEvent se)
    {
    synchronized (_progressListeners)
      {
      ProgressListener pl = null;
      for (Iterator iter = _progressListeners.iterator(); iter.hasNext();)
        {
        pl = (ProgressListener) iter.next();
        pl.progressChanged(se);
        }
      }
    }

  public void updateProgress(int type, Throwable e)
    {
    String s = e.getMessage();
    s = s == null ? e.getClass().getName() : s;

    notifyProgressListeners(new ProgressEvent(this, type, s));
    }

  public void updateProgress(int type, String status)
    {
    notifyProgressListeners(new ProgressEvent(this, type, status));
    }

  public void updateProgress(int newStatus)
    {
    notifyProgressListeners(new ProgressEvent(this, newStatus));
    }

  /**
   * Replaces the maintained ProgressDialog with a new one owned by <code>parent</code>.
   *
   * @param parent
   */
  public void setFrame(Frame parent)
    {
    _pd = new ProgressDialog(parent);
    }

  /**
   * You do not need to call the {@link #run()} method directly.  If {@link #run()} is not
   * called directly, the {@link #run()} method is assumed to be run in a separate thread (or,
   * at least, don't expect the call to this method to return before the ProgressDialog
   * is closed).  In other words, it may be best to invoke this method in a separate thread.
   * Otherwise, the current thread will "block" until the operation is complete and the
   * ProgressDialog is closed.<br/><br/>
   * If no dialog exists yet and <code>parent</code> is <code>null</code>,
   * a new <code>Frame</code> is created as the dialog's owner.
   */
  public void start(JFrame parent)
    {
    getDialog(parent);
    if (_title != null)
      {
      _pd.setTitle(_title);
      }
    _pd.start(this);
    }

  /**
   * This is equivalent to providing <code>null</code> as the <code>parent</code> parameter for {@link #start(JFrame)}.
   */
  public void start()
    {
    start(null);
    }

  /**
   * Sets the title applied to the maintained ProgressDialog object
   * the next time start() is called.<br/><br/>
   *
   * @param title
   */
  public void setTitle(String title)
    {
    _title = title;
    }

  public void addWindowListener(WindowListener l)
    {
    getDialog().addWindowListener(l);
    }

  public static void main(String[] args)
    {
    Integer[] sa = new Integer[7123];
    for (int i = 0; i < sa.length; i++)
      {
      sa[i] = new Integer(i);
      }
    List li = Arrays.asList(sa);
    ProgressIteratorAdaptor pia = new ProgressIteratorAdaptor(li.iterator(), sa.length);

    Task job = new Task(pia);
    job.setInteractive(false);
    job.getDialog().setSize(500, 400);
    job.getDialog().setLocationRelativeTo(null);
    job.addWindowListener(new WindowAdapter()
    {
    public void windowClosing(WindowEvent e)
      {
      Debug.println("User clicked done.");
      }
    });
    job.start();
    Debug.println("Task.start() returned.");

    pia = new ProgressIteratorAdaptor(li.iterator(), sa.length);
    Debug.println("Resetting ...");
    job.setInteractive(false);
    job.reset(pia);
    job.start();
    Debug.println("Task.start() returned.");

    pia = new ProgressIteratorAdaptor(li.iterator(), sa.length);
    Debug.println("Resetting ...");
    job.setInteractive(true);
    job.reset(pia);
    job.start();
    Debug.println("Task.start() returned.");

    System.exit(0);
    }

  static class ProgressIteratorAdaptor implements ProgressIterator
    {
    Iterator _iter;
    int _size;

    public ProgressIteratorAdaptor(Iterator wrapped, int size)
      {
      _iter = wrapped;
      _size = size;
      }

    public ProgressEvent prepare()
      {
      return null;
      }

    public ProgressEvent cleanup()
      {
      return null;
      }

    public boolean hasNext()
      {
      return _iter.hasNext();
      }

    public Object next()
      {
      return _iter.next();
      }

    public void remove()
      {
      _iter.remove();
      }

    public int getCount()
      {
      return _size;
      }
    }
  }
