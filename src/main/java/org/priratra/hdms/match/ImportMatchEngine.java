package org.priratra.hdms.match;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;

import org.priratra.hdms.constants.MatchStatus;
import org.priratra.hdms.holdingarea.Project;
import org.priratra.hdms.holdingarea.Record;
import org.priratra.hdms.holdingarea.RecordCacheFullException;
import org.priratra.hdms.reconcile.MatchRule;
import org.priratra.hdms.reconcile.MatchRuleCache;
import org.priratra.hdms.util.Debug;
import org.priratra.hdms.util.db.DbSchemaCache;
import org.priratra.util.JdomUtils;
import org.priratra.util.LogUtil;
import org.priratra.util.progress.Monitorable;
import org.priratra.util.progress.ProgressEvent;
import org.priratra.util.progress.ProgressListener;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

/** Engine that coordinates invocation of matchers.
 *  @see ImportMatcher
 *  @see AbstractMatcher
 */
public class ImportMatchEngine extends Thread implements Monitorable {
    /**
     * Null until set; run() falls back to DbSchemaCache.getInstance().
     */
    private DbSchemaCache _dbsc;

    /** list of added ProgressListeners */
    private Vector _listeners = new Vector(3);

    /** position in the array of keys */
    private int _pos = 0;

    private String _msg = "Match engine ready";

    private String _status = "Match engine ready";
    
    /** flag indicating that processing was cancelled by the user */
    private volatile boolean _cancelled = false;

    /** flag indicating that processing has finished */
    private volatile boolean _done = false;

    /** array of primary keys to be processed */
    private long[] _keys = null;

    /**
     * Manual match target for MATCH_MODE_REMATCH_CHILDREN. A negative value means the record is
     * set NEW instead. Only matchChildRecords sets it.
     */
    private long _matchKey = -1;

    /**
     * Maps a table name, or "Supporting", to its matcher. It is read only in MATCH_MODE_NORMAL and
     * must be set before run().
     */
    private Map _matcherMap = null;
    /**
     * The single matcher used for every key in the three non-normal modes.
     */
    private ImportMatcher _childOnlyMatcher = null;
    /**
     * Match and import statuses configured per record type, and optionally per table, for updates
     * and for inserts.
     */
    class MatchAction {
	String matchStatusForUpdate;
	String matchStatusForInsert;
	String importStatusForUpdate;
	String importStatusForInsert;
    }
    /**
     * Keyed by type, or by type followed by table name; see init().
     */
    private HashMap _matchActions = new HashMap();

    private ImportMatcher _defaultMatcher = new DefaultMatcher();

    /**match all selected keys*/
    public final static int MATCH_MODE_NORMAL = 1;
    /**rematch the selected record and its child records*/
    public final static int MATCH_MODE_REMATCH_CURRENT     = 2;
    /**match child records of the selected ones (use MATCH_ID)*/
    public final static int MATCH_MODE_REMATCH_CHILDREN    = 3;
    /**set selected records as new*/
    public final static int MATCH_MODE_SET_NEW             = 4;


    /**
     * <p>This process can operate in several modes: it can match all the
     * records selected originally; it can match situations where re-
     * matching a given set of keys will cause new parents
     * to be created; or it can match records selected originally,
     * based upon a manually selected match. If using the latter mode
     * the match key must be set before the match engine is run.
     */
    private int _matchMode = MATCH_MODE_NORMAL;

    public ImportMatchEngine() {
	init();
    }

    /** preferred constructor, allows db connectivity to be specified. */
    public ImportMatchEngine(DbSchemaCache dbsc) {
	// The no-argument constructor leaves _defaultMatcher without an engine. getDefaultMatcher sets
	// it again before returning it.
	this();
	setDbSchemaCache(dbsc);
	_defaultMatcher.setMatchEngine(ImportMatchEngine.this);
    }

    public void setDbSchemaCache(DbSchemaCache dbsc) { _dbsc = dbsc; }

    public void addProgressListener(ProgressListener pl) {
	_listeners.add(pl);
    }

    final private static String RECORD_STATUS_REJECT = "REJECT";

