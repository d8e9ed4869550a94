/*
 * Backs a JList with a caller-supplied ArrayList held by reference, so every add, replace, swap or
 * delete edits the caller's list and then fires the matching list event so the view repaints.
 */
package org.priratra.hdms.reconcile;

import java.util.ArrayList;

import javax.swing.AbstractListModel;

public class CustViewListModel extends AbstractListModel {

  private ArrayList _data;

  public CustViewListModel(ArrayList data) {
    init(data);
  }

  public void init(ArrayList data) {
    _data = data;
  }

  public int getSize() {
    return _data.size();
  }

  public Object getElementAt(int index) {
    return _data.get(index);
  }

  public void addField(Object element) {
    _data.add(element);

    int size = _data.size() - 1;
    fireIntervalAdded(this, size, size);
  }

  public void changeField(Object element, int ind) {
    _data.set(ind, element);
    fireContentsChanged(this, ind, ind);
  }

  public boolean canMoveDown(int ind) {

    int size = _data.size();

    // True unless ind is the last index; size 3 with ind 2 gives false.
    if ((ind + 1) != size) {
      return true;
    } else {
      return false;
    }
  }

  public void moveDown(int ind) {

    Object field = null;

    // set returns the displaced element, so two sets swap: [a,b,c] with ind 0 becomes [b,a,c];
    // ind+1 must be below the size.
    field = _data.set(ind + 1, _data.get(ind));
    _data.set(ind, field);

    fireContentsChanged(this, ind, ind + 1);
  }

  public void moveUp(int ind) {

    Object field = null;

    field = _data.set(ind - 1, _data.get(ind));
    _data.set(ind, field);

    fireContentsChanged(this, ind - 1, ind);
  }

  public void deleteField(int ind) {

    _data.remove(ind);

    fireIntervalRemoved(this, ind, ind);
  }
}
