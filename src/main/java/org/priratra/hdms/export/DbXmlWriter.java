/*
 * Turns database rows into JDOM XML elements for an export, building on the row and field walk
 * inherited from AbstractTaskData and adding deletion columns, CLOB reading, and domain and
 * reference field handling. While writing a row's fields it appends the row's key, and any
 * positive reference key, as raw longs to key files named from DbToXml prefixes plus a table name.
 * Domain keys met in rows gather in the static AllDomainKeys map. findDomainParentKeys then
 * follows those domain tables' foreign keys level by level, and getDomainData emits each gathered
 * domain table as its own Table element. Static counters and maps are shared by all writers until
 * cleanStatic resets them, and createTopDataElementStmt must run before getTopDataElementStmt has
 * a statement to return.
 */
package org.priratra.hdms.export;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.priratra.hdms.util.ClobUtil;
import org.priratra.hdms.util.Debug;
import org.priratra.hdms.util.db.DbSchemaCache;
import org.priratra.hdms.util.db.DbUtils;
import org.priratra.hdms.util.db.ForeignKeyInfo;
import org.priratra.hdms.util.db.TableInfo;
import org.priratra.util.LogUtil;
import org.jdom.Element;

public class DbXmlWriter extends AbstractTaskData
{
	private static Logger _log = LogUtil.getLogger("org.priratra.hdms.export.ExportTool");
    /**
     * Total records this writer has exported;
     */
    int _recordWitten = 0;

	/**
	 * Total records been exported up to now (the time being reported);
	 */
	static int _totalRecord = 0;

    /**
     * Static flag shared by every writer; cleanStatic sets it back to false.
     */
    static boolean _cancel = false;

    /**
     * All domains this export task have written to XML
     */
    static TreeMap AllDomainKeys =new TreeMap();   //DOMAIN Name ==> HashSet of id(Long)

    /**
     * Field name --> Ref table name
     */
    private TreeMap _fielToRefTableMap = new TreeMap();

    /**
     * Field name --> domain table name
     * for generating xml, if having value, it is a domain field
     */
    private TreeMap _fielToDmainMap = new TreeMap();
    private boolean _exportKey = true;
    private TreeMap _debugRefMap = new TreeMap();

    /**
     * Names of CLOB columns, built from the first result set's metadata in getFieldsElement; it
     * stays null until then.
     */
    private HashSet _clobFields = null;

    /**
     * Built by createTopDataElementStmt and returned as is by getTopDataElementStmt.
     */
    private PreparedStatement _preparedStatement = null;


	/**
	 * Both deletion column names are appended to the select list and read back as Field elements
	 * for deleted records.
	 */
	public static final String DEL_USER = "DELETED_BY";
	public static final String DEL_DATE = "DELETION_DATE";

	protected DbXmlWriter()
	{
	}

	protected DbXmlWriter(Connection con, Element config, boolean isTopLevel, DbXmlWriter parent)  throws SQLException
	{
		this();
		init(con, config, isTopLevel, parent);
	}
    
    
    /**
     * Each column is written with a leading comma, so the select list must already hold at least
     * one column when this is called.
     */
    private final void addDeleteFields(StringBuffer sql)
    {
        sql.append(" , ");
        sql.append("DEL_IND");
        sql.append(" , ");
        sql.append(DEL_USER);
        sql.append(" , ");
        sql.append(DEL_DATE);
        
    }
    
	/**
	 * Besides the inherited per-field setup, records the field's domainTable and refTable
	 * attributes under its name attribute.
	 */
	protected void processField(Element config) throws SQLException
	{
		super.processField(config);
		getDomainInfo(config);
		getRefInfo(config);
	}


     /**
      * A field without a domainTable attribute stays out of the map, so later lookups for it give
      * null.
      */
     private final void getDomainInfo(final Element config) throws SQLException
    {
        final String domainTab = config.getAttributeValue("domainTable");
        if(domainTab == null)
        {
            return;
        }

        _fielToDmainMap.put(config.getAttributeValue("name"), domainTab);
    }


