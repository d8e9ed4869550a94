package org.priratra.hdms.reconcile.record;

import java.util.Comparator;

public class ChildRecordComparator implements Comparator {
  public ChildRecordComparator() {
  }
  /**
   * Orders child records by their display order.
   *
   * @param o1 Object
   * @param o2 Object
   * @return int
   */
  public int compare(Object o1, Object o2) {
    // A null on either side compares as equal to anything.
    if(o1 == null || o2 == null) return 0;
    ChildRecord rs1 = (ChildRecord) o1;
    ChildRecord rs2 = (ChildRecord) o2;
    // Lower display order sorts first; equal orders compare as 0.
    return rs1.getDisplayOrder() - rs2.getDisplayOrder();
  }

  public boolean equals(Object obj) {
    return false;
  }
}
