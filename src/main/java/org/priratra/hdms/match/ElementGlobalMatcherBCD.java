/*
 * Inherits every EGT matching step from ElementGlobalMatcher without overriding it, declares
 * GNAME_ID and ELCODE_BCD as its field list, and runs one record by ID from the command line.
 */
package org.priratra.hdms.match;

import java.util.Arrays;

/**
 * Matching rules for EGTs, declaring GNAME_ID and ELCODE_BCD as its match fields.
 */
public class ElementGlobalMatcherBCD
      extends ElementGlobalMatcher
{
   private static final String[] BCD_MATCH_FIELDS =
      new String[] { "GNAME_ID", "ELCODE_BCD" };

   /**
    * List.toString renders this as [GNAME_ID, ELCODE_BCD].
    */
   public static final String BCD_MATCH_FIELDS_DISPLAY = Arrays
         .asList(BCD_MATCH_FIELDS).toString();

   protected static String[] _matchFields = BCD_MATCH_FIELDS;

   protected static String _matchFieldsDisplay = BCD_MATCH_FIELDS_DISPLAY;

   public static void main(String[] args)
      throws Exception
   {

      ElementGlobalMatcherBCD egm = new ElementGlobalMatcherBCD();
      // Matches the record whose ID is args[0] and prints the match key and candidate count; a
      // non-numeric argument throws NumberFormatException.
      egm.test(Long.parseLong(args[0]));
   }

}
