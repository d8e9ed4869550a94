/*
 * Counts the records parsed from a file without touching a database, serving both as the
 * ImportLoader the content handler calls and as the monitored task. It extends ImportEngine so the
 * handler's cast to ImportEngine succeeds. It keeps its own listener list, size and done flag, and
 * its dispatchEvent overrides the engine's version, so its events skip the suppression check.
 */
package org.priratra.hdms.load;

import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Vector;

import org.priratra.util.progress.ProgressEvent;
import org.priratra.util.progress.ProgressListener;
import org.apache.xerces.parsers.SAXParser;
import org.jdom.Element;
import org.xml.sax.InputSource;

class NullLoader extends ImportEngine implements ImportLoader {

  private int count = 0;
  private Vector _progressListeners = new Vector();
  
  private SAXParser _parser;
  private String _file;
  private int _size = 100;
  private boolean _done = false;
  
  /**
   * The implicit super() runs ImportEngine(), which builds a frame and fetches the schema cache
   * singleton.
   */
  public NullLoader(SAXParser parser, String file) {
    _parser = parser;
    _file = file;
  }
  
  /**
   * Example: the 101st record raises _size from 100 to 200 before the event for that record is
   * sent. The running count is returned as the record id.
   */
  public long insertRecord(String tableName, long parentId, Element elRecord) throws SQLException {
    count++;
    if (count > _size) {
      _size += 100;
      dispatchEvent(1, "Resetting size to " + _size);
    }
    dispatchEvent(2, null);
    return count;
  }
  
  
  /**
   * Private, so it uses this class's listener list rather than the engine's.
   */
  private void notifyProgressListeners(ProgressEvent pe) {
    for (Iterator it = _progressListeners.iterator(); it.hasNext(); ){
      ((ProgressListener)it.next()).progressChanged(pe);
    }
  }
  
  void dispatchEvent(int mode, String message) {
    notifyProgressListeners(new ProgressEvent(this,mode,message));
  }

  /**
   * Unlike the engine's version, this one does not skip duplicates.
   */
  public void addProgressListener(ProgressListener pl) {
    _progressListeners.add(pl);
  }

  public void cancel() {}

  public int getCurrentPos() {
    return count;
  }

  public int getSize() {
    return _size;
  }

  public String getStatus() {
    return null;
  }

  public boolean isCancelled() {
    return false;
  }

  public boolean isDone() {
    return _done;
  }

  /**
   * Parses the whole file. On success the size becomes the final count; on any exception the load
   * is still marked done and the exception text is reported. The stream is closed in every case.
   */
  public void run() {
    FileInputStream stream = null;
    try {
      stream = new FileInputStream(_file);
      InputSource source = new InputSource(stream);
      dispatchEvent(1, null);
      _parser.parse(source);
      _done = true;
      _size = count;
      dispatchEvent(1, "Resetting size to " + count);
      dispatchEvent(6, count + " rows parsed.");
    } catch (Exception e) {
      e.printStackTrace(System.err);
      _done = true;
      dispatchEvent(6, e.toString());
    } finally {
      if (stream != null) {
        try { stream.close(); } catch (IOException e) {}
      }
    }
  }

  public void flushBatch() throws SQLException {}

  public void cleanUpCursors() {}

  public void refresh() {}
}
