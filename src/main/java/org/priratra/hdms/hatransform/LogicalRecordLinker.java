/*
 * Links the holding area's Custom import_detail rows for one logical entity to their child rows by
 * following that entity's logical schema tree. The constructor counts the project's Custom rows
 * for the entity. When there are any, it also collects the Custom table names that the schema
 * cache knows, opens the main row query, and loads the entity's schema root element. Each next()
 * reads one row and descends recursively through the schema's child entity nodes. For each child
 * row whose parent-key column holds the parent's incoming id, it sets IMPORT_DETAIL_PARENT_ID to
 * the parent's detail id. Callers use getCount and hasNext to drive next(), then call cleanup to
 * close the open statement and result set.
 */
package org.priratra.hdms.hatransform;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.priratra.hdms.holdingarea.Project;
import org.priratra.hdms.util.Debug;
import org.priratra.hdms.util.LogicalSchemaUtil;
import org.priratra.hdms.util.db.DbConnector;
import org.priratra.hdms.util.db.DbSchemaCache;
import org.priratra.hdms.util.db.DbUtils;
import org.priratra.hdms.util.db.TableInfo;
import org.priratra.util.progress.ProgressEvent;
import org.priratra.util.progress.ProgressIterator;
import org.priratra.util.progress.Task;
import org.jdom.Element;

/**
 * getPreparedStatement, close and _dbsc are not declared here and come from the DbUtils base.
 */
public class LogicalRecordLinker extends DbUtils implements ProgressIterator
{
   private Project           _proj;
   /**
    * Holds the count query inside initSize, then the main row query from openResultSet until
    * cleanup.
    */
   private PreparedStatement _ps;
   private ResultSet         _rs;
   /**
    * Custom row count taken at construction; hasNext goes by this count, not by the result set.
    */
   private int               _size;
   private int               _pos;
   private String            _entity;
   private TemplateUtils     _utils;
   private Element           _el;
   private TableInfo         _ti;

   /**
    * Parameter 1 is the project id.
    */
   private static final String sqlFromWhereAllCustom =
      "FROM import_detail WHERE REC_TYPE = 'Custom' AND IMPORT_PROJECT_ID = ?";

   /**
    * Adds the table name as parameter 2, so the count and select queries bind in the same order
    * through setQryParams.
    */
   private static final String sqlFromWhereCustom =
      sqlFromWhereAllCustom + " AND TABLE_NAME = ?";

   public static final String COUNT_CUSTOM_ENTITIES_SQL =
      "SELECT COUNT(*) " + sqlFromWhereCustom;

   public static final String SELECT_CUSTOM_ENTITIES_SQL =
      "SELECT IMPORT_DETAIL_ID, TABLE_NAME, IMPORT_DETAIL_PARENT_ID " +
      sqlFromWhereCustom;

   /**
    * Parameters are project id, child table, column name and value; it matches child rows that
    * have a column with that name and that exact text value.
    */
   public static final String SELECT_CHILD_RECORD_SQL = "SELECT d.import_detail_id, d.incoming_id "
         + "FROM import_detail d, import_detail_col c "
         + "WHERE d.import_project_id = ? AND d.table_name = ? "
         + "AND d.import_detail_id = c.import_detail_id " 
         + "AND c.column_name = ? AND c.data_value = ?";   
   
   public static final String SELECT_CUSTOM_TABLE_NAMES_SQL =
      "SELECT DISTINCT TABLE_NAME " + sqlFromWhereAllCustom;
   
   /**
    * Names of tables that have Custom rows in this project and that the schema cache can resolve;
    * linkChildren skips any child table not listed here.
    */
   private ArrayList _tableList = new ArrayList();

   /**
    * initSize must run first; with a count of zero the constructor returns before opening
    * anything, and hasNext then gives false because 0 < 0 fails.
    */
   public LogicalRecordLinker(Project proj, String entity)
   {
      super(proj);
      _proj = proj;
      _entity = entity;
      
      initSize();
      if (_size == 0) return;
      
      initTableList();
      openResultSet();
      _pos = 0;
      _utils = new TemplateUtils(_proj);
      _el = LogicalSchemaUtil.getRootElement(_entity);
      _ti = _dbsc.getTableInfo(_entity);
   }

