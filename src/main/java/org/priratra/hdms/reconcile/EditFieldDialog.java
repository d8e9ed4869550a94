/*
 * Modal dialog for reconciling one field of a record at a time: the target value is shown
 * read-only beside an editor for the incoming value, with accept/reject, review-flag and label
 * controls. showEdit stores the record panel, loads a field through setField, blocks while the
 * dialog is shown, and then returns every field saved during the session. Any user edit goes
 * through setStatus to setDirty(true), which enables Ok and Apply and marks the title. saveField
 * writes the controls back into the Field through updateField, clears the dirty state and
 * refreshes the record panel. Choosing another field in the combo box first offers to keep unsaved
 * changes.
 */
package org.priratra.hdms.reconcile;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.priratra.hdms.export.GrayTextArea;
import org.priratra.hdms.export.WrappedTextArea;
import org.priratra.hdms.reconcile.auditing.AuditingPanel;
import org.priratra.hdms.reconcile.field.FieldValueEditor;
import org.priratra.hdms.reconcile.field.FieldValueEditorFactory;
import org.priratra.util.ContainerBounds;
import org.priratra.util.LogUtil;

public class EditFieldDialog extends JDialog implements ActionListener
{

  private static Logger                     _log = LogUtil.getLogger ("org.priratra.hdms.exchange.ImportTool");

  private JTextArea                         _oldText;
  private FieldValueEditor                  _fieldValueEditor;

  private JComboBox                         _fieldNamesBox;
  private JRadioButton                      _acceptButton = new JRadioButton ("Accept incoming");
  private JRadioButton                      _rejectButton = new JRadioButton ("Reject incoming", true);
  private JCheckBox                         _flagBox      = new JCheckBox ("Flag for review", false);
  private JTextArea                         _flagText     = new WrappedTextArea (2, 80);

  private RecordPanel                       _recordPanel;
  private Record                            _record;
  private Field                             _field;
  private AuditingPanel                     _auditingPanel;

  private JButton                           _saveButton;
  private JButton                           _saveExitButton;
  private JButton                           _cancelButton;

  /**
   * Collects each Field passed through updateField. Because it is a set, a field applied several
   * times is returned once by showEdit.
   */
  private HashSet                           _editedFields = new HashSet();

  /**
   * Base title without the dirty marker, so that setDirty can add or remove " **" without piling
   * markers up.
   */
  private String                            _title        = "";

  private boolean                           _isDirty      = false;

  private TextInputListener                 _textInputListener = new TextInputListener ();

  private JScrollPane                       _newValueScrollPane = new JScrollPane ();

  public EditFieldDialog (JDialog owner, Record record)
  {
    super (owner, true);
    _record = record;
    init ();
  }

  private void init ()
  {
    JPanel p = new JPanel (new BorderLayout (0, 2));
    p.add (createTextPanel (), BorderLayout.CENTER);
    p.add (createActionPanel (),  BorderLayout.NORTH);
    createAuditPanel (p);
    getContentPane ().add (p, BorderLayout.CENTER);
    getContentPane ().add (createSouthButtons (), BorderLayout.SOUTH);
  }

  private JComponent createTextPanel ()
  {
    _oldText = new GrayTextArea (15, 50);
    JPanel p = new JPanel (new BorderLayout ());
    p.add (new JLabel ("Target value:"), BorderLayout.NORTH);
    p.add (new JScrollPane (_oldText), BorderLayout.CENTER);
    JPanel rp = new JPanel (new BorderLayout ());
    rp.add (new JLabel ("Incoming value:"), BorderLayout.NORTH);
    rp.add (_newValueScrollPane, BorderLayout.CENTER);
    JSplitPane splitPane = new JSplitPane (JSplitPane.HORIZONTAL_SPLIT, true, p, rp);
    splitPane.setDividerLocation (320);
    p.setBorder (BorderFactory.createEmptyBorder (1, 4, 1, 3));
    rp.setBorder (BorderFactory.createEmptyBorder (1, 4, 1, 3));
    return splitPane;
  }

  private void createAuditPanel (JPanel p)
  {
    try
    {
      // If this throws, the failure is only logged and the dialog opens without an audit area.
      _auditingPanel = new AuditingPanel (_record, this);
      p.add (_auditingPanel.getAuditingPanel (), BorderLayout.SOUTH);
    }
    catch (Exception ex)
    {
      StringBuffer sb = new StringBuffer ()
        .append (ex.getMessage ())
        .append (" exception caught in EditFieldDialog.createAuditPanel");
      _log.log (Level.WARNING, sb.toString (), ex);      
    }
  }

