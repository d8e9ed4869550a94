/*
 * A Swing panel that edits one ImportRule for a mark-and-sweep step: rule name, criteria file,
 * target records, sweep or no-sweep, manual confirm, and an optional label and response. The
 * constructor builds the widgets, copies the rule's values into them, and only then attaches
 * listeners. From then on, each user edit is written straight into the same ImportRule object. The
 * criteria combo lists files from a "rulecriteria" directory, and its tooltip shows the chosen
 * file's text as HTML. The New, Copy, Delete and move buttons are handled by a
 * RulesButtonActionAdapter that the caller attaches through
 * addRuleButtonActionAdapterToAllButtons.
 */
package org.priratra.hdms.ruleConfig;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.StringTokenizer;
import java.util.logging.Level;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

import org.priratra.util.HtmlEscaper;
import org.priratra.util.LogUtil;

/**
 * Keeps a reference to the caller's ImportRule rather than a copy, so getImportRule hands back the
 * very object that the listeners below modify.
 */
public class RecordMarkSweepRulePanel extends JPanel implements RulePanel
{
	private JPanel _pnlRuleAction;
	private JPanel _pnlMainSettings;
	private JPanel _pnlSidePanel;
	private JButton _btnDelete;
	private JRadioButton _rdoReject;
	private JButton _btnMoveDown;
	private JPanel _pnlRulesMain;
	private JButton _btnNew;
	private JPanel _pnlButtonPanel;
	private JComboBox _cmbCriteria;
	private JRadioButton _rdoAccept;
	private ButtonGroup buttonGroup1;
	private JTextField _tfName;
	private JLabel _lblName;
	private JComboBox _cmbTargetRecords;
    private JComboBox _cmbResponse;
    private JCheckBox _cbxShowDetails;
	private JPanel _pnlAdditionalActions;
	private JButton _btnMoveUp;
	private JCheckBox _cbxConfirm;
    private JLabel _lblAddLabel;
    private JTextField _tfLabel;
    private JLabel _lblTargetRecords;
    private JLabel _lblCriteria;
	private JButton _btnCopy;
	private JButton _btnBuildCriteria;
	private JButton _btnBuildTargetRecords;
	private JLabel _lblResponse;

	/**
	 * Default border title text, used by changeTitle until setTitleMainPart replaces it.
	 */
	private String _titleMainPart = "Import Rule";
	/**
	 * Only stored and returned through setRuleOrder and getRuleOrder; no other code in this class
	 * reads it.
	 */
	private int _ruleOrder = 0;
	private ImportRule _importRule;

	/**
	 * The order matters: initComponents creates every field the other two steps touch, and
	 * initializeRuleSettings runs before addEventHandlers so that loading values into widgets
	 * cannot echo back into the rule through listeners.
	 */
	public RecordMarkSweepRulePanel(final ImportRule rule) {
	    super();
	    _importRule = rule;
	    setOpaque(true);
		initComponents();
		initializeRuleSettings();
		addEventHandlers();
	}