   private void setQryParams() throws SQLException
   {
      _ps.setLong(1, _proj.getID());
      _ps.setString(2, _entity);
   }

   private void initSize()
   {
      // Both are closed once the count is read, so openResultSet can reuse the same fields.
      _ps = getPreparedStatement(COUNT_CUSTOM_ENTITIES_SQL);
      try {
         setQryParams();
         _rs = _ps.executeQuery();
         // COUNT(*) returns exactly one row, so the first next() is enough.
         _rs.next();
         _size = _rs.getInt(1);
      }
      catch (SQLException sqle) {
         throw new RuntimeException("Error getting count of custom records in the holding area for project "
               + _proj.getID() + "\n" + sqle, sqle);
      }
      close(_rs);
      close(_ps);
   }

   private void initTableList() {
      PreparedStatement localPS = getPreparedStatement(SELECT_CUSTOM_TABLE_NAMES_SQL);
      ResultSet localRS = null;
      String tableName = null;
      
      try {
         localPS.setLong(1, _proj.getID());
         localRS = localPS.executeQuery();
         
         while (localRS.next()) {
        	tableName = localRS.getString(1);
        	try {
        		// Called only as a probe; a RuntimeException here keeps the table out of the list.
        		_dbsc.getTableInfo(tableName);
        		_tableList.add(tableName);
        	} catch (RuntimeException t) {
        		// We don't have this table in our cache, 
        		// so we don't want to add it to the list
        	}
        }
      }
      catch (SQLException sqle) {
         throw new RuntimeException(
               "Error getting table names for custom records in the holding area for project "
                     + _proj.getID() + "\n" + sqle, sqle);
      }
      close(localRS);
      close(localPS);
   }

   private void openResultSet()
   {
      // This statement and result set stay open across next() calls and are closed by cleanup.
      _ps = getPreparedStatement(SELECT_CUSTOM_ENTITIES_SQL);
      try
      {
         setQryParams();
         _rs = _ps.executeQuery();
      }
      catch (SQLException sqle)
      {
         throw new RuntimeException("Error creating linker: " + sqle, sqle);
      }
   }

   public ProgressEvent cleanup()
   {
      close(_rs);
      close(_ps);
      return null;
   }

   public int getCount()
   {
      return _size;
   }

   public boolean hasNext()
   {
      // With a count of 3, the third call to next() sets _pos to 3 and this returns false.
      return _pos < _size;
   }

   public Object next()
   {
      // _pos goes up before the read, so a row that throws still counts as consumed.
      _pos++;
      try
      {
         _rs.next();
         // Column 1 is IMPORT_DETAIL_ID; the other selected columns are not read here.
         long recordID = _rs.getLong(1);
         Record parent = new Record(_proj, _entity, recordID);
         // Starts the depth-first walk at the entity's schema root; next() returns null, so the
         // linking is its only effect.
         linkChildren(_el, parent);
         
      }
      catch (SQLException sqle)
      {
         throw new RuntimeException(
               "Unexpected error retrieving next " + _entity 
               + "record.\n" + sqle, sqle);
      }
      return null;
   }
   
