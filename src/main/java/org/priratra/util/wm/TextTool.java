package org.priratra.util.wm;

import java.util.regex.Pattern;

import org.priratra.util.HtmlEscaper;
import org.webmacro.Context;
import org.webmacro.PropertyException;

/**
 * Provides additional String-related directives to those natively defined by
 * webmacro.servlet.TextTool.
 */
public class TextTool extends org.webmacro.servlet.TextTool
  {
  private static TextTool _singleton = new TextTool();

  public static boolean isLike(String subject, String like)
    {
    StringBuffer regexBuf = new StringBuffer();
    char[] chars = like.toCharArray();
    int underscores = 0;
    for (int i = 0; i < chars.length; i++)
      {
      char aChar = chars[i];
      if (aChar == '%')
        {
        regexBuf.append(".*");
        }
      else if (aChar == '_')
        {
        underscores++;
        }
      else
        {
        if (underscores > 0)
          {
          regexBuf.append(".{" + underscores + "}");
          underscores = 0;
          }
        regexBuf.append(Pattern.quote(String.valueOf(aChar)));
        }
      }
    // underscores at the end of the pattern
    if (underscores > 0)
      {
      regexBuf.append(".{" + underscores + "}");
      }

    return Pattern.matches(regexBuf.toString(), subject);
    }

  /**
   * Function that returns HTML-escaped <code>String</code> corresponding to the inputted <code>htmltxt</code>.<br/><br/>
   *
   * @param htmltxt
   * @see HtmlEscaper#escape(String)
   * @see HtmlEscaper
   */
  public static String HTMLEscape(String htmltxt)
    {
    return htmltxt == null ? "" : HtmlEscaper.escape(htmltxt);
    }

  /**
   * Returns the shared <code>TextTool</code> instance.
   */
  public Object init(Context ctx) throws PropertyException
    {
    return _singleton;
    }

  }
