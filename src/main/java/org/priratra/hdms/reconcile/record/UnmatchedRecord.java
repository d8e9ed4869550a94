/*
 * Represents a target-table row that the import left unmatched, loads its column values from the
 * table's view, and lets the user flag it for deletion or keeping. getUnmatchedRecords queries
 * import_unmatched_target for one parent import detail and groups the records by table name, and
 * each constructor then reads the full target row. toggleDelete flips the delete indicator and
 * marks this record and its parent dirty; saveToDB writes the indicator back only while dirty. The
 * HTML methods render the record either as a child row with view and delete/keep links or as a
 * standalone table.
 */
package org.priratra.hdms.reconcile.record;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.JOptionPane;

import org.priratra.hdms.reconcile.HtmlBase;
import org.priratra.hdms.reconcile.HtmlDisplayer;
import org.priratra.hdms.reconcile.Record;
import org.priratra.hdms.reconcile.RecordHtmlView;
import org.priratra.hdms.reconcile.SqlHandyMethods;
import org.priratra.hdms.util.db.ColInfo;
import org.priratra.hdms.util.db.DbSchemaCache;
import org.priratra.hdms.util.db.DbUtils;
import org.priratra.hdms.util.db.TableInfo;

/**
 * UnmatchedRecord - target record in import_unmatched_target that was not
 * matched during the import process.
 */
public class UnmatchedRecord implements ChildRecord {
    /**
     * Set by setDirty and cleared only after saveToDB has committed.
     */
    private boolean _isDirty;
    private Record _parent = null;
    private long _unmatchedId; // import_unmatched_target_id
    /**
     * Primary key value of the target row, read from pk_id and used to look that row up in the
     * table's view.
     */
    private long _origId;
    private String _tableName;
    private String _keyName;
    /**
     * "Y" in any case means the row is to be deleted; any other value, including null, means keep.
     */
    private String _deleteInd;
    private String _deleteStatus;
    /**
     * Maps column name to display string; stays empty when the target row is not found.
     */
    private HashMap _fieldsMap;
    private TableInfo _ti;
    /**
     * Shared instance, used only for its anchor-tag helper.
     */
    private static HtmlBase htmlBase = new HtmlBase();
   /**
    * Excludes rows whose deletion status is COMMITTED unless their DELETE_IND is N; rows with a
    * NULL status always qualify.
    */
   static final String GET_UNMATCHED_TARGET =
        "SELECT * FROM import_unmatched_target WHERE parent_import_detail_id = ? AND (DELETE_STATUS IS NULL OR DELETE_STATUS <> 'COMMITTED' OR DELETE_IND='N')";
    static final String UPDATE_UNMATCHED_TARGET_SQL =
        "UPDATE import_unmatched_target SET delete_ind = ? WHERE import_unmatched_target_id = ?";
    /**
     * Each construction issues one more query, through createFields, to load the target row's
     * values.
     */
    private UnmatchedRecord(Record parent, ResultSet rs, String tableName)
          throws Exception{
      _parent = parent;
      _unmatchedId = rs.getLong("import_unmatched_target_id");
      _origId = rs.getLong("pk_id");
      _tableName = tableName;
      _ti = DbSchemaCache.getInstance().getTableInfo(_tableName);
      _keyName = _ti.getPrimaryKeyColumnName();
      _deleteInd = rs.getString("delete_ind");
      _deleteStatus = rs.getString("delete_status");
      createFields();

    }
    /**
     * Returns a map from table name to an ArrayList of records in result-set order, or an empty
     * map when nothing qualifies; rows for tables A, B, A give {A:[r1,r3], B:[r2]}.
     */
    public static HashMap getUnmatchedRecords(long parentRecId, Record parent)
          throws Exception {
        HashMap match = new HashMap();
        Connection connection = null;
        PreparedStatement preSt = null;
        ResultSet resultSet = null;
        try {
            connection = DbUtils.getConnectionInstance();
            preSt = connection.prepareStatement(GET_UNMATCHED_TARGET);
            preSt.clearParameters();
            preSt.setLong(1, parentRecId);
            resultSet = preSt.executeQuery();
            for (; resultSet.next(); ) {
                String tableName = resultSet.getString("table_name");
                ArrayList cs = (ArrayList) match.get(tableName);
                if (cs == null) {
                    cs = new ArrayList();
                    match.put(tableName, cs);
                }
                cs.add(new UnmatchedRecord(parent, resultSet,tableName));
            }
            return match;
        }finally{
          DbUtils.close(preSt,resultSet);
          DbUtils.releaseConnectionInstance(connection);
        }
    }

