/*
 * Shows a modal dialog where the user picks a new target id to match a record to, then validates
 * the id and saves the match in one transaction. showManualMatch stores the record, builds the
 * candidate combo box, lays out the window and returns the OK flag once the dialog closes. The
 * candidate list, the "other choices" list and free typing all feed the same new-id text field,
 * and editing that field enables the Save button. okClicked reads that field back, checks the id
 * against the target table through getValidId, optionally locks the logical record, and passes the
 * save to ManualMatchHandler by record kind.
 */
package org.priratra.hdms.reconcile.match;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.priratra.hdms.exchange.IntTextField;
import org.priratra.hdms.export.AbstractOkCancelDialog;
import org.priratra.hdms.export.GrayTextArea;
import org.priratra.hdms.export.GrayTextField;
import org.priratra.hdms.reconcile.CandidateMatchData;
import org.priratra.hdms.reconcile.ErrorStrings;
import org.priratra.hdms.reconcile.Record;
import org.priratra.hdms.reconcile.RecordDialog;
import org.priratra.hdms.reconcile.RecordLocker;
import org.priratra.hdms.reconcile.TargetDataDialog;
import org.priratra.hdms.util.db.DbUtils;
import org.priratra.util.ContainerBounds;
import org.priratra.util.LogUtil;

/**
 * User interface for a manual match.
 */
public class ManualMatchDialog extends AbstractOkCancelDialog implements ActionListener {
  private static Logger _log = LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool");
  private JTextField       _newMatch = new IntTextField(12);
  private JButton   _newDetailButton = new JButton("Detail");
  /**
   * Stays null when there are no candidate match rows; showManualMatch and showMatchGui use that
   * null to choose the layout and window position.
   */
  private JComboBox  _candidateMatchBox = null;
  private JButton   _setAsMatchButton = new JButton("Set as match");
  private JComboBox  _otherBox = null;
  private JButton   _setOtherAsMatchButton = new JButton("Set as match");
  private GrayTextField _qualityField = new GrayTextField(12);
  private JTextArea _note = new GrayTextArea(3, 50);
  private Record _record; 
  private JPanel _panel = new JPanel(new GridBagLayout());
  /**
   * Candidate rows for the current record, kept so addOtherIdPanel can drop their ids from the
   * "other choices" list.
   */
  private CandidateMatchData _candidateData[];
  private RecordDialog _recordDialog;

  private static final String GET_PARENT_ID_SQL =
      "SELECT IMPORT_DETAIL_PARENT_ID, TABLE_NAME " +
      "FROM IMPORT_DETAIL " +
      "WHERE IMPORT_DETAIL_ID = ?";

