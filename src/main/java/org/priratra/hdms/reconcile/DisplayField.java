/*
 * Holds one field of a customized view: its name, whether it is a table and whether it is always
 * shown. It converts the field to and from a JDOM element. Field and table elements share the name
 * and alwaysShow attributes. The element tag only sets _isTable on output; on input, the
 * two-argument constructor must mark a table.
 */
package org.priratra.hdms.reconcile;

import org.jdom.Element;

public class DisplayField implements Cloneable {

  private boolean _isTable = false;
  private String _name;
  private boolean _alwaysShow;

  /** Object methods */
  public Object clone() {
    DisplayField newField = new DisplayField();
    newField._isTable = _isTable;
    newField._name = _name;
    newField._alwaysShow = _alwaysShow;

    return newField;
  }

  /** constructor methods */
  public DisplayField() {
  }

  public DisplayField(Element displayField) {
    _name = displayField.getAttributeValue("name");

    // Any alwaysShow attribute, whatever its value, sets the flag; setAttribute writes it back as
    // "Y" and omits it when false.
    String alwaysShow = displayField.getAttributeValue(ALWAYS_SHOW);
    if (alwaysShow != null)
      _alwaysShow = true;
    else
      _alwaysShow = false;
  }

  public DisplayField(Element displayField, boolean table) {
    this(displayField);
    _isTable = table;
  }

  /** comparison methods */
  public boolean equals(Object obj) {
    // Equality rests on the name alone, which is what lets ArrayList.removeAll match fields across
    // lists.
    if (obj == null)
      return false;

    DisplayField otherDisplayField = (DisplayField) obj;
    return _name.equals(otherDisplayField.getName());
  }

  /** methods to get display field information */
  public boolean isTable() {
    return _isTable;
  }

  public void setTable() {
    _isTable = true;
  }

  public String getName() {
    return _name;
  }

  /** method to give representation of DisplayField object */
  public String toString() {
    // Table names show in square brackets, which is how the lists mark table fields.
    if (!_isTable)
      return _name;
    else
      return "[" + _name + "]";
  }

  /** methods for alwaysshow attribute */
  public void setAlwaysShow(boolean alwaysShow) {
    _alwaysShow = alwaysShow;
  }

  public boolean isAlwaysShow() {
    return _alwaysShow;
  }

  /** Method to update xml() objects */

  private void setAttribute(Element fld) {
    fld.setAttribute("name", _name);

    if (_alwaysShow)
      fld.setAttribute(ALWAYS_SHOW, "Y");
  }

  public Element getElement() {
    Element fld = null;

    if (!_isTable)
      fld = new Element("Field");
    else
      fld = new Element("Table");

    setAttribute(fld);

    return fld;
  }

  /** Constants */

  public static final String ALWAYS_SHOW = "alwaysShow";

}
