/*
 * A Swing window that runs a HoldingAreaExtract report for a project ID or a test SQL query
 * against a chosen template file, writes the output to a temporary text file and shows that file
 * in an editable text area. The north panel's listeners pass typed values to setProjectId, setSql
 * and setTemplate. Each setter stores the value in a field and calls readyToRunReport, which
 * enables the execute button. executeReport hands those fields to one reused extract object, then
 * loads the output through setDocument and loadDocument into the centre pane. Firing the pane's
 * "page" property ends each load. The south panel copies the viewed file elsewhere, shows load
 * status, closes the window or opens the file outside the viewer. main loads connection parameters
 * before building the window.
 */
package org.priratra.util.wm;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;

import org.priratra.hdms.reporting.HoldingAreaExtract;
import org.priratra.hdms.reporting.ReportFileChooser;
import org.priratra.hdms.util.Debug;
import org.priratra.hdms.util.db.ConnectionParameters;
import org.priratra.hdms.util.db.DbConnector;
import org.priratra.util.FileUtil;

/**
 * WebMacro Report Template Tester.
 *
 * Usage: Run the top-level class to open and process your template
 * against an actual SQL query. This will return up to 40 rows from the
 * database to be exported against your template.
 */
public class WMTemplateTester extends javax.swing.JFrame {

    /**
     * The largest file the document viewer will display.
     */
    private static final int MAX_SIZE_TO_VIEW = 1000000; // 1MB

    /**
     * Indicates the state of a load operation.
     */
    private JLabel _loadingState;

    /**
     * A text field to show the current template file path.
     */
    private JTextField _openTemplateFileField;

    /**
     * A text field to show the current path to save the document to.
     */
    private JTextField _saveFileField;

    /**
     * A text field to show the current view file path.
     */
    private JTextField _viewFileField;

    /**
     * A text field to show the current project ID.
     */
    JTextField _projectIdField;
    
    /**
     * The central display area.
     */
    private JTextArea _pane;
    
    /**
     * Editable test SQL area. setSql replaces whatever the user typed with the row-limited query
     * it builds, so the area always shows the query that will actually run.
     */
    JTextArea _sqlPane;

    /**
     * A button that lauches the file chooser dialog to select the file to view.
     */
    private JButton _openFileForView;

    /**
     * A button that lauches the file chooser dialog to select the template file.
     */
    private JButton _openTemplate;

    /**
     * A button that lauches the file chooser dialog to save the document.
     */
    private JButton _saveFileAs;

    /**
     * A button that executes the SQL against the database, populates the
     * template and displays the result.
     */
    private JButton _executeReport;

    /**
     * When set, view using word-wrap.     
     */
    private JToggleButton _wordWrapToggle;

    /**
     * Controlling class for opening and saving files.
     */    
    private ReportFileChooser _chooser;

    /**
     * Points at this frame so the anonymous listeners can call its methods. It is assigned after
     * the panels are built, which only matters if a listener fires during construction.
     */
    WMTemplateTester _viewer;

    /**
     * Absolute or typed path of the template; null when none is set. Together with _projID or _sql
     * it decides whether a report may run.
     */
    private String _templateFileName;

    /**
     * -1 means no project. It holds 0 until setProjectId first runs, and readyToRunReport treats
     * any value above -1 as a chosen project.
     */
    private int _projID;

    /**
     * Row-limited query built by setSql, or null when the SQL area is empty.
     */
    private String _sql;

    /**
     * Created by the first executeReport and reused by later runs. dispose and finalize release
     * it.
     */
    private HoldingAreaExtract _process;

    /**
     * File currently shown or last chosen. saveDocumentAs copies it and the no-argument
     * openInBrowser opens it.
     */
    private File _viewFile;

    /**
     * Shared layout constraints. getSouthComponent reuses this object without creating one, so
     * getNorthComponent must run first, as the constructor's order ensures.
     */
    private GridBagConstraints _c;

    /**
     * Built once and cached by getNorthComponent.
     */
    private JPanel _panelNorth;

    /**
     * Built once and cached by getSouthComponent.
     */
    private JPanel _panelSouth;

