package org.priratra.hdms.exchange;

import java.util.ArrayList;

import javax.swing.JComboBox;

/** FieldsComboBox is a combo box that is generated using a SQL query. */
public class FieldsComboBox extends JComboBox
{
    private ArrayList _dataTypes = new ArrayList();

    public FieldsComboBox()
    {
       super();
    }

    /**
     * Adds a combo Box that contains SQL field names of the given table.
     * The JDBC data type associated with each SQL field are also stored.
     */
    public FieldsComboBox(String tableName) throws Exception
    {
        init(tableName);
    }
    
    public void init(String tableName) throws Exception
    {
        java.sql.Connection con = null;
        java.sql.Statement stmt = null;
        java.sql.ResultSet rs = null;
        
        try
        {
            con = org.priratra.hdms.util.db.DbUtils.getConnectionInstance();
            stmt = con.createStatement();
            stmt.setMaxRows(1);
            rs = stmt.executeQuery("select * from " + tableName);
            java.sql.ResultSetMetaData md = rs.getMetaData();
            for(int i = 1; i <= md.getColumnCount(); i++)
            {
               int type = md.getColumnType(i);
               if(type ==  java.sql.Types.CHAR || type == java.sql.Types.VARCHAR )
                 addValues(java.sql.Types.CHAR,md,i);
               if(type ==  java.sql.Types.INTEGER || type == java.sql.Types.NUMERIC )
                 addValues(java.sql.Types.INTEGER,md,i);
               if(type ==  java.sql.Types.TIMESTAMP)
                 addValues(java.sql.Types.TIMESTAMP,md,i);
            } 
        }
        finally {
            org.priratra.hdms.util.db.DbUtils.releaseConnectionInstance(con);
            org.priratra.hdms.util.db.DbUtils.close(stmt,rs);
        }
    }

    /** Adds the data type to an Array list and adds the SQL field name to this
     * combo box.
     */
    public void addValues( int type, java.sql.ResultSetMetaData md, int index)
        throws Exception
    {
        _dataTypes.add(new Integer(type));
        addItem(md.getColumnLabel(index));
    }
    
    /** Returns the JDBC data type associated with the currently selected field name.*/
    public int getSelectedType()
    {
        Integer i = (Integer)_dataTypes.get(getSelectedIndex());
        return i.intValue();
    }
}
