/*
 * Loads an import_detail record whose matching is final, builds a tree of its child records that
 * are not rejected, applies import rules to the whole tree and writes the results back. The
 * constructor rejects records that are not ready. Unless the record is committed or
 * match-rejected, it checks for target changes and then loads the children recursively through
 * explore. process picks a delete, insert or update rule set and lets RuleEvaluator choose one
 * rule. furtherProcess then applies field rules, walks the children through the processor's child
 * processors, and saves the result with saveRuleApplyResult. The static ruleEngine is read by the
 * constructor, stopProcess and saveRuleApplyResult, so it has to be set before records are built.
 */
package org.priratra.hdms.ruleApply;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.priratra.hdms.commons.RecordBase;
import org.priratra.hdms.commons.SqlUtil;
import org.priratra.hdms.constants.StatusSum;
import org.priratra.hdms.holdingarea.ProjectProvider;
import org.priratra.hdms.util.UserNames;
import org.priratra.hdms.util.db.DbSchemaCache;
import org.priratra.hdms.util.db.DbUtils;

public class HaRecord extends RecordBase {

    /**
     * Response text copied from the chosen rule in setImportRule; cleared when there is no rule or
     * the rule is missing.
     */
    private String _response;
    /**
     * Maps a child's table name to an ArrayList of child HaRecords. explore fills it, so it stays
     * empty for deleted or final-status records.
     */
    protected HashMap _childRecordMap = new HashMap();
    /**
     * Set only by the three-argument constructor. setImportRule uses it to reject a root record
     * but accept a child when no rule applies.
     */
    private HaRecord _parent;

    // combined status of this record, written to REC_STATUS
    private int _statusSum;


    /**
     * Shared by every HaRecord; it decides on target-change tolerance and rule reapplication, and
     * supplies the rule file name used in the import note.
     */
    static RuleEngine ruleEngine;

    /**
     * Selects the direct child ids of one record. Children the matcher rejected are left out, so
     * they are never loaded, processed or rejected again here.
     */
    public static final String SELECT_NO_REJECT_CHILDREN =
            "SELECT IMPORT_DETAIL_ID FROM import_detail WHERE"
            + " IMPORT_DETAIL_PARENT_ID = ? AND MATCH_STATUS <> 'REJECT'";

    /**
     * Besides rejecting the row, clears rules_applied_date, so a child rejected through its parent
     * does not look as if rules were applied to it.
     */
    private static final String REJECT_RECORD =
            "UPDATE IMPORT_DETAIL SET import_status = 'REJECT', "
            + "rules_applied_date = NULL, REC_STATUS = 'REJECT', "
            + "IMPORT_NOTE = 'Parent is rejected' WHERE IMPORT_DETAIL_ID = ?";

    /**
     * Parameters in order: user, import status, note, status-sum text, record id.
     * saveRuleApplyResult binds them in that order.
     */
    public static final String UPDATE_IMPORT_STATUS_SQL =
            "UPDATE import_detail SET " +
                "REC_LAST_MOD_DATE = SYSDATE, " +
                "REC_LAST_MOD_USER = ?, " +
                "RULES_APPLIED_DATE = SYSDATE, " +
                "IMPORT_STATUS = ?, " +
                "IMPORT_NOTE = ?, " +
                "COMMIT_NOTE = NULL, " +
                "REC_STATUS = ? WHERE " +
                "IMPORT_DETAIL_ID = ?";


    /**
     * Matching readiness is checked first. Then, for non-final records only, a target change after
     * matching aborts unless the engine tolerates it, and explore runs after that check passes.
     */
    public HaRecord(long id, Connection con) throws Exception {
        super(id, con);
        if (!super.isMatchFinal()) {
            throw new NotReadyException(_id, _tableName);
        }

        if (!isFinalStatus()) {
            if (_targetChanged && !ruleEngine.isIgnoreDbDataChange(this, con)) {
                throw new RuleApplyException(_id, "Matched record modified after matching");
            }
            // Each child is built with this same constructor, so the whole subtree loads here. A
            // child that is not ready or was modified throws, and that exception aborts the
            // parent's construction.
            explore(con);
        }
    }


