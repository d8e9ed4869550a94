package org.priratra.hdms.match;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.priratra.hdms.holdingarea.AbstractRecord;
import org.priratra.hdms.holdingarea.Field;
import org.priratra.hdms.holdingarea.Project;
import org.priratra.hdms.holdingarea.ProjectProvider;
import org.priratra.hdms.holdingarea.Record;
import org.priratra.hdms.util.Test;
import org.priratra.hdms.util.db.DbSchemaCache;
import org.priratra.util.LogUtil;

/** Matching rules for EGTs. 
  * 
  * <ol>
  * <li>use {@link AbstractMatcher#UID_MATCHER} and calculate its MatchResult.
  * <li>obtain the ID of the SCIENTIFIC_NAME that has been "linked to" by the ELEMENT_SUBNATIONAL record that is
  *     the child of the ELEMENT_NATIONAL record that hangs off the EGT. If none, then nothing is compared
  *     to SCIENTIFIC_NAME. If available, then find all EGTs that also point to that SNAME, as well as all that
  *     have a synonym related to that SNAME.
  * <li>Attempt a match based on equivalence of values in {@link #_matchFields} and keep track of the EGT IDs
  *     of those records that match.  It does this by calling the utility class {@link MatchByFields}. If no
  *     terminal match was obtained, then:
  * <li>if the UID match found a candidate (i.e. the record was previously committed), add this as
  *     a candidate.
  * <li>Obtain match candidates by looping thru all MatchFields lists given in
  *     {@link #_candidateMatchFieldLists} and attempting a match on records in target DB.
  * </ol>
  * 
  * @see #match
  */               
