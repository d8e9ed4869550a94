/*
 * Opens and saves five kinds of file (projects, templates, output, rulesets, criteria) through one
 * shared static JFileChooser. Each kind has its own start location under the application root, and
 * the directories are created when the class loads if they are missing. Each entry point sets the
 * chooser's current directory, and optionally a preselected file, then calls getSaveFile or
 * getOpenFile. On success it stores the chosen file back into that kind's field, so the next
 * dialog of that kind opens beside it. Saving adds a missing extension and asks before
 * overwriting. Opening rejects a missing file or a wrong extension. In each of these cases the
 * dialog is shown again.
 */
package org.priratra.hdms.export;

import java.awt.Container;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import org.priratra.hdms.util.Debug;
import org.priratra.hdms.util.PathUtils;
import org.priratra.util.FileFilterFactory;

public class ExportFileChooser {

	/**
	 * A single chooser is shared by every call, so its state (title, selected file) persists. That
	 * is why each entry point resets the current directory first.
	 */
	private static JFileChooser chooser = new JFileChooser();

	/**
	 * The singleton is built during class initialization. A directory failure there makes the
	 * class fail to initialize.
	 */
	private static ExportFileChooser export = new ExportFileChooser();

	public static final String OUTPUT = "output/";
	public static final String TEMPLATE = "templates/";
	public static final String PROJECT = "projects";
	public static final String RULESET = "rulesets/";
	public static final String CRITERIA = "rulecriteria/";

	private File _projectsDir;

	private File _templatesDir;

	private File _outputDir;

	private File _rulesetsDir;
	
	private File _criteriaDir;

	private ExportFileChooser() {
		ClassLoader loader = getClass().getClassLoader();

		_projectsDir = getDefaultDir(PROJECT, loader);
		_templatesDir = getDefaultDir(TEMPLATE, loader);
		_outputDir = getDefaultDir(OUTPUT, loader);
		_rulesetsDir = getDefaultDir(RULESET, loader);
		_criteriaDir = getDefaultDir(CRITERIA, loader);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
	}

	/**
	 * name is appended to the application root string as it is. An existing directory is reused.
	 * Otherwise a single mkdir runs, and a failure is rethrown as a RuntimeException naming the
	 * path.
	 */
	private File getDefaultDir(String name, ClassLoader loader) {
		File ret = null;

		try {
			String basePath = PathUtils.getApplicationRoot();
			ret =  new File(basePath + name);
			if (!ret.isDirectory()) {
				if (!ret.mkdir())
					throw new Exception();
			}
		} catch (Exception e) {
			throw new RuntimeException("Unable to create directory " + ret, e);
		}
		return ret;
	}

	 /**
	  * After a successful criteria dialog, _criteriaDir holds the chosen file, so this returns
	  * that file's absolute path rather than the original directory's.
	  */
	 public static String getCriteriaDir(){
		return export._criteriaDir.getAbsolutePath();
	 }

	static File getSaveProjectFile(Container parent,
			String title, String extension) {
		return getSaveProjectFile(parent, title, extension, null);
	}

	/**
	 * file, when given, is preselected in the dialog. A successful result replaces _projectsDir
	 * with the selected file. The chooser then uses that file's parent as the start directory the
	 * next time.
	 */
	static File getSaveProjectFile(Container parent,
			String title, String extension, File file) {
		chooser.setCurrentDirectory(export._projectsDir);
		if(file != null) chooser.setSelectedFile(file);
		File ret = getSaveFile(parent, title, extension);
		if (ret != null) {
			export._projectsDir = ret;
		}
		return ret;
	}

	/**
	 * The extension filter is added only for the duration of the dialog, so filters do not pile up
	 * across calls.
	 */
	private static File getSaveFile(Container parent,
			String title, String extension) {
		FileFilter filter = FileFilterFactory.createFileFilter(extension);
		chooser.addChoosableFileFilter(filter);

		File ret = null;
		chooser.setDialogTitle(title);
		int status = chooser.showSaveDialog(parent);
		chooser.removeChoosableFileFilter(filter);
		if (status == JFileChooser.APPROVE_OPTION) {
			ret = chooser.getSelectedFile();
			if (ret != null) {
                // For example, "report" with extension "xml" becomes "report.xml". Because the
                // check ignores case, "report.XML" is left unchanged.
                ret = addExtension(ret, extension);
                // The adjusted file is reselected, so the dialog shows it if checkOverWrite
                // re-shows the dialog.
                chooser.setSelectedFile(ret);
				ret = checkOverWrite(parent, title, extension, ret);
			}
		}
		return ret;
	}


	static File getSaveTemplateFile(Container parent,
			String title, String extension){
		return getSaveTemplateFile(parent, title, extension, null);
	}

	static File getSaveTemplateFile(Container parent,
			String title, String extension, File file) {
		chooser.setCurrentDirectory(export._templatesDir);
		if(file != null) chooser.setSelectedFile(file);
		File ret = getSaveFile(parent, title, extension);
		if (ret != null) {
			export._templatesDir = ret;
		}
		return ret;
	}

	 public static File getSaveOutputFile(Container parent,
			 String title, String extension){
		 return getSaveOutputFile(parent, title, extension, null);
	 }

		static File getSaveOutputFile(Container parent,
				String title, String extension, File file) {
			chooser.setCurrentDirectory(export._outputDir);
			if(file != null) chooser.setSelectedFile(file);
			File ret = getSaveFile(parent, title, extension);
			if (ret != null) {
				export._outputDir = ret;
			}
			return ret;
		}