   /**
    * For parent incoming id 42 and a child with parentRefKey A_ID, this finds child rows whose
    * A_ID column holds "42". Each one gets the parent's detail id, and it then becomes the parent
    * for the next level of the schema.
    */
   private void linkChildren(Element element, Record parent) {
      
	   List list = LogicalSchemaUtil.getChildEntityNodes(element);
	   Iterator iter = list.iterator();
	   String childName, parentColumn;
	   Element child;
	   PreparedStatement ps;
	   ResultSet rs;
	   
      while (iter.hasNext())
      {
    	  child = (Element) iter.next();
    	  childName = child.getAttributeValue("name");
    	  
    	  // if there is no data for this entity in the holding area,
    	  // just move on to the next child
    	  if (!_tableList.contains(childName))
    		  continue;
    	  
    	  // Names the child column that holds the parent's incoming id.
    	  parentColumn = child.getAttributeValue("parentRefKey");
    	  
    	  // A comma list such as "A_ID,B_ID" is reduced to a single column, here "A_ID".
    	  if (parentColumn.indexOf(',') >= 0)
    		  parentColumn = getPreferredFK(childName, parentColumn);

    	  // A new statement is opened for each child element of each parent and closed in the
    	  // finally block.
    	  ps = getPreparedStatement(SELECT_CHILD_RECORD_SQL);
    	  rs = null;
    	  
    	  // Children refer to the parent's incoming id, but the value written to them is the
    	  // parent's detail id.
    	  long parentIncomingID = parent.getIncomingID();
    	  long parentDetailID = parent.getID();

    	  try {
    		  ps.setInt(1, _proj.getID());
    		  ps.setString(2, childName);
    		  ps.setString(3, parentColumn);
    		  // data_value is text; bound as text, as Project.lookup does
    		  ps.setString(4, String.valueOf(parentIncomingID));
    		  rs = ps.executeQuery();
    		  while (rs.next()) {
    			  long childDetailID = rs.getLong(1);
    			  Record rec = new Record(_proj, childName, childDetailID);
    				// The attribute must be a non-null Number for this cast; the record is saved
    				// only when its stored parent differs.
    				if (parentDetailID != ((Number) rec.getAttribute("IMPORT_DETAIL_PARENT_ID")).longValue()) {
    					rec.setAttribute("IMPORT_DETAIL_PARENT_ID", new Long(parentDetailID));
    					rec.save();
    				}
    			  // The recursion runs while this level's result set is still open, so one
    			  // statement stays open for each schema level.
    			  linkChildren(child, rec);
    		  } 
    	  } catch (SQLException sqle) {
    		  throw new RuntimeException("Unexpected error while linking " + childName + " records to "
							  			+ parent.getTableName()
							  			+ " record " + parent.getID()
							  			+ "\n" + sqle, sqle);
    	  } finally {
    		 close(ps);
    		 close(rs);
    	  }
      }
   }
   
   /**
    * tableName is not consulted; "X,Y" yields "X".
    */
   private String getPreferredFK(String tableName, String commaDelimitedParentKeys) {
	   // return the first one
	   return new StringTokenizer(commaDelimitedParentKeys, ",").nextToken();
   }

   private void link()
   {
      try
      {
         long id = _rs.getLong(1);
         String entity = _rs.getString(2);
         long parentID = _rs.getLong(3);
         
         try {
            _dbsc.getTableInfo(entity);
            boolean isTopLevel = _dbsc.isTopLevelTable(entity);
            Record rec = new Record(_proj, entity, id);
         }
         catch (RuntimeException re)
         {
            // Entity for this DB wasn't loaded
         }
      }
      catch (SQLException sqle)
      {
         // move on to the next one...
      }
   }

   // walks the child entity nodes without linking anything
   private void linkChildren(Element el)
   {
      List list = LogicalSchemaUtil.getChildEntityNodes(el);
      Iterator iter = list.iterator();
      while (iter.hasNext())
      {
         Element child = (Element) iter.next();
      }
   }

   /**
    * Returns null because the constructor already does all setup.
    */
   public ProgressEvent prepare()
   {
      return null;
   }

   public void remove()
   {
      throw new UnsupportedOperationException();
   }
   
   /**
    * Runs one linker per entity name for a fixed project and starts a Task only for entities that
    * have Custom rows.
    */
   public static void main(String[] args) throws Exception
   {
      DbConnector.getInstance("b4dxcentral");
      DbSchemaCache dbsc = DbSchemaCache.getInstance();
      Project proj = dbsc.getProjectProvider().getProject(233);
      String[] entityNames = dbsc.getEntityNames();
      LogicalRecordLinker linker = null;
      for (int i=0; i < entityNames.length; i++) {
    	  String entityName = entityNames[i];
    	  linker = new LogicalRecordLinker(proj, entityName);
          if (linker.getCount() > 0)
          {
             Debug.println("Entity " + entityName + ", "
                   + linker.getCount() + " logical records.");
             Task task = new Task(linker);
             task.setTitle("Building " + linker.getCount()
                   + " logical " + entityName + " records");
             task.start();
          } 

          // Called for every linker, including those with a count of zero.
          linker.cleanup();
      }
   }
}
