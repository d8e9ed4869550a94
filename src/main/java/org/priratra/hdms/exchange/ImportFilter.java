/*
 * Holds one saved filter row (database id, display name, SQL expression, shared flag) and provides
 * static JDBC helpers that load the filters for a table, fetch one by id, delete one and check
 * whether a name is taken. Each helper takes a connection from DbUtils and returns it in a finally
 * block. It also creates the "None" and "Temp_filter" placeholders that FilterComboBox puts at the
 * top of its list. For shared filters, the expression is re-read from the database each time
 * getFilterValue is called.
 */
package org.priratra.hdms.exchange;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.priratra.hdms.util.UserNames;
import org.priratra.hdms.util.db.DbUtils;
import org.priratra.util.LogUtil;

/**
 * Encapsulate a staticly saved filter and a possible temporary filter in
 * one single object.
 *
 * Saved filters are stored in the Saved_filter table.
 */
public class ImportFilter 
{
    private static Logger _log = LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool");
    
    private long _id; //identifies the table row
    private String _name;   //the filter name as displayed by the GUI
    private String _filterValue; //sql expression
    /**
     * True when the row's shared_ind column is exactly "Y".
     */
    private boolean _shared = false;
    private boolean _dirty = false;

    /**
     * Returns the table's filters that are shared or created by the current user, sorted by name,
     * which sets the order of the combo box and the management list.
     */
    static String FILTER_SQL = "SELECT * FROM Saved_filter WHERE table_name = ? AND (SHARED_IND = 'Y' OR REC_CREATE_USER = ?) ORDER BY filter_name";
    static final String GET_FILTER_INFO = "SELECT * FROM saved_filter WHERE SAVED_FILTER_ID = ?";
    static final String DELETE_FILTER = "DELETE FROM saved_filter WHERE SAVED_FILTER_ID = ?";
    /**
     * Matches on table and name only, ignoring owner and shared flag, so a name used by another
     * user's private filter also counts as taken.
     */
    private static final String FILTER_ALREADY_EXISTS = "select FILTER_NAME from "+
    "saved_filter where TABLE_NAME = ? and FILTER_NAME = ?";
    
    /**
     * FilterComboBox compares saved names against this to decide whether to select the "None"
     * entry.
     */
    public static final String NO_FILTER = "None";
    public static final String TEMP_FILTER = "Temp_filter";
    private ImportFilter()
    {
    }
    
    private ImportFilter( long id, String name, String filterValue )
    {
        this( id, name, filterValue, false);
    }
    
    private ImportFilter( long id, String name, String filterValue, boolean shared )
    {
        _id = id;
        _name = name;
        _filterValue = filterValue;
        _shared = shared;
    }
    
    public String getName()
    {
        return _name;
    }
    
    //useful for populating the JCombox
    public String toString()
    {
        return _name;
    }
    
    public long getId()
    {
        return _id;
    }

    public String getFilterValue()
    {
        // Shared filters are re-queried by id. On an exception the cached value is returned, and
        // if the row no longer exists the query result null is returned.
        if ( _shared ) 
        {
            try {
                //update the filter value at run-time since it might be changed by 
                //someone else since we add it.
                return getFilterValue( _id );
            }catch (Exception ex)
            {
                //do nothing, just use the old value.
            }
        }
        return _filterValue;
    }
    
    public void setFilterValue( String filterValue )
    {
        // Only a real change updates the value and sets the dirty flag; the current value must be
        // non-null, which holds for the placeholders since they start as an empty string.
        if ( !_filterValue.equals( filterValue ) )
        {
            _filterValue = filterValue;
            _dirty = true;
        }
    }
    
    /**
     * Returns an array of the saved filters for the given table that are shared
     * or were created by the current user.
     */
    public static Object[] getFiltersFromDB( String tableName )
    {   
        // Rows read before any failure are kept: exceptions are logged and the partial list is
        // returned.
        ArrayList list = new ArrayList( );
        
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            con = DbUtils.getConnectionInstance();
            stmt = con.prepareStatement(FILTER_SQL);
            stmt.setString(1,tableName);
            stmt.setString( 2, UserNames.getCurrentUserName() );
            rs = stmt.executeQuery();
            
            while(rs.next())
            {
                long dbId = rs.getLong("SAVED_FILTER_ID");
                String name = rs.getString("Filter_name");
                String filter = rs.getString("Filter_value");
                String shared_ind = rs.getString("shared_ind");
                list.add(new ImportFilter(dbId, name, filter, shared_ind.equals("Y") ));
            }
        }catch(Exception ex)
        {
           _log.log(Level.WARNING, "ImportFilter.getFiltersFromDB exception not handled.", ex);
        } finally{        
            DbUtils.close( stmt, rs );
            DbUtils.releaseConnectionInstance( con );
        }
        
