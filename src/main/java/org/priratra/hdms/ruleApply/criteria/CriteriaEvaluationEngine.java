/*
 * Decides whether an import rule applies to a holding-area record by running a WebMacro criteria
 * script against it. A criteria file is XML; validate parses the text of its CriteriaText element
 * into a template. check then loads the record, filters it by rule type, puts the project, record,
 * matching target record and names into a context, and evaluates the template, which must set
 * $ApplyRule to a Boolean. The engine is a lazily built singleton that logs in through DbConnector
 * when first created and holds one WM instance until shutdown. CriteriaValidationException carries
 * a parse error's row and column for placing the caret in an editor.
 */
package org.priratra.hdms.ruleApply.criteria;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;

import org.priratra.hdms.holdingarea.Project;
import org.priratra.hdms.holdingarea.ProjectProvider;
import org.priratra.hdms.holdingarea.Record;
import org.priratra.hdms.holdingarea.TargetRecord;
import org.priratra.hdms.security.LoginDialog;
import org.priratra.hdms.util.Test;
import org.priratra.hdms.util.db.DbConnector;
import org.priratra.hdms.util.db.DbSchemaCache;
import org.priratra.util.JdomUtils;
import org.priratra.util.LogUtil;
import org.webmacro.Context;
import org.webmacro.InitException;
import org.webmacro.Log;
import org.webmacro.ResourceException;
import org.webmacro.RethrowableException;
import org.webmacro.Template;
import org.webmacro.TemplateException;
import org.webmacro.WM;
import org.webmacro.engine.StringTemplate;
import org.webmacro.parser.ParseException;
import org.webmacro.parser.Token;

public class CriteriaEvaluationEngine {
    /**
     * Logs under the import tool's logger name, not this class's, so its messages appear with that
     * tool's output.
     */
    private static Logger _log = LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool");

    public static final int INSERT_RULE_TYPE = 1;
    public static final int UPDATE_RULE_TYPE = 2;
    public static final int MARKSWEEP_RULE_TYPE = 3;
    public static final int DELETE_RULE_TYPE = 4;
    /**
     * Exposed to scripts as $DateFmt and formats dates as year-month-day.
     */
    private static final SimpleDateFormat DATE_FMT = new SimpleDateFormat("yyyy-MM-dd");
    private static CriteriaEvaluationEngine _singleton = null;
    /**
     * Maps the constant names, as written in a template's RuleType parameter, to the int codes
     * above; testCrit rejects any name not found here.
     */
    public static final HashMap RULE_TYPES = new HashMap(7);

    public static final int RECORD_LEVEL_RULE = 1;
    public static final int FIELD_LEVEL_RULE = 2;
    public static final int CHILDGROUP_LEVEL_RULE = 3;
    /**
     * Same name-to-code lookup for the RuleLevel template parameter.
     */
    public static final HashMap RULE_LEVELS = new HashMap(7);

    static {
        RULE_TYPES.put("INSERT_RULE_TYPE", new Integer(1));
        RULE_TYPES.put("UPDATE_RULE_TYPE", new Integer(2));
        RULE_TYPES.put("MARKSWEEP_RULE_TYPE", new Integer(3));
        RULE_TYPES.put("DELETE_RULE_TYPE", new Integer(4));

        RULE_LEVELS.put("RECORD_LEVEL_RULE", new Integer(1));
        RULE_LEVELS.put("FIELD_LEVEL_RULE", new Integer(2));
        RULE_LEVELS.put("CHILDGROUP_LEVEL_RULE", new Integer(3));
    }

    //=============PRIVATE FIELDS=======================
    private WM _wm;
    private DbSchemaCache _dbsc;
    private ProjectProvider _projectProvider;

    //============CONSTRUCTORS==========================
    /**
     * Private CTOR
     */
    private CriteriaEvaluationEngine() throws InitException {
        // The login dialog is shown only when no connection exists yet. Any failure becomes a
        // RuntimeException, so getInstance throws and leaves _singleton null for a later retry.
        try {
            if( DbConnector.getInstance() == null )
                LoginDialog.login(null,"Use Rule Config");
            DbConnector.getInstance();
        } catch(Exception ex) {
            throw new RuntimeException("Error logging in.\n" + ex,ex);
        }

        _dbsc = DbSchemaCache.getInstance();
        _wm = new WM(  );
        // The schema cache is fetched first because the project provider is built from it.
        _projectProvider = ProjectProvider.getInstance(_dbsc);
    }

    /**
     * returns the singleton CriteriaEvaluationEngine
     * @return singleton CriteriaEvaluationEngine.
     */
    public static synchronized CriteriaEvaluationEngine getInstance() throws Exception {
        // Being synchronized, concurrent first callers still construct only one engine.
        if( _singleton == null)
            _singleton = new CriteriaEvaluationEngine();

        return _singleton;
    }

    /**
     * _singleton is left set, so call this only once the engine is no longer needed.
     */
    public void shutdown() {
        if( _wm != null )
            _wm.destroy();
    }

