/*
 * Generates one view per logical entity that shows the generic IMPORT_DETAIL rows of that entity
 * as typed, named columns. The constructor loads per-entity extra fields from
 * conf/HoldingAreaViewConfig.xml. createViews runs init, which turns IMPORT_DETAIL's own columns
 * into the tracking fields. getViewSql then builds each view from the cached table schema, the
 * foreign-key display columns and those extra fields. The SQL is printed as a script and, unless
 * scripts-only is set, executed and committed one view at a time.
 */
package org.priratra.hdms.util.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.priratra.hdms.util.LogicalSchemaUtil;
import org.priratra.util.JdomUtils;
import org.jdom.Document;
import org.jdom.Element;

/**
 * This class creates database views that users of the
 * IMPORT_DETAIL table need for viewing the IMPORT_DETAIL table
 * in a logical format.
 */
public class ImportDetailViewCreator {
    public static final String VIEW_APPEND = "_HVW";
    public static final String HOLDING_PREFIX = "HA_";
    public static final String IMPORT_DETAIL = "IMPORT_DETAIL";
    public static final String CONF_FILE = "conf/HoldingAreaLogicalTables.xml";

    public static final String GET_IMPORT_DETAIL_SQL =
        "SELECT * FROM IMPORT_DETAIL WHERE 1=2 ";

    private String _trackingFields=null;
    private DbSchemaCache _schema;
    private boolean _scriptsOnly = false;

    private HashMap _entityConfigs = new HashMap ();

    public ImportDetailViewCreator() {
        _schema = DbSchemaCache.getInstance();
        readConfig();
    }

    public static String getLogicalViewName(String tableName) {
        // Example: a 30-character table name is cut to 26 characters and gets _HVW, giving 30;
        // names of up to 26 characters stay whole, so the result is at most 30 characters.
        return (tableName.length() < 27 ? tableName :
                tableName.substring(0, 26)) + VIEW_APPEND;
    }

    public static String getHAColName(String colName) {
        String retval = HOLDING_PREFIX + colName;
        // Example: a 30-character column becomes 33 characters with the prefix and is cut to its
        // first 31; shorter results pass unchanged.
        return (retval.length() < 31 ? retval : retval.substring(0, 31));
    }

    public String getViewSql(String tableName) throws Exception {
        TableInfo ti = _schema.getTableInfo(tableName);
        ColInfo[] colValue = ti.getColumns();
        StringBuffer retval = new StringBuffer();
        String name;
        int i;

        retval.append("CREATE OR REPLACE VIEW "
            + getLogicalViewName(tableName));
        // Relies on init having set _trackingFields; before that, the text null would be written
        // into the SELECT list.
        retval.append(" AS \n" + "SELECT " + _trackingFields);
        for (i = 0; i < colValue.length; i++) {
            retval.append("\n, ");
            name = colValue[i].getName();
            // A foreign-key column yields up to two view columns. The first is a lookup of the
            // referenced table's display value, named by makeDispName, and is added only when
            // ForeignKeyDisplay knows that table. The second, an HA_FK_Disp column under the
            // column's own name, is always added.
            if (colValue[i].isForeignKey()) {
                String dispTab = colValue[i].fkInfo.getRefTabName();
                String dispCol = ForeignKeyDisplay.getDisplayCol(dispTab);
                if (dispCol!=null) {
                    // Domain references use HA_D_lookup and other references use HA_FK_lookup.
                    // Both receive the project id, the detail id, and the column, table and
                    // display names as quoted literals.
                    if (colValue[i].isDomain()) {
                        retval.append("HA_D_lookup");
                    }
                    else {
                        retval.append("HA_FK_lookup");
                    }
                    retval.append("(import_project_id, import_detail_id, ");
                    retval.append("'" + name + "', ");
                    retval.append("'" + dispTab + "', ");
                    retval.append("'" + dispCol + "' ");
                    String fake = ti.makeDispName(name);
                    retval.append(" ) AS " + fake);
                    retval.append("\n, ");
                }
                retval.append("HA_FK_Disp(import_detail_id, '" + name +
                    "') AS " + name);
            }
            else {
                // Plain columns pick their extraction function by type: numeric first, then date,
                // and text for any other type.
                if (colValue[i].isNumericType()) {
                    retval.append("GETNUMIMPORTCOL(import_detail_id, '");
                }
                else if (colValue[i].isDateType()) {
                    retval.append("GETDATEIMPORTCOL(import_detail_id, '");
                }
                else {
                    retval.append("GETTEXTIMPORTCOL(import_detail_id, '");
                }
                retval.append(name + "') AS " + name);
            }
        }
        Iterator iter = getAdditionalFields(tableName).iterator();
        while (iter.hasNext()) {
            retval.append("\n, ").append(iter.next());
        }
        // Only IMPORT_DETAIL rows whose table_name equals the entity name appear in the view.
        retval.append("\nFROM import_detail WHERE table_name = '"
            + tableName + "'");
        return retval.toString();
    }