  private Box createActionPanel ()
  {
    Box b = Box.createVerticalBox ();
    addComboBox (b);
    // The accept/reject row is built only for records that allow it; updateField and setField
    // check the same condition before touching those buttons.
    if (_record.isFieldAcceptRejectable ()) b.add (createRulePanel ());
    Box tb = Box.createHorizontalBox ();
    tb.add (new JLabel ("Label:"));
    b.add (tb);
    tb.add (Box.createHorizontalGlue ());
    b.add (new JScrollPane (_flagText));
    _flagText.getDocument ().addDocumentListener (_textInputListener);
    return b;
  }

  private Box createRulePanel ()
  {
    Box b = Box.createHorizontalBox ();
    b.add (_acceptButton);
    b.add (Box.createHorizontalStrut (20));
    b.add (_rejectButton);
    b.add (Box.createHorizontalStrut (40));
    ButtonGroup group = new ButtonGroup ();
    group.add (_acceptButton);
    group.add (_rejectButton);
    _acceptButton.addActionListener (this);
    _rejectButton.addActionListener (this);
    b.add (_flagBox);
    _flagBox.addItemListener (new ItemListener ()
    {
        public void itemStateChanged (ItemEvent e)
        {
          setStatus ();
        }
      });
    b.add (Box.createHorizontalGlue ());
    return b;
  }

  private void addComboBox (Box b)
  {
    Box cb = Box.createHorizontalBox ();
    _fieldNamesBox = new JComboBox (_record.getDisplayedFieldNames ());
    cb.add (new JLabel ("Field:"));
    cb.add (_fieldNamesBox);
    cb.add (Box.createHorizontalGlue ());
    b.add (cb);
    _fieldNamesBox.addActionListener
      (new ActionListener ()
        {
          public void actionPerformed (ActionEvent e)
          {
            fieldChanged ();
          }
        });
  }

  private void fieldChanged ()
  {
    String fieldName = (String) _fieldNamesBox.getSelectedItem ();
    // setField selects the current field's name in this box after assigning _field, so the event
    // that selection fires returns here without prompting or reloading.
    if (_field.getName ().equals (fieldName))
      return;
    // Must run before the new field is loaded, while _field and the editor still hold the old
    // field's values.
    promptSave ();
    Field f = _record.findField (fieldName);
    setField (f);
  }

  private void promptSave ()
  {
    if (!isDirty ()) return;
    int option = JOptionPane.showConfirmDialog (this, "Do you want to keep the changes",  "Keep Changes Option", JOptionPane.YES_NO_OPTION);
    // Choosing No discards the edits, because setField then reloads every control from the newly
    // chosen field.
    if (option == JOptionPane.YES_OPTION) saveField ();
  }

  public void actionPerformed (ActionEvent e)
  {
    setStatus ();
  }

  private Box createSouthButtons ()
  {
    Box b = Box.createHorizontalBox ();
    b.add (Box.createHorizontalGlue ());
    _saveExitButton = addButton (b, "Ok", 'O');
    _saveExitButton.addActionListener
      (new ActionListener ()
        {
          public void actionPerformed (ActionEvent e)
          {
            saveFieldExit ();
          }
      });
    b.add (Box.createHorizontalGlue ());
    _cancelButton = addButton (b, "Cancel", 'C');
    _cancelButton.addActionListener
      (new ActionListener ()
        {
          public void actionPerformed (ActionEvent e)
          {
            cancel ();
          }
      });
    b.add (Box.createHorizontalGlue ());
    _saveButton = addButton (b, "Apply", 'A');
    _saveButton.addActionListener
      (new ActionListener ()
        {
          public void actionPerformed (ActionEvent e)
          {
            saveField ();
          }
      });
    b.add (Box.createHorizontalGlue ());
    return b;
  }

  private JButton addButton (Box b, String label, char mnemonic)
  {
    JButton button = new JButton (label);
    button.setMnemonic (mnemonic);
    b.add (button);
    return button;
  }

  private void saveField ()
  {
    updateField ();
    setDirty (false);
    // Requires showEdit to have stored _recordPanel beforehand.
    _recordPanel.refresh ();
  }

