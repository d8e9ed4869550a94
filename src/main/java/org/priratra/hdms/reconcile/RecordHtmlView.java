/*
 * Renders one reconciliation record as an HTML page for a record-detail view. getHtml builds the
 * header (candidate-match table for PARTIAL matches, otherwise the status table and notes), then
 * the field rows, then child-record tables and unrecognized fields. Field rows come either from
 * the customized view data or from the record's ordered fields, filtered by the dialog's
 * display-option bits. Building the field rows also stores the names of editable displayed fields,
 * which getDisplayedFieldNames returns afterwards. setRecord must be called before any rendering
 * method, since each reads _record.
 */
package org.priratra.hdms.reconcile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.priratra.hdms.reconcile.field.pkFieldHtmlView;
import org.priratra.hdms.reconcile.record.ChildRecord;
import org.priratra.util.LogUtil;

public class RecordHtmlView extends HtmlBase
{
    private static Logger _log =
        LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool");

    /**
     * Filled as a side effect of getRegularHtml or customizedHtml; null until one of them has run
     * for the current record.
     */
    private String[]  _editableFieldNames; // fields displayed on the browser, field name list

    public static final int CHILD_SIZE = 6;  // header line have this number of columns,
                                             // only at most 6 columns are initially displayed
                                             // for child tables
    private Record _record;

    public RecordHtmlView() {
    }

    public void
    setRecord(Record record) {
        _record = record;
    }

    /**
     * Walks the record's ordered fields and keeps those with a flag, preserving field order;
     * returns a new list each call, so callers may modify it.
     */
    private ArrayList
    getFlaggedFields() {
        Iterator fi = _record.getFieldsOrdered().iterator();
        ArrayList aList = new ArrayList();

        while (fi.hasNext()) {
            Field field = (Field)fi.next();
            if (field.hasFlag())
                aList.add(field);
        }
        return aList;
    }

    public String[]
    getDisplayedFieldNames() {
        return _editableFieldNames;
    }

    private void
    setEditableFieldNames(ArrayList aList) {
        // Converts the collected names to a typed array; an empty list gives an empty array, not
        // null.
        _editableFieldNames = (String[])aList.toArray(new String[0]);
    }

    /**
     * Builds a read-only view: one main table with one row per field, then one table per non-empty
     * child group. isClassic picks each field's old-value HTML instead of its result-value HTML,
     * and is passed down to the child rows as well.
     */
    String
    getViewHtml(boolean isClassic) {
        StringBuffer sb = new StringBuffer();
        Iterator fi = _record.getFieldsOrdered().iterator();
        sb.append("<table cellpadding='0' width='100%' border='1'>");
        sb.append("<tr><th>Field</th><th width='100%'>Value</th></tr>");
        while (fi.hasNext()) {
            Field field = (Field)fi.next();

            if (isClassic) {
                sb.append( field.getOldValueHtml() );
            } else {
                sb.append( field.getResultValueHtml() );
            }
        }
        sb.append("</table>");

        String cName;
        Iterator it;
        ArrayList arrl;
        it = _record._childRecordMap.keySet().iterator();
        while (it.hasNext()) {
            cName = (String)it.next(); 
            arrl = (ArrayList)_record._childRecordMap.get(cName);
            // Empty child groups are skipped, which also keeps getFieldSet from seeing an empty
            // list.
            if (arrl.size()<1) continue;

            Set set = getFieldSet(arrl);

            String header = getViewChildHtml(isClassic, cName, arrl, set);
            sb.append( header );
        }

        return sb.toString();
    }