	/**
	 * Lays out a BorderLayout with the rule editor in the centre and a button column on the east.
	 * Inside the editor, _pnlMainSettings holds the name (row 0), criteria with its "..." button
	 * (row 1), target records with its "..." button (row 2) and the Action box spanning three
	 * columns (row 3). The "Additional actions" box sits below it in row 1 of _pnlRulesMain.
	 */
	private void initComponents()  {
        buttonGroup1 = new ButtonGroup();
        _pnlRulesMain = new JPanel();
        _pnlAdditionalActions = new JPanel();
        _lblAddLabel = new JLabel();
        _tfLabel = new JTextField();
        _lblResponse = new JLabel();
        _cmbResponse = new JComboBox();
        _pnlMainSettings = new JPanel();
        _lblName = new JLabel();
        _tfName = new JTextField();
        _lblCriteria = new JLabel();
        _cmbCriteria = new JComboBox();
        _btnBuildCriteria = new JButton();
        _pnlRuleAction = new JPanel();
        _rdoAccept = new JRadioButton();
        _rdoReject = new JRadioButton();
        _cbxConfirm = new JCheckBox();
        _lblTargetRecords = new JLabel();
        _cmbTargetRecords = new JComboBox();
        _btnBuildTargetRecords = new JButton();
        _pnlSidePanel = new JPanel();
        _pnlButtonPanel = new JPanel();
        _btnNew = new JButton();
        _btnCopy = new JButton();
        _btnDelete = new JButton();
        _btnMoveUp = new JButton();
        _btnMoveDown = new JButton();
        _cbxShowDetails = new JCheckBox();

        setLayout(new BorderLayout(0, 8));

        setBorder(new TitledBorder(new LineBorder(new Color(0, 0, 0), 2),
                                   "MarkSweep  Import Rule for: GLOBAL_RANK ",
                                   TitledBorder.DEFAULT_JUSTIFICATION,
                                   TitledBorder.DEFAULT_POSITION,
                                   new Font("Dialog", Font.BOLD, 11)));
        setMinimumSize(new Dimension(1133, 233));
        _pnlRulesMain.setLayout(new GridBagLayout());

        _pnlRulesMain.setBorder(new CompoundBorder(new BevelBorder(BevelBorder.LOWERED),
                                                   new EmptyBorder(new Insets(4, 4, 4, 4))));
        _pnlAdditionalActions.setLayout(new GridBagLayout());

        _pnlAdditionalActions.setBorder(new TitledBorder("Additional actions"));
        _lblAddLabel.setText("Add label:");
        
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.fill = GridBagConstraints.BOTH;
        gridBagConstraints1.ipady = 3;
        gridBagConstraints1.insets = new Insets(0, 10, 0, 0);
        _pnlAdditionalActions.add(_lblAddLabel, gridBagConstraints1);

        _tfLabel.setName("_tfLabel");
        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.gridx = 1;
        gridBagConstraints2.gridy = 0;
        gridBagConstraints2.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints2.fill = GridBagConstraints.BOTH;
        gridBagConstraints2.ipadx = 105;
        // A negative ipady makes the text field 6 pixels shorter than its minimum height; the
        // labels use +3 instead.
        gridBagConstraints2.ipady = -6;
        gridBagConstraints2.anchor = GridBagConstraints.WEST;
        gridBagConstraints2.weightx = 1.0;
        gridBagConstraints2.insets = new Insets(0, 10, 0, 0);
        _pnlAdditionalActions.add(_tfLabel, gridBagConstraints2);

        _lblResponse.setText("Response:");
       
        GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
        gridBagConstraints7.gridx = 0;
        gridBagConstraints7.gridy = 1;
        gridBagConstraints7.fill = GridBagConstraints.BOTH;
        gridBagConstraints7.ipady = 3;
        gridBagConstraints7.insets = new Insets(0, 10, 0, 0);
        _pnlAdditionalActions.add(_lblResponse, gridBagConstraints7);

        // Editable so that setSelectedItem in initializeRuleSettings can show a stored response
        // that is not in the (empty) item list, and so that typed text reaches the rule through
        // the action listener.
        _cmbResponse.setEditable(true);
      
        GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
        gridBagConstraints8.gridx = 1;
        gridBagConstraints8.gridy = 1;
        gridBagConstraints8.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints8.fill = GridBagConstraints.BOTH;
        gridBagConstraints8.ipadx = 105;
        gridBagConstraints8.ipady = -6;
        gridBagConstraints8.weightx = 1.0;
        gridBagConstraints8.insets = new Insets(0, 10, 0, 0);
        _pnlAdditionalActions.add(_cmbResponse, gridBagConstraints8);

        // Row 1 places the additional-actions box under _pnlMainSettings, which occupies row 0 of
        // the same grid.
        GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
        gridBagConstraints4.gridx = 0;
        gridBagConstraints4.gridy = 1;
        gridBagConstraints4.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints4.ipadx = 250;
        gridBagConstraints4.ipady = 5;
        gridBagConstraints4.anchor = GridBagConstraints.NORTH;
        _pnlRulesMain.add(_pnlAdditionalActions, gridBagConstraints4);

        _pnlMainSettings.setLayout(new GridBagLayout());

        _lblName.setText("Rule name:");
        _lblName.setName("_lblName");
       
        GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
        gridBagConstraints11.gridx = 0;
        gridBagConstraints11.gridy = 0;
        gridBagConstraints11.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints11.anchor = GridBagConstraints.NORTHWEST;
        _pnlMainSettings.add(_lblName, gridBagConstraints11);

        _tfName.setName("_tfName");
        GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
        gridBagConstraints12.gridx = 1;
        gridBagConstraints12.gridy = 0;
        gridBagConstraints12.gridwidth = 2;
        gridBagConstraints12.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints12.ipadx = 155;
        _pnlMainSettings.add(_tfName, gridBagConstraints12);

        _lblCriteria.setText("Criteria:  ");
        _lblCriteria.setName("_criteria");
    
        GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
        gridBagConstraints13.gridx = 0;
        gridBagConstraints13.gridy = 1;
        gridBagConstraints13.fill = GridBagConstraints.HORIZONTAL;
        _pnlMainSettings.add(_lblCriteria, gridBagConstraints13);

        // Editable, so a criteria name missing from the directory listing can still be displayed
        // and typed.
        _cmbCriteria.setEditable(true);
        _cmbCriteria.setFont(new Font("Dialog", Font.PLAIN, 10));
       
        GridBagConstraints gridBagConstraints14 = new GridBagConstraints();
        gridBagConstraints14.gridx = 1;
        gridBagConstraints14.gridy = 1;
        gridBagConstraints14.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints14.ipadx = 137;
        gridBagConstraints14.ipady = -4;
        gridBagConstraints14.weightx = 1.0;
        _pnlMainSettings.add(_cmbCriteria, gridBagConstraints14);

        _btnBuildCriteria.setFont(new Font("Dialog", Font.BOLD, 10));
        _btnBuildCriteria.setText("...");
    
        GridBagConstraints gridBagConstraints15 = new GridBagConstraints();
        gridBagConstraints15.gridx = 2;
        gridBagConstraints15.gridy = 1;
        gridBagConstraints15.fill = GridBagConstraints.HORIZONTAL;
        // A negative ipadx narrows the "..." button by 20 pixels so it stays small beside the
        // combo.
        gridBagConstraints15.ipadx = -20;
        gridBagConstraints15.ipady = -4;
        _pnlMainSettings.add(_btnBuildCriteria, gridBagConstraints15);

        _pnlRuleAction.setLayout(new GridBagLayout());

        _pnlRuleAction.setBorder(new CompoundBorder(new TitledBorder("Action"),
                                                    new EmptyBorder(new Insets(10, 10, 10, 10))));
        // Accept is the default choice; initializeRuleSettings then selects whichever button
        // matches the rule.
        _rdoAccept.setSelected(true);
        _rdoAccept.setText("Mark and Sweep (Delete) Unmatched Records from the Specified Set of Target Records");
        // Adding both radio buttons to one ButtonGroup makes them mutually exclusive. Their action
        // listeners fire only on user clicks, not on setSelected.
        buttonGroup1.add(_rdoAccept);
      
        GridBagConstraints gridBagConstraints16 = new GridBagConstraints();
        gridBagConstraints16.gridx = 0;
        gridBagConstraints16.gridy = 1;
        gridBagConstraints16.gridwidth = 2;
        gridBagConstraints16.fill = GridBagConstraints.BOTH;
        _pnlRuleAction.add(_rdoAccept, gridBagConstraints16);

        _rdoReject.setText("DO NOT Mark and Sweep (Delete) Unmatched Records from the Specified Set of Target Records.");
        buttonGroup1.add(_rdoReject);
        _rdoReject.setActionCommand("Reject incoming values (preserve target data)");
    
        GridBagConstraints gridBagConstraints17 = new GridBagConstraints();
        gridBagConstraints17.gridx = 0;
        gridBagConstraints17.gridy = 2;
        gridBagConstraints17.gridwidth = 2;
        gridBagConstraints17.fill = GridBagConstraints.BOTH;
        gridBagConstraints17.anchor = GridBagConstraints.WEST;
        gridBagConstraints17.weightx = 1.0;
        gridBagConstraints17.insets = new Insets(0, 0, 8, 0);
        _pnlRuleAction.add(_rdoReject, gridBagConstraints17);

        _cbxConfirm.setFont(new Font("Dialog", Font.PLAIN, 10));
        _cbxConfirm.setText("manually confirm ");
     
        GridBagConstraints gridBagConstraints18 = new GridBagConstraints();
        gridBagConstraints18.gridx = 1;
        gridBagConstraints18.gridy = 0;
        gridBagConstraints18.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints18.anchor = GridBagConstraints.EAST;
        _pnlRuleAction.add(_cbxConfirm, gridBagConstraints18);

        GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
        gridBagConstraints6.gridx = 0;
        gridBagConstraints6.gridy = 3;
        gridBagConstraints6.gridwidth = 3;
        gridBagConstraints6.fill = GridBagConstraints.BOTH;
        gridBagConstraints6.ipadx = 155;
        // A large negative ipady (-28) compacts the Action box vertically, offsetting the 10-pixel
        // empty border inside it.
        gridBagConstraints6.ipady = -28;
        gridBagConstraints6.insets = new Insets(3, 0, 0, 0);
        _pnlMainSettings.add(_pnlRuleAction, gridBagConstraints6);

        _lblTargetRecords.setText("Target Records:  ");
        _lblTargetRecords.setName("_criteria");
      
        GridBagConstraints gridBagConstraints13b = new GridBagConstraints();
        gridBagConstraints13b.gridx = 0;
        gridBagConstraints13b.gridy = 2;
        gridBagConstraints13b.fill = GridBagConstraints.HORIZONTAL;
        _pnlMainSettings.add(_lblTargetRecords, gridBagConstraints13b);

        _cmbTargetRecords.setEditable(true);
        _cmbTargetRecords.setFont(new Font("Dialog", Font.PLAIN, 10));
       
        GridBagConstraints gridBagConstraints14b = new GridBagConstraints();
        gridBagConstraints14b.gridx = 1;
        gridBagConstraints14b.gridy = 2;
        gridBagConstraints14b.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints14b.ipadx = 137;
        gridBagConstraints14b.ipady = -4;
        gridBagConstraints14b.weightx = 1.0;
        _pnlMainSettings.add(_cmbTargetRecords, gridBagConstraints14b);

        _btnBuildTargetRecords.setFont(new Font("Dialog", Font.BOLD, 10));
        _btnBuildTargetRecords.setText("...");
    
        GridBagConstraints gridBagConstraints15b = new GridBagConstraints();
        gridBagConstraints15b.gridx = 2;
        gridBagConstraints15b.gridy = 2;
        gridBagConstraints15b.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints15b.ipadx = -20;
        gridBagConstraints15b.ipady = -4;
        _pnlMainSettings.add(_btnBuildTargetRecords, gridBagConstraints15b);

        GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
        gridBagConstraints9.gridx = 0;
        gridBagConstraints9.gridy = 0;
        gridBagConstraints9.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints9.ipadx = 10;
        gridBagConstraints9.ipady = 35;
        gridBagConstraints9.anchor = GridBagConstraints.NORTH;
        gridBagConstraints9.weightx = 1.0;
        _pnlRulesMain.add(_pnlMainSettings, gridBagConstraints9);

        add(_pnlRulesMain, BorderLayout.CENTER);

        _pnlSidePanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 16));

        // Caps the side column at 91 pixels wide. 32767 leaves the height effectively unbounded.
        _pnlSidePanel.setMaximumSize(new Dimension(91, 32767));
        // Six rows and 0 columns lets GridLayout derive the column count, so the five buttons and
        // the checkbox stack one per row with 8-pixel gaps.
        _pnlButtonPanel.setLayout(new GridLayout(6, 0, 0, 8));

        _btnNew.setText("New");
        _pnlButtonPanel.add(_btnNew);

        _btnCopy.setText("Copy");
        _pnlButtonPanel.add(_btnCopy);

        _btnDelete.setText("Delete");
        _pnlButtonPanel.add(_btnDelete);

        _btnMoveUp.setText("Move Up");
        _pnlButtonPanel.add(_btnMoveUp);

        _btnMoveDown.setText("Move Down");
        _pnlButtonPanel.add(_btnMoveDown);

        // Starts checked to match the additional-actions box, which is visible by default.
        _cbxShowDetails.setSelected(true);
        _cbxShowDetails.setText("Show details");
        _pnlButtonPanel.add(_cbxShowDetails);

        _pnlSidePanel.add(_pnlButtonPanel);

        add(_pnlSidePanel, BorderLayout.EAST);
    }

	/**
	 * Maps the checkbox state onto the rule's confirm flag. ItemEvents also fire on programmatic
	 * setSelected, which is why this listener is attached only after initializeRuleSettings.
	 */
	private void _cbxConfirmItemStateChanged(final ItemEvent e) {
		if (e.getStateChange() == ItemEvent.SELECTED) {
			_importRule.setConfirm(true);
		} else {
			_importRule.setConfirm(false);
		}
	}

	/**
	 * Rejecting is stored in the import rule by clearing its accept value.
	 */
	private void _rdoRejectActionPerformed(final ActionEvent e) {
		_importRule.setActionIsAccept(false);
	}

	private void _rdoAcceptActionPerformed(final ActionEvent e) {
		_importRule.setActionIsAccept(true);
	}

	/**
	 * Controls only on-screen visibility of the label and response fields; the choice is not
	 * stored in the rule.
	 */
	private void _cbxShowDetailsItemStateChanged(final ItemEvent e) {
		if (e.getStateChange() == ItemEvent.SELECTED) {
			_pnlAdditionalActions.setVisible(true);
		} else {
			_pnlAdditionalActions.setVisible(false);
		}
	}

	private void _cmbCriteriaActionPerformed(final ActionEvent e) {
		final String criteriaName = (String)_cmbCriteria.getSelectedItem();
		if (criteriaName != null) {
			_importRule.setCriteriaName(criteriaName);
			setCriteriaToolTip(criteriaName);
	}
	}

	/**
	 * Seeds a CriteriaDialog with the currently selected criteria file and, owned by the enclosing
	 * frame, reads back a filename or null. Only a different name (case-insensitive) reloads the
	 * list and selects that name, which also stores it in the rule via the combo listener. For
	 * example, "a.crit" returning "b.crit" switches to b. Returning "A.CRIT" or null changes
	 * nothing, including the tooltip.
	 */
	private void _btnBuildCriteriaActionPerformed(final ActionEvent e) {
		final CriteriaDialog criteriaDialog = new CriteriaDialog(getFrame(), true);
		final String startFilename = (String)_cmbCriteria.getSelectedItem();
		final ImportCriteria originalCriteria = new ImportCriteria(startFilename);
		final String newFilename = criteriaDialog.showCriteriaDialog(originalCriteria);
		if (newFilename != null) {
			if (!newFilename.equalsIgnoreCase(startFilename)) {
				populateCriteriaChoices();
				_cmbCriteria.setSelectedItem(newFilename);
				setCriteriaToolTip(newFilename);
		}
	}
	}

	/**
	 * Walks up the parent chain to the nearest JFrame. It returns null when the panel is not
	 * inside a JFrame, and that null becomes the dialog's owner.
	 */
	private JFrame getFrame() {

        Component current = this;
        while ((current != null) && !(current instanceof JFrame)) {
            current = current.getParent();
        }
        return (JFrame) current;
	}


	public void setRuleOrder(final int ruleOrder) {
	    _ruleOrder = ruleOrder;
	}

	public int getRuleOrder() {
	    return _ruleOrder;
	}

	/**
	 * One shared adapter is registered on all five buttons, bound to the given node and panels.
	 * Calling this twice registers it twice, so each click would then be handled twice.
	 */
	public void addRuleButtonActionAdapterToAllButtons(final RulesNode curNode, final RulesPanel rulesPanel, final RulePanel rulePanel) {
		final RulesButtonActionAdapter adapter = new RulesButtonActionAdapter(curNode, rulesPanel, rulePanel);
		_btnNew.addActionListener(adapter);
		_btnCopy.addActionListener(adapter);
		_btnDelete.addActionListener(adapter);
		_btnMoveUp.addActionListener(adapter);
		_btnMoveDown.addActionListener(adapter);
	}

	public void setTitleMainPart(final String titleMainPart) {
	     _titleMainPart = titleMainPart;
	}
	/**
	 * Replaces the whole border: ruleNumber 3 with the default title gives " (3) Import Rule". The
	 * 0, 0 arguments are the default justification and position, and font style 1 is bold.
	 */
	public void changeTitle(final int ruleNumber) {
	    setBorder(new TitledBorder(new LineBorder(Color.black, 2), " (" + ruleNumber + ") " + _titleMainPart, 0, 0, new java.awt.Font("Dialog", 1, 11)));
	}

	/**
	 * For system rules it appends " (System Default Rule)", e.g. " (1) Import Rule (System Default
	 * Rule)". Otherwise it falls through to the one-argument form.
	 */
	public void changeTitle(final int ruleNumber, final boolean isSystemRule) {
	    if (isSystemRule) {
	        final String title = " (" + ruleNumber + ") " + _titleMainPart + " (System Default Rule)";
	        setBorder(new TitledBorder(new LineBorder(Color.black, 2), title, 0, 0, new java.awt.Font("Dialog", 1, 11)));
	    } else {
	        changeTitle(ruleNumber);
	    }
	}

	public void enableMoveDown(final boolean doEnable) {
		_btnMoveDown.setEnabled(doEnable);
	}

	public void enableMoveUp(final boolean doEnable) {
	    _btnMoveUp.setEnabled(doEnable);
	}

	public ImportRule getImportRule() {
	    return _importRule;
	}

	public void enableDelete(final boolean doEnable) {
	    _btnDelete.setEnabled(doEnable);
	}

	public void enableCriteria(final boolean doEnable) {
	    _cmbCriteria.setEnabled(doEnable);
	}

	public void enableName(final boolean doEnable) {
	    _tfName.setEnabled(doEnable);
	}

	/**
	 * Disables the editing widgets and buttons for a read-only view. There is no counterpart that
	 * re-enables them all; only the individual enable methods exist.
	 */
	public void disableAll() {
	    _btnNew.setEnabled(false);
	    _btnCopy.setEnabled(false);
	    _btnMoveUp.setEnabled(false);
	    _btnMoveDown.setEnabled(false);
	    _btnDelete.setEnabled(false);
	    _tfLabel.setEnabled(false);
	    _cmbResponse.setEnabled(false);
	    _tfName.setEnabled(false);
	    _cmbCriteria.setEnabled(false);
	    _btnBuildCriteria.setEnabled(false);
	    _rdoAccept.setEnabled(false);
	    _rdoReject.setEnabled(false);
	    _cbxConfirm.setEnabled(false);
        _cbxShowDetails.setEnabled(false);
        
        _cmbTargetRecords.setEnabled(false);

	}

	/**
	 * Copies the rule's name, label, response, action, confirm flag and criteria into the widgets.
	 * The rule's dirty flag is read first and written back last, so simply displaying a rule never
	 * leaves it marked as changed. The criteria name is read before the combo is rebuilt and is
	 * then selected by name; a name missing from the listing still shows because the combo is
	 * editable.
	 */
	private void initializeRuleSettings() {

		// Save dirty flag.
	    final  boolean isDirty = _importRule.isDirty();

	    // Get the fields from the _importRule.
	    final String criteriaName = _importRule.getCriteriaName();
	    _tfName.setText(_importRule.getName());
	    _tfLabel.setText(_importRule.getLabel());
	    _cmbResponse.setSelectedItem(_importRule.getResponse());
	    
	    if (_importRule.getActionIsAccept()) {
			_rdoAccept.setSelected(true);
		} else {
			_rdoReject.setSelected(true);
		}
	    // getConfirm feeds setSelected directly; no listener exists yet, so this does not call
	    // setConfirm.
	    _cbxConfirm.setSelected(_importRule.getConfirm());

		// Build the list of available criteria.
		populateCriteriaChoices();

		// Select the rule's criteria.
        _cmbCriteria.setSelectedItem(criteriaName);
        // A rule with no criteria name reaches setCriteriaToolTip with null, which logs a SEVERE
        // message instead of setting a tooltip.
        setCriteriaToolTip(criteriaName);

	    // restore dirty flag.
	    _importRule.setDirtyFlag(isDirty);
	}


	/**
	 * Each listener writes straight into _importRule. Name and label use document listeners so
	 * every keystroke updates the rule, not just Enter or focus loss.
	 */
	private void addEventHandlers() {
		_tfName.getDocument().addDocumentListener(new NameDocumentListener());
		_tfLabel.getDocument().addDocumentListener(new LabelDocumentListener());
		_rdoAccept.addActionListener(new java.awt.event.ActionListener() {

		        public void actionPerformed(final ActionEvent e) {
		            _rdoAcceptActionPerformed(e);
		        }
		    }
		);

		_rdoReject.addActionListener(new ActionListener() {

		        public void actionPerformed(final ActionEvent e) {
		            _rdoRejectActionPerformed(e);
		        }
		    }
		);

		_cbxConfirm.addItemListener(new ItemListener() {

		        public void itemStateChanged(final ItemEvent e) {
		            _cbxConfirmItemStateChanged(e);
		        }
		    }
		);

		_cbxShowDetails.addItemListener(new ItemListener() {

		        public void itemStateChanged(final ItemEvent e) {
		            _cbxShowDetailsItemStateChanged(e);
		        }
		    }
		);

		_cmbCriteria.addActionListener(new ActionListener() {

		        public void actionPerformed(final ActionEvent e) {
		            _cmbCriteriaActionPerformed(e);
		        }
		    }
		);

		// Fires on selection or on Enter in the editable field, storing whatever String is current
		// (possibly null).
		_cmbResponse.addActionListener(new ActionListener() {

		        public void actionPerformed(final ActionEvent e) {
		            _importRule.setResponse((String) _cmbResponse.getSelectedItem());
		        }
		    }
		);

		_btnBuildCriteria.addActionListener(new ActionListener() {

		        public void actionPerformed(final ActionEvent e) {
		            _btnBuildCriteriaActionPerformed(e);
		        }
		    }
		);

	}


	/**
	 * Both insert and remove copy the field's full text into the rule. changedUpdate is left empty
	 * because plain-text documents raise it only for attribute changes, not content.
	 */
	class NameDocumentListener implements DocumentListener {

		public void insertUpdate(final DocumentEvent e) {
			_importRule.setName(_tfName.getText());
		}

		public void removeUpdate(final DocumentEvent e) {
			_importRule.setName(_tfName.getText());
		}

		public void changedUpdate(final DocumentEvent e) {
		}
	}

	/**
	 * Mirrors NameDocumentListener for the label field. Its myText field is never assigned beyond
	 * null.
	 */
	class LabelDocumentListener implements DocumentListener {
		Document myText = null;

		public void insertUpdate(final DocumentEvent e) {
			_importRule.setLabel(_tfLabel.getText());
		}

		public void removeUpdate(final DocumentEvent e) {
			_importRule.setLabel(_tfLabel.getText());
		}

		public void changedUpdate(final DocumentEvent e) {
		}
	}

	// ===============================================
	//         Here are the helper methods.
	// ===============================================
	/**
	 * Load the list of criteria.
	 */
	private void populateCriteriaChoices() {
		_cmbCriteria.removeAllItems();

        // Make a list of all the names and and put them in.
        final String criteriaDir = "rulecriteria";
        final File file = new File(criteriaDir);
        final String[] childFileNames = file.list(new CriteriaFilenameFilter());
        _cmbCriteria.addItem("<none>");
        if (childFileNames == null) {
            return;
        }
        for (int i = 0; i < childFileNames.length; i++) {
            final String childFilename = childFileNames[i];
	        _cmbCriteria.addItem(childFilename);
        }
	}

    /**
     * Builds an HTML tooltip from the criteria file's text: at most 20 lines joined by "<br>",
     * each HTML-escaped, with long lines shortened. If text remains after 20 lines, it ends with
     * "<br>...". For example, a 25-line criteria shows 20 lines and then "...".
     */
    private void setCriteriaToolTip(final String criteriaFilename) {
        if (criteriaFilename == null) {
            LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool")
                    .log(Level.SEVERE, "Error: opening a criteria with a null criteriaFilename in setCriteriaToolTip!");
        } else {
	        if ("<none>".equalsIgnoreCase(criteriaFilename) || criteriaFilename == null) {
	            _cmbCriteria.setToolTipText(null);
	        } else {
	            final ImportCriteria criteria = new ImportCriteria(criteriaFilename);
	            final String rawToolTipText = criteria.getCriteria();
	            final StringBuffer escapedToolTipText = new StringBuffer();
	            boolean showSeparater = false;
	            // StringTokenizer treats runs of newlines as one delimiter, so blank lines yield
	            // no token and do not count toward the 20-line limit.
	            final StringTokenizer st = new StringTokenizer(rawToolTipText, "\n", false);
	            String line;
	            int maxNumberLinesToShow = 20;
	            String moreLines = "";
	            escapedToolTipText.append("<html>");
	            while (st.hasMoreTokens() && maxNumberLinesToShow > 0) {
	                if (!showSeparater) {
	                    showSeparater = true;
	                } else {
	                    escapedToolTipText.append("<br>");
	                }
	                line = st.nextToken();
	                if (line.length() > 0) {
	                    // A 150-character line is cut to its first 99 characters plus "...", i.e.
	                    // 102 characters shown.
	                    if (line.length() > 100) {
	                        line = line.substring(0, 99) + "...";
	                    }
	                    escapedToolTipText.append(HtmlEscaper.escape(line));
	                }
	                maxNumberLinesToShow--;
	                // The ellipsis is set only when the limit is reached with tokens still left;
	                // exactly 20 lines produces no "<br>...".
	                if (maxNumberLinesToShow == 0 && st.hasMoreTokens()) {
	                    moreLines = "<br>...";
	                }
	            }
	            escapedToolTipText.append(moreLines + "</html>");
	            final String newToolTipText = escapedToolTipText.toString();
	            _cmbCriteria.setToolTipText(newToolTipText);
	        }
        }
    }


}
