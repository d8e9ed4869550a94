/*
 * Edits one import criteria text in a Swing panel made of a read-only filename field, a
 * word-wrapping text area and five buttons that share one CriteriaButtonActionAdapter. Two
 * document listeners copy every edit of the field and the area into the held ImportCriteria and
 * raise a separate dirty flag for each. Loading a criteria clears both flags, and saving resets
 * them, so callers can check isDirtyName and isDirtyCriteria before discarding changes. Validation
 * parses the text with CriteriaEvaluationEngine and reports errors at the caret. If the text
 * parses, it hands the parsed template and the rule node selected in the enclosing
 * ImportRulesMainFrame to CriteriaTestHelper. The no-argument constructor wires the buttons and
 * listeners, while the other constructor only loads the given criteria.
 */
package org.priratra.hdms.ruleConfig;

import java.awt.Container;
import java.awt.Cursor;
import java.io.File;
import java.util.logging.Level;

import javax.swing.JDialog;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.priratra.hdms.export.ExportFileChooser;
import org.priratra.hdms.ruleApply.criteria.CriteriaEvaluationEngine;
import org.priratra.hdms.ruleApply.criteria.CriteriaTestHelper;
import org.priratra.util.LogUtil;
import org.priratra.util.gui.InfoDialog;
import org.webmacro.Template;

/**
 * Panel to collect information for a single Criteria
 */
public class CriteriaPanel extends javax.swing.JPanel {
    /**
     * Replaced by newCriteria and openCriteria and updated in place by the listeners; it stays
     * null after the no-argument constructor until one of those sets it, yet the listeners and
     * getCriteriaFilename dereference it.
     */
    private ImportCriteria _importCriteria;

    // dirty flag for the name and the criteria text. Used to determine
    // if either must be saved to avoid losing changes.
    private boolean _dirtyNameFlag = false;
    private boolean _dirtyCriteriaFlag = false;


    /**
     * Creates new form CriteriaPanel
     */
    public CriteriaPanel() {
        initComponents();
        addEventHandlers();
    }

    public CriteriaPanel(ImportCriteria criteria){
        initComponents();
        initializeCriteriaSettings(criteria);
    }

    public void initializeCriteriaSettings(ImportCriteria criteria) {
        _importCriteria = criteria;
        _tfCriteriaFilename.setText(criteria.getCriteriaFilename());
        // With the field disabled, its text changes only through loading or saveAsCriteria, never
        // by typing.
        _tfCriteriaFilename.setEnabled(false);
        _taCriteria.setText(criteria.getCriteria());

        // reset the dirty flags - stuff was just loaded.
        _dirtyNameFlag = false;
        _dirtyCriteriaFlag = false;
    }

    public void addEventHandlers(){
        // One adapter serves all five buttons and is given this panel to call back into.
        CriteriaButtonActionAdapter cbActionAdapter = new CriteriaButtonActionAdapter(this);

        _btnNew.addActionListener(cbActionAdapter);
        _btnOpen.addActionListener(cbActionAdapter);
        _btnSave.addActionListener(cbActionAdapter);
        _btnSaveAs.addActionListener(cbActionAdapter);
        _btnValidate.addActionListener(cbActionAdapter);

        // Each listener pushes the whole current text into _importCriteria on every insert or
        // remove, not just the changed part.
        _tfCriteriaFilename.getDocument().addDocumentListener(new NameDocumentListener());
        _taCriteria.getDocument().addDocumentListener(new CriteriaDocumentListener());

    }


    public void newCriteria(){
        initializeCriteriaSettings(new ImportCriteria());
    }


    public void openCriteria(){
        // Null when the chooser is cancelled, which leaves the current criteria and flags
        // untouched.
        File criteriaFile = ExportFileChooser.getOpenCriteriaFile(this, "Open Criteria File", "rcr");


        if (criteriaFile!= null) {
            // Only the name without its directory reaches ImportCriteria; for example,
            // /data/rules/x.rcr becomes x.rcr.
            String criteriaFilename = criteriaFile.getName();
            initializeCriteriaSettings(new ImportCriteria(criteriaFilename));
        }
    }


    public void saveCriteria(){
        // The check reads the field text rather than _importCriteria and ignores case, so <NONE>
        // also routes through the chooser.
        if (_tfCriteriaFilename.getText().equalsIgnoreCase("<none>")) {
            // criteria has never been saved.  save as
            saveAsCriteria();
        } else {
            // criteria has already been saved at least once.  just save it.
            _importCriteria.marshall();
            setDirtyCriteriaFlag(false);
            setDirtyNameFlag(false);
        }
    }


