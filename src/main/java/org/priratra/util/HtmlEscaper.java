package org.priratra.util;

import java.util.HashMap;

import org.priratra.hdms.util.Test;

public class HtmlEscaper {
  /**
   * Order matters: index i of the first column of this table is also the index into quickEntities
   * built below.
   */
  private static final String[][] entities = { { "&", "amp" }, { "<", "lt" }, { ">", "gt" }, { "\"", "quot" } };
  private static String entityString;
  private static String[] quickEntities;
  private static HashMap entityMap;
  static {
    int length = entities.length;
    StringBuffer ents = new StringBuffer();
    quickEntities = new String[length];
    entityMap = new HashMap(length * 2);
    for (int i = 0; i < length; i++) {
      entityMap.put(entities[i][1], entities[i][0]);
      ents.append(entities[i][0]);
      // Example: '<' is at index 1 of entityString, so it is replaced by quickEntities[1], "&lt;".
      quickEntities[i] = "&" + entities[i][1] + ";";
    }
    entityString = ents.toString();
  }

  /**
   * Only &, <, > and the double quote are escaped; every other character, including the single
   * quote, is copied unchanged.
   */
  public static final String escape( String in) {
    StringBuffer ret = new StringBuffer();
    int len = in.length();

    for (int i = 0; i < len; i++) {
      char c = in.charAt(i);
      int j = entityString.indexOf(c);
      if (j == -1) {
        ret.append(c);
      } else {
        ret.append(quickEntities[j]);
      }
    }

    return ret.toString();
  }

  public static void main( String[] argv) {
    String input = "Test<&>'\"@#";
    Test.println("Original String is " + input);

    String escapedString = escape(input);
    Test.println("Esccaped String is " + escapedString);

    String unescapedString = unescape(escapedString);
    Test.println("Unescaped String is " + unescapedString);
  }

  /**
   * Converts known character entity references back into the characters they represent.
   * Unknown entities are left unchanged.
   *
   * @param    s                   the string to unescape
   *
   * @return   the unescaped representation of <code>s</code>.
   */
  public static String unescape( String s) {
    StringBuffer result = new StringBuffer(s.length());
    StringBuffer entityName = new StringBuffer();
    boolean inEntity = false;

    // build up return string, converting entities (if they exist)
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      // A second '&' before a ';' ends the pending entity, which is written back as plain text.
      if (c == '&') {
        if (inEntity) {
          result.append('&').append(entityName.toString());
          entityName.setLength(0);
        } else {
          inEntity = true;
        }
        continue;
      }
      if (inEntity) {
        if (c == ';') {
          inEntity = false;
          // Only the four named entities resolve; unknown or numeric references such as "&#39;"
          // are kept with their '&' and ';'.
          String resolvedEntity = (String) entityMap.get(entityName.toString());
          if (resolvedEntity == null) {
            result.append('&').append(entityName.toString()).append(';');
          } else {
            // Runs in a single pass, so "&amp;lt;" becomes "&lt;", not "<".
            result.append(resolvedEntity);
          }
          entityName.setLength(0);
        } else {
          entityName.append(c);
        }
      } else {
        result.append(c);
      }
    }
    // cleanup (in case we encountered an ampersand that wasn't terminated)
    if (inEntity) {
      result.append('&').append(entityName);
    }

    return result.toString();
  }

}
