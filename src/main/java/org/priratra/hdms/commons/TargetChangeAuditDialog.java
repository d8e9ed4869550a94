/*
 * Shows the audit history of target-database columns changed since a record was matched, in a
 * modal dialog, and lets the user save that table as an HTML file. showAuditingData borrows a
 * connection and runs a query built from the record's name, matched id and import-detail id.
 * getAuditingData turns each result row into an HTML table row and adds the record's current field
 * value beside the audited one. The finished HTML is kept in _text, so the save action writes
 * exactly what is displayed.
 */
package org.priratra.hdms.commons;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

import org.priratra.hdms.export.XmlChooser;
import org.priratra.hdms.util.db.DbUtils;
import org.priratra.util.ContainerBounds;
import org.priratra.util.HtmlEscaper;
import org.priratra.util.LogUtil;
import org.priratra.util.gui.WindowUtil;

public  class    TargetChangeAuditDialog extends JDialog {

  /**
   * Warnings from this dialog go to the logger named for the import tool, not to one named after
   * this class.
   */
  private static Logger _log = LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool");

  private Box          _southBox = Box.createHorizontalBox();
  protected JButton    _saveHtmlButton;
  protected JButton    _closeButton;
  protected JEditorPane    _detailArea = new JEditorPane();
  /**
   * HTML fragment shown in _detailArea, which saveAsHtml wraps in html and body tags; it stays
   * null until showAuditingData runs.
   */
  protected String     _text;

  public TargetChangeAuditDialog(JDialog parent) {
    // Modal, so the show() call in showAuditingData blocks until the user closes the dialog.
    super(parent, true);

    Container c = getContentPane();

    createActionButtons();
    c.add(_southBox, "South");

    _detailArea.setEditable(false);
    c.add(new JScrollPane(_detailArea), "Center");
    // This content type makes the later setText parse the audit table as HTML instead of showing
    // the raw markup.
    _detailArea.setContentType("text/html");
  }