    /**
     * Unlike getChildHtml, the header here gets no leading blank cell, because view rows from
     * getHtmlAsChildView have no zoom column.
     */
    private String
    getViewChildHtml(boolean isClassic, String cName, ArrayList arrl, Set set) {

        StringBuffer sb = new StringBuffer();
        ChildRecord chr;

        sb.append( "<table border = '1'>");
        sb.append( "<caption align = 'left'>" + cName + ":</caption>" );

        boolean setHeader = true;
        for (int i=0; i< arrl.size(); i++) {
            chr=(ChildRecord)arrl.get(i);
            // The header is emitted only once, just before the first row, so a group with no rows
            // would produce a table with a caption only.
            if (setHeader) {
                sb.append( getChildHeader(set, false) );
                setHeader = false;
            }
            sb.append( "<tr>" );
            sb.append( chr.getHtmlAsChildView(isClassic, set) );
            sb.append( "</tr>" );
        }
        sb.append( "</table>" );
         
        return sb.toString();
    }

    /**
     * Emits one short view cell per column name in set, looking each up in the record's field map
     * by name. With fewer than two columns the field label is shown, since there is no header
     * column to explain a lone value.
     */
    public String
    getHtmlAsChildView (boolean isClassic, Set set) {
        Field f;
        StringBuffer sb = new StringBuffer();
        boolean showLabel;
        showLabel = set.size() < 2;

        Iterator it = set.iterator();
        String fname;
        while (it.hasNext()) {
            fname= (String)it.next();
            f = (Field)_record.getFields().get(fname);
            sb.append( f.getViewShortHtml(isClassic, showLabel) );
        }
        return sb.toString();
    }

    /*
     * to see unselected flagged fields in the selected groups
     * return String of extra fields html
     */
    private String
    getRemainFlaggedHtml(ArrayList groupFields, ArrayList editableFields) {
        // getFlaggedFields returns a fresh list, so removing the already-handled group fields does
        // not touch the record itself.
        ArrayList headedFields = getFlaggedFields();
        headedFields.removeAll(groupFields);  //  unhandled flagged fields
        Iterator it = headedFields.iterator();
        StringBuffer sb = new StringBuffer();
        while (it.hasNext()) {
            Field f = (Field)it.next();
            // Editable extras are added to the caller's editable list, so they become part of
            // getDisplayedFieldNames too.
            addDisplayField(editableFields, f);
            sb.append( f.getTableHtml() );
        }
        return sb.toString();
    }

    /**
     * The order of sections is fixed: header, optional subtype-supporting primary-key block, field
     * body, unrecognized fields. The body step also sets the editable field names, so
     * getDisplayedFieldNames is only meaningful after this call.
     */
    public String
    getHtml() {
        StringBuffer sb = new StringBuffer();

        sb.append("<html><head></head><body>\n");
        String matchStatus = _record.getMatchStatus();

        if ("PARTIAL".equals(matchStatus)) {
            sb.append( getPartialMatchRecordHeader() );
        } else {
            sb.append( getRecordHeader() );
        }

        // The primary-key block is added only when the record is both a supporting record and a
        // subtype.
        if (_record.isSupportingRec() &&
            _record.isSubtype()) {
                sb.append( getSubtypeSupportingPKHtml() );
        }

        // A non-null customized view makes the custom field list, rather than the record's ordered
        // fields, decide which fields appear and in what order.
        if (_record._custViewData != null)
            sb.append( customizedHtml() );
        else
            sb.append( getRegularHtml() );
   
        sb.append( getUnrecognizedHtml() );
        sb.append("</body></html>");

        return sb.toString();
    }

    private final String
        getSubtypeSupportingPKHtml() {
        pkFieldHtmlView fpk= new pkFieldHtmlView();
        return fpk.getSubtypeSupportingPKHtml(_record, _record.getPKField());
    }

