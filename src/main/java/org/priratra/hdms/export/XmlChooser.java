/*
 * Static helpers that prompt for an open or save file of a given extension through one shared
 * JFileChooser, so the last directory and selection carry over between calls. Each call adds a
 * filter for the extension, shows the dialog, then removes the filter. Save choices get the
 * extension appended if it is missing and must confirm any overwrite, while open choices must
 * exist and have the extension. A rejected choice restarts the prompt by recursion, and cancelling
 * returns null. main is a standalone run that shows an open dialog and a save dialog, then exits.
 */
package org.priratra.hdms.export;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

import org.priratra.hdms.exchange.B4XFrame;
import org.priratra.util.FileFilterFactory;

public class XmlChooser
{
	private static JFileChooser chooser = new JFileChooser();

	public static void main(String[] args) throws Exception
	{
		JFrame frm = new B4XFrame();
		ToolTipManager.sharedInstance().setInitialDelay(50);

		// setLookAndFeel throws if this class is not available, and since main declares Exception,
		// the run ends there.
		String winLookAndFeel = "com.sun.java.swing.plaf.windows.WindowsLookAndFeel";
		UIManager.setLookAndFeel( winLookAndFeel);

		Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
		frm.setSize(screenDim.width -10, screenDim.height -20);
		frm.show();

		JFileChooser jfc = new JFileChooser();

		jfc.showOpenDialog(frm);
		jfc.showSaveDialog(frm);

		System.exit(0);
	}

/**
Prompt the user for a file name to save to.
@parm: parent is the parent container.
@parm: title is the title given to the file chooser dialog.
@parm: extension is the xml file extension, without the dot.
*/
	public static File getSaveFile( Container parent, String title, String extension)
	{
		return getSaveFile( parent,title,extension,null);
	}

	public static File getSaveFile( Container parent, String title, String extension, File currentFile)
	{
		// currentFile preselects an entry; checkOverWrite passes the refused file's parent
		// directory here.
		if( currentFile != null) chooser.setSelectedFile( currentFile);
		FileFilter fileFilter = FileFilterFactory.createFileFilter(extension);
		chooser.addChoosableFileFilter( fileFilter);
		File selectedFile = null;
		chooser.setDialogTitle(title);
		int response = chooser.showSaveDialog( parent);
		chooser.removeChoosableFileFilter(fileFilter);
		if( response == JFileChooser.APPROVE_OPTION)
			return checkOverWrite( parent,title,extension, addExtension( chooser.getSelectedFile(), extension));
		chooser.setCurrentDirectory(selectedFile);
		return null;
	}

/**
Prompt the user for a file to open.
@parm: parent is the parent container.
@parm: title is the title given to the file chooser dialog.
@parm: extension is the xml file extension, without the dot.
*/
	public static File getOpenFile( Container parent, String title, String extension)
	{
		FileFilter fileFilter = FileFilterFactory.createFileFilter(extension);
		chooser.addChoosableFileFilter( fileFilter);
		File selectedFile = null;
		chooser.setDialogTitle( title);
		int response = chooser.showOpenDialog( parent);
		chooser.removeChoosableFileFilter(fileFilter);
		if( response == JFileChooser.APPROVE_OPTION)
		{
			selectedFile = chooser.getSelectedFile();
			if( selectedFile != null)
				selectedFile = checkFile( parent, title, extension, selectedFile);
		}
		chooser.setCurrentDirectory(selectedFile);
		return selectedFile;
	}

	/** Prompts user and returns file */
	public static File getFile( Container parent, String title,
			String extension, File currentFile)
	{
		if(currentFile != null)
			chooser.setSelectedFile(currentFile);
		FileFilter fileFilter = FileFilterFactory.createFileFilter(
			extension);
		chooser.addChoosableFileFilter(fileFilter);
		File selectedFile = null;
		chooser.setDialogTitle(title);
		// An empty title throws here from charAt(0).
		chooser.setApproveButtonMnemonic(title.charAt(0));
		chooser.removeChoosableFileFilter(fileFilter);
		// showDialog uses the title as the approve button text, with its first letter as the
		// mnemonic.
		int response = chooser.showDialog(parent, title);

		if(response == JFileChooser.APPROVE_OPTION)
		{
			selectedFile = chooser.getSelectedFile();
			selectedFile = addExtension( selectedFile,extension);
		}
		chooser.setCurrentDirectory(selectedFile);
		return selectedFile;
	}

	public static File getFile( Container parent, String title,
			String extension)
	{
		return getFile(parent,title,extension,null);
	}

	private static File checkFile( Container parent,String title,String xmlExtension,File choosenFile)
	{
		// A missing file or a wrong extension shows an error and calls getOpenFile again, so the
		// user loops until a valid file is chosen or the dialog is cancelled.
		if( !choosenFile.exists())
		{
			JOptionPane.showMessageDialog(
				parent,
				"File not found: " + choosenFile.getName(),
				"File Not Found",
				JOptionPane.ERROR_MESSAGE);
			return getOpenFile( parent,title,xmlExtension);
		}
		String optionExtension = FileFilterFactory.getExtension( choosenFile);
		if( !xmlExtension.equalsIgnoreCase( optionExtension))
		{
			JOptionPane.showMessageDialog(
				parent,
				"File called " + choosenFile.getName() + " should have extension of ." + xmlExtension,
				"Wrong File Extension",
				JOptionPane.ERROR_MESSAGE);
			return getOpenFile( parent,title,xmlExtension);
		}
		return choosenFile;
	}

	private static File checkOverWrite( Container parent,String title,String xmlExtension,File choosenFile)
	{
		if( choosenFile.exists())
		{
			int response = JOptionPane.showConfirmDialog(
				parent,
				"Do you want to over write " + choosenFile.getName() + "?",
				"Over Write Warning",
				JOptionPane.YES_NO_OPTION);
			if( response == JOptionPane.YES_OPTION) return choosenFile;
			// Declining reopens the save dialog at the same folder and returns whatever that new
			// prompt returns.
			return getSaveFile( parent,title,xmlExtension,choosenFile.getParentFile());
		}
		return choosenFile;
	}

	private static File addExtension( File file, String extension)
	{
		// Example: for extension xml, report becomes report.xml and report.XML is kept as is; if
		// getExtension reports txt for a.txt, the result is a.txt.xml. A null file is returned
		// unchanged.
		if( file != null && !extension.equalsIgnoreCase(
			FileFilterFactory.getExtension(file)))
		{
			String filename = file.getPath() + "." + extension;
			file = new File(filename);
		}
		return file;
	}
}
