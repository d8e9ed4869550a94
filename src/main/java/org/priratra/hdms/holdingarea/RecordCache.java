/*
 * Keeps Record objects in two maps, one by detail ID and one by the alternate key from
 * Record.makeAltKey. Both maps change together under the object's lock. The limit is soft: when
 * the cache is full, addRecord either raises the limit through bump or throws
 * RecordCacheFullException. clear() empties both maps and restores the preferred limit.
 */
package org.priratra.hdms.holdingarea;

import java.util.HashMap;
import java.util.Map;

import org.priratra.hdms.util.Debug;

public class RecordCache {
  public static final int DEFAULT_CACHE_SIZE = 750;
  /**
   * The limit that clear() restores. _maxSize is the current limit, which bump can raise above it.
   */
  private int _prefSize = DEFAULT_CACHE_SIZE;
  private int _maxSize  = DEFAULT_CACHE_SIZE;
  private Map _idCache;
  private Map _akCache;

  public RecordCache() {
    // 750 * 4/3 + 1 = 1001 slots, so 750 entries fit under the default 0.75 load factor without
    // rehashing.
    _idCache  = new HashMap(_maxSize * 4/3 + 1);
    _akCache  = new HashMap(_maxSize * 4/3 + 1);
  }
  public synchronized Record getRecord(long detailID) {
    return (Record)_idCache.get(new Long(detailID));
  }
  public synchronized Record getRecord(int siteID, String localRecIdx, long projID) {
    String key = Record.makeAltKey(siteID, localRecIdx, projID);
    return (Record)_akCache.get(key);
  }
  /**
   * Fullness is judged by the ID map alone, and the check runs before the put, so replacing an
   * existing ID in a full cache also bumps or throws.
   */
  public synchronized void addRecord(Record rec, boolean canBump) throws RecordCacheFullException {
    if (_idCache.size() >= _maxSize) {
      if (canBump) {
        bump();
      }
      else {
        throw new RecordCacheFullException("RecordCache is full: max size " + _maxSize + " exceeded.");
      }
    }

    _idCache.put(new Long(rec.getID()), rec);
    String key = rec.getAltKey();
    _akCache.put(key, rec);
  }
  public synchronized void bump() {
    // Raises the limit by about a third, for example 750 to 1001.
    int newSize = _maxSize * 4/3 + 1;
    setMaxSize(newSize);
  }
  /**
   * The alternate key is taken from the cached record, so both entries are removed as a pair.
   */
  public synchronized void invalidate(long detailID) {
    Record rec = getRecord(detailID);
    if ( rec != null ) {
      _akCache.remove(rec.getAltKey());
      _idCache.remove(new Long(detailID));
    }
  }

  public synchronized int getSize() {
    return _idCache.size();
  }

  /**
   * An empty cache returns early, so its limit is not reset in that case.
   */
  public synchronized void clear() {
    if (_idCache.size() == 0) {
      return;
    }
    Debug.println ("DEBUG: cache cleared with " + _idCache.size() + " records.");
    _idCache.clear();
    _akCache.clear();
    setMaxSize(_prefSize);
  }
  /**
   * Takes effect at the next clear(). Passing the current value returns before validation.
   */
  public void setPrefSize(int prefSize) {
    if (prefSize == _prefSize) {
      return;
    }
    if (prefSize < 1) {
      throw new IllegalArgumentException("Size must be greater than 0");
    }
    _prefSize = prefSize;
    Debug.println ("DEBUG: RecordCache preferred size reset to " + _prefSize + " records.");
  }
  /**
   * Lowering the limit does not evict records; it only makes later adds bump or throw sooner.
   */
  public void setMaxSize(int maxSize) {
    if (maxSize == _maxSize) {
      return;
    }
    if (maxSize < 1) {
      throw new IllegalArgumentException("Size must be greater than 0");
    }
    _maxSize = maxSize;
    Debug.println ("DEBUG: RecordCache size reset to " + _maxSize + " records.");
  }


  public int getMaxSize() {
    return _maxSize;
  }
}