    public void saveAsCriteria(){
        File criteriaFile = ExportFileChooser.getSaveCriteriaFile(this, "Save Criteria File As", "rcr");

        if (criteriaFile!= null) {
            String newName = criteriaFile.getName();

            // Setting the field fires the name listener, which copies the new name into
            // _importCriteria before marshall writes it. A name that differs only in case, such as
            // Rules.rcr against rules.rcr, is skipped, so the old spelling is kept.
            if (!newName.equalsIgnoreCase(_tfCriteriaFilename.getText())){
                _tfCriteriaFilename.setText(newName);
            }
            _importCriteria.marshall();
            setDirtyCriteriaFlag(false);
            setDirtyNameFlag(false);
        }
    }


    public void validateCriteria(){
        // get criteria dialog
        Container c = getParent();
        // Walks up to the enclosing CriteriaDialog, which becomes the owner of any dialog shown
        // here; outside one, getParent reaches null and the loop throws a NullPointerException.
        while (!(c instanceof CriteriaDialog)){
            c=c.getParent();
        }
        JDialog jdParent = (JDialog)c;

        CriteriaEvaluationEngine criteriaEngine = null;
        Template validatedCriteria = null;
        try {
            // A failure to get the engine is only logged, and the method returns without telling
            // the user.
            criteriaEngine = CriteriaEvaluationEngine.getInstance();
        } catch (Exception e1) {
            LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool")
                    .log(Level.SEVERE, "Error retrieving CriteriaEvaluationEngine:\n" + e1.getMessage(), e1);
            return;
        }
        try {
            // The returned template is what the later test run uses; a parse problem arrives as
            // CriteriaValidationException instead.
            validatedCriteria = criteriaEngine.validate(_taCriteria.getText());
        } catch (CriteriaEvaluationEngine.CriteriaValidationException ex) {
            // The exception moves the caret in the text area to the error location before the
            // message appears.
            ex.positionCaret(_taCriteria);
            new InfoDialog(jdParent, false).showInfo(ex.getMessage(), "Criteria Error");
            return;
        }

        // get selected import rule
        c = getParent();
        while (!(c instanceof ImportRulesMainFrame)){
            c=c.getParent();
        }
        ImportRulesMainFrame rulesMainFrame = (ImportRulesMainFrame)c;
        // The criteria is tested against whichever rule node is currently selected in the main
        // frame.
        RuleTreeNode ruleNode = rulesMainFrame.getSelectedRuleTreeNode();

        CriteriaTestHelper helper = new CriteriaTestHelper();

        // The wait cursor is shown on this panel for as long as testCriteria runs.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        helper.testCriteria(jdParent, ruleNode, validatedCriteria);

        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }


    public String getCriteriaFilename(){
        // Reads the held ImportCriteria, which the name listener keeps in step with the field.
        return _importCriteria.getCriteriaFilename();
    }

    public boolean isDirtyName(){
        return _dirtyNameFlag;
    }
    /**
     * Set true by the listeners on each edit and false by loading and saving.
     */
    public void setDirtyNameFlag(boolean isDirty){
        _dirtyNameFlag = isDirty;
    }

    public boolean isDirtyCriteria(){
        return _dirtyCriteriaFlag;
    }
    public void setDirtyCriteriaFlag(boolean isDirty){
        _dirtyCriteriaFlag = isDirty;
    }


    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        _pnlSidePanel = new javax.swing.JPanel();
        jPanel3 = new javax.swing.JPanel();
        _btnNew = new javax.swing.JButton();
        _btnOpen = new javax.swing.JButton();
        _btnSave = new javax.swing.JButton();
        _btnSaveAs = new javax.swing.JButton();
        _btnValidate = new javax.swing.JButton();
        _pnlTopPanel = new javax.swing.JPanel();
        _lblCriteriaFilename = new javax.swing.JLabel();
        _tfCriteriaFilename = new javax.swing.JTextField();
        _lblSpaceHolder = new javax.swing.JLabel();
        _pnlCenterPanel = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        _taCriteria = new javax.swing.JTextArea();

        setLayout(new java.awt.BorderLayout());

        // Five rows, one per button, with 10-pixel gaps.
        jPanel3.setLayout(new java.awt.GridLayout(5, 1, 10, 10));

        _btnNew.setText("New");
        _btnNew.setToolTipText("Create a new Import Rule Criteria");
        jPanel3.add(_btnNew);

