/*
 * Holds one audited value, either plain text or a foreign key made of data, link id and display
 * text, and converts it to and from its stored string. A foreign key is stored as
 * data#linkId|display: "42#7|Smith" parses to data "42", link id 7, display "Smith".
 */
package org.priratra.hdms.reconcile.auditing;

import org.priratra.hdms.reconcile.field.Id_Value;

public class AuditingValue {
	
	private String _dataValue = null;
	private String _dispValue = null;
	private long _linkId = -1;
	private boolean _isFK = false;
	
	public AuditingValue(String data) {
		this._dataValue = data;
		_isFK = false;
	}
	
	//----------------------------------
	public AuditingValue(String data, String disp, long linkId) {
		this._dataValue = data;
		this._dispValue = disp;
		this._linkId = linkId;
		_isFK = true;
	}
	//----------------------------------
	public static AuditingValue parseValue(String value) {
		int delimiterPos1 = value.indexOf("#");
		String data = null;
		long linkId = -1;
		try { 
			// Parsing and re-printing normalises the number, so "007" becomes "7". A missing '#'
			// or non-numeric text leaves data null.
			data = new Long(Long.parseLong(value.substring(0, delimiterPos1))) + "";
		}catch(Exception x) {;}
		int delimiterPos2 = value.indexOf("|");
		try { 
			linkId = Long.parseLong(value.substring(delimiterPos1+1, delimiterPos2)); 
		}catch(Exception x) {;}
		// parseValue always builds a foreign-key value. Without '|' the link id stays -1 and the
		// whole string becomes the display text.
		return new AuditingValue(data, value.substring(delimiterPos2+1), linkId);
	}
	//------------------------------------
	public String getSaveString(){
		if(_isFK) {
			// A null data part is written as a space, which parses back to null.
			if(_dataValue == null)
				return " #" + this._linkId + "|" + this._dispValue;
			else
				return this._dataValue + "#" + this._linkId + "|" + this._dispValue;
		}else {
			if(_dataValue == null)
				return "";
			else
				return this._dataValue;
		}
	}
	//------------------------------------
	public Id_Value getID_Value() {
		return new Id_Value(this._linkId, this._dispValue);
	}
	//------------------------------------------
	public String getDataValue() {
		return this._dataValue;
	}
	public String getDispValue() {
		return this._dispValue;
	}
	public long getLinkId() {
		return this._linkId;
	}
}
