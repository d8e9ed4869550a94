/*
 * Wraps one record element of the BCD export format and reads and writes its fields by
 * case-insensitive name. Each field holds value children carrying a 1-based pos attribute:
 * getBcdValue joins their text with a delimiter, setBcdValue splits delimited text into fresh
 * value elements that replace the field's content, and addBcdValue appends one value at the next
 * free position. getField, addField and removeField leave the field they touched in
 * _lastFieldFound, which setBcdValue reads straight after calling addField, so that call order
 * matters.
 */
package org.priratra.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.priratra.hdms.util.Debug;
import org.jdom.Element;

public class BcdRecord implements Cloneable, BcdExportFile {
  /**
   * Mirrors the record's id attribute and is the empty string when that attribute is absent.
   */
  private String _id;
  private Element _record;
  /**
   * JDOM's live child list of the record's field elements, so adding to it adds to the element; it
   * has to be rebuilt whenever _record is replaced.
   */
  private List _fieldList;
  /**
   * Hand-off slot written as a side effect of field lookups and reads by setBcdValue.
   */
  private Element _lastFieldFound = null;
  /**
   * Held only on this object and never written into the element.
   */
  private String _fileName = null;

  /**
   * Constructs a new record element with the given key for this object to work with
   */

  public BcdRecord(String key) {
    _record = new Element(BCD_RECORD_ELEMENT_NAME);
    // The key is set on the new element before init, so init reads it back into _id.
    setRecordKey(key);
    init(_record);
  }

  public BcdRecord(Element el) {
    // Cloning keeps later edits from changing the caller's element or its document.
    _record = (Element)el.clone();
    init(_record);
  }

  private boolean init(Element xml) {
    // validate only logs a wrongly named element, and init wraps it anyway.
    validate(xml);
    _id = _record.getAttributeValue(BcdExportFile.BCD_RECORD_KEY_ATTRIBUTE_NAME);
    if (_id == null) {
      _id = "";
    }
    _fieldList = _record.getChildren(BcdExportFile.BCD_FIELD_ELEMENT_NAME);
    return true;
  }

  private Element getRecordElement() {
    return _record;
  }

  public static boolean validate(Element xml) {
    if (!xml.getName().equalsIgnoreCase(BcdExportFile.BCD_RECORD_ELEMENT_NAME)) {
      Debug.println(xml.getName() + " isn't a valid BCD Record element.");
      return false;
    }
    return true;
  }

  public Object clone() {
    BcdRecord obj = null;
    try {
      // Cannot fail because the class implements Cloneable; the copy is shallow at this point.
      obj = (BcdRecord) super.clone();
    } catch (CloneNotSupportedException ex) {}

    if ( _record != null) {
      obj._record = (Element) _record.clone();
    }

    if (_fieldList!=null) {
      // Rebuilt from the cloned element, since a shared list would let the clone edit the
      // original's fields.
      obj._fieldList = obj._record.getChildren(BcdExportFile.BCD_FIELD_ELEMENT_NAME);
    }

    return obj;
  }

  public Element detach() {
    // The wrapper keeps using the detached element afterwards.
    return _record.detach();
  }

  public String toString() {
    return _record.toString();
  }

  public Element getCopyOfElement() {
    return (Element) _record.clone();
  }

  public static Element getCopyOfElement(BcdRecord rec) {
    return (Element) rec.getRecordElement().clone();
  }

  public String getBcdFileName() {
    return _fileName;
  }

  public void setBcdFileName(String fileName) {
    _fileName = fileName;
  }

  public String getRecordKey() {
    return _id;
  }

  public void setRecordKey(String key) {
    _id = key;
    _record.setAttribute(BcdExportFile.BCD_RECORD_KEY_ATTRIBUTE_NAME, _id);
  }

