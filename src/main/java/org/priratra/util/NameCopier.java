package org.priratra.util;

import java.util.Hashtable;

/**
 * Generates names when copying objects.  Keeps track of multiple copies
 * of the same object and names them accordingly.  For example, if the
 * function copyName("source") is called once, it returns "Copy 1 of source".
 * If it is called a second time, it returns "Copy 2 of source".
 *
 * Also generates names for brand new rules.  If newName() is called,
 * it returns names in the format "New rule n", in which n increases
 * after each call.
 */
public class NameCopier {
   private Hashtable _namesUseCount = new Hashtable();
   private int _newNameCount = 0;

   public NameCopier() {
   }

   /**
    * Counts are kept per original name, so "a" and "b" each start at "Copy 1 of". A null name
    * fails because Hashtable rejects null keys.
    */
   public String copyName(String origName) {
      int count = 0;
      String s;
      Integer useCount = (Integer)_namesUseCount.get(origName);
      if (useCount == null) {
         count = 1;
         useCount = new Integer(count);
         _namesUseCount.put(origName, useCount);
      }
      else {
         count = useCount.intValue();
         count++;
         useCount = new Integer(count);
         _namesUseCount.put(origName, useCount);
      }

      s = "Copy " + count + " of " + origName;
      return s;
   }

   /**
    * This counter is separate from the copy counts and gives 1 on the first call.
    */
   public String newName() {
      _newNameCount++;
      String s = "New rule " + _newNameCount;
      return s;
   }
}