        // Both branches return an ImportFilter array typed as Object[], so callers cast each
        // element, as FilterComboBox does.
        if(list.size() > 0)
            return list.toArray(new ImportFilter[list.size()]);
        else
            return new ImportFilter[0];
    }

    /**
     * Returns dflt when no row has this id or when the query fails.
     */
    public static ImportFilter getImportFilter( long filterId, ImportFilter dflt )
    {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            con = DbUtils.getConnectionInstance();
            stmt = con.prepareStatement( GET_FILTER_INFO );
            stmt.setLong(1, filterId );
            
            rs = stmt.executeQuery();
            if ( !rs.next() ) 
                return dflt;
            String name = rs.getString("Filter_name");
            String filter = rs.getString("Filter_value");
            String shared_ind = rs.getString("shared_ind");
            return new ImportFilter(filterId, name, filter, shared_ind.equals("Y") );
        }
        catch(Exception ex)
        {
            _log.log(Level.WARNING, "ImportFilter.getFiltersFromDB exception not handled.", ex);
        } finally{        
            DbUtils.close( stmt, rs );
            DbUtils.releaseConnectionInstance( con );
        }
        
        return dflt;
    }
    
    public static ImportFilter getImportFilter( long filterId )
    {
        return getImportFilter( filterId, null);
    }
    
    /**
     * Unlike the other helpers, this one passes exceptions on to its caller and returns null when
     * no row matches.
     */
    private static String getFilterValue( long filterId )
        throws Exception
    {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            con = DbUtils.getConnectionInstance();
            stmt = con.prepareStatement( GET_FILTER_INFO );
            stmt.clearParameters();
            stmt.setLong(1, filterId );
            
            rs = stmt.executeQuery();
            if ( !rs.next() ) 
                return null;
            return rs.getString("FILTER_VALUE");
        }
        finally{        
            DbUtils.close( stmt, rs );
            DbUtils.releaseConnectionInstance( con );
        }
    }
    
    public void delete()
    {
        Connection con = null;
        PreparedStatement stmt = null;
        
        try
        {
            con = DbUtils.getConnectionInstance();
            stmt = con.prepareStatement( DELETE_FILTER );
            stmt.clearParameters();
            stmt.setLong(1, _id );
            
            stmt.executeUpdate();
            // Commits explicitly only when the connection is not in auto-commit mode.
            if ( !con.getAutoCommit() ) con.commit();
            // Reached only after a successful update; a failed delete leaves the id unchanged.
            _id = -1;
        }
        catch(Exception ex)
        {
            _log.log(Level.WARNING, "ImportFilter.delete() exception not handled.", ex);
        } finally{        
            DbUtils.close( stmt );
            DbUtils.releaseConnectionInstance( con );
        }
    }
    
    /**
     * Any database error is logged and reported as false, meaning the name is treated as free.
     */
    public static boolean filterAlreadyExists( String tableName, String filterName )
    {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            con = DbUtils.getConnectionInstance();
            stmt = con.prepareStatement( FILTER_ALREADY_EXISTS );
            stmt.setString(1, tableName );
            stmt.setString(2, filterName);
            rs = stmt.executeQuery();
            if ( rs.next() )
                return true;
        }catch(Exception ex)
        {
            _log.log(Level.WARNING, "ImportFilter.filterAlreadyExists exception not handled.", ex);
            return false;
        } finally 
        {        
            DbUtils.close( stmt, rs );
            DbUtils.releaseConnectionInstance( con );
        }
        return false;
    }
    
    /**
     * Each call creates a new instance; FilterComboBox keeps one in a static field and compares by
     * identity, so a separately created "None" will not match it.
     */
    public static ImportFilter getTheNoneFilter()
    {
        return new ImportFilter( -99999, NO_FILTER, "" );
    }
    
    /**
     * Starts with an empty expression; FilterComboBox sets the real value through setFilterValue
     * when it inserts this entry at index 1.
     */
    public static ImportFilter getTempFilter()
    {
        return new ImportFilter( -88888, TEMP_FILTER, "" );
    }
}