    /**
     * Records the referenced table of a field, if it has one
     */
    private final void getRefInfo(Element config) throws SQLException
    {
        String refTabName = config.getAttributeValue("refTable");
        if(refTabName == null)
        {
            return;
        }

        _fielToRefTableMap.put(config.getAttributeValue("name"), refTabName);
    }



	/**
	 * Each child configuration gets its own writer, with this writer as its parent.
	 */
	protected AbstractTaskData createChild(Connection con, Element config, boolean isTopLevel) throws SQLException
	{
		return new DbXmlWriter(con, config, isTopLevel, this);
	}


	/**
	 * The cast requires every child to come from createChild above.
	 */
	protected Element getChildElement(ResultSet rs, Object child) throws SQLException
	{
		return ((DbXmlWriter) child).getTableElement(rs);
	}

	/**
	 * id counts rows per writer, while _totalRecord counts across all writers: the third row this
	 * writer emits gets id 3 even if 50 rows were written before it by others.
	 */
	protected Element getRowElement(ResultSet rs) throws SQLException
	{
		Element rowElement = super.getRowElement(rs);
		_totalRecord++;
		_recordWitten++;
		rowElement.setAttribute("id", _recordWitten+"");

		return rowElement;
	}

    /**
     * A column matches if either its type name is CLOB (any case) or its JDBC type code is CLOB,
     * so it is enough for a driver to report one of the two. Names are stored as the metadata
     * reports them and later matched exactly against display field names.
     */
    protected void createClobFieldSet(ResultSetMetaData md) throws SQLException
    {
        _clobFields = new HashSet(2);
        for(int i=1; i<= md.getColumnCount(); i++)
        {
            if("CLOB".equalsIgnoreCase(md.getColumnTypeName(i)) ||(md.getColumnType(i) == Types.CLOB))
            {
                _clobFields.add(md.getColumnName(i));
            }
        }
    }


	/**
	 * Deletion fields come first, then each display field. Domain and reference fields are renamed
	 * to their real column and given srcId. Last, this row's key is appended to the exported-ids
	 * file of the table.
	 */
	protected Element getFieldsElement(ResultSet rs) throws SQLException
	{
        ResultSetMetaData md = rs.getMetaData();
         // Metadata is read only for the first row seen; later rows reuse the set.
         if(_clobFields == null)
        {
            createClobFieldSet(md);
        }

		Element element = new Element("Fields");
		addDeletedFields(rs, element);

		for (int i = 0; i < _dispFields.length; i++)
		{
			Element fullElement = getFieldElement(rs, _dispFields[i]);
			// A null element skips the field entirely, including the saving of its reference key.
			if (fullElement != null)
			{
                //is domain field?
                String domainField = (String)_DomainDispToRealFieldMap.get(_dispFields[i]);
                if(domainField != null)
                {
                    getDomainValue(fullElement, rs, domainField);
                }
                //is ref field
                String refField = (String)_RefDispToRealFieldMap.get(_dispFields[i]);
                if(refField != null)
                {
                    changeRefField(fullElement, rs, refField);
                }

				element.addContent(fullElement);
                String refTabName = (String) _fielToRefTableMap.get(_dispFields[i]);
                if(refTabName != null)
                {
                    long refKey = rs.getLong(_dispFields[i]);
                    // rs.getLong gives 0 for SQL NULL, so null and non-positive references are
                    // never saved.
                    if(refKey > 0)
                    {
                        saveKeyValue(refKey, DbToXml.autoIds+refTabName);
                    }
                }
			}
		}
		//save key value
        saveKeyValue(rs.getLong(_keyName), DbToXml.exportedIds + _tableName);
		return element;
	}


	/**
	 * Gets the field element for a field; CLOB columns are read as strings
	 */
	protected Element getFieldElement(ResultSet rs, String field)	throws SQLException
	{
		// _clobFields must already exist; getFieldsElement builds it before calling this.
		Object value = null;
        if(_clobFields.contains(field))
        {
            value = ClobUtil.getStringResult(rs, field);
        }
        else
        {
            value = rs.getObject(field);
        }

		return super.getFieldElement(value, field);
	}

