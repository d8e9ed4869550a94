/*
 * Renders one field of a record as HTML fragments for the reconcile view: a full table row with
 * action icons and the old and new values, short cells for child lists, and plain value rows. Each
 * fragment reads the field's old and new values and flags and the record's state (deleted,
 * committed, new, accepted, accept/reject mode), and picks layout, highlighting and strikethrough
 * from them. Values pass through the HtmlBase helpers, which escape them and turn null or empty
 * text into the &nbsp; constant; several methods then test for that constant by reference. Icon
 * links carry the column name and an action code in a pseudo URL.
 */
package org.priratra.hdms.reconcile;

public class FieldHtmlView extends HtmlBase {
    public static final String NULL_STR = "";
    private Field _field;
    private Record _record;
    /**
     * Cached at construction from the field; used as the label and as the host part of every icon
     * link.
     */
    private String _column_name;
    
    public FieldHtmlView(Field field, Record record) {
        _field = field;
        _record = record;
        _column_name = _field.getName();
    }
    
    /**
     * Builds a one-row table of icon cell, name cell and value cell; a field whose values differ
     * gets a tinted background in both cells and shows old and new values together.
     */
    public String getTableHtml() {
        String old_value  = _field.getOldValue();
        String new_value = _field.getNewValue();

        StringBuffer sb = new StringBuffer();
        sb.append("<table cellpadding ='0'><tr>");
        sb.append(getLinker());
        if (_field.isEqual()) sb.append("<td width = '270' align = 'left'  valign = 'top'>");
        else sb.append("<td width = '270' align = 'left'  valign = 'top' bgcolor = '#E5F4FA'>");
        // Labels of fields that are not nullable are bolded.
        if (!_field.isNullable()) sb.append("<b>");
        sb.append(getDispColName() + ":" );
        if (!_field.isNullable()) sb.append("</b>");
        sb.append("</td>");
        if (_field.isEqual()) {
            sb.append("<td width = '500' align = 'left'  valign = 'top'>");
            // An unchanged field on a deleted record that was accepted shows its old value struck
            // out in grey, unless that value is empty.
            if (_record.isDeletedRec() && _record.isAccept()) {
                String temp = truncate(_field.getOldValue());
                // Reference comparison: it matches only when truncate returned the EMPTY_CHAR
                // constant, which happens for a null or empty value.
                if (temp == EMPTY_CHAR) sb.append(temp + "</td>");
                else sb.append("<strike><font color = '#7B8888'>" + 
                        temp + "</font></strike></td>");
            } else {
                sb.append(truncate(_field.getNewValue()) + "</td>");
            }
        } else {
            sb.append("<td width = '500' align = 'left'  valign = 'top' bgcolor = '#E5F4FA'>");
            // A non-empty old value is shown in blue brackets; an empty one gives empty brackets
            // on existing records and nothing on new records.
            if (old_value.length() > 0) {
                sb.append("<font color='blue'>[</font>" + 
                        decoOldValue(truncate(old_value)));
                sb.append("<font color='blue'>]</font>");
            } else if (!_record.isNew()){
                sb.append("<font color='blue'>[</font><font color='blue'>]</font>");
            }
            
            // The break decision uses the raw, untruncated values.
            sb.append(getBr(old_value, new_value));
            
            sb.append(decoNewValue(truncate(new_value)) + "</td>");
        }
        
        sb.append("</tr></table>");
        
        return sb.toString();
    }
    
    /**
     * Only fields with a display value get a rewritten label: upper-cased, with a leading D_ and a
     * trailing _ID removed, e.g. d_owner_id becomes OWNER.
     */
    private String getDispColName() {
        if (_field.hasDispValue()) {
            String name = _column_name.toUpperCase();
            if (name.startsWith("D_")) name = name.substring(2);
            if (name.endsWith("_ID")) name = name.substring(0, name.length() - 3);
            return name;
        }
        return _column_name;
    }
    
