package org.priratra.hdms.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.priratra.hdms.util.db.DbSchemaCache;
import org.priratra.hdms.util.db.TableInfo;
import org.priratra.util.LogUtil;

/** 
 * All the information used by hdmsExchange to deal with
 * super-sub-type can be fed by this class
 */

public class SuperTypeInfo {
    private static Logger _log = LogUtil.getLogger("org.priratra.hdms.util");
    private static DbSchemaCache _schema = DbSchemaCache.getInstance();
  
    /**
     * if <code>argSubTableName</code> is a subType
     * this method returns a <br>String[]</br>
     * containning its superType's tablename and OUUid field name
     * and SeqUid field name
     * @return  the return value can be <code>null</code>
     * if the <code>argSubTableName</code> is not a 
     * subType or its superType has no OUUid field
     * @param   argSubTableName  a tablename
     */
    public static String[] getSuperUid(String argSubTableName) throws Exception {
        //1. get the tableInfo of the <code>argSubTableName</code>
        TableInfo childTi = _schema.getTableInfo(argSubTableName);

        //2. get the name of the superTable that owns the primary key
        String superTableName = childTi.getPrimaryKeyOwner();
        
        //if it is not a subType
        if (superTableName == null) {
            // A table with no primary key owner is not a subtype, and the caller gets null.
            _log.log(Level.SEVERE, argSubTableName + " is not a subType");
            return null;
        }
        Debug.println("DEBUG: " + superTableName + " is superType of " +
                      argSubTableName);
        // Layout is [0] super table, [1] OU uid column, [2] seq uid column. The array becomes null
        // when the OU uid column is null or blank; a null seq uid column is kept.
        String retVal[] =
            new String[3];
      
        TableInfo superTi = _schema.getTableInfo(superTableName);
        retVal[0] = superTableName;
        retVal[1] = superTi.getOuUidColumnName();
        retVal[2] = superTi.getSeqUidColumnName();
        if (retVal[1] == null || "".equals(retVal[1].trim())) {
            retVal = null;
        }
        return retVal;
    }
}