    private final String
    getRecordHeader() {
        StringBuffer sb = new StringBuffer();
        sb.append( "<table border = '1'><caption align = 'left'>");
        // Deleted records get a red banner and a warning inside the caption, ahead of the name and
        // id.
        if (_record.isDeletedRec()) {
            sb.append("<b><font size='4' color='RED'>DELETED RECORD</font></b>");
            sb.append("<font size='3' color='BLACK'><br><i>Warning: accepting this record will cause any matched record to be deleted from the target database upon commit.</i><br></font>");
        }
        sb.append( _record.getName() + " [" + _record.getId() + "]" );
        sb.append( "</caption>\n" );

        sb.append( "<tr align = left>" );
        sb.append( "<th>UID</th><th>Incoming ID</th><th>Match ID</th>" );
        sb.append( "<th>Match Status</th><th>Import Status</th><th>Record Status</th>" );
        sb.append( "</tr>" );

        sb.append( "<tr>" );
        sb.append( "<td>" + addEmptyChar(_record.getUidString()) + "</td>" );
        sb.append( "<td>" + _record.getIncomingId() + "</td>" );
        sb.append( "<td>" );

        // A matched id below 1 is treated as no match and shows a blank cell instead of the
        // number.
        if (_record.getMatchedId() < 1) sb.append( "&nbsp;</td>");
        else sb.append( _record.getMatchedId() + "</td>" );

        sb.append( "<td>" + addEmptyChar(_record.getMatchStatus()) + "</td>" );
        sb.append( "<td>" + addEmptyChar(_record.getImportStatus()) + "</td>" );
        sb.append( "<td>" + addEmptyChar(_record.getRecordStatus()) + "</td>" );
        sb.append( "</tr>" );
        sb.append("</table>");

        // add three infos
        sb.append(_record._recordInfos.getMatchNote());
        sb.append(_record._recordInfos.getImportNote());
        sb.append(_record._recordInfos.getCommitNote());
        sb.append( getLinker(_record.getName(), 11, "<b>Record Label:</b> ") );
        sb.append( addEmptyChar(_record.getLabel()) + "<br>\n" );
        sb.append( getLinker(_record.getName(), 10, "<b>Record Notes:</b> ") );
        sb.append( addEmptyChar(_record.getNotes()) );
        // The primary-key field is cast to PKField to render its table HTML, so _pkField must hold
        // that type.
        sb.append( ((PKField)_record._pkField).getTableHtml() );

        return sb.toString();
    }

    /**
     * For partially matched records, lists every candidate match for this record id with its
     * quality and note, plus links to view the candidate or accept it as the match; each link
     * carries the candidate's key id.
     */
    private final String
    getPartialMatchRecordHeader() {
        long matchId;
        StringBuffer sb = new StringBuffer();
        String name = _record.getName();
        sb.append( "<table border = '1'><caption align = 'left'>" );
        sb.append( name + " [" + _record.getId() + "]" );
        sb.append( " Candidate Match:" );
        sb.append( "</caption>\n" );

        try {

        // The candidate query runs inside the try, so a failure leaves only the caption and
        // whatever rows were already appended.
        CandidateMatchData [] cmds = CandidateMatchData.getCandidateMatchData(_record.getId());
        sb.append( "<tr align = left>" );
        sb.append( "<th>Candidate id</th><th>Match quality</th><th>Match note</th>" );
        sb.append( "<th>View</th><th>Accept as match</th>" );
        sb.append( "</tr>" );

        for (int i=0; i<cmds.length; i++) {
            matchId=cmds[i].getKeyId();
            sb.append( "<tr>" );
            sb.append("<td>" + matchId + "</td>");
            sb.append("<td>" + cmds[i].getMatchQuality() + "</td>");
            sb.append("<td>" + addEmptyChar(cmds[i].getMatchNote()) + "</td>");
            sb.append("<td>" + getLinker(name, 50, matchId, "View") + "</td>");
            sb.append("<td>" + getLinker(name, 51, matchId, "Set as match") + "</td>");
            sb.append( "</tr>" );
        }
        } catch (Exception e) {
            // The failure is logged and shown to the user; rendering still continues with the rest
            // of the page.
            _log.log(Level.SEVERE, e.getMessage() +
                     " exception caught in RecordHdmlView.getPartialMatchRecordHeader.", e);

            _record.showException(e);
        }

        // Closed after the catch so the table element is ended whether or not loading the
        // candidates succeeded.
        sb.append("</table>");

        return sb.toString();
    }

