/*
 * Holds one change read from an XML element: its type, its TABLENAME attribute and its normalized
 * text. getChangeItem returns a UIDChangeItem when the type matches UIDChanger.CHANGE_TYPE,
 * ignoring case, and a plain ChangeItem otherwise.
 */
package org.priratra.hdms.exchange.postload;

import org.jdom.Element;

/**
 * General class to hold Change information
 */

public class ChangeItem {

	protected String _changeType;
	protected String _tablename;
	protected String _data;

	private ChangeItem() {
	}

	/**
	 * A factory method for getting ChangeItem objects
	 */
	public static ChangeItem getChangeItem(String type, Element changeEl) {
		// A null type throws NullPointerException here.
		if (type.equalsIgnoreCase(UIDChanger.CHANGE_TYPE)) {
			return new UIDChangeItem(type, changeEl);
		} else {
			return new ChangeItem(type, changeEl);
		}
	}

	protected ChangeItem(String type, Element changeEl) {
		_changeType = type;
		_tablename = changeEl.getAttributeValue("TABLENAME");
		_data = changeEl.getTextNormalize();
	}

	public String getChangeType() {
		return _changeType;
	}

	public String getTable() {
		return _tablename;
	}

	public String getData() {
		return _data;
	}
}