  /**
   * Builds SELECT * FROM <view> WHERE <pk> = ? and copies every column listed in the table
   * metadata into _fieldsMap.
   */
  private void createFields()
    throws Exception{
    _fieldsMap = new HashMap();
    PreparedStatement preSt = null;
    ResultSet resultSet = null;
    Connection connection = null;
    StringBuffer sb = new StringBuffer();
    String empty = "";
    sb.append("SELECT * FROM ");
    sb.append(_ti.getViewName());
    sb.append(" WHERE ");
    sb.append(_keyName);
    sb.append(" = ?");
    String sql = sb.toString();
    try {
        connection = DbUtils.getConnectionInstance();
        preSt = connection.prepareStatement(sql);
        preSt.clearParameters();
        preSt.setLong(1, _origId);
        resultSet = preSt.executeQuery();
        if(resultSet.next() == true){
          ColInfo[] cs = _ti.getColumns();
          for(int i =0; i< cs.length;i++) {
            String colName = cs[i].getName();
            // Domain columns are read from their display-name column in the view but stored under
            // the raw column name, so lookups by column name get the readable value.
            if(cs[i].isDomain()) {
              _fieldsMap.put(colName,SqlHandyMethods.getResEmptyString(resultSet,
                                                                _ti.makeDispName(colName)));
            }
            else {
              _fieldsMap.put(colName,SqlHandyMethods.getResEmptyString(resultSet,colName));
            }
          }
        }
        else {
          // The record is still built; its cells later render as &nbsp;.
          showMatchedMissing();
        }

    }finally {
        DbUtils.close(preSt,resultSet);
        DbUtils.releaseConnectionInstance(connection);
    }

  }
  /**
   * showMessageDialog blocks until the user dismisses it; construction then continues with an
   * empty field map.
   */
  private void showMatchedMissing() {
    JOptionPane.showMessageDialog(_parent.getRecordDialog(),
                                  "UnMatched record with " + _keyName + " = " + _origId
                                  +
                                  " not found in the target database",
                                  "Unmatched record Missing!",
                                  JOptionPane.ERROR_MESSAGE);

  }

    /**
     * Also marks the parent, so the parent is dirty whenever any of its unmatched children is.
     */
    public void setDirty() {
      _isDirty = true;
      _parent.setDirty();
    }
    public void saveToDB()
        throws Exception {
      // Skips the database entirely when nothing has changed since the last successful save.
      if(!_isDirty) return;
      PreparedStatement preSt = null;
      Connection connection = null;
      try {
          connection = DbUtils.getConnectionInstance();
          preSt = connection.prepareStatement(UPDATE_UNMATCHED_TARGET_SQL);
          preSt.clearParameters();
          preSt.setString(1, _deleteInd);
          preSt.setLong(2, _unmatchedId);
          preSt.executeUpdate();
          connection.commit();
      }finally{
          DbUtils.close(preSt);
          DbUtils.releaseConnectionInstance(connection);
      }
      // Reached only if the update and commit succeed; when either throws, the flag stays set and
      // a later save retries.
      _isDirty =  false;
    }
    public boolean isDelete() {
      return "Y".equalsIgnoreCase(_deleteInd);
    }
    public void toggleDelete(){
      // Y becomes N, and null or any other value becomes Y.
      _deleteInd = isDelete() ? "N":"Y";
      setDirty();
    }
    public String getDelete_status(){
      return _deleteStatus;
    }
    /**
     * Field names with the auditing fields and the primary key removed; these are the columns this
     * record contributes to the child table.
     */
    public Set getFieldSetAsChild(){
      Set set = RecordHtmlView.copySet(_fieldsMap.keySet());
      set.removeAll(Record.auditingFieldSet);
      set.remove(_keyName);
      return set;
    }