    //======PUBLIC METHODS=============================

    public void testCrit(String critFileName) throws
        ResourceException, TemplateException, IOException {
        // The name is resolved through WM as a template resource, while check(String, ...) below
        // opens the same name as an XML file and reads its CriteriaText.
        Template template = _wm.getTemplate( critFileName );

        // read the parameters defined in the template
        String targetTableName = (String) template.getParam( "LogicalRecordType" );
        // The TableName parameter is what gets passed to check as the target table name.
        String chidGroup = (String) template.getParam( "TableName" );
        String typeName = (String) template.getParam( "RuleType" );
        Integer typeId = (Integer) RULE_TYPES.get(typeName);
        if( typeId == null )
            throw new IllegalArgumentException("Unrecognized rule type: " + typeName);
        String levelName = (String) template.getParam( "RuleLevel" );
        Integer levelId = (Integer) RULE_LEVELS.get(levelName);
        if( levelId == null )
            throw new IllegalArgumentException("Unrecognized rule level: " + levelName);
        String colName = (String) template.getParam( "ColumnName" );
        // Each element must be a Long. The cast in the loop sits outside the try, so an element of
        // another type ends the whole run.
        Object [] testIds = (Object []) template.getParam( "TestIDs" );
        Integer projId = (Integer) template.getParam( "ProjectID" );
        if( projId == null )
            throw new IllegalArgumentException("No ProjectID parameter was set.");

        if( testIds != null ) {
            for( int i=0; i<testIds.length; i++ ) {
                long recId = ((Long)testIds[i]).longValue();
                System.out.print("Testing IMPORT_DETAIL record " + recId);
                // A failure on one record is logged and the loop goes on to the next ID.
                try {
                    boolean pass = check( critFileName, projId.intValue(), recId, levelId.intValue(),
                                          typeId.intValue(), chidGroup, colName );
                    Test.println(", applies=" + pass);
                } catch (Exception e) {
                    _log.log(Level.SEVERE, e.getMessage() + " exception caught in CriteriaEvaluationEngine.testCrit(templateName)",e);
                }
            }
        } else {
            Test.println("No TestIDs parameter was set!");
        }
    }

    //======PUBLIC INSTANCE METHODS====================
    public boolean check(Template critTemplate, int projectId, long rLogId, int levelId,
                         int typeID, String targetTableName, String columnName)
        throws Exception {
        // A null template means there is no criteria, which is treated as not applying.
        if( critTemplate == null )
            return false;

        Context context = _wm.getContext();
        Project project = _projectProvider.getProject(projectId);
        // The record is read through the project's cache; clearRecCache drops that cache.
        Record hrec = project.getRecord(rLogId, true /*use cache*/);
        String matchStatus = hrec.getMatchStatus();
        // Update rules skip records without a match, and insert rules skip any status but NEW.
        // Mark-sweep and delete rules reach the template with no such filter. For example, an
        // insert rule on a record whose status is not NEW returns false without evaluating.
        if(  typeID == UPDATE_RULE_TYPE ) {
            // a "update" rule is for a record that has a match.
            if( !hrec.hasMatch() ) {
                return false;
            }
        } else if( typeID == INSERT_RULE_TYPE ) {
            // "Insert" rule is for NEW record
            if( !"NEW".equals(matchStatus) ) {
                return false;
            }
        }

        // Put into the context as $TargetRec as returned, with no null check.
        TargetRecord masterRec = hrec.getMatchingRecord();

        Boolean appliesTo= null;
        // The same "context" log serves scripts as $Log and records evaluation errors below.
        Log log = _wm.getLog("context");
        context.put("Log", log);
        context.put( "Project", project );
        context.put( "ProjectID", new Integer( projectId ) );
        context.put( "HARec", hrec );
        context.put( "TargetRec", masterRec );
        context.put( "ColumnName", columnName );
        context.put( "TableName", targetTableName );
        context.put("DateFmt",DATE_FMT);

        try {
            critTemplate.evaluate( context );
            Object oAffected = context.get( "ApplyRule" );
            // A script that never sets $ApplyRule gives null here and is reported by this same
            // message.
            if( !(oAffected instanceof Boolean) )
                throw new IllegalStateException(
                    "An invalid value was set for $ApplyRule. Must be true or false, was " + oAffected );
            appliesTo = (Boolean) oAffected;
        } catch( Exception e ) {
            log.error( "Error evaluating criteria: " + critTemplate, e );
            throw e;
        }

        // The context goes back for reuse only after a successful evaluation.
        context.recycle();

        if( appliesTo == null )
            throw new IllegalStateException("The template failed to define a $ApplyRule (true/false) variable.");
        return appliesTo.booleanValue();
    }