	private final void addDeletedFields(final ResultSet rs, final Element element) throws SQLException
	{
		// The two deletion fields are written only when the inherited _deletedRecord flag is set,
		// matching the columns always selected by addDeleteFields.
		if (_deletedRecord)
		{
			addDeletedField(rs, element, DEL_USER);
			addDeletedField(rs, element, DEL_DATE);
		}
	}


	private final void addDeletedField(final ResultSet rs, final Element element, final String field) throws SQLException
	{
		final Element delField = new Element("Field");
		delField.setAttribute("name", field);
		delField.addContent(rs.getString(field));
		element.addContent(delField);
	}


	/**
	 * Saves the key value (exported/auto)
	 */
	private static void saveKeyValue(long keyValue, String fileName)
			throws SQLException
	{
		// Each call opens the file in append mode and writes one 8-byte big-endian long, so the
		// file is a flat run of keys and repeats are kept. IO errors are logged and swallowed, so
		// the export goes on without that key.
		DataOutputStream da = null;

		try
		{
			File file = new File(fileName);
			if (!file.exists())
			{
				file.createNewFile();
			}

			da = new DataOutputStream(new FileOutputStream(fileName, true));
			da.writeLong(keyValue);

		}
		catch (IOException ex)
		{
			_log.log(Level.SEVERE, "Error in save key value to file", ex);
		}
		finally
		{
			if (da != null)
			{
				try
				{
					// A failure while closing is ignored.
					da.close();
				}
				catch (Exception ex1)
				{
				}
			}
		}
	}

    /**
     * Changes/sets the referenced fields into a element
     */
    private void changeRefField(Element element, ResultSet rs, String refField) throws
            SQLException
    {
        // The element is renamed even when the key is below 1; only srcId is withheld, so a null
        // reference keeps the real name but has no srcId.
        element.setAttribute("name", refField);
        long refkey = rs.getLong(refField);

        if(refkey < 1 )
        {
            return;
        }
        element.setAttribute("srcId", refkey+"");
    }


    /**
     * Finds/sets the domain field into a element and adds the key to all the 
     * AllDomainKeys TreeMap
     */
    private void getDomainValue(final Element element, final ResultSet rs,
            final String domainField) throws
            SQLException
    {
        element.setAttribute("name", domainField);
        long domainKey = rs.getLong(domainField);
        // Looked up by the real column name, so that is the name the config field must carry for
        // the key to land under its domain table.
        String domainTabName = (String) _fielToDmainMap.get(domainField);
        if(domainKey > 0)
        {
            element.setAttribute("srcId", domainKey+"");
            setDomainValue(domainTabName, domainKey);
        }
    }
    
    /**
     * Sets the domain key value
     */
    private void setDomainValue(Object domainTableName, final long domainKey)
    {
        // Keys are grouped per domain table as Long values in a HashSet, so a key seen in many
        // rows is stored once.
        HashSet keys = (HashSet)AllDomainKeys.get(domainTableName);
        if(keys == null)
        {
            keys = new HashSet();
            AllDomainKeys.put(domainTableName, keys);
        }
        keys.add(new Long(domainKey));
    }


