/*
 * Primary-key field of a record; its name is always PRIMARYKEY, and its accept state serves as the
 * accept/reject switch for the whole record. changeAcceptReject flips that state, marks the field
 * dirty and, when the result is a rejection of a record with children, warns the user and sets a
 * pending child-rejection flag. The flag is cleared again on re-accept or after saveRuleResult.
 * The field also renders the HTML disposition row and the record label line.
 */
package org.priratra.hdms.reconcile;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JOptionPane;

/**
 * Used to display/hold a Primary Key value.
 * Cannot be changed, serve as record label and used as accept/reject switch.
 */
public class PKField extends Field {
    public static final String PK = "PRIMARYKEY";
    /**
     * True from a rejection of a record that has children until the record is accepted again or
     * the rule result is saved.
     */
    private boolean _rejectChildren = false;
    
    public PKField(ResultSet rs, ResultSet otherRs, Connection conn, Record rec)
    throws Exception {
        super(rs, otherRs, conn, rec);
    }
    
    public String getName() {
        return PK;
    }
    
    public void changeAcceptReject() {
        // The test below reads _isAccept after setAccept has run.
        setAccept(!_isAccept);
        setDirty();
        if ( !_isAccept ) {//display alert
            Record record = (Record) _rec;
            if ( record.haschildren() ) {
                JOptionPane.showMessageDialog( record.getRecordDialog(),
                    "Reject this record will reject all child records after save", 
                    "Reject All Children After Save", 
                    JOptionPane.WARNING_MESSAGE );
                // Set only when children exist, right after the user has been warned.
                _rejectChildren = true;
            }
        } else { //accept again--no rejection
            _rejectChildren = false;
        }
    }
    
    public void saveRuleResult( Connection conn ) throws SQLException {
        super.saveRuleResult( conn );
        // Cleared after the parent's save so that isRejectChildren reports the pending rejection
        // only until this save.
        _rejectChildren = false;
    }
    
    public boolean isRejectChildren() {
        return _rejectChildren;
    }
    
    public String getTableHtml() {
        StringBuffer result = new StringBuffer();
        
        // Records that cannot be accepted or rejected get only a line break in place of the
        // disposition table with its accept/reject and flag links.
        if ( ( (Record) _rec ).isRecordAcceptRejectable() ) {
            result.append( "<table cellpadding ='0'><tr><td><b>" );
            if ( _rec.isDeletedRec() ) {
                result.append( "Incoming Deleted-" );
            }
            result.append( "Record disposition:</b></td><td>" );

            result.append( _htmlView.getA_R_Linker() );
            result.append( _htmlView.getFlagLinker() );
            result.append( "</td></tr></table>" );
        } else { // not accept reject able
            result.append( "<br>" );
        }
        
        return result.toString();
    }
    
    public String getRecordLabel() {
        StringBuffer result = new StringBuffer();
        // 11 is the RECORD_LABEL tag value in ReconcileConstants.
        result.append( FieldHtmlView
                .getLinker( _rec.getName(), 11, "<b>Record Label:</b> " ) );
        result.append( HtmlBase.addEmptyChar( super.getLabel() ) );
        result.append( "<br>\n" );
        
        return result.toString();
    }
    
    protected String getFieldAnchorTag( String uri, int fieldDisplayOption ) {
        // Uses the fixed PK name for the anchor and passes null as the last argument.
        return _htmlView
                .getAnchorTag( PK, fieldDisplayOption, uri, null );
    }

}