    /**
     * Puts the new value on its own line when either value is longer than LONGSIZE (35), the old
     * one is longer than 5 and the new one is non-empty; e.g. a 40-character old value with new
     * value "x" gives <br>, while old value "abc" gives nothing.
     */
    private String getBr(String old_value, String new_value) {
        if ((old_value.length() > LONGSIZE || new_value.length() > LONGSIZE) 
        && old_value.length() > 5 && new_value.length() > 0) {
            return "<br>";
        }
        return "";
    }
    
    /**
     * Uses the dialog's maximum display length; -1 means no limit, only escaping.
     */
    private String truncate(String str) {
        int max = _record._dialog._fieldMaxDisplayLenth;
        if (max == -1) return addEmptyChar(str);
        return truncate(str, max);
    }
    
    /**
     * Deleted records get no icon cell, committed ones a 20-wide cell with only the foreign-key
     * icon. Otherwise the cell is 90 wide, or 135 with two more slots in accept/reject mode; a
     * field that is not editable gets as many blank images (3 or 5) as the editable path has
     * icons, so columns stay aligned.
     */
    private String getLinker() {
        String static_img = emptyImage;
        if (_record.isDeletedRec()) return "";
        if (_record.isCommitted()) {
            return "<td valign = 'top' width = '20'>" + getFKLinker(static_img) + "</td>";
        }
        
        StringBuffer icons = new StringBuffer(static_img + static_img);
        String init_str = "<td valign = 'top' width = '90'>";
        if (_record.isFieldAcceptRejectable()) {
            init_str = "<td valign = 'top' width = '135'>";
            icons.append(static_img + static_img);
        }
        if (!_field.isEditable()) return init_str + icons + static_img + "</td>";
        // For these shape-id fields on EO and EO_SOURCE_FEATURE records, the edit, accept/reject,
        // flag and note slots stay blank and only the foreign-key icon is live.
        if ("EO".equalsIgnoreCase(_record.getName()) && 
            "PRINCIPAL_EO_SHAPE_ID".equalsIgnoreCase(_field.getName()) ||
            "EO_SOURCE_FEATURE".equalsIgnoreCase(_record.getName()) && 
            ("EO_SHAPE_ID".equalsIgnoreCase(_field.getName()) ||
             "SOURCE_FEATURE_SHAPE_ID".equalsIgnoreCase(_field.getName())))
             return init_str + icons + getFKLinker(static_img) + "</td>";

        StringBuffer sb = new StringBuffer();
        sb.append(init_str);
        // A blue pencil marks fields with auditing; both pencils send action 20 with alt text
        // Edit.
        if (_field.hasAuditing()) sb.append(getFieldAnchorTag("pencil_blue.gif", 20, "Edit"));
        else sb.append(getFieldAnchorTag("pencil2.gif", 20, "Edit"));
        if (_record.isFieldAcceptRejectable()) {
            sb.append(getA_R_Linker(static_img));
            sb.append(getFlagLinker());
        }
        sb.append(getNoteLinker(static_img));
        sb.append(getFKLinker(static_img));
        sb.append("</td>");
        
        return sb.toString();
    }
    
    /**
     * A field whose values are equal has nothing to accept or reject, so it gets a blank slot.
     */
    private String getA_R_Linker(String static_img) {
        if (_field.isEqual()) return static_img;
        return getA_R_Linker();
    }
    
    /**
     * Thumbs-down while the field is rejected, thumbs-up otherwise; both send action 21.
     */
    protected String getA_R_Linker() {
        String resource = _field.isReject() ? "thumbs_down_red.gif" : "thumbs_up_green.gif";
        return getFieldAnchorTag(resource, 21);
    }
    
    protected String getFlagLinker() {
        if (_field.hasFlag()) return getFieldAnchorTag("red_flag.gif", 22);
        return getFieldAnchorTag("green_flag.gif", 22);
    }
    
    private String getNoteLinker(String static_img) {
        if (_field.hasLabel()) {
            return getFieldAnchorTag("Note24.gif", 20, _field.getLabel());
        }
        return static_img;
    }
    
    /**
     * The target link (action 23, with description) takes precedence over the holding link; non-FK
     * fields and deleted records get the blank image.
     */
    private String getFKLinker(String static_img) {
        if (!_field.isFkField() || _record.isDeletedRec()) return static_img;
        if (_field.pointToTarget()) return getFieldAnchorTag(
            "inspector.gif", 23, "linked to target db");
        if (_field.pointToHolding()) return getFieldAnchorTag("browse.gif", 23);
        return static_img;
    }
    
