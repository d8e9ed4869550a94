package org.priratra.hdms.ruleConfig;

import java.io.File;
import java.io.FilenameFilter;

 /**
  * Class used to filter the filenames within the current directory to select only
  * appropriate criteria file - namely .rcr files.
  */
 public class CriteriaFilenameFilter implements FilenameFilter {
  public boolean accept( File dir, String filename ) {
    boolean isReadableFile = false;
    File test =  new File( dir, filename );

    // The extension is compared ignoring case: "a.RCR" passes; directories and names without a dot
    // do not.
    int index = filename.lastIndexOf(".");
    if ( test.isFile() && (index > -1) && 
         ".rcr".equalsIgnoreCase(filename.substring(index)) )
      isReadableFile = true;
    return isReadableFile;
  } // accept()
} // class CriteriaFilenameFilter
