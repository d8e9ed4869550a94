/*
 * Turns schematic rank abbreviations into maps of rank fields, using a tab-delimited pattern table
 * that is read once. The singleton constructor parses the table into a JDOM document and also
 * groups its rows under a search key. The key turns digits 1-5 into '#' and S, N and P into '_'.
 * getConversion looks up each abbreviation's group, takes the first row that isMatch accepts or
 * else the "$default" row, and copies that row's fields with placeholders filled in. _patterns and
 * _patternsDoc are static but are filled only by the constructor, so getInstance must run before
 * either is read.
 */
package org.priratra.hdms.hatransform;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.priratra.util.HtmlEscaper;
import org.priratra.util.JdomUtils;
import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;

public class RankPatternTransformer
{
   private static final String DEFAULT_FIELD_DELIMITER = "\t";
   public static final String DEFAULT_RANK_PATTERN_FILENAME =
      "conf/_rankpatterns.txt";
   public static final String DEFAULT_RANK_PATTERN_XML_FILENAME =
      "conf/_rankpatterns.xml";

   /**
    * Maps a search key to a "root" element that holds, in file order, every Row with that key.
    */
   private static Map _patterns;
   private static Document _patternsDoc;
   private static RankPatternTransformer _singleton;

   private RankPatternTransformer() {
      _patterns = new HashMap(105);
      init();
   }

   /**
    * 
    * @param schematicRankPatterns
    *           Comma-delimited list of abbreviated schematic rank patterns from
    *           HDMS, for example S3B,S3N,S4N,S3S,S4S
    * @param rankPattern
    *           Concrete rank pattern; its first character gives the zygosity.
    * @param rankZType
    *           Type of Rank Zygosity, matched against a pattern's applies_to value.
    * @param rankDate
    *           Value substituted for $rankDate.
    * @return one HashMap of rank properties per schematic rank pattern.
    */
   public static Map[] getConversion(String schematicRankPatterns,
									 String rankPattern, 
									 String rankZType,
									 String rankDate)
   {
      if (_singleton == null)
      {
         getInstance();
      }

      List l = new ArrayList();
      // The concrete pattern must be non-empty; its first character is the zygosity.
      char rankZ = rankPattern.charAt(0);
      // Hybrid only when a comma follows the first character: "S3B,S4N" is hybrid, "S3B" is not.
      boolean isHybrid = schematicRankPatterns.indexOf(",") > 0;
      StringTokenizer st = new StringTokenizer(schematicRankPatterns, ",");
      while (st.hasMoreTokens())
      {
         Element e;
         String spattern = st.nextToken();
         // In a hybrid list a token such as "SZN" is skipped, so the result can hold fewer maps
         // than there are tokens.
         if (isHybrid && spattern.substring(1).equals("ZN")) {
            continue;
         }
         // "S3B" looks up key "_#B"; the lookup gives null when no row has that key.
         Element roots = getCandidateMatches(spattern);
         Iterator iter;
         e = null;
         if (roots != null) {
            iter = roots.getChildren().iterator();
            while (iter.hasNext()) {
               e = (Element) iter.next();
               if (isMatch(e, spattern, rankZ, rankZType)) {
                  break;
               }
               // Resetting e means that running past the last row leaves null and selects the
               // default.
               e = null;
            }
         }
         if (e == null) {
            // "$default" is left unchanged by getSearchString, so the table needs a row whose
            // pattern is exactly $default.
            e = getCandidateMatches("$default").getChild("Row");
         }

         HashMap m = new HashMap(12);
         String schemaPattern = e.getChildText("pattern");
         // With zygosity 'S', matched pattern "_#B" and token "P3B", the character at the '_' is
         // 'P', so rankZ becomes 'P'. rankZ is not reset, so this carries into later tokens.
         if (rankZ == 'S' && schemaPattern.indexOf('_') > 0) {
            char r = spattern.charAt(schemaPattern.indexOf('_'));
            if (r == 'P') {
               rankZ = 'P';
            }
         }
         iter = e.getChildren().iterator();
         while (iter.hasNext()) {
             	 e = (Element) iter.next();
             	 String fld = e.getName();
             	 String val = e.getText();

             	 // Row fields, including pattern and applies_to, are copied by element name:
             	 // "$rank" becomes the token, "$rankDate" becomes rankDate, and "_" in "_3"
             	 // becomes "P3" when rankZ is 'P'.
             	 if (val.equalsIgnoreCase("$rank")) {
             		 val = spattern;
             	 } else if (val.equalsIgnoreCase("$rankDate")) {
             		 val = rankDate;
             	 } else if (val.indexOf('_') >= 0) {
             		 val = val.replace('_', rankZ);
             	 }
                          
             	 // Empty values, and a null rankDate, are left out of the map.
             	 if (val != null && !"".equals(val)) {
             		 m.put(fld,val);
             	 }
         }
         l.add(m);
      }

		// The elements are HashMaps, so callers may cast them to HashMap.
		return (Map[]) l.toArray(new HashMap[0]);
   }

   public static RankPatternTransformer getInstance()
   {
      if (_singleton == null)
      {
         _singleton = new RankPatternTransformer();
      }
      return _singleton;
   }
   
   /**
    * Saves the document parsed when the singleton was created to outPath; errors are printed, not
    * thrown.
    */
   public static void createRankPatternXml(String filePath, String outPath)
   {
      try
      {
         getInstance();
         JdomUtils.saveDocument(new File(outPath), _patternsDoc, true);
      }
      catch (Exception io)
      {
         io.printStackTrace();
      }
   }

   public static void main(String[] args)
   {
      Map[] maps = getConversion("SZN,S3B,S4N,SXM,SU,SE?", "S", "P", "1999-12-18");
   }