    /**
     * Since check reads records through the project cache, call this after records change so later
     * checks load them again.
     */
    public void clearRecCache(int projId) {
        Project project = _projectProvider.getProject(projId);
        project.clearRecCache();
    }
    /**
     * checks if the criteria in the file critFilePath applies
     * to the record <code>recId</code> of the given project.
     */
    public boolean check(String critFilePath, int projectId, long recId,
                         int levelId, int typeID,
                         String targetTableName, String columnName)
        throws Exception {
        // A null path is treated like a null template: the rule does not apply.
        if( critFilePath == null )
            return false;
        Template template = null;
        try {
            // Load errors are logged and rethrown. The file is XML (ImportCriteria): parse its text.
            template = validate( JdomUtils.openDocument( critFilePath ).getRootElement().getChildTextTrim( "CriteriaText" ) );
        } catch( Exception e ) {
            _wm.getLog("context").error( "Error evaluating criteria file " + critFilePath, e );
            throw e;
        }

        // Delegates to the template overload, which does the rule-type filtering and evaluation.
        return check( template, projectId, recId, levelId, typeID, targetTableName, columnName);

    }

    /**
     * parses the criteria script provided and returns it as a template.
     * If a script error occurs a <code>CriteriaValidationException</code>
     * is thrown with details about the error.
     *
     * @param criteria
     * @return the parsed template
     * @throws CriteriaValidationException
     */
    public Template validate(String criteria)
        throws CriteriaValidationException {
        // Parsing happens here rather than at evaluate, so script syntax errors surface at
        // validation with their position.
        StringTemplate sTemplate = new StringTemplate(_wm.getBroker(), criteria);
        Template template = null;
        try {
            template = sTemplate;
            sTemplate.parse();
        } catch( Exception e ) {
            // Wrapping the error lets the exception pull a row and column out of a
            // TemplateException cause.
            throw new CriteriaValidationException(this, e);
        }

        return template;
    }

    public static void main(String [] args) throws Exception {
        // Opening the named connection first means the engine constructor finds a connection and
        // does not show the login dialog.
        DbConnector.getInstance("b4dxcentral");
        CriteriaEvaluationEngine enginge = null;
        // With no argument, a default criteria file name is tested.
        String critFile = (args.length == 0) ? "TestRuleCriteria.wmt" : args[0];
        try {
            enginge = getInstance();

            enginge.testCrit( critFile );
        } catch( Exception e ) {
            e.printStackTrace( System.err );
        } finally {
            // shutdown runs even when testCrit throws, but is skipped if getInstance failed.
            if( enginge != null )
                enginge.shutdown();
        }

    }

    //==========INNER CLASSES=========================
    public static class CriteriaValidationException extends Exception {

        /**
         * A row and column of -1 mean the position is unknown; positionCaret then only gives
         * focus.
         */
        private int _row;
        private int _col;
        /**
         * When null, getMessage falls back to the cause's message.
         */
        private String _msg;
        private final CriteriaEvaluationEngine engine;

        public CriteriaValidationException(CriteriaEvaluationEngine engine, Exception cause) {
            super(cause);
            this.engine = engine;
            _row = -1;
            _col = -1;
            _msg = null;
            Throwable e = cause;
            // Only TemplateException causes are searched for a parse position; any other cause
            // keeps the defaults.
            if( e instanceof TemplateException )
                init( (TemplateException) e);
        }

        public int getRow() {
            return _row;
        }

        public int getColumn() {
            return _col;
        }

        /**
         * Gives the parser's own message when one was found, rather than the wrapped cause's text.
         */
        public String getMessage() {
            if( _msg != null )
                return _msg;
            else
                return super.getMessage();
        }

        // walks the cause chain to the first parse error and records its message and position
        private void init(TemplateException te) {
            // The walk follows causes only while each is a RethrowableException and stops at the
            // first ParseException. A cause of any other type ends it with the defaults kept.
            Throwable t = te.getCause();
            while( (Object) t instanceof RethrowableException ) {
                RethrowableException re = (RethrowableException) (Object) t;
                t = re.getCause();
                if( (Object) re instanceof ParseException ) {
                    ParseException pe = (ParseException) (Object) re;
                    _msg = pe.getMessage();
                    Token tk = pe.currentToken;
                    if( tk != null ) {
                        if( tk.beginLine > 0 ) {
                            _row = tk.beginLine;
                            if( tk.beginColumn > 0 )
                                _col = tk.beginColumn;
                        }
                    }
                    break;
                }
            }
        }

        public void positionCaret(JTextArea textArea) {
            if( _row > 0 ) {
                try {
                    // _row is 1-based and getLineStartOffset is 0-based. For example, row 3 and
                    // column 5 give the start of line index 2 plus 4.
                    int offset = textArea.getLineStartOffset(_row-1) + (_col > 0 ? _col - 1 : 0);
                    textArea.setCaretPosition(offset);
                } catch( BadLocationException e ) {
                    // A row beyond the text's last line lands here: the caret stays where it was
                    // and the error is logged with the outer class's logger.
                    _log.log(Level.WARNING, e.getMessage() + " exception caught in CriteriaEvaluationEngine.positionCaret(textArea)",e);
                }
            }
            // Focus is given even when no position is known.
            textArea.requestFocus();
        }
    }

}
