/*
 * Builds a Swing editor for one field-update import rule and copies each control's value onto the
 * FieldUpdateRule it wraps. The constructor lays out the controls and lets subclasses relabel
 * them. It then loads the rule's current values into the controls and attaches listeners only
 * after that, so loading does not write back into the rule. Afterwards each rule edit goes from a
 * control's listener straight into the matching rule setter. The Accept and Reject choices also
 * force both null-handling combos and lock one of them. Criteria choices come from files in a
 * rulecriteria directory, while titles, ordering and button enablement are set from outside
 * through the public methods.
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
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

import org.priratra.util.HtmlEscaper;
import org.priratra.util.LogUtil;

/**
 * Allows rule settings for fields which can accept nulls.
 * 
 */
public class NullHandlingRulePanel extends JPanel implements RulePanel {
	// ********************
	// Declare title information.
	// ********************
	private String _titleMainPart = "Import Rule";

	// ********************
	// Declare variables to hold rule information.
	// ********************
	private boolean _ignoreNullHandling = false;
	/**
	 * Position of this rule among its siblings. It is only stored and returned here; changeTitle
	 * takes its index as a parameter and does not read this field.
	 */
	private int _ruleOrder = 0;
	/**
	 * The rule that every listener writes into. The constructor casts to FieldUpdateRule, so
	 * passing any other ImportRule fails with a ClassCastException at construction.
	 */
	private FieldUpdateRule _importRule = null;

	/**
	 * The call order matters. changeComponentLabels runs after the controls exist but before
	 * initializeRuleSettings, so subclass labels and replaced combo models are in place when the
	 * rule's values are selected. addEventHandlers comes last, so the setSelected and
	 * setSelectedIndex calls made while loading do not fire handlers that write into the rule.
	 */
	public NullHandlingRulePanel(ImportRule importRule) {
		super();
		_importRule = (FieldUpdateRule)importRule;
		this.setOpaque(true);
		this.initComponents();
		this.changeComponentLabels();
		this.initializeRuleSettings();
		this.addEventHandlers();
	}

	/**
	 * Creates every control and nests the panels. The rules area holds main settings in row 0,
	 * additional actions in row 1 and null handling in row 2, and the button column sits on the
	 * east side. Negative ipadx and ipady values shrink a component below its preferred size
	 * rather than padding it.
	 */
	private void initComponents() {//GEN-BEGIN:initComponents
        buttonGroup1 = new ButtonGroup();
        _pnlRulesMain = new JPanel();
        _pnlNullHandling = new JPanel();
        _pnlIncomingNulls = new JPanel();
        _cmbIncomingNullAction = new JComboBox();
        _cbxConfirmIncomingNull = new JCheckBox();
        _pnlTargetNulls = new JPanel();
        _cbxConfirmTargetNulls = new JCheckBox();
        _cmbTargetNullAction = new JComboBox();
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
        // These texts can be replaced later through setAcceptLabel and setRejectLabel, which
        // subclasses can call from changeComponentLabels.
        _rdoAccept = new JRadioButton("Accept incoming non-matching values (replace target data)");
        _rdoReject = new JRadioButton("Reject incoming non-matching values (preserve target data)");
        _cbxConfirm = new JCheckBox();
        _pnlSidePanel = new JPanel();
        _pnlButtonPanel = new JPanel();
        _btnNew = new JButton();
        _btnCopy = new JButton();
        _btnDelete = new JButton();
        _btnMoveUp = new JButton();
        _btnMoveDown = new JButton();
        _cbxShowDetails = new JCheckBox();

        //======== this ========
        setLayout(new BorderLayout(0, 8));
        // This fixed title stays on screen until changeTitle replaces the whole border with an
        // indexed one.
        setBorder(new TitledBorder(new LineBorder(new Color(0, 0, 0), 2), " Import Rule for Field: GLOBAL_RANK ", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 11)));
        setMinimumSize(new Dimension(1133, 233));