    protected String getFieldAnchorTag(String resource, int action) {
        return super.getAnchorTag(_column_name, action, resource, null);
    }
    
    private String getFieldAnchorTag(String resource, int action, String desc) {
        return super.getAnchorTag(_column_name, action, resource, desc);
    }
    
    /**
     * With old set, shows the old value; otherwise the result value, which is the old one when the
     * field is rejected. addEmpty keeps the full escaped text, otherwise it is cut to
     * CHILD_FIELD_LEN (20).
     */
    public String getViewShortHtml(boolean old, boolean addEmpty) {
        String value = _field.getOldValue();
        if (!old) value = _field.isReject() ? value : _field.getNewValue();

        return "<td>" + (addEmpty ? addEmptyChar(value) : trunctChildField(value)) + "</td>";
    }
    
    /**
     * pref opens the cell and this method closes it. Without addEmpty both values are cut to 10
     * characters.
     */
    public String getshortHtml(String pref, boolean addEmpty) {
        String old_value = _field.getOldValue();
        String new_value = _field.getNewValue();

        if (!addEmpty) {
            old_value = truncate(old_value, CHILD_OLD_LEN);
            new_value = truncate(new_value, CHILD_NEW_LEN);
        } else {
            old_value = addEmptyChar(old_value);
            new_value = addEmptyChar(new_value);
        }

        if (_field.isEqual()) {
            return pref + new_value + "</td>";
        }
        
        StringBuffer sb = new StringBuffer();
        sb.append(pref);
        // The placeholder "&nbsp;" is EMPTY_LEN (6) long, so the bracketed old part appears only
        // when the trimmed old text is longer than six characters.
        if (old_value.trim().length() > EMPTY_LEN) {
            sb.append(OLD_BEG + decoOldValue(old_value));
            sb.append(OLD_END);
        }
        sb.append(decoNewValue(new_value));
        
        sb.append("</td>");
        return sb.toString();
    }
    
    public String getOldValueHtml() {
        return getValueHtml(_field.getOldValue());
    }
    
    /**
     * The label here is the raw column name in bold, not the rewritten one used by getTableHtml.
     */
    private String getValueHtml(String value) {
        StringBuffer sb = new StringBuffer();
        sb.append("<tr><td width = '270' align = 'left'  valign = 'top'>");
        sb.append("<b>" + _column_name + ":" + "</b></td>");
        sb.append("<td width = '500' align = 'left'  valign = 'top'>" + addEmptyChar(value) + "</td></tr>");
        
        return sb.toString();
    }
    
    /**
     * A rejected field keeps its old value, so that is the result shown.
     */
    public String getResultValueHtml() {
        return getValueHtml(_field.isReject() ? _field.getOldValue() : _field.getNewValue());
    }
    
    /**
     * The new value is struck out when the whole record is deleted, or in accept/reject mode when
     * the field is not accepted.
     */
    private String decoNewValue(String value) {
        // The placeholder for an empty value is left undecorated.
        if (value == EMPTY_CHAR) return value;
        
        if (_record.isDeletedRec()) 
            return "<strike><font color = '#7B8888'>" + 
                value + "</font></strike>";
        if (_record.isFieldAcceptRejectable() && !_field.isAccept()) {
            return "<strike><font color = '#7B8888'>" + 
                value + "</font></strike>";        }
        return value;
    }
    
    /**
     * The old value is struck out when the record's deletion is accepted, or in accept/reject mode
     * when the field is not rejected.
     */
    private String decoOldValue(String value) {
        if (value == EMPTY_CHAR) return value;
        
        if (_record.isDeletedRec() && _record.isAccept()) 
            return "<strike><font color = '#7B8888'>" + 
                value + "</font></strike>";
        if (_record.isFieldAcceptRejectable() && !_field.isReject()) {
            return "<strike><font color = '#7B8888'>" + 
                value + "</font></strike>";        }
        return value;
    }
}