public class ElementGlobalMatcher
      extends AbstractMatcher
{

   /**
    * One predecessor can have several successors. Each row returned becomes its own candidate in
    * addSuccessorCandidates.
    */
   private static final String GET_SUCCESSORS_SQL =
       "SELECT successor_id" +
      " FROM element_lineage" +
      " WHERE predecessor_id = ?";

   private static final String GET_SYN_MATCH_SQL =
      "SELECT egt.element_global_id, egt.inactive_ind, 'Y' AS syn_ind" +
      " FROM element_global egt, synonym_global syn" +
      "   WHERE egt.element_global_id = syn.element_global_id" +
      "     AND syn.scientific_name_id = ?";

   private static final String GET_GNAME_MATCH_SQL =
      "SELECT element_global_id, inactive_ind, 'N' AS syn_ind FROM element_global" +
      " WHERE gname_id = ?";

   /**
    * Both placeholders take the same SCIENTIFIC_NAME_ID. UNION drops only identical rows. An EGT
    * reached both by GNAME and by a synonym differs in syn_ind, so it comes back once per branch.
    */
   private static final String GET_GNAME_SYN_MATCH_SQL =
       // 'N' for block below applies to an EGT that matches the incoming SNAME
       "SELECT element_global_id, inactive_ind, 'N' AS syn_ind FROM element_global" +
       " WHERE gname_id = ?" +
       " UNION " +
      "SELECT egt.element_global_id, egt.inactive_ind, 'Y' AS syn_ind" +
      " FROM element_global egt, synonym_global syn" +
      "   WHERE egt.element_global_id = syn.element_global_id" +
      "     AND syn.scientific_name_id = ?";

   private static final String GET_GNAME_ID_SQL =
       "SELECT gname_id FROM element_global" + " WHERE element_global_id = ?";

   /**
    * This order fixes the column order in GET_SNAME_EGT_MATCHES_SQL and the display string, e.g.
    * "[GNAME_ID, CONCEPT_NAME_ID, CONCEPT_REFERENCE_ID, ELCODE_BCD]".
    */
   private static final String[] MATCH_FIELDS =
      new String[] { "GNAME_ID", "CONCEPT_NAME_ID", "CONCEPT_REFERENCE_ID", "ELCODE_BCD" };

   public static final String MATCH_FIELDS_DISPLAY = Arrays.asList(MATCH_FIELDS).toString();

   /**
    * This shares the MATCH_FIELDS array. Static initializers run in textual order, so this must
    * stay above the static block that reads it. Reassigning it later does not rebuild
    * GET_SNAME_EGT_MATCHES_SQL.
    */
   protected static String[] _matchFields = MATCH_FIELDS;

   protected static String _matchFieldsDisplay = MATCH_FIELDS_DISPLAY;

   /** Field lists used, in turn, to find candidates. */
   protected static String[][] _candidateMatchFieldLists =
      new String[][] { new String[] { "CONCEPT_NAME_ID" }, new String[] { "GNAME_ID" }, new String[] { "ELCODE_BCD" } };

   private static final String GET_SNAME_EGT_MATCHES_SQL;

   private DbSchemaCache _dbsc = null;

   private static final String GET_EGTS_BY_GNAME_SQL =
      "SELECT element_global_id, inactive_ind FROM element_global WHERE gname_id = ?";

   /**
    * Appends ",COLUMN" for each entry of _matchFields to both SELECT lists. The two placeholders
    * are bound as GNAME_ID, then SCIENTIFIC_NAME_ID.
    */
   static
   {
      StringBuffer sbExactMatch = new StringBuffer();

      StringBuffer sbGnameMatch = new StringBuffer();

      sbExactMatch.append("SELECT egt.element_global_id, egt.inactive_ind, 'N' syn_ind");
      sbGnameMatch.append("SELECT egt.element_global_id, egt.elcode_bcd, egt.inactive_ind, 'Y' syn_ind");

      for (int i = 0; i < _matchFields.length; ++i)
      {
         sbExactMatch.append(',').append(_matchFields[i]);
         sbGnameMatch.append(',').append(_matchFields[i]);
      }

      sbExactMatch.append(" FROM element_global egt WHERE gname_id = ?");
      sbExactMatch.append(" UNION ");
      sbExactMatch.append(sbGnameMatch.toString());
      sbExactMatch.append(" FROM element_global egt WHERE element_global_id IN");
      sbExactMatch.append(" (SELECT syn.element_global_id FROM synonym_global syn");
      sbExactMatch.append(" WHERE egt.element_global_id = syn.element_global_id AND syn.scientific_name_id = ?)");

      GET_SNAME_EGT_MATCHES_SQL = sbExactMatch.toString();
   }

   public ElementGlobalMatcher()
   {
   }

   /** May not set this explicitly for the EGT Matcher. */
   public void setMatchEngine(ImportMatchEngine im)
   {
   }

   /**
    * A fresh worker per call keeps per-record state (SNAME lists, synonym list, child EST) from
    * carrying over between records.
    */
   public void match(MatchResult mr)
      throws MatchException
   {
      (new EgtMatchWorker(mr)).match();
   }

   /**
    * Loads the record uncached by its ID, then prints the resulting match key and candidate count.
    */
   void test(long recordId)
      throws MatchException
   {
      Record rec = ProjectProvider.getInstance(DbSchemaCache.getInstance()).getProjectForRecordID(recordId)
            .getUncachedRecord(recordId);
      MatchResult mr = new MatchResult(rec);
      match(mr);
      Test.println("Match key: " + mr.getMatchKey());
      Test.println("Candidate count: " + mr.getCandidates().size());
   }

   /**
    * Expects the record ID as the first argument. Without one, args[0] throws
    * ArrayIndexOutOfBoundsException.
    */
   public static void main(String[] args)
      throws Exception
   {
      ElementGlobalMatcher egm = new ElementGlobalMatcher();
      egm.test(Long.parseLong(args[0]));
   }

   private class EgtMatchWorker
   {

      MatchResult _mr;
      /**
       * These lists hold Long EGT IDs. Only rows whose inactive_ind is "Y" in either case go to
       * the inactive list.
       */
      ArrayList _activeSNameMatches = new ArrayList(11);
      ArrayList _inactiveSNameMatches = new ArrayList(5);
      MatchResult _mrUID;
      Record _haRec; // the record we are trying to match.

      DbSchemaCache _dbsc;

      boolean _matched = false; // for current EGT record.

      Record _childEST = null; // child EST of _haRec
      Field _snameFld = null; // snameFld of _childEST
      Record _snameRec = null;
      /**
       * -1 means no link ID has been read from the EST's SNAME_ID field.
       */
      long _snameLinkID = -1L;

      // EGTs found through a synonym of the incoming SNAME
      private ArrayList _synList = new ArrayList(7);

      public EgtMatchWorker(MatchResult mr)
      {
         _mr = mr;
         _haRec = mr.getRecord();
         _dbsc = _haRec.getDbSchemaCache();
      }

      /** Start by matching the UID. */
      private MatchResult matchByUID()
         throws MatchException
      {
         MatchResult mr = new MatchResult(_haRec);
         // Kept apart from _mr so a UID hit only becomes a score-90 candidate, and only when
         // nothing else set a match key.
         AbstractMatcher.UID_MATCHER.match(mr);
         return mr;
      }

      /** @return ScientificNameID value of related SNAME in EST related by link hierarchy to EGT,
        * or -1 if no related SNAME exists.
        */
      private long findChildEST()
         throws MatchException
      {
         long snameId = -1;
         Record subnatRec = null; // childEST;
         Record natRec = null;
         Project project = _haRec.getProject();
         int nationID = project.getNationID();
         int subnatID = project.getSubnationID();
         AbstractRecord[] natRecs = _haRec.getChildRecords("ELEMENT_NATIONAL", "ELEMENT_GLOBAL_ID", false);
         AbstractRecord[] subnatRecs = null;
         // Only the first ELEMENT_NATIONAL child with the project's nation is searched. If none of
         // its subnational children has the project's subnation, -1 is returned without trying
         // later national records.
         for (int i = 0; natRecs != null && i < natRecs.length; ++i)
            if (natRecs[i].getLongValue("NATION_ID") == nationID)
            {
               natRec = (Record)natRecs[i];
               subnatRecs = natRec.getChildRecords("ELEMENT_SUBNATIONAL", "ELEMENT_NATIONAL_ID", false);
               for (int j = 0; subnatRecs != null && j < subnatRecs.length; ++j)
                  if (subnatRecs[j].getLongValue("SUBNATION_ID") == subnatID)
                  {
                     _childEST = (Record)subnatRecs[j];
                     _snameFld = (Field)_childEST.getField("SNAME_ID");
                     _snameLinkID = _snameFld.getLinkID();
                     // snameLinkID will be non-negative if we have a value assigned or have matched
                     if (_snameLinkID >= 0L)
                     {
                        return _snameLinkID;
                     }

                     // With no link yet, fall back to the SNAME record this field points at. It
                     // must already be matched, or committed with status NEW.
                     _snameRec = (Record)_snameFld.getParentRecord();
                     // no recourse to otherwise permit NEW/COMMITTED state for EGT
                     if (_snameRec.hasMatch()
                           || (_snameRec.isCommitted() && "NEW".equals(_snameRec.getMatchStatus())))
                     {
                        snameId = _snameRec.getMatchID();
                        return snameId;
                     }
                     Field pkFld = (Field)_snameRec.getPrimaryKeyField();
                     // Aborts the whole EGT match: the EGT cannot be matched until its EST's SNAME
                     // is committed.
                     throw new UnmatchedParentException(
                           "A related SCIENTIFIC_NAME record (SNAME with " + pkFld.getName()
                                 + "=" + pkFld.getValue() + ") has not been committed.");
                  }
               return snameId;
            }
         return snameId;
      }

      /** Search for all potential matches based on matching EGT with GNAME or synonym. Put active vs inactive
        * SCIENTIFIC_NAME matches in different lists so we can match/assign active preferentially.
        * Also get related array of "synonym" EGTs.
        * @see #GET_GNAME_SYN_MATCH_SQL
        */
      private void findNameMatches(List activeMatches, List inactiveMatches, long snameId)
         throws MatchException
      {
         Connection c = _dbsc.getConnection();
         PreparedStatement sNameEgtStmt = null;
         ResultSet rs = null;
         try
         {
            sNameEgtStmt = _haRec.getPreparedStatement(GET_GNAME_SYN_MATCH_SQL);

            // The same ID is bound to both branches of the UNION.
            sNameEgtStmt.setLong(1, snameId);
            sNameEgtStmt.setLong(2, snameId);
            rs = sNameEgtStmt.executeQuery();

            while (rs.next())
            {
               long sNameEgtID = rs.getLong(1);
               Long key = new Long(sNameEgtID);
               String inactiveInd = rs.getString(2);
               String synInd = rs.getString(3);
               // inactive_ind must not be null, since equalsIgnoreCase is called on the column
               // value. Any value other than "Y" or "y" counts as active.
               if (inactiveInd.equalsIgnoreCase("Y"))
               {
                  if (!inactiveMatches.contains(key))
                     inactiveMatches.add(key);
               }
               else if (!activeMatches.contains(key))
                  activeMatches.add(key);
               // save list of SYN candidates to descriminate between GNAME or synonyms
               if (synInd.equals("Y"))
                  _synList.add(key);
            }
         }
         catch (SQLException ex)
         {
            throw new MatchException("An unexpected error occurred while"
                  + " attempting to obtain SNAME matches for this record: " + _haRec, ex);
         }
         finally
         {
            DbSchemaCache.close(rs);
            DbSchemaCache.close(sNameEgtStmt);
         }
      }

      /** Test for match of selected fields. */
      private List matchOnMatchFields()
         throws MatchException
      {
         MatchByFields mbf = new MatchByFields(_haRec, _matchFields);
         return mbf.match();
      }

      /** @param matchIds List of EGT.ELEMENT_GLOBAL_IDs for records that matched on all match fields
        * (i.e. GNAME, CONCEPT_NAME_ID, CONCEPT_REFERENCE_ID and ELCODE).
        */
      private void definitiveMatch(List matchIds)
      {

         // There are three cases. With no EST, match on fields alone. With an EST but no field
         // match, use the SNAME matches alone. With both, prefer their overlap.
         if (_childEST == null)
         {
            // no sibling/child EST record, so we're looking for an EGT that matches on everything
            definitiveMatchWithoutEST(matchIds);
         }
         else if (matchIds.size() == 0)
         {
            // there was a sibling/child EST record, but no EGTs that matched on everything
            definitiveMatchOnEstOnly();
         }
         else
         {

            // At this point, we'll have matchIds, which is the List of EGT records that match on the
            // "matchFields"

            // If EGT matched the incoming SNAME, then it's our definitive match
            definitiveMatchWithEST(matchIds);
         }
      }

      /**
       * A single field match becomes the key only if it is active. If it is inactive, it yields
       * successor candidates and no key. Zero matches add nothing.
       */
      private void definitiveMatchWithoutEST(List matchIds)
      {

         // We want to see if there was only one in the list.
         if (matchIds.size() == 1)
         {
            // if so, we have a candidate.
            long id = ((Long)matchIds.get(0)).longValue();
            // maybe this record is inactive...
            if ("Y".equals(_haRec.getProject().getTargetRecord("ELEMENT_GLOBAL", id).getStringValue("INACTIVE_IND")))
            {
               addSuccessorCandidates(_mr, id, false);
            }
            else
            {
               _mr.setMatchKey(id);
               // assume exact match if nothing else is known.
               _mr.setNote("Match on " + _matchFieldsDisplay + "(No SNAME available.)");
            }
         }
         // ... or if we found none or more than one...
         else
         {
            // then these are all candidates
            for (int i = 0; i < matchIds.size(); ++i)
            {
               long id = ((Long)matchIds.get(i)).longValue();
               if ("Y".equals(_haRec.getProject().getTargetRecord("ELEMENT_GLOBAL", id).getStringValue("INACTIVE_IND")))
               {
                  addSuccessorCandidates(_mr, id, false);
               }
               else
               {
                  _mr.addCandidate(new CandidateMatch(id, 50,
                        "One of multiple EGTs that matched on " + _matchFieldsDisplay + "(No SNAME available)"));
               }
            }
         }
      }

      /** There was a child EST but no EGT that matches on all match fields. */
      private void definitiveMatchOnEstOnly()
      {
         // one or more SNAME matches in the target DB may have been found for the child/sibling EST's SNAME_ID;
         // note which of them came through a synonym and which through the GNAME.
         if (_activeSNameMatches.size() == 1)
         {
            // This can set the same key that match() already set from a lone active SNAME match.
            // An empty active list adds nothing. Inactive SNAME matches were already turned into
            // successor candidates in match().
            Long id = (Long)_activeSNameMatches.get(0);
            _mr.setMatchKey(id);
            if (_synList.contains(id))
               _mr.setNote("A synonym matched incoming SNAME");
            else
               _mr.setNote("GNAME matched incoming SNAME");
         }
         else if (_activeSNameMatches.size() > 1)
         {
            for (int i = 0; i < _activeSNameMatches.size(); ++i)
            {
               Long id = (Long)_activeSNameMatches.get(i);
               String note = null;
               if (_synList.contains(id))
                  note = "One of multiple SNAME matches. A synonym matched incoming SNAME";
               else
                  note = "One of multiple SNAME matches.  GNAME matched incoming SNAME";
               _mr.addCandidate(new CandidateMatch(id, 50, note));
            }
         }
      }

      /**
       * The key is the first active SNAME match, in query order, that is also in matchIds.
       */
      private void definitiveMatchWithEST(List matchIds)
      {
         int i;
         for (i = 0; i < _activeSNameMatches.size(); ++i)
         {
            Long id = (Long)_activeSNameMatches.get(i);
            int ix = matchIds.indexOf(id);
            if (ix > -1)
            {
               _mr.setMatchKey(id);
               _mr.setNote("Matched by SNAME and all other match fields");
               break;
            }
         }

         // The remaining scores are 40 for an SNAME-only match and 60 for a field match that lost
         // to an SNAME-plus-fields match.
         if (_mr.hasMatch())
         {
            // found the definitive match, we can set others as candidates.
            long matchKey = _mr.getMatchKey();
            for (i = 0; i < _activeSNameMatches.size(); ++i)
            {
               long id = ((Long)_activeSNameMatches.get(i)).longValue();
               if (matchKey != id)
               {
                  // SNAME but not EGT
                  _mr.addCandidate(new CandidateMatch(id, 40,
                        "Matched on SNAME, but another SNAME match was better"));
               }
            }

            for (i = 0; i < matchIds.size(); ++i)
            {
               long id = ((Long)matchIds.get(i)).longValue();
               if (id != matchKey)
                  // EGT but not SNAME
                  _mr.addCandidate(new CandidateMatch(id, 60,
                        "Matched on " + _matchFieldsDisplay + " but another record also matched SNAME"));
            }
            return;
         }

         // no original match from EGT and SNAME
         // so for each possible SNAME match, add a candidate
         // and same for each EGT match
         for (i = 0; i < _activeSNameMatches.size(); ++i)
         {
            // With no overlap, SNAME matches and field matches are equal-weight candidates at 50.
            // An ID found in both lists is added once from each loop.
            long id = ((Long)_activeSNameMatches.get(i)).longValue();
            _mr.addCandidate(new CandidateMatch(id, 50, "One of multiple matches on SNAME"));
         }

         for (i = 0; i < matchIds.size(); ++i)
         {
            long id = ((Long)matchIds.get(i)).longValue();
            _mr.addCandidate(new CandidateMatch(id, 50,
                  "Matched on " + _matchFieldsDisplay + " but not on SNAME"));
         }
      }

      /**
       * Diffs are always computed against _matchFields, even for candidates found by a
       * single-field list. Returns null if the comparison throws, and the caller then appends the
       * text "null".
       */
      private String getDiffs(long matchIdShortest)
      {
         String diffs = null;

         try
         {
            // Note: _matchFields contains the list of fields that were used to match in the previous try.
            diffs = Utils.getFieldDiffsString(_matchFields, _mr.getRecord(), matchIdShortest);
         }
         catch (MatchException ex)
         {
            // Do nothing
         }
         return diffs;
      }

      /**
       * Sets the match result info within the MatchResult of this worker: either the match key and note,
       * or a list of candidates, each annotated with its differences on the match fields.
       * @throws MatchException if there is a critical (i.e. SQL) error.
       */
      public void match()
         throws MatchException
      {
         // UID runs first but only contributes once both the SNAME pass and the field pass leave
         // no key.
         _mrUID = matchByUID();

         long gnameId = -1L;
         long gnameId2 = -1L;

         // find child EST with same nation/subnation as the project, and if it has a sname, make it key.
         // i.e. find the EGT that points to incoming SNAME, or a synonym of the incoming SNAME.

         long snameId = findChildEST();

         // snameId is -1 when there is no EST for the project's nation and subnation.
         if (snameId >= 0)
         {
            findNameMatches(_activeSNameMatches, _inactiveSNameMatches, snameId);
            // if only one SNAME match, then we definitively match the EGT and thus the EST.
            if (_activeSNameMatches.size() == 1)
            {
               long id = ((Long)_activeSNameMatches.get(0)).longValue();
               _mr.setMatchKey(id);
               String note = "Matched based on EST (SCIENTIFIC_NAME_ID=" + snameId + ")";
               _mr.setNote(note);
            }
            // addSuccessorCandidates
            for (int i = 0; i < _inactiveSNameMatches.size(); ++i)
            {
               // Inactive SNAME matches never become the key. Their successors are offered
               // instead, or the EGT itself at score 10 if it has none.
               long id = ((Long)_inactiveSNameMatches.get(i)).longValue();
               addSuccessorCandidates(_mr, id, true);
            }
         }

         // We should now create a list of EGTs that match the intersection of the match_fields.
         definitiveMatch(matchOnMatchFields());

         // The candidate search runs only when neither the SNAME pass nor the full-field match
         // produced a key.
         if (!_mr.hasMatch())
         {
            // if UID match yielded a candidate, add it.
            if (_mrUID.hasMatch())
            {
               long id = _mrUID.getMatchKey();
               _mr.addCandidate(new CandidateMatch(id, 90, "Matched on UID"));
            }

            // if no match yet, then generate list of candidates.
            Iterator it;
            MatchByFields mbf;
            CandidateMatch candidateMatch;
            List matchIds;
            Long matchId;
            // Each single-field list is tried on its own at score 1. Nothing in this loop skips an
            // EGT that was already added, whether by an earlier list or an earlier step.
            for (int i = 0; i < _candidateMatchFieldLists.length; ++i)
            {
               mbf = new MatchByFields(_haRec, _candidateMatchFieldLists[i]);
               matchIds = mbf.match();
               it = matchIds.iterator();

               while (it.hasNext())
               {
                  matchId = (Long)it.next();
                  long id = matchId.longValue();
                  candidateMatch =
                        new CandidateMatch(id, 1, "Matched on "
                              + Arrays.asList(_candidateMatchFieldLists[i]));
                  _mr.addCandidate(candidateMatch);
               }
            }
         }

         List candidates = _mr.getCandidates();
         // if we have a set of candidates, find out what match fields are different.
         if (candidates != null)
         {
            Iterator it = candidates.iterator();
            while (it.hasNext())
            {
               CandidateMatch cm = (CandidateMatch)it.next();
               // Runs for every candidate, including the UID candidate and the successor
               // candidates.
               cm.note += "\nDiffs: " + getDiffs(cm.key);
            }
         }
      }

      /**
       * @param result
       *           MatchResult to which to add successor candidates from <code>egtId</code>, which is a
       *           predecessor EGT ELEMENT_GLOBAL_ID of a record that was matched to.
       * @param egtId
       *           the ID of the predecessor EGT from which to traverse to successors.
       *           If this inactive EGT has no successors, then it is added as a candidate with very
       *           low probability.
       * @param addPriorEgtAsCandidate
       *           true if the inactive EGT was matched by SNAME; selects the candidate note.
       */
      private void addSuccessorCandidates(MatchResult result,
                                          long egtId,
                                          boolean addPriorEgtAsCandidate)
      {
         // Successors are followed one level only. A successor that is itself inactive is still
         // offered at score 50.
         List successorIds = getSuccessors(result.getRecord().getDbSchemaCache(), egtId);
         // An empty list also comes back after an SQL error in getSuccessors, so the inactive EGT
         // itself is then offered at score 10.
         if (successorIds.size() == 0)
         {
            String s = "Matched this inactive EGT which has no successors";
            if (addPriorEgtAsCandidate)
               s += ". Matched by SNAME";
            else
               s += ". (No SNAME available.)";
            result.addCandidate(new CandidateMatch(egtId, 10, s));
         }
         else
         {
            // If EGT has successors, then set all successors as candidates.
            String s = "This is a successor to an inactive EGT";
            if (addPriorEgtAsCandidate)
               s += " matched by SNAME";
            else
               s += " (No SNAME available.)";
            for (int i = 0; i < successorIds.size(); ++i)
            {
               long successorId = ((Long)successorIds.get(i)).longValue();
               result.addCandidate(new CandidateMatch(successorId, 50, s));
            }
         }
      }

      /** Return list of successor EGT IDs, or empty list if none found.
        * @return List of Long IDs of successor EGTs.
        * @see #GET_SUCCESSORS_SQL
        */
      private List getSuccessors(DbSchemaCache dbsc, long predecessorId)
      {
         Connection glue = dbsc.getConnection();
         PreparedStatement successorsStmnt = null;
         ResultSet rs = null;

         ArrayList oa = new ArrayList(5);
         try
         {
            successorsStmnt = glue.prepareStatement(GET_SUCCESSORS_SQL);
            successorsStmnt.setLong(1, predecessorId);
            rs = successorsStmnt.executeQuery();
            while (rs.next())
            {
               long id = rs.getLong(1);
               oa.add(new Long(id));
            }
         }
         catch (SQLException ex)
         {
            // The error is logged and swallowed. Rows read before the failure are still returned.
            LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool").log(Level.WARNING, ex.getMessage()
                  + " unexpected error.", ex);
         }
         finally
         {
            DbSchemaCache.close(rs);
            DbSchemaCache.close(successorsStmnt);
         }
         return oa;
      }

    }
}