        //======== _pnlRulesMain ========
        {
            _pnlRulesMain.setLayout(new GridBagLayout());
            _pnlRulesMain.setBorder(new CompoundBorder(
                new BevelBorder(BevelBorder.LOWERED),
                new EmptyBorder(new Insets(4, 4, 4, 4))));

            //======== _pnlNullHandling ========
            {
                // Two rows and zero columns, so the incoming-null box sits above the target-null
                // box and each gets half the height.
                _pnlNullHandling.setLayout(new GridLayout(2, 0));
                _pnlNullHandling.setBorder(new TitledBorder("Null Handling"));

                //======== _pnlIncomingNulls ========
                {
                    _pnlIncomingNulls.setLayout(new BorderLayout());
                    _pnlIncomingNulls.setBorder(new TitledBorder("Incoming Nulls"));

                    //---- _cmbIncomingNullAction ----
                    _cmbIncomingNullAction.setModel(new DefaultComboBoxModel(new String[] {
                        "Accept incoming nulls (overwrite target data)",
                        "Reject incoming nulls (preserve target data)"
                    }));
                    // In the combo just filled, index 0 means accept and index 1 means reject.
                    // Both the null-action handlers and initializeRuleSettings depend on this
                    // order.
                    _pnlIncomingNulls.add(_cmbIncomingNullAction, BorderLayout.CENTER);

                    //---- _cbxConfirmIncomingNull ----
                    _cbxConfirmIncomingNull.setFont(new Font("Dialog", Font.PLAIN, 10));
                    _cbxConfirmIncomingNull.setText("manually confirm ");
                    _cbxConfirmIncomingNull.setHorizontalAlignment(SwingConstants.RIGHT);
                    _pnlIncomingNulls.add(_cbxConfirmIncomingNull, BorderLayout.NORTH);
                }
                _pnlNullHandling.add(_pnlIncomingNulls);

                //======== _pnlTargetNulls ========
                {
                    _pnlTargetNulls.setLayout(new BorderLayout());
                    _pnlTargetNulls.setBorder(new TitledBorder("Target Nulls"));

                    //---- _cbxConfirmTargetNulls ----
                    _cbxConfirmTargetNulls.setFont(new Font("Dialog", Font.PLAIN, 10));
                    _cbxConfirmTargetNulls.setText("manually confirm ");
                    _cbxConfirmTargetNulls.setHorizontalAlignment(SwingConstants.RIGHT);
                    _pnlTargetNulls.add(_cbxConfirmTargetNulls, BorderLayout.NORTH);

                    //---- _cmbTargetNullAction ----
                    _cmbTargetNullAction.setModel(new DefaultComboBoxModel(new String[] {
                        "Overwrite target nulls (accept incoming data)",
                        "Preserve target nulls (reject incoming data)"
                    }));
                    // The same order applies here: index 0 accepts incoming data over a target
                    // null and index 1 keeps the null.
                    _pnlTargetNulls.add(_cmbTargetNullAction, BorderLayout.CENTER);
                }
                _pnlNullHandling.add(_pnlTargetNulls);
            }
            // Null handling goes in the bottom row (gridy 2), below main settings (row 0) and
            // additional actions (row 1).
            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 2;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.ipadx = 241;
            gridBagConstraints.anchor = GridBagConstraints.NORTH;
            _pnlRulesMain.add(_pnlNullHandling, gridBagConstraints);

            //======== _pnlAdditionalActions ========
            {
                _pnlAdditionalActions.setLayout(new GridBagLayout());
                _pnlAdditionalActions.setBorder(new TitledBorder("Additional actions"));

                //---- _lblAddLabel ----
                _lblAddLabel.setText("Add label:");
                GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
                gridBagConstraints1.gridx = 0;
                gridBagConstraints1.gridy = 0;
                gridBagConstraints1.fill = GridBagConstraints.BOTH;
                gridBagConstraints1.ipady = 3;
                gridBagConstraints1.insets = new Insets(0, 10, 0, 0);
                _pnlAdditionalActions.add(_lblAddLabel, gridBagConstraints1);


                //---- _tfLabel ----
                _tfLabel.setName("_tfLabel");
                GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
                gridBagConstraints2.gridx = 1;
                gridBagConstraints2.gridy = 0;
                gridBagConstraints2.gridwidth = GridBagConstraints.REMAINDER;
                gridBagConstraints2.fill = GridBagConstraints.BOTH;
                gridBagConstraints2.ipadx = 105;
                gridBagConstraints2.ipady = -6;
                gridBagConstraints2.anchor = GridBagConstraints.WEST;
                gridBagConstraints2.weightx = 1.0;
                gridBagConstraints2.insets = new Insets(0, 10, 0, 0);
                _pnlAdditionalActions.add(_tfLabel, gridBagConstraints2);

                //---- _lblResponse ----
                _lblResponse.setText("Response:");
                GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
                gridBagConstraints3.gridx = 0;
                gridBagConstraints3.gridy = 1;
                gridBagConstraints3.fill = GridBagConstraints.BOTH;
                gridBagConstraints3.ipady = 3;
                gridBagConstraints3.insets = new Insets(0, 10, 0, 0);
                _pnlAdditionalActions.add(_lblResponse, gridBagConstraints3);

                //---- _cmbResponse ----
                _cmbResponse.setModel(new DefaultComboBoxModel(new String[] {
                    "<none>",
                    "Delete Source Record",
                    "Update Source UID"
                }));
                GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
                gridBagConstraints4.gridx = 1;
                gridBagConstraints4.gridy = 1;
                gridBagConstraints4.gridwidth = GridBagConstraints.REMAINDER;
                gridBagConstraints4.fill = GridBagConstraints.BOTH;
                gridBagConstraints4.ipadx = 105;
                gridBagConstraints4.ipady = -6;
                gridBagConstraints4.weightx = 1.0;
                gridBagConstraints4.insets = new Insets(0, 10, 0, 0);
                _pnlAdditionalActions.add(_cmbResponse, gridBagConstraints4);
            }
            GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
            gridBagConstraints5.gridx = 0;
            gridBagConstraints5.gridy = 1;
            gridBagConstraints5.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints5.ipadx = 250;
            gridBagConstraints5.ipady = 5;
            gridBagConstraints5.anchor = GridBagConstraints.NORTH;
            _pnlRulesMain.add(_pnlAdditionalActions, gridBagConstraints5);

            //======== _pnlMainSettings ========
            {
                _pnlMainSettings.setLayout(new GridBagLayout());

                //---- _lblName ----
                _lblName.setText("Rule name:");
                _lblName.setName("_lblName");
                GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
                gridBagConstraints6.gridx = 0;
                gridBagConstraints6.gridy = 0;
                gridBagConstraints6.fill = GridBagConstraints.HORIZONTAL;
                gridBagConstraints6.anchor = GridBagConstraints.NORTHWEST;
                _pnlMainSettings.add(_lblName, gridBagConstraints6);


                //---- _tfName ----
                _tfName.setName("_tfName");
                GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
                gridBagConstraints7.gridx = 1;
                gridBagConstraints7.gridy = 0;
                gridBagConstraints7.gridwidth = 2;
                gridBagConstraints7.fill = GridBagConstraints.HORIZONTAL;
                gridBagConstraints7.ipadx = 155;
                _pnlMainSettings.add(_tfName, gridBagConstraints7);

                //---- _lblCriteria ----
                _lblCriteria.setText("Criteria:  ");
                _lblCriteria.setName("_criteria");
                GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
                gridBagConstraints8.gridx = 0;
                gridBagConstraints8.gridy = 1;
                gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
                _pnlMainSettings.add(_lblCriteria, gridBagConstraints8);

                //---- _cmbCriteria ----
                _cmbCriteria.setEditable(true);
                _cmbCriteria.setFont(new Font("Dialog", Font.PLAIN, 10));
                GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
                gridBagConstraints9.gridx = 1;
                gridBagConstraints9.gridy = 1;
                gridBagConstraints9.fill = GridBagConstraints.HORIZONTAL;
                gridBagConstraints9.ipadx = 137;
                gridBagConstraints9.ipady = -4;
                gridBagConstraints9.weightx = 1.0;
                _pnlMainSettings.add(_cmbCriteria, gridBagConstraints9);

                //---- _btnBuildCriteria ----
                _btnBuildCriteria.setFont(new Font("Dialog", Font.BOLD, 10));
                _btnBuildCriteria.setText("...");
                GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
                gridBagConstraints10.gridx = 2;
                gridBagConstraints10.gridy = 1;
                gridBagConstraints10.fill = GridBagConstraints.HORIZONTAL;
                gridBagConstraints10.ipadx = -20;
                gridBagConstraints10.ipady = -4;
                _pnlMainSettings.add(_btnBuildCriteria, gridBagConstraints10);


                //======== _pnlRuleAction ========
                {
                    _pnlRuleAction.setLayout(new GridBagLayout());
                    _pnlRuleAction.setBorder(new CompoundBorder(
                        new TitledBorder("Action"),
                        new EmptyBorder(new Insets(10, 10, 10, 10))));

                    //---- _rdoAccept ----
                    _rdoAccept.setSelected(true);

                    // Sharing buttonGroup1 makes the two radio buttons mutually exclusive:
                    // selecting one deselects the other.
                    buttonGroup1.add(_rdoAccept);
                    GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
                    gridBagConstraints11.gridx = 0;
                    gridBagConstraints11.gridy = 1;
                    gridBagConstraints11.gridwidth = 2;
                    gridBagConstraints11.fill = GridBagConstraints.BOTH;
                    _pnlRuleAction.add(_rdoAccept, gridBagConstraints11);

                    buttonGroup1.add(_rdoReject);
                    _rdoReject.setActionCommand("Reject incoming values (preserve target data)");
                    GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
                    gridBagConstraints12.gridx = 0;
                    gridBagConstraints12.gridy = 2;
                    gridBagConstraints12.gridwidth = 2;
                    gridBagConstraints12.fill = GridBagConstraints.BOTH;
                    gridBagConstraints12.anchor = GridBagConstraints.WEST;
                    gridBagConstraints12.weightx = 1.0;
                    gridBagConstraints12.insets = new Insets(0,0,8,0);
                    _pnlRuleAction.add(_rdoReject, gridBagConstraints12);

                    //---- _cbxConfirm ----
                    _cbxConfirm.setFont(new Font("Dialog", Font.PLAIN, 10));
                    _cbxConfirm.setText("manually confirm ");
                    // The confirm box sits alone in row 0 at the right, above the two radio
                    // buttons in rows 1 and 2.
                    GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
                    gridBagConstraints13.gridx = 1;
                    gridBagConstraints13.gridy = 0;
                    gridBagConstraints13.gridwidth = GridBagConstraints.REMAINDER;
                    gridBagConstraints13.anchor = GridBagConstraints.EAST;
                    _pnlRuleAction.add(_cbxConfirm, gridBagConstraints13);

                }
                GridBagConstraints gridBagConstraints14 = new GridBagConstraints();
                gridBagConstraints14.gridx = 0;
                gridBagConstraints14.gridy = 2;
                gridBagConstraints14.gridwidth = 3;
                gridBagConstraints14.fill = GridBagConstraints.BOTH;
                gridBagConstraints14.ipadx = 155;
                gridBagConstraints14.ipady = -28;
                gridBagConstraints14.insets = new Insets(3, 0, 0, 0);
                _pnlMainSettings.add(_pnlRuleAction, gridBagConstraints14);

            }
            GridBagConstraints gridBagConstraints15 = new GridBagConstraints();
            gridBagConstraints15.gridx = 0;
            gridBagConstraints15.gridy = 0;
            gridBagConstraints15.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints15.ipadx = 10;
            gridBagConstraints15.ipady = 35;
            gridBagConstraints15.anchor = GridBagConstraints.NORTH;
            gridBagConstraints15.weightx = 1.0;
            _pnlRulesMain.add(_pnlMainSettings, gridBagConstraints15);

        }
        add(_pnlRulesMain, BorderLayout.CENTER);

