package org.priratra.hdms.reconcile;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URL;
import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.ToolTipManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import org.priratra.hdms.reconcile.match.ManualMatchHandler;
import org.priratra.hdms.reconcile.record.RecordLabelEditor;
import org.priratra.hdms.reconcile.record.RecordNoteEditor;
import org.priratra.hdms.reconcile.record.UnmatchedRecord;
import org.priratra.hdms.util.db.DbUtils;
import org.priratra.util.LogUtil;

/**
 * RecordPanel is a JEditorPane that contains an html version 
 * of a record
 */
public class RecordPanel extends JEditorPane  implements HyperlinkListener
{
    protected Record _record = null;
    private static Logger _log = LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool");
    
    private RecordDialog _parentDialog;
    private HTMLDocument _htmlDoc;
    /**
     * Set by LinkListener on a single-click mouse release and cleared after every field, child and
     * partial-match action. Actions 20-59 are ignored while it is null.
     */
    private Element _tableElement;
    
    /**
     * Construct record panel
     */
    public RecordPanel(RecordDialog recordDialog){
        init(recordDialog);
    }
    
    private void init(RecordDialog recordDialog){
        _parentDialog=recordDialog;
    }
    
    private void init(){
        setContentType("text/html");
        addHyperlinkListener(this);
        setEditable(false);
        addMouseListener(new LinkListener(this));
        ToolTipManager.sharedInstance().registerComponent(this);
    }
    
    /**
     * Listeners and tooltip registration run only on the first call, while _record is still null,
     * so later calls do not add them again.
     */
    public void setRecord(Record record){
        if (_record == null)
            init();
        _record = record;
        setTextFromRecord();
        // Taken after setText so it refers to the document holding the record's html; refreshField
        // and keepDelChild edit this document in place.
        _htmlDoc = (HTMLDocument)getDocument();
    }
    
    protected void setTextFromRecord(){
        setText(_record.getHtml());
        
        // these throws exceptions even when they don't do anything
        try{ setCaretPosition(10); }catch(Exception e){}
    }
    
    protected void refresh()
    {
    	setTextFromRecord();
    }
    
    ////////////////// Editors
    private void editRecordNote(){
        if( new RecordNoteEditor(_parentDialog).showEditRecordNote(_record) )
            refresh();
    }
    
    private void editRecordLabel(){
    	if( new RecordLabelEditor(_parentDialog).showEditRecordNote(_record) )
    		refresh();
    }
    
    /**
     * Both record actions need the lock. Other codes in 10-19 are ignored.
     */
    private void processRecord(int action){
        if ( !isLocked() ) 
        	return;
        
        // record action 10: edit note
        if ( action == 10 ){
            editRecordNote();
            return;
        }
    	
    	// record action 11: edit label
    	if( action == 11){
    		editRecordLabel();
    		return;
    	}
    }
    
    ////////////////////////////// AcceptReject & FieldLink
    /*******
     * Intended to process user clicking for link
     * 
     * @see javax.swing.event.HyperlinkListener#hyperlinkUpdate(HyperlinkEvent)
     */
    public void hyperlinkUpdate(HyperlinkEvent e)
    {
        // url is null if the user clicked on a link that didn't work
        URL url = e.getURL();
        // Hover enter and exit events are ignored; only an activated link with a resolvable URL is
        // processed.
        if ( e.getEventType() != HyperlinkEvent.EventType.ACTIVATED || url == null) {
            return;
        }

        /***************
         * Process event e
         */
        int parentIndex=-1;
        int action = -1;
        // A missing query, or fewer than two characters after the first '=', makes getAction
        // throw; the click is logged and dropped.
        try{
            action = getAction(url);
        }catch(Exception ie){
            _log.log(Level.SEVERE, "error in get URL query action", ie);
            return;
        }
        
        // process record level requests
        if ( action >= 10 && action <= 19){
            processRecord(action);
            return;
        }
        
        // Actions 10-19 work on the whole record, so they need no table element. Actions 20-59
        // replace the clicked table. The mouse release comes before the click that fires
        // ACTIVATED, so the element is normally already set at this point.
        if ( _tableElement == null ) return;
        
        // process field request
        if ( action >= 20 && action <= 29){
            processField(action, url);
            return;
        }
        
        // process linked child request
        if ( action >= 30 && action <= 39){
            processChild(action, url);
            return;
        }
        
        // process unmatched child request
        if ( action >= 40 && action <= 49){
            processUnmatchedChild(action, url);
            return;
        }
        
        // process partial match request
        if( action >= 50 && action <= 59){
        	processPartialMatch(action, url);
        	return;
        }
    }
    
