package org.priratra.hdms.holdingarea;

import java.util.Date;
import java.util.HashMap;

import org.priratra.hdms.util.db.ColInfo;
import org.priratra.hdms.util.db.DbSchemaCache;
import org.priratra.hdms.util.db.DbUtils;

/**
 * Abstract lightwieght data object that represents a field from Oracle table (one of the HDMS tables).
 * RDBMS relationships are made available at the Java level through the getter methods.
 */
public abstract class AbstractField extends DbUtils {

	/**
	 * Raw column data keyed by column name, kept apart from the single _value the getters expose.
	 */
	protected HashMap _data = new HashMap(17);
	protected ColInfo _ci = null;
	protected String _name;
	protected Object _value;
	protected long _id;
	
	public AbstractField(DbSchemaCache dbsc) {
		super(dbsc);
	}

	/**
	 * Get the name of the field (column)
	 * @return column name
	 */
	public String getName() {
		return _name;
	}

	/**
	 * Get the ID for the field (column record). Usually the primary key in the table
	 * this field was extracted from.
	 * @return column's unique ID
	 */
	public long getID() {
		return _id;
	}


	/**
	 * Gets the string representation of the data contained in this field. Null fields
	 * give null.
	 * @return String value for this field
	 */
	public String toString() {
		return getStringValue();	
	}

	/**
	 * Represents the assignment of this fields value to itself, in SQL syntax.
	 * For example, "ARRIVAL_LOCATION = 'A'", or "ARRIVAL_LOCATION IS NULL" for a
	 * null value.
	 * 
	 * <p>The value of this field is generated using the ColInfo class of the column. 
	 * 
	 * @return snippet of SQL code
	 */
	public String toSQL() {
		// This needs _ci set. When ColInfo renders the value as null, the result is "NAME IS NULL"
		// instead of "NAME = ...".
		String s = _ci.toSQL(_value);
		return (s != null ? (_name + " = " + s) : (_name + " IS NULL"));
	}

	/**
	 * Get the data own by this field. If the field does not exist (ie. is a null value)
	 * then null is returned.
	 * @return field's data value
	 */
	public Object getValue() { return _value; }

	/**
	 * Retrieves the data of the field. If the field value is null, then the
	 * supplied defaultValue is returned.
	 * @param defaultValue
	 * @return the field value, or default if null
	 */
	public Object getValue(Object defaultValue) { 
		return (_value == null ? defaultValue : _value); 
	}
	
	/**
	 * Get the string representation of field value. 
	 * @return field value
	 */
	public String getStringValue() { return _value == null ? null : _value.toString(); }
	
	/**
	 * Get the string representation of field value. 
	 * @param defaultValue the value to return if the field does not exist (null)
	 * @return field value or default
	 */
	public String getStringValue(String defaultValue) { return _value == null ? defaultValue : _value.toString(); }

	/**
	 * Get the Date representation of field value.
	 * @return field value
	 */
	public abstract Date getDateValue(); 

	/**
	 * Get the Date representation of field value.
	 * @param defaultValue the value to return if the field does not exist (null)
	 * @return field value or default
	 */
	public Date getDateValue(Date defaultValue) { 
		// The default covers only a null value. A non-null value that cannot be converted is left
		// to getDateValue().
		if (_value == null)
			return defaultValue;
		else
			return getDateValue();
	}
	
	/**
	 * Get the long integer representation of field value.
	 * @return field value
	 */
	public abstract long getLongValue(); 

	/**
	 * Get the long integer representation of field value.
	 * @param defaultValue the value to return if the field does not exist (null)
	 * @return field value or default
	 */
	public long getLongValue(long defaultValue) { 
		// The default covers only a null value. A non-null value that cannot be converted is left
		// to getLongValue().
		if (_value == null)
			return defaultValue;
		else
			return getLongValue();
	}
	
	public abstract Date getLastModDate();
	
	/**
	 * Retrieves the parent record that this field refers to.
	 * 
	 * <p>See method of same name in Field class.
	 * 
	 * @return the parent HDMS domain object
	 */
	public abstract AbstractRecord getParentRecord();

	
	/**
	 * Check whether the value of this field is equal to the given value
	 * @param s value to compare with
	 * @return true if the two values are equal
	 */
	public boolean equals(Object s) { 
		// The argument is compared with the stored value, not with another field's value. A field
		// holding "A" equals the String "A", and a null value equals only null.
		if (_value == null)
			return (s == null);
		else if (s == null)
			return false;
		else
			return s.equals(_value); 
	}

}
