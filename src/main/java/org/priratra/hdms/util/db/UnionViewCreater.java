package org.priratra.hdms.util.db;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Date;

/** Class to create union views (_UVW) for any tables that might be in need of them.
 *
 * Requires one argument, the filename of your .dbci file.
 *
 * A second argument is a string of table names, separated by spaces.  If this second argument is provided, only
 * union views for these table names are created.  If no second argument is specified, all HDMS tables
 * get their associated UNION views generated.
 *
 */
public class UnionViewCreater {

  private UnionViewCreater() { }

  public static void main(String[] args) throws Exception {
    if (args.length == 0) {
      throw new RuntimeException("No .dbci filename passed in!");
    }

    // Its result is unused. This is the only place args[0] is read, and it runs before the schema
    // cache is fetched.
    DbConnector.getInstance(args[0]);
    DbSchemaCache dbSchemaCache = DbSchemaCache.getInstance();
    String deleteSchema = dbSchemaCache._dbConnector.getDeleteSchema();
    String[] tableNames;
    boolean haveTableNamesParam = (args.length > 1);
    if (haveTableNamesParam) {
      // Two spaces in a row give an empty entry in the list, which is then looked up like any
      // other name.
      tableNames = args[1].split(" "); // split space-separated list into String[]
    } else {
      tableNames = dbSchemaCache.getHdmsTableNames();
    }

    Connection con = null;
    Statement stat = null;

    System.out.println("-- UNION views _UVW for HDMS");
    System.out.println("-- Generated on " + (new Date()));
    System.out.println();

    try {
      con = dbSchemaCache.getConnection();
      String tableName = null;
      String selectList = null;
      String deleteTableName;
      boolean deleteTableExists;

      // A table whose info can't be read is reported on both streams and skipped, so the other
      // tables still get their views.
      for (int tableNum = 0; tableNum < tableNames.length; tableNum++) {
        TableInfo tabInfo = null;
        try {
          tabInfo = dbSchemaCache.getTableInfo(tableNames[tableNum]);
        } catch (Exception ex) {
          System.err.println("-- ERROR (getting tableinfo for " + tableNames[tableNum] + "): " + ex.getMessage());
          System.out.println("-- ERROR (getting tableinfo for " + tableNames[tableNum] + "): " + ex.getMessage());
          continue;
        }
        tableName = tabInfo.getName();

        deleteTableExists = false;
        deleteTableName = null;
        // With no delete schema, each view holds only live rows and no table probe is run.
        if (deleteSchema != null) {
          deleteTableName = deleteSchema + "." + tableName + "_DEL";
          System.out.println("-- " + (tableNum + 1) + ": " + tableName + ", deleted table: " + deleteTableName);

          // check to see if the deleted table we're looking for is actually there.
          // If it isn't, just leave out the deleted-table-union part of the view query
          String checkQuery = "SELECT count(*) FROM " + deleteTableName;
          // The probe records a failure in getException() instead of throwing, so a missing _DEL
          // table just drops the deleted-rows branch.
          QueryUtil qu = new QueryUtil(dbSchemaCache, checkQuery);
          qu.setThrowExceptions(false);
          qu.execute();
          if (qu.getException() != null) {
            System.out.println("-- No such table: " + deleteTableName + ".  Skipped.");
            qu.reset();
          } else {
            deleteTableExists = true;
          }
          qu.reset();
        }
        selectList = tabInfo.createDVWSelectList();
        String query = "CREATE OR REPLACE VIEW " + tableName + "_UVW AS";
        // Both UNION ALL branches must have the same columns. Live rows fill DELETED_BY with ' '
        // and DELETION_DATE with NULL. For table FOO and schema DEL this gives "SELECT 'Y' ...
        // FROM DEL.FOO_DEL UNION ALL SELECT 'N' ... FROM FOO".
        if ((deleteSchema != null) && deleteTableExists) {
          query += "\n SELECT 'Y' AS DEL_IND, " + selectList
          + ", DELETED_BY, DELETION_DATE"
          + "\n FROM " + deleteTableName
          + "\n UNION ALL";
        }
        query += "\n SELECT 'N' AS DEL_IND, " + selectList
        + ", ' ' AS DELETED_BY, TO_DATE(NULL) AS DELETION_DATE"
        + "\n FROM " + tabInfo.getName();
        // Each statement is followed by ";" and messages start with "--", so stdout can be rerun
        // as a SQL script.
        System.out.println(query);
        System.out.println(";\n");

        // A failed view is reported and the loop goes on. The statement is closed after every
        // table.
        try {
          stat = con.createStatement();
          stat.execute(query);
        } catch (Exception ex) {
          System.err.println("-- ERROR (creating view " + tableName + "_UVW): " + ex.getMessage());
          ex.printStackTrace(System.err);
          System.out.println("-- ERROR (creating view " + tableName + "_UVW): " + ex.getMessage());
          ex.printStackTrace(System.out);
        } finally {
          DbSchemaCache.close(stat);
        }
      }

      System.out.println("-- UnionViewCreator done.\n");
    } catch (Exception ex1) {
      System.err.println("-- ERROR: " + ex1.getMessage());
      ex1.printStackTrace(System.err);
      System.out.println("-- ERROR: " + ex1.getMessage());
      ex1.printStackTrace(System.out);
    } finally {
      // The connection is released even if the loop stops on an error.
      dbSchemaCache.releaseConnection(con);
    }

  } // public static void main(String[] args)
}