    /******
     * Process user clicks for fields 
     * 20 - edit field value
     * 21 - accept reject
     * 22 - change confirm
     * 23 - change parent
     */
    private void processField(int action, URL url){
        
        // field action 23: Change Parent Link
        if ( action == 23 ){
            // Changing the parent link opens a separate dialog, so it is allowed without locking
            // this record.
            editLinker(url);
            _tableElement = null; 
            return;
        }
        
        if( !isLocked() )
            return;             
        
        switch(action){
            case 20:
                editField(url);
                break;
            case 21:
                a_r_Field(url);
                break;
            case 22:
                changeConfirm(url);
                break;
            default:
        }
        
        // Cleared so that a later click cannot rewrite a table it did not come from.
        _tableElement = null;
    }
    
    // field action 21: Accept Reject
    private void a_r_Field(URL url){
        // The URL host is the field name. The check runs before the toggle, so isAccept() true
        // means this click would reject the field.
        Field field = _record.findField(url.getHost());
        
        // Check if it's a invalid action
        if( _record.isNew() && field.isAccept() && !field.isNullable()
                && !( field instanceof PKField )){
                    
            JOptionPane.showMessageDialog( _parentDialog,
                    "You can't reject required field in a new record",
                    "Required Field in new Record is not Rejectable",
                    JOptionPane.WARNING_MESSAGE );
        
            return;
        
        // valid action
        }else{
            
            // If accepting also accepted other required fields, several tables changed and the
            // whole page is re-rendered. Otherwise only the clicked table is replaced.
            field.changeAcceptReject();
            
            // Accept a field of a new record
            if( field.isAccept() && _record.isNew() ){
                // Accept remaining required fields:
                boolean bAccepted = _record.acceptRequirdFields();
                
                // need a full refresh
                if ( bAccepted ){
                    refresh();
                
                // only refresh field is enough
                }else{
                    refreshField(field);
                }
            
            // Accept/Reject an existing record or reject a field of a new record
            }else{
                refreshField(field);
            }
        }
    }
    
    // field action 22: Change Confirm
    private void changeConfirm( URL url ){
        Field field = _record.findField(url.getHost());
        field.changeConfirm();
        refreshField(field);
    }   
    
    /**
     * Returns true if the record is locked, prompting the user to lock it when it is editable.
     */
    private boolean isLocked(){
    	
    	// Returns true at once if the dialog is already locked. A non-editable record returns
    	// false without a prompt. Otherwise the result is the lock state after the user answers,
    	// which stays false on No or if lockRecord does not lock.
    	if ( _parentDialog._isLocked )
    		return true;
    	
    	// if the record is not editable
    	// no prompt for lock
        if( !_record.isEditable() ){
            return false;
        }
        
        int response = JOptionPane.showConfirmDialog( _parentDialog,                
                "Do you want to lock and edit this record?", 
                "Lock and Edit Option", 
                JOptionPane.YES_NO_OPTION);
        
        if( response == JOptionPane.YES_OPTION ){
            _parentDialog.lockRecord();
        }
        return _parentDialog._isLocked;
    }
    
    // field action 20: Edit Field      
    private void editField(URL url) {
    	            
        Field field = _record.findField(url.getHost());
        new EditFieldDialog(_parentDialog, _record).showEdit(field, this);
    	
    }
    
    // field action 23: "Change Parent Link"
    private void editLinker(URL url)
    {
        // Get field of parent Link
        Field field = _record.findField(url.getHost());
        
        // open parent record for editting
        RecordDialog rd = new RecordDialog(_parentDialog);
        try{
	        // The link status is updated and the page refreshed only if the parent record dialog
	        // returns normally. Any exception is shown to the user, with a generic text when it
	        // has no message. The parent dialog is cleaned up in every case.
	        rd.reconcileRefRecord(field.getParentID());
	        
	        field.setFkLinkStatus();
	        refresh();
        	
        }catch(Exception e){
        	
        	String message = e.getMessage();
        	if ( message == null ){
        		message = "An unexpected error has occurred. See the error log for more information.";
        	}
            JOptionPane.showMessageDialog(_parentDialog, message, 
            		"Error!", 
                    JOptionPane.ERROR_MESSAGE);  
            
            _log.log(Level.SEVERE, "Unexpected error caught in RecordPanel.editLinker(url).", e);
        }finally{
        	if ( rd != null ){
        		rd.cleanUp();
        	}
        }
    }
    
