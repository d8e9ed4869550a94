package org.priratra.hdms.util.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.priratra.hdms.util.Debug;
import org.priratra.util.LogUtil;

/**
 * Wrapper for information about a table/view/BMT defined in the Oracle DB.
 *
 */
public class TableInfo extends DbUtils implements SqlQueries {
   private static Logger _log = LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool");

   private int _colCnt = 0;
   private ColInfo[] _cols;
   private String _name;
   private String _seqUidName = null;
   private String _ouUidName = null;
   private TableInfo[] _parents = null;
   private TableInfo[] _children = null;
   private String _pkName = null;
   private boolean _isDomain = false;
   private String _displayField = null;
   private ForeignKeyInfo[] _fks = null;
   private IndexInfo[] _uniqueIndexes = null;
   private String _fkDisp = "";


   /**
    * Builds column metadata from the JDBC catalog for the connector's schema. A missing table
    * raises NoSuchTableException. Any other failure is wrapped in a RuntimeException that carries
    * the cause.
    */
   public TableInfo(DbSchemaCache dbsc, String table) throws Exception {
      super(dbsc);
      _name = table;

      Connection conn = null;
      ResultSet rs = null;
	  
      try {
         conn = getConnection();

         // Oracle keeps unquoted identifiers in upper case, so the schema is upper-cased. The
         // table name is passed as given, so it must already match the catalog's case.
         String schema = _dbConnector.getSchema().toUpperCase();
         rs = conn.getMetaData().getColumns(null, schema, table, "%");

         if (!rs.next())  {
            // No object with the specified name was found
            throw new NoSuchTableException(table);
         }


         ArrayList colList = new ArrayList();
         do {
            ColInfo info = new ColInfo(this);
            info.name = rs.getString("COLUMN_NAME");
            info.type = rs.getInt("DATA_TYPE");
            info.typeName = rs.getString("TYPE_NAME");
            info.nullable = (rs.getInt("NULLABLE") == 1);
            colList.add(info);
            // An exact match on the table's own name wins. For example, table ORDERS takes
            // ORDERS_SEQ_UID and ORDERS_OU_UID even if other *_SEQ_UID columns come earlier.
            if (info.name.equals(_name + "_SEQ_UID"))
				_seqUidName = info.name;
            if (info.name.equals(_name + "_OU_UID"))
				_ouUidName = info.name;
         } while (rs.next());

         _colCnt = colList.size();
         _cols = new ColInfo[_colCnt];
         colList.toArray(_cols);

         // Fallback: takes the first column whose name ends in _SEQ_UID, in catalog order, when no
         // column is named after the table.
         if (_seqUidName == null) {
			for (int i = 0; i < _colCnt; i++) {
				if (_cols[i].name.endsWith("_SEQ_UID")) {
					_seqUidName = _cols[i].name;
					break;
				}
			}
		 }

		 if (_ouUidName == null) {
			for (int i = 0; i < _colCnt; i++) {
				if (_cols[i].name.endsWith("_OU_UID")) {
					_ouUidName = _cols[i].name;
					break;
				}
			}
         }

		 // Both lookups log SQL errors instead of throwing. On failure _pkName stays null and
		 // _isDomain stays false.
		 initPrimaryKeyName();
         initDisplayName();

      } catch (NoSuchTableException e) {
         // Rethrown unchanged so callers can tell a missing table apart from other failures. The
         // generic catch below would otherwise wrap it.
         throw e;    // Allow this to pass straight on through

      } catch (Exception e) {
         throw new RuntimeException(
            "Unexpected error while creating a TableInfo object for table "
            + _name + "\n" +  e, e);

      } finally {
         close(rs);					  
         releaseConnection(conn);
      }
   }

