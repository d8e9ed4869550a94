package org.priratra.hdms.reporting;

import java.io.File;

import javax.swing.filechooser.FileFilter;

import org.priratra.util.FileFilterFactory;

/**
 * This class provides a means to stipulate the
 * FileFilters used during the import/export FileDialog
 * operations within the program.
*/
public class ReportFileFilter extends FileFilter{

    private String _ext;

    /**
     * Specifies that files of any extension
     * will be accepted.
    */
    public ReportFileFilter() {
      _ext = null;
    }
    /**
     * Specifies the extension form (html,json,etc..)
     * without the '.' to be the only accepted
     * extension.  Note if .json is typed, then
     * json will be extracted.
    */
    public ReportFileFilter(String extension) {
      // A null or empty extension means every file is accepted.
      if(extension==null||extension.equals("")){
         _ext=null;
      }
      else{
         if(extension.startsWith(".")){
            _ext = extension.substring(1);
          }
          else{
            _ext = extension;
          }
       }

    }

    /**
     * Whether the given file is accepted by this filter.
    */
    public boolean accept(File f) {
      // Directories are always accepted so the user can still navigate.
      if (f.isDirectory()) {
        return true;
      }
      if(_ext==null){
        return true;
      }
      String extension = FileFilterFactory.getExtension(f);
      // The comparison ignores case, so "HTML" matches "html".
      if (_ext.equalsIgnoreCase(extension)) {
        return true;
      }
      return false;
    }
    /**
     * Returns the extension passed to the constructor.
    */
    public String getExtension(){
      return _ext;
    }
    /**
     * The description of this filter, for example "*.html".
    */
    public String getDescription() {
      String extension = null;
      if(_ext==null){
        extension="*.*";
      }
      else{
        extension = "*."+_ext;
      }
      return extension;
    }
}//end class
