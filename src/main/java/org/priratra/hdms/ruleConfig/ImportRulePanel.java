/*
 * Shows one import rule as an editable Swing panel and keeps that rule object in step with the
 * user's edits. The constructor builds the widgets, runs the label hook, copies the rule's saved
 * values into the widgets and only then calls addEventHandlers, so loading values does not pass
 * through the handlers registered there. Afterwards those listeners write each widget's value
 * straight into the shared ImportRule. Criteria names are offered from the files in a rulecriteria
 * folder, and the chosen criteria's text appears as an HTML tooltip. The side buttons get their
 * listener from addRuleButtonActionAdapterToAllButtons, and the owner sets the title, order and
 * enabled states.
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

/**
 * The JPanel that displays one import rule for a field.
 */
public class ImportRulePanel extends JPanel implements RulePanel {

	/**
	 * Text placed after the position number by both changeTitle methods; setTitleMainPart replaces
	 * it, so call that before changeTitle for the new text to appear.
	 */
	private String _titleMainPart = "Import Rule";
	/**
	 * Only stored and returned by the accessors below; nothing else in this class reads it.
	 */
	private int _ruleOrder        = 0;
	/**
	 * The model every listener writes into; assigned once in the constructor and returned by
	 * getImportRule.
	 */
	private ImportRule _importRule;

	private JPanel _pnlSidePanel;
	private JButton _btnDelete;
	private JRadioButton _rdoReject;
	private JPanel _pnlRulesMain;
	private JButton _btnMoveDown;
	private JCheckBox _cbxShowDetails;
	private JCheckBox _cbxConfirm;
	private JPanel _pnlAdditionalActions;
	private JComboBox _cmbResponse;
	private JButton _btnNew;
	private JPanel _pnlMainSettings;
	private JLabel _lblResponse;
	private JButton _btnBuildCriteria;
	private JPanel _pnlButtonPanel;
	private JLabel _lblCriteria;
	private JPanel _pnlRuleAction;
	private JComboBox _cmbCriteria;
	private JLabel _lblName;
	private JButton _btnMoveUp;
	private ButtonGroup buttonGroup1;
	private JButton _btnCopy;
	private JRadioButton _rdoAccept;
	private JTextField _tfName;
	private JLabel _lblAddLabel;
	private JTextField _tfLabel;

	/**
	 * The order matters: widgets must exist before labels change or values load, and handlers come
	 * last so that setSelectedItem during loading does not run _cmbCriteriaActionPerformed or the
	 * response handler.
	 */
	public ImportRulePanel(ImportRule r) {
		_importRule = r;
		initComponents();
		changeComponentLabels();
		initializeRuleSettings();
		addEventHandlers();
	}

	private void initComponents() {
		buttonGroup1 = new ButtonGroup();
		_pnlRulesMain = new JPanel();
		_pnlAdditionalActions = new JPanel();
		_lblAddLabel = new JLabel();
		_tfLabel = new JTextField();
		_tfLabel.getDocument().addDocumentListener(new LabelDocumentListener());
		_lblResponse = new JLabel();
		_cmbResponse = new JComboBox<Object>();
		_pnlMainSettings = new JPanel();
		_lblName = new JLabel();
		_tfName = new JTextField();
		_lblCriteria = new JLabel();
		_cmbCriteria = new JComboBox<Object>();
		_btnBuildCriteria = new JButton();
		_pnlRuleAction = new JPanel();
		_rdoAccept = new JRadioButton();
		_rdoReject = new JRadioButton();
		_cbxConfirm = new JCheckBox();
		_pnlSidePanel = new JPanel();
		_pnlButtonPanel = new JPanel();
		_btnNew = new JButton();
		_btnCopy = new JButton();
		_btnDelete = new JButton();
		_btnMoveUp = new JButton();
		_btnMoveDown = new JButton();
		_cbxShowDetails = new JCheckBox();

		// ======== this ========
		setLayout(new BorderLayout(0, 8));
		// This fixed title stays until changeTitle replaces the whole border.
		setBorder(new TitledBorder(new LineBorder(new Color(0, 0, 0), 2),
				" Import Rule for Field: GLOBAL_RANK ", TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 11)));
		setMinimumSize(new Dimension(1133, 233));