    /**
     * Runs on every construction. A JDOMException while opening conf/MatchActions.xml is rethrown
     * as a RuntimeException, so the engine cannot be built without it.
     */
    private void init() {
	// read in MatchActions.xml
	Element root;
	List matchActions;
	Document matchActionDoc = null;
	try {
	    matchActionDoc = JdomUtils.openDocument("conf/MatchActions.xml");
	}
	catch(JDOMException jde) {
	    throw new RuntimeException("Failed to open the match actions configuration file: conf/MatchActions.xml", jde);
	}
	root = matchActionDoc.getRootElement();
	matchActions = root.getChildren("Table");
	for(Iterator i = matchActions.iterator(); i.hasNext(); ) {
	    Element e = (Element)i.next();
	    String type = e.getAttributeValue("type");
	    String name = e.getAttributeValue("name");

	    // A name narrows the entry to one table. Type "Logical" with name "FOO" is stored as
	    // "LogicalFOO", which is what the type+tableName lookup in getMatchAction asks for.
	    String key = name == null ? type : type+name;

	    MatchAction ma = null;

	    Element child1 = e.getChild("UpdateAction");
	    Element child2 = e.getChild("InsertAction");

	    //check to see if an tag was specified for either updates or inserts
	    if ( child1 != null || child2 != null) {
		ma = new MatchAction();
	    }
	    else {
		continue;
	    }

	    if ( child1 != null ) {
		ma.matchStatusForUpdate = child1.getAttributeValue("matchStatus");
		ma.importStatusForUpdate = child1.getAttributeValue("importStatus");
	    }
	    else {
		// Defaults apply only when the element is absent. An element present without the
		// attributes yields null statuses.
		ma.matchStatusForUpdate = "MATCHED";
		ma.importStatusForUpdate = "PENDING";
	    }
	    if ( child2 != null ) {
		ma.matchStatusForInsert = child2.getAttributeValue("matchStatus");
		ma.importStatusForInsert = child2.getAttributeValue("importStatus");
	    }
	    else {
		ma.matchStatusForInsert = "NEW";
		ma.importStatusForInsert = "PENDING";
	    }
	    _matchActions.put(key, ma);
	}
    }

    /**
     * A table-specific entry wins over the type-wide one. Having neither throws a RuntimeException
     * rather than returning null.
     */
    private MatchAction getMatchAction(String tableName, String type) {
	MatchAction ma = (MatchAction)_matchActions.get(type+tableName);
	if (ma == null) {
	    ma = (MatchAction)_matchActions.get(type);
	}
	if ( ma == null ) {
	    throw new RuntimeException("No MatchAction registered for type " + type);
	}
	return ma;
    }

    public String getImportStatus(String type, String tableName, boolean doUpdate)
    {
	MatchAction ma = getMatchAction(tableName, type);

	String importStatus = null;

	if ( doUpdate )
	    importStatus = ma.importStatusForUpdate;
	else
	    importStatus = ma.importStatusForInsert;
	return importStatus;
    }

    /** sets the HA_ID's of the records represented by this matching object. */
    public void setMatchKeys(long[] keys) {
	// This resets to normal mode, so calling it after matchSubtree or matchChildRecords discards
	// their setup. _matchKey is left as it was.
	_keys = keys;
	_childOnlyMatcher = null;
	_matchMode = MATCH_MODE_NORMAL;
    }

    /** maps the tables represented by the records in the target project
     *  to the classes used to perform their matching */
    public void setMatcherMap(Map matcherMap) {
    _matcherMap = matcherMap;
    }

    private void notifyProgressListeners(ProgressEvent evt) {
	for(int i=0; i < _listeners.size(); i++) {
	    ((ProgressListener)_listeners.elementAt(i)).progressChanged(evt);
	}
    }

    /** tells the background process to terminate at its next suitable
     *  convenience. */
    public void cancel() { _cancelled = true; }

    /**
     * One-based for display, so it reads 1 before the loop starts.
     */
    public int getCurrentPos() { return _pos+1; }

    public String getMessage() { return _msg; }

    /**
     * -1 means no keys have been set.
     */
    public int getSize() { return _keys == null ? -1 : _keys.length; }

    public String getStatus() { return _status; }

    public boolean isCancelled() { return _cancelled; }

    public boolean isDone() { return _done; }