    /*
     * return html string for customized HTML view
     */
    private final String
    customizedHtml() {
        // Walks the custom display list in its own order. Entries marked as tables render a whole
        // child group in place; other names are looked up on the record and skipped if absent.
        DisplayField[] dFields = _record._custViewData.getDisplayFields();
        StringBuffer sb = new StringBuffer();
        ArrayList displayFields = new ArrayList(10);
        ArrayList flaggedFields = new ArrayList();

        for (int i=0; i < dFields.length; i++) {

            DisplayField dField = dFields[i];

            if (dField.isTable()) {
                sb.append( getChildHtml(dField.getName()) );
                continue;
            }

            Field field = _record.findField(dField.getName());
            if (field != null) {
                // Every field found is recorded here even when hidden, so getRemainFlaggedHtml
                // will not print it a second time.
                displayFields.add(field);
                if (isToBeDisplayed(field)) {
                    sb.append( field.getTableHtml() );
                    // Despite its name, flaggedFields collects the editable displayed fields and
                    // becomes the editable-name list.
                    addDisplayField(flaggedFields, field);
                }
            }
        }

        // option bit 4: show flagged fields
        if ((_record._dialog._fieldDisplayOption & 4)>0)
            sb.append(getRemainFlaggedHtml(displayFields, flaggedFields));

        // Called last so the list also includes editable fields added by getRemainFlaggedHtml.
        setEditableFieldNames(flaggedFields);
        return sb.toString();
    }

    /*
     *  the default HTML view
     */
    public String
    getRegularHtml() {
        // Renders each ordered field that passes isToBeDisplayed, records the editable ones, then
        // appends every child group through getChildHtmls.
        StringBuffer sb = new StringBuffer();
        Field field;
        Iterator it = _record.getFieldsOrdered().iterator();
        ArrayList editableFields = new ArrayList();

        while (it.hasNext()) {
            field = (Field) it.next();
            if (isToBeDisplayed( field )) {
                sb.append( field.getTableHtml() );
                addDisplayField(editableFields, field);
            }
        }

        setEditableFieldNames(editableFields);

        sb.append( getChildHtmls() );
        return sb.toString();
    }

    public String
    getUnrecognizedHtml() {
        StringBuffer sb = new StringBuffer();

        Iterator it = _record.getUnrecognizedFields().iterator();
        Field field;
        ArrayList editableFields = new ArrayList();

        while (it.hasNext()) {
            field = (Field) it.next();
            sb.append( field.getTableHtml() );
        }

        // The heading is inserted in front only when at least one unrecognized field produced
        // output, so records without any get nothing.
        if (sb.length()>0)
            sb.insert(0, "<br><h3>Unrecognized Fields</h3>\n");

        return sb.toString();
    }

    /*
     * called by getRegularHtml() only
     * for Not customized html case
     */
    protected String
    getChildHtmls() {
        StringBuffer sb = new StringBuffer();
        String cName;
        // Groups are rendered in the key-set iteration order of _childRecordMap.
        Iterator it = _record._childRecordMap.keySet().iterator();
        while (it.hasNext()) {
            cName = (String)it.next(); 
            sb.append( getChildHtml(cName) );
        }
        return sb.toString();
    }

    /*
     * the field corresponding to f should be displayed
     * in the current Record Detail page or not
     * determined by field own attributes
     * (option bits: 4 flagged shown, 1 equal hidden, 2 empty hidden)
     */
    private boolean
    isToBeDisplayed(Field f) {

        // The flag check comes first, so bit 4 overrides the hide rules: with option 5 (4|1), a
        // flagged field that is equal is still shown, while an unflagged equal field is hidden.
        if ((_record._dialog._fieldDisplayOption & 4)>0 &&
             f.hasFlag() ) return true;

        if ((_record._dialog._fieldDisplayOption & 1) >0 &&
            f.isEqual()) return false;

        if ((_record._dialog._fieldDisplayOption & 2) >0 &&
            f.isEmpty()) return false;

        return true;
    }