   public static void testCreateXML(String[] args)
   {
      String inPath = null;
      String outPath = null;
      if (args.length > 0)
         inPath = args[0];
      if (args.length > 1)
         outPath = args[1];
      if (inPath == null)
         inPath = DEFAULT_RANK_PATTERN_FILENAME;
      if (outPath == null)
         outPath = DEFAULT_RANK_PATTERN_XML_FILENAME;

      try
      {
         createRankPatternXml(inPath, outPath);
      }
      catch (Exception io)
      {
         io.printStackTrace();
      }
   }

   private static Element getCandidateMatches(String rankAbbr)
   {
      return (Element) _patterns.get(getSearchString(rankAbbr));
   }

   private static boolean isMatch(Element e, String spattern, char rankZ, String rankZType)
   {
      // An empty applies_to accepts any zygosity type; otherwise the comparison ignores case.
      String applies = e.getChildText("applies_to");
      if (!"".equals(applies) && !applies.equalsIgnoreCase(rankZType))
         return false;
      char[] crpattern = e.getChildText("pattern").toCharArray();
      // The search key keeps the pattern's length, so rows in the group have the token's length.
      // For row "_#B", token "S3B" and zygosity 'S': 'S' passes '_', '3' passes '#' and 'B' equals
      // 'B'.
      for (int i = 0; i < crpattern.length; i++)
      {
         if (crpattern[i] == '_')
         {
            if (rankZ == 'S' && (spattern.charAt(i) != 'S' && spattern.charAt(i) != 'P')) {
                       return false;
            } else if (rankZ != 'S' && spattern.charAt(i) != rankZ) {
									return false;
            }
         } 
         else if (crpattern[i] != '#' && crpattern[i] != spattern.charAt(i)) {
		   						return false;
         }
      }
      return true;
   }

   private static String getSearchString(String pattern)
   {
      // Digits are replaced first: "S3B" becomes "_#B" and "SU" becomes "_U".
      return pattern.replaceAll("[1-5]", "#").replaceAll("[SNP]", "_");
   }

   private void addToMap(Element e)
   {
      Element group;
      String key;
      key = getSearchString(e.getChildText("pattern"));
      if (_patterns.containsKey(key))
      {
         group = (Element) _patterns.get(key);
      }
      else
      {
         group = new Element("root");
      }
      // The row is cloned because the original is also added under the Spreadsheet root, and a
      // JDOM element can have only one parent.
      group.addContent((Element) e.clone());
      _patterns.put(key, group);
   }

   private void init()
   {
      // Read failures become RuntimeExceptions, so a missing table makes getInstance fail.
      try
      {
         spreadsheetToXML();
      }
      catch (FileNotFoundException e)
      {
         throw new RuntimeException(DEFAULT_RANK_PATTERN_FILENAME
               + "not found", e);
      }
      catch (IOException io)
      {
         throw new RuntimeException("exception while loading "
               + DEFAULT_RANK_PATTERN_FILENAME, io);
      }
   }

   private void spreadsheetToXML() throws FileNotFoundException, IOException
   {
      spreadsheetToXML(DEFAULT_RANK_PATTERN_FILENAME, 2, 0,
            DEFAULT_FIELD_DELIMITER);
   }

   private void spreadsheetToXML(String ssFileName, int startRow,
         int maxNumRows, String delim) throws FileNotFoundException,
         IOException
   {
      List colNameList = new ArrayList();
      Element root = new Element("Spreadsheet");
      BufferedReader in = new BufferedReader(new InputStreamReader(
            new FileInputStream(ssFileName)));
      try
      {
      String line = in.readLine();
      // The first line supplies the column names; an empty file leaves line null here.
      StringTokenizer st = new StringTokenizer(line, delim);
      while (st.hasMoreTokens())
      {
         colNameList.add(st.nextToken());
      }
      int lineNum = 0;
      int numRows = 0;
      int numIgnoredRows = 0;
      while ((line = in.readLine()) != null)
      {
         if (++lineNum < startRow)
            continue;
         // Counts rows only after startRow is reached; with maxNumRows 0 the check never breaks.
         if (++numRows > maxNumRows && maxNumRows > 0)
            break;

         // Delimiters are returned as tokens. A delimiter right after another one yields an
         // empty field, so an empty field still takes its column slot.
         StringTokenizer st2 = new StringTokenizer(line, delim, true);
         Element rowEl = new Element("Row");
         rowEl.setAttribute("id", Integer.toString(lineNum));
         int cnt = 0;
         String val = "";
         String lastVal = "";
         String newCol = "";
         boolean b = true;
         while (st2.hasMoreTokens())
         {
            // A field beyond the header gets a name such as "column 5", which later rows reuse.
            if (colNameList.size() == cnt)
            {
               newCol = "column " + (colNameList.size() + 1);
               colNameList.add(newCol);
            }
            val = st2.nextToken();
            // b is true at the start and after a delimiter. For "a\t\tb" this gives a, an empty
            // field, then b; a trailing tab adds no element.
            if (val.equals(delim) && !b)
            {
               b = true;
               continue;
            }
            newCol = colNameList.get(cnt++).toString();
            Element e = new Element(newCol);
            if (!val.equals(delim) || b)
            {
               b = false;
               if (val.equals(delim))
                  val = "";
               // Text that escaping would change is stored as CDATA.
               if (HtmlEscaper.escape(val).equals(val))
                  e.addContent(val);
               else
                  e.addContent(new CDATA(val));
            }
            rowEl.addContent(e);
         }
         addToMap(rowEl);
         root.addContent(rowEl);
      }
      // Every parse replaces the stored document.
      _patternsDoc = new Document(root);
      }
      finally
      {
         // The reader is closed whether or not parsing succeeds.
         in.close();
      }
   }

}