    /**
     * Plain-text editor kit used by loadDocument to create and fill documents. It is created last
     * in the constructor, and nothing that runs during construction reads it.
     */
    private EditorKit _kit;

    public WMTemplateTester() {
        super("WebMacro Plain Text Template tester");
        // Panel order matters: the north panel creates _c, which the south panel needs.
        getContentPane().add(getNorthComponent(), "North");
        getContentPane().add(new JScrollPane(getCenterComponent(),
                            JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                            JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED),"Center");
        getContentPane().add(getSouthComponent(), "South");
        _viewer = this;
        _chooser = ReportFileChooser.getInstance();
        // Chooser slot 0 remembers the template directory and slot 1 the output directory.
        // openTemplateAction uses slot 0, and the open and save actions use slot 1.
        _chooser.setLastUsedDir(0, "conf/wmtemplates");
        _chooser.setLastUsedDir(1, "output");
        _kit = new DefaultEditorKit();
    }


    /**
     * Lays out a grid: project ID in row 0, the SQL area over rows 1 to 4, template in row 6, the
     * execute button in row 7, the view file in row 8 and the wrap toggle in row 9. It then wires
     * every input to its setter or action.
     */
    protected JPanel getNorthComponent() {
        if (_panelNorth != null) {
            return _panelNorth;
        }

        _panelNorth = new JPanel();
        _panelNorth.setLayout(new GridBagLayout());
        _c = new GridBagConstraints();
        _c.gridwidth = 1;
        _c.gridheight = 1;
        _c.anchor = GridBagConstraints.EAST;
        _c.fill = GridBagConstraints.NONE;
        _c.weightx = 0;
        _c.weighty = 0;

        _c.gridy = 0;
        _c.gridx = 0;
        JLabel label = new JLabel("Project ID: ", JLabel.RIGHT);
        _panelNorth.add(label, _c);
        _c.anchor = GridBagConstraints.WEST;
        _c.gridx = 1;
        _projectIdField = new JTextField(10);
        _panelNorth.add(_projectIdField, _c);

        _c.gridy = 1;
        _c.gridx = 0;
        _c.weighty = 1;
        _c.weightx = 0;
        _c.anchor = GridBagConstraints.EAST;
        label = new JLabel("Test SQL: ", JLabel.RIGHT);
        _panelNorth.add(label, _c);
        _c.anchor = GridBagConstraints.WEST;
        _c.fill = GridBagConstraints.HORIZONTAL;
        _c.gridx = 1;
        _c.weighty = 0;
        _c.weightx = 1;
        // The SQL scroller spans four rows and three columns, so the template row starts below it
        // at gridy 6.
        _c.gridheight = 4;
        _c.gridwidth = 3;
        _sqlPane = new JTextArea();
        _sqlPane.setEditable(true);
        _sqlPane.setLineWrap(true);
        _sqlPane.setWrapStyleWord(true);
        _sqlPane.setRows(4);
        JScrollPane sqlscroller = new JScrollPane(_sqlPane,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        _panelNorth.add(sqlscroller, _c);

        _c.gridy = 6;
        _c.gridheight = 1;
        _c.anchor = GridBagConstraints.WEST;
        _c.fill = GridBagConstraints.NONE;
        _c.gridx = 0;
        _c.gridwidth = 1;
        _c.weightx = 0;
        label =  new JLabel("WebMacro Template: ", JLabel.RIGHT);
        _panelNorth.add(label, _c);

        _c.weightx = 1;
        _c.gridx = 1;
        _c.gridwidth = 1;
        _c.fill = GridBagConstraints.HORIZONTAL;
        _openTemplateFileField = new JTextField(32);
        _panelNorth.add(_openTemplateFileField, _c);

        _c.weightx = 0;
        _c.gridwidth = 1;
        _c.fill = GridBagConstraints.HORIZONTAL;
        _c.gridx = 3;
        _openTemplate = new JButton("...");
        _panelNorth.add(_openTemplate, _c);

        _c.gridx = 1;
        _c.gridy = 7;
        _c.anchor = GridBagConstraints.WEST;
        _c.gridwidth = 2;
        _c.fill = GridBagConstraints.NONE;
        _executeReport = new JButton(
            "Execute Template (Report) Now");
        // No template is set yet, so this leaves the execute button disabled until the inputs are
        // complete.
        readyToRunReport();
        _panelNorth.add(_executeReport, _c);

        // The toggle sits in row 9, below the view-file row that is added after it.
        _c.gridy = 9;
        _c.gridx = 3;
        _c.gridwidth = 1;
        _wordWrapToggle = new JToggleButton("wrap");
        _panelNorth.add(_wordWrapToggle, _c);

        _c.anchor = GridBagConstraints.WEST;
        _c.gridy = 8;
        _c.gridx = 0;
        _c.weightx = 0;
        _c.fill = GridBagConstraints.NONE;
        label = new JLabel("View File: ", JLabel.RIGHT);
        _panelNorth.add(label, _c);
        _c.gridx = 1;
        _c.weightx = 1;
        _c.gridwidth = 2;
        _c.fill = GridBagConstraints.HORIZONTAL;
        _viewFileField = new JTextField(32);
        _panelNorth.add(_viewFileField, _c);

        _c.weightx = 0;
        _c.gridwidth = 1;
        _c.fill = GridBagConstraints.HORIZONTAL;
        _c.gridx = 3;
        _openFileForView = new JButton("...");
        _panelNorth.add(_openFileForView, _c);

        // Enter and loss of focus both commit the project ID. setProjectId then rewrites the field
        // in normalised form.
        _projectIdField.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    _viewer.setProjectId(_projectIdField.getText());
                }
            }
        );

        _projectIdField.addFocusListener(
            new FocusAdapter() {
                public void focusLost(FocusEvent e) {
                    _viewer.setProjectId(_projectIdField.getText());
                }
            }
        );

        // SQL is committed only when the area loses focus, not while typing.
        _sqlPane.addFocusListener(
            new FocusAdapter() {
                public void focusLost(FocusEvent e) {
                    _viewer.setSql(_sqlPane.getText());
                }
            }
        );

        _openTemplate.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    _viewer.openTemplateAction((JComponent)e.getSource());
                }
            }
        );

        // A typed template path takes effect only on Enter. The "..." button sets it through the
        // chooser instead.
        _openTemplateFileField.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    _viewer.setTemplate(_openTemplateFileField.getText());
                }
            }
        );

        _executeReport.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    _viewer.executeReport();
                }
            }
        );

        _wordWrapToggle.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    _viewer.flipWordWrap();
                }
            }
        );

        _openFileForView.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    _viewer.openDocumentAction((JComponent)e.getSource());
                }
            }
        );

        // A typed view path is loaded only on Enter.
        _viewFileField.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    _viewer.setDocument(_viewFileField.getText());
                }
            }
        );

        return _panelNorth;
    }


    /**
     * Line wrap is set on and then flipped off by flipWordWrap, so the pane starts unwrapped to
     * match the unselected wrap toggle. The "page" property listener is the single place where a
     * successful load is reported.
     */
    protected JTextArea getCenterComponent() {
        _pane = new JTextArea();
        _pane.setEditable(true);
        _pane.setLineWrap(true);
        _pane.setWrapStyleWord(true);
        flipWordWrap();
        _pane.addPropertyChangeListener(
            new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent e) {
                    String name = e.getPropertyName();
                    if( name.equals("page") ) loadComplete();
                }
            }
        );

        return _pane;
    }


    /**
     * Three rows: save path with its "..." button, a status label, and the Close and Open In
     * Browser buttons. It reuses _c from getNorthComponent.
     */
    protected JPanel getSouthComponent() {
        if (_panelSouth != null) {
            return _panelSouth;
        }

        _panelSouth = new JPanel();
        _panelSouth.setLayout(new GridBagLayout());
        _c.gridwidth = 1;
        _c.gridheight = 1;
        _c.anchor = GridBagConstraints.EAST;
        _c.fill = GridBagConstraints.NONE;
        _c.weightx = 0;
        _c.weighty = 0;

        _c.gridx = 0;
        _c.gridy = 0;
        JLabel label = new JLabel("Save as: ", JLabel.RIGHT);
        _panelSouth.add(label, _c);
        _c.gridy = 1;
        label = new JLabel("Status: ", JLabel.RIGHT);
        _panelSouth.add(label, _c);

        _c.weightx = 1;
        _c.gridx = 1;
        _c.gridy = 0;
        _c.fill = GridBagConstraints.HORIZONTAL;
        _saveFileField = new JTextField(32);
        _panelSouth.add(_saveFileField, _c);

        _loadingState = new JLabel("                  ", JLabel.LEFT);
        _loadingState.setForeground(Color.black);
        _c.gridy = 1;
        _panelSouth.add(_loadingState, _c);

        _c.weightx = 0;
        _c.gridx = 2;
        _c.gridy = 0;
        _saveFileAs = new JButton("...");
        _panelSouth.add(_saveFileAs, _c);

        _c.gridy = 2;
        _c.gridx = 1;
        _c.fill = GridBagConstraints.NONE;
        _c.anchor = GridBagConstraints.CENTER;
        JButton close = new JButton("Close");
        close.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Routes Close through processWindowEvent so the registered window listeners
                    // run. Under main, that listener ends the program.
                    _viewer.processWindowEvent(new WindowEvent(_viewer,WindowEvent.WINDOW_CLOSING));
                }
            }
        );
        _panelSouth.add(close, _c);
        // Open In Browser button
        _c.gridx = 2;
        _c.anchor = GridBagConstraints.EAST;
        JButton goToFile = new JButton("Open In Browser");
        goToFile.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                	_viewer.openInBrowser();
                }
            }
        );
		_panelSouth.add(goToFile, _c);

        _saveFileField.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // On Enter, the typed path is used directly as the copy target.
                    _viewer.saveDocumentAs(new File(_saveFileField.getText()));
                }
            }
        );

        _saveFileAs.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    _viewer.saveDocumentAction((JComponent)e.getSource());
                }
            }
        );

        return _panelSouth;
    }

    /*
     * Uses a string to derive the project id. Used when the input is from a
     * swing control.
     */
    public void setProjectId(String input) {
        // Text that is not an integer, including an empty field, becomes -1 and clears the field.
        // For example, "12a" throws NumberFormatException and yields -1. "-5" parses but is still
        // mapped to -1 by the int overload.
        try {
            int i = Integer.parseInt(input);
            _viewer.setProjectId(i);
        }
        catch (NumberFormatException nfe) {
            _viewer.setProjectId(-1);
            _projectIdField.setText("");
            _viewer.paintComponent(_projectIdField);
        }
    }

    /**
     * Any negative value collapses to -1, the no-project marker. Otherwise the field is rewritten
     * from the int, so "007" is shown as "7".
     */
    public void setProjectId(int project) {
        if (project < 0) {
            _projID = -1;
            _projectIdField.setText("");
        }
        else {
            _projID = project;
            _projectIdField.setText(Integer.toString(project));
        }
        paintComponent(_projectIdField);
        readyToRunReport();
    }


    /**
     * The upper-cased text is tested three ways. Text containing "ROWNUM " is kept as it is, so a
     * query already limited by an earlier call is not limited twice. For example, "select a from t
     * where x=1" becomes "select a from t where x=1 AND ROWNUM < 41", and "select a from t" gets "
     * WHERE ROWNUM < 41". Either way at most 40 rows return.
     */
    public void setSql(String sql) {
        if (sql != null && sql.length() > 0) {
            if (sql.toUpperCase().indexOf("ROWNUM ") > 0) {
                _sql = sql;
            }
            // An appended limit would bind to the last OR or UNION branch, or follow an ORDER BY
            // or GROUP BY, so such a query is wrapped instead: "SELECT * FROM (...) WHERE ROWNUM < 41".
            else if (sql.toUpperCase().matches("(?s).*\\b(OR|ORDER\\s+BY|GROUP\\s+BY|UNION|INTERSECT|MINUS)\\b.*")) {
                _sql = "SELECT * FROM (" + sql + ") WHERE ROWNUM < 41";
            }
            else {
                // Any "WHERE " after the first character counts, so the limit is joined with AND.
                if (sql.toUpperCase().indexOf("WHERE ") > 0) {
                    _sql = sql + " AND ROWNUM < 41";
                }
                else {
                    _sql = sql + " WHERE ROWNUM < 41";
                }
            }
            _sqlPane.setText(_sql);
        }
        else {
            // Empty or null input clears the query, and running then depends on the project ID.
            _sql = null;
            _sqlPane.setText("");
        }
        // Repaints at once so the rewritten query is visible even while the event thread stays
        // busy.
        paintComponent(_sqlPane);
        readyToRunReport();
    }


    /**
     * Empty input is stored as null so readyToRunReport sees no template. The path is not checked
     * for existence here.
     */
    public void setTemplate(String template) {
        if (template != null && !template.equals("")) {
            _templateFileName = template;
            _openTemplateFileField.setText(template);
        }
        else {
            _templateFileName = null;
            _openTemplateFileField.setText("");
        }
        paintComponent(_openTemplateFileField);
        readyToRunReport();
    }

    /**
     * Set the contents of the document to view. If the file is too
     * large, asks the user if they want to open the file in a
     * browser.
     *
     */
    public void setDocument(File file) {
        // Passing false means this is a file the user chose, so its directory becomes the
        // remembered output directory.
        setDocument(file, false);
    }


    /**
     * Set the contents of the document to view from a filename
     *
    */
    public void setDocument(String filename) {
        setDocument(new File(filename));
    }
    
    

    /**
     * Attempt to open a URL. If it opens up ok, then it will be
     * displayed, otherwise a dialog box will show up indicating that
     * there was a problem with opening the file.
     */
    public boolean setDocument(URL url) {
        // Disables the view-file field and shows "Loading..." before reading. Firing "page" on the
        // pane afterwards lets loadComplete re-enable the field and reset the cursor. The
        // exception path does that work itself.
        try {
            hourglassCursor();
            _viewFileField.setEnabled(false);
            paintComponent(_viewFileField);
            _saveFileField.setText("");
            paintComponent(_saveFileField);
            _loadingState.setText("Loading...");
            paintComponent(_loadingState);

            Document doc = loadDocument(url);
            // The size is counted in document characters against the 1,000,000 limit. The file
            // overload checks bytes before this point.
            if (doc.getLength() > MAX_SIZE_TO_VIEW) {
                JOptionPane.showMessageDialog(_pane, new String[] {
                    "Document is too large for the viewer. size= " + doc.getLength(),
                    url.toExternalForm()
                }, "Error loading file into viewer", JOptionPane.ERROR_MESSAGE);
                loadFailed();
                _pane.setText("Unable to display document -- it is too large for this viewer. \n" +
                        "You can still save the file under a different name even though you cannot view it here.\n\n" +
                        ">To open in a browser, cut and paste the file name above into your browser's address line.");
                paintComponent(_pane);
                _pane.firePropertyChange("page", false, true);
                defaultCursor();
                return false;
            }
            else {
                _pane.setDocument(doc);
                _pane.firePropertyChange("page", false, true);
                defaultCursor();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println(e);
            System.err.println("error during page load");
            JOptionPane.showMessageDialog(_pane, new String[] { "Unable to open file", url.toExternalForm() }, "File Open Error", JOptionPane.ERROR_MESSAGE);
            _loadingState.setText("Failed");
            paintComponent(_loadingState);
            _viewFileField.setEnabled(true);
            defaultCursor();
            return false;
        }
    }


    /**
     * Set the contents of the document to view. If the file is too
     * large, asks the user if they want to open the file in a
     * browser.
     *
     * @param file - the File to load into the viewer.
     * @param temp - boolean to indicate if this is a temporary file
     */
    public void setDocument(File file, boolean temp) {
        // Report output arrives with temp true, so it does not overwrite the remembered output
        // directory. A file over 1,000,000 bytes is never read into the pane. The user may instead
        // open it externally, and Cancel leaves the pane unchanged. Smaller files go through the
        // URL overload.
        try {
            if (!temp) _chooser.setLastUsedDir(1, file);
            _viewFile = file;
            _viewFileField.setText(file.getPath());
            URL url = file.toURL();
            if (file.length() > MAX_SIZE_TO_VIEW) {
                int opt = JOptionPane.showConfirmDialog(_pane,
                        new String[] {"Document is too large for the viewer. Do you want to open it in a browser?", file.getPath() },
                        "Error loading file into viewer", JOptionPane.OK_CANCEL_OPTION );
                loadFailed();
                if (opt == JOptionPane.OK_OPTION) {
                    _pane.setText("Unable to display document -- it is too large for this viewer. \n" +
                            "You can still save the file under a different name even though you cannot view it here.");
                    paintComponent(_pane);
                    openInBrowser(_viewFile);
                }
            }
            else {
                setDocument(url);
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println(e);
            System.err.println("error during page load");
            JOptionPane.showMessageDialog(_pane, new String[] { "Unable to open file", file.getAbsolutePath() }, "File Open Error", JOptionPane.ERROR_MESSAGE);
            loadFailed();
        }
    }


    /**
     * Activate the open file dialog.
     */
    private void openTemplateAction(JComponent source) {
        // Uses chooser slot 0 with the "wmt" filter. Cancelling the dialog returns null and
        // changes nothing.
        File file = _chooser.getOpenFile(source,"Open File", "wmt",
            0);
        if (file != null) _viewer.setTemplate(file.getAbsolutePath());
    }


    /**
     * Activate the open file dialog.
     */
    private void openDocumentAction(JComponent source) {
        // Uses chooser slot 1 with no filter.
        File file = _chooser.getOpenFile(source,"Open File", null,
            1);
        if (file != null) _viewer.setDocument(file);
    }


    /**
     * Activate the save file dialog.
     */
    private boolean saveDocumentAction(JComponent source) {
        // Uses chooser slot 1 with the "txt" filter. It returns false when the dialog is
        // cancelled.
        File file = _chooser.getSaveFile(source,"Save File as", "txt",
            1);
        if (file != null) return _viewer.saveDocumentAs(file);
        return false;
    }


    /**
     * Copy the currently viewed file under the new filename.
     */
    private boolean saveDocumentAs(File newFile) {
        hourglassCursor();
        try {
            FileUtil.copyFile(_viewFile, newFile);
            _viewFile = newFile;
            _viewFileField.setText(newFile.getPath());
            _saveFileField.setText(newFile.getPath());
            paintComponent(_viewFileField);
            paintComponent(_saveFileField);
            defaultCursor();
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            System.err.println(e);
            JOptionPane.showMessageDialog(_pane, new String[] { "Unable to open file", newFile.getAbsolutePath() }, "File Open Error", JOptionPane.ERROR_MESSAGE);
            _loadingState.setText("Failed to save.");
            paintComponent(_loadingState);
            defaultCursor();
        }
        return false;
    }


    /**
     * Enables execution when a template is set and either a project ID above -1 or a query exists.
     * For example, template plus project 12 is enabled, and template with project -1 and no SQL is
     * disabled. It returns the result so executeReport can guard on it.
     */
    private boolean readyToRunReport() {
        if (
            (_projID > -1 && _templateFileName != null) ||
            (_sql != null && _templateFileName != null)
        ) {
            _executeReport.setEnabled(true);
            return true;
        }
        else {
            _executeReport.setEnabled(false);
            return false;
        }
    }


    /**
     * Toggles wrap from the pane's current state, not from the toggle's selected state. The two
     * stay in step only because both start off and change together.
     */
    private void flipWordWrap() {
        _pane.setLineWrap(!_pane.getLineWrap());
    }


    /**
     * The first run builds the extract, allows overwriting and calls run(). Later runs reuse it
     * and call executeExport(). Each run writes to a new "dx_*.txt" temporary file, which is shown
     * with temp true and removed when the JVM exits. The project ID and SQL are both passed even
     * when one of them is unset.
     */
    public boolean executeReport() {
        if (readyToRunReport()) {
            hourglassCursor();
            File temp = null;
            _loadingState.setText("Executing report...");
            paintComponent(_loadingState);
            _pane.setText("");
            try {
                if (_process == null) {
                    _process = new HoldingAreaExtract();
                    _process.setOverwrite(true);
                    temp = File.createTempFile("dx_", ".txt");
                    _process.setOutputStream(new FileOutputStream(temp));
                    _process.setProjectID(_projID);
                    _process.setSql(_sql);
                    _process.setWmTemplate(_templateFileName);
                    _process.run();
                }
                else {
                    temp = File.createTempFile("dx_", ".txt");
                    _process.setOutputStream(new FileOutputStream(temp));
                    _process.setProjectID(_projID);
                    _process.setSql(_sql);
                    _process.setWmTemplate(_templateFileName);
                    _process.executeExport();
                }
                _viewer.setDocument(temp, true);
                temp.deleteOnExit();
                defaultCursor();
                return true;
            }
            catch (SQLException sqle) {
                sqle.printStackTrace();
                System.err.println(sqle);
                JOptionPane.showMessageDialog(_pane, new String[] { "Problems accessing database", "" }, "File Open Error", JOptionPane.ERROR_MESSAGE);
                paintComponent(_loadingState);
                loadFailed();
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
                System.err.println(e);
                JOptionPane.showMessageDialog(_pane, new String[] { "Unable to write to file", temp.getAbsolutePath() }, "File Open Error", JOptionPane.ERROR_MESSAGE);
                loadFailed();
            }
            catch (IOException e) {
                e.printStackTrace();
                System.err.println(e);
                // temp is still null when the temporary file could not be created
                JOptionPane.showMessageDialog(_pane, new String[] { temp == null ? "Unable to create temporary file" : "Report execution failed", temp == null ? "" : String.valueOf(e) }, "File Open Error", JOptionPane.ERROR_MESSAGE);
                loadFailed();
            } catch (Exception e) {
                e.printStackTrace();
                JOptionPane.showMessageDialog(_pane, new String[] { "Report execution failed", String.valueOf(e) }, "Report Error", JOptionPane.ERROR_MESSAGE);
                loadFailed();
            }
        }
        // Reached when the inputs are incomplete or after any failure. It always returns false.
        defaultCursor();
        return false;
    }


    /**
     * Open the currently viewed file in a browser.
     */
    private void openInBrowser() {
        // Opens whatever file is currently viewed or was last saved.
        openInBrowser(_viewFile);
    }


    /**
     * Open the given file in a browser.
     */
    public void openInBrowser(File file) {
        try {
            String[] path = null;
            // check first to see if Internet Explorer is there:
            try {
                File ie = new File("c:/Program Files/Internet Explorer/iexplore.exe");
                if (ie.exists()) {
                    // When Internet Explorer is installed at this fixed path it is launched with
                    // the canonical path. Otherwise cmd /c opens the file with whatever program
                    // Windows links to it. The path is one argument, spaces and all.
                    path = new String[] {"c:/Program Files/Internet Explorer/iexplore.exe", file.getCanonicalPath()};
                }
                else { //default to running the command
                    path = new String[] {"cmd", "/c", file.getAbsolutePath()};
                }
            }
            catch(IOException e) { }

            if (path != null) {
                // Echoes the command to standard error before running it.
                System.err.println(String.join(" ", path));
                Runtime.getRuntime().exec(path);
            }
        }
        catch(IOException e1) {
            e1.printStackTrace();
        }
    }


    /**
     * Called only from the pane's "page" property listener.
     */
    private void loadComplete() {
        _loadingState.setText("Page loaded.");
        paintComponent(_loadingState);
        _viewFileField.setEnabled(true);
        defaultCursor();
    }


    /**
     * Shared failure ending: marks the status, re-enables the view-file field and restores the
     * cursor.
     */
    private void loadFailed() {
        _loadingState.setText("Failed.");
        paintComponent(_loadingState);
        _viewFileField.setEnabled(true);
        defaultCursor();
    }


    private void hourglassCursor() {
        setCursor(Cursor. getPredefinedCursor(Cursor.WAIT_CURSOR));
    }


    private void defaultCursor() {
        setCursor(Cursor.getDefaultCursor());
    }


    /**
     * paintImmediately paints synchronously, so status text and field changes appear while a long
     * task still holds the event thread.
     */
    public void paintComponent(JComponent component) {
        Dimension size = component.getSize();
        component.paintImmediately(0, 0, size.width, size.height);
    }


    /**
     * The argument is passed to setProjectId. The window is then shown if hidden and brought to
     * the front.
     */
    public void display(int operatorID) {
        setProjectId(operatorID);
        if (!isVisible()) setVisible(true);
        toFront();
    }


    /**
     * An optional first argument names a connection parameters file. It is loaded and handed to
     * DbConnector before the window is created. The window listener ends the JVM when the frame is
     * closing.
     */
    public static void main(String [] args) {
        try {
            if (args.length > 0) {
                String fn = args[0];
                ConnectionParameters cp = new ConnectionParameters();
                cp.load(fn);
                DbConnector.getInstance(cp);
            }
            // The window opens only when a connector instance exists. Otherwise the thrown
            // exception is reported below and the program ends without a window.
            if (DbConnector.getInstance() != null) {
                JFrame topFrame = new WMTemplateTester();
                topFrame.addWindowListener(new WindowAdapter() {
                    public void windowClosing(WindowEvent e) {
                        Debug.println("Hi, someone called a window close event!");
                        System.exit(0);
                    }
                });

                topFrame.setSize(800, 600);
                topFrame.setVisible(true);
            }
            else {
                throw new Exception("ERROR: Failed to establish a database connection! Cannot continue.");
            }
        } catch (Exception e) {
            // startup errors are reported to the user
            e.printStackTrace();
            JOptionPane.showMessageDialog(null, new String[] { "Unable to start", String.valueOf(e.getMessage()) }, "Startup Error", JOptionPane.ERROR_MESSAGE);
        }
    }


    /**
     * Releases the extract along with the window's resources.
     */
    public void dispose() {
        super.dispose();
        if (_process != null) _process.destroy();
    }


    /**
     * Releases the extract again in case the frame is collected without dispose.
     */
    protected void finalize() throws Throwable {
        super.finalize();
        if (_process != null) _process.destroy();
    }
    
    /**
     * Replace the contents of the given document with the contents read
     * from the given url.
     *
     * @param doc  the document to fill.
     * @param url  the URL reference to the document to show.
     * @param charset the character set to read with; the platform default
     *  is used when null.
     * @exception IOException for any reason loading a resource
     */
    public Document loadDocument(Document doc, URL url, String charset) throws IOException
    {
        Object postData = null;
        int ioTimeout = 0;
        try {
            // clear the document
            doc.remove(0, doc.getLength());

            // For a file URL the connection reads the local file.
            URLConnection connection = url.openConnection();
            InputStream curStream = connection.getInputStream();
            try {
                InputStreamReader r;
                if (charset == null) {
                    r = new InputStreamReader(curStream);
                }
                else {
                    r = new InputStreamReader(curStream, charset);
                }
                // DefaultEditorKit reads plain text, turning any line-ending style into "\n" as it
                // inserts.
                _kit.read(r, doc, 0);
            } finally {
                // The stream is closed even when reading fails.
                curStream.close();
            }

            return doc;
        } catch (BadLocationException e) {
            // Position errors are rethrown as IOException so callers handle a single exception
            // type.
            throw new IOException(e.getMessage());
        }
    }


    public Document loadDocument(URL url, String charset) throws IOException {
        // Each load gets a fresh document from the kit, which setDocument(URL) then installs in
        // the pane.
        Document doc = _kit.createDefaultDocument();
        return loadDocument(doc, url, charset);
    }


    public Document loadDocument(URL url) throws IOException {
        // A null charset makes the reader use the platform default encoding.
        return loadDocument(url, null);
    }
}
