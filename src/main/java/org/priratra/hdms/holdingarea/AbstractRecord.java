package org.priratra.hdms.holdingarea;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.priratra.hdms.util.db.ColInfo;
import org.priratra.hdms.util.db.DbSchemaCache;
import org.priratra.hdms.util.db.DbUtils;
import org.priratra.hdms.util.db.TableInfo;

/**
 * Abstract lightwieght data object that represents a record from Oracle table (one of the HDMS tables).
 * RDBMS relationships are made available at the Java level through the getter methods.
 */
public abstract class AbstractRecord extends DbUtils {
	
	/** 
	 * The data in this record, stored in the form of a HashMap where the key is the
	 * name of the column within this table (eg. MEA_SITE_NAME) and the
	 * value is an AbstractField object which gives access to the data itself plus
	 * related data like the parent record.
	 */
	protected HashMap _dataMap = null;

	/** The name of the table that this record came from */	
	protected String _tableName = null;
	/** TableInfo object for this record's table */
	protected TableInfo _ti = null;
	/** The primary key value of this record */
	protected long _id = -1;
	/** The time when this object was retrieved from the database, in millis */
	protected long _retrievedMillis = -1;

	AbstractRecord(DbSchemaCache dbsc) {
		super(dbsc);
	}

	/**
	 * Get the ID for this record.
	 *  
	 * @return record's unique ID
	 */
	public long getID() {
		// The ID stays -1 until a subclass assigns the primary key.
		return _id;
	}
	
	/**
	 * Get a String field from the record.
	 * 
	 * @param name field name (column name)
	 * @return field's String data
	 */
	
	public String getStringData(String name) { 
		return (getField(name)).getStringValue();
	}

	/**
	 * Get a long integer field from the record.
	 * 
	 * @param name field name (column name)
	 * @return field's long integer data
	 */
	public long getLongData(String name) { 
		return (getField(name)).getLongValue();
	}

	/**
	 * Get a date field from the record.
	 * 
	 * @param name field name (column name)
	 * @return field's date data
	 */
	public Date getDateData(String name) { 
		return (getField(name)).getDateValue();
	}

	/**
	 * Get a parent domain object from the record on
	 * which this method was invoked. The "name" parameter contains the name
	 * of the foreign key field, in this record, that identifies the value of the
	 * related primary key field in the specified parent object.
	 * 
	 * @param name foreign key field name (column name)
	 * @return the parent record 
	 */
	public AbstractRecord getParentRecord(String name) {

		return getField(name).getParentRecord();
	}

	public AbstractField get(String name) {
		return getField(name);
	}
	
	public AbstractField getField(String name) {
		// An unknown name gives null. The typed getters dereference that result, so they throw
		// NullPointerException for a column not in the record.
		return (AbstractField)_dataMap.get(name);
	}
	
	public abstract List getFieldList();
	
	public String[] getFieldNames() {
		// Names come back in HashMap iteration order, not in table column order.
		String[] c = new String[_dataMap.size()];
		Iterator i = _dataMap.keySet().iterator();
		int j = 0;

		while (i.hasNext()) 
			c[j++] = (String)i.next();

		return c;
	}
	
	public AbstractField getPrimaryKeyField() {
		// This needs _ti set, and the primary key column must be present in _dataMap.
		return getField(_ti.getPrimaryKeyColumnName());
	}

	public long getPrimaryKeyValue() {
		return getPrimaryKeyField().getLongValue();
	}

	public TableInfo getTableInfo() {
		return _ti;
	}

	public String getTableName() {
		return _tableName;
	}
	
	/**
	 * Converts the given date to a long integer of milliseconds. If the given date is
	 * null, then -1 is returned.
	 * @return date as millis
	 */
	public static long dateToMillis(Date date) {
		// -1 is the marker for a null date.
		return date == null ? -1 : date.getTime();
	}
	
	/**
	 * Gets the date this record was last modified (REC_LAST_MOD_DATE).
	 * @return last modify date
	 */
	public Date getLastModDate() { return getDateData("REC_LAST_MOD_DATE"); }

	/**
	 * Gets the date this record was created (REC_CREATE_DATE).
	 * @return create date
	 */
	public Date getRecCreateDate() { return getDateData("REC_CREATE_DATE"); }

	/**
	 * This is a special case method that handles the generic case of two tables having a 1-1
	 * relationship where the child table uses the same primary key as the parent table. This
	 * method verifies that the specified table's primary key is owned by this record's table
	 * and is also a foreign key, then looks up the child record.
	 * 
	 * @param extTableName name of the extension (child) table
	 * @return extension record which inherits primary key from this record's table, or null
	 */
	public AbstractRecord getExtensionRecord(String extTableName) {

		TableInfo ti = _dbsc.getTableInfo(extTableName);

		// The extension table's primary key must be owned by this record's table, and that column
		// must also be a foreign key. Otherwise an IllegalArgumentException is thrown.
		if (!_tableName.equals(ti.getPrimaryKeyOwner())) 
			throw new IllegalArgumentException("The specified table, " + extTableName + 
				" is not an extention (1-to-1 child) of " + _tableName);

		String pkColName = ti.getPrimaryKeyColumnName();
		ColInfo ci = ti.findColumn(pkColName);
		
		if (!ci.isForeignKey()) 
			throw new IllegalArgumentException("The specified table, " + extTableName + 
				" does not inherit its primary key from " + _tableName);

		AbstractRecord[] recs = getChildRecords(extTableName, pkColName); 
		
		// This returns null both when no child exists and when several match. The two-argument
		// overload throws on more than one instead.
		return recs == null || recs.length != 1 ? null : recs[0]; 
	}
	
	/**
	 * Gets a child record within a 1-1 relationship where the parent's primary
	 * key is referenced by the given foreign key column of the child table.
	 * Method getExtensionRecord(String) handles the case where the child shares
	 * the parent's primary key column.
	 * 
	 * @param tableName name of extension table
	 * @param columnName name of the child table column that references this record's table
	 * @return the extension record, or null if there is none
	 * @throws IllegalStateException if more than one extension record is found
	 */
	public AbstractRecord getExtensionRecord(String tableName, String columnName) {
		List recs = getChildRecordList(tableName, columnName);

		if (recs.size() > 1) 
			throw new IllegalStateException("More than one extension record was found of type " 
				+ tableName + " for the " + _tableName + " record with id=" + _id);

		// No match gives null. More than one match was already rejected above.
		return recs.size() == 1 ? (AbstractRecord)recs.get(0) : null;
	}


	/**
	 * Looks by name for child record, given a table name and column name through which to search.
	 * @param tableName
	 * @param columnName
	 * @return list of child records which match table name and column name
	 */
	public AbstractRecord[] getChildRecords(String tableName, String columnName) {
		List list = getChildRecordList(tableName, columnName);
		AbstractRecord[] ea = new AbstractRecord[list.size()];
		list.toArray(ea);
		return ea;
	}
	
	public abstract List getChildRecordList(String tableName, String columnName);

	/**
	 * Gets the value of the field for a specific column name
	 * @return the long value contained in this field
	 */
	public long getLongValue(String columnName) {
		return getField(columnName).getLongValue();
	}

	/**
	 * Gets the value of the field for a specific column name
	 * @return the string value contained in this field
	 */
	public String getStringValue(String columnName) {
		return getField(columnName).getStringValue();
	}

	/**
	 * Gets the value of the field for a specific column name
	 * @return the value contained in this field
	 */
	public Object getValue(String columnName) {
		return getField(columnName).getValue();
	}
	
}