		public static File getSaveRulesetFile(Container parent,String title,
				String extension){
			return getSaveRulesetFile(parent, title, extension, null);
		}

		static File getSaveRulesetFile(Container parent,
				String title, String extension, File file) {
			chooser.setCurrentDirectory(export._rulesetsDir);
			if(file != null)
				chooser.setSelectedFile(file);

			File ret = getSaveFile(parent, title, extension);
			if (ret != null) {
				export._rulesetsDir = ret;
			}
			return ret;
		}

		public static File getSaveCriteriaFile(Container parent,String title,
				String extension){
			return getSaveCriteriaFile(parent, title, extension, null);
		}

		static File getSaveCriteriaFile(Container parent,
				String title, String extension, File file) {
			chooser.setCurrentDirectory(export._criteriaDir);
			if(file != null)
				chooser.setSelectedFile(file);

			File ret = getSaveFile(parent, title, extension);
			if (ret != null) {
				export._criteriaDir = ret;
			}
			return ret;
		}
	static File getOpenProjectFile(Container parent, String title,
			String extension) {
		chooser.setCurrentDirectory(export._projectsDir);
		File ret = getOpenFile(parent, title, extension);
		if (ret != null) {
			export._projectsDir = ret;
		}
		return ret;
	}

	private static File getOpenFile(Container parent,
			String title, String extension) {
		FileFilter filter = FileFilterFactory.createFileFilter(extension);
		chooser.addChoosableFileFilter(filter);

		File ret = null;
		chooser.setDialogTitle(title);
		int status = chooser.showOpenDialog(parent);
		chooser.removeChoosableFileFilter(filter);
		if (status == JFileChooser.APPROVE_OPTION) {
			ret = chooser.getSelectedFile();
			if (ret != null)
				ret = checkFile(parent, title, extension, ret);
		}
		return ret;
	}

	static File getOpenTemplateFile(Container parent,
			String title, String extension) {
		chooser.setCurrentDirectory(export._templatesDir);
		File ret = getOpenFile(parent, title, extension);
		if (ret != null) {
			export._templatesDir = ret;
		}
		return ret;
	}

	static File getOpenOutputFile(Container parent,
			String title, String extension) {
		chooser.setCurrentDirectory(export._outputDir);
		File ret = getOpenFile(parent, title, extension);
		if (ret != null) {
			export._outputDir = ret;
		}
		return ret;
	}

	public static File getOpenRulesetFile(Container parent,
			String title, String extension) {
		chooser.setCurrentDirectory(export._rulesetsDir);
		File ret = getOpenFile(parent, title, extension);
		if (ret != null) {
			export._rulesetsDir = ret;
		}
		return ret;
	}

	/**
	 * If the last used rule file still exists, it is preselected, which also moves the chooser
	 * into its folder. Otherwise the dialog starts in the rulesets directory.
	 */
	public static File getOpenRulesetFile(Container parent,
			String title, String extension, String lastUsedRuleFile) {
		Debug.println("rulesets dir = " + export._rulesetsDir);
		Debug.println("previous rule file = " + lastUsedRuleFile);
		if(lastUsedRuleFile != null){
			File f = new File(lastUsedRuleFile);
			if(f.exists())
				chooser.setSelectedFile(f);
			else
				chooser.setCurrentDirectory(export._rulesetsDir);
		} else
			chooser.setCurrentDirectory(export._rulesetsDir);

		File ret = getOpenFile(parent, title, extension);
		if (ret != null) {
			export._rulesetsDir = ret;
		}
		return ret;
	}

	public static File getOpenCriteriaFile(Container parent,
			String title, String extension) {
		chooser.setCurrentDirectory(export._criteriaDir);
		File ret = getOpenFile(parent, title, extension);
		if (ret != null) {
			export._criteriaDir = ret;
		}
		return ret;
	}

	/**
	 * Each failed check shows an error and re-shows the open dialog, returning whatever that
	 * dialog returns (null on cancel). The extension comparison here is case-sensitive, so "a.XML"
	 * fails for "xml".
	 */
	private static File checkFile(Container parent, String title,
			String extension, File file) {
		if (!file.exists()) {
			JOptionPane.showMessageDialog(parent, "File not found: "
					+ file.getName(), "File Not Found",
					JOptionPane.ERROR_MESSAGE);
			return getOpenFile(parent, title, extension);
		}
		if (!extension.equals(FileFilterFactory
				.getExtension(file))) {

			JOptionPane.showMessageDialog(parent, "File called "
					+ file.getName() + " should have extention of ."
					+ extension, "Wrong File Extention",
					JOptionPane.ERROR_MESSAGE);
			return getOpenFile(parent, title, extension);
		}
		return file;
	}

	/**
	 * Answering No re-shows the save dialog and returns its result, which may be null if the user
	 * cancels.
	 */
	private static File checkOverWrite(Container parent, String title,
			String extension, File file) {
		if (file.exists()) {

			int reply = JOptionPane.showConfirmDialog(parent,
					"Do you want to over write " + file.getName()
							+ "?", "Over Write Warning",
					JOptionPane.YES_NO_OPTION);
			if (reply == JOptionPane.YES_OPTION) {
				return file;
			} else {
				return getSaveFile(parent, title, extension);
			}
		} else {
			return file;
		}
	}

	/**
	 * Returns f unchanged when it is null or already has the extension (compared ignoring case).
	 */
	private static File addExtension(File f, String extension) {
		if (f != null && !extension.equalsIgnoreCase(FileFilterFactory
						.getExtension(f))) {
			String path = f.getPath() + "." + extension;
			f = new File(path);
		}
		return f;
	}

}