  public String[] getFieldNames() {
    if (_fieldList == null) {
      return null;
    }
    List nameList = new ArrayList();
    for (Iterator it = _fieldList.iterator(); it.hasNext(); ) {
      Element field = (Element)it.next();
      // A field without a name attribute yields a null entry at its position.
      nameList.add(field.getAttributeValue(BcdExportFile.BCD_FIELD_NAME_ATTRIBUTE_NAME));
    }
    String[] names = (String[])nameList.toArray(new String[0]);
    return names;
  }

  /**
   * Default delimiter = "|"
   */
  public String getBcdValue(String name) {
    return getBcdValue(name, "|");
  }

  /**
   * The first field whose name matches wins, and its values are joined in document order rather
   * than pos order; for values a and b with "|" the result is a|b. A missing field and a field
   * with no values both give the empty string.
   */
  public String getBcdValue(String name, String delimiter) {
    for (Iterator it = _fieldList.iterator(); it.hasNext();) {
      Element valueElm = null;
      Element field = (Element) it.next();
      if (!field.getAttributeValue(BcdExportFile.BCD_FIELD_NAME_ATTRIBUTE_NAME).equalsIgnoreCase(name)) {
        continue;
      } else {
        StringBuffer values = new StringBuffer();
        boolean first = true;
        for (Iterator it2 = ((List) field.getChildren(BcdExportFile.BCD_VALUE_ELEMENT_NAME)).iterator(); it2.hasNext();) {
          valueElm = (Element) it2.next();
          String value = valueElm.getText();
          if (first) {
            first = false;
            values.append(value);
          } else {
            values.append(delimiter+value);
          }
        }
        return values.toString();
      }
    }
    return "";
  }

  public void removeField(String name) {
    // Iterates over a copy because detaching changes the live _fieldList; every field with a
    // matching name is removed, not just the first.
    for (Iterator it = new ArrayList(_fieldList).iterator(); it.hasNext();) {
      Object obj = it.next();
      if (obj instanceof Element) {
        Element field = (Element) obj;
        if (!field.getAttributeValue(BcdExportFile.BCD_FIELD_NAME_ATTRIBUTE_NAME).equalsIgnoreCase(name)) {
          continue;
        } else {
          _lastFieldFound = field;
          field.detach(); //take it out of the document
          it.remove(); //take it off of the list
        }
      }
    }
  }

  /**
   * Returns false for a blank name or a name already present; in the latter case getField has left
   * the existing field in _lastFieldFound. A new field records multiple as "true" or "false".
   */
  public boolean addField(String name, boolean multiple) {
    if (name==null || name.equals("")) {
      return false;
    }

    Element field = getField(name);
    if (field!=null) {
      return false;
    } else {
      field = new Element(BcdExportFile.BCD_FIELD_ELEMENT_NAME);
      field.setAttribute(BcdExportFile.BCD_FIELD_NAME_ATTRIBUTE_NAME, name);
      field.setAttribute(BcdExportFile.BCD_FIELD_MV_ATTRIBUTE_NAME, new Boolean(multiple).toString());
      _fieldList.add(field);
      _lastFieldFound = field;
      return true;
    }
  }

  /**
   * Skips fields that have no name attribute and compares names without regard to case.
   */
  private Element getField(String name) {
    for (Iterator it = _fieldList.iterator(); it.hasNext();) {
      Object obj = it.next();
      if (obj instanceof Element) {
        Element field = (Element) obj;
        String nm = field.getAttributeValue(BcdExportFile.BCD_FIELD_NAME_ATTRIBUTE_NAME);
        if(nm==null || !nm.equalsIgnoreCase(name)) {
          continue;
        } else {
          _lastFieldFound = field;
          return field;
        }
      }
    }
    return null;
  }

  /**
   * Default delimiter = "|"
   */
  public boolean setBcdValue(String name, String values) {
    return setBcdValue(name, values, "|");
  }