    /*
     * add specified field to the list of displayed fields
     */
    protected void
    addDisplayField(ArrayList displayFields, Field f) {
         // Only editable fields are recorded, by name; read-only fields can be displayed yet never
         // appear in the editable list.
         if (f.isEditable()) displayFields.add(f.getName());
    }

    /*
     * return HTML string representation for
     * the java.util.ArrayList of ChildRecords
     */
    protected String
    getChildHtml(String cName) {
        if (_record._custViewData != null)
            return getCustomizedChildHtml(cName);
        else
            return getRegularChildHtml(cName);
    }

    /**
     * Uses the custom column list for this child group when one exists with at least one entry; a
     * null or empty list falls back to the regular layout. A group missing from the map gives an
     * empty string.
     */
    protected String
    getCustomizedChildHtml(String cName) {
        ArrayList arrl = (ArrayList)_record._childRecordMap.get(cName);
        if (arrl == null) return "";

        DisplayField[] customChildFields = _record._custViewData.getChildFieldsAsArr(cName);
        boolean useDefault = (customChildFields == null);

        if (!useDefault) {
            useDefault = customChildFields.length < 1;
        }

        if (useDefault)
            return getRegularChildHtml(cName);

        // The custom names go into a HashSet, so column order follows the set's iteration and
        // duplicate names give one column.
        HashSet set = new HashSet();
        for (int i=0; i<customChildFields.length; i++)
            set.add(customChildFields[i].getName());
        // Labels are forced on for customized child tables.
        return getChildHtml(cName, arrl, set, true);  // Customized
    }

    /**
     * Derives columns from the group itself through getFieldSet; an empty group returns an empty
     * string before getFieldSet can run on it.
     */
    private String
    getRegularChildHtml(String cName) {
        ArrayList arrl = (ArrayList)_record._childRecordMap.get(cName);
        if (arrl.size()<1) return "";
        Set set = getFieldSet(arrl);
        return getChildHtml(cName, arrl, set, false);
    }

    /**
     * Writes one table per child group: caption, a header row from oSet with a leading blank cell
     * for the zoom column, then one row per child built by the child record's getHtmlAsChild with
     * its list index.
     */
    protected String
    getChildHtml(String cName, ArrayList arrl, Set oSet, boolean showLabel) {
        StringBuffer sb = new StringBuffer();
        ChildRecord chr;

        sb.append( "<table border = '1'>");
        sb.append( "<caption align = 'left'>" + cName + ":</caption>\n" );

        boolean setHeader = true;
        for (int i=0; i< arrl.size(); i++) {
            chr=(ChildRecord)arrl.get(i);
            if (setHeader) {
                sb.append( getChildHeader(oSet) );
                setHeader = false;
            }

            sb.append( "<tr>" );
            sb.append( chr.getHtmlAsChild(i, oSet, showLabel) );
            sb.append( "</tr>" );
        }
        sb.append( "</table>\n" );
         
        return sb.toString();
    }

    /*
     * return the zoom link cell with the fields' flag and note images,
     * followed by one cell per field
     */
    public String
    getHtmlAsChild(int i, Set oSet, boolean showLable) {
        StringBuffer sb = new StringBuffer();
        // The zoom link carries action 31 and the child's position i in its group.
        String url = _record.getName() + "?action=" + 31 + "&index=" + i;

        sb.append( "<td>" );

        sb.append( super.getAnchorTag(url, "browse.gif", "zoom") );
        // The flag and note images share the zoom cell, so every row keeps the column count that
        // the blank header cell expects.
        sb.append( getFieldsFlags() + "</td>\n" );  // fields' comment & flag
        sb.append( getHtmlTdAsChild(oSet, showLable) );
        return sb.toString();
    }