    /**
     *Traverse the tree of child records associated with the current record,
     *and attempts to match them.
     */
    private void matchChildren(Record r, ImportMatcher matcher) throws MatchException {
	// Recurses with the same matcher. A child's own children are matched only after the child
	// itself.
	matcher.setMatchEngine(this);
	String[] childTables = r.getLogicalChildTables();

	MatchResult result = new MatchResult();
	MatchAction ma;
	String parentStatus = r.getMatchStatus();
	for(int i=0; i < childTables.length; i++) {
	    Record[] children = r.getLogicalChildRecords(childTables[i]);

	    // status for child record is the same as for the parent
	    // loop through each child record
	    for(int j=0; j < children.length; j++) {
		// A NEW or REJECT parent pushes its status down the whole subtree instead of matching.
		// Children are matched only under a parent that has a match.
		if ( "NEW".equals(parentStatus) ) {
			setChildrenNew(r);
		}
		if ( RECORD_STATUS_REJECT.equals(parentStatus) ) {
			setChildrenReject(r);
		}
		else if ( r.hasMatch() ) {
			// if the parent matched, then match the child
			result.reset(children[j]);
			ma = getMatchAction(childTables[i], "Logical");
			try {
				doMatch(result, matcher, ma);
				// match the children of the child
				matchChildren(children[j], matcher);
			}
			catch(MatchException me) {
				// A failure marks only this child as FAIL and skips its children. Its siblings are
				// still matched.
				try { result.failMatch(me); }
				catch(Exception e) { displayWarning(e); }
			}
		}
		updateChildMatchCounts(children[j]);
	    }
	}
    }

    private void updateMatchCounts(Record r) {
	_updateMatchCounts(r, 0);
    }

    private void updateChildMatchCounts(Record r) {
	_updateMatchCounts(r, 1);
    }

    /** update the tally of match statuses */
    private void _updateMatchCounts(Record r, int level) {
	String status = r.getMatchStatus();
	int[] counts = (int[])_matchCounts.get(status);
	if ( counts == null ) {
	    counts = new int[2];
	    _matchCounts.put(status, counts);
	}
	counts[level]++;
    }

    /** report summary of match statuses */
    private String getMatchSummary() {
	// Example: status NEW tallied for two top-level records and five child records reads "Results;
	// NEW: 2(5)". Only statuses listed in MatchStatus.MATCH_STATUSES appear, in that order.
	StringBuffer sb = new StringBuffer();
	sb.append("Results");
	String status;
	int[] counts;
	if ( _matchCounts.size() != 0 ) {
	    for(int i=0; i < MatchStatus.MATCH_STATUSES.length; i++) {
		status = MatchStatus.MATCH_STATUSES[i];
		counts = (int[])_matchCounts.get(status);
		if ( counts != null ) { // status was found
		    sb.append("; ").append(status).append(": ");
		    sb.append(counts[0]).append("(").append(counts[1]).append(")");
		}
	    }
	}
	else {
	    sb.append(" - No records processed!");
	}
	return sb.toString();
    }

    private void displayError(Exception ex) {
	// Errors and warnings both go to the listeners and to the ImportTool logger, with the stack
	// trace.
	notifyProgressListeners(new ProgressEvent(this, 4,
						  "An unexpected error has occurred.  The system reported "+ex));
	LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool").log(Level.SEVERE, ex.getMessage()+" unexpected error.", ex);
    }

    private void displayWarning(Exception ex) {
	notifyProgressListeners(new ProgressEvent(this, 3,
						  "An unexpected error has occurred.  The system reported "+ex));
	LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool").log(Level.WARNING, ex.getMessage()+" unexpected error.", ex);
    }

    private void displayProgress(int type) { displayProgress(type, null); }

    private void displayProgress(int type, String msg) {
	notifyProgressListeners(new ProgressEvent(this, type, msg));
    }

    /** tally of match statuses: top-level records and child records */
    private HashMap _matchCounts = new HashMap(11);

