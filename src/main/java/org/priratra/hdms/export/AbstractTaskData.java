package org.priratra.hdms.export;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.priratra.hdms.util.ClobUtil;
import org.priratra.util.HtmlEscaper;
import org.priratra.util.LogUtil;
import org.jdom.Element;

/**
 * One table node of the export configuration. Child nodes are built recursively from the nested
 * ChildEntities element, each one linked back to this node as its parent.
 */
public abstract class AbstractTaskData {

	private static Logger _log = LogUtil.getLogger("org.priratra.hdms.export.ExportTool");

	protected String _keyName;
	protected String _tableName;

	//parent data is the one whose childs is this
	protected String _parentKeyName = "";
	protected String[] _parentRefKeys;

	private ArrayList _childTablelist = new ArrayList();

	protected Connection _con;

	private boolean _includeEmpty = true;//true: null field can be exported, false, it should not be exported

	protected AbstractTaskData _parent = null;

	String[] _dispFields ;
	HashMap _DomainDispToRealFieldMap = new HashMap();//save field name and display name
	HashMap _RefDispToRealFieldMap = new HashMap();//save field name and display name

	protected	String	_sql = null;

	protected boolean _deletedRecord = false;

	public static final String	DEL_IND = "DEL_IND";
	public static final String	DEL_ATR_NAME = "deleted";

	protected AbstractTaskData()
	{
	}


	protected void init(Connection con, Element e, boolean includeEmpty,
						AbstractTaskData parentData)
	  throws SQLException
	{
		_parent = parentData;
	    _con = con;
	    _includeEmpty = includeEmpty;
	    processElement(e);
	}

	/**
	 * to get elements from the cfg file, thus build
	 * the fileds
	 * @param e the element hold the data
	 * @throws SQLException some errors occured
	 */
	private void processElement(Element e) throws SQLException
	{

		// parentKey and parentRefKey are read only for child tables. The root uses primaryKey
		// alone. A missing attribute is null, so trim() fails on it.
		if(_parent != null)
		{
			_parentKeyName = e.getAttributeValue("parentKey");
			_parentKeyName = _parentKeyName.trim();
			getParentRefKey(e);
		}
		_keyName = e.getAttributeValue("primaryKey");
		_keyName = _keyName.trim();

		_tableName = e.getAttributeValue("name");
		_tableName = _tableName.trim();

	    processEntity(e);

	    processChildEntities(e);
	}

	private void getParentRefKey(Element e)
	  throws SQLException
	{
		String key = e.getAttributeValue("parentRefKey");
		key = key.trim();

		// Both commas and spaces separate keys, so "A_ID, B_ID" gives {"A_ID", "B_ID"}. At least
		// one key is needed, because getFromWhereSql reads index 0.
		StringTokenizer st = new StringTokenizer(key, ", ");
		_parentRefKeys = new String[st.countTokens()];
		for (int i = 0; i < _parentRefKeys.length; i++) {
			_parentRefKeys[i] = st.nextToken();
		}
	}

	protected void processEntity(Element e) throws SQLException
	{

	    Element fields = e.getChild("Fields");

	    Iterator fit = fields.getChildren().iterator();
	    ArrayList fieldList = new ArrayList();

	    while (fit.hasNext()) {
		  Element field = (Element)fit.next();

		  String fieldName = field.getAttributeValue("name");

		  //this is a domain field
		  if (this.isDomain(field)) {

			 // Falls back to the raw column name when RefNames has no display name for it.
			 String dispName = RefNames.getDisplayName(_tableName, fieldName);
			 if (dispName == null) {
				 dispName = fieldName;
			 }

			 fieldList.add(dispName);
			 _DomainDispToRealFieldMap.put(dispName, fieldName);

		  }
		  //this is a ref field: display name is involved
		  else if (this.isRefField(field)) {

			 String refDispField = getRefDispFieldName(fieldName);

			 if (refDispField != null) {
				 fieldList.add(refDispField);
				 _RefDispToRealFieldMap.put(refDispField, fieldName);
			 } else {
			     fieldList.add(fieldName);
			 }
		  }
		  else
		  {
			 fieldList.add(fieldName);
		  }

		  // Runs for every field, whatever its kind, after its display entry has been added.
		  processField(field);

	    }

	    _dispFields = (String[])fieldList.toArray(new String[]{});
	}

	boolean isRefField(Element field) {

		if (field.getAttributeValue("refTable") == null) {
			return false;
		}
		else {
			return true;
		}
	}

	/**
	 * A child with ref keys {A, B} gives " FROM <view> WHERE A = ?  OR B = ? ". The root gives
	 * "... WHERE <primaryKey> = ? ". executeStatement binds one value to each placeholder, so the
	 * count must match _parentRefKeys.length.
	 */
	protected String getFromWhereSql() {

		StringBuffer sb = new StringBuffer();

		//FROM ...

		sb.append(" FROM ");
		sb.append(RefNames.getTableUVWName(this._tableName));

		//where....

		sb.append(" WHERE ");
		if(this._parent != null)
		{
			sb.append(this._parentRefKeys[0] + " = ? ");
			for (int j = 1; j < this._parentRefKeys.length; j++) {
				 sb.append(" OR " + _parentRefKeys[j] + " = ? ");
			}
		}
		else
		{
			sb.append(this._keyName + " = ? ");
		}

		return sb.toString();
	}

