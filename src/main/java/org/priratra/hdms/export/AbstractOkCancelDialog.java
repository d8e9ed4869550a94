/*
 * Base class for modal or modeless dialogs with OK and Cancel buttons. Construction builds a
 * button row in the south of the content pane, with glue on both sides and between the buttons.
 * Both buttons report to this dialog's own action handler, which calls okClicked for OK and
 * cancelClicked for Cancel. Subclasses must implement okClicked and add their own content.
 */
package org.priratra.hdms.export;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;

import org.priratra.util.gui.WindowUtil;

public abstract class AbstractOkCancelDialog
	extends	JDialog
	implements  ActionListener
{

	protected JButton _okButton;
	private JButton	_cancelButton;

	/**
	 * Subclasses can add further components to this row; it sits at BorderLayout.SOUTH.
	 */
	protected Box _southBox = Box.createHorizontalBox();

	protected boolean	_ok = false;

	public AbstractOkCancelDialog(Frame parent, boolean modal) {

		super(parent, "Untitled", modal);
		init();
	}

	public AbstractOkCancelDialog(Dialog parent, boolean modal) {
		super(parent, "Untitled", modal);
		init();
	}

	public AbstractOkCancelDialog(Frame parent) {
		this(parent,true);
	}

	public AbstractOkCancelDialog(Dialog parent) {
		this(parent,true);
	}

	private void init() {

		createActionButtons();

		getContentPane().add(_southBox, BorderLayout.SOUTH);

	}

	private void createActionButtons() {

		_southBox.add(Box.createHorizontalGlue());

		_okButton = addButton(_southBox, "OK", 'O');

		_southBox.add(Box.createHorizontalGlue());

		_cancelButton = addButton(_southBox, "Cancel", 'C');
		_southBox.add(Box.createHorizontalGlue());
	}

	private JButton addButton(Box box, String label, char mnemonic) {

		JButton b = new JButton(label);

		b.setMnemonic(mnemonic);

		b.addActionListener(this);

		box.add(b);

		return b;
	}

	/**
	 * The base class does not hide the dialog on OK; the subclass decides when to close.
	 */
	protected abstract void okClicked();

	/**
	 * By default Cancel only hides the dialog; it is not disposed.
	 */
	protected void cancelClicked() {
		setVisible(false);
	}


	public void setOKButtonLabel(String label) {
		_okButton.setText(label);
	}

	protected void setOKButtonShortCut(char c) {
		_okButton.setMnemonic(c);
	}

	protected void setOKButtonEnabled(boolean v) {
		_okButton.setEnabled(v);
	}

	/**
	 * Events are told apart by the source button, so only the two buttons created here trigger
	 * anything.
	 */
	public void actionPerformed(ActionEvent ale) {

		if (ale.getSource() == _okButton) {

			okClicked();

		}
		else if (ale.getSource() == _cancelButton) {
			cancelClicked();
		}
	}

	protected void showException(Exception e, JDialog dialog)
	{
		WindowUtil.showException(dialog, e);
	}

}
