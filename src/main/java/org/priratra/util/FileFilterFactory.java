package org.priratra.util;

import java.io.File;

/**
 * Creates the file filters of the file choosers and tells a file's extension.
 */
public class FileFilterFactory {

  public static javax.swing.filechooser.FileFilter createFileFilter( String extension ) {
    return new FileFilter(extension);
  }

  /**
   * @return the text after the last '.' of the file name, or "" when it has none.
   */
  public static String getExtension( File f ) {
    String name = f.getName();
    int i = name.lastIndexOf('.');
    return (i < 0) ? "" : name.substring(i + 1);
  }
}
