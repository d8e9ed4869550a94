/*
 * Modal dialog for editing a project's info together with the date from which auditing data is
 * exported. showProjectProperty fills the info panel and date field, then blocks in show() until
 * the dialog is hidden. When OK is accepted and the panel is dirty, it returns the panel's info
 * with the trimmed date text stored as the audit date; otherwise it returns null. okClicked only
 * accepts after the date passes a strict yyyy-MM-dd check. The static helpers supply the audit
 * date elsewhere, falling back to twelve months before now.
 */
package org.priratra.hdms.export;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.priratra.util.LogUtil;

public class ProjectPropertyDialog extends AbstractOkCancelDialog
{

    private static Logger _log =
            LogUtil.getLogger("org.priratra.hdms.export.ExportTool");

    private ExportElementInfoPanel _contentPanel;
    private JTextField _dateField;
    /**
     * Shared by the static date helpers and the instance validation, so the strict mode set in
     * hasFormatError stays on for later uses.
     */
    private static SimpleDateFormat formatter =
            new SimpleDateFormat("yyyy-MM-dd");

    public ProjectPropertyDialog(JFrame owner)
    {
        super(owner, true);
        _contentPanel = new ExportElementInfoPanel();
        _dateField = new JTextField(12);

        getContentPane().add(_contentPanel, BorderLayout.CENTER);
        JPanel datePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        datePanel.add(new JLabel("Export auditing since:     "));
        datePanel.add(_dateField);
        datePanel.add(new JLabel("Format(yyyy-mm-dd)"));
        getContentPane().add(datePanel, BorderLayout.NORTH);
    }

    public static String getAuditExportDate(ProjectInfo info)
    {
        String s = info.getAuditDate();
        // A stored date that is null or shorter than two characters (for example "" or "x") is
        // replaced by the default.
        if (s == null || s.length() < 2)
        {
            s = getDefaultDate();
        }
        return s;
    }

    public static String getDefaultDate()
    {
        GregorianCalendar ca = new GregorianCalendar();
        // Moves the current date back twelve calendar months, then formats it as yyyy-MM-dd.
        ca.add(GregorianCalendar.MONTH, -12);
        return formatter.format(ca.getTime());
    }

    public ProjectInfo showProjectProperty(ProjectInfo dialoginfo)
    {
        _contentPanel.showInfo(dialoginfo);
        _dateField.setText(getAuditExportDate(dialoginfo));
        setTitle("Project " + dialoginfo.getFileName());
        // Reset before showing, so closing or cancelling the dialog leaves it false and no info is
        // returned.
        _ok = false;
        setSize(800, 400);
        // show() on this modal dialog blocks until okClicked or cancel hides it, so the checks
        // below see the user's final choice.
        show();
        ProjectInfo newInfo = null;
        if (_ok && _contentPanel.isDirty())
        {
            newInfo = (ProjectInfo) _contentPanel.getInfo();
            newInfo.setAuditDate(_dateField.getText().trim());
        }
        return newInfo;
    }

    private boolean hasFormatError()
    {
        boolean error = false;
        String s = _dateField.getText().trim();
        try
        {
            // Text that fails a strict parse or has characters left over is rejected.
            formatter.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            // parse returns null when nothing matches; for example, empty text or a month of 13
            // under strict parsing does this. A valid date followed by extra characters leaves the
            // index short of the text length. Both cases go to the catch block.
            if (formatter.parse(s, pos) == null || pos.getIndex() != s.length())
            {
                throw new ParseException("Unparseable date: \"" + s + "\"", pos.getIndex());
            }
        }
        catch (Exception ex)
        {
            JOptionPane.showMessageDialog(
                    this,
                    "Date format error: " + ex.getMessage(),
                    "Date Format Error:",
                    JOptionPane.ERROR_MESSAGE);
            _log.log(
                    Level.SEVERE,
                    ex.getMessage()
                            + " exception caught in ProjectPropertyDialog.hasFormatError()",
                    ex);
            // The error is shown and logged here, so callers only need the boolean.
            error = true;
        }
        return error;
    }
    protected void okClicked()
    {
        // On a bad date the dialog stays open with focus on the date field, so _ok stays false
        // until a valid date is entered.
        if (hasFormatError())
        {
            _dateField.requestFocus();
        }
        else
        {
            _ok = true;
            _contentPanel.getInfo();
            setVisible(false);
        }
    }

}
