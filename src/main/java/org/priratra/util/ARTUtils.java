/*
 * Merges the key-value maps that IniFileUtil reads from one or more INI files and renders their
 * values through a WMApp template into a single output file. Both entry points funnel into the
 * array version, and main is a sample driver with fixed paths.
 */
package org.priratra.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import org.priratra.util.wm.WMApp;

public class ARTUtils {

  public static void generateImportSpecsCvsFile(String iniFile, String template, String outputPath) {
    // Wrapping the single path in a one-element array keeps one code path for loading and
    // rendering.
    generateImportSpecsCvsFile(new String[]{iniFile}, template, outputPath);
  }

  public static void generateImportSpecsCvsFile(String[] iniFiles, String template, String outputPath) {

    try {
      HashMap properties = new HashMap();
      for (int index = 0; index < iniFiles.length; index++) {
        // putAll means that when two INI files share a key, the file later in the array wins.
        properties.putAll(IniFileUtil.getProperties(iniFiles[index]));
      }

      // Only the merged values reach the template, as an iterator bound to the name sections, so
      // the keys themselves are not available to it.
      Iterator i = properties.values().iterator();
      HashMap map = new HashMap(1);
      map.put("sections", i);
      WMApp.writeFileTemplate(new File(outputPath), template, map);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void main(String[] args) {
    String[] iniFiles = new String[]{"f:/hdms/bcd_pilot/arev/hdms/ini/hdms_ep.ini", "f:/hdms/bcd_pilot/arev/hdms/ini/hdms_ep2.ini", "f:/hdms/bcd_pilot/arev/hdms/ini/hdms_ep3.ini"};
    String template = "f:/hdms/bcd_pilot/arev/hdms/ini/csvtmp.wmt";
    String outputPath = "c:/temp/test/sample_test.txt";
    ARTUtils.generateImportSpecsCvsFile(iniFiles, template, outputPath);
  }
}
