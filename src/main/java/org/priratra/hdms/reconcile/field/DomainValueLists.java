package org.priratra.hdms.reconcile.field;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.ListSelectionModel;

import org.priratra.hdms.util.Debug;
import org.priratra.hdms.util.db.DbUtils;

/**
 * This is a Singleton to return lists (JLists and JComboBoxes) that hold
 * domain values.
 */
public class DomainValueLists {
    /**
     * Both use id -100, which equals FKEditor.EMPTY_FK. emptyItem is the row users see; emptyValue
     * is the value that is returned and saved.
     */
    static Id_Value emptyValue = new Id_Value( ( -100), "");
    static Id_Value emptyItem = new Id_Value( ( -100), "Empty or null");

    private DomainValueLists() {
    }

    /**
     * The single instance that the static methods use to build SQL and to load rows.
     */
    private static DomainValueLists d_valueList = new DomainValueLists();

    /**
     * get a JList object specified by table name.
     * this JList contains all the options in that table.
     * @param tableName the name of the table whose values
     * are put into a list.
     * @throws Exception
     * @return JList the list of data
     */
    public static JList getValueList(String tableName) throws Exception {
        // The table name is upper-cased first, so domain_tables must store names in upper case.
        // For example, D_state is looked up as D_STATE.
        String sql = d_valueList.getSql(tableName.toUpperCase());
        Vector listData = d_valueList.getDataList(sql);
        JList retList = new JList(listData);
        retList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        return retList;
    }

    /**
     * get a JComboBox specified by table name.
     * the JComboBox contains all the data in the table.
     * @param tableName the name of the table.
     * @throws Exception
     * @return returned JComboBox.
     */
    public static JComboBox getValueComboBox(String tableName) throws
        Exception {
        String sql = d_valueList.getSql(tableName.toUpperCase());
        Vector listData = d_valueList.getDataList(sql);

        JComboBox retBox = new JComboBox(listData);
        return retBox;
    }

    /**
     * generate sql string to get all the data from the
     * table specified by the table name. the sql string
     * is to get the primary key and the displayed field.
     * @param tableName the name of the table.
     * @throws Exception
     * @return the returned sql string.
     */
    private String getSql(String tableName) throws Exception {

        String pkField = null;
        String dispField = null;
        String sql = null;
        String dispSql = null;

        PreparedStatement stmt=null;
        ResultSet rs = null;
        Connection con = null;
        try{

        con = DbUtils.getConnectionInstance();

        dispSql = "SELECT display_field, primary_key FROM domain_tables WHERE table_name = ?";
        Debug.println("dispSql " + dispSql);
        stmt = con.prepareStatement(dispSql);
        stmt.setString(1, tableName);
        rs = stmt.executeQuery();

        if (rs.next()) {
            pkField = rs.getString("primary_key"); // primary_key in domain_tables table
            // display_field is optional. When it is null, the key column is both displayed and
            // sorted on.
            dispField = pkField;
            if (rs.getObject("display_field") != null) {
                dispField = rs.getString("display_field"); // display_field in domain_tables table
            }
        } else {
            throw new SQLException(
                "Table domain_tables' table_name column doesn't have a value called '" +
                tableName + "'");
        }
        // For example, key ID, display NAME and table D_STATE give: select ID, NAME from D_STATE
        // order by NAME.
        sql = "select " + pkField + ", " + dispField + " from " + tableName +
            " order by " + dispField;
        return sql;
        }finally{
          // Runs on both return and throw, so the statement and connection are released even when
          // the table is not listed.
          DbUtils.close(stmt, rs);
          DbUtils.releaseConnectionInstance(con);
        }

    }

    private Vector getDataList(String sql) throws Exception {

        Vector retVector = new Vector();
        Statement stmt=null;
        ResultSet rs=null;
        Connection con=null;

        try{

          con = DbUtils.getConnectionInstance();

          stmt = con.createStatement();

          rs = stmt.executeQuery(sql);
          Id_Value iv = null;

          while (rs.next()) {
             // Column 1 must hold a numeric key and column 2 the display text, in the order getSql
             // selects them.
             retVector.add(new Id_Value(rs.getLong(1), rs.getString(2)));
          }


          // The empty choice is appended last, so every list has at least one entry, even for an
          // empty table.
          retVector.add(emptyItem);
        }finally{
          DbUtils.close(stmt, rs);
          DbUtils.releaseConnectionInstance(con);
        }

        return retVector;
    }

    /**
     * Shows the D_state list in a frame so it can be checked by hand.
     */
    public static void main(String[] args) throws Exception {

        JFrame jf = new JFrame();
        jf.getContentPane().add(getValueList("D_state"));
        jf.setSize(300, 300);
        jf.show();

    }
}
