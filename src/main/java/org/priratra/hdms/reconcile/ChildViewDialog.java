package org.priratra.hdms.reconcile;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.JPanel;

import org.priratra.hdms.export.AbstractOkCancelDialog;
import org.priratra.util.ContainerBounds;

/**
 * Recieve userdefined view info.
 */

public class ChildViewDialog extends AbstractOkCancelDialog {
	/**
	 * The second constructor argument is true, and customizeChild reads its result right after
	 * show() returns.
	 */
	public ChildViewDialog( JDialog owner) {
		super(owner, true);
	}

	/**
	 * Returns true if customization of view completed normally (i.e. not canceled).
	 */
	public boolean customizeChild(ArrayList allField, ArrayList selField, String tableName)
		throws Exception {
		// Each call adds a new panel to the content pane.
		setTitle("Customize Child Table: " + tableName);
		CustViewPanel linksPanel = new CustViewPanel(allField, selField);
		JPanel cp = new JPanel();
		cp.add(linksPanel);
		getContentPane().add(cp, BorderLayout.CENTER);
		// Reset before showing, so cancel or close leaves it false; only okClicked sets it true.
		_ok = false;
		setBounds(ContainerBounds.getMidCenterBounds());//pop in the mid.
		show();
		return _ok;
	}

	protected void okClicked() {
		_ok = true;
		setVisible(false);
	}

}
