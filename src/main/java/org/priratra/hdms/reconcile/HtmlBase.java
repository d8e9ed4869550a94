package org.priratra.hdms.reconcile;

import org.priratra.util.HtmlEscaper;

public class HtmlBase {
    public static final String EMPTY_CHAR = "&nbsp;";
    /**
     * 6, the length of "&nbsp;".
     */
    public static final int EMPTY_LEN = EMPTY_CHAR.length();
    /**
     * Length of a value above which FieldHtmlView may put the new value on its own line.
     */
    public static final int LONGSIZE = 35;
    public static final int CHILD_FIELD_LEN = 20;
    public static final int CHILD_NEW_LEN = 10;
    public static final int CHILD_OLD_LEN = 10;
    
    public static final String NAME_NOT_EQUAL_TD = "<td width = '270' align = 'left'  valign = 'top' bgcolor = '#E5F4FA'>";
    public static final String NAME_EQUAL_TD = "<td width = '270' align = 'left'  valign = 'top'>";
    public static final String DATA_NOT_EQUAL_TD = "<td width = '500' align = 'left'  valign = 'top' bgcolor = '#E5F4FA'>";
    public static final String DATA_EQUAL_TD = "<td width = '500' align = 'left'  valign = 'top'>";
    public static final String OLD_BEG = "<font color='blue'>[</font>";
    public static final String OLD_END = "<font color='blue'>]</font>";
    
    public static String emptyImage = null;
    private static ClassLoader classLoader = null;
    public static final String ACTION_STR = "?action=";
    public static final String INDEX_STR = "&index=";

    /**
     * The static fields are set once, by whichever instance is built first; later instances reuse
     * them.
     */
    public HtmlBase() {
        if (classLoader == null) classLoader = getClass().getClassLoader();
        if (emptyImage == null) emptyImage = getImageTag("empty.gif");
    }

    public static String getLinker(String column, int action, String form) {
        StringBuffer sb = new StringBuffer();
        sb.append("<a href='http://" + column + ACTION_STR);
        sb.append(action + "'>");
        sb.append(form);
        sb.append("</a>");
        
        return sb.toString();
    }
    
    /**
     * Same as above with the index appended, e.g. ...?action=20&index=5.
     */
    public static String getLinker(String column, int action, long id, String form) {
        StringBuffer sb = new StringBuffer();
        sb.append("<a href='http://" + column + ACTION_STR);
        sb.append(action + INDEX_STR + id + "'>");
        sb.append(form);
        sb.append("</a>");
        
        return sb.toString();
    }
    
    public static String trunctChildField(String form) {
        return truncate(form, CHILD_FIELD_LEN);
    }

    /**
     * Escapes first, then cuts to max only when the result is longer than max plus 6; e.g. with
     * max 10, a 16-character result stays whole and a 17-character one becomes 10. Null or empty
     * input gives the placeholder.
     */
    public static String truncate(String form, int max) {
        String tmp = addEmptyChar(form);
        if (tmp.length() > max + EMPTY_LEN) {
            tmp = tmp.substring(0, max);
        }

        return tmp;
    }

    /**
     * For null or empty input the EMPTY_CHAR constant itself is returned, which lets callers
     * detect it by reference.
     */
    public static String addEmptyChar(String form) {
        if (form != null && form.length() != 0) return HtmlEscaper.escape(form);
        
        return EMPTY_CHAR;
    }
    
    /**
     * desc, when given, becomes the image's alt text.
     */
    public String getAnchorTag(String column, int action, String resource, String desc) {
        StringBuffer sb = new StringBuffer();
        sb.append("<a href='http://" + column + ACTION_STR);
        sb.append(action + "'>");
        if (desc == null) sb.append(getImageTag(resource));
        else sb.append(getImageTag(resource, desc));
        sb.append("</a>");
        
        return sb.toString();
    }
    
    public String getAnchorTag(String column, String resource, String desc) {
        
        StringBuffer sb = new StringBuffer();
        sb.append("<a href='http://" + column + "'>");
        if (desc == null) sb.append(getImageTag(resource));
        else sb.append(getImageTag(resource, desc));
        sb.append("</a>");
        
        return sb.toString();
    }
    
    public String getImageTag(String resourceName) {
        StringBuffer sb = new StringBuffer();
        sb.append("<image src = '" + getPath(resourceName) + "'");
        sb.append( " border = '0'>");
        
        return sb.toString();
    }
    
    public String getImageTag(String resourceName, String desc) {
        StringBuffer sb = new StringBuffer();
        sb.append("<image src = '" + getPath(resourceName) + "'");
        sb.append( " alt = '" + desc + "' border = '0'>");
        
        return sb.toString();
    }
    
    public String getPath(String imageName) {
        // The image must exist under images/ on the class path; ClassLoader.getResource returns
        // null otherwise, and calling getPath on that result throws.
        String path = classLoader.getResource("images/" + imageName).getPath();
        return "file://" + path;
    }
}
