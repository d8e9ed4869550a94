package org.priratra.hdms.reconcile;

import java.util.ArrayList;

import javax.swing.AbstractListModel;

/**
 * Since JList can only add/remove Object to its model. very troublesome.
 * So, I use this extended model simply as an ArrayList to solve this problem.
 */
public class ViewListModel extends AbstractListModel
{
  /**
   * Plain list that backs the model. Every change goes through add or remove so list listeners are
   * notified.
   */
  private ArrayList _data = new ArrayList();

  public ViewListModel(String[] s)
  {
    addArrayToList(s, _data);
  }

  /**
   * helper method.
   */
  private void addArrayToList(String[] s, ArrayList list)
  {
    for (int i=0; i<s.length; i++)
    {
      list.add(s[i]);
    }
  }

  private String[] listToArray(ArrayList list)
  {
    return (String[])list.toArray(new String[0]);
  }

  /**
   * return _data.size().
   */
  public int getSize()
  {
    return _data.size();
  }

  /**
   * return element at index.
   */
  public Object getElementAt(int index)
  {
    return _data.get(index);
  }

  /**
   * remove and fire data changed event.
   * @param index index of the element to remove.
   */
  public void remove(int index)
  {
    _data.remove(index);
    // Fired after removal with the old index, so a JList drops that row.
    fireIntervalRemoved(this, index, index);
  }

  /**
   * add and fire data changed event.
   */
  public void add(Object o)
  {
    _data.add(o);
    // After the add, the new element sits at size-1. For example, adding to 3 items fires for
    // index 3.
    fireIntervalAdded(this, _data.size()-1, _data.size()-1);
  }
}