    private String
    getHtmlTdAsChild(Set set, boolean showLabel) {
        StringBuffer sb = new StringBuffer();

        // A single column always shows its label, overriding the caller's choice.
        if (set.size() < 2) // only one field
            showLabel = true;

        String colorFmt;
        // All value cells of the row share one background: plain when every field of the record is
        // equal, light blue when any field differs.
        if (isFieldsEqual())
            colorFmt = "<td>";
        else 
            colorFmt = "<td bgcolor = '#E5F4FA'>";

        Iterator it = set.iterator();
        String fname;
        Field field;

        while (it.hasNext()) {
            fname = (String)it.next();
            field = (Field)_record.getFields().get(fname);
            if (field != null) {
                sb.append(field.getshortHtml(colorFmt, showLabel));
            } else {
                // A column name missing from this record still gets an empty cell, so the row
                // stays aligned with the header.
                sb.append(colorFmt + "&nbsp;" + "</td>");
            }
        }
        return sb.toString();
    }

    private boolean
    isFieldsEqual() {
        // Returns true for a record with no fields, since nothing is found unequal.
        Iterator it = _record.getFields().values().iterator();
        Field f;
        while (it.hasNext()) {
            f = (Field)it.next();
            if (f.isEqual() == false)
                return false;
        }
        return true;
    }

    /**
     * Scans all fields once; any flagged field shows the flag image and any field with a label
     * shows the note image. Otherwise the empty image takes that slot, so rows keep the same
     * width.
     */
    protected String
    getFieldsFlags() {
        StringBuffer sb = new StringBuffer();
        boolean isEqual = true, hasFlag=false, hasLabel=false;

        Iterator it = _record.getFields().values().iterator();

        Field f;
        while (it.hasNext()) {
            f = (Field)it.next();
            if (isEqual == true && f.isEqual() == false) isEqual = false;
            if (hasFlag == false && f.hasFlag()) hasFlag=true;
            if (hasLabel == false && f.hasLabel()) hasLabel = true;
        }

        String eGif=HtmlBase.emptyImage;

        if (hasFlag)
            sb.append(super.getImageTag("red_flag.gif"));
        else
            sb.append(eGif);

        if (hasLabel)
            sb.append(super.getImageTag("Note24.gif"));
        else
            sb.append(eGif);

        return sb.toString();
    }

    /**
     * Underscores in column names become spaces for display; setBlank adds a leading empty cell to
     * sit above a zoom column.
     */
    private String
    getChildHeader(Set set, boolean setBlank) {
        StringBuffer sb = new StringBuffer();
        Iterator it=set.iterator();

        sb.append( "<tr>" );
        if (setBlank)
            sb.append( "<td>&nbsp;</td>" );
        while (it.hasNext()) {
            Object o = it.next();
            sb.append( "<td>" + o.toString().replace('_', ' ') + "</td>" ); 
        }
        sb.append( "</tr>" );
        return sb.toString();
    }

    private String
    getChildHeader(Set set) {
        return getChildHeader(set, true);
    }

    /**
     * Chooses a representative child to supply column names: the first child that is a Record and
     * not deleted. If none qualifies, the loop ends on the last child. The list must not be empty.
     */
    private Set
    getFieldSet(ArrayList arrl) {
        ChildRecord chr=null;
        Set set;

        //  stop at the first record that is not deleted
        for (int i=0; i< arrl.size(); i++) {
            chr=(ChildRecord)arrl.get(i);
            if (chr instanceof Record && !((Record)chr).isDeletedRec())
                break;
        }

        set = chr.getFieldSetAsChild();
        HashSet nSet = new HashSet(7); // a quick bucket count
        int i=0;
        Iterator it=set.iterator();
        while (it.hasNext()) {
            nSet.add(it.next());
            // Caps the columns at CHILD_SIZE: a child with 9 field names yields the first 6 in its
            // set's iteration order.
            if (++i==CHILD_SIZE) break;  //set max size to showing
        }
        return nSet;
    }

    /**
     * Copies the elements into a new HashSet, casting each to String, so a set holding any other
     * type throws ClassCastException.
     */
    public static Set
    copySet(Set iset) {
        Set set = new HashSet(20);
        Iterator it = iset.iterator();

        while (it.hasNext()) {
             set.add((String)it.next());
        }
        return set;
    }
}