    /**
     * Supporting records are looked up under "Supporting" rather than their table name. In normal
     * mode the map must hold an entry for every table reached, since the result is used without a
     * null check.
     */
    private ImportMatcher getMatcher(Record r) {
	ImportMatcher matcher = null;
	String tableName = r.getTableName();
	if ( "Supporting".equals((String)r.getRecInfo("REC_TYPE")) )
	    tableName = "Supporting";
	switch ( _matchMode ) {
	    case MATCH_MODE_NORMAL:
	    default:
			matcher = (ImportMatcher)_matcherMap.get(tableName);
			break;
	    case MATCH_MODE_REMATCH_CURRENT:
	    case MATCH_MODE_REMATCH_CHILDREN:
	    case MATCH_MODE_SET_NEW:
			matcher = _childOnlyMatcher;
			break;
	}
	matcher.setMatchEngine(this);
	return matcher;
    }

    public void run() {
	// _keys must be set by setMatchKeys, matchSubtree or matchChildRecords before start(), or
	// run() fails on the next line.
	if ( _dbsc == null ) {
	    _dbsc = DbSchemaCache.getInstance();
	}
	displayProgress(1);
	int nrs = _keys.length;

	if ( nrs == 0 ) {
	    displayProgress(4, "No records to match!");
	    _done = true;
	    displayProgress(6);
	    return;
	}
	displayProgress(5, "Attempting to match "+nrs+" records.");
	// instantiate a record to get the project
	Record haRec = new Record(_dbsc, _keys[0]);
	Project project = haRec.getProject();
	project.refresh();
	
	boolean first = true;
	Record r = haRec;
	MatchResult result = new MatchResult(null);
	// Cancellation is checked only between records. The record in progress is finished and saved.
	for (_pos=0; !_cancelled && _keys != null && _pos < _keys.length; _pos++) {
	    try {
		r = project.getRecord(_keys[_pos],first);
	    }
	    catch(RecordCacheFullException rcfe) {
		// ignored; matching proceeds with the current record reference
	    }
	    result.reset(r);

	    matchRecord(result, getMatcher(r), _matchMode);

	    //clear the reference to the object so that it can get gc'd
	    r = null;
	    // Cleared after every record so cached records do not pile up over a long key list.
	    project.clearRecCache(1001);
	}

	displayProgress(5, getMatchSummary());
	_done = true;
	displayProgress(6);
    }

    /**
     * Committed records are skipped without being tallied or saved. Otherwise the finally block
     * always updates the status, tallies, saves matches and reports progress. Each of these steps
     * is guarded so that one failure does not block the next.
     */
    private void matchRecord(MatchResult result, ImportMatcher matcher, int matchMode) {
	Record r = result.getRecord();
	if ( r.isCommitted() ) {
	    return;
	}
	MatchAction ma;
	try {
	    ma = getMatchAction(r.getTableName(), (String)r.getRecInfo("REC_TYPE"));
	    switch ( matchMode ) {
	    case ImportMatchEngine.MATCH_MODE_NORMAL:
	    case ImportMatchEngine.MATCH_MODE_REMATCH_CURRENT:
	    // match the top-level record
		if ( r.isTopLevel() )
		    doMatch(result, matcher, ma);
		else
		    doMatch(result, matcher.getChildMatcher(), ma);
	    	break;
	    case ImportMatchEngine.MATCH_MODE_SET_NEW:
	    	r.setNew(ImportMatchEngine.this);
	    	break;
		case ImportMatchEngine.MATCH_MODE_REMATCH_CHILDREN:
		    // Without a manual key the record becomes NEW; otherwise it is tied to _matchKey as
		    // MANUAL_MATCH.
		    if ( _matchKey < 0 )
			r.setNew(ImportMatchEngine.this);
		    else
			r.setMatch(_matchKey, "MANUAL_MATCH", "PENDING", null);
		}
	    // Only a matched record has its children matched. A NEW one marks its whole subtree NEW.
	    if ( r.hasMatch() ) {
	    // match the children of the record
		matchChildren(r, matcher.getChildMatcher());
	    }
	    else {
		if ( "NEW".equals(r.getMatchStatus()) ) {
		    setChildrenNew(r);
		}
	    }
	}
	catch(MatchException me) {
	    try {
		String msg = me.getMessage();
		if ( msg == null ) msg = me.toString();
		result.setNote(msg);
		result.failMatch(me);
		displayWarning(me);
	    }
	    catch(Exception e) {
		displayError(e);
	    }
	}
	catch(Exception e) {
	    displayError(e);
	    try {
		result.failMatch(e);
	    }
	    catch(Exception ex) {
		// This escapes run(), ending the thread without a final summary.
		throw new RuntimeException("Error while attempting to set match status to 'FAIL'.\n"+result.getRecord(), ex);
	    }
	}
	finally {
	    try { r.updateRecordStatus(); updateMatchCounts(r); }
	    catch(Exception e) { displayError(e); }
	    try { r.saveAllMatches(); }
	    catch(Exception e) { displayError(e); }
	    displayProgress(2, getMatchSummary());
	}
    }

