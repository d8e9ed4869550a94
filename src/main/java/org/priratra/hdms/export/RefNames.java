/*
 * Derives view names from a table name: at most 26 characters of it plus "_DVW" or "_UVW",
 * optionally followed by a space and the full name as an alias; display names come from the shared
 * schema cache.
 */
package org.priratra.hdms.export;

import org.priratra.hdms.util.db.DbSchemaCache;

public class RefNames {

    private static DbSchemaCache _schema = DbSchemaCache.getInstance();
    public static String getTableDVWName(String tableName) {
        // A name already containing a space is returned unchanged; otherwise "ORDERS" gives
        // "ORDERS_DVW ORDERS".
        if (tableName.trim().indexOf(' ') > -1) //entity's view name is specified
        {
            return tableName;
        } else
        {
            return getTableDVWNameOnly(tableName) + " " + tableName;
        }
    }


    public static String getTableDVWNameOnly(String tableName) {
        // Longer names are cut to 26 characters, so the view name is at most 30 characters long.
        if (tableName.length() > 26)
        {
            tableName = tableName.substring(0, 26);
        }
        return tableName + "_DVW";
    }


    public static String getTableUVWName(String tableName) {

        if (tableName.trim().indexOf(' ') > -1) //entity's view name is specified
        {
            return tableName;
        } else
        {
            return getTableUVWNameOnly(tableName) + " " + tableName;
        }
    }


    public static String getTableUVWNameOnly(String tableName) {
        String truncatedTableName = tableName;
        if (tableName.length() > 26)
        {
            truncatedTableName = tableName.substring(0, 26);
        }
        return truncatedTableName + "_UVW";
    }


    public static String getDisplayName(String tableName, String colName) {
        return _schema.getTableInfo(tableName).makeDispName(colName);
    }

}