	boolean isDomain(Element field)
	{
		if (field.getAttributeValue("domainTable") != null) {
			return true;
		} else {
			return false;
		}
	}

	private String getRefDispFieldName(String fieldName)
	{
		return null;
	}

	protected void processField(Element field) throws SQLException {}


	private void processChildEntities(Element e) throws SQLException
	{
	   Element childEntities = e.getChild("ChildEntities");

	   if (childEntities == null) {
		 return;
	   }

	   Iterator cit = childEntities.getChildren().iterator();
	   while (cit.hasNext()) {

		  Element child = (Element)cit.next();
		  _childTablelist.add(createChild(_con,child, _includeEmpty));

	   }
	}

	protected abstract AbstractTaskData createChild(Connection con, Element childElement, boolean includeEmpty)
	  throws SQLException;

	protected abstract PreparedStatement createTopDataElementStmt() throws SQLException;

	protected abstract PreparedStatement getTopDataElementStmt();

	/**
	 * Returns null when no row matches the id. The result set is closed here, but the statement is
	 * kept for reuse and closed only in cleanUp.
	 */
	public Element getTopDataElement(long id) throws SQLException {

		ResultSet	rs = null;
		PreparedStatement stmt = getTopDataElementStmt();


		try {

			if(stmt == null)
			{
				stmt = createTopDataElementStmt();
			}

			stmt.clearParameters();
			stmt.setLong(1, id);//set parent id as sql param
			rs = stmt.executeQuery();
			if(rs == null)
			{
				return null;
			}
			if (!rs.next()) {
				return null;
			}

			return getRowElement(rs);

		}
		finally
		{
		if (rs != null) {
			rs.close();
	    }
	}


	}

	/**
	 * parentRs must be positioned on a parent row. Its key column is parsed as a long, and that
	 * same id is bound to every OR'ed placeholder. If parsing fails, id is still -1 in the
	 * message.
	 */
	private ResultSet	 executeStatement(ResultSet rs) throws SQLException
	{
		long	id = -1;
		PreparedStatement stmt = null; // try to get the one for this table
	    try {
			stmt = getTopDataElementStmt();
			if(stmt == null)
			{
				stmt = createTopDataElementStmt();
			}


			id = Long.parseLong(rs.getString(this._parent._keyName));
			stmt.clearParameters();
			for(int j = 1 ; j <= this._parentRefKeys.length ; j++)
			{
			   stmt.setLong(j, id);
			}

			ResultSet	result =  stmt.executeQuery();
			 return result;
	  	}catch(NumberFormatException e)
	 	{
			_log.log(Level.SEVERE, "key value "+id+" is not a number; rethrown as SQLException ", e );
			throw new SQLException("key value " + id + " is not a number");
		}
		catch(SQLException e)
		{
			String	msg  = e.getMessage() +" Error sql is: " + this._sql+ " Error id is: " + id;
			// ORA-00942 means a table or view does not exist. Returning null makes getTableElement
			// return null, so this table and all its children are left out.
			if(msg.indexOf("ORA-00942") >= 0)
			{
				//skip this sql execute
				//some of the export dlls are not exact the same as our standard dlls
				_log.log(Level.SEVERE, this._tableName + " and its child exporting ignored ", e );
				return null;
			}
			throw new SQLException(msg);

		}
  }

	 protected boolean isParentTableName(String tableName)
	{
		if(this._parent != null
		&& this._parent._tableName.equals(tableName))
		{
			return true;
		}
		else
		{
			return false;
		}
	}


	protected abstract boolean getShowInvalidCol(String tableName);
	/**
	 * build the data xml doc.
	 * @return Element
	 * @throws SQLException if an error occurs during statement execution
	*/
   protected Element getTableElement(ResultSet parentRs) throws SQLException
   {
	  ResultSet rs = null;
	  Element tableElem=null;
	  Element recordsElem=null;

	  try
	  {
		 rs = executeStatement(parentRs);
		 if(rs == null)
		 {
			return null;
		 }
		 // Record ids are 1-based and restart for each parent row.
		 int seq = 1;

		 while (rs.next()) {
			//first time need to be created
			if (tableElem == null) {

			   tableElem = new Element("Table");
			   tableElem.setAttribute("name", _tableName);

			   recordsElem = new Element("Records");
				 tableElem.addContent(recordsElem);

			}
			// On cancel the rows added so far are returned, not discarded.
			if(DbXmlWriter._cancel)
			{
			   return tableElem;
			}

			Element recordElem = this.getRowElement(rs);
			recordElem.setAttribute("id", (seq++) +"");
			recordsElem.addContent(recordElem);
		 }

		 return tableElem;
	  }
	  finally
	  {
		 if (rs != null) {
			rs.close();
		 }
	  }

   }