   /*
    * If this table is a <b>domain table</b> then it must be recorded in the
    * "DOMAIN_TABLES" table and have a
    * single "displayable field" that can be used to describe the table's
    * records in a short descriptive string.  It is the responsibility of
    * this method to determine whether this table is indeed a domain table,
    * and to populate the associated properties.
    */
   private void initDisplayName()  {
      // Any matching row in domain_tables marks this as a domain table. display_field may still
      // come back null.
      Connection conn = getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;

      try {
         stmt = conn.prepareStatement("SELECT display_field FROM domain_tables WHERE table_name = ?");
         stmt.setString(1, _name);
         rs = stmt.executeQuery();

		 if (rs.next()) {
            _isDomain = true;
			_displayField = rs.getString(1);
		 }
 
      } catch (SQLException e) {
         _log.log(Level.WARNING, e.getMessage() + " exception caught but not handled. sql = " + "SELECT display_field FROM domain_tables WHERE table_name = ?" + "; tablename = " + _name, e);
		 return;
      } finally {
         close(rs);
         close(stmt);
      }
   }
   private void initPrimaryKeyName()  {
      Connection conn = getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
	  
      try {
         // Asks the database function getpk for the key column. _pkName stays null when no row
         // comes back.
         stmt = conn.prepareStatement("SELECT getpk(?) FROM dual");
         stmt.setString(1, _name);
         rs = stmt.executeQuery();

		 if (rs.next()) {
			_pkName = rs.getString(1);
		 }
      } catch (SQLException e) {
         _log.log(Level.WARNING, e.getMessage() + " exception caught but not handled. sql = " + "SELECT getpk(?) FROM dual" + "; tablename = " + _name, e);
		 return;
      } finally {
         close(rs);
         close(stmt);
      }
   }

   public String getName() {
      return _name;
   }

   public ColInfo findColumn(String names) {
		for (int i = 0; i < _cols.length; i++) {
			// Case-insensitive, and the first match wins. Returns null when the column is absent.
			if (names.equalsIgnoreCase(_cols[i].name)) {
				return _cols[i];
			}
		}
        return null;
   }

   public String[] getColumnNames() {
      String[] names = new String[_colCnt];
      for (int i = 0; i < _colCnt; i++) {
         names[i] = _cols[i].name;
      }
      return names;
   }
   public ColInfo[] getColumns() {
	  // Returns the internal array itself, so changes made by a caller are seen by every user of
	  // this TableInfo.
	  return _cols;
   }
   /**
    * Returns a ColInfo object associated for the column specified.
    *
    * @param name    The name of the column who's ColInfo object is required
    * @return        The ColInfo object associated with the column specified
    */
   public ColInfo getColInfo(String name) {
       return findColumn(name);
   }

   /**
    * Returns the JDBC "int" type code for the column specified
    *
    * @param name    The name of the column who's code is required
    */
   public int getColumnType(String name) {
      ColInfo col = findColumn(name);
      if (col == null) {
         // -1 stands for an unknown column, because a JDBC type code cannot be signalled as null.
         return -1;
      }
      return col.type;
   }

   public String getColumnTypeName(String name) {
      ColInfo col = findColumn(name);
      if (col == null) {
         return null;
      }

      return col.typeName;
   }

   public boolean isColumnNullable(String name) {

      ColInfo col = findColumn(name);
      if (col == null) {
         // Unlike the type getters, an unknown column here throws instead of returning a marker
         // value.
         throw new IllegalArgumentException(
            "No such column found: " + name + " in table " + _name);
      }
      return col.nullable;
         
      
   }

   public String getOuUidColumnName()  { return _ouUidName;  }
   public String getSeqUidColumnName() { return _seqUidName; }
   public String getPrimaryKeyColumnName() { return _pkName; }
   public String getDisplayField() { return _displayField; }
   public boolean isDomain() { return _isDomain; }

   /**
    * An Oracle view has no indicator as to what child tables contain records
    * pertaining to the same logical object as the records considered to be
    * the primary records of a view.  Therefore "grain ownership" is implied
    * , rather than specified.  One can judge implied grain ownership by inferring
    * the ownership of a table = upon the 'parent' of that table - the table which
    * contains a foreign key reference to the child table, and which opposite field
    * is also the primary key of the parent table.
    *
    * @return The name of the table believed to be the grain owner of this table
    */
   public String getPrimaryKeyOwner() {
      String grainOwner = null;
      ForeignKeyInfo[] fkArray = getNonDomainForeignKeys();
      String fkOwner; // name of parent table
      String fkField;

      // Looks for a non-domain foreign key whose local column is this table's primary key. Such a
      // row shares its key with the parent's row. No key matches when _pkName is null.
      for (int i = 0; fkArray != null && i < fkArray.length; i++) {
         fkOwner = fkArray[i].rTableName;
         fkField = fkArray[i].colName;

		 if (_pkName != null && _pkName.equals(fkField)) {
			grainOwner = fkOwner;
			break;
		 }
      }
      // Climbs the chain of such keys to the top. For example, if A's key references B and B's key
      // references C, the owner is C.
      if (grainOwner != null) {
		 // The table "this" is dependent upon has the same pk name => transitive ownership possible
		 TableInfo parent = getTableInfo(grainOwner);
		 String transitiveOwner = parent.getPrimaryKeyOwner();
		 if (transitiveOwner != null)
			grainOwner = transitiveOwner;  // transitive ownership, so set real grain owner
      }
      return grainOwner;
   }