    public HaRecord(long id, Connection con, HaRecord parent) throws Exception {
        this(id, con);
        // Assigned only after this(id, con) returns, so _parent is still null while the child
        // explores its own children; it is first read later, in setImportRule.
        _parent = parent;
    }


    /**
     * Runs one query per record and recurses through the child constructor. Every failure is
     * printed to stderr and rethrown unchanged.
     */
    private void explore(Connection con) throws Exception {
        // don't explore deleted record
        if (super.isDeletedRec()) {
            return;
        }

        PreparedStatement pstmt = null;
        ResultSet rset = null;

        // Replaced with a fresh map so a repeated explore cannot append duplicate children.
        _childRecordMap = new HashMap();

        try {
            pstmt = con.prepareStatement(
                    SELECT_NO_REJECT_CHILDREN);
            pstmt.clearParameters();
            pstmt.setLong(1, _id);
            rset = pstmt.executeQuery();

            while (rset.next()) {
                HaRecord child = new HaRecord(rset.getLong(1), con, this);
                // Children are grouped by getName(), and processChildren later looks them up by
                // the child processor's table name.
                String tableName = child.getName();

                ArrayList childList =
                        (ArrayList) _childRecordMap.get(tableName);

                if (childList == null) {
                    childList = new ArrayList();
                    _childRecordMap.put(tableName, childList);
                }
                childList.add(child);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace(System.err);
            throw ex;
        }
        finally {
            DbUtils.close(pstmt, rset);
        }
    }


    /**
     * True when the record is committed or match-rejected, or when rules were already applied and
     * the engine declines to apply them again. The engine is asked only for records that already
     * have rule results.
     */
    boolean stopProcess() {
        if (isFinalStatus()) {
            return true;
        }
        if (hasRuleApplied() && !ruleEngine.canReapplyRule(_id)) {
            return true;
        }
        return false;
    }


    protected void process(RecordProcessor recProcesser,
                           Connection con) throws RuleApplyException {

        if (stopProcess()) {
            return;
        }

        try {
            RecordRule recordRule = recProcesser.getRecordRule();
            ImportRule importRule = null;

            ImportRule[] importRules;
            // 4: delete, 1: insert, 2: update
            int ruleType = 4;

            if (isDeletedRec()) {
                // A record that was both added and deleted returns before setImportRule and
                // furtherProcess, so nothing is saved for it.
                if (isNew()) {
                    // if a record is both added and deleted,
                    // don't apply the delete rule.
                    return;
                }
                else {
                    importRules = recordRule.getDeleteRules();
                }
            }
            else if (isNew()) {
                importRules = recordRule.getInsertRules();
                ruleType = 1;
            }
            else {
                importRules = recordRule.getUpdateRules();
                ruleType = 2;
            }

            // A null or empty rule array leaves importRule null; setImportRule then rejects a root
            // record but accepts a child.
            if (importRules != null && importRules.length >= 1) {
                importRule = RuleEvaluator.getRecordRule(
                        importRules, this, ruleType);

            }

            this.setImportRule(importRule);
        }
        catch (Exception ex) {
            // Failures while choosing the rule are re-raised with this record's id. furtherProcess
            // sits outside the try, so its own exceptions pass through untouched.
            throw new RuleApplyException(_id, ex.getMessage());
        }

        furtherProcess(recProcesser, con);
    }


    /**
     * After setup importRule, execute here to process flag, labels, parents,
     * record, child and fields
     * @param recProcesser RecordProcessor
     * @param con Connection
     * @throws RuleApplyException
     */
    void furtherProcess(RecordProcessor recProcesser,
                        Connection con) throws RuleApplyException {
        // isStopProcess comes from RecordBase and is distinct from stopProcess above. When it is
        // set, a non-deleted record rejects its fields and all descendants but keeps its own row,
        // and only its result is saved.
        try {
            if (isStopProcess()) {
                if (!isDeletedRec()) {
                    rejectAll(con, false);

                }
                saveRuleApplyResult(con);
            }
            else {
                // recursively process children and fields
                RecordRule recordRule = recProcesser.getRecordRule();
                processField(recordRule, con);
                processChildren(recProcesser, con);

                saveRuleApplyResult(con);
            }
        }
        catch (RuleApplyException ex) {
            // Each tree level wraps a child's RuleApplyException with its own id as cause, so a
            // deep failure nests one exception per ancestor.
            throw new RuleApplyException(_id, "Apply rule failed in child", ex);
        }
        catch (Exception ex) {
            throw new RuleApplyException(_id, ex.getMessage());
        }
    }


    /**
     * Rejects all fields first and then, if asked, this record's row. Children are always called
     * with true, so every descendant loaded by explore gets REJECT status and the "Parent is
     * rejected" note.
     */
    void rejectAll(Connection con, boolean setRejectStatus) throws SQLException {
        // REJECT all fields
        SqlUtil.rejectAllFields(con, _id);

        if (setRejectStatus) {
            // REJECT this record
            PreparedStatement pstmt = null;
            try {
                pstmt = con.prepareStatement(REJECT_RECORD);
                pstmt.clearParameters();
                pstmt.setLong(1, _id);
                pstmt.executeUpdate();
            }
            finally {
                DbUtils.close(pstmt);
            }
        }

        // REJECT children
        if (_childRecordMap != null) {
            Iterator iter = _childRecordMap.values().iterator();

            while (iter.hasNext()) {
                ArrayList list = (ArrayList) (iter.next());

                for (Iterator iter2 = list.iterator(); iter2.hasNext(); /**/) {
                    HaRecord child = (HaRecord) (iter2.next());

                    child.rejectAll(con, true);
                }
            }
        }
    }


    /**
     * For each field, shape-id exemptions come first, then equal values, then the rule lookup. A
     * NoFieldRuleException marks only that field as missing and the loop continues.
     */
    protected void processField(RecordRule recordRule,
                                Connection con) throws Exception {
        Iterator iter = _fieldsMap.values().iterator();
        HaField field = null;
        FieldRule fldRule = null;
        // 1: insert, 2: update
        int ruleType = 1;
        try {
            while (iter.hasNext()) {
                field = (HaField) (iter.next());

                // these shape id fields never get a field rule
                if (("EO".equalsIgnoreCase(_tableName) &&
                     "PRINCIPAL_EO_SHAPE_ID".equalsIgnoreCase(field.getName()))
                    || ("EO_SOURCE_FEATURE".equalsIgnoreCase(_tableName) &&
                        ("EO_SHAPE_ID".equalsIgnoreCase(field.getName())
                         || "SOURCE_FEATURE_SHAPE_ID".equalsIgnoreCase(field.
                        getName())))) {
                    field.setFieldRule(null, con);
                    continue;
                }

                // Fields whose incoming and target values are equal get the equal action and skip
                // rule evaluation.
                if (field.isEqual()) {
                    field.setFieldEqualAction(con);
                    continue;
                }

                FieldRule[] fieldRules = null;
                try {
                    if (this.isNew()) {
                        fieldRules = recordRule.getFieldInsertRules(field.
                                getName());
                    }
                    else {
                        fieldRules = recordRule.getFieldUpdateRules(field.
                                getName());
                        ruleType = 2;
                    }
                }
                catch (NoFieldRuleException ex) {
                    field.setFieldRuleMissing(con);
                    continue;
                }

                // A null array means the lookup found no field rules, which is distinct from the
                // missing case caught above.
                if (fieldRules == null) {
                    field.setFieldRule(null, con);
                }
                else {
                    fldRule = RuleEvaluator.getFieldRule(fieldRules,
                            this, field.getName(), ruleType);
                    field.setFieldRule(fldRule, con);
                }
            }
        }
        catch (Exception ex) {
            // Any failure stops the remaining fields and names the field being processed in the
            // message.
            throw new Exception("Error in apply rule to field " +
                                "\"" + field.getName() + "\"" +
                                ex.getMessage());
        }
    }


    /**
     * Each child of the table is marked missing-rule, which always rejects it, and saved at once
     * without furtherProcess, so its fields and grandchildren are left as they are. Unmatched
     * targets for the table are then marked with false.
     */
    private void processChildWithRuleMissing(String tableName,
                                             Connection con) throws Exception {
        ArrayList childList = (ArrayList) _childRecordMap.get(tableName);
        if (childList != null) {
            for (Iterator it = childList.iterator(); it.hasNext(); /* */) {
                HaRecord child = (HaRecord) it.next();
                try {
                    child.setRuleMissing();
                    child.saveRuleApplyResult(con);
                }
                catch (Exception ex) {
                    throw new RuleApplyException(child.getId(), ex.getMessage());
                }
            }
        }
        setUnMatchedStatus(tableName, false, con);
    }


    /**
     * Iterates the parent processor's child processors, one per configured child table, whether or
     * not this record has children of that table. The missing-rule, advanced and update branches
     * update unmatched-target status even when no children exist; the new-record branch does not.
     */
    protected void processChildren(RecordProcessor parent,
                                   Connection con) throws Exception {
        Iterator iter = parent._childProcessorMap.values().iterator();
        while (iter.hasNext()) {
            ChildProcessor childProcessor = (ChildProcessor) (iter.next());
            String tableName = childProcessor.getTableName();

            if (childProcessor._recordRule == null) { // rule missing
                processChildWithRuleMissing(tableName, con);
                continue;
            }
            if (childProcessor.getChildRecordRule().hasAdvancedRule()) {
                processAdChildren(childProcessor, con);
                continue;
            }
            else if (this.isNew()) { // process new branch
                processNewChildren(childProcessor, con);
                continue;
            }
            else { //process update branch
                processUpdateChildren(childProcessor, con);
                continue;
            }

        } // end of while
    }


    /**
     * An accepting sweep rule marks unmatched targets with true; a rejecting one, none chosen, or
     * no sweep rules give false. Each child then runs the full process, so it picks its own
     * delete, insert or update rule.
     */
    private void processAdChildren(ChildProcessor childProcessor,
                                   Connection con) throws Exception {
        ImportRule sweepRule = null;
        ImportRule[] sweepRules = childProcessor.getChildRecordRule().
                                  getSweepRules();
        if (sweepRules != null) {
            sweepRule = RuleEvaluator.getMarkSweepRule(sweepRules, this,
                    childProcessor.getTableName());
            if (sweepRule != null && sweepRule.isAccept()) {
                setUnMatchedStatus(childProcessor.getTableName(), true, con);
            }
            else {
                setUnMatchedStatus(childProcessor.getTableName(), false, con);
            }

        }
        else {
            setUnMatchedStatus(childProcessor.getTableName(), false, con);
        }

        ArrayList childList =
                (ArrayList) _childRecordMap.
                            get(childProcessor.getTableName());
        if (childList != null) {
            for (Iterator it = childList.iterator(); it.hasNext(); /**/) {
                HaRecord child = (HaRecord) (it.next());
                child.process(childProcessor, con);
            }
        }
    }


    /**
     * One group insert rule (type 1) is chosen for the whole table and set on every child that is
     * not stopped. These children skip process's per-record rule selection.
     */
    private void processNewChildren(ChildProcessor childProcessor,
                                    Connection con) throws Exception {
        String tableName = childProcessor.getTableName();
        ImportRule importRule =
                RuleEvaluator.getChildGroupRule(
                        childProcessor.getChildRecordRule().getGroupInsertRules(),
                        this, tableName, 1);
        ArrayList childList =
                (ArrayList) _childRecordMap.
                            get(tableName);

        if (childList != null) {
            for (Iterator it = childList.iterator(); it.hasNext(); /**/) {
                HaRecord child = (HaRecord) (it.next());

                if (child.stopProcess()) {
                    continue;
                }

                child.setImportRule(importRule);
                child.furtherProcess(childProcessor, con);
            }
        }
    }


    /**
     * Chooses one group update rule for the table, decides whether incoming children pass against
     * unmatched targets, and applies that rule to each child.
     */
    private void processUpdateChildren(ChildProcessor childProcessor,
                                       Connection con) throws Exception {
        String tableName = childProcessor.getTableName();
        // The cast needs getChildGroupRule to return a FieldRule or null for group update rules.
        FieldRule importRule =
                (FieldRule) (RuleEvaluator.getChildGroupRule(
                        childProcessor.getChildRecordRule().getGroupUpdateRules(),
                        this, tableName, 2));

        // set when the rule rejects and the target has no rows for this table
        boolean targetNull = false;
        boolean childRulePasses = false;

        // No rule means the children pass.
        if (importRule == null) {
            childRulePasses = true;
        }
        else if (importRule.isAccept()) {
            childRulePasses = true;
            // An accepting rule still fails when this record has no children of the table and the
            // rule does not accept an incoming null; for example, accept with acceptIncomingNull
            // false and no list gives false.
            if (_childRecordMap.get(tableName) == null
                    && !importRule.acceptIncomingNull()) {
                childRulePasses = false;
            }
        }
        else {
            childRulePasses = false;
            // A rejecting rule passes only when no unmatched target row exists for this table and
            // parent and the rule accepts incoming data in that case.
            if (isTargetNull(_id,
                             tableName,
                             "SELECT PK_ID FROM IMPORT_UNMATCHED_TARGET"
                             + " WHERE TABLE_NAME = ? AND PARENT_IMPORT_DETAIL_ID = ?",
                             con)) {
                targetNull = true;
                if (importRule.acceptIncomingWhenTargetNull()) {
                    childRulePasses = true;
                }
            }
        }
        setUnMatchedStatus(tableName, childRulePasses, con);

        ArrayList childList =
                (ArrayList) _childRecordMap.
                            get(childProcessor.getTableName());
        if (childList != null) {
            for (Iterator it = childList.iterator(); it.hasNext(); /**/) {
                HaRecord child = (HaRecord) (it.next());

                if (child.stopProcess()) {
                    continue;
                }
                child.setImportRule(importRule);

                // targetNull is set only in the branch where importRule is not null. Here accept
                // and flag from the target-null settings override the values setImportRule just
                // applied.
                if (targetNull) {
                    child.setAccept(importRule.acceptIncomingWhenTargetNull());
                    child.setflag(importRule.confirmTargetNull());
                }
                child.furtherProcess(childProcessor, con);
            }

        }

    }


    /**
     * @return true if the query returns no row
     */
    private boolean isTargetNull(long idImportDetail,
                                 String tableName,
                                 String sql,
                                 Connection con) throws
            Exception {
        PreparedStatement pstmt = null;
        ResultSet rset = null;
        try {
            pstmt = con.prepareStatement(sql);
            pstmt.setString(1, tableName);
            pstmt.setLong(2, idImportDetail);
            rset = pstmt.executeQuery();
            if (rset.next()) {
                return false;
            }
            else {
                return true;
            }
        }
        finally {
            DbUtils.close(pstmt, rset);
        }

    }


    /**
     * Wraps failures with the table name and keeps the original exception as cause.
     */
    private void setUnMatchedStatus(String tableName,
                                    boolean targetNull,
                                    Connection con) throws Exception {
        try {
            UnMatchedTarget.setUnMatchedStatus(this, tableName, targetNull, con);
        }
        catch (Exception ex) {
            throw new Exception("Error in setting unmatched target status for table " +
                                "\"" + tableName + "\"" +
                                ex.getMessage(), ex);
        }
    }


    /**
     * A non-null rule sets reject from not-accept, flag from confirm, label and response. A null
     * rule clears flag, label and response and rejects only a root record.
     */
    public void setImportRule(ImportRule importRule) {
        if (importRule == null) {
            super.setflag(false);
            super.setLabel(null);

            _response = null;
            if (_parent != null) {
                super.setReject(false);
            }
            else {
                super.setReject(true);
            }
        }
        else {
            super.setReject(!importRule.isAccept());
            super.setflag(importRule.hasConfirm());
            super.setLabel(importRule.getLabel());
            _response = importRule.getResponse();
        }
    }


    /**
     * Unlike a null rule in setImportRule, this rejects the record whether or not it has a parent.
     */
    public void setRuleMissing() {
        super.setflag(false);
        super.setLabel(null);

        _response = null;

        super.setReject(true);
    }


    /**
     * Pairs the incoming and target rows into an HaField keyed by field, which processField later
     * iterates.
     */
    protected void createField(String field, ResultSet rset, ResultSet rsetTgt,
                               Connection con) throws Exception {
        HaField fld = new HaField(rset, rsetTgt, con, this);
        _fieldsMap.put(field, fld);
    }


    /**
     * Committed or match-rejected records are final; they are neither explored nor processed.
     */
    public boolean isFinalStatus() {
        return isCommitted() || isMatchReject();
    }


    /**
     * Statuses are computed before the row update. computeStatusSum reads the children's sums,
     * which furtherProcess computes first because it saves children before the parent. Any failure
     * is re-raised with an "Error in saving rule result" prefix.
     */
    protected void saveRuleApplyResult(Connection con) throws Exception {
        try {
            computeRuleStatus();
            computeStatusSum();

            // Update Import Detail table
            PreparedStatement pstmt = _dbsc.getPreparedStatement(
                    UPDATE_IMPORT_STATUS_SQL);
            try {
                pstmt.setString(1, UserNames.getCurrentUserName());
                pstmt.setString(2, _importStatus);

                pstmt.setString(3, "RuleSet " + ruleEngine.getRuleFileName() +
                                " applied.");
                pstmt.setString(4, StatusSum.getStatusSum(_statusSum));

                pstmt.setLong(5, _id);
                pstmt.executeUpdate();
            }
            catch (SQLException ex) {
                throw ex;
            }
            finally {
                DbSchemaCache.close(pstmt);
            }

            // Update PK field
            _pkField.saveRuleResult(con);

            // Save response
            saveResponse();

            // Update in-memory copy
            ProjectProvider.getInstance().getProject(_projId).invalidateRecord(_id);
        }
        catch (Exception ex) {
            throw new Exception("Error in saving rule result: " +
                                ex.getMessage());
        }
    }


    private void saveResponse() throws SQLException {
    }


    /**
     * Flag wins over reject. Children are checked only when the record is accepted: an accepted
     * record with one child at 5 becomes 5, while a rejected record stays 8 whatever its children
     * hold.
     */
    private void computeStatusSum() {

        // 5: flag, 7: accept, 8: reject
        if (hasFlag()) {
            _statusSum = 5;
        }
        else if (isReject()) {
            _statusSum = 8;
        }
        else {
            _statusSum = 7;

            // a flagged child flags this record too
            Iterator iter1 = _childRecordMap.values().iterator();

            while (iter1.hasNext()) {
                Iterator iter2 = ( (ArrayList) (iter1.next())).iterator();

                while (iter2.hasNext()) {
                    HaRecord child = (HaRecord) (iter2.next());

                    if (child._statusSum == 5) {
                        _statusSum = 5;

                        return;
                    }
                }
            }
        }
    }
}