    /*******
     * refresh the html text of the field in display
     */
     void refreshField(Field field){
        try{
            // Replaces the table element that was clicked with the field's current table html.
            // Errors are only logged, so the display can stay stale.
            _htmlDoc.setOuterHTML(_tableElement, field.getTableHtml());
        }catch(BadLocationException e){
        	_log.log(Level.WARNING, "BadLocationException caught in RecordPanel.refreshField(field).", e);
        }catch(IOException e){
        	_log.log(Level.WARNING, "IOException caught in RecordPanel.refreshField(field).", e);	
        }        
    }
    
    /***********
     * Process user clicks on child 
     * 1. zoom to child record
     */
    private void processChild(int action, URL url){
        
        // child action 31: zoom
        switch(action){
            case 31:
                zoomChild(url);
                break;
            default:
        }
        
        // set table element null
        _tableElement = null;
    }
    
    // child action 31:
    private void zoomChild(URL url){
    	// The host names the child table and the last query value is the child record id.
    	int recId = getLastInt(url);
    	_parentDialog.zoomChild(url.getHost(), recId);
    }
    
    /*
     *  Process user clicks on unmatched child 
     */
    private void processUnmatchedChild(int action, URL url){
    	
    	switch(action){
    	case 40:
    		zoomUnmatchedChild(url);
    		break;
    	case 41:
    	    keepDelChild(url);
			break;
		default:
    	}
    	
    	// clear out table element
    	_tableElement = null;
    }
    
    /*
     * Process user clicks for partial match result
     * 1. match partial match results as match
     * 2. zoom on the target data
     */
    private void processPartialMatch(int action, URL url){
    	// Parsed before the switch, so a query whose last value is not an integer throws out of
    	// this method for every action in 50-59.
    	int targetId = getLastInt(url);
    	
    	switch(action){
    	case 50:
    		new TargetDataDialog(_parentDialog).showTargetValue( _record.getName(), _record._keyName, targetId);
    		break;
    	case 51:
    		Connection conn = null;
    		RecordLocker recLocker = null;
    		try{
    			// Pending edits are handled before the transaction is opened.
    			_parentDialog.promptSave("matching", false);
    			
    			conn = DbUtils.getConnectionInstance();
    			// Auto-commit is off, so the row lock and the match writes commit or roll back
    			// together.
    			conn.setAutoCommit(false);
    			
    			// The dialog is not in lock mode, so a RecordLocker on this connection locks the
    			// logical record for the match. It is cleaned up in finally.
    			if (!_parentDialog.isLocked() ) {
    				// not in auto lock mode need a record locker
    				recLocker = new RecordLocker(conn);
    				recLocker.lockRecord(_parentDialog.getLogicalRecord().getId());
    			}
    			
                // A record with children matches them too. Domain and supporting records use their
                // own save. All other records just store the match id.
                if( _record.haschildren() ){
                    ManualMatchHandler.matchChildren( conn, _record, _parentDialog, targetId);
                }else if( _record.isDomainRec() || _record.isSupportingRec() ){
                    ManualMatchHandler.saveDomainSupportingMatch(targetId, "MANUAL_MATCH", conn, _record);
                }else{
    				ManualMatchHandler.saveMatchId(targetId, "MANUAL_MATCH", "MATCH_DONE", conn, _record);
    			}
                
    			conn.commit();
    			// The parent is reloaded only after a successful commit.
    			_parentDialog.reLoadParent(true);   			
    		}catch(Exception e){
    			try{
    			    // If the connection was never obtained, this rollback fails and the inner
    			    // catch ignores it.
    			    conn.rollback();
    			}catch(Exception e2){}
    			_log.log(Level.SEVERE, "Exception caught and transactions rolled back in RecordPanel.processPartialMatch.", e);
    		}finally{
    			if ( recLocker != null ){
    				recLocker.cleanUp();
    			}
    			DbUtils.releaseConnectionInstance(conn);
    		}
    		break;
    	}
    	
    	_tableElement = null;
    }
    
    
    /******
     *  Unmatched child action 40 : just zoom in the child
     */
    private void zoomUnmatchedChild(URL url){
        try{
            int recId = getLastInt(url);
            // Any parse failure, a missing child, or a child that is not an UnmatchedRecord is
            // logged and the click ignored.
            UnmatchedRecord ucRec =
                (UnmatchedRecord)_record.findChildRecord(url.getHost(), recId);
            ucRec.showView();
        }catch(Exception e){
            _log.log(Level.SEVERE, "error in get URL query action", e);
            return;	
        }    	
    }
    