        //======== _pnlSidePanel ========
        {
            _pnlSidePanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 16));
            _pnlSidePanel.setMaximumSize(new Dimension(91, 32767));

            //======== _pnlButtonPanel ========
            {
                // Six equal rows with 8-pixel gaps: five buttons plus the Show details checkbox.
                _pnlButtonPanel.setLayout(new GridLayout(6, 0, 0, 8));

                //---- _btnNew ----
                _btnNew.setText("New");
                _pnlButtonPanel.add(_btnNew);

                //---- _btnCopy ----
                _btnCopy.setText("Copy");
                _pnlButtonPanel.add(_btnCopy);

                //---- _btnDelete ----
                _btnDelete.setText("Delete");
                _pnlButtonPanel.add(_btnDelete);

                //---- _btnMoveUp ----
                _btnMoveUp.setText("Move Up");
                _pnlButtonPanel.add(_btnMoveUp);

                //---- _btnMoveDown ----
                _btnMoveDown.setText("Move Down");
                _pnlButtonPanel.add(_btnMoveDown);

                //---- _cbxShowDetails ----
                _cbxShowDetails.setSelected(true);
                _cbxShowDetails.setText("Show details");
                _pnlButtonPanel.add(_cbxShowDetails);
            }
            _pnlSidePanel.add(_pnlButtonPanel);
        }
        add(_pnlSidePanel, BorderLayout.EAST);

	}//GEN-END:initComponents

	/**
	 * Maps the combo's current index to the rule: 0 accepts, and any other index rejects. It does
	 * not look at whether the event is a select or a deselect, so every event for this combo
	 * writes the index that is currently selected.
	 */
	private void _cmbTargetNullActionItemStateChanged(ItemEvent e) {
		if( ((JComboBox)e.getSource()).getSelectedIndex() == 0) {
			_importRule.setTargetNullActionIsAccept(true);
		} else {
			_importRule.setTargetNullActionIsAccept(false);
		}
	}

	/**
	 * Same index mapping as the target handler, but for incoming nulls. It runs on the combo's
	 * action events, including the ones fired when the Accept and Reject handlers call
	 * setSelectedIndex.
	 */
	private void _cmbIncomingNullActionActionPerformed(ActionEvent e) {
		if ( ((JComboBox)e.getSource()).getSelectedIndex() == 0) {
			_importRule.setIncomingNullActionIsAccept(true);
		} else {
			_importRule.setIncomingNullActionIsAccept(false);
		}
	}

	/**
	 * SELECTED turns confirmation of target nulls on, and DESELECTED turns it off.
	 */
	private void _cbxConfirmTargetNullsItemStateChanged(ItemEvent e) {
		if(e.getStateChange() == ItemEvent.SELECTED) {
			_importRule.setConfirmTargetNull(true);
		}
		else {
			_importRule.setConfirmTargetNull(false);
		}
	}

	/**
	 * Same on/off mapping as the target-null box, applied to confirmation of incoming nulls.
	 */
	private void _cbxConfirmIncomingNullItemStateChanged(ItemEvent e) {
		if(e.getStateChange() == ItemEvent.SELECTED) {
			_importRule.setConfirmIncomingNull(true);
		}
		else {
			_importRule.setConfirmIncomingNull(false);
		}
	}

	/**
	 * Same on/off mapping, applied to the rule's main confirm setting.
	 */
	private void _cbxConfirmItemStateChanged(ItemEvent e) {
		if(e.getStateChange() == ItemEvent.SELECTED) {
			_importRule.setConfirm(true);
		}
		else {
			_importRule.setConfirm(false);
		}
	}

	/**
	 * Choosing Reject forces both null actions to reject on the rule and in the combos. Incoming
	 * is locked to reject, while target nulls stay editable. The setSelectedIndex calls also fire
	 * the combo listeners, which write the same values to the rule again.
	 */
	private void _rdoRejectActionPerformed(ActionEvent e) {
		_importRule.setActionIsAccept(false);
		_importRule.setIncomingNullActionIsAccept(false);
		_cmbIncomingNullAction.setSelectedIndex(1);
		_cmbIncomingNullAction.setEnabled(false);
		_importRule.setTargetNullActionIsAccept(false);
		_cmbTargetNullAction.setSelectedIndex(1);
		_cmbTargetNullAction.setEnabled(true);
	}

	/**
	 * Mirror of the reject handler. Incoming nulls stay editable and start at accept, while target
	 * nulls are locked to overwrite (index 0).
	 */
	private void _rdoAcceptActionPerformed(ActionEvent e) {
		_importRule.setActionIsAccept(true);
		_importRule.setIncomingNullActionIsAccept(true);
		_cmbIncomingNullAction.setSelectedIndex(0);
		_cmbIncomingNullAction.setEnabled(true);
		_importRule.setTargetNullActionIsAccept(true);
		_cmbTargetNullAction.setSelectedIndex(0);
		_cmbTargetNullAction.setEnabled(false);
	}

	/**
	 * Toggles both detail panels with the checkbox. When null handling has been turned off, the
	 * null panel is left hidden in both branches.
	 */
	private void _cbxShowDetailsItemStateChanged(ItemEvent e) {
		if(e.getStateChange() == ItemEvent.SELECTED) {			
			if (!_ignoreNullHandling){
				_pnlNullHandling.setVisible(true);
			}
			_pnlAdditionalActions.setVisible(true);
		} else {
			if (!_ignoreNullHandling){
				_pnlNullHandling.setVisible(false);
			}			
			_pnlAdditionalActions.setVisible(false);
		}
	}

	/**
	 * Applies the same settings as the accept or reject handler, chosen by which radio button is
	 * currently selected rather than by the event's contents.
	 */
	private void fieldAcceptHandler(ChangeEvent e) {
        if (_rdoAccept.isSelected()) {
			_importRule.setActionIsAccept(true);
			_importRule.setIncomingNullActionIsAccept(true);
			_cmbIncomingNullAction.setSelectedIndex(0);
			_cmbIncomingNullAction.setEnabled(true);
			_importRule.setTargetNullActionIsAccept(true);
			_cmbTargetNullAction.setSelectedIndex(0);
			_cmbTargetNullAction.setEnabled(false);
		} else {
			_importRule.setActionIsAccept(false);
			_importRule.setIncomingNullActionIsAccept(false);
			_cmbIncomingNullAction.setSelectedIndex(1);
			_cmbIncomingNullAction.setEnabled(false);
			_importRule.setTargetNullActionIsAccept(false);
			_cmbTargetNullAction.setSelectedIndex(1);
			_cmbTargetNullAction.setEnabled(true);
		}
	}

	private void _cmbCriteriaActionPerformed(ActionEvent e) {
		String criteriaName = (String) _cmbCriteria.getSelectedItem();
		if (criteriaName != null) {
			_importRule.setCriteriaName(criteriaName);
			setCriteriaToolTip(criteriaName);
		}
	}

	/**
	 * Opens the criteria dialog on the current selection. A null result or a name equal to the
	 * current one, ignoring case, changes nothing. Otherwise the list is reread from disk so that
	 * a newly saved file appears, then the new name is selected; that selection fires the combo's
	 * action listener, which stores the name on the rule.
	 */
	private void _btnBuildCriteriaActionPerformed(ActionEvent e) {
		CriteriaDialog cd = new CriteriaDialog(getFrame(), true);
		String currentCriteria = (String) _cmbCriteria.getSelectedItem();
		ImportCriteria impCriteria = new ImportCriteria(currentCriteria);
		String newCriteria = cd.showCriteriaDialog(impCriteria);
		if (newCriteria != null && !newCriteria.equalsIgnoreCase(currentCriteria)) {
			this.populateCriteriaChoices();
			_cmbCriteria.setSelectedItem(newCriteria);
			setCriteriaToolTip(newCriteria);
		}
	}

	/**
	 * Walks up the component hierarchy to the enclosing frame, or null if there is none.
	 */
	private JFrame getFrame() {
		Component comp = this;
		while (comp != null && !(comp instanceof JFrame) ) {
        	comp = comp.getParent();
        }
        // Returns null when no JFrame encloses the panel, for instance when it sits in a dialog or
        // has not been added yet. The criteria dialog then receives a null owner.
        return ((JFrame) comp);
	}

	/**
	 * Turn off option to handle nulls.
	 */
	public void ignoreNullHandling() {
		// Nothing in this class sets the flag back to false. Once called, later Show details
		// toggles leave the null-handling panel hidden.
		_ignoreNullHandling = true;
		_pnlNullHandling.setVisible(false);
	}

	/*
	* Setter used to set the order of the current rule.
	*/
	public void setRuleOrder(int ruleOrder) {
		// Stores the order only; no title or rule state is changed here.
		_ruleOrder = ruleOrder;
	}

        /*
         * Getter to access the order of this rule in a set of rules.
         */
        public int getRuleOrder() {
                return _ruleOrder;
    }

	/**
	 * One shared adapter serves New, Copy, Delete, Move Up and Move Down; Build Criteria and Show
	 * details are not included. Each call adds another listener, so calling this twice makes every
	 * press handled twice.
	 */
	public void addRuleButtonActionAdapterToAllButtons(RulesNode rulesNode, RulesPanel rulesPanel, RulePanel rulePanel ) {
		RulesButtonActionAdapter radp = new RulesButtonActionAdapter(rulesNode, rulesPanel, rulePanel);
		_btnNew.addActionListener(radp);
		_btnCopy.addActionListener(radp);
		_btnDelete.addActionListener(radp);
		_btnMoveUp.addActionListener(radp);
		_btnMoveDown.addActionListener(radp);
	}

	/**
	 * Takes effect only at the next changeTitle call; the current border is left as it is.
	 */
	public void setTitleMainPart(String title) {
		_titleMainPart = title;
	}

	/**
	 * Rebuilds the border with the index in front. For example, index 3 with the default main part
	 * gives " (3) Import Rule ".
	 */
	public void changeTitle(int index) {
			StringBuffer title = new StringBuffer(" (");
	    title.append(index);
	    title.append(") ");
			title.append(_titleMainPart);
			setBorder(new TitledBorder(new LineBorder(Color.black, 2), title.toString(), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 11)));
	}

	public void changeTitle(int index, boolean isSystemRule) {
		if (isSystemRule) {
			// For a system rule the suffix is added. For example, index 1 gives " (1) Import Rule
			// (System Default Rule)".
			String title = new StringBuffer(" (").append(index).append(") ").append(_titleMainPart).append(" (System Default Rule)").toString();
			setBorder(new TitledBorder(new LineBorder(Color.black, 2), title, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 11)));
		}
		else {
			this.changeTitle( index );
		}
	}

	/**
	 * Each of these enable methods toggles a single control and changes no rule state.
	 */
	public void enableMoveDown(boolean flag) {
		_btnMoveDown.setEnabled(flag);
        }

	public void enableMoveUp(boolean flag) {
		_btnMoveUp.setEnabled(flag);
        }

	public void enableDelete(boolean flag) {
		_btnDelete.setEnabled(flag);
        }

	public void enableCriteria(boolean flag) {
		_cmbCriteria.setEnabled(flag);
        }

	public void enableName(boolean flag) {
		_tfName.setEnabled(flag);
        }

	/**
	 * Disables every input control on the panel, including Show details and both null-handling
	 * combos, leaving a view-only panel. Nothing in this class enables them all again.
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
		_cmbIncomingNullAction.setEnabled(false);
		_cbxConfirmIncomingNull.setEnabled(false);
		_cbxConfirmTargetNulls.setEnabled(false);
		_cmbTargetNullAction.setEnabled(false);
        }

	/**
	 * Returns the same object the controls write into, so edits made in the panel are already on
	 * it.
	 */
	public ImportRule getImportRule() {
		return _importRule;
  }

	private void initializeRuleSettings() {
		// Reading the flag first lets the last line put it back, so filling the controls from the
		// rule leaves the rule's dirty state as it was.
		boolean dirtyFlag = _importRule.isDirty();
		String criteriaName = _importRule.getCriteriaName();
		_tfName.setText(_importRule.getName());
		_tfLabel.setText(_importRule.getLabel());
		// An empty or unlisted response leaves <none> selected.
		_cmbResponse.setSelectedItem(_importRule.getResponse());

		// Here only the enabled state of the null combos follows the action. Their selected
		// indexes come from the rule's own null settings below, so a stored rule can show choices
		// other than the defaults the radio handlers would force.
		if (_importRule.getActionIsAccept()) {
			_rdoAccept.setSelected(true);
			_cmbIncomingNullAction.setEnabled(true);
			_cmbTargetNullAction.setEnabled(false);
		} else {
			_rdoReject.setSelected(true);
			_cmbIncomingNullAction.setEnabled(false);
			_cmbTargetNullAction.setEnabled(true);
		}
		_cbxConfirm.setSelected(_importRule.getConfirm());
		_cbxConfirmIncomingNull.setSelected(_importRule.getConfirmIncomingNull());
		_cbxConfirmTargetNulls.setSelected(_importRule.getConfirmTargetNull());

		if (_importRule.getIncomingNullActionIsAccept()) {
			_cmbIncomingNullAction.setSelectedIndex(0);
		} else {
			_cmbIncomingNullAction.setSelectedIndex(1);
		}

		if (_importRule.getTargetNullActionIsAccept()) {
			_cmbTargetNullAction.setSelectedIndex(0);
		} else {
			_cmbTargetNullAction.setSelectedIndex(1);
		}

		// The list is rebuilt before the stored name is selected so it can match a listed file.
		// Because the combo is editable, a name with no matching file is still shown.
		populateCriteriaChoices();
		_cmbCriteria.setSelectedItem(criteriaName);
		setCriteriaToolTip(criteriaName);
		_importRule.setDirtyFlag(dirtyFlag);		
	}

	private void addEventHandlers() {
		// Name and label are copied to the rule on every insert or removal, so the rule always
		// holds the full current text.
		_tfName.getDocument().addDocumentListener(this.new NameDocumentListener() );
		_tfLabel.getDocument().addDocumentListener(this.new LabelDocumentListener() );
		_rdoAccept.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
				_rdoAcceptActionPerformed(e);
			}
		});

		_rdoReject.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
				_rdoRejectActionPerformed(e);
			}
		});

		_cbxConfirm.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
				_cbxConfirmItemStateChanged(e);
			}
		});

		_cbxShowDetails.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
				_cbxShowDetailsItemStateChanged(e);
			}
		});

		_cmbIncomingNullAction.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
				_cmbIncomingNullActionActionPerformed(e);
			}
		});

		// Incoming nulls use an action listener and target nulls an item listener. Both handlers
		// read the selected index rather than the event's contents.
		_cmbTargetNullAction.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
				_cmbTargetNullActionItemStateChanged(e);
			}
		});

		_cbxConfirmIncomingNull.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
				_cbxConfirmIncomingNullItemStateChanged(e);
			}
		});

		_cbxConfirmTargetNulls.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
				_cbxConfirmTargetNullsItemStateChanged(e);
			}
		});

		_cmbCriteria.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e){
					_cmbCriteriaActionPerformed(e);
				}
		});

		// Only SELECTED events are handled, so the DESELECTED event for the previous choice writes
		// nothing.
		_cmbResponse.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					_importRule.setResponse(_cmbResponse.getSelectedIndex() == 0 ? "" : (String) _cmbResponse.getSelectedItem());
				}
			}
		});

		_btnBuildCriteria.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e){
					_btnBuildCriteriaActionPerformed(e);
				}
		});
	}

	/**
	 * Changes the label that the "accept" option shows.
	 */
	protected void setAcceptLabel(String lbl){
		_rdoAccept.setText(lbl);
	}

	/**
	 * Changes the label that the "reject" option shows.
	 */
	protected void setRejectLabel(String lbl){
		_rdoReject.setText(lbl);
	}

	/**
	 * Sets the manually confirm label for an import rule IN ALL
	 * locations.
	 */
	protected void setConfirmLabels(String lbl) {
		_cbxConfirm.setText(lbl);
		_cbxConfirmTargetNulls.setText(lbl);
		_cbxConfirmIncomingNull.setText(lbl);
	}

	/**
	 * Rewrites the model used to set values for the TARGET_NULL
	 * handling action in an import rule.
	 */
	protected void setTargetNullActionModel(String accept, String reject){
		// Index 0 is read as accept by the handlers, so the accept text must come first. The new
		// model starts on its first entry. Call this before initializeRuleSettings, as the
		// constructor does through changeComponentLabels, or the shown choice can stop matching
		// the rule.
		_cmbTargetNullAction.setModel(
			new DefaultComboBoxModel(new String[] {
				accept,
				reject
			})
		);
	}

	/**
	 * Rewrites the model used to set values for the INCOMING_NULL
	 * handling action in an import rule.
	 */
	protected void setIncomingNullActionModel(String accept, String reject){
		// Same ordering rule as the target model: the accept text goes at index 0 and the reject
		// text at index 1.
		_cmbIncomingNullAction.setModel(
			new DefaultComboBoxModel(new String[] {
				accept,
				reject
			})
		);
	}



	/**
	 * Hook for subclasses to adjust the labels that will
	 * be displayed for the different buttons, etc.
	 */
	protected void changeComponentLabels(){}


	/**
	 * Copies the whole field text into the rule's name after each insert or removal.
	 */
	class NameDocumentListener implements DocumentListener {
	Document myText = null;

        public void insertUpdate(DocumentEvent e) {
			_importRule.setName(_tfName.getText());
		}
		public void removeUpdate(DocumentEvent e) {
			_importRule.setName(_tfName.getText());
		}
		/**
		 * Left empty: attribute changes do not alter a plain text field's text.
		 */
		public void changedUpdate(DocumentEvent e) {
		}
	}

	/**
	 * Same pattern as the name listener, writing the rule's label instead.
	 */
	class LabelDocumentListener implements DocumentListener {
	Document myText = null;

        public void insertUpdate(DocumentEvent e) {
			_importRule.setLabel(_tfLabel.getText());
		}
		public void removeUpdate(DocumentEvent e) {
			_importRule.setLabel(_tfLabel.getText());
		}
		public void changedUpdate(DocumentEvent e) {
		}
	}

	/**
	 * Clears and refills the criteria list. Clearing can change the selection, which the criteria
	 * action listener ignores while it is null.
	 */
	private void populateCriteriaChoices() {
		_cmbCriteria.removeAllItems();

		// A relative path, so the directory is resolved against the process's working directory.
		File directory=new File("rulecriteria");
		String s1[] = directory.list(new CriteriaFilenameFilter());
		_cmbCriteria.addItem("<none>");
		// list() returns null when the directory does not exist
		if (s1 != null) {
			for (int i=0; i<s1.length; i++) {
				_cmbCriteria.addItem(s1[i]);
			}
		}
	}

	private void setCriteriaToolTip(String criteriaName) {
		// A null name is logged at SEVERE and the current tooltip is left unchanged.
		if(criteriaName == null) {
			LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool").log(Level.SEVERE, "Error: opening a criteria with a null criteriaFilename in setCriteriaToolTip!");
		}
		else {
			ImportCriteria impCri = new ImportCriteria(criteriaName);
			if(!"<none>".equalsIgnoreCase((impCri.getCriteriaFilename()))) {
				String criteria = impCri.getCriteria();
				// Splits on newlines only. Consecutive newlines produce no empty tokens, so blank
				// lines drop out of the tooltip.
				StringTokenizer st = new StringTokenizer(criteria, "\n", false);
				// Starts false so that <br> separates lines without coming before the first one.
				boolean first = false;
				String name = "";
				StringBuffer sb = new StringBuffer();
				// At most 20 lines are shown. Once the twentieth is added, a final "..." line is
				// appended when more lines follow, and the loop stops.
				int count = 20;

				sb.append("<html>");

				while(st.hasMoreTokens() && count > 0) {
					if(first) {
						sb.append("<br>");
					}
					else first = true;

					name = st.nextToken();

					if(name.length() > 0) {
						// A line longer than 100 characters is cut to its first 99 characters plus
						// "...". For example, a 150-character line becomes 102 characters.
						// Escaping happens after the cut so the text cannot break the HTML.
						if(name.length() > 100) {
							sb.append(HtmlEscaper.escape(name.substring(0,99) + "..."));
						}
						else {
							sb.append(HtmlEscaper.escape(name));
						}
					}
					--count;
					if(count == 0 && st.hasMoreTokens()) sb.append("<br>...");
				}

				sb.append("</html>");

				criteria = sb.toString();
				// The HTML wrapper makes Swing render the <br> tags as separate lines in the
				// tooltip.
				_cmbCriteria.setToolTipText(criteria);
			}
			else {
				_cmbCriteria.setToolTipText(null);
			}
		}
	}

	/**
	 * Created in initComponents. Only _rdoAccept and _rdoReject belong to this group, which keeps
	 * them exclusive.
	 */
	private ButtonGroup buttonGroup1;
    private JPanel _pnlRulesMain;
    private JPanel _pnlNullHandling;
    private JPanel _pnlIncomingNulls;
    private JComboBox _cmbIncomingNullAction;
    private JCheckBox _cbxConfirmIncomingNull;
    private JPanel _pnlTargetNulls;
    private JCheckBox _cbxConfirmTargetNulls;
    private JComboBox _cmbTargetNullAction;
    private JPanel _pnlAdditionalActions;
    private JLabel _lblAddLabel;
    private JTextField _tfLabel;
    private JLabel _lblResponse;
    private JComboBox _cmbResponse;
    private JPanel _pnlMainSettings;
    private JLabel _lblName;
    private JTextField _tfName;
    private JLabel _lblCriteria;
    private JComboBox _cmbCriteria;
    private JButton _btnBuildCriteria;
    private JPanel _pnlRuleAction;
    private JRadioButton _rdoAccept;
    private JRadioButton _rdoReject;
    private JCheckBox _cbxConfirm;
    private JPanel _pnlSidePanel;
    private JPanel _pnlButtonPanel;
    private JButton _btnNew;
    private JButton _btnCopy;
    private JButton _btnDelete;
    private JButton _btnMoveUp;
    private JButton _btnMoveDown;
    private JCheckBox _cbxShowDetails;
}
