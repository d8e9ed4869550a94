/*
 * Holds one import project row read from a JDBC ResultSet. init copies nine columns of the
 * cursor's current row into fields, four getters expose the id, name, description and status, and
 * getProjectInfoInHtml renders all nine values as a two-column HTML table. An instance made with
 * the no-argument constructor keeps default values until init is called.
 */
package org.priratra.hdms.exchange;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ImportProjectInfo {

    private long _projectId;
    private String _projectName;
    private String _projectDescription;
    private String _projectNotes;
    private String _projectStatus;
    private String _lastModDate;
    private String _lastModUser;
    private String _createUser;
    private String _createDate;

    public ImportProjectInfo() {
    }

    /**
     * Reads the row the cursor is on now, so the caller must already have moved it with rs.next().
     * Any SQLException from reading a column is passed to the caller.
     */
    public ImportProjectInfo(ResultSet rs) throws SQLException {
        init(rs);
    }


    /**
     * Returns the _projectId
     *
     * @return Returns the _projectId.
     */
    public long getProjectId() {
        return _projectId;
    }

    public String getProjectDescription() {
        return _projectDescription;
    }

    public String getProjectName() {
        return _projectName;
    }

    public String getProjectStatus() {
        return _projectStatus;
    }

    /**
     * Each value goes into its own table row. A null String field appears as the text "null",
     * because StringBuffer.append(String) writes null that way.
     */
    public String getProjectInfoInHtml() {
        StringBuffer buf = new StringBuffer();
        buf.append("<table>");
        buf.append("<tr><td>Project ID</td><td>")
                .append(_projectId).append("</td></tr>");
        buf.append("<tr><td>Project Name</td><td>")
                .append(_projectName).append("</td></tr>");
        buf.append("<tr><td>Project Description</td><td>").
                append(_projectDescription).append("</td></tr>");
        buf.append("<tr><td>Project Status</td><td>").
                append(_projectStatus).append("</td></tr>");
        buf.append("<tr><td>rec_create_date</td><td>")
                .append(_createDate).append("</td></tr>");
        buf.append("<tr><td>rec_create_user</td><td>")
                .append(_createUser).append("</td></tr>");
        buf.append("<tr><td>rec_last_mod_date</td><td>")
                .append(_lastModDate).append("</td></tr>");
        buf.append("<tr><td>rec_last_mod_user</td><td>")
                .append(_lastModUser).append("</td></tr>");
        buf.append("<tr><td>project_notes</td><td>")
                .append(_projectNotes).append("</td></tr>");
        buf.append("</table>");
        return buf.toString();
    }

    /**
     * Columns are read by label, so a result set without one of these nine labels raises
     * SQLException. Dates are kept in the driver's string form, and getLong gives 0 when the id is
     * SQL NULL.
     */
    public void init(ResultSet rs) throws SQLException {
        _projectId = rs.getLong("import_project_id");
        _projectName = rs.getString("project_name");
        _projectDescription = rs.getString("project_desc");
        _projectStatus = rs.getString("project_status");
        _projectNotes = rs.getString("project_notes");
        _lastModDate = rs.getString("rec_last_mod_date");
        _lastModUser = rs.getString("rec_last_mod_user");
        _createUser = rs.getString("rec_create_user");
        _createDate = rs.getString("rec_create_date");
    }
}
