/*
 * Builds the "Last modified date" box of the field editor. It has one row each for the holding
 * area and incoming data, plus the target when the record has a match, and each row has a date
 * field and a button opening the full history. getAuditingPanel lays the rows out once. setField
 * then loads the audit entries for a field and shows the first entry's date, or "Not changed". The
 * loaded arrays and _field are kept so the button listeners can pass them to a detail dialog
 * later, so setField must run before any button is pressed.
 */
package org.priratra.hdms.reconcile.auditing;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.priratra.hdms.export.GrayTextField;
import org.priratra.hdms.reconcile.EditFieldDialog;
import org.priratra.hdms.reconcile.Field;
import org.priratra.hdms.reconcile.Record;
import org.priratra.hdms.util.db.DbUtils;

public class AuditingPanel {
  private Record _record;
  private Field _field;
  private EditFieldDialog _parent;  
  
  private GrayTextField _targetDate = new GrayTextField(8);
  private GrayTextField _incomingDate = new GrayTextField(8);
  private GrayTextField _holdingDate = new GrayTextField(8);
  private TargetFieldAuditor _targetFieldAuditor;
  private HoldingFieldAuditor _holdingFieldAuditor;
  private IncomingFieldAuditor _incomingFieldAuditor;
  private AuditingInfo[] _targetInfos;
  private AuditingInfo[] _incomingInfos;
  private AuditingInfo[] _holdingInfos;
  private JButton _targetButton = new JButton("...");
  private JButton _incomingButton = new JButton("...");
  private JButton _holdingButton = new JButton("...");
  private JPanel _auditingPanel = new JPanel(new GridBagLayout());
  /**
   * One constraints object is shared by every add call, so each row resets weightx and fill after
   * its date field to keep the button from stretching.
   */
  private GridBagConstraints _gbc = new GridBagConstraints();
  
  /**
   * Constructor for AuditingPanel.
   */
  public AuditingPanel(Record record, EditFieldDialog parent) {
    _record = record;
    _parent = parent;
  }
  //-----------------------------------------------------------------
  public JPanel getAuditingPanel() throws Exception {
    _auditingPanel.setBorder(BorderFactory.createTitledBorder("Last modified date:"));
    _gbc.weighty = 0.0d;
    _gbc.weightx = 0.0d;
    _gbc.fill = GridBagConstraints.NONE;
    _gbc.anchor = GridBagConstraints.WEST;
    _gbc.insets = new Insets(0, 4, 0, 4);
    
    addHolding();
    addIncoming();
    // Only a matched id above -1 adds the target row; otherwise it is left out of the layout.
    if (_record.getMatchedId() > -1) {
      addTarget();
    }    
    return _auditingPanel;
  }
  //------------------------------------------------------------------------------
  
  protected void add(Component c, int x, int y, int width, int height) {
    _gbc.gridx = x;
    _gbc.gridy = y;
    _gbc.gridwidth = width;
    _gbc.gridheight = height;
    _auditingPanel.add(c, _gbc);
  }
  //-----------------------------------------------------------------------------
  private void addHolding() throws Exception {
    // Row 0: the label spans columns 0-1, the date columns 2-7 and the button columns 8-9. The
    // other rows use the same columns.
    add(new JLabel("Holding area:"), 0, 0, 2, 1);
    _gbc.weightx = 100d;
    _gbc.fill = GridBagConstraints.BOTH;
    add(_holdingDate, 2, 0, 6, 1);
    _gbc.weightx = 0d;
    _gbc.fill = GridBagConstraints.NONE;
    add(_holdingButton, 8, 0, 2, 1);
    _holdingButton.setBorder(BorderFactory.createEtchedBorder());
    // The holding history opens a HoldingAudDetailDialog, which can restore an old value into the
    // editor, instead of the plain dialog used by the other rows.
    _holdingButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        HoldingAudDetailDialog dialog = 
                    new HoldingAudDetailDialog(_parent);
        dialog.showDetail(_holdingInfos, _field.getName());
      }
    });    
  }
  //------------------------------------------------------------------
  
   private void addIncoming() throws Exception {
    add(new JLabel("Incoming:"), 0, 1, 2, 1);
    _gbc.weightx = 100d;
    _gbc.fill = GridBagConstraints.BOTH;
    add(_incomingDate, 2, 1, 6, 1);
    _gbc.weightx = 0d;
    _gbc.fill = GridBagConstraints.NONE;
    add(_incomingButton, 8, 1, 2, 1);
    _incomingButton.setBorder(BorderFactory.createEtchedBorder());
    _incomingButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        showDetail(_incomingInfos);
      }
    });    
  }
  //----------------------------------------------------------------
  private void addTarget() throws Exception {
    add(new JLabel("Target:"), 0, 2, 2, 1);
    _gbc.weightx = 100d;
    _gbc.fill = GridBagConstraints.BOTH;
    add(_targetDate, 2, 2, 6, 1);
    _gbc.weightx = 0d;
    _gbc.fill = GridBagConstraints.NONE;
    add(_targetButton, 8, 2, 2, 1);
    _targetButton.setBorder(BorderFactory.createEtchedBorder());
    _targetButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        showDetail(_targetInfos);
      }
    });
  }
  //----------------------------------------------------------------
  public void setField(Field field) throws Exception {
    _field = field;
    Connection con = null;
    
    try {
      con = DbUtils.getConnectionInstance();
      // The holding auditor comes from the field itself and opens its own connection, so con is
      // used only by the incoming and target auditors.
      _holdingFieldAuditor =  field.getHoldingFieldAuditor();
      _holdingInfos = _holdingFieldAuditor.getAuditingInfo();
      if (_holdingInfos == null) {
        _holdingButton.setEnabled(false);
        _holdingDate.setText("Not changed");
      } else {
        // Holding entries are ordered newest first, so element 0 is the latest change.
        _holdingDate.setText(_holdingInfos[0].mod_date);
        _holdingButton.setEnabled(true);
      }
      _incomingFieldAuditor =  new IncomingFieldAuditor(
                                con,
                                _record.getName(),
                                field.getName());
      // Incoming entries are looked up by the record's id, target entries by its matched id.
      _incomingInfos = _incomingFieldAuditor.getAuditingInfo(_record.getId());
      if (_incomingInfos == null) {
        _incomingButton.setEnabled(false);
        _incomingDate.setText("Not changed");
      } else {
        _incomingDate.setText(_incomingInfos[0].mod_date);
        _incomingButton.setEnabled(true);
      }
      _targetFieldAuditor = new TargetFieldAuditor(
                                con,
                                _record.getName(),
                                _field.getName());
      // This lookup runs even when the target row was not laid out; its results then only feed
      // widgets that are not shown.
      _targetInfos = _targetFieldAuditor.getAuditingInfo(_record.getMatchedId());
      if (_targetInfos == null) {
        _targetButton.setEnabled(false);
        _targetDate.setText("Not changed");
      } else {
        _targetDate.setText(_targetInfos[0].mod_date);
        _targetButton.setEnabled(true);
      }
    } finally {
      // The connection is released even if an auditor throws, and the exception still reaches the
      // caller.
      DbUtils.releaseConnectionInstance(con);
    }
  }
  
  /**
   * Used by the incoming and target buttons. infos is null only when the button was disabled, and
   * a disabled button fires no action.
   */
  public void showDetail(AuditingInfo[] infos) {
    AuditingDetailDialog dialog = new AuditingDetailDialog(_parent);
    dialog.showDetail(infos, _field.getName());
  }
  
}