    /*******
     *  Unmatched child action 41 : just toggle it is keeped
     */
    private void keepDelChild(URL url){
        try{
            if ( !isLocked() )
                return;
            
            int recId = getLastInt(url);
            UnmatchedRecord ucRec =
                (UnmatchedRecord)_record.findChildRecord(url.getHost(), recId);
            ucRec.toggleDelete();
            
            // refresh 
            // update element
            _htmlDoc.setOuterHTML(_tableElement,
                    _record.getChildHtml(url.getHost()));
            
        }catch(Exception e){
        	_log.log(Level.SEVERE, "error in get URL query action", e);
            return;
        }
    }
    
    
    //////////////////// Url parsing
    private int getAction(URL url) throws java.lang.NumberFormatException
    {
        // the action is the two characters after the first '=' of the query
        
        String urlStr = url.getQuery();
        
        // Reads two characters after the first '='. Example: "action=21&anchor=x" gives start 7
        // and "21". A single digit needs a trailing space, which trim removes.
        int start = urlStr.indexOf("=");
        start = start + 1;
        
        int action = -1;
        String theAction = urlStr.substring(start, start+2);
        theAction = theAction.trim();
        action = Integer.parseInt(theAction);
        
        return action;
    }
    
    private String getAnchor(URL url)
    {
        String urlStr = url.getQuery();
        
        // Example: "action=21&anchor=top&x=1" gives start 9, the next '&' at 20, and the anchor
        // "top".
        int start = urlStr.lastIndexOf("&anchor=");
        
        int lastHref = urlStr.indexOf("&", start+2);
        
        String anchor = null;
        if(lastHref >1)
            anchor = urlStr.substring(start+8, lastHref);
        else
            anchor = urlStr.substring(start+8);
        
        return anchor;
    }
    
    /*******************
     * return the last Id from the url
     */
    private int getLastInt(URL url) throws java.lang.NumberFormatException
    {
        String urlStr = url.getQuery();
        
        // The id must be the last parameter. Example: "action=31&id=42" gives '=' at 12 and the
        // value 42.
        int start = urlStr.lastIndexOf("=");
                
        String theAction = urlStr.substring(start+1);
        theAction = theAction.trim();
        int action = Integer.parseInt(theAction);
        
        return action;
    }
    
    //////////////////// Inner class to listen for clicks
    /*
     * A mouse adapter class for the mouse clicks from the user
     */
    private static class LinkListener extends MouseAdapter {

        private final RecordPanel panel;

        /*
         * Creates a new instance of LinkListener.
         */
        private LinkListener(RecordPanel panel) {
            this.panel = panel;
        }

        /*
         * Remembers the table element under a single click.
         */
        public void mouseReleased(MouseEvent me) {
                // Double clicks leave the element from the previous single click.
                if (me.getClickCount() == 1) {
                    panel._tableElement = getElement(me.getX(), me.getY());
                }
        }

        /*
         * Used to get the enclosing table element of the click.
         */
        private Element getElement(int x, int y) {
            Position.Bias[] biasRet = new Position.Bias[1];
            Point p = new Point(x, y);

            int pos = panel.getUI().viewToModel(panel, p, biasRet);

            // this code is needed to get the element under the cursor, and
            // not the row beneath
            if (pos > 0 && biasRet[0] == Position.Bias.Backward) {
                pos--;
            }

            Element el = panel._htmlDoc.getCharacterElement(pos);
            // Walks up to the enclosing TABLE element. A click outside any table yields null.
            while (
                    el != null &&
                    el.getAttributes().getAttribute(StyleConstants.NameAttribute) !=
                            HTML.Tag.TABLE) {
                el = el.getParentElement();
            }
            if(el != null) return el;

            return null;
        }
    }
    
}