    /**
     * For each table in thisLevelDomains, reads every foreign-key column of the rows whose primary
     * key is among its gathered keys. Referenced ids not yet known become the next level, and the
     * method recurses until a level finds nothing new, so chains of domain-to-domain references
     * are followed to the end.
     */
    protected static void findDomainParentKeys(final TreeMap thisLevelDomains,
            final Connection con) throws SQLException
    {
        final Iterator it = thisLevelDomains.keySet().iterator();
        final DbSchemaCache dsc = DbSchemaCache.getInstance();
        final TreeMap nextLevelDomains = new TreeMap();
        // Id sets for referenced tables not yet in AllDomainKeys; they are merged into it once
        // this level is done.
        TreeMap previousDomainMap = new TreeMap();


        while(it.hasNext())
        {
            String tableName = (String)it.next();
            TableInfo ti = dsc.getTableInfo(tableName);
            ForeignKeyInfo[] fkRefs = ti.getForeignKeys();
            HashSet keys = (HashSet)thisLevelDomains.get(tableName);
            // Tables with no foreign keys or no gathered keys yield no query.
            if(fkRefs == null || fkRefs.length < 1 || keys.size() < 1)
            {
               continue;
            }

            for(int i=0; i<fkRefs.length; i++)
            {
                String colName = fkRefs[i].getColName();
				String refTable = fkRefs[i].getRefTabName();
                final StringBuffer sql = new StringBuffer();
                final String whereIn = ti.getPrimaryKeyColumnName() + " IN( ";
                sql.append("SELECT ");
                sql.append(colName)
                        .append(" FROM ");
                sql.append(tableName);
                sql.append(" WHERE ");
                sql.append(whereIn);


                int outCount = 0;
                final Iterator keyIt = keys.iterator();
                while(keyIt.hasNext())
                {
                    // After every 1000 keys the trailing ", " is cut, the list is closed and an
                    // "OR pk IN(" group is opened, keeping each IN list at 1000 items: 2500 keys
                    // give groups of 1000, 1000 and 500.
                    if (outCount > 999)//1000 limit for "IN" in data base
                    {
                        sql.delete(sql.length() - 2, sql.length());
                        sql.append(") OR ");
                        sql.append(whereIn);
                        Debug.println("DEBUG: sql so far= " + sql.toString());
                        outCount = 0;
                    }
                    final long pk = ((Long)keyIt.next()).longValue();
                    sql.append(pk);
                    sql.append(", ");
                    outCount ++;
                }
                // Removes only the comma of the final ", ", leaving a space before the closing
                // parenthesis.
                sql.delete(sql.length() - 2, sql.length() - 1);
                sql.append(")");//close "IN"
                Debug.println("\n SQL = " + sql);
                Statement st = null;
                ResultSet rs = null;
                try
                {
                    st = con.createStatement();
                    rs = st.executeQuery(sql.toString());
                    //get all the domain keys for the set query
                    HashSet idSet = (HashSet)AllDomainKeys.get(refTable);
                    if(idSet == null)
                        idSet = (HashSet)previousDomainMap.get(refTable);
                    if(idSet == null)
                        idSet = new HashSet();
                    // Several foreign keys pointing at the same table in one level add to one
                    // shared next-level set.
                    HashSet diffSet = (HashSet)nextLevelDomains.get(refTable);
                    if(diffSet == null)
                        diffSet = new HashSet();
                    while(rs.next())
                    {
                        long id = rs.getLong(1);
                        // add returns true only for ids not seen before, so only new positive ids
                        // go on to the next level.
                        if(id > 0 && idSet.add(new Long(id)))
                        {
                            diffSet.add(new Long(id));
                        }
                    }
                    if(diffSet.size() > 0)
                    {
                        nextLevelDomains.put(refTable, diffSet);
                    }
                    //regards some domain as one level domain, if it is not
                    //referenced by domain tables
                    if(AllDomainKeys.get(refTable) == null && idSet.size() > 0)
                    {
                       previousDomainMap.put(refTable, idSet);
                    }
                }
                finally
                {
                    DbUtils.close(st, rs);
                }
            }
        }

        if(previousDomainMap.size() > 0)
            AllDomainKeys.putAll(previousDomainMap);
        // Recursion stops when a level produces no new ids.
        if(nextLevelDomains.size() > 0)
            findDomainParentKeys(nextLevelDomains, con);
    }


      /**
       * Looks up each gathered key of the table one at a time with a single reused prepared
       * statement. Found rows become Record elements under Table/Records, and the result is null
       * when no key matched a row. AllDomainKeys is expected to hold a key set for domainTable.
       */
      public static Element getDomainData(final String domainTable, final Connection con)
                throws SQLException
    {

        final DbSchemaCache dsc = DbSchemaCache.getInstance();
        final String pk = dsc.getTableInfo(domainTable).getPrimaryKeyColumnName();
        final String sql = "SELECT * FROM " + domainTable +
                " WHERE " + pk + " = ?";
        PreparedStatement ps = null;
        Element root = null;
        Element recElement = null;
        ResultSet rs = null;
        int recId = 0;

        try
        {
            ps = con.prepareStatement(sql);
            final Iterator it = ((HashSet)AllDomainKeys.get(domainTable)).iterator();

            long key = -1;
            while(it.hasNext())
            {
                key = ((Long)it.next()).longValue();
                ps.clearParameters();
                ps.setLong(1, key);
                rs = ps.executeQuery();
                if(rs.next())
                {
                    if(root == null)
                    {
                        recElement = new Element("Records");
                        root = new Element("Table");
                        root.setAttribute("name", domainTable);
                        root.addContent(recElement);
                    }

                    _totalRecord ++;
                    // Records are numbered from 1 within this table, apart from the global
                    // _totalRecord.
                    recId ++;
                    recElement.addContent(getDomainRow(rs, recId));
                }
                else
                {
					//should never come here
                    System.err.println(domainTable +" has no record for id: " + key);
                }
            }//while

            return root;
        }
        finally
        {
            DbUtils.close(ps, rs);
        }
    }


