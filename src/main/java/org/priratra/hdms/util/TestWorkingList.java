/*
 * Shows a working-list combo box in a test frame and prints the data ids stored for a named
 * working list. main opens a statement on the shared schema cache connection, builds a model for
 * "CONTACT", and expects the constructor to throw a RuntimeException for "junk". It then shows the
 * model in a frame and switches it to "SCIENTIFIC_NAME". testWorkingListId needs _stmt, wlcbm and
 * listName to be set first.
 */
package org.priratra.hdms.util;

import java.sql.ResultSet;
import java.sql.Statement;

import javax.swing.JComboBox;
import javax.swing.JFrame;

import org.priratra.hdms.util.db.DbSchemaCache;
import org.priratra.hdms.util.db.DbUtils;

public class TestWorkingList extends DbUtils {

    String _sql       = "";
    String _tableName = "";
    String listName   = "";

    WorkingListComboBoxModel wlcbm;
    Statement _stmt = null;

    public static void main(String args[]) {
        TestWorkingList wl = new TestWorkingList();

        try {
            wl._stmt = DbSchemaCache.getInstance().getConnection().createStatement();

            JFrame f = new JFrame("WorkingListComboBox Test Frame");
            wl.wlcbm = new WorkingListComboBoxModel("CONTACT");

        // A RuntimeException here is reported and caught, so main continues.
        try {
            WorkingListComboBoxModel bad = new WorkingListComboBoxModel("junk");
        } catch (RuntimeException rte) {
            Test.println("TestWorkingList message: Can catch a bad entity if looking for a java.lang.RuntimeException.");
        }

            JComboBox cb = new JComboBox(wl.wlcbm);
            f.getContentPane().add(cb);
            f.pack();
            f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            f.setVisible(true);
            wl.wlcbm.resetEntityName("SCIENTIFIC_NAME");
            f.repaint();
        } catch (Exception e) {
            e.printStackTrace();
        }
    } // end main

    void testWorkingListId() {
        Test.println("The id for the " + listName + " list is " + wlcbm.getWorkingListId(listName));
        _tableName = wlcbm.getWorkingListDataTable();
        // The data table name and list id are concatenated into the SQL text.
        _sql = "SELECT DATA_ID FROM " + _tableName + " WHERE WORKING_LIST_ID = " + wlcbm.getWorkingListId(listName);

        try {
            ResultSet rs = _stmt.executeQuery(_sql);
            while (rs.next()) {
                // The first row prints the "Data Ids are:" prefix and later rows print comma
                // separators, so ids 4 and 7 print "Data Ids are: 4, 7".
                if (rs.isFirst()) {
                    System.out.print("Data Ids are: " + rs.getInt(1));
                } else {
                    System.out.print(", " + rs.getInt(1));
                }
                if (rs.isAfterLast()) Test.println();
            }
            Test.println();
        } catch (Exception e) {
            e.printStackTrace();
        }

    } // end testWorkingListId()

} // end Class TestWorkingList