		// ======== _pnlRulesMain ========
		{
			_pnlRulesMain.setLayout(new GridBagLayout());
			_pnlRulesMain.setBorder(new CompoundBorder(new BevelBorder(
					BevelBorder.LOWERED), new EmptyBorder(new Insets(4, 4, 4, 4))));

			// ======== _pnlAdditionalActions ========
			{
				_pnlAdditionalActions.setLayout(new GridBagLayout());
				_pnlAdditionalActions.setBorder(new TitledBorder("Additional actions"));

				// ---- _lblAddLabel ----
				_lblAddLabel.setText("Add label:");
				// GridBagConstraints arguments run gridx, gridy, gridwidth, gridheight, weightx,
				// weighty, anchor, fill, insets, ipadx, ipady; a negative ipad shrinks the
				// preferred size by that many pixels.
				_pnlAdditionalActions.add(_lblAddLabel, new GridBagConstraints(0,
						0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.BOTH,
						new Insets(0, 10, 0, 0), 0, 3));

				// ---- _tfLabel ----
				_tfLabel.setName("_tfLabel");
				// REMAINDER lets the field take the rest of row 0, and weightx 1.0 gives it any
				// spare width.
				_pnlAdditionalActions.add(_tfLabel, new GridBagConstraints(1, 0,
						GridBagConstraints.REMAINDER, 1, 1.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.BOTH,
						new Insets(0, 10, 0, 0), 105, -6));

				// ---- _lblResponse ----
				_lblResponse.setText("Response:");
				_pnlAdditionalActions.add(_lblResponse, new GridBagConstraints(0,
						1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.BOTH,
						new Insets(0, 10, 0, 0), 0, 3));

				// ---- _cmbResponse ----
				_cmbResponse.setEditable(true);
				// Nothing in this class adds items to this combo, so its value comes from typing
				// or from initializeRuleSettings.
				_pnlAdditionalActions.add(_cmbResponse, new GridBagConstraints(1,
						1, GridBagConstraints.REMAINDER, 1, 1.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 10, 0, 0), 105, -6));
			}
			// Row 1 puts these extras below the main settings at row 0; the Show details checkbox
			// hides or shows this whole sub-panel.
			_pnlRulesMain.add(_pnlAdditionalActions, new GridBagConstraints(0,
					1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH,
					GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
					250, 5));

			// ======== _pnlMainSettings ========
			{
				_pnlMainSettings.setLayout(new GridBagLayout());

				// ---- _lblName ----
				_lblName.setText("Rule name:");
				_lblName.setName("_lblName");
				_pnlMainSettings.add(_lblName, new GridBagConstraints(0, 0, 1, 1,
						0.0, 0.0, GridBagConstraints.NORTHWEST,
						GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));

				// ---- _tfName ----
				_tfName.setName("_tfName");
				_pnlMainSettings.add(_tfName, new GridBagConstraints(1, 0, 2, 1,
						0.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 155, 0));

				// ---- _lblCriteria ----
				_lblCriteria.setText("Criteria:  ");
				_lblCriteria.setName("_criteria");
				_pnlMainSettings.add(_lblCriteria, new GridBagConstraints(0, 1, 1,
						1, 0.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));

				// ---- _cmbCriteria ----
				_cmbCriteria.setEditable(true);
				_cmbCriteria.setFont(new Font("Dialog", Font.PLAIN, 10));
				// Being editable, the criteria box also accepts a typed name that is not in the
				// file list.
				_pnlMainSettings.add(_cmbCriteria, new GridBagConstraints(1, 1, 1,
						1, 1.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 137, -4));

				// ---- _btnBuildCriteria ----
				_btnBuildCriteria.setFont(new Font("Dialog", Font.BOLD, 10));
				_btnBuildCriteria.setText("...");
				// An ipadx of -20 narrows the "..." button below its natural width.
				_pnlMainSettings.add(_btnBuildCriteria, new GridBagConstraints(2,
						1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), -20, -4));

