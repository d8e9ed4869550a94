package org.priratra.hdms.reporting;

import java.awt.Container;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.priratra.hdms.util.PathUtils;
import org.priratra.util.FileFilterFactory;

/**
 * This class contains the filtering required during the GUI import/export routines.
*/
public class ReportFileChooser {

  /**
   * The dialog is static and created only by the constructor, so getInstance must run before the
   * static getFile is used.
   */
  private static JFileChooser _jFileChooser;
  private static ReportFileChooser _reportFileChooser;
  public static final String TEMPLATE = "reports/templates/";
  public static final String OUTPUT = "reports/output/";
  public static final int LAST_TEMPLATE_DIR = 0;
  public static final int LAST_OUTPUT_DIR = 1;
  public static final int LAST_INPUT_DIR = 2;
  private  File[] _lastUsedDirectories = new File[3];
  private File _myFile;

  /**
   * Set the default file paths for when the file chooser initializes
  */
  private ReportFileChooser() {
    //get last used save directory:
    _lastUsedDirectories[LAST_TEMPLATE_DIR] = getDefaultDir(TEMPLATE);
    _lastUsedDirectories[LAST_OUTPUT_DIR] = getDefaultDir(OUTPUT);
    // A null input directory lets the chooser start in its own default location.
    _lastUsedDirectories[LAST_INPUT_DIR] = getDefaultDir(null);

    //initialize the JFileChooserClass
    _jFileChooser = new JFileChooser();
    _jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    _reportFileChooser = this;
  }

  /**
   * This is a singleton pattern.  getInstance always returns the same object
  */
  public static ReportFileChooser getInstance(){
    if(_reportFileChooser==null){
      _reportFileChooser = new ReportFileChooser();

    }
    return _reportFileChooser;
  }
  
  private static File getDefaultDir(String dirName){
    File dirTemp = null;
    try {
    	// A null name means no default directory.
    	if(dirName==null)
    		return null;
      String applicationRootDirectory = PathUtils.getApplicationRoot();
      // The name is appended directly to the application root, for example root +
      // "reports/output/".
      dirTemp = new File(applicationRootDirectory +dirName);
      if (!dirTemp.isDirectory()) {
        // mkdirs also creates any missing parent directories. Any failure becomes
        // a RuntimeException naming the directory.
        if (!(dirTemp.mkdirs()))
          throw new Exception();
      }

    } catch (Exception e) {
      throw new RuntimeException("Unable to create directory "+dirTemp);
    }
    return dirTemp;
  }
  /**
   * Get a file to open, starting in the last used directory of the given type.
   * @param parent - the container for this action
   * @param header - the title used in the fileDialog
   * @param filter - the extension used in the JFileDialog box
   * @param dirType - index of the last used directory to start in
   */
  public File getOpenFile(Container parent,String header,String filter,int dirType){
  	if(!isValidDirType(dirType)){ return null;}
	_reportFileChooser._myFile = getFile(parent,header,filter,_lastUsedDirectories[dirType],false,false);
	// The chosen file's folder becomes the starting point for the next dialog of this type. A
	// cancelled dialog leaves it unchanged.
	if(_reportFileChooser._myFile!=null)
		_reportFileChooser._lastUsedDirectories[dirType]=_reportFileChooser._myFile.getParentFile();
	
	return _reportFileChooser._myFile;
}
  
  
 
  
  