    /** tests the match for the record object using the specified matcher. */
    private void doMatch(MatchResult result, ImportMatcher matcher, MatchAction ma) throws MatchException {
	// A RejectedParentException marks the record REJECT for both statuses, with the reason as its
	// note, and skips result.save. Any other MatchException reaches the caller.
	try {
	    matcher.match(result);
	    result.save(ma);
	}
	catch(RejectedParentException rpe)
	{
	    result.getRecord().setMatch(-1,"REJECT","REJECT",rpe.getMessage());
	}
    }

    /** set the children of a record to be New, recursively.
     */
    private void setChildrenNew(Record rct) throws UnmatchedParentException, RejectedParentException {
	// A child whose setNew throws UnmatchedParentException is marked FAIL and its own subtree is
	// not visited. A SQLException while recording that aborts with a RuntimeException.
	String[] childTables = rct.getLogicalChildTables();
	for(int i=0; i < childTables.length; i++) {
	    Record[] children = rct.getLogicalChildRecords(childTables[i]);
	    for(int j=0; j < children.length; j++) {
		try {
		    children[j].setNew(ImportMatchEngine.this);
		    setChildrenNew(children[j]);
		}
		catch(UnmatchedParentException upe) {
		    MatchResult result = new MatchResult(children[j]);
		    try { result.failMatch(upe); }
		    catch(SQLException sqle) {
		    	throw new RuntimeException("Error attempting to set match status to fail for this record:\n"
		    				+children[j]+"\n"+sqle, sqle);
			}
		}
	    }
	}
    }

    /** set the children of a record to be REJECT, recursively.
     */
    private void setChildrenReject(Record rct) {
	String[] childTables = rct.getLogicalChildTables();
	for(int i=0; i < childTables.length; i++) {
	    Record[] children = rct.getLogicalChildRecords(childTables[i]);
	    for(int j=0; j < children.length; j++) {
			children[j].setMatch(-1,"REJECT","REJECT",null);
			setChildrenReject(children[j]);
	    }
	}
    }

    /**
     * Only configures the engine; the caller still has to start the thread. A negative matchKey
     * makes run() set the record NEW.
     */
    public void matchChildRecords(long HA_ID, long matchKey, ImportMatcher matcherObject) {
	_keys = new long[] {HA_ID};
	_matchKey = matchKey;
	_childOnlyMatcher = matcherObject;
	_matchMode = MATCH_MODE_REMATCH_CHILDREN;
    }

    /**
     * Leaves _matchKey unchanged, since it is not read in MATCH_MODE_REMATCH_CURRENT.
     */
    public void matchSubtree(long haID, ImportMatcher matcherObject) {
	_keys = new long[] {haID};
	_childOnlyMatcher = matcherObject;
	_matchMode = MATCH_MODE_REMATCH_CURRENT;
	
    }

    /**
     * Only ELEMENT_GLOBAL records get a matcher here. start() runs the matching on a new thread.
     */
    void test(String[] args) throws Exception {
	long[] keys = new long[args.length];
	for(int i=0; i < keys.length; i++) {
	    keys[i] = Long.parseLong(args[i]);
	}
	setMatchKeys(keys);
	setDbSchemaCache(DbSchemaCache.getInstance());
	HashMap map = new HashMap();
	map.put("ELEMENT_GLOBAL", new ElementGlobalMatcher());
	setMatcherMap(map);
	start();
    }

    /**
     * @param className the name of the class that is supposed
     * to implement the ImportMatcher interface.
     *
     * @return the created matcher.
     */
    private ImportMatcher instantiateMatcher(String className) throws Exception {
	Class matcherClass = Class.forName(className);
	return (ImportMatcher)matcherClass.newInstance();
    }