    /**
     * Rows follow HashMap iteration order, so column order is unspecified; the heading states
     * delete or keep only when the parent allows accept/reject.
     */
    public String getHtml(){
      StringBuffer sb = new StringBuffer();
      Map.Entry fe;
      Iterator iter = _fieldsMap.entrySet().iterator();
      if(_parent.isFieldAcceptRejectable()){
         sb.append("<h2>This record will be ");
         if (isDelete())
             sb.append("<b>deleted</b>");
         else sb.append("<b>kept</b>");
         sb.append(" in the target database</h2>");
      }
      else{
        sb.append("<h2>Unmatched target:</h2>");
      }
      sb.append("<table>");
      while(iter.hasNext()){
        fe = (Map.Entry) iter.next();
        sb.append("<tr>");
        sb.append(
            "<td width = '270' align = 'left'  valign = 'top'>");
        sb.append("<b>" + fe.getKey() + ":</b></td>");
        sb.append("<td width = '500' align = 'left'  valign = 'top'>");
        sb.append(fe.getValue());
        sb.append("</td></tr>");
      }
      sb.append("</table>");

      return sb.toString();
    }
    public void showView(){
      new HtmlDisplayer(_parent.getRecordDialog()).showHtml(getHtml());
    }
    /**
     * The first cell holds a view link and, when the parent allows accept/reject, a delete/keep
     * link; each href has the form table?action=code&index=row, e.g. T?action=40&index=3.
     */
    public String getHtmlAsChild(int row, Set tdSet,boolean showAll){
      StringBuffer sb = new StringBuffer();
      sb.append("<td>");
      StringBuffer href = new StringBuffer();

      href.append(_tableName);
      href.append("?action=");
      href.append(40);
      href.append("&index=");
      href.append(row);
      sb.append(htmlBase.getAnchorTag(href.toString(),
                                      "browse-u.gif",
                                      "View unmatched target data"));
      sb.append(HtmlBase.emptyImage);
      if(_parent.isFieldAcceptRejectable()){
        sb.append(getDelKeepLink(row));
      }
      sb.append("</td>\n");
      sb.append(getHtmlTdAsChild(tdSet,showAll));
      return sb.toString();
    }
    private String getDelKeepLink(int row){
      StringBuffer href = new StringBuffer();
      href.append(_tableName);
      href.append("?action=");
      href.append(41);
      href.append("&index=");
      href.append(row);
      // The icon and tooltip show the current state and offer the opposite action.
      String icon =   isDelete() ? "red-x.gif" :"check.gif";
      String alt =  isDelete() ? "Unmatched target set to be deleted. Click here to keep this record":
       "Unmatched target set to be preserved. Click here to delete this record";
      return htmlBase.getAnchorTag(href.toString(),
                                   icon,alt);
    }

    public String getHtmlTdAsChild(Set fields,boolean showAll){
      StringBuffer sb = new StringBuffer();
      for (Iterator iter = fields.iterator(); iter.hasNext(); ) {
            String e = (String) iter.next();
            sb.append("<td>");
            // Values are shown in full when showAll is set or only one column is requested;
            // otherwise each value is truncated.
            if (showAll || fields.size() < 2) {
                sb.append(HtmlBase.addEmptyChar(getDataValue(e)));
            }
            else {
                sb.append(HtmlBase.trunctChildField(getDataValue(e)));
            }
            sb.append("</td>\n");
        }
        return sb.toString();
    }

    public String getHtmlAsChildView(boolean showInActive,Set tds){
      // Rows flagged for deletion are hidden unless showInActive is true.
      if(!showInActive && isDelete()) return "";

      StringBuffer sb = new StringBuffer();
      sb.append("<tr>");
      for (Iterator i = tds.iterator(); i.hasNext(); ) {
           String t = (String) i.next();
           sb.append("<td>");
           // A single column is shown in full; with two or more columns, every value is truncated.
           if(tds.size()  < 2) {
             sb.append(HtmlBase.addEmptyChar(getDataValue(t)));
           }
           else{
            sb.append(HtmlBase.trunctChildField(getDataValue(t)));
           }
           sb.append("</td>");
      }
      sb.append("</tr>");
      return sb.toString();
    }
    /**
     * Keys not in _fieldsMap, such as columns absent from the table metadata, fall back to a
     * non-breaking space.
     */
    private String getDataValue(String key){
      String ret =  (String) _fieldsMap.get(key);
      if(ret == null) ret = "&nbsp;";
      return ret;
    }
    /**
     * Returns -1 when DISPLAY_ORDER is absent or not an integer, so such records sort ahead of any
     * non-negative order in ChildRecordComparator; "5" gives 5 and "abc" gives -1.
     */
    public int getDisplayOrder(){
      int ret = -1;
      String t = (String) _fieldsMap.get("DISPLAY_ORDER");
      if(t != null) {
        try{
          ret = Integer.parseInt(t);
        }
        catch(Exception f){
        }
      }
      return ret;
    }
  }