  /**
   * A newly added field is always multivalued, while an existing one keeps its own multiple
   * setting. StringTokenizer treats each character of the delimiter as a separator and drops empty
   * tokens, so "a||b" gives a at pos 1 and b at pos 2. A null or empty value clears the field, and
   * a single-valued field stores the whole string at pos 1.
   */
  public boolean setBcdValue(String name, String values, String delimiter) {
    if (name==null || name.equals("")) {
      return false;
    }

    boolean multivalued = true;
    boolean added = addField(name, multivalued);
    Element field = _lastFieldFound;

    if (!added) {
      multivalued = Boolean.valueOf(field.getAttributeValue(BcdExportFile.BCD_FIELD_MV_ATTRIBUTE_NAME)).booleanValue();
    }

      List valueElms = new ArrayList();
      if (values!=null && !values.equals("")) {
        if (multivalued) {
          //put them in new value elements
          int pos = 0;
          for (StringTokenizer st=new StringTokenizer(values,delimiter); st.hasMoreTokens();) {
            valueElms.add(getNewValueElement(st.nextToken(),++pos));
          }
        } else {
          valueElms.add(getNewValueElement(values,1));
        }
      }
      // setContent discards all existing children of the field before adding the new values.
      field.setContent(valueElms);
      return true;
  }

  public Element getNewValueElement(String value, int num) {
    int pos;
    // Positions below 1 are raised to 1.
    if (num<1) {
      pos = 1;
    } else {
      pos = num;
    }
    Element valueElm = new Element(BcdExportFile.BCD_VALUE_ELEMENT_NAME);
    valueElm.setAttribute(BCD_VALUE_POS_ATTRIBUTE_NAME, String.valueOf(pos));
    valueElm.setText(value);

    return valueElm;
  }

  public int getNextValuePos(Element field) {
    // Boolean.valueOf accepts only "true" in any case, so a missing or other multiple attribute
    // marks the field single-valued and gives -1.
    if (!Boolean.valueOf(field.getAttributeValue(BcdExportFile.BCD_FIELD_MV_ATTRIBUTE_NAME)).booleanValue()) {
      return -1;
    }

    int max = 0;
    for (Iterator it = field.getContent().iterator(); it.hasNext(); ) {
      Object obj = it.next();
      if (obj instanceof Element) {
        int nextPos;
        try {
          // Integer.parseInt throws NumberFormatException on null too, so missing positions are
          // skipped here as well.
          nextPos = Integer.parseInt(((Element) obj).getAttributeValue(BCD_VALUE_POS_ATTRIBUTE_NAME));
        } catch (NumberFormatException ex) {
          // missing or malformed position; skip it
          continue;
        }
        if (nextPos > max) {
          max = nextPos;
        }
      }
    }

    // One past the highest position found, so positions 1 and 3 give 4, and a field with no values
    // gives 1.
    return ++max;
  }

  /**
   * Default delimiter = "|"
   */
  public boolean addBcdValue(String name, String value) {
    return addBcdValue(name, value, "|");
  }

  /**
   * An absent field is created through setBcdValue, which splits value on the delimiter; an
   * existing field gets value appended whole, without splitting. An empty value on an existing
   * field changes nothing and returns false.
   */
  public boolean addBcdValue(String name, String value, String delimiter) {
    if (name == null || name.equals("")) {
      return false;
    }

    Element field = getField(name);
    if (field == null) {
      return setBcdValue(name, value, delimiter);
    }

    if (value == null || value.equals("")) {
      return false;
    }

    // getContent is live, so adding to it appends to the field element.
    List valueElms = (List)field.getContent();
    boolean multi = Boolean.getBoolean(field.getAttributeValue(BcdExportFile.BCD_FIELD_MV_ATTRIBUTE_NAME));
    int pos = getNextValuePos(field);
    if (pos>0) {
      valueElms.add(getNewValueElement(value,pos));
    } else {
      // A single-valued field gets its extra value at pos 1, beside any value already there.
      valueElms.add(getNewValueElement(value,1));
    }
    return true;
  }

  public List getAmvSet(String[] fieldNames) {
    return null;
  }

  public boolean setAmvSet(Element amvSet, String[] fields) {
    return false;
  }
}