   /**
    * Gets all the child tables for this the table associated with this object
    * <br/><br/>
    * RULE: The table holding the foreign key is the "child" of the associated
    * table holding the primary key constraint
    */
   public synchronized TableInfo[] getChildTables() {
      // Computed once and cached. synchronized ensures that concurrent first calls run the query
      // only once.
      if (_children == null)  {
         _children = getRelatedTables('C');
      }
      return _children;
   }

   /**
    * Gets all the parent tables for this the table associated with this object
    * <br/><br/>
    * RULE: The table holding the foreign key is the "child" of the associated
    * table holding the primary key constraint
    */
   public synchronized TableInfo[] getParentTables() {
      if (_parents == null)  {
         _parents = getRelatedTables('P');
      }
      return _parents;
   }

   /**
    * Gets the child ('C') or parent ('P') tables of this table.
    * <br/><br/>
    * RULE: The table holding the foreign key is the "child" of the associated
    * table holding the primary key constraint
    */
   public TableInfo[] getRelatedTables(char relationship)  {
      String sql = null;
      switch(relationship) {
      // 'C' returns tables whose foreign keys reference a constraint on this table. 'P' returns
      // tables whose constraints this table's foreign keys reference.
      case 'C':  sql = "SELECT DISTINCT a.table_name FROM user_constraints a, user_constraints r WHERE a.constraint_type = 'R' AND a.r_constraint_name = r.constraint_name AND r.table_name = ?";  break;
      case 'P':  sql = "SELECT DISTINCT r.table_name FROM user_constraints a, user_constraints r WHERE a.constraint_type = 'R' AND a.r_constraint_name = r.constraint_name AND a.table_name = ?"; break;
      default:
		    throw new IllegalArgumentException(
				 "Illegal type code passed to getRelatedTables.  Must be 'P' or 'C'.");
      }

	  TableInfo[] tables = null;
      ArrayList list = new ArrayList(20);
      Connection conn = null;
      PreparedStatement stmt = null;
      ResultSet rs = null;

      try {
         conn = getConnection();
         stmt = conn.prepareStatement(sql);
         stmt.setString(1, _name);

         rs = stmt.executeQuery();
         while (rs.next()) {
            list.add(rs.getString(1));
		 }
		 tables = new TableInfo[list.size()];
		 for (int i = 0; i < tables.length; i++) {
			tables[i] = getTableInfo((String) list.get(i));
		 }
		 return tables;

      } catch (Exception e) {
         // Every failure, including an unknown related table, becomes a RuntimeException that
         // carries only the original message, not the cause.
         throw new RuntimeException(
            "Unable to retrieve " + 
            ((relationship == 'P')? "parent" : "child") + 
            " tables for table " + _name +
            ". The system reported the following exception: " + e.getMessage());
      } finally {
         close(rs);
         close(stmt);
         releaseConnection(conn);
      }
   }

