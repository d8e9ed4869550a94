package org.priratra.hdms.reconcile;

import java.io.IOException;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.priratra.hdms.export.AbstractOkCancelDialog;
import org.priratra.util.ContainerBounds;

/**
 * This dialog lets the user choose a saved customization view
 * for a given table.
 *
 * @see <code>CustViewData</code>
 */
public class OpenCustViewDialog extends AbstractOkCancelDialog {

  private JComboBox _nameBox = null;

  /**
   * The Constructor for Cust View  Dialog
   */
  public OpenCustViewDialog(JFrame parent) {
    super(parent);
  }

  /**
   * The Constructor for Cust View Dialog
   */
  public OpenCustViewDialog(JDialog parent) {
    super(parent);
  }

  /**
   * An ActionListener action handler.
   * If you need to override this, please make sure to call super.okClicked first.
   */
  protected void okClicked() {
    _ok = true;
    setVisible(false);
  }

  //////////////////////////////
  //PUBLIC METHODS
  //////////////////////////////

  /**
   * Gets the name of customization selected by the user
   */
  public String getViewName(String table_name) throws IOException {
    setTitle("Select a Saved Customized View For " + table_name);
    // Reset so an OK from an earlier use does not carry over.
    _ok = false;
    String[] names = CustViewData.getViewNames(table_name);

    // With null or no names only a label is shown; _nameBox stays null, so null is returned even
    // when OK is clicked.
    if (names != null && names.length > 0) {
      _nameBox = new JComboBox(names);
      JPanel box = new JPanel();
      box.add(_nameBox);
      getContentPane().add(box);

    } else {
      _nameBox = null;
      getContentPane().add(new JLabel("NO customized view available for "
              + table_name));
    }

    setBounds(ContainerBounds.getSizedCenter(400, 100));
    // The result is read after show() returns, using the _ok set by okClicked.
    show();

    //if the ok button was not clicked then the string is null.
    return _ok && _nameBox != null ? (String) _nameBox.getSelectedItem() : null;
  }
}
