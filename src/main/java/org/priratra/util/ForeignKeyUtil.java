/*
 * Builds an XML tree of the tables a given table depends on through foreign keys, querying
 * constraint dictionary views over JDBC. main connects and creates a root Entity with an empty
 * ParentEntities child, then calls buildTree. buildTree adds one child Entity per referential
 * constraint and recurses into it. connect must run first, since both query methods use the shared
 * connection field.
 */
package org.priratra.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class ForeignKeyUtil {
    private Connection _conn = null;

    /**
     * Lists a table's referential ('R') constraints, each paired with the key constraint it
     * references.
     */
    static String GET_CONSTRAINTS_SQL = "SELECT constraint_name, r_constraint_name FROM sys.user_constraints WHERE table_name = ? AND constraint_type = 'R'";
    static String GET_CONSTRAINT_COL_SQL = "SELECT column_name, table_name FROM sys.user_cons_columns WHERE constraint_name = ?";

    void connect() throws Exception {
        Class.forName("oracle.jdbc.driver.OracleDriver");
        _conn = DriverManager.getConnection("jdbc:oracle:thin:@db.example:1521:nsd3",
                                            "DB_USER",
                                            "DB_PASSWORD");
    }

    /**
     * The parent must already have a name attribute and a ParentEntities child. That is why each
     * new child gets its own empty ParentEntities before it is attached.
     */
    void buildTree(Element parent) throws Exception {
        Element child = null;

        PreparedStatement ps = _conn.prepareStatement(GET_CONSTRAINTS_SQL);
        String parentTable = parent.getAttribute("name").getValue();
        ps.setString(1, parentTable);
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            String constraintName = rs.getString(1);
            String parentConstraintName = rs.getString(2);

            String parentColumn, fkColumn;

                //Get fk column name
            fkColumn = getConstraintCol(parent, constraintName)[0];

            // The referenced table comes from this column lookup on the referenced constraint, and
            // it replaces parentTable for the rest of the iteration.
            String[] parentConstraintCol = getConstraintCol(parent, parentConstraintName);
            parentColumn = parentConstraintCol[0];
            parentTable = parentConstraintCol[1];

            child = new Element("Entity");
            child.setAttribute("name", parentTable);
            child.setAttribute("fk", fkColumn);
            child.setAttribute("refColumn", parentColumn);

            Element parentEntitiesNode = new Element("ParentEntities");
            child.getChildren().add(parentEntitiesNode);

            parent.getChild("ParentEntities").getChildren().add(child);

            // A table already on the path from the root (including the table itself) is added
            // but not expanded, which avoids endless recursion on reference cycles.
            if (!isOnPath(parent, parentTable)) {
                buildTree(child);
            }
        }
        rs.close();
        ps.close();
    }

    /**
     * Walks up through getParent and skips ParentEntities elements by their name. It stops at the
     * first non-Element, such as the Document. For root A with child B, checking B for A returns
     * true.
     */
    private static boolean isOnPath(Element entity, String table) {
        Object node = entity;
        while (node instanceof Element) {
            Element e = (Element) node;
            if ("Entity".equals(e.getName()) && table.equals(e.getAttributeValue("name"))) {
                return true;
            }
            node = e.getParent();
        }
        return false;
    }

    /**
     * Keeps only the last row's column and table, so a multi-column key reports one column. The
     * result is null when no row matches.
     */
    String[] getConstraintCol(Element parent, String constraintName) throws Exception {
        PreparedStatement ps = _conn.prepareStatement(GET_CONSTRAINT_COL_SQL);
        parent.getChildren();
        ps.setString(1, constraintName);
        ResultSet rs = ps.executeQuery();

        String[] col = null;
        while (rs.next()) {
            String colName = rs.getString(1);
            String tableName = rs.getString(2);

            col = new String[2];
            col[0] = colName;
            col[1] = tableName;
        }

        rs.close();
        ps.close();

        return col;
    }

    /**
     * Closes the shared connection when the object is collected, since no other method closes it.
     */
    protected void finalize() {
        try {
            _conn.close();
        } catch (Exception e) {}
    }

    private static XMLOutputter XMLout = new XMLOutputter();

    public static void main(String [] args) throws Exception {

            // test to determine parent fk dependencies of a table
        ForeignKeyUtil util = new ForeignKeyUtil();
        util.connect();

        String table = "ALLIANCE";
        if (args.length > 0) { table = args[0]; }

        Element root = new Element("Entity");
        root.setAttribute("name", table);

        Element parentEntitiesNode = new Element("ParentEntities");
        root.getChildren().add(parentEntitiesNode);

        Document jdomDoc = new Document(root);

        util.buildTree(root);

        XMLout.setIndent(true);
        XMLout.setNewlines(true);
        XMLout.output(jdomDoc, System.out);
    }

}