   /**
    * Return information about all columns of this table that are foreign keys
    * into other tables.  Column names should be compared case-insensitively.
    */
   public synchronized ForeignKeyInfo[] getForeignKeys() {
      // The array is cached once loaded. If loading fails, _fks stays null and null is returned,
      // so the next call queries again.
      if (_fks != null)  return _fks;
      
      ArrayList list = new ArrayList(20);
      Connection conn = null;
      PreparedStatement stmt = null;
      ResultSet rs = null;

      try {
         conn = getConnection();
         stmt = conn.prepareStatement("SELECT DISTINCT r.table_name, a.constraint_name, a.r_constraint_name FROM user_constraints a, user_constraints r WHERE a.constraint_type = 'R' AND a.r_constraint_name = r.constraint_name AND a.table_name = ?");
         stmt.setString(1, _name);

         rs = stmt.executeQuery();
         while (rs.next()) {
			String remoteTabName = rs.getString(1);
			String localConstraintName  = rs.getString(2);
			String remoteconstraintName = rs.getString(3);
			// One entry per foreign-key constraint. DISTINCT drops the duplicate rows that the
			// self-join can produce.
			list.add(new ForeignKeyInfo(this, remoteTabName, localConstraintName, remoteconstraintName));
		 }
		 _fks = new ForeignKeyInfo[list.size()];
		 list.toArray(_fks);

      } catch (Exception e) {
         _log.log(Level.WARNING, e.getMessage() + " exception caught but not handled. sql = " + "SELECT DISTINCT r.table_name, a.constraint_name, a.r_constraint_name FROM user_constraints a, user_constraints r WHERE a.constraint_type = 'R' AND a.r_constraint_name = r.constraint_name AND a.table_name = ?", e);
      } finally {
         close(rs);
         close(stmt);
         releaseConnection(conn);
      }

      return _fks;
   }

   public ForeignKeyInfo[] getNonDomainForeignKeys()
	   {
	   ForeignKeyInfo[] allFks = getForeignKeys();
	   ArrayList list = new ArrayList(allFks == null ? 0 : allFks.length);
	   ForeignKeyInfo fk;
	   for (int i = 0; allFks != null && i < allFks.length; i++) {
		  fk = allFks[i];
		  if (getTableInfo(fk.rTableName).isDomain() == false)
			  list.add(fk);
	   }
	   ForeignKeyInfo[] result = new ForeignKeyInfo[list.size()];
	   list.toArray(result);
	   return result;
	}

    /**
	 * Returns a list of non-domain foreign keys for which there are NOT NULL columns.
	 *
     * <p/>
     * A parent, to me, implies a non-nullable field.  In other words, a table
     * that can't exist (or be inserted into) without having a mandatory link
     * to another table.
     * <br/><br/>
     */
	public ForeignKeyInfo[] getParentForeignKeys() {

		ForeignKeyInfo[] allFks = getForeignKeys();  // avoids multiple physical catalog scans
	    ArrayList list = new ArrayList(allFks == null ? 0 : allFks.length);
	    ForeignKeyInfo fk;
		ColInfo col;
		for (int i = 0; allFks != null && i < allFks.length; i++) {
			fk = allFks[i];
			col = findColumn(fk.colName);
			// A parent key needs a NOT NULL local column and a non-domain target. fk.colName must
			// match a column of this table, because col is used without a null check.
			if (col.nullable == false &&
			    getTableInfo(fk.rTableName).isDomain() == false) {
				list.add(fk);
			}
	    }
		ForeignKeyInfo[] parentFks = new ForeignKeyInfo[list.size()];
		list.toArray(parentFks);
		return parentFks;
  	}

    public ForeignKeyInfo getForeignKeyInfo(String colName)
	{
		// Relies on getForeignKeys having filled _fks, which loops over it below.
		getForeignKeys();	// only runs if _fks is null
	    for (int i = 0; _fks != null && i < _fks.length; i++)
			if (_fks[i].colName.equalsIgnoreCase(colName))
				return _fks[i];
	    return null;
    }

   public IndexInfo[] getUniqueIndexes() {
      if (_uniqueIndexes != null)
		  return _uniqueIndexes;

      ArrayList list = new ArrayList(20);
      Connection conn = null;
      PreparedStatement stmt = null;
      PreparedStatement stmt2 = null;
      ResultSet rs = null;
      ResultSet rs2 = null;

      try {
         conn = getConnection();
		 stmt = conn.prepareStatement("SELECT index_name FROM user_indexes WHERE table_name = ? AND uniqueness = 'UNIQUE'");
         stmt.setString(1, _name);	// specify table name
         rs = stmt.executeQuery();
         while (rs.next()) {
			 String indexName = rs.getString(1);
			 // A new statement is prepared for each unique index and closed at the end of that
			 // pass. Columns come in index position order, so multi-column keys keep their order.
			 stmt2 = conn.prepareStatement("SELECT column_name FROM user_ind_columns WHERE index_name = ? ORDER BY column_position");
			 stmt2.setString(1, indexName); // specify index name
			 rs2 = stmt2.executeQuery();

			 ArrayList colList = new ArrayList(10);
 			 while (rs2.next()) {
				String colName = rs2.getString(1);
				colList.add(colName);
			 }
			 if (colList.size() > 0) {  // always the case otherwise index wouldn't exist
				String[] colNames = new String[colList.size()];
				colList.toArray(colNames);
				list.add(new IndexInfo(this, indexName, colNames));
			 }
			 close(rs2);
			 close(stmt2);
		 }
		 _uniqueIndexes = new IndexInfo[list.size()];
		 list.toArray(_uniqueIndexes);

      } catch (Exception e) {
         _log.log(Level.WARNING, e.getMessage() + " exception caught but not handled. sql = " + "SELECT column_name FROM user_ind_columns WHERE index_name = ? ORDER BY column_position", e);
      } finally {
         close(rs2);
         close(stmt2);
         close(rs);
         close(stmt);
         releaseConnection(conn);
      }

      return _uniqueIndexes;
   }