   /**
	* get data for all child tables of this table
	* @param rs ResultSet the current row of this table
	* @return Element the "ChildTables" element holding the child tables' elements,
	* or null if none of the child tables has data
	* @throws SQLException
	*/

   protected Element getChildElements(ResultSet rs) throws SQLException {

	  Element childElements = null;

	  for (Iterator cit = _childTablelist.iterator(); cit.hasNext(); ) {
		 AbstractTaskData child = (AbstractTaskData)cit.next();

		 //if no data for the child table: is ok
		 Element childElem = getChildElement(rs, child);
		 if (childElem != null) {
			if (childElements == null) {
			   childElements = new Element("ChildTables");
			}
		 childElements.addContent(childElem);
		 }
	  }

	  return childElements;
   }

   protected abstract Element getChildElement (ResultSet rs, Object child)
	   throws  SQLException;

   /**
	* get the element for one record of the result set in rs
	* @param rs ReulstSet result set the row contains field and child table
    *  for the table represented by this record
	* @return Element the element represent the record
	* @throws SQLException
	*/
   protected Element getRowElement(ResultSet rs)
	  throws SQLException {

	  Element recordElem = new Element("Record");

	  // Must run before the check below. _deletedRecord is per-instance state that every row
	  // overwrites, and a deleted row gets no child tables.
	  setDeletedInd(rs, recordElem);

	  Element dataElem = this.getFieldsElement(rs);
	  recordElem.addContent(dataElem);

	  if(!this._deletedRecord)
	  {
		  Element childElements = getChildElements(rs);
		  if (childElements != null) {
			 recordElem.addContent(childElements);
		  }
	  }

	  return recordElem;
   }

   private void setDeletedInd(ResultSet rs, Element recordElem)
	 throws SQLException {

	 // Every query must return a DEL_IND column. Any value other than "Y", in any case, counts as
	 // not deleted.
	 String delInd = rs.getString(DEL_IND);
	 if ( "Y".equalsIgnoreCase(delInd)) {
	   _deletedRecord = true;
	   recordElem.setAttribute(DEL_ATR_NAME, "Y");

	 }
	 else {
	   _deletedRecord = false;
	 }

   }

   protected Element getFieldsElement(ResultSet rs) throws SQLException
   {
	  ResultSetMetaData meta = rs.getMetaData();
	  Element fields = new Element("Fields");
	  Element fieldElem = null;

	  Object value = null;

	  for(int i = 1; i <= meta.getColumnCount(); i++)
	  {

		// A CLOB is recognised either by type name or by JDBC type code.
		if( "CLOB".equalsIgnoreCase(meta.getColumnTypeName(i)) ||
			 meta.getColumnType(i) == java.sql.Types.CLOB
		 )
		 {
		   fieldElem = getClob(meta, i, rs);
		 }
		 else
		 {
		   fieldElem = getRegular(meta, i, rs);
		 }

		 if(fieldElem!= null)
		 {fields.addContent(fieldElem);}
	  }

	  return fields;
   }

   /**
	* get the element representing one CLOB column of the current row of rs
	* @param meta ResultSetMetaData meta data of rs
	* @param i int column index
	* @param rs ResultSet the result set positioned on the current row
	* @return Element the element representing the column+value
	*/
   protected Element getClob(ResultSetMetaData meta, int i, ResultSet rs) throws SQLException {

	  String	data = ClobUtil.getStringResult(rs, i);
	  return getFieldElement(data, meta.getColumnName(i));
	}

   /**
    * A null value becomes an empty Field when _includeEmpty is true and is omitted otherwise.
    * Other values are HTML-escaped text.
    */
   protected Element getFieldElement(Object oData, String columnName)
	 throws SQLException {

	   String data="";

	   if(oData == null)
	   {
		  if(_includeEmpty == false)
		  {return null;}
	   }
	   else
	   {
		  data = HtmlEscaper.escape(oData.toString());
	   }

	  Element fieldElem = new Element("Field");
	  fieldElem.setAttribute("name", columnName);
	  fieldElem.addContent(data);

	  return fieldElem;
   }

   protected Element getRegular(ResultSetMetaData meta, int i, ResultSet rs) throws SQLException {

	  Object data = rs.getObject(i);

	  return getFieldElement(data, meta.getColumnName(i));
   }


   /**
    * Close errors are swallowed so that every child still gets cleaned up.
    */
   public void cleanUp() {
	  if (this.getTopDataElementStmt() != null) {
		 try {
			this.getTopDataElementStmt().close();
		 }
		 catch (SQLException ex) {
		 }
	  }

	  for(Iterator	iter = _childTablelist.iterator() ; iter.hasNext();)
	  {
		AbstractTaskData childData = (AbstractTaskData)iter.next();
		 if(childData != null)
		 {
			childData.cleanUp();
		 }
	  }

   }
}
