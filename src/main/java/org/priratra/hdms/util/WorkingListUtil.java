package org.priratra.hdms.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import org.priratra.hdms.export.WorkingListItem;
import org.priratra.hdms.util.db.DbUtils;

/**
 * Utility to look up the working lists of various entities and to build
 * SQL conditions restricting data to a working list.
 *
 */
public class WorkingListUtil {

    public static String getSql(String entityName, String workingListName, String dataId) 
    throws WorkingListUtilException
    {
        StringBuffer buf = new StringBuffer(" EXISTS ( SELECT 'X' FROM ");
        String viewName = getDataViewName(entityName);
        buf.append(viewName)
            .append(" WHERE ").append(viewName).append(".DATA_ID = ")
            .append(dataId).append(" AND ");
        buf.append(viewName).append(".WORKING_LIST_ID = ")
            .append(getId4Name(workingListName))
            .append(") ");
        return buf.toString();
    }


    private static String getId4Name(String workingListName) throws WorkingListUtilException
    {
        Statement stmt = null;
        try {
            Connection conn = DbUtils.getConnectionInstance();
            stmt = conn.createStatement();
            StringBuffer buf = new StringBuffer(GET_ID_4_NAME);
            buf.append(transform(workingListName)).append("'");
            ResultSet rs = stmt.executeQuery(buf.toString());
            if (true == rs.next()) {
                String id = rs.getString(2);
                return id;
            }
            else {
                throw new WorkingListUtilException(workingListName + " does not exist!");
            }
        }
        catch (SQLException ex) {
            throw new RuntimeException("Error seeking Working List ID for name: "
                        + workingListName
                        + ". System reported: " 
                        + ex,
                        ex);
        }
        finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Tranforms the argument by examining each character starting with the first character and 
     * going through the last.  The transform algorithm is: a) look at the next character, b) Copy
     * that character to the output buffer, c) if the character is a tick mark, then
     * copy it again.
     * @param val The input string.
     * @return The formatted string.
     */
    private static final String transform(String val)  { 
        StringBuffer outBuf = new StringBuffer();
        int len = val.length();
        for (int i = 0; i < len; i++) {
            char ch = val.charAt(i);
            outBuf.append(ch);
            if (ch == '\'') {
                outBuf.append(ch);
            }
        }
        return outBuf.toString();
    }


    private static String deteteExtra(String txt)
    {
        int pos = txt.lastIndexOf("(");
        if (pos > 1) {
            return txt.substring(0, pos).trim();
        }
        return txt;
    }

	private static HashMap _entity2DataTableMap;
	private static final String ENTITY_2_DB_TABLE_SQL = 
        "SELECT table_name,  wl_data_table from system_wl_data_table";

	private static String getDataTableName(String entityName) throws Exception { 
        init();
        return (String) _entity2DataTableMap.get(entityName);
    }
	
	public static String getDataViewName(String entityName) throws WorkingListUtilException { 
        init();
        String dataTableName = (String) _entity2DataTableMap.get(entityName);
        if (dataTableName == null) {
            throw new WorkingListUtilException("There is no working list for " + entityName);
        }
        return dataTableName;
	}

    private static String change2ViewName(String dataTableName)
    {
        // suffixed with '_DATA' - change to '_VW' instead.
        int pos = dataTableName.lastIndexOf("_DATA");
        String prefix = dataTableName.substring(0, pos);
        return prefix + "_VW";
    }
	
	private static synchronized void init() {
		if (_entity2DataTableMap != null) return;
		
		ResultSet rs = null;
        Statement stmt = null;
        try {
            Connection conn = DbUtils.getConnectionInstance();
            stmt = conn.createStatement();
            rs = stmt.executeQuery(ENTITY_2_DB_TABLE_SQL);
            String entityName = null;
            Object obj = null;
			HashMap map = new HashMap(20);
            while (rs.next()) {
                entityName = rs.getString(1);
                obj = rs.getObject(2);
                if (obj != null) {
                    map.put(entityName, obj.toString());
                }
            }
            _entity2DataTableMap = map;
        }
        catch (SQLException ex) {
			throw new RuntimeException("Unexpected error attempting to retrieve entity names from database: " + ex, ex);
		}
        finally {
            DbUtils.close(stmt);
        }
        
	}



    private static final String GET_NAME_1 = "SELECT min(WLG.WORKING_LIST_GROUP_DESC || '|' || WL.WORKING_LIST_NAME) AS WORKING_LIST_NAMES, " 
    						+ "   COUNT(ROWNUM), WL.Working_list_id " 
							+ "  FROM  WORKING_LIST WL, D_WORKING_LIST_GROUP WLG,";							
						
    
    private static final String GET_NAME_2 = " WLD WHERE  WL.Working_list_id = WLD.Working_list_id "
							+ " AND WL.WORKING_LIST_GROUP_ID = WLG.WORKING_LIST_GROUP_ID "
							+ " AND WL.SHARED = 'Y' GROUP BY WL.Working_list_id ORDER BY WORKING_LIST_NAMES ";
	
	/**
	 * Returns the shared working lists (name, data count and id) associated with the named entity.
	 * @param entityName The entity's name.
	 * @return The working list items, or an empty array if the entity has no working list table.
	 * @throws Exception
	 */
	public static WorkingListItem[] getDbWorkinglistNames( String entityName) throws Exception {
        init();
        String tableName = (String) _entity2DataTableMap.get(entityName);
        if (tableName == null) {
            return new WorkingListItem[0];
        }
		
		ResultSet rs = null;
		Statement stmt = null;
		
		try {
			Connection conn = DbUtils.getConnectionInstance();
			stmt = conn.createStatement();
			StringBuffer buf = new StringBuffer(GET_NAME_1);
			buf.append(tableName);
			buf.append(GET_NAME_2);
			
			String sql = buf.toString();
			rs = stmt.executeQuery(sql);
			
			ArrayList list = new ArrayList(50);
			
			WorkingListItem wli = null;
			// each row holds the name (group description prefixed to the
			// working list name), the data count and the working list id.
			
			while (rs.next()) {
                String name = rs.getString(1);
                int count = rs.getInt(2);
                long id = rs.getLong(3);
                wli = new WorkingListItem(name, count, id);
                list.add(wli);
            }
			
			return (WorkingListItem[]) list.toArray(new WorkingListItem[0]);
		}
        catch (Exception ex) {
            throw ex;
        }
        finally {
            DbUtils.close(stmt);
        }
		
	}
	
	/**
	 * Returns a list (String []) of working list names associated with the named entity.
	 * @param entityName The entity's name.
	 * @return The working list names, or an empty array if the entity has no working list table.
	 * @throws Exception
	 */
	public static String[] getWorkinglistNames( String entityName) throws Exception {
        init();
        String tableName = (String) _entity2DataTableMap.get(entityName);
        if (tableName == null) {
            return new String[0];
        }
		
		ResultSet rs = null;
		Statement stmt = null;
		
		try {
			Connection conn = DbUtils.getConnectionInstance();
			stmt = conn.createStatement();
			StringBuffer buf = new StringBuffer(GET_NAME_1);
			buf.append(tableName);
			buf.append(GET_NAME_2);
			
            String sql = buf.toString();
            rs = stmt.executeQuery(sql);
			
			ArrayList list = new ArrayList(50);
			// the name is the group description prefixed to the working list name.
			
			while (rs.next()) {
                String name = rs.getString(1);
                list.add(name);
            }
			
			return (String[]) list.toArray(new String[0]);
		}
        catch (Exception ex) {
            throw ex;
        }
        finally {
            DbUtils.close(stmt);
        }
		
	}
	
	private static final String GET_ID = " = WLDV_DATA_ID AND WLDV_WORKING_LIST_ID = ";
	private static final String GET_ID_4_NAME = "SELECT WLG.WORKING_LIST_GROUP_DESC || '|' || WL.WORKING_LIST_NAME, WL.Working_list_id" 
							+ " FROM WORKING_LIST WL, D_WORKING_LIST_GROUP WLG WHERE WL.WORKING_LIST_GROUP_ID = WLG.WORKING_LIST_GROUP_ID "
							+ " AND  WLG.WORKING_LIST_GROUP_DESC || '|' || WL.WORKING_LIST_NAME = '";
}
