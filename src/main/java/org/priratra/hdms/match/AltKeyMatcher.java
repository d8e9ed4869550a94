package org.priratra.hdms.match;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.priratra.hdms.holdingarea.Field;
import org.priratra.hdms.holdingarea.Record;
import org.priratra.hdms.util.db.IndexInfo;
import org.priratra.hdms.util.db.TableInfo;

public class AltKeyMatcher extends AbstractMatcher {

    // inner class
    public class Candidate {
        int count = 0;
        int score = 0;
    }

    public void match(MatchResult result) throws MatchException {
        Record rec = result.getRecord();
        rec.getDbSchemaCache();
        List altkeys = selectAltKeys(rec);
        HashMap candidates = new HashMap(11);
        int totalAK = 0;
        for (int i = 0; i < altkeys.size(); i++) { // consider each altkey
            AltKeyMatch ak = (AltKeyMatch) altkeys.get(i);

            // If this altkey has a single column and the record's value
            // for it is null, then no match can be undertaken.
            //
            String[] cols = ak.getColumnNames();
            if (cols.length == 1
                && result.getRecord().getField(cols[0]).getValue() == null) {
                continue; //  Skip to next alt key
            } else {
                totalAK++;
                long matchKey = ak.match(_ime);
                if (ak.isMatched()) {
                    Long candidate = new Long(matchKey);
                    Candidate c;
                    c = (Candidate) candidates.get(candidate);
                    if (c == null) {
                        c = new Candidate();
                        candidates.put(candidate, c);
                    }
                    c.score += ak.getWeight(); // add to the cum. score
                    c.count++; // increment the number of times this candidate is matched
                }
            }
        } // end for each altkey

        // Now search the candidates hashtable to see if a decision can be made.

        for (Iterator it = candidates.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            long matchKey = ((Long) e.getKey()).longValue();
            Candidate c = (Candidate) e.getValue();

            // To match, the candidate selected must have passed all the 
            // altkey tests that this record is being subjected to.
            //
            if (c.count == totalAK) {
                result.setMatchKey(matchKey);
            } else if (totalAK > 0) {
                int matchQual = c.count * 100 / totalAK;
                String note = "AKs matched: " + c.count + "/" + totalAK;
                result.addCandidate(new CandidateMatch(matchKey, matchQual, note));
            }
        }
    }

    protected List selectAltKeys(Record rec) {
        TableInfo ti = rec.getTableInfo();
        if (ti == null) {
            // The table probably does not exist in the holding area
            return Collections.EMPTY_LIST;
        } else {

            IndexInfo[] allIndexInfo = ti.getUniqueIndexes();
            ArrayList a = new ArrayList(10); // enough for indices
            rec.getFieldNames();

            String primaryKey = ti.getPrimaryKeyColumnName();
            String colNm = ti.getSeqUidColumnName();
            String ouNm = ti.getOuUidColumnName();

            List fieldsInIndex;

            // Select the candidate alt keys
            for (int i = 0; i < allIndexInfo.length; i++) {
                // Does this unique index contain the primary key?
                // Or does it contain both the ou and seq UIDs?

                fieldsInIndex = Arrays.asList(allIndexInfo[i].getColumnNames());
                boolean matchesProjectOwnedRecord = fieldsInIndex
                    .contains(primaryKey);
                if (matchesProjectOwnedRecord
                    && ti.getPrimaryKeyOwner() != null) {
                    matchesProjectOwnedRecord = false;
                }
                boolean matchesForeignRecord = fieldsInIndex
                    .contains(colNm)
                    && fieldsInIndex.contains(ouNm);
                boolean indexIsExported = fieldsExported(rec, fieldsInIndex);

                if (!matchesProjectOwnedRecord
                    & !matchesForeignRecord
                    & indexIsExported) {
                    a.add(new AltKeyMatch(rec, allIndexInfo[i]));

                }
            }
            return a;
        }
    }

    /**
     *  Returns true if all supplied fields are exported fields.
     */
    private boolean fieldsExported(Record rec, List fields) {
        for (Iterator iter = fields.iterator(); iter.hasNext();) {
            String colNm = (String) iter.next();
            Field fld = (Field) rec.getField(colNm);
            if (fld == null) {
                return false;
            }
        }
        return true;
    }
}