        _btnOpen.setText("Open");
        _btnOpen.setToolTipText("Open an Existing Import Rule Criteria");
        jPanel3.add(_btnOpen);

        _btnSave.setText("Save");
        _btnSave.setToolTipText("Save changes to this Import Rule Criteria");
        jPanel3.add(_btnSave);

        _btnSaveAs.setText("Save As");
        _btnSaveAs.setToolTipText("Save this Import Criteria with another name");
        jPanel3.add(_btnSaveAs);

        _btnValidate.setText("Validate");
        _btnValidate.setToolTipText("Validate Import Criteria");
        jPanel3.add(_btnValidate);

        // Nesting the grid inside _pnlSidePanel, which keeps the JPanel default FlowLayout, holds
        // the buttons at their preferred height instead of stretching them down the east side.
        _pnlSidePanel.add(jPanel3);

        add(_pnlSidePanel, java.awt.BorderLayout.EAST);

        _pnlTopPanel.setLayout(new javax.swing.BoxLayout(_pnlTopPanel, javax.swing.BoxLayout.X_AXIS));

        _lblCriteriaFilename.setText("Criteria Filename");
        _lblCriteriaFilename.setToolTipText("Filename for this Import Rule Criteria");
        _pnlTopPanel.add(_lblCriteriaFilename);

        _tfCriteriaFilename.setPreferredSize(new java.awt.Dimension(550, 21));
        _pnlTopPanel.add(_tfCriteriaFilename);

        // The light-grey filler text pads the right end of the filename row.
        _lblSpaceHolder.setForeground(new java.awt.Color(204, 204, 204));
        _lblSpaceHolder.setText("xxxxxxxxxxxxx");
        _pnlTopPanel.add(_lblSpaceHolder);

        add(_pnlTopPanel, java.awt.BorderLayout.NORTH);

        _pnlCenterPanel.setLayout(new java.awt.BorderLayout());

        _pnlCenterPanel.setBorder(new javax.swing.border.TitledBorder("Criteria"));
        // Lines wrap at word boundaries, so long criteria need only vertical scrolling.
        _taCriteria.setLineWrap(true);
        _taCriteria.setToolTipText("Import Rule Criteria");
        _taCriteria.setWrapStyleWord(true);
        jScrollPane1.setViewportView(_taCriteria);

        _pnlCenterPanel.add(jScrollPane1, java.awt.BorderLayout.CENTER);

        add(_pnlCenterPanel, java.awt.BorderLayout.CENTER);

    }//GEN-END:initComponents

    private javax.swing.JButton _btnNew;
    private javax.swing.JButton _btnOpen;
    private javax.swing.JButton _btnSave;
    private javax.swing.JButton _btnSaveAs;
    private javax.swing.JButton _btnValidate;

    private javax.swing.JLabel _lblCriteriaFilename;
    private javax.swing.JLabel _lblSpaceHolder;
    private javax.swing.JTextField _tfCriteriaFilename;
    private javax.swing.JTextArea _taCriteria;

    private javax.swing.JPanel _pnlCenterPanel;
    private javax.swing.JPanel _pnlSidePanel;
    private javax.swing.JPanel _pnlTopPanel;

    private javax.swing.JPanel jPanel3;
    private javax.swing.JScrollPane jScrollPane1;


    /**
     * Any insert or remove replaces the criteria text in _importCriteria with the area's full text
     * and marks it dirty, including the setText done while loading.
     */
    class CriteriaDocumentListener implements DocumentListener {
        public void insertUpdate(DocumentEvent e) {
            _importCriteria.setCriteria(_taCriteria.getText());
            setDirtyCriteriaFlag(true);
        }
        public void removeUpdate(DocumentEvent e) {
            _importCriteria.setCriteria(_taCriteria.getText());
            setDirtyCriteriaFlag(true);
        }
        public void changedUpdate(DocumentEvent e) {
            //Plain text components don't fire these events.
        }
    }


    /**
     * Mirrors CriteriaDocumentListener for the filename field; because the field is disabled, it
     * fires only on the setText calls made in loading and in save as.
     */
    class NameDocumentListener implements DocumentListener {
        public void insertUpdate(DocumentEvent e) {
            _importCriteria.setCriteriaFilename(_tfCriteriaFilename.getText());
            setDirtyNameFlag(true);
        }
        public void removeUpdate(DocumentEvent e) {
            _importCriteria.setCriteriaFilename(_tfCriteriaFilename.getText());
            setDirtyNameFlag(true);
        }
        public void changedUpdate(DocumentEvent e) {
            //Plain text components don't fire these events.
        }
    }

}
