package org.priratra.util;

import java.awt.Container;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class FileChooser {

    /**
     * A single static chooser is shared by all calls. The title and filter are set on each call,
     * but the directory and selection carry over from the previous dialog.
     */
    private static JFileChooser _jFileChooser;
    private static FileChooser _fileChooser = null;
    private File _myFile;

    private FileChooser() {
        _jFileChooser = new JFileChooser();
	_jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
	_fileChooser = this;
    }

    public static FileChooser getInstance() {

        if (_fileChooser == null)
            _fileChooser = new FileChooser();

        return _fileChooser;
    }


    /**
     *  Returns a <b>File</b> object using the centered JFileFilter dialog
     *  @param sParent         Component -- the parent of the JFileChooser
     *  @param sTitle          String  -- title of Dialog box
     *  @param sFileExtensions String -- div by "." ex.: "txt.hmz.gif" etc...
     *  @param sPathDirectory  String  -- Null or initial directory name for the dialog.  
     */
    public File getOpenFile(Container parent, String sTitle, String sFileExtensions, String sPathDirectory) {

	// The chosen file is also kept on the shared instance.
	_fileChooser._myFile = getFile(parent, sTitle, sFileExtensions, sPathDirectory, false, false);
	return _fileChooser._myFile;
    }

    /**
     *  Returns a <b>File</b> object using the centered JFileFilter dialog
     *  @param sParent         Component -- the parent of the JFileChooser
     *  @param sTitle          String  -- title of Dialog box
     *  @param sFileExtensions String -- ex.: "txt" "hmz" "pdf" etc...
     *  @param sPathDirectory  String  -- Null or initial directory name for the dialog.  
     */
    public File getSaveFile(Container parent, String sTitle, String sFileExtensions, String sPathDirectory) {

	_fileChooser._myFile = getFile(parent, sTitle, sFileExtensions, sPathDirectory, true, false);
	return _fileChooser._myFile;
    }


    /**
     *	Creates a dialog and returns the selectionfile.
     *
     *	@param sPathDirectory String representing the path of the directory that should be set as the
     *		default.  Null or initial directory name for the dialog.  
     */
    public static File getFile(Container parent, String sTitlePropKey, String sFileExtensions, String sPathDirectory, boolean isSave, boolean bForceOverwritePrompt) {
        return getFile(parent, sTitlePropKey, sFileExtensions, sPathDirectory == null ? null : new File(sPathDirectory), isSave, bForceOverwritePrompt);
    }

    /**
     *	Creates a dialog and returns the selectionfile.
     *
     *	@param sPathDirectory String representing the path of the directory that should be set as the
     *		default. 
     */
    public static File getFile(Container parent, String sTitle, String sFileExtensions, File fileDefault, boolean isSave, boolean bForceOverwritePrompt) {

        File result = null;

        // getFile is static, so this makes sure the shared chooser exists before it is used.
        getInstance();
	if(fileDefault !=  null) {
            // A directory becomes the starting folder; a file is preselected.
            if(fileDefault.isDirectory()) _jFileChooser.setCurrentDirectory(fileDefault);
			else _jFileChooser.setSelectedFile(fileDefault);
	}

        FileFilter ff = new FileFilter(sFileExtensions);
        // The filter is added only for this dialog and removed afterwards, so filters do not pile
        // up across calls.
        _jFileChooser.addChoosableFileFilter(ff);
        _jFileChooser.setDialogTitle(sTitle);
        int nDialogReturnValue;
        if(isSave)
            nDialogReturnValue = _jFileChooser.showSaveDialog(parent);
        else
            nDialogReturnValue = _jFileChooser.showOpenDialog(parent);

        _jFileChooser.removeChoosableFileFilter(ff);

        if (nDialogReturnValue == JFileChooser.APPROVE_OPTION) {
	    File f = _jFileChooser.getSelectedFile();

	    if (f != null) {

	    	// When the name has no extension, sFileExtensions is appended unchanged, giving
	    	// "name." plus that text, unless an existing file is being opened.
	    	if (isSave || !f.exists()) f = addExtension(f, sFileExtensions);

	    	if(isSave) {
                    // When bForceOverwritePrompt is true, an existing file is returned without
                    // asking.
                    if (f.exists() && !bForceOverwritePrompt) {
                        // OK_OPTION and YES_OPTION share the same value, so answering Yes accepts
                        // the file.
                        if (JOptionPane.showConfirmDialog(parent,
                                                          "Do you want to overwrite the " + f.getName() + " file?",
                                                          "Warning--About to Overwrite",
                                                          JOptionPane.YES_NO_OPTION) == JOptionPane.OK_OPTION) {
                            result = f;
			} else result = getFile(parent, sTitle, sFileExtensions, fileDefault, isSave, bForceOverwritePrompt);
		    } else result = f;

	    	} else {

                    // In open mode only an existing file is accepted. Otherwise an error is shown
                    // and the dialog opens again.
                    if (f.exists())
                        result = f;
                    else {
                        JOptionPane.showMessageDialog(parent,
                                                      "The " + f.getName() + " file does not exist.",
                                                      "File Does Not Exist",
                                                      JOptionPane.ERROR_MESSAGE);
                        result = getFile(parent, sTitle, sFileExtensions, fileDefault, isSave, bForceOverwritePrompt);
                    }
                }
            }
        }
        // Null when the dialog is cancelled or no file is selected.
        return result;
    }

    /*
    *  Adds the given extension when the file name has none.
    */
    public static File addExtension(File f, String sFileExtensions) {

    	if(f != null && getExtension(f).length() < 1) {
            f = new File(f.getPath() + "." + sFileExtensions);
    	}
    	return f;
    }

    public static String getExtension(File f) {

        String ext = "",
        s = f.getName();
        int i = s.lastIndexOf('.');

        // The dot must be neither the first nor the last character. ".profile" and "name." have no
        // extension, and "a.tar.gz" gives "gz".
        if(i > 0 && i <  s.length() - 1) {
            ext = s.substring(i + 1);
    	} else {
            ext = "";
    	}
    	return ext;
    }

}
