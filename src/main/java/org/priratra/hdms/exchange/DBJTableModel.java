package org.priratra.hdms.exchange;

import java.io.BufferedReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.table.AbstractTableModel;

import org.priratra.hdms.util.ConfigUtil;
import org.priratra.hdms.util.db.DbUtils;
import org.priratra.util.LogUtil;

/**
 * Table Model for the browse panel. Accessing data that is not in JTable is done using the ResultSetMetaData 
 * to get the information about the columns and using the columnIndex to access the data.
 */
public class DBJTableModel extends AbstractTableModel {
	private static Logger _log = LogUtil.getLogger("org.priratra.hdms.exchange");
	
    private SqlInfo  _sqlInfo;
    private String   _filter;
    private int      _sortedDbCol         = -1; // db column (not display col)
    private String _sortedDbColName = null; // db column (not display col)
    private boolean  _colNamesInit        = false; 
    private boolean  _isDescending        = false;
	public final static int MAX_RECORD = 
			(Integer.parseInt(ConfigUtil.getProperty("holdingAreaBrowseMax")) > 0) ? Integer.parseInt(ConfigUtil.getProperty("holdingAreaBrowseMax")) : 40;
    private int      _pageIndex           = 0;
    
    private long[]   _ids;            // key values for all data in _filter , initialized in getAllIdFromDb()
    private long[]   _currentPageIds; // key values for current page
    private int _pkColIndex;
    private HashSet _clobCols;
    private TabColumn[] _tabCols;
    //current page data 
    private Object   _data[][];       // current page of data, different from ResultSet based code.
    
    /**
     * Use this constructor to create a DBJTableModel if you
     * want the complete set of data. 
     */
    public DBJTableModel(SqlInfo sqlInfo) {
        init(sqlInfo, null);
    }
    
    /**
     * Use this constructor to create a DBJTableModel if you
     * want a filtered set of data. 
     */
    public DBJTableModel(SqlInfo sqlInfo, String filter) {
        init(sqlInfo, filter);
    }

    private void init(SqlInfo sqlInfo, String filter) {
        _sqlInfo = sqlInfo;
        _filter = filter;
        _pageIndex = 0;
    }