  private void saveFieldExit ()
  {
    saveField ();
    setVisible (false);
    dispose ();
  }

  private void cancel ()
  {
    setVisible (false);
    dispose ();
  }

  private void setStatus ()
  {
    setDirty (true);
  }

  public void setDirty ()
  {
    setDirty (true);
  }

  public FieldValueEditor getFieldValueEditor ()
  {
    return _fieldValueEditor;
  }

  public Field getField ()
  {
    return _field;
  }

  private void setDirty (boolean b)
  {
    _isDirty = b;
    _saveButton.setEnabled (b);
    _saveExitButton.setEnabled (b);
    // For example, a title of "Editing: Name" becomes "Editing: Name **" when dirty and goes back
    // to "Editing: Name" when clean.
    String s = b ? " **" : "";
    setTitle (_title + s);
  }

  private boolean isDirty ()
  {
    return _isDirty;
  }

  private class TextInputListener implements DocumentListener
  {

    public void insertUpdate (DocumentEvent e)
    {
      setStatus ();
    }

    public void removeUpdate (DocumentEvent e)
    {
      setStatus ();
    }

    /**
     * Attribute-only document changes do not mark the dialog dirty.
     */
    public void changedUpdate (DocumentEvent e)
    {

    }

  }

  private void getFieldValueEditor (Field f)
  {
    // A new editor is made for every field shown, and it replaces whatever the incoming-value pane
    // held before.
    _fieldValueEditor = FieldValueEditorFactory.getFieldValueEditor (this, f);
    _newValueScrollPane.getViewport ().removeAll ();
    _newValueScrollPane.getViewport ().add (_fieldValueEditor.getGUI ());
  }

  private void setField (Field f)
  {
    try
    {
      getFieldValueEditor (f);
      _field = f;
      _title = "Editing: " + _field.getName ();
      setTitle (_title);
      _oldText.setText (_field.getOldValue ());
      _fieldNamesBox.setSelectedItem (_field.getName ());
      // The radio buttons mirror the field's reject state. For a new record, a field that is not
      // nullable gets both buttons disabled, so its choice cannot be changed here.
      if (_record.isFieldAcceptRejectable ())
      {
        _acceptButton.setSelected (!_field.isReject ());
        _rejectButton.setSelected (_field.isReject ());
        if (_record.isNew () && !_field.isNullable ())
          setAccRejButtonStatus (false);
        else
          setAccRejButtonStatus (true);
        _flagBox.setSelected (_field.hasFlag ());
      }
      _flagText.setText (_field.getLabel ());
      _auditingPanel.setField (f);
    }
    catch (Exception ex)
    {
      // Errors are reported through the record and logged, and the dialog stays open with whatever
      // state was loaded before the failure.
      _record.showException (ex);
      StringBuffer sb = new StringBuffer ()
        .append (ex.getMessage ())
        .append (" exception caught in EditFieldDialog.setField");
      _log.log (Level.WARNING, sb.toString (), ex); 
    }
    // Loading the controls fires the document and item listeners, which mark the dialog dirty;
    // resetting here makes a freshly loaded field start out clean.
    setDirty (false);
  }

  private void setAccRejButtonStatus (boolean b)
  {
    _acceptButton.setEnabled (b);
    _rejectButton.setEnabled (b);
  }

  private void updateField ()
  {
    // The review flag is read only when the rule row exists. Accepting a field of a new record
    // also calls the record's required-fields acceptance.
    if (_record.isFieldAcceptRejectable ())
    {
      _field.setFlagForReview (_flagBox.isSelected ());
      if (_rejectButton.isSelected ()) _field.setReject ();
      else
      {
        _field.setAccept ();
        if (_record.isNew ()) _record.acceptRequirdFields ();
      }
    }
    // The label is stored with surrounding whitespace trimmed, so a label of only spaces is saved
    // as an empty string.
    _field.setLabel (_flagText.getText ().trim ());
    _fieldValueEditor.saveValue ();
    _field.setDirty ();
    _editedFields.add (_field);
  }
 
  /**
   * The dialog is modal, so show() blocks until Ok or Cancel disposes it. Only then is the set of
   * fields saved through Ok or Apply returned, and it is empty if nothing was saved.
   */
  public HashSet showEdit (Field f, RecordPanel panel)
  {
    _recordPanel = panel;
    setField (f);
    setBounds (ContainerBounds.getMidCenterBounds ());
    show ();
    return _editedFields;
  }

}