    /**
     * Gets all the domain data
     */
    private static Element getDomainRow(ResultSet rs, int recordId) throws
            SQLException
    {
        // Every column becomes a Field named from the metadata, with SQL NULL written as empty
        // text.
        final Element recElement = new Element("Record");
         recElement.setAttribute("id", recordId+"");
        final Element fieldsElement = new Element("Fields");
        recElement.addContent(fieldsElement);
        final ResultSetMetaData md = rs.getMetaData();
        for(int i=1; i<= md.getColumnCount(); i++)
        {
            final Element field  = new Element("Field");
            field.setAttribute("name", md.getColumnName(i));
            field.setText(rs.getString(i) == null? "" : rs.getString(i));
            fieldsElement.addContent(field);
        }//for


        return recElement;
    }


	/**
	 * Always false for this writer, whatever the argument.
	 */
	protected boolean getShowInvalidCol(String invalid)
	{
		return false;
	}

	/**
	 * Rebinds the single key parameter and runs the query; the caller must close the returned
	 * result set.
	 */
	private final ResultSet getResultForValue(long keyValue, final PreparedStatement ps)
			 throws SQLException
	{
		ps.clearParameters();
	    ps.setLong(1, keyValue);
		ResultSet rs = ps.executeQuery();
		return rs;
	}

    /**
     * AllDomainKeys, _cancel and _totalRecord are static, so without this reset they carry over
     * into the next export run.
     */
    public static void cleanStatic()
    {
        AllDomainKeys = new TreeMap();
        _cancel = false;
        _totalRecord = 0;
    }

    public void cleanUp()
    {
        _fielToRefTableMap = null;
        _fielToDmainMap = null;
		super.cleanUp();
    }

    /**
     * The select list is built in this order: display fields, the real domain columns, the real
     * reference columns, then the deletion columns. After it comes the inherited FROM/WHERE
     * clause, and writers with a parent also append DbToXml.exportDelSql.
     */
    protected PreparedStatement createTopDataElementStmt()  throws SQLException
    {
        final StringBuffer buf = new StringBuffer();
        buf.append("SELECT ");
        for(int i=0; i< _dispFields.length; i++)
        {
            if(i != 0)
            {
                buf.append(" , ");
            }
            buf.append(_dispFields[i]);
        }
        // "SELECT " is 7 characters, so this fires when the field list is under 3 characters, for
        // example empty; it only logs, and the statement is still built.
        if(buf.length() < 10)
        {
			_log.log(Level.SEVERE, _tableName+" has no fields");
        }
        //appends the domain and refField
        Iterator it = _DomainDispToRealFieldMap.values().iterator();
        while(it.hasNext())
        {
            buf.append(" , ");
            buf.append((String)it.next());
        }
        it = _RefDispToRealFieldMap.values().iterator();
        while(it.hasNext())
        {
            buf.append(" , ");
            buf.append((String)it.next());
        }

        //add deleted fields
        addDeleteFields(buf);

        buf.append(getFromWhereSql());
        if(_parent != null)
        {
            buf.append(DbToXml.exportDelSql);
        }
        _sql = buf.toString();
        // The SQL stays in _sql, and the statement is kept so getTopDataElementStmt returns this
        // same object.
        _preparedStatement = _con.prepareStatement(_sql);
        return _preparedStatement;
    }

    protected PreparedStatement getTopDataElementStmt()
    {
        return _preparedStatement;
    }
}
