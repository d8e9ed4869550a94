/*
 * Modal dialog that lists every audit entry of one field by date and shows the chosen entry's
 * date, user, old value and comments beside the list. showDetail builds the list and lays out the
 * window. It then selects the first entry, so valueChanged fills the fields before the dialog
 * blocks in show(). addComments and setComments are hooks a subclass can replace to change the
 * bottom area and how the old value is shown. The Close button only hides the dialog, which ends
 * the modal wait.
 */
package org.priratra.hdms.reconcile.auditing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.priratra.hdms.export.GrayTextArea;
import org.priratra.hdms.export.GrayTextField;
import org.priratra.hdms.reconcile.EditFieldDialog;
import org.priratra.util.ContainerBounds;

public class AuditingDetailDialog extends JDialog implements 
                                                ActionListener,
                                                ListSelectionListener
{
  private JList _list;
  private GrayTextField _auditDate = new GrayTextField(8);
  private GrayTextField _userName = new GrayTextField(8);
  /**
   * _oldValue is protected so a subclass's setComments can write a reformatted old value into it.
   */
  protected GrayTextArea _oldValue = new GrayTextArea(15, 30);
  private GrayTextArea _comments = new GrayTextArea(15, 3);  
  /**
   * Constructor for AuditingDetailDialog.
   */
  public AuditingDetailDialog(EditFieldDialog parent) {
    super(parent, true);
   
  }
  //---------------------------------------------------------------------------
  public void showDetail(AuditingInfo[] infos, String fieldName) {
    // The list renders each entry through AuditingInfo.toString, which returns the modification
    // date.
    _list = new JList(infos);
    _list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    _list.addListSelectionListener(this);
    layoutGui();  
    addCloseButton();
    setTitle("Auditing Info of " + fieldName);
    setBounds(ContainerBounds.getSmallCenterBounds());
    // Selecting index 0 fires valueChanged, so the fields are filled before show(). With an empty
    // array nothing gets selected and the fields stay blank.
    _list.setSelectedIndex(0);
    show();
  }
  //---------------------------------------------------------------------------
  private void layoutGui() {
    Box vbox = Box.createVerticalBox();
    vbox.add(new JLabel("All auditing dates:"));
    vbox.add(new JScrollPane(_list));
    getContentPane().add(vbox, BorderLayout.WEST);

    JPanel panel = new JPanel(new GridBagLayout());
    panel.setBorder(BorderFactory.createEmptyBorder(2, 5, 4, 2));
    GridBagConstraints gbc = new GridBagConstraints();
    // gbc is shared and changed cumulatively. Labels get no stretch, the date and user fields
    // stretch horizontally, and the old-value box stretches both ways.
    gbc.weighty = 0.0d;
    gbc.weightx = 0.0d;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets = new Insets(2, 0, 2, 0);
    // Labels occupy columns 0-2 and values columns 3-9. The old-value box spans rows 2 to 41 so it
    // takes most of the height, leaving row 42 for addComments.
    add(new JLabel("Auditing date:"), gbc, 0, 0, 3, 1, panel);
    add(new JLabel("Modified user name:"), gbc, 0, 1, 3, 1, panel);
    add(new JLabel("Old value:"), gbc, 0, 2, 3, 1, panel);
    gbc.weightx = 100.0d;
    gbc.fill = GridBagConstraints.BOTH;
    add(_auditDate, gbc, 3, 0, 7, 1, panel);
    add(_userName, gbc, 3, 1, 7, 1, panel);
    gbc.weighty = 100.0d;
    add(new JScrollPane(_oldValue), gbc, 3, 2, 7, 40, panel);
    addComments(gbc, panel);
    getContentPane().add(panel, BorderLayout.CENTER);    
  }
  //---------------------------------------------------------------------------
  
  protected void addComments(GridBagConstraints gbc, JPanel panel) {
    // The incoming gbc still has fill BOTH and weighty 100 from the old-value box, so both are
    // reset before placing the label.
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.weighty = 0d;
    gbc.weightx = 0d;
    add(new JLabel("Comments:"), gbc, 0, 42, 3, 1, panel);
    gbc.weightx = 100.0d;
    gbc.weighty = 100.0d;
    gbc.fill = GridBagConstraints.BOTH;
    add(new JScrollPane(_comments), gbc, 3, 42, 7, 10, panel);
  }
  
  //----------------------------------------------------------------------------
  protected void add(Component c, GridBagConstraints gbc, 
                      int x, int y, int width, int height,
                      Container cont)
  {
    // Sets position and span on the shared constraints before adding; every other gbc setting
    // carries over from the caller.
    gbc.gridx = x;
    gbc.gridy = y;
    gbc.gridwidth = width;
    gbc.gridheight = height;
    cont.add(c, gbc);
  }
  //---------------------------------------------------------------------------
  public void valueChanged(ListSelectionEvent e) {
    AuditingInfo info = (AuditingInfo) _list.getSelectedValue(); 
    _auditDate.setText(info.mod_date);
    _userName.setText(info.mod_user);
    setComments(info);
  }
  //---------------------------------------------------------------------------
  protected void setComments(AuditingInfo info) {
    _oldValue.setText(info.old_value);
    _comments.setText(info.comments);
  }
  //---------------------------------------------------------------------------
  
  private void addCloseButton() {
    JButton closeButton = new JButton("Close");
    closeButton.setMnemonic('C');
    closeButton.addActionListener(this);  
    JPanel panel = new JPanel();
    panel.add(closeButton);
    getContentPane().add(panel, BorderLayout.SOUTH);
  }
  //------------------------------------------------------------------
  public void actionPerformed(ActionEvent e) {
     setVisible(false);
  }
}
