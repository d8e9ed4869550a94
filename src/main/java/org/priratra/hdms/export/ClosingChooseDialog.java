/*
 * Asks the user whether to save changes to a file being closed, offering Yes, No and Cancel.
 * showClosingFile puts the file name in the dialog, shows it and returns the chosen constant; with
 * a modal dialog, show blocks until a button hides the dialog. The result defaults to CANCEL,
 * which also covers closing the window without pressing a button.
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
import javax.swing.JLabel;

import org.priratra.util.ContainerBounds;

public class ClosingChooseDialog
	extends	JDialog
	implements  ActionListener
{

	private JButton _yesButton;
	private JButton	_noButton;
	private JButton	_cancelButton;

	public final static int	YES = 1;
	public final static int	NO = 2;
	public final static int	CANCEL =3;

	protected Box _southBox = Box.createHorizontalBox();

	//default: cancel
	private int	_result = 3;


	public ClosingChooseDialog(Frame parent, boolean modal) {

		super(parent, modal);
		init();
	}

	public ClosingChooseDialog(Dialog parent, boolean modal) {
		super(parent,  modal);
		init();
	}

	public ClosingChooseDialog(Frame parent) {
		this(parent,true);
	}

	public ClosingChooseDialog(Dialog parent) {
		this(parent,true);
	}

	private void init() {

		createActionButtons();

		getContentPane().add(_southBox, BorderLayout.SOUTH);
		this.setTitle("Save Changes");

	}

	private void createActionButtons() {

		_southBox.add(Box.createHorizontalGlue());

		_yesButton = addButton(_southBox, "Yes", 'Y');

		 _southBox.add(Box.createHorizontalStrut(20));

		_noButton = addButton(_southBox, "No",  'N');

		 _southBox.add(Box.createHorizontalStrut(20));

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
	 * _result is reset first, so a window closed without a button press returns CANCEL. A
	 * non-modal dialog returns at once with CANCEL.
	 */
	public int showClosingFile(String fileName)
	{

		_result = CANCEL;

		// The label goes to the centre of the default BorderLayout. Each call adds another label,
		// so a reused dialog collects earlier labels as well.
		this.getContentPane().add(new JLabel(fileName));
		this.setBounds(ContainerBounds.getSmallCenterBounds());
		pack();
		this.show();

		return _result;
	}



	/**
	 * Despite its name, this relabels the Yes button.
	 */
	public void setOKButtonLabel(String label) {
		_yesButton.setText(label);
	}

		/**
		 * Setting the result before hiding matters, because hiding is what releases the blocked
		 * showClosingFile call.
		 */
		public void actionPerformed(ActionEvent ale) {

		 if (ale.getSource() == _yesButton) {

			_result = YES;
		}
		else if (ale.getSource() == _cancelButton) {

			_result = CANCEL;
			}
		 else if (ale.getSource() == _noButton) {

				_result = NO;
				}

		setVisible(false);
	}


}
