/*
 * Accepts directories, plus files whose extension matches one configured extension ignoring case,
 * for a Swing file chooser. With no extension configured, every file is accepted.
 */
package org.priratra.util;

import java.io.File;

public class FileFilter extends javax.swing.filechooser.FileFilter {
  private String _ext;

  public FileFilter() {
    this._ext = null;
  }

  public FileFilter( String inExt ) {
    // Null and "" both mean accept all, and a leading dot is stripped, so ".xml" and "xml" give
    // the same filter.
    if (inExt == null || inExt.equals("")) {
      this._ext = null;
    } else if (inExt.startsWith(".")) {
      this._ext = inExt.substring(1);
    } else {
      this._ext = inExt;
    }
  }

  public boolean accept( File file ) {
    if (file.isDirectory()) { return true; }

    if (_ext == null) { return true; }

    String extension = FileFilterFactory.getExtension(file);
    if (_ext.equalsIgnoreCase(extension)) {
      return true;
    } else {
      return false;
    }
  }

  public String getExtension() {
    return this._ext;
  }

  public String getDescription() {
    if (_ext == null) {
      return "*.*";
    } else {
      return "*."+ this._ext;
    }
  }
}