	/**
	 * <p/>
	 * Given a column name in this table, returns "less informative" display
	 * name for that column.  The default implementation, given a column name
	 * like <tt>D_NCBI_SEQ_ID</tt> will return <tt>NCBI_SEQ</tt>.
	 * <p/>
	 * @param colName A column in this table
	 * @return "Display" name to use instead of supplied column name
	 */
   public String makeDispName(String colName) {
	  // Example: d_ncbi_seq_id becomes D_NCBI_SEQ_ID, then NCBI_SEQ_ID, then NCBI_SEQ. If NCBI_SEQ
	  // is already a column, it becomes NCBI_SEQ_DISP. The base is first cut to 25 characters, so
	  // the result is at most 30.
	  String dispName = colName.toUpperCase();
      if (dispName.startsWith("D_"))
		 dispName = dispName.substring(2);
	  if (dispName.endsWith("_ID"))
		  dispName = dispName.substring(0, dispName.length() - 3);
	  if (Arrays.asList(getColumnNames()).contains(dispName)) {
		  // name conflict exists
		 if (dispName.length() > 25)
			 dispName = dispName.substring(0, 25);
		 dispName = dispName + "_DISP";
	  }
	  return dispName;
	}

	public String getViewName() {
		// Names of 27 or more characters are cut to 26, so the view name is at most 26 + 4 = 30
		// characters. Two tables sharing their first 26 characters map to the same view name.
		String viewName =
			(_name.length() < 27) ? _name : _name.substring(0, 26);
		viewName += "_DVW";
		return viewName;
	}

	public void createView() {
		createView(false);	// don't re-create if it already exists
	}