  /**
   * Constructor.
   *
   * @param parent The parent dialog.
   */
  public ManualMatchDialog(RecordDialog parent) {
    super(parent, true);
    super.setOKButtonLabel("Save Change");
    super.setOKButtonShortCut('S');
    // Save stays disabled until the new-id field is edited (see TextInputListener).
    super.setOKButtonEnabled(false);

    _recordDialog = parent;
    TextInputListener listener = new TextInputListener();
    _newMatch.getDocument().addDocumentListener(listener);


    _setAsMatchButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e){
        // Copies the text of the chosen candidate into the new-id field, which also fires the
        // document listener and enables Save.
        _newMatch.setText(_candidateMatchBox.getSelectedItem().toString());
      }
    });
  }


  private void createCandidateMatchBox() throws Exception {
    _candidateData =
        CandidateMatchData.getCandidateMatchData(_record.getId());
    if(_candidateData!=null){
      _candidateMatchBox = new JComboBox(_candidateData);
      _candidateMatchBox.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          candidateMatchDataSelected();
        }
      });
      // The listener is added first so that this initial selection fills the quality and notes
      // fields for the first candidate.
      _candidateMatchBox.setSelectedIndex(0);
    }
  }


  /**
   * Main method to display match
   *
   * @param record The record.
   * @return bool The result for whether OK was clicked.
   */
  public boolean showManualMatch(Record record) {
    _record = record;
    try {
      // The combo box must exist before showMatchGui runs, because the layout branches on whether
      // it is null.
      createCandidateMatchBox();
      showMatchGui();
      pack();
      if(_candidateMatchBox==null){
        // Centering is done only after pack so the final size is known, and only when there are no
        // candidates.
        setLocation(ContainerBounds.getCenterPoint());
      }
      setTitle( "Manually Select a Match" );
      _record.getMatchStatus();
      show();
    } catch (Exception ex) {
      _log.log(Level.WARNING, "Exception caught in " +
               "ManualMatchDialog.showManualMatch(record).",
               ex);
      super.showException(ex, this);
    }finally {
      // Returns _ok in every case, so after a failure here the caller gets whatever _ok last held.
      return _ok;
    }
  }


  private String getCurrentMatch(){
    long currentMatchedId = _record.getMatchedId();
    // Ids of zero or below count as unmatched; for example 42 shows as "42" and 0 shows as " Not
    // matched".
    if(currentMatchedId>0){
      return currentMatchedId+"";
    }else{
      return " Not matched";
    }
  }

  /**
   * Display the actual Gui.
   */
  private void showMatchGui() {
    JPanel southPanel = new JPanel(new BorderLayout());
    // Nesting: _panel sits at NORTH of southPanel, the candidate area (or its placeholder) at
    // CENTER, and the other-choices panel at SOUTH.
    getContentPane().add(southPanel, BorderLayout.CENTER);
    southPanel.add(_panel, BorderLayout.NORTH);
    GridBagConstraints c = new GridBagConstraints();
    c.weighty = 0.0;
    c.weightx = 0.0;
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.WEST;
    c.insets = new Insets(2,2,2,0);

    // The current-match label spans all ten grid columns; row 1 splits them 2/4/4 between the
    // label, the id field and the Detail button.
    add(new JLabel("Current matched id: "+getCurrentMatch()),
        c, 0, 0, 10, 1);

    add(new JLabel("New id: "), c, 0, 1, 2, 1);
    add(_newMatch, c, 2, 1, 4, 1);
    add(_newDetailButton, c, 6, 1, 4, 1);

    _newDetailButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e){
        showRecordDetail(_newMatch.getText().trim());
      }
    });



    if (_candidateMatchBox != null) {
      southPanel.add(layOutCandid(), BorderLayout.CENTER);
    }else{
      Panel tempPanel = new Panel();
      tempPanel.add(new JLabel("No candidate match: "));
      southPanel.add(tempPanel, BorderLayout.CENTER);
    }

    addOtherIdPanel(southPanel);
  }


  private JPanel layOutCandid() {
    GridBagConstraints c = new GridBagConstraints();
    JPanel panel = new JPanel(new BorderLayout());
    panel.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createLoweredBevelBorder(),
        BorderFactory.createTitledBorder(
        "Available Candidate Matches:")));

    JPanel subPanel1 = new JPanel(new FlowLayout(FlowLayout.LEFT, 1, 1));

    subPanel1.add(_candidateMatchBox);
    subPanel1.add(Box.createHorizontalStrut(20));
    subPanel1.add(_setAsMatchButton);

    panel.add(subPanel1, BorderLayout.NORTH);

    JPanel subPanel2 = new JPanel(new GridBagLayout());
    subPanel2.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createLoweredBevelBorder(),
        BorderFactory.createTitledBorder(
        "Selected Candidate Match Detail:")));
    panel.add(subPanel2, BorderLayout.CENTER);

    c.insets = new Insets(2,2,2,0);
    c.weighty = 0.0;
    c.weightx = 0.0;
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.WEST;

    add(new JLabel("Candidate quality: "), c, 0, 0, 2, 1, subPanel2);
    add(new JLabel("Candidate notes: "), c, 0, 1, 2, 1, subPanel2);
    // Weights are raised only after the labels are placed, so the labels keep their natural width
    // and the quality field and notes take the extra width.
    c.weightx = 100;
    c.fill = GridBagConstraints.BOTH;
    add(_qualityField, c, 2, 0, 8, 1, subPanel2);
    // Only the notes area gets vertical weight, so it alone grows when the dialog is resized; it
    // spans three grid rows.
    c.weighty=100;
    add(new JScrollPane(_note), c, 2, 1, 8, 3, subPanel2);

    return panel;
  }

  /**
   * Reusing one constraints object is fine because GridBagLayout stores a copy of the constraints
   * for each component added.
   */
  private void add(Component comp, GridBagConstraints c, int x, int y,
                   int width, int height, JPanel panel) {
    c.gridx = x;
    c.gridy = y;
    c.gridwidth = width;
    c.gridheight = height;
    panel.add(comp, c);
  }


  private void addOtherIdPanel(JPanel southPanel){
    Record parent = _record.getParent();
    // Records without a parent get no "other choices" panel.
    if(parent==null) return;
    try {
      ArrayList pool =
          CandidateMatchData.getUnmatchedChildTargetIDs(parent.getId(),
                                                        _record.getName());
      if(pool.size()<1) return;

      if(_candidateData!=null) {
        for(int i=0; i<_candidateData.length; i++) {
          // Removes ids already shown as candidates, so each id appears in only one of the two
          // lists; if nothing is left, no panel is added.
          pool.remove(_candidateData[i].getKeyIdObject());
        }
        if(pool.size()<1) return;
      }
      addOtherIdPanel(southPanel, pool);
    }catch (Exception ex) {
      _log.log(Level.WARNING, "Exception caught in " +
               "ManualMatchDialog.addOtherIdPanel(panel).",
               ex);
      // A failure here is shown to the user but does not stop the dialog from opening without this
      // panel.
      super.showException(ex, this);
    }
  }


  private void addOtherIdPanel(JPanel southPanel, ArrayList pool){
    JPanel otherIdPanel = new JPanel();

    otherIdPanel.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createLoweredBevelBorder(),
        BorderFactory.createTitledBorder(
            "Other available choices:")));
    southPanel.add(otherIdPanel, BorderLayout.SOUTH);

    // The pool's elements must be Long objects for this copy into a Long array to succeed.
    _otherBox = new JComboBox((Long[])pool.toArray(new Long[0]));
    otherIdPanel.add(_otherBox);
    otherIdPanel.add(Box.createHorizontalStrut(10));
    otherIdPanel.add(_setOtherAsMatchButton);
    _setOtherAsMatchButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e){
        _newMatch.setText(_otherBox.getSelectedItem().toString());
      }
    });
  }



  private void add(Component comp, GridBagConstraints c, int x, int y,
                   int width, int height) {
    c.gridx = x;
    c.gridy = y;
    c.gridwidth = width;
    c.gridheight = height;
    _panel.add(comp, c);
  }


  private void showRecordDetail(String targetId){
    TargetDataDialog d = new TargetDataDialog(this);
    // An empty id shows an error and opens no detail dialog; otherwise the target row is looked up
    // by the record's table name and key column.
    if("".equals(targetId) || targetId.length()<1){
      JOptionPane.showMessageDialog(
          this, "Please type in a target DB record id in the \"Match to\" field",
          "No Id", JOptionPane.ERROR_MESSAGE);
      return;
    }
    d.showTargetValue(_record.getName(),
                      _record.getKeyName(), targetId);
  }




  private void candidateMatchDataSelected() {
    CandidateMatchData d =
        (CandidateMatchData)(_candidateMatchBox.getSelectedItem());
    // Fills the read-only detail fields from the chosen candidate; called on every combo
    // selection, including the initial one.
    _qualityField.setText(d.getMatchQuality()+"");
    _note.setText(d.getMatchNote());
  }


  private class TextInputListener implements DocumentListener {
    public void insertUpdate(DocumentEvent e) {
      setDirty();
    }
    public void removeUpdate(DocumentEvent e) {
      setDirty();
    }
    /**
     * Attribute changes do not change the text, so only inserts and removals mark the dialog
     * dirty.
     */
    public void changedUpdate(DocumentEvent e) {}
  }


  private void setDirty() {
    // Any edit enables Save, even one that clears the field; the value itself is checked only
    // later in getValidId.
    setOKButtonEnabled( true );
  }

  /**
   * Get the new match.
   */
  private long getValidId( String newText, Connection connection ) {
    Statement stm = null;
    ResultSet rs = null;
    long matchId = -1;
    try {
      if(newText.length()<1){
        throw new Exception("New id field is empty");
      }
      matchId = Long.parseLong(newText);

      if(matchId<1){
        throw new Exception("New id must be greater than 0");
      }
      if(matchId==_record.getMatchedId()){
        throw new Exception("This record already matched to " + matchId);
      }

      stm = connection.createStatement();

      // The id is a parsed long, so only digits enter the statement; the table and column names
      // come from the record.
      rs = stm.executeQuery("select rowid from " + _record.getName() +
                            " where " +
                                        _record.getKeyName() +
                                        " = " + matchId);
      if(!rs.next() ){
        throw new Exception(ErrorStrings.getNoRecordString(_record.getName(),
                              _record.getKeyName(), matchId+""));
      }
    }catch (Exception ex) {
      matchId = -1;
      _log.log(Level.WARNING, "Exception caught in " +
                      "ManualMatchDialog.getValidId.",
                      ex);
      super.showException(ex, this);
    }finally{
      // The statement and result set are closed on both the success and error paths.
      DbUtils.close(stm, rs);
    }
    return matchId;
  }



  protected void cancelClicked(){
    // Closing through Cancel reports false to showManualMatch.
    _ok = false;
    setVisible(false);
  }

  protected void okClicked( ) {
    // _ok is set before validation, so it stays true even if the save below is abandoned.
    _ok = true;
    long newMatch = -1;

    Connection connection = null;

    RecordLocker locker = null;
    try {
      connection = DbUtils.getConnectionInstance();
      // Auto-commit is off so the lock and the match updates are committed or rolled back
      // together.
      connection.setAutoCommit( false );

      newMatch = getValidId(_newMatch.getText().trim(), connection);
      // On an invalid id the dialog stays open for correction; the finally block still releases
      // the connection.
      if(newMatch<1) return;

      // A lock is taken here only when the parent dialog does not already hold one, and it is
      // cleaned up in the finally block.
      if(!_recordDialog.isLocked()) {
        locker = new RecordLocker(connection);
        locker.lockRecord(_recordDialog.getLogicalRecord().getId());
      }

      // Records with children are matched through their children; records without them are saved
      // as domain/supporting matches or as a plain match marked done.
      if(_record.haschildren()){
        ManualMatchHandler.matchChildren( connection, _record, this, newMatch );
      }else{
        if(_record.isDomainRec() || _record.isSupportingRec()){
          ManualMatchHandler.saveDomainSupportingMatch(newMatch,
                                                       "MANUAL_MATCH",
                                                       connection,
                                                       _record);
        }else{
          ManualMatchHandler.saveMatchId(newMatch, "MANUAL_MATCH", "MATCH_DONE",
                                         connection, _record);
        }
      }
      connection.commit();
      // The dialog hides only after a successful commit; on error it stays open after rollback and
      // the error message.
      setVisible(false);
    }catch( Exception ex ){
      try{
        // If getting the connection failed, connection is null here and the empty catch absorbs
        // the resulting exception.
        connection.rollback();
      }catch(Exception exx){}
      _log.log(Level.SEVERE, "Exception caught in " +
                          "ManualMatchDialog.okClicked().",
                          ex);
      super.showException(ex, this);
    }finally{
      if(connection!=null ) DbUtils.releaseConnectionInstance(connection);
      if(locker!=null) locker.cleanUp();
    }
  }
}