    /**
     * Handle the case where no matcher has been explicitly assigned.  Use
     * a default matcher associated with the type of Record involved.
     *
     * @param haRec the record whose type and table are used to choose
     * the matcher.
     */
    private ImportMatcher getDefaultMatcher(Record haRec) {
	// Supporting records share _defaultMatcher. Others get a new instance of the class named by
	// the default match rule for their typeKey and table.
	ImportMatcher matcher = null;
	String recType = (String)haRec.getRecInfo("REC_TYPE");

	//for now, lump together all supporting record types and use a special
	//default matcher
	if ( "Supporting".equals(recType) ) {
	    matcher = _defaultMatcher;
	}
	else
	{
	    //assume local variable
	    int typeKey = 10;
	    // Domain records use typeKey 9; all other types use 10.
	    if ( "Domain".equals(recType) ) {
		typeKey = 9;
	    }
	    String tableName = haRec.getTableName();
	    MatchRuleCache matchRuleCache;
	    try
	    {
		matchRuleCache = MatchRuleCache.getInstance();
	    }
	    catch(Exception e)
	    {
		throw new RuntimeException("Failed to retrieve MatchRuleCache instance.\nThe system reported "+e, e);
	    }
	    MatchRule matchRule = matchRuleCache.getDefaultMatchRule(typeKey, tableName);

	    try
	    {
		// A null matchRule shows up here as a NullPointerException, which the catch turns into the
		// "match rule not found" message.
		matcher = instantiateMatcher(matchRule.getClassName());
	    }
	    catch(Exception e)
	    {
		String msg = "Failed to create default matcher for table "+tableName+", record type "+recType;
		if ( matchRule == null )
		{
		    msg += ", match rule not found!";
		}
		else if ( matchRule.getClassName() == null )
		{
		    msg += ", matcher class name not found!";
		}
		else
		{
		    msg += ", matcher class " + matchRule.getClassName();
		}
		throw new RuntimeException(msg+"\nThe system reported "+e, e);
	    }
	}

	if (matcher != null) matcher.setMatchEngine(this);
	return matcher;
    }

    /**
     * Automatically matches the parent of a record being matched, using the
     * default matcher when the parent is a supporting record.
     *
     * @throws RejectedParentException if the parent record was rejected and committed.
     * @throws UnmatchedParentException if the parent record is not matched, or is
     * New but rejected.
     */
    public MatchResult autoMatch(Record currRec, Record parRec) throws UnmatchedParentException, RejectedParentException {
	// Order matters. A committed reject fails at once, then a Supporting parent is matched on
	// demand, and only after that is isOkForMatch checked, so a parent matched just now can pass.
	MatchResult result = new MatchResult(parRec);

	if (parRec.isCommittedReject())
	{
		throw new RejectedParentException("A parent "+parRec.getTableName()+" record was rejected and committed.");
	}

	// don't want to rematch top-level data records
	if ( "Supporting".equals(parRec.getRecInfo("REC_TYPE")) )
	{
		if (parRec.getTableName().equals("SHAPE"))
	{
	String matchStatus = parRec.getMatchStatus();
	long PK = parRec.getPrimaryKeyValue();
Debug.println("DEBUG: automatching a SHAPE record.  HA_ID="+parRec.getID()+", PK="+PK+", match status="+matchStatus);
	}
	    // Parents already rejected or committed are left untouched.
	    if ( !parRec.getMatchStatus().equals("REJECT") && !parRec.getImportStatus().equals("REJECT") &&
 ! parRec.isCommitted() ) {
		matchRecord(result, getDefaultMatcher(parRec), ImportMatchEngine.MATCH_MODE_NORMAL);
	    }
	    }

	if ( parRec.isOkForMatch() == false )
	{
	    throw new UnmatchedParentException("Parent record is not matched; or it is New, but rejected (will not be inserted). Current record: "+
					       currRec.getTableName()+", id="+currRec.getPrimaryKeyValue()+"; Parent: "+parRec.getTableName()+", id="+parRec.getPrimaryKeyValue()+", match_status = "+parRec.getMatchStatus()+", accept/reject = "+parRec.getImportStatus());
	}

	return result;
    }

    //for testing purposes
    public static void main(String[] args) throws Exception {
	new ImportMatchEngine().test(args);
    }
}
