package org.priratra.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextUtils {
   private TextUtils() { }
   
   /**
    * s must be no longer than length, otherwise the index goes negative and an exception is
    * thrown. Example: lpad("42", 5, '0') gives "00042".
    */
   public static String lpad(String s, int length, char padChar) {
      char[] padded = new char[length];
      int zeroCount = length - s.length();
      int i;
      for (i = 0; i < zeroCount; i++) {
         padded[i] = padChar;
      }
      for (i = zeroCount; i < length; i++) {
         padded[i] = s.charAt(i - zeroCount);
      }

      return new String(padded);
   }


   public static String lpad(int i, int length, char padChar) {
      return lpad("" + i, length, padChar);
   }


   public static String lpad(int i, int length) {
      return lpad("" + i, length, '0');
   }


   public static String escapeSQL(String s) {
      if (s == null) {
         return null;
      }

      // Returns the same instance when there is nothing to escape.
      if (s.indexOf('\'') == -1) {
         return s;
      }

      final char QUOTE = '\'';

      // A string's characters only need to be escaped if there is at least
      // one quote (').
      StringBuffer escaped = new StringBuffer(s.length());
      int nextQuote = 0;
      for (int i = 0; i < s.length(); i++) {
         char c = s.charAt(i);
         // Each quote is doubled, so O'Brien becomes O''Brien.
         escaped.append(c);
         if (c == QUOTE) {
            escaped.append(QUOTE);
         }
      }
      return escaped.toString();
   }

   public static String quote(String s) {
      String s3 = "\"" + s + "\"";
      return s3;
   }

   /**
    * Replace all occurrences of <code>regex</code> in <code>s</code>
    * with <code>newString</code>.
    */
   public static String swap(String s, String regex, String newString) {
      // regex is compiled on every call. newString is a replacement string, so $ and \ in it act
      // as group references and escapes.
      Pattern p = Pattern.compile(regex);
      Matcher m = p.matcher(s);
      return m.replaceAll(newString);
   }

   public static String[] split(String s, String separator) {
      Pattern p = Pattern.compile(separator);
      return p.split(s);
   }


   /**
    * Determines whether <code>subjectString</code> is "like"
    * <code>pattern</code>.  % is shorthand for regular expression
    * .*, except that the pattern must match the entire string.
    * _ matches exactly one character.
    * <code>pattern</code> need not be a regular expression, though a
    * careless conversion from % to .* and _ to . might result in an
    * invalid pattern.
    */
   public static boolean isLike(String subjectString, String pattern) {
      StringBuffer pBuf = new StringBuffer();
      final char STAR = '%';
      final char ONE = '_';

      // Runs of _ collapse into one counted quantifier: "__at%" becomes ".{2}at.*". Other
      // characters are copied unescaped and keep their regex meaning.
      char[] pChars = pattern.toCharArray();

      int oneCount = 0;
      for (int i = 0; i < pChars.length; i++) {
         char pc = pChars[i];
         if (pc == ONE) {
            oneCount++;
         }
         else {
            if (oneCount > 0) {
               pBuf.append(".{" + oneCount + "}");
               oneCount = 0;
            }
            if (pc == STAR) {
               pBuf.append(".*");
            }
            else {
               pBuf.append(pc);
            }
         }
      }
      if (oneCount > 0) {
         pBuf.append(".{" + oneCount + "}");
      }

      // Pattern.matches requires the whole subject to match, not just a part of it.
      return Pattern.matches(pBuf.toString(), subjectString);
   }

   public static void main(String[] args) {
      System.out.println(swap("I am a peach.", "peach", "apple"));
      System.out.println("Orig = 'What if %1% were.'; changed = " + swap("What if %1% were.", "%1%", "I"));
      System.out.println("Orig = 'What if I were.'; is like '%if%'? = " + isLike("What if I were.", "%if%"));
      System.out.println("Orig = 'What if I were.'; is like '__at%'? = " + isLike("What if I were.", "__at%"));
   }
}
