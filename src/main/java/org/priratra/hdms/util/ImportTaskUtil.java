/*
 * Looks up import task metadata starting from an import detail id. It maps the detail to its task
 * or project id, then returns the task's stored XML, or a default task built from an entity's
 * logical schema when the detail has no task. Ids are appended to fixed SQL text, and each lookup
 * uses a statement from the shared DbSchemaCache that it closes itself.
 */
package org.priratra.hdms.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.priratra.hdms.util.db.DbSchemaCache;
import org.jdom.Element;

/**
 * Utility class for querying the import task XML metadata
 */
public class ImportTaskUtil {
    private static final String GET_TASK_XML = 
        "SELECT XML_META_DATA FROM IMPORT_TASK WHERE IMPORT_TASK_ID = ";
    private static final String GET_TASKS_SQL = 
        "SELECT IMPORT_TASK_ID FROM IMPORT_TASK WHERE IMPORT_PROJECT_ID = ";
    private static final String GET_TASK_ID_FROM_DETAIL = 
        "SELECT IMPORT_TASK_ID " +
        " FROM IMPORT_DETAIL WHERE IMPORT_DETAIL_ID = ";
    private static final String GET_IMPORT_PROJECT_ID = 
        "SELECT IMPORT_PROJECT_ID FROM IMPORT_DETAIL WHERE IMPORT_DETAIL_ID = ";

    /**
     * Returns -1 when no detail row matches or its project id is NULL; SQL errors come back
     * unchecked with the detail id in the message.
     */
    public static long getImportProjectId(long detailId) {
        Statement st = DbSchemaCache.getInstance().getStatement();
        ResultSet rs = null;
        long impId = -1;
        try {
            rs = st.executeQuery(GET_IMPORT_PROJECT_ID + detailId);
            // getObject is checked because getLong gives 0 for a NULL column, which could not be
            // told apart from a real id.
            if (rs.next() && rs.getObject(1) != null) {
                impId = rs.getLong(1);
            }
        } catch (SQLException sqe) {
            throw new RuntimeException("error trying to get projectid for import_detail " + detailId,
                                       sqe);
        } finally {
            DbSchemaCache.close(rs);
            DbSchemaCache.close(st);
        }
        return impId;
    }

    public static long getTaskId(long detailId) {
        Statement st = DbSchemaCache.getInstance().getStatement();
        ResultSet rs = null;
        long taskId = -1;
        try {
            rs = st.executeQuery(GET_TASK_ID_FROM_DETAIL + detailId);
            if (rs.next() && rs.getObject(1) != null) {
                taskId = rs.getLong(1);
            }
        } catch (SQLException sqe) {
            throw new RuntimeException("error trying to get taskId for import_detail " + detailId,
                                       sqe);
        } finally {
            DbSchemaCache.close(rs);
            DbSchemaCache.close(st);
        }
        return taskId;
    }

    private static Element getTaskXmlMeta(long taskId) throws Exception {
        return ClobUtil.getJDomElement(GET_TASK_XML + taskId);
    }

    public static Element getRuleXmlData(String domainName, long detailId) throws Exception {
        Element taskEle = null;

        // A result of -1 (no detail row or a NULL task id) selects the default task built from the
        // logical schema of domainName.
        long taskId = getTaskId(detailId);
        if (getTaskId(detailId) == -1) {
            taskEle = getDefaultTask(domainName);
        } else {
            taskEle = getTaskXmlMeta(taskId);
        }
        return taskEle;
    }

    public static Element getDefaultTask(String domainName) {
        Element taskEle = null;
        Element logicalEle = LogicalSchemaUtil.getRootElement(domainName);
        if (logicalEle != null) {
            taskEle = new Element("Task");
            taskEle.setAttribute("name", domainName);
            // The root is cloned because JDOM refuses to add an element that still belongs to its
            // document; the result is a Task element named after domainName holding that copy.
            taskEle.addContent((Element)logicalEle.clone());
        }
        return taskEle;
    }
}
