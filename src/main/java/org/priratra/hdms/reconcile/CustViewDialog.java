/*
 * Runs a modal dialog around a CustViewPanel for choosing the fields of a customized view. It
 * returns the CustViewData after a successful save, or null otherwise. createCustView and
 * editCustView set the title and call init, which builds the panel and the bottom button row, then
 * calls show(); show() blocks because the dialog is modal. Clicks reach actionPerformed, which
 * saves through CustViewData, sets _ok and hides the dialog, and hiding lets init read _ok to
 * choose its return value.
 */
package org.priratra.hdms.reconcile;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.priratra.util.ContainerBounds;
import org.priratra.util.LogUtil;

public class CustViewDialog extends JDialog implements ActionListener {

  private static Logger _log = LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool");
  private CustViewPanel _viewPanel;
  private JButton _saveAsButton;
  private JButton _saveButton;
  private JButton _cancelButton;
  /**
   * Buttons are appended in call order, so init must add the edit-only Save & Exit button before
   * createActionButtons to put it first.
   */
  protected Box _southBox = Box.createHorizontalBox();

  /**
   * init resets this to false, and only a successful save sets it.
   */
  protected boolean _ok = false;

  protected CustViewData _custViewData = null;

  public CustViewDialog(JDialog parent) {
    // The true argument makes the dialog modal, which is what lets init wait in show() for the
    // user's choice.
    super(parent, true);
  }

  public CustViewDialog(JFrame parent) {
    super(parent, true);
  }

  public CustViewData createCustView(CustViewData custViewData) throws Exception {
    this.setTitle("Creating New Customized View for " + custViewData.getEntityName());

    return init(custViewData, false);
  }

  public CustViewData editCustView(CustViewData custViewData) throws Exception {
    this.setTitle("Editing Customized View (" +
        custViewData.getViewName() + ") for " +
        custViewData.getEntityName());
    return init(custViewData, true);
  }

  private CustViewData init(CustViewData custViewData, boolean editFlag) throws Exception {

    _ok = false;
    _viewPanel = new CustViewPanel(custViewData, this);
    _custViewData = custViewData;
    JPanel basePanel = new JPanel();
    basePanel.add(_viewPanel);

    getContentPane().add(basePanel, "Center");

    if (editFlag)
      createSaveButton();

    createActionButtons();

    getContentPane().add(_southBox, "South");
    setBounds(ContainerBounds.getMidCenterBounds());
    // Blocks here until a handler calls setVisible(false).
    show();

    if (_ok)
      return _custViewData;
    else
      return null;
  }

  private void createActionButtons() {

    _southBox.add(Box.createHorizontalGlue());

    _saveAsButton = addButton(_southBox, "Save as & Exit", 'A');

    _southBox.add(Box.createHorizontalGlue());

    _cancelButton = addButton(_southBox, "Cancel", 'C');

    _southBox.add(Box.createHorizontalGlue());
  }

  private void createSaveButton() {

    _southBox.add(Box.createHorizontalGlue());

    _saveButton = addButton(_southBox, "Save & Exit", 'S');
  }

  private JButton addButton(Box basePanel, String title, char ch) {

    JButton button = new JButton(title);
    button.setMnemonic(ch);
    button.addActionListener(this);
    basePanel.add(button);
    return button;
  }

  private void saveView() {
    // An empty selection returns before setVisible(false), leaving the dialog open so fields can
    // still be picked.
    if (isEmptyView())
      return;

    try {

      _custViewData.saveView();
      _ok = true;

    } catch (Exception e) {
      // A failed save leaves _ok false, so the dialog still closes below but init returns null.
      _log.log(Level.SEVERE, e.getMessage() + " error in Saving Custom View to File (saveView).", e);
      JOptionPane.showMessageDialog(this, e.getMessage(), "Error in Saving File", JOptionPane.ERROR_MESSAGE);
    }

    setVisible(false);
  }

  private void saveViewAs() {

    if (isEmptyView())
      return;

    try {

      SaveCustViewDialog saveDialog = new SaveCustViewDialog(this);
      String saveAsName = saveDialog.getSaveAsName(_custViewData.getEntityName());

      // A null name saves nothing and leaves _ok false, yet the dialog still closes.
      if (saveAsName != null) {
        _custViewData.saveView(saveAsName);
        _ok = true;
      }

    } catch (Exception e) {
      _log.log(Level.SEVERE, e.getMessage() + " error in Saving Custom View to File (saveViewAs).", e);
      JOptionPane.showMessageDialog(this, e.getMessage(), "Error in Saving File", JOptionPane.ERROR_MESSAGE);
    }

    setVisible(false);
  }

  public void actionPerformed(ActionEvent evt) {
    Object src = evt.getSource();

    if (src == _saveAsButton)
      saveViewAs();
    if (src == _saveButton)
      saveView();
    else if (src == _cancelButton)
      setVisible(false);
  }

  private boolean isEmptyView() {

    // Null data or a zero-length getDisplayFields array shows the error and counts as empty.
    if (_custViewData == null || _custViewData.getDisplayFields().length < 1) {
      JOptionPane.showMessageDialog(this, "Please select fields before save", "No Field Selected", JOptionPane.ERROR_MESSAGE);
      return true;
    }

    return false;
  }

  public static void main(String[] args) throws Exception {

    // Standalone demo that opens a create dialog for the "Contact" entity; the frame is shown only
    // after the modal dialog closes.
    javax.swing.JFrame frame = new JFrame();
    frame.setSize(555, 444);

    CustViewData custViewData = new CustViewData("Contact");
    new CustViewDialog(frame).createCustView(custViewData);

    frame.show();
  }
}