  private void createActionButtons() {
    // Leading glue; addButton adds glue after every button, so each button sits between
    // stretchable gaps and the row stays evenly spread.
    _southBox.add(Box.createHorizontalGlue());

    _saveHtmlButton = addButton("Save as html", 'S');
    _saveHtmlButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          saveAsHtml();
        }

      });

    _closeButton = addButton("Close", 'C');
    _closeButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          closeDialog();
        }

      });
  }

  /**
   * Protected so subclasses can append extra buttons to the same south row with the same spacing.
   */
  protected JButton addButton(String name, char mnemonic) {
    JButton button = new JButton(name);
    button.setMnemonic(mnemonic);
    _southBox.add(button);
    _southBox.add(Box.createHorizontalGlue());
    return button;
  }

  /**
   * Retrieves audit trail data from the audit_log and audit_log_column tables.
   * If there is no data, shows a line saying so.
   */
  public void showAuditingData(RecordBase record) {
    Connection conn = null;
    Statement  stmt = null;
    try {
      conn = DbUtils.getConnectionInstance();
      stmt = conn.createStatement();

      String data = getAuditingData(record, stmt);

      // Null means the query matched no rows, so there is nothing worth saving and the save button
      // is turned off.
      if (data == null) {
        _saveHtmlButton.setEnabled(false);
        _text = "No auditing data";
      } else {
        _text = data;
      }
      _detailArea.setText(_text);
      setBounds(ContainerBounds.getSmallCenterBounds());
      this.setTitle("Target Data Changes Since Matching");
      this.show();
    } catch (Exception ex) {
      _log.log(Level.WARNING, "Error in showAuditingData", ex);
      showException(ex);
    } finally {
      DbUtils.close(stmt);
      DbUtils.releaseConnectionInstance(conn);
    }
  }

  /**
   * Each row gives field name, audit date, user name, old value and comments, then the record's
   * current value; a column that findNonPkField cannot resolve, such as a key column, gets a
   * non-breaking space.
   */
  protected String getAuditingData(RecordBase record, Statement stmt)
      throws Exception {
    ResultSet  rs = null;

    try {
      rs = stmt.executeQuery(createSQL(record));
      StringBuffer auditingData = new StringBuffer();
      while (rs.next()) {
        String fieldName = getResult(rs, 1);
        auditingData.append("<tr>");
        auditingData.append("<td>" + fieldName + "</td>");
        auditingData.append("<td>" + getResult(rs, 2) + "</td>");
        auditingData.append("<td>" + getResult(rs, 3) + "</td>");
        auditingData.append("<td>" + getResult(rs, 4) + "</td>");
        auditingData.append("<td>" + getResult(rs, 5) + "</td>");
        FieldBase field = record.findNonPkField(fieldName);
        auditingData.append("<td>" + ((field == null) ? "&nbsp;" : HtmlEscaper.escape(String.valueOf(field.getDbValue()))));
        auditingData.append("</td></tr>");
      }
      // Any single row adds well over ten characters, so a shorter buffer can only mean no rows
      // were read.
      if (auditingData.length() < 10) {
        return null;
      }
      // The header is prepended only after rows are known to exist, so an empty result never
      // produces a bare table.
      auditingData.insert(0, getTableHeader(record));
      auditingData.append("</Table>");
      return auditingData.toString();
    } finally {
      DbUtils.close(rs);
    }
  }

  private String getTableHeader(RecordBase record) throws Exception {
    StringBuffer sb = new StringBuffer();
    sb.append("<Table border = '1'><caption align = 'left'>");
    sb.append(record.getName() + " (primary key id = " + record.getMatchedId());
    sb.append(") In target data base has been changed since matching.");
    sb.append(" It may affect matching and this record may need to be rematched.");
    sb.append(" The following is the auditing info");
    sb.append("</caption><tr><th>Field name</th>");
    sb.append("<th>Audit date</th><th>User name</th>");
    sb.append("<th>Old value</th><th>Comments</th>");
    sb.append("<th>Current value</th></tr>");
    return sb.toString();
  }

  /**
   * A null column becomes a non-breaking-space entity, so empty cells keep their borders; other
   * values are escaped text of toString().
   */
  private String getResult(ResultSet rs, int i) throws Exception {
    Object obj = rs.getObject(i);
    if (obj == null) {
      return "&nbsp";
    }
    return HtmlEscaper.escape(obj.toString());
  }

  /**
   * Joins audit_log_column to audit_log on audit_log_id and keeps entries for the record's matched
   * id and table name. It also requires the audit date to come after the record's match date; for
   * matched id 42 and id 7 this gives "primary_key_id = 42" and "import_detail_id = 7".
   */
  private String createSQL(RecordBase record) {
    // quotes in the table name are doubled so it stays a single SQL literal
    String tableName = String.valueOf(record.getName()).replace("'", "''");
    StringBuffer sql = new StringBuffer();
    sql.append("SELECT COLUMN_NAME, audit_date, user_name, old_value, comments FROM");
    sql.append(" audit_log_column a, audit_log b WHERE a.audit_log_id = ");
    sql.append(" b.audit_log_id AND");
    sql.append(" primary_key_id = " + record.getMatchedId());
    sql.append(" AND table_name = '" + tableName + "'");
    // If no import_detail row has this id, the subquery yields NULL, the comparison is never true
    // and no rows are returned.
    sql.append(" AND audit_date > (SELECT MATCH_DATE FROM IMPORT_DETAIL");
    sql.append(" WHERE import_detail_id = " + record.getId() + ")");
    return sql.toString();
  }

  private void closeDialog() {
    // Only hides the dialog, and it is not disposed.
    setVisible(false);
  }

  /**
   * Saves the dialog data to a file in html format.
   */
  private void saveAsHtml() {
    File file = XmlChooser.getSaveFile(this, "title", "html");
    if (file == null) { // no filename was given or dialog was canceled
      return;
    }

    try {
      // FileWriter replaces any existing file and writes in the platform default encoding.
      PrintWriter pw = new PrintWriter(new FileWriter(file));
      pw.println("<html><head></head><body>");
      pw.println(_text);
      pw.println("</body></html>");
      pw.close();
      // PrintWriter swallows I/O errors, so checkError after close is the only sign that a write
      // or the close failed; the failure is turned into an exception so the catch shows it.
      if (pw.checkError()) {
        throw new IOException("Could not write " + file);
      }
    } catch (Exception e) {
      _log.log(Level.WARNING, "Error in closeDialog", e);
      showException(e);
    }
  }

  /**
   *    Displays the exception in a dialog box.
   *@param    t    exception to display
   */
  protected void showException(Exception t) {
    WindowUtil.showException(this, t);
  }

}