    private void createViews() throws Exception {
        Connection conn;
        Statement stmt = null;
        String[] entityNames;
        String entityName;
        int i;
        String sql = null;
        System.out.println("-- HOLDING AREA views " + VIEW_APPEND +
            " for HDMS");
        System.out.println("-- Generated on " + new Date());
        System.out.println();
        try {
            conn = _schema.getConnection();
            conn.setAutoCommit(false);
            stmt = conn.createStatement();
            // init must run first because getViewSql copies the tracking fields it builds.
            init(stmt);
            entityNames = LogicalSchemaUtil.getEntityNames();
            for (i = 0; i < entityNames.length; i++) {
                // The upper-cased name is the key for both getTableInfo and the config lookup, so
                // an Entity name in the config must be upper case to match.
                entityName = entityNames[i].toUpperCase();
                System.out.println("\n-- Define holding area view for " +
                    entityName + ".");
                sql = getViewSql(entityName);
                System.out.println(sql);
                // With scripts-only set, the SQL is only printed; otherwise each view is committed
                // on its own.
                if (!_scriptsOnly) {
                    stmt.executeUpdate(sql);
                    conn.commit();
                }
                System.out.println("/\n-- End of holding area view for " +
                    entityName + ".");
            }
        }
        catch (Exception e) {
            // Prints the failing SQL and the trace to both streams, then rethrows so main ends
            // with the error.
            System.err.println("Error sql is: " + sql);
            e.printStackTrace(System.out);
            System.err.println("Error sql is: " + sql);
            e.printStackTrace(System.err);
            throw e;
        }
        finally {
            DbSchemaCache.close(stmt);
            _schema.releaseConnection ();
        }
    }

    /** Reads the per-entity view configuration, keyed by entity name. */
    private void readConfig() {
        Document doc = null;
        try {
            doc = JdomUtils.openDocument("conf/HoldingAreaViewConfig.xml");
        }
        catch (Exception e) {
            throw new RuntimeException("Error reading file \""
                + "conf/HoldingAreaViewConfig.xml" + "\"\n" + e, e);
        }

        String entName;
        Element root = doc.getRootElement();
        List children = root.getChildren("Entity");
        for (Iterator it = children.iterator(); it.hasNext();) {
            Element el = (Element) it.next();
            entName = el.getAttributeValue("name");
            // A repeated Entity name replaces the earlier element.
            _entityConfigs.put(entName, el);
        }
    }

    private List getAdditionalFields(String tableName) {
        Element ent = (Element)_entityConfigs.get(tableName);
        // Entities missing from the config get no extra columns.
        if (ent==null) return Collections.EMPTY_LIST;
        List retval = new ArrayList();
        Element af = ent.getChild("AdditionalFields");
        List fields = af.getChildren("Field");
        Iterator iter = fields.iterator();
        String name, value;
        while (iter.hasNext()) {
            Element field = (Element)iter.next();
            name = field.getAttributeValue("name");
            value = field.getText();
            // Example: <Field name="X"> A || B </Field> becomes "A || B AS X".
            retval.add(value.trim() + " AS " + name);
        }
        return retval;
    }

    private void init (Statement stmt) throws Exception {
        StringBuffer sb = new StringBuffer();
        ResultSet rs = null;
        int i;
        String colName;
        try {
            // The condition 1=2 returns no rows, so only the column metadata of IMPORT_DETAIL is
            // read.
            rs = stmt.executeQuery(GET_IMPORT_DETAIL_SQL);
            ResultSetMetaData md = rs.getMetaData();
            for (i = 1; i <= md.getColumnCount(); i++) {
                if (i > 1) sb.append("\n, ");
                colName = md.getColumnName(i).toUpperCase();
                // Any column ending in IMPORT_DETAIL_ID is written as plain IMPORT_DETAIL_ID.
                // Every other column is aliased with the HA_ prefix; for example, TABLE_NAME
                // becomes TABLE_NAME AS HA_TABLE_NAME.
                if (colName.endsWith("IMPORT_DETAIL_ID")) {
                    sb.append("IMPORT_DETAIL_ID");
                }
                else {
                    sb.append(colName + " AS " + getHAColName(colName));
                }
            }
            _trackingFields = sb.toString();
        }
        finally {
            DbUtils.close (rs);
        }
    }

    public void setScriptsOnly(boolean value) {
        _scriptsOnly = value;
    }

    public static void main(String[] args) throws Exception {
        if (args.length==0) {
            // The first argument is the .dbci file, which is handed to DbConnector.getInstance
            // before the constructor touches the schema.
            throw new RuntimeException("No .dbci filename passed in!");
        }
        DbConnector.getInstance(args[0]);
        ImportDetailViewCreator dvc =
            new ImportDetailViewCreator();
        dvc.createViews();
        System.out.println("Done");
    }
}
