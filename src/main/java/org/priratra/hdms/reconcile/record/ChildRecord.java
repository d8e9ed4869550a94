/*
 * Contract for records rendered as child rows beneath a parent record: HTML output, displayable
 * field names and sort position.
 */
package org.priratra.hdms.reconcile.record;

import java.util.Set;

public interface ChildRecord {
  public String getHtmlAsChild(int index, Set tdSet,boolean showAll);
  public String getHtmlAsChildView(boolean showInActive, Set tdSet);
  public int getDisplayOrder();
  public Set getFieldSetAsChild();
}