    /**
     * Get all the ID from the db applying the filter if any are used.
     * set the value for private array _ids
     *
     */
    private void getAllIdFromDb() {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        String sql = getIdSql();
        try {
            conn = DbUtils.getConnectionInstance();
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sql);
            int i = 0;
            long[] id = new long[5000];
            while (rs.next()) {
                if (i >= id.length) {
                    long[] tmp = new long[id.length * 2];
                    System.arraycopy(id, 0, tmp, 0, id.length);
                    id = tmp;
                }
                id[i++] = rs.getLong(1);
            }
            _ids = new long[i];
            System.arraycopy(id, 0, _ids, 0, i);
        } catch (SQLException e1) {
        	_log.log(Level.SEVERE,"DBJTableModel: Error in getAllIdFromDb() method\n Error sql is **** " + sql, e1);
            throw new RuntimeException("DBJTableModel: Error in getAllIdFromDb() method\n Error sql is **** " + sql, e1);
        } finally {
            DbUtils.close(stmt, rs);
            DbUtils.releaseConnectionInstance(conn);
        }
    }

    private String getIdSql() {
        StringBuffer buf = new StringBuffer("SELECT "+_sqlInfo._primaryKey);
        buf.append(" FROM "+_sqlInfo._tableName);
        if (_sqlInfo._sqlWhere != null) {
        	buf.append(" WHERE "+_sqlInfo._sqlWhere);
        }
        if (_filter != null && !_filter.equals("")) {
        	buf.append((_sqlInfo._sqlWhere == null) ? " WHERE " : " AND ");
        	buf.append(_filter);
        }
        buf.append(getSqlOrderBy());
        
        return buf.toString(); 
    }

    private String getSqlOrderBy() {
        if (_sortedDbColName == null) {
            return "";
        }
        StringBuffer orderBy = new StringBuffer(" ORDER BY ");
        orderBy.append(_sortedDbColName);
        if (_isDescending) orderBy.append(" DESC");
        return orderBy.toString();
    }

    /*
     * Get the column names for the database column and for the 
     * browse panel column. If a sort column name was set before,
     * look up its column index.
     */
    private void getColNames(ResultSetMetaData rsmd) {
        try {
            int colCount = rsmd.getColumnCount();
            _tabCols = new TabColumn[colCount];
            _clobCols = null;
            _pkColIndex = -1;
            for (int i = 0; i < colCount; i++) {
                String name = rsmd.getColumnName(i+1);
                int type = rsmd.getColumnType(i+1);
                int colType = Types.INTEGER;
                if (type == Types.VARCHAR || type == Types.CHAR) {
                    colType = Types.CHAR;
                } else if (type == Types.TIMESTAMP || type == Types.DATE) {
                    colType = Types.TIMESTAMP;
                } else if ("CLOB".equalsIgnoreCase(rsmd.getColumnTypeName(i+1))
                		|| (rsmd.getColumnType(i+1) == Types.CLOB)) {
                	colType = Types.CHAR;
                	if (_clobCols == null) {
                		_clobCols = new HashSet(3); // not expect many clob cols in a table
                	}
                	_clobCols.add(name);
                } // else Types.INTEGER
                _tabCols[i] = new TabColumn(name, colType);
                if (_pkColIndex == -1 && _sqlInfo._primaryKey.equalsIgnoreCase(name)) {
                	_pkColIndex = i;
                }
            }
            if (!_colNamesInit) {
                _colNamesInit = true;
                if (_sortedDbColName != null) {
                    _sortedDbCol = getColumnIndex(_sortedDbColName); 
                }
            }
        } catch (Exception ex) {
        	ex.printStackTrace(System.err);
        }
    }

    public int getColType(int col) {
        return _tabCols[col]._type;
    }

    private void getCurrentPageData(boolean needColNames) {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
        	conn = DbUtils.getConnectionInstance();
        	long[] ids = getCurrentPageIds();
            stmt = conn.createStatement();
            rs = stmt.executeQuery(getCurrentPageSql(ids));
            if (needColNames) {
            	getColNames(rs.getMetaData());
            }
        	int rowNum = ids.length;
        	_data = new Object[rowNum][_tabCols.length];
        	_currentPageIds = new long[rowNum];
        	rowNum = 0;
			while (rs.next()) {
				for (int i = 0; i < _tabCols.length; i ++) {
					Object value = "";
					Object rv = rs.getObject(i + 1);
					if (rv != null) {
						if (_clobCols != null && _clobCols.contains(_tabCols[i]._name)) {
							try {
								value = getClobValue(rs, i + 1);
							} catch (Exception ex) {
								_log.log(Level.SEVERE,
										"Unexpected Error at DBJTableModel.getCurrentPageData, retrieving clob data for the task.", ex);
								throw new RuntimeException("Unexpected Error at DBJTableModel.getCurrentPageData, retrieving clob data for the task: " + ex, ex);
							}
						} else {
							value = rv;
						}
					} 
					_data[rowNum][i] = value;
				}
				_currentPageIds[rowNum] = rs.getLong(_pkColIndex + 1);
				rowNum++;
			}
        } catch (SQLException e1) {
        	_log.log(Level.SEVERE, 
        			"Unexpected Error at DBJTableModel.getCurrentPageData, retrieving data for the task. ", e1);
            throw new RuntimeException("Unexpected Error at DBJTableModel.getCurrentPageData, retrieving data for the task: " + e1, e1);
        } finally {
            DbUtils.close(stmt, rs);
            DbUtils.releaseConnectionInstance(conn);
        }
    }
    
    private String getCurrentPageSql(long[] currentPageKeyValues) {
    	StringBuffer sql = new StringBuffer(_sqlInfo._sqlSelection);
    	if (currentPageKeyValues.length > 0) {
    		sql.append(" WHERE "+_sqlInfo._primaryKey+" IN (");
    		for (int i = 0; i < currentPageKeyValues.length; i++) {
    			if (i != 0) sql.append(", ");
				sql.append(currentPageKeyValues[i]);
			}
    		sql.append(")");
    	} else {
    		sql.append(" WHERE 1 = 0 ");
    	}
    	sql.append(getSqlOrderBy());
        return sql.toString();
    }

    public void setFilter(String filter) {
        _filter = filter;
    }

    public void reloadData() {
        getAllIdFromDb();
        _pageIndex = 0;
        getCurrentPageData(!_colNamesInit);
        fireTableDataChanged();
    }
    
    public long[] reloadData(long rowKeyValue){
    	getRowAfterReload(rowKeyValue);
		return _currentPageIds;
    }
    
    private long[] getCurrentPageIds() {
        int currentRecord = 0;
		int pageStart = MAX_RECORD * _pageIndex;
		int pageRowCount;
		if (pageStart + MAX_RECORD > _ids.length) {
			pageRowCount =  _ids.length - pageStart;
		} else {
			pageRowCount = MAX_RECORD;
		}
        long[] pageId = new long[pageRowCount];
        for (int i = 0; i < pageId.length; i++) {
        	pageId[i] = _ids[i+pageStart];
		}
        return pageId;
    }

    public int getRowAfterReload(long reloadID) {
        // get all db data
        int rowAfterReload = -1;
        getAllIdFromDb(); // Get all the ids with the filter.
        for (int i = 0; i < _ids.length; i++) {
        	if (reloadID == _ids[i]) {
        		rowAfterReload = i;
        		break;
        	}
		}
        _pageIndex = rowAfterReload / MAX_RECORD;

        // for getting the right page of data
        getCurrentPageData(!_colNamesInit);
        fireTableDataChanged();

        int rowInPage = 0;
        for (; rowInPage < _currentPageIds.length ; rowInPage++) {
            if (reloadID == _currentPageIds[rowInPage]) {
                break;
            }
        }
        if (rowInPage >= _currentPageIds.length) {
            System.err.println("Can't find record with id of "+reloadID+" in current page");
            return -1;
        }

        return rowInPage;
    }

    public void setSortedCol(int colIndex) {
        if (isSortedCol(colIndex)) {
            _isDescending = !_isDescending;
        } else {
            _sortedDbCol = colIndex;
            _sortedDbColName = getColumnName(colIndex) ;
            _isDescending = false;
        }
    }

    /**
     * Set the column that is sorted on. The column _sortedDbColName is set to <code> colName</code>. 
     * The order of the rows is not changed. The column will be sorted the next time the table data
     * is refreshed from the database.
     * @param colName the column name of the column to be sorted on.
     */
     public void setSortedCol(String colName) {
    	_sortedDbColName = colName;
         if (_colNamesInit) {
             if (isSortedCol(getColumnIndex(colName))) {
                 _isDescending = !_isDescending;
             } else {
                 _sortedDbCol = getColumnIndex(colName);
                 _isDescending = false;
             }
         } else {
             _isDescending = false;
         }
     }

     /**
      * Set the column that is sorted on descending. The column _sortedDbColName is set to <code> colName</code>. 
      * The order of the rows is not changed. The column will be sorted the next time the table data
      * is refreshed from the database.
      * @param colName the column name of the column to be sorted on descending.
      */
     public void setSortDescending(String colName) {
    	 if (isSortedCol(getColumnIndex(colName))) {
             _isDescending = !_isDescending;
         } else {
             _sortedDbCol = getColumnIndex(colName);
             _sortedDbColName = colName;
             _isDescending = true;
         }
     }
 
    private int getColumnIndex(String colName) {
    	for (int i = 0; i < _tabCols.length; i++) {
    		if (_tabCols[i]._name.equals(colName)) {
    			return i;
    		}
    	}
    	System.err.println("Can't find column: "+colName);
        return -1;
    }

    public int findRowForId(long reloadID) {
    	for(int i = 0; i < _data.length; i++) {
    		if (reloadID == _ids[i + (MAX_RECORD * _pageIndex)]) {
                return i;
            }
    	}

        System.err.println("ID: " + reloadID + " does not exist in current page of records") ;
        return -1;
    }

    public boolean isSortedCol(int col) {
        return (_sortedDbCol == col);
    }

    public boolean isDescending() {
        return _isDescending;
    }

    
    public int getRowCount() {
    	return _ids.length > MAX_RECORD * (_pageIndex + 1) ? MAX_RECORD : _ids.length - (MAX_RECORD * _pageIndex);
    }

    // translate rows on display to actual rows index
    private int translate(int rownum){
        return rownum+(MAX_RECORD)*(_pageIndex);
    }

    protected boolean hasNext() {
        return _ids.length > MAX_RECORD * (_pageIndex + 1);
    }

    protected boolean hasPrevious() {
        return _pageIndex > 0;
    }
    
    protected void previous() {
        _pageIndex--;
        getCurrentPageData(!_colNamesInit);
        fireTableDataChanged();
    }
    
    protected void next() {
        _pageIndex++;
        getCurrentPageData(!_colNamesInit);
        fireTableDataChanged();
    }
    
    protected String getPageString(){
        int begin_no = MAX_RECORD * _pageIndex + 1;
        int end_no = 0;
        if(_ids.length > MAX_RECORD * (_pageIndex+1))
            end_no = MAX_RECORD * (_pageIndex + 1);
        else
            end_no = _ids.length;
        if(_filter!=null && !_filter.equals(""))
            return "Records "+begin_no+"-"+end_no+" of "+_ids.length+" (filtered)";
        else
            return "Records "+begin_no+"-"+end_no+" of "+_ids.length;
    }

    public int getColumnCount() {
        return _tabCols.length;
    }

    public String getColumnName(int col) {
        return _tabCols[col]._name;
    }	

    public Object getValueAt(int row, int col) {
    	return _data[row][col];
    }

    private class TabColumn {
    	String _name;
    	int _type;
    	
    	TabColumn(String name, int type) {
    		_name = name;
    		_type = type;
    	}
    }
    
    /**
     * SqlInfo is for the ResultSet in DBJTableModel.
     */
    public static class SqlInfo {
    	String _tableName;
        String _primaryKey;
    	String _sqlSelection;
    	String _sqlWhere;

    	public SqlInfo(String tableName, String primaryKey, String sqlSelection, String sqlWhere) {
    		_tableName = tableName;
    		_primaryKey = primaryKey;
    		_sqlSelection = sqlSelection;
    		_sqlWhere = sqlWhere;
    	}
    }
    private String getClobValue(ResultSet rs, int colNumber) throws Exception {
    	BufferedReader br;
    	String value;
    	br = new BufferedReader(rs.getCharacterStream(colNumber));
    	value = br.readLine();
        if(value ==  null)
        	return "";
        while(value.length()<40){
        	String line = br.readLine();
        	if (line != null) {
                value += line;
            } else {
                break;
            }
        }
        if(value.length() > 40) 
            value = value.substring(0, 40)+"...";
    	return value;
    }

	public Object getValueAt(int rowIndex, String colName) {
        return _data[rowIndex][getColumnIndex(colName)];
	}

	public long getIdForRow(int rowIndex) {
        return _currentPageIds[rowIndex];
	}
	
	public long[] getAllKeyValue(){
		return _ids;
	}
}