  /**
   * Get a file location for a Save Action...
   * @param parent - the container for this action
   * @param title - the title used in the fileDialog
   * @param ext - the extension used in the JFileDialog box
   * @param dirType - index of the last used directory to start in
   */					   
  public File getSaveFile(Container parent, String title,String ext,int dirType){
  	if(!isValidDirType(dirType)){ return null;}
	_reportFileChooser._myFile = getFile(parent,title,ext,_lastUsedDirectories[dirType],true,false);
	if(_reportFileChooser._myFile!=null)
		_reportFileChooser._lastUsedDirectories[dirType]=_reportFileChooser._myFile.getParentFile();
	return _reportFileChooser._myFile;
  }
  
  
  
  
  /**
   * Get a file/directory of the specified format and dft directory
   * @param parent - the container for this action
   * @param title - the title used in the fileDialog
   * @param extension - the extension used in the JFileDialog box
   * @param dir - default directory for action
   * @param saveDialog - whether to show a save dialog or an open dialog
   * @param overWriteDefault - if a file with same name exists automatically write over it
   */
  public static File getFile(	Container parent,
  								String title,String extension,File dir,
  								boolean saveDialog,boolean overWriteDefault){
  	int result;
  	
	if(dir!=null){//set the initial directory
		// A path that is not a directory is preselected as a file instead.
		if(dir.isDirectory())
			_jFileChooser.setCurrentDirectory(dir);
		else
			_jFileChooser.setSelectedFile(dir);
	  }
	  ReportFileFilter ff = new ReportFileFilter(extension);
	  // The filter is added for this dialog only and removed after it, so filters do not pile up
	  // across calls.
	  _jFileChooser.addChoosableFileFilter(ff);
	  _jFileChooser.setDialogTitle(title);
	  if(saveDialog){ result = _jFileChooser.showSaveDialog(parent);  }
	  else{ result = _jFileChooser.showOpenDialog(parent);  }
	  _jFileChooser.removeChoosableFileFilter(ff);

	  if(result==JFileChooser.APPROVE_OPTION){
	  	  File file = _jFileChooser.getSelectedFile();
		  if(file==null){ return null;}
	      // The extension is added before the existence checks, so they test the name that will
	      // actually be returned.
	      file = addExtension(file,extension);
		  if(saveDialog==true) { //if we're saving it
		  	if(file.exists()&&(overWriteDefault==false)){
		  		int option = JOptionPane.showConfirmDialog(parent,
									"Do you want to overwrite the "+
									file.getName()+" file?",
									"Warning--About to Overwrite",
									JOptionPane.YES_NO_OPTION
								 );
  				if(option==JOptionPane.YES_OPTION){ //then an OK pressed
  					return file;}
				// Declining the overwrite reopens the dialog, and its result replaces the file.
				file = getFile(parent,title,extension,dir,saveDialog,overWriteDefault);
		  	}
		  }
		  else{ //if we're opening it
		  		if(!file.exists()){
		  		   JOptionPane.showMessageDialog(parent,"The "+
		  		   								file.getName()+" file does not exist.",
		  		   								"File Does Not Exist",
		  		   								JOptionPane.ERROR_MESSAGE
												);
		  		   // Choosing a missing file to open shows an error and reopens the dialog.
		  		   return getFile(parent,title,extension,dir,saveDialog,overWriteDefault);
	  		   }
	  	 }
	  	 return file;
	  }
	  // Cancel or close returns null.
	  return null;
  }
  /**
   * Sets the last used directory of the given index from a path
   * relative to the application root, creating it if needed.
  */
  public void setLastUsedDir(int dirIndex,String newPath){
    setLastUsedDir(dirIndex,getDefaultDir(newPath));
  }
    
  public void setLastUsedDir(int dirIndex,File newDir){
  	if(!isValidDirType(dirIndex)){ return; }
	// A path that is neither a directory nor a file leaves the entry unchanged.
	if(newDir.isDirectory())
    	_reportFileChooser._lastUsedDirectories[dirIndex] = newDir;
	else if(newDir.isFile()){
		_reportFileChooser._lastUsedDirectories[dirIndex] = newDir.getParentFile();
	}
  }  
  private boolean isValidDirType(int dirType){
  	// Valid indexes are 0 to 2: LAST_TEMPLATE_DIR, LAST_OUTPUT_DIR, LAST_INPUT_DIR.
  	if(dirType>_lastUsedDirectories.length-1 ||
  		dirType<0){
  		return false;
  	}
  	return true;
  }
  
  /**
   * The purpose is to get the last used path name/directory
   * for the combination application/Select Action/filter.
  */
  public File getLastUsedDir(int dirType){
  		
		if(!isValidDirType(dirType)){ return null;}
    return _reportFileChooser._lastUsedDirectories[dirType];
  }

  /**
   * Ensures that a file has an extension, appending the given one if it has none.
   * @param selectedFile the chosen file
   * @param ext the extension to append, without the '.'
   * @return the file with an extension
   */
  public static File addExtension(File selectedFile, String ext){
    // Applies only when there is no extension: "report" with "html" gives "report.html", while
    // "a.txt" is kept.
    if((selectedFile!=null)&&(FileFilterFactory.getExtension(selectedFile).length()<1)){
      String s = selectedFile.getPath()+".";
      s += ext;
      return new File(s);
   }
   return selectedFile;
  }

}//end class