				// ======== _pnlRuleAction ========
				{
					_pnlRuleAction.setLayout(new GridBagLayout());
					_pnlRuleAction.setBorder(new CompoundBorder(new TitledBorder(
							"Action"), new EmptyBorder(new Insets(10, 10, 10, 10))));

					// ---- _rdoAccept ----
					_rdoAccept.setSelected(true);
					_rdoAccept.setText("Accept Incoming Unmatched Records  ");
					// Adding both radio buttons to one group keeps exactly one of them selected.
					buttonGroup1.add(_rdoAccept);
					_pnlRuleAction.add(_rdoAccept, new GridBagConstraints(0, 1, 2,
							1, 0.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.BOTH,
							new Insets(0, 0, 0, 0), 0, 0));

					// ---- _rdoReject ----
					_rdoReject.setText("Reject Incoming Unmatched Records ");
					buttonGroup1.add(_rdoReject);
					// The action command differs from the visible text; nothing in this class
					// reads it.
					_rdoReject.setActionCommand("Reject incoming values (preserve target data)");
					_pnlRuleAction.add(_rdoReject, new GridBagConstraints(0, 2, 2,
							1, 1.0, 0.0, GridBagConstraints.WEST,
							GridBagConstraints.BOTH,
							new Insets(0, 0, 8, 0), 0, 0));

					// ---- _cbxConfirm ----
					_cbxConfirm.setFont(new Font("Dialog", Font.PLAIN, 10));
					_cbxConfirm.setText("manually confirm ");
					// Row 0 places the confirm box above the two radio buttons, pinned to the
					// right without stretching.
					_pnlRuleAction.add(_cbxConfirm, new GridBagConstraints(1, 0,
							GridBagConstraints.REMAINDER, 1, 0.0, 0.0,
							GridBagConstraints.EAST,
							GridBagConstraints.NONE,
							new Insets(0, 0, 0, 0), 0, 0));
				}
				_pnlMainSettings.add(_pnlRuleAction, new GridBagConstraints(0, 2,
						3, 1, 0.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.BOTH, new Insets(3, 0, 0, 0),
						155, -28));
			}
			_pnlRulesMain.add(_pnlMainSettings, new GridBagConstraints(0, 0, 1,
					1, 1.0, 0.0, GridBagConstraints.NORTH,
					GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
					10, 35));
		}
		add(_pnlRulesMain, BorderLayout.CENTER);

		// ======== _pnlSidePanel ========
		{
			_pnlSidePanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 16));
			// Width is capped at 91 pixels while height is left effectively unbounded.
			_pnlSidePanel.setMaximumSize(new Dimension(91, 32767));

			// ======== _pnlButtonPanel ========
			{
				// Six rows with columns computed from the count, one row each for the five buttons
				// and the checkbox.
				_pnlButtonPanel.setLayout(new GridLayout(6, 0, 0, 8));

				// ---- _btnNew ----
				_btnNew.setText("New");
				_pnlButtonPanel.add(_btnNew);

				// ---- _btnCopy ----
				_btnCopy.setText("Copy");
				_pnlButtonPanel.add(_btnCopy);

				// ---- _btnDelete ----
				_btnDelete.setText("Delete");
				_pnlButtonPanel.add(_btnDelete);

				// ---- _btnMoveUp ----
				_btnMoveUp.setText("Move Up");
				_pnlButtonPanel.add(_btnMoveUp);

				// ---- _btnMoveDown ----
				_btnMoveDown.setText("Move Down");
				_pnlButtonPanel.add(_btnMoveDown);

				// ---- _cbxShowDetails ----
				_cbxShowDetails.setSelected(true);
				_cbxShowDetails.setText("Show details");
				_cbxShowDetails.addItemListener(new ItemListener() {
					public void itemStateChanged(ItemEvent e) {
						_cbxShowDetailsItemStateChanged(e);
					}
				});
				_pnlButtonPanel.add(_cbxShowDetails);
			}
			_pnlSidePanel.add(_pnlButtonPanel);
		}
		add(_pnlSidePanel, BorderLayout.EAST);
	}

	/**
	 * An ItemListener fires on programmatic setSelected too, which is why it is attached only
	 * after the saved confirm value is loaded.
	 */
	private void _cbxConfirmItemStateChanged(ItemEvent e) {
		if (e.getStateChange() == ItemEvent.SELECTED) {
			_importRule.setConfirm(true);
		} else {
			_importRule.setConfirm(false);
		}
	}

	/**
	 * Action events come from user clicks, not setSelected, so loading a rule never calls these
	 * two handlers.
	 */
	private void _rdoRejectActionPerformed(ActionEvent e) {
		_importRule.setActionIsAccept(false);
	}

	private void _rdoAcceptActionPerformed(ActionEvent e) {
		_importRule.setActionIsAccept(true);
	}

	/**
	 * Only the additional-actions sub-panel is hidden; the main settings and side buttons stay
	 * visible.
	 */
	private void _cbxShowDetailsItemStateChanged(ItemEvent e) {
		if (e.getStateChange() == ItemEvent.SELECTED) {
			_pnlAdditionalActions.setVisible(true);  // Show details
		} else {
			_pnlAdditionalActions.setVisible(false);
		}
	}

	private void _cbxConfirmTargetNullsActionPerformed(ActionEvent e) {
	}

	private void _cmbCriteriaActionPerformed(ActionEvent e) {
		String criteriaName = (String) _cmbCriteria.getSelectedItem();

		if (criteriaName != null) {
			_importRule.setCriteriaName(criteriaName);
			setCriteriaToolTip(criteriaName);
		}
	}

	/**
	 * Opens CriteriaDialog on the current criteria. A null result, or a name equal to the current
	 * one ignoring case (say "a.crit" back as "A.CRIT"), changes nothing. Otherwise the list is
	 * reloaded so a newly saved file appears, and selecting it runs _cmbCriteriaActionPerformed,
	 * which stores the name in the rule.
	 */
	private void _btnBuildCriteriaActionPerformed(ActionEvent e) {
		CriteriaDialog criteriaDlg = new CriteriaDialog(getFrame(), true);
		String criteriaName = (String) _cmbCriteria.getSelectedItem();
		String newCriteriaName = criteriaDlg.showCriteriaDialog(new ImportCriteria(criteriaName));

		if ((newCriteriaName != null) && !(newCriteriaName.equalsIgnoreCase(criteriaName))) {
			populateCriteriaChoices();

			_cmbCriteria.setSelectedItem(newCriteriaName);
			setCriteriaToolTip(newCriteriaName);
		}
	}

	/**
	 * Walks up the parent chain to the nearest JFrame; if none is found the loop ends at null and
	 * null is returned, such as before the panel is added to a frame.
	 */
	private JFrame getFrame() {
		Component container = this;

		while (container != null) {
			if (container instanceof JFrame) {
				break;
			}

			container = container.getParent();
		}

		return (JFrame) container;
	}

	public void setRuleOrder(int ruleOrder) {
		_ruleOrder = ruleOrder;
	}

	public int getRuleOrder() {
		return (_ruleOrder);
	}

	/**
	 * One adapter instance serves all five buttons; the Show details checkbox is not given it.
	 */
	public void addRuleButtonActionAdapterToAllButtons(RulesNode node,
	                                                   RulesPanel panel, RulePanel rulePanel) {
		RulesButtonActionAdapter adapter = new RulesButtonActionAdapter(node,
				panel, rulePanel);
		_btnNew.addActionListener(adapter);
		_btnCopy.addActionListener(adapter);
		_btnDelete.addActionListener(adapter);
		_btnMoveUp.addActionListener(adapter);
		_btnMoveDown.addActionListener(adapter);
	}

	public void setTitleMainPart(String mp) {
		_titleMainPart = mp;
	}

	// Change the title to reflect the new position of this rulepanel.
	public void changeTitle(int rulePos) {
		// For example, position 3 with the default main part gives the title " (3) Import Rule".
		TitledBorder border = new TitledBorder(new LineBorder(Color.black, 2),
				" (" + rulePos + ") " + _titleMainPart, TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD,
				11));
		setBorder(border);
	}

	// Change the title to reflect the new position of this rulepanel and mark it as the system default rule if appropriate.
	public void changeTitle(int rulePos, boolean setColorForSystemDefault) {
		// With the flag set, position 1 gives " (1) Import Rule (System Default Rule)"; otherwise
		// the plain title is used.
		if (setColorForSystemDefault) {
			String title = " (" + rulePos + ") " + _titleMainPart + " (System Default Rule)";
			TitledBorder border = new TitledBorder(new LineBorder(Color.black, 2),
					title, TitledBorder.DEFAULT_JUSTIFICATION,
					TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD,
					11));
			setBorder(border);
		} else {
			changeTitle(rulePos);
		}
	}

	// button enabling
	public void enableMoveDown(boolean b) {
		_btnMoveDown.setEnabled(b);
	}

	public void enableMoveUp(boolean b) {
		_btnMoveUp.setEnabled(b);
	}

	public ImportRule getImportRule() {
		return (_importRule);
	}

	public void enableDelete(boolean b) {
		_btnDelete.setEnabled(b);
	}

	public void enableCriteria(boolean b) {
		_cmbCriteria.setEnabled(b);
	}

	public void enableName(boolean b) {
		_tfName.setEnabled(b);
	}

	// disable all editing functions
	public void disableAll() {
		// Covers every interactive control in the panel, including the "..." button and Show
		// details; no method here re-enables them all together.
		_btnNew.setEnabled(false);
		_btnCopy.setEnabled(false);
		_btnMoveUp.setEnabled(false);
		_btnMoveDown.setEnabled(false);
		_btnDelete.setEnabled(false);

		_tfLabel.setEnabled(false);
		_cmbResponse.setEnabled(false);

		// disable name and criteria
		_tfName.setEnabled(false);
		_cmbCriteria.setEnabled(false);
		_btnBuildCriteria.setEnabled(false);

		// disable accept/reject
		_rdoAccept.setEnabled(false);
		_rdoReject.setEnabled(false);
		_cbxConfirm.setEnabled(false);

		_cbxShowDetails.setEnabled(false);
	}


	/**
	 * Initialize the rule fields with its saved values.
	 */
	private void initializeRuleSettings() {
		// Captured before any widget is filled, so it can be restored at the end of this method.
		boolean isDirty = _importRule.isDirty();
		String criteria = _importRule.getCriteriaName();

		if ("".equals(criteria)) {
			criteria = "<none>";
		}

		_tfName.setText(_importRule.getName());
		_tfLabel.setText(_importRule.getLabel());
		_cmbResponse.setSelectedItem(_importRule.getResponse());

		if (_importRule.getActionIsAccept()) {
			_rdoAccept.setSelected(true);
		} else {
			_rdoReject.setSelected(true);
		}

		_cbxConfirm.setSelected(_importRule.getConfirm());


		// The list is rebuilt before selecting, so the saved name matches a fresh entry; a name
		// with no matching file is still shown as text because the combo is editable.
		populateCriteriaChoices();
		_cmbCriteria.setSelectedItem(criteria);
		setCriteriaToolTip(criteria);

		// setting the fields to their saved values may have changed the
		// dirty flag, so restore the flag the rule had before
		_importRule.setDirtyFlag(isDirty);
	}

	/**
	 * Add the event handlers for the editable components.
	 */
	private void addEventHandlers() {
		// Attached after the saved name is loaded, so loading does not call setName.
		_tfName.getDocument().addDocumentListener(new NameDocumentListener());
		_tfLabel.getDocument().addDocumentListener(new LabelDocumentListener());

		_rdoAccept.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				_rdoAcceptActionPerformed(e);
			}
		});

		_rdoReject.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				_rdoRejectActionPerformed(e);
			}
		});


		_cbxConfirm.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				_cbxConfirmItemStateChanged(e);
			}
		});

		_cbxShowDetails.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				_cbxShowDetailsItemStateChanged(e);
			}
		});

		_cmbCriteria.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				_cmbCriteriaActionPerformed(e);
			}
		});

		// Stores whatever is selected or typed once the combo fires an action event, including
		// null when nothing is selected.
		_cmbResponse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				_importRule.setResponse((String) _cmbResponse.getSelectedItem());
			}
		});

		_btnBuildCriteria.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent event) {
				_btnBuildCriteriaActionPerformed(event);
			}
		});
	}

	/**
	 * Each insert or removal copies the field's full text into the rule; changedUpdate reports
	 * only attribute changes, so it is ignored.
	 */
	class NameDocumentListener implements DocumentListener {
		public void insertUpdate(DocumentEvent event) {
			_importRule.setName(_tfName.getText());
		}

		public void removeUpdate(DocumentEvent event) {
			_importRule.setName(_tfName.getText());
		}

		public void changedUpdate(DocumentEvent event) {
		}
	}

	/**
	 * Same pattern as NameDocumentListener, copying the label field's full text into the rule on
	 * every insert or removal.
	 */
	class LabelDocumentListener implements DocumentListener {
		Document myText = null;

		public void insertUpdate(DocumentEvent event) {
			_importRule.setLabel(_tfLabel.getText());
		}

		public void removeUpdate(DocumentEvent event) {
			_importRule.setLabel(_tfLabel.getText());
		}

		public void changedUpdate(DocumentEvent event) {
		}
	}

	/**
	 * Modify the label of the radio button for 'Accept'.
	 */
	protected void setAcceptLabel(String label) {
		_rdoAccept.setText(label);
	}

	protected void setRejectLabel(String label) {
		_rdoReject.setText(label);
	}

	protected void setConfirmLabel(String label) {
		_cbxConfirm.setText(label);
	}

	/**
	 * Empty here but called from the constructor after the widgets exist and before values load,
	 * so an override runs before a subclass's own field initializers.
	 */
	protected void changeComponentLabels() {
	}

	// Create the Criteria selection choice list from those found in the rulecriteria folder.
	private void populateCriteriaChoices() {
		_cmbCriteria.removeAllItems();

		// The relative folder name resolves against the process's working directory, and File.list
		// guarantees no particular order of names.
		String[] fileList = (new File("rulecriteria")).list(
				new CriteriaFilenameFilter());
		_cmbCriteria.addItem("<none>");

		// list() returns null when the folder is missing or unreadable
		if (fileList != null) {
			for (int i = 0; i < fileList.length; i++) {
				_cmbCriteria.addItem(fileList[i]);
			}
		}
	}

	// set higher level tool tip that is more readable that the lower level format
	private void setCriteriaToolTip(String criteriaName) {
		// A null name is only reported on stderr and leaves the existing tooltip in place.
		if (criteriaName == null) {
			System.err.println(
					"Error: opening a criteria with a null criteriaFilename in setCriteriaToolTip!");
		} else {
			if (!("<none>".equalsIgnoreCase(criteriaName)) && (criteriaName != null)) {
				ImportCriteria criteria = new ImportCriteria(criteriaName);
				String fullText = criteria.getCriteria();
				StringBuffer fullTextHTML = new StringBuffer();
				// StringTokenizer merges runs of newlines, so blank lines produce no tokens and no
				// extra breaks.
				StringTokenizer token = new StringTokenizer(fullText, "\n", false);
				boolean findFirst = false;
				String line = "";
				int numLines = 20;
				fullTextHTML.append("<html>");

				// At most 20 lines go into the tooltip. "<br>..." is appended when more lines
				// follow.
				while (token.hasMoreTokens() && numLines > 0) {
					// Puts "<br>" before every line except the first.
					if (findFirst) {
						fullTextHTML.append("<br>");
					} else {
						findFirst = true;
					}

					line = token.nextToken();

					if (line.length() > 0) {
						// A line over 100 characters keeps its first 99 plus "...", so a
						// 150-character line shows as 102 characters; a line of exactly 100 is
						// kept whole.
						if (line.length() > 100) {
							// Escaped with HtmlEscaper so criteria text lands inside the html
							// tooltip as text, not markup.
							fullTextHTML.append(HtmlEscaper.escape(
									line.substring(0, 99) + "..."));
						} else {
							fullTextHTML.append(HtmlEscaper.escape(line));
						}
					}

					numLines--;

					// With 25 lines, the 20th sets numLines to 0 while tokens remain, so "<br>..."
					// is added and the loop stops; exactly 20 lines get no ellipsis.
					if (numLines == 0 && token.hasMoreTokens()) {
						fullTextHTML.append("<br>...");
					}
				}

				fullTextHTML.append("</html>");

				String html = fullTextHTML.toString();
				// Shown in HTML form because the text starts with the html tag, so "<br>" breaks
				// the tooltip into lines.
				_cmbCriteria.setToolTipText(html);
			} else {
				_cmbCriteria.setToolTipText(null);
			}
		}
	}
}
