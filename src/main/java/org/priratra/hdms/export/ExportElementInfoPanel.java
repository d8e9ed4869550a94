/*
 * Shows an ExportElementInfo in a Swing form. Its GrayTextField fields hold the file path and the
 * creation and modification user and date. It also has an editable one-line field and a multi-line
 * note area. A showInfo or showNewInfo variant must run before anything else that reads
 * _elementInfo. getInfo then copies the edited text back, stamps the date and returns that same
 * info object.
 */
package org.priratra.hdms.export;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.jdom.Element;

public class ExportElementInfoPanel extends JPanel {

	private GrayTextField _fileNameField;
	private JTextField _descriptionField;

	private GrayTextField _createDateField;
	private GrayTextField _createUserField;
	private GrayTextField _modifyDateField;
	private GrayTextField _modifyUserField;

	private JLabel _fileLabel;

	private JTextArea _note;

	private ExportElementInfo _elementInfo;

	public ExportElementInfoPanel() {
		super();
		_fileNameField = new GrayTextField(40);
		_descriptionField = new JTextField(50);
		_createDateField = new GrayTextField(20);
		_createUserField = new GrayTextField(20);
		_modifyDateField = new GrayTextField(20);
		_modifyUserField = new GrayTextField(20);
		_fileLabel = new JLabel("File name: ");
		_note = new JTextArea(3, 50);
		init();
	}

	private void init() {
		this.setLayout(new GridBagLayout());

		// A single constraints object is reused for every component. add resets only the grid
		// position, so fill, weight and anchor carry over from one call to the next, and the order
		// of the changes below decides how each group lays out.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.weighty = 0.0;
		gbc.weightx = 0.0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(2, 2, 2, 0);

		// left labels
		add(new JLabel("Creation date: "), gbc, 0, 0, 2, 1);
		// Labels go in column 0 and span two columns with no weight. The right-hand labels start
		// at column 5.
		add(new JLabel("Last modified date: "), gbc, 0, 1, 2, 1);
		add(_fileLabel, gbc, 0, 2, 2, 1);
		// The description field sits in the row labelled "Summary:", and the notes area sits in
		// the row labelled "Description:".
		add(new JLabel("Summary: "), gbc, 0, 3, 2, 1);
		add(new JLabel("Description: "), gbc, 0, 4, 2, 1);

		// right labels
		gbc.anchor = GridBagConstraints.EAST;
		add(new JLabel("Create user: "), gbc, 5, 0, 2, 1);
		add(new JLabel("Last modified user: "), gbc, 5, 1, 2, 1);

		// text fields
		gbc.fill = GridBagConstraints.HORIZONTAL;
		// Text fields get horizontal weight, so they absorb the extra width while the labels keep
		// their natural size.
		gbc.weightx = 100.0;
		add(_createDateField, gbc, 2, 0, 3, 1);
		add(_modifyDateField, gbc, 2, 1, 3, 1);
		add(_fileNameField, gbc, 2, 2, 8, 1);

		add(_createUserField, gbc, 7, 0, 3, 1);
		add(_modifyUserField, gbc, 7, 1, 3, 1);

		add(_descriptionField, gbc, 2, 3, 8, 1);

		// note field
		gbc.weighty = 100.0;
		// Only the note area gets vertical weight, so it takes the extra height.
		gbc.fill = GridBagConstraints.BOTH;

		add(new JScrollPane(_note), gbc, 2, 4, 8, 3);
	}

	/**
	 * Overloads Container.add with grid coordinates. Mutating the shared gbc is fine because
	 * GridBagLayout copies the constraints when a component is added.
	 */
	protected void add(Component child, GridBagConstraints gbc, int x, int y,
			int width, int height) {
		gbc.gridx = x;
		gbc.gridy = y;
		gbc.gridwidth = width;
		gbc.gridheight = height;
		this.add(child, gbc);
	}

	void disableEditing() {
		_descriptionField.setEditable(false);
		_note.setEditable(false);
		// Gives the read-only note area the description field's background.
		_note.setBackground(_descriptionField.getBackground());
	}

	void showInfo(ExportElementInfo elementInfo) {
		_elementInfo = elementInfo;
		showInfo();
	}

	/**
	 * Wraps a copy of ele, so later edits through getInfo do not touch ele itself.
	 */
	void showInfo(Element ele) {
		_elementInfo = new ExportElementInfo(ele);
		showInfo();
	}

	/**
	 * Starts from an info object whose children are all empty.
	 */
	void showNewInfo(String type) {
		_elementInfo = new ExportElementInfo(type);
		showInfo();
	}

	/**
	 * For example, a type attribute of "Project" gives the label "Project file name:".
	 */
	void showInfo() {

		_fileLabel.setText(new StringBuffer().append(_elementInfo.getTypeName()).append(" file name:").toString());

		_fileNameField.setText(_elementInfo.getAbsolutePath());

		_descriptionField.setText(_elementInfo.getDescription());

		_createDateField.setText(_elementInfo.getCreateDate());
		_createUserField.setText(_elementInfo.getCreateUser());

		_modifyDateField.setText(_elementInfo.getModifyDate());
		_modifyUserField.setText(_elementInfo.getModifyUser());

		_note.setText(_elementInfo.getNotes());
	}

	/**
	 * Returns null when the trimmed path has fewer than 2 characters.
	 */
	protected File getFile() {
		String path = _elementInfo.getAbsolutePath();
		if(path.trim().length() > 1)
			return new File(path.trim());
		else
			return null;
	}

	protected String getFileName() {
		return _elementInfo.getAbsolutePath();
	}

	protected void setFile(File f) {
		_elementInfo.setFile(f);
	}

	protected boolean isDirty() {
		return true;
	}

	/**
	 * Mutates and returns the same instance. Each call also restamps the last-modified user and
	 * date.
	 */
	ExportElementInfo getInfo() {
		_elementInfo.setDescription(_descriptionField.getText());
		_elementInfo.setNotes(_note.getText());
		_elementInfo.setDate();
		return _elementInfo;
	}

}
