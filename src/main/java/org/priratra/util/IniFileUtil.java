/*
 * Reads INI-style files: lines starting with ';' are skipped, '[name]' lines open sections and
 * 'key=value' lines set properties. Keys and values are not trimmed, and a line with '=' at
 * position 0 is ignored.
 */
package org.priratra.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

public class IniFileUtil {

  public static Properties load( String filenameSectionPair)
  throws FileNotFoundException, IOException {
    // Splits at the first comma: "app.ini,db" reads section db of app.ini, and a name without a
    // comma reads the whole file.
    if (filenameSectionPair.indexOf (",") != -1) {
      return load(
        new File(filenameSectionPair.substring(0, filenameSectionPair.indexOf(","))),
        filenameSectionPair.substring(filenameSectionPair.indexOf(",")+1));
    } else {
      return load(new File(filenameSectionPair),null);
    }
  }

  public static Properties load( String filename, String section)
  throws FileNotFoundException, IOException {
    return load(new File(filename),section);
  }



  public static HashMap getProperties(String filename)
    throws FileNotFoundException, IOException
  {
    return getProperties( new File(filename));
  }

  public static HashMap  getProperties( File f)
    throws FileNotFoundException, IOException
  {
    BufferedReader br = new BufferedReader(new FileReader(f));
    try {
    String s = null;
    boolean inSection = false;
    Properties properties = new Properties ();
    HashMap hashMap  = new HashMap();
    String sectionName = null;
    while ((s = br.readLine()) != null) {
      if (s.length() < 1) continue;
      if (s.substring(0,1).equals(";")) continue;
      if (s.substring(0,1).equals("[")) {
        // Stores the finished section before switching. Lines before the first header land under
        // the null key, and a repeated header reopens the Properties already stored for that name.
        hashMap.put(sectionName , properties);
        sectionName = s.substring(1,s.indexOf("]"));
        if (hashMap.get(sectionName) != null) {
          properties = (Properties)hashMap.get(sectionName);
        } else {
          properties = new Properties ();
        }

      } else if (s.indexOf("=")>0) {
           properties.setProperty(s.substring(0,s.indexOf("=")), s.substring(s.indexOf("=")+1));
      }

    }
    hashMap.put(sectionName , properties);
    return hashMap;
    } finally {
      br.close();
    }
  }


  /**
   * A named section keeps only lines between a header matching it case-insensitively and the next
   * header. A null section never treats lines as headers, so every key=value line goes into one
   * Properties and a later key replaces an earlier one.
   */
  public static Properties load( File f, String section)
  throws FileNotFoundException, IOException {
    BufferedReader br = new BufferedReader(new FileReader(f));
    try {
    String s = null;
    boolean inSection = false;
    String sectionPrefix = "";
    Properties properties = new Properties ();

    while ((s = br.readLine()) != null) {
      if (s.length() < 1) continue;
      if (s.substring(0,1).equals(";")) continue;
      if (section != null && s.substring(0,1).equals("[")) {
        sectionPrefix = s.substring(1,s.indexOf("]"));
        if (section.equalsIgnoreCase(sectionPrefix)) {
          inSection = true;
        } else {
          inSection = false;
        }
      }
      else if ((inSection && sectionPrefix.length() > 0) || (section == null)) {
        if (s.indexOf("=")>0) {
          String propertyName = s.substring(0,s.indexOf("="));
          String propertyValue = s.substring(s.indexOf("=")+1);

          if (section == null && sectionPrefix.length() > 0 )
            propertyName = sectionPrefix +"." + propertyName;
          properties.setProperty(propertyName,propertyValue);
        }
      }

    }
    return properties;
    } finally {
      br.close();
    }
  }


}