	public void createView(boolean replace) {
		String stmt;
		char viewStatus;
		String tempString = getViewName();
		stmt =
			"SELECT status FROM user_objects WHERE object_name = '"
				+ tempString
				+ "' AND object_type = 'VIEW'";
		tempString = null;
					  
		Connection conn = null;
		Statement statement = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			statement = conn.createStatement();

			// viewStatus refers to a string in DB representing the status of the view.
			// this is used to determine if view exists or if it is invalid
			rs = statement.executeQuery(stmt);
			// No row means the view is absent ('N'). INVALID maps to 'I', and any other status
			// maps to 'V'.
			if (!rs.next()) {
				viewStatus = 'N';
			} else {
				// There are only two options: valid|invalid
				if ("INVALID".equals(rs.getString(1))) {
					viewStatus = 'I';
				} else {
					viewStatus = 'V';
				}
			}
			close(rs);
			// An invalid view is always dropped. An existing view is also dropped when replace is
			// true.
			if (viewStatus == 'I' || (replace && viewStatus != 'N')) {
				tempString = "DROP VIEW " + getViewName();
                statement.execute(tempString);
				tempString = null;
			}

			// A view is created when it is absent or invalid, or when replace is requested. A
			// valid view without replace is left untouched.
			if (viewStatus != 'V' || replace) {	

				// Loads the foreign keys first, because the select list reads each column's
				// fkInfo.
				getForeignKeys();

				StringBuffer str = new StringBuffer();
				String colList = createDVWSelectList();

				str.append("CREATE VIEW " + getViewName() + " AS (SELECT ");
				str.append(colList);
				str.append(" FROM ").append(_name).append(")");

				// create view
				System.out.println("DEBUG: createView(): " + str.toString());
				statement.execute(str.toString());
			}
		} catch (SQLException e) {
         	_log.log(Level.WARNING, e.getMessage() + " exception caught but not handled. sql = " + stmt, e);
			return;
      	} finally {
         	close(rs);
         	close(statement);
         	releaseConnection(conn);			
      	}
    }

	public String createDVWSelectList() {
		String tempString = null;
      	StringBuffer str = new StringBuffer();
	  	getForeignKeys();	// only runs on 1st call

		// Each column appears under its own name. A foreign key pointing at the referenced table's
		// primary key also adds a lookup column, for example "D_NCBI_SEQ_ID, FKLOOKUP('X',
		// D_NCBI_SEQ_ID) AS NCBI_SEQ". DLOOKUP is used when the target has a display field.
		for (int j = 0; j < _colCnt; j++) {
			ForeignKeyInfo fk = _cols[j].fkInfo;

			if (j > 0)
			  str.append(',');
			str.append(' ');
			// Workaround hard-coded for the EO and EO_SOURCE_FEATURE tables.
			if (fk != null && (_name.equalsIgnoreCase("EO") ||
				  _name.equalsIgnoreCase("EO_SOURCE_FEATURE"))) {
			  // In EO and EO_SOURCE_FEATURE, a matching shape column is replaced entirely by the
			  // work-around expression. When null is returned, the column falls through to regular
			  // processing.
			  tempString = bioticsWorkAround(_cols[j].name, fk);
			  if (tempString != null) {
				 str.append(tempString);
				 continue;	// cancel regular processing
			  }
			}

			str.append(_cols[j].name);

			if (fk != null) {
				String refTabName = fk.getRefTabName();
				TableInfo tInfo = getTableInfo(refTabName);
				// Case-sensitive. Foreign keys that reference a non-key column get no lookup
				// column.
				if (fk.getRefColName().equals(tInfo.getPrimaryKeyColumnName())) {
					tempString = makeDispName(fk.colName);
					if (tInfo.getDisplayField() != null) {
						str.append(
							", DLOOKUP('"
								+ refTabName
								+ "', "
								+ fk.colName
								+ ") AS "
								+ tempString);
					} else {
						str.append(
							", FKLOOKUP('"
								+ refTabName
								+ "', "
								+ fk.colName
								+ ") AS "
								+ tempString);
					}
				}
			}
		}
		return str.toString();
	}


	/**
	 * This work-around converts the given 2 tables (EO and EO_SOURCE_FEATURE)
	 * such that their shape/geometry fields can be used as the sort of foreign key
	 * that direct mapping to dx_center_line expects.
	 */
	private String bioticsWorkAround(String colName, ForeignKeyInfo fk) {
		TableInfo rInfo = getTableInfo(fk.getRefTabName());	// remote table
		String expr = null;
	
		// Only these three table/column pairs are rewritten, and names are compared ignoring case.
		// Every other pair returns null.
		if (("EO".equalsIgnoreCase(_name) && "PRINCIPAL_EO_SHAPE_ID".equalsIgnoreCase(colName)) ||
		    ("EO_SOURCE_FEATURE".equalsIgnoreCase(_name) && 
		     ("EO_SHAPE_ID".equalsIgnoreCase(colName) ||
			  "SOURCE_FEATURE_SHAPE_ID".equalsIgnoreCase(colName)) ))
		{
			expr =
			   "DX_Biotic_work_around('" + 
			   rInfo.getName()  + "', '" +
			   rInfo.getPrimaryKeyColumnName() + "', '" +
			   fk.getRefColName() + "', " + colName + ") AS " + colName;
			Debug.println("bioticsWorkAround is " + expr);
		}
			
		return expr;
	}

	/**
	 * All related-table lookups go through the shared schema cache.
	 */
	private TableInfo getTableInfo(String tableName) {
		return _dbsc.getTableInfo(tableName);
	}

	public boolean hasColumn(String colName)
		{ return getColInfo(colName) != null; }


   public static void main(String[] args) {
      DbSchemaCache dbsc = DbSchemaCache.getInstance("b4dxcentral");
      TableInfo tInfo;
      tInfo = dbsc.getTableInfo("ELEMENT_GLOBAL");
      tInfo = dbsc.getTableInfo("BOGUS TABLE");
      Debug.println("Done");
   }
}
