/*
 * Answers questions about one table's columns and foreign keys by reading a TableInfo taken from
 * the shared DbSchemaCache in the constructor. Foreign keys are split into two groups: non-domain
 * keys as reported by TableInfo, and domain keys, which are all other foreign key columns;
 * getFKTables and getDomainFieldNames both apply that split.
 */
package org.priratra.hdms.export;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

import org.priratra.hdms.util.db.DbSchemaCache;
import org.priratra.hdms.util.db.ForeignKeyInfo;
import org.priratra.hdms.util.db.TableInfo;

public class TableInfoAdapter {

    private static DbSchemaCache _schema = DbSchemaCache.getInstance();
    private TableInfo _tableInfor;

    //xml schema tags
    public static final String ENTITY = "Entity";
    public static final String CHILD_ENTITYS = "ChildEntities";
    public static final String FIELDS = "Fields";
    public static final String FIELD = "Field";
    public static final String PRIMARY_KEY = "primaryKey";
    public static final String PARENT_KEY = "parentKey";


    public TableInfoAdapter(String tableName) {
        _tableInfor = _schema.getTableInfo(tableName);
    }


    public String getPrimaryKey() {
        return _tableInfor.getPrimaryKeyColumnName();
    }


    /**
     *
     * @return TreeMap[] the first TreeMap is about domain foreign keys, the second one is about non-domain foreign keys.
     */
    public TreeMap[] getFKTables() {
        // Both maps go from foreign key column to referenced table, sorted by column name. With
        // keys A->X and B->Y where B is non-domain, results[0] is {A=X} and results[1] is {B=Y}.
        TreeMap fkTableMap = new TreeMap();
        TreeMap nonDomainFkTableMap = new TreeMap();
        ForeignKeyInfo[] theKeys = _tableInfor.getForeignKeys();
        ForeignKeyInfo[] domainKeys = _tableInfor.getNonDomainForeignKeys();
        for (int i = 0; i < domainKeys.length; i++)
        {
            nonDomainFkTableMap.put(domainKeys[i].getColName(),
                    domainKeys[i].getRefTabName());
        }
        Set nonDomainKeys = nonDomainFkTableMap.keySet();

        //build fkTables map
        for (int i = 0; i < theKeys.length; i++)
        {
            String fkName = theKeys[i].getColName();

            // Columns already in the non-domain map are skipped, so a column appears in only one
            // of the two maps.
            if (!nonDomainKeys.contains(fkName))
            {
                fkTableMap.put(fkName, theKeys[i].getRefTabName());
            }
        }
        TreeMap[] results = new TreeMap[2];
        results[0] = fkTableMap;
        results[1] = nonDomainFkTableMap;
        return results;
    }


    public String getTableViewName() {
        return _tableInfor.getViewName();
    }


    public String getColViewName(String columnName) {
        return _tableInfor.makeDispName(columnName);
    }



    public String[] getDisplayfieldNames() {
        HashSet domainFields = getDomainFieldNames();

        String[] fieldNames = _tableInfor.getColumnNames();
        // Domain foreign key columns are replaced by their display names in the array returned by
        // getColumnNames; other columns keep their plain names.
        for (int i = 0; i < fieldNames.length; i++)
        {
            if (domainFields.contains(fieldNames[i]))
            {
                fieldNames[i] = _tableInfor.makeDispName(fieldNames[i]);
            }
        }
        return fieldNames;
    }


    public HashSet getDomainFieldNames() {
        HashSet domainFieldNames = new HashSet();
        HashSet nonDomainfkNames = new HashSet();
        ForeignKeyInfo[] fks = _tableInfor.getForeignKeys();
        ForeignKeyInfo[] nonDomainfks = _tableInfor.getNonDomainForeignKeys();
        for (int i = 0; i < nonDomainfks.length; i++) {
            nonDomainfkNames.add(nonDomainfks[i].getColName());
        }
        for (int i = 0; i < fks.length; i++)
        {
            domainFieldNames.add(fks[i].getColName());
        }
        // Set difference: every foreign key column minus the non-domain ones, the same split
        // getFKTables uses for its first map.
        domainFieldNames.removeAll(nonDomainfkNames);
        return domainFieldNames;
    }


    public boolean isSubType()
    {
        // A table counts as a subtype when its primary key has an owner.
        return _tableInfor.getPrimaryKeyOwner() != null;
    }
}
