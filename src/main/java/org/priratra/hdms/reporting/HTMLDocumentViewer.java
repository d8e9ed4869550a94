/*
 * Lets a user choose a project id and a report template, run a HoldingAreaExtract that writes HTML
 * to a temporary file, and then view, save or open that output in an external browser. The north
 * panel's fields and buttons forward to setProjectId, setTemplate, executeReport and setDocument;
 * the south panel holds save, status, close and browser controls. Report output reaches the
 * JEditorPane through setDocument(File, true), which rejects files over MAX_SIZE_TO_VIEW and
 * otherwise loads through HTMLDocumentLoader. Status and field updates are painted at once because
 * all of this work runs on the calling thread.
 */
package org.priratra.hdms.reporting;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.text.html.HTMLDocument;

import org.priratra.hdms.exchange.B4XFrame;
import org.priratra.hdms.util.Debug;
import org.priratra.util.FileUtil;
import org.priratra.util.LogUtil;

public class HTMLDocumentViewer 
extends B4XFrame
{
	/**
	 * Checked twice: against the file length in bytes before loading, and against the loaded
	 * document's length after parsing. A 2,000,000-byte file never reaches the loader.
	 */
	private static final int MAX_SIZE_TO_VIEW = 1000000; // 1 MB

	/**
	 * Shared by every instance; load, save, report and browser-launch failures are logged here at
	 * SEVERE.
	 */
	private static Logger
	_log = LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool");

	private HTMLDocumentLoader _loader;

	private JButton _openFileForView;
	private JButton _saveFileAs;
	private JButton _openTemplate;
	private JButton _executeReport;
	private JTextField _viewFileField;
	private JTextField _saveFileField;
	JTextField _projectIdField;
	private JTextField _openTemplateFileField;

	private JEditorPane _pane;
	/**
	 * Self reference set in the constructor; the anonymous listeners call back through it.
	 */
	HTMLDocumentViewer _viewer;
	private JLabel _loadingState;
	private JPanel _panelNorth, _panelSouth;

	/**
	 * File currently shown; save-as copies from it and "Open In Browser" opens it.
	 */
	private File _viewFile;
	/**
	 * One constraints object serves both panels: getNorthComponent creates it and
	 * getSouthComponent only resets it, so the north panel must be built first.
	 */
	private GridBagConstraints _c;

	private String _templateFileName;
	/**
	 * -1 means no project. The int default 0 counts as a valid id, so only a missing template
	 * keeps Execute disabled at startup.
	 */
	private int _projID;

	/**
	 * Created on the first report run and reused afterwards; destroyed by dispose or finalize.
	 */
	private HoldingAreaExtract _process;

	public HTMLDocumentViewer()
	{
		super("HDMS HTML Report Generator and Viewer");

		// The north panel must be added before the south one, because the south panel reuses the
		// constraints object the north panel creates.
		getContentPane().add(getNorthComponent(),BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(getCenterComponent(),
				ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED),
				BorderLayout.CENTER);
		getContentPane().add(getSouthComponent(),BorderLayout.SOUTH);		

		// Assigned after the panels exist; the panels' listeners only use these later, when they
		// fire.
		_viewer = this;
		_chooser = ReportFileChooser.getInstance();
		_loader = new HTMLDocumentLoader();
	}

	protected JPanel getNorthComponent()
	{
		// Built once and cached, so repeated calls return the same panel and do not add listeners
		// again.
		if (_panelNorth != null) return _panelNorth;
		
		_panelNorth = new JPanel();
		_panelNorth.setLayout(new GridBagLayout());

		// GridBagLayout copies the constraints on each add, so mutating this object between adds
		// does not disturb earlier components.
		_c = new GridBagConstraints();
		_c.gridwidth = 1;
		_c.gridheight = 1;
		_c.anchor = GridBagConstraints.EAST;
		_c.fill = GridBagConstraints.NONE;
		_c.weightx = 0.0;
		_c.weighty = 0.0;

		// Rows: 0 project id, 1 template, 2 execute button, 3 view file; column 3 holds the "..."
		// browse buttons.
		_c.gridy=0;
		_c.gridx=0;
		JLabel ppl = new JLabel("Project ID: ",JLabel.RIGHT);
		_panelNorth.add(ppl, _c);

		_c.anchor = GridBagConstraints.WEST;
		_c.gridx = 1;
		_projectIdField = new JTextField(10);
		_panelNorth.add(_projectIdField, _c);

		_c.gridy = 1;
		_c.anchor = GridBagConstraints.EAST;
		_c.gridx = 0;
		JLabel otfl = new JLabel("Report Template: ",JLabel.RIGHT);
		_panelNorth.add(otfl,_c);
		_c.weightx = 1.0;
		_c.gridx = 1;
		_c.gridwidth=2;
		_c.fill = GridBagConstraints.HORIZONTAL;
		_openTemplateFileField = new JTextField(32);
		_panelNorth.add(_openTemplateFileField,_c);

		_c.weightx = 0.0;
		_c.gridwidth=1;
		_c.fill = GridBagConstraints.NONE;
		_c.gridx = 3;
		_openTemplate = new JButton("...");
		_panelNorth.add(_openTemplate, _c);

		_c.gridy = 2;
		_c.anchor = GridBagConstraints.WEST;
		_c.gridwidth=2;
		_c.gridx = 1;
		_executeReport = new JButton("Execute Report Now");
		// Template is still null here, so the button starts disabled.
		readyToRunReport();

		_panelNorth.add(_executeReport,_c);

		_c.gridy = 3;
		_c.gridx = 0;
		_c.weightx = 0.0;
		_c.fill = GridBagConstraints.NONE;
		JLabel vffl = new JLabel("View File: ",JLabel.RIGHT);
		_panelNorth.add(vffl,_c);
		_c.gridx = 1;
		_c.weightx = 1.0;
		_c.gridwidth=2;
		_c.fill = GridBagConstraints.HORIZONTAL;
		_viewFileField = new JTextField(32);
		_panelNorth.add(_viewFileField,_c);

		_c.gridx = 3;
		_c.weightx = 0.0;
		_c.gridwidth = 1;
		_c.fill = GridBagConstraints.NONE;
		_openFileForView = new JButton("...");
		_panelNorth.add(_openFileForView,_c);

		// Enter and focus loss both parse the text; a non-numeric entry clears the field and sets
		// the id to -1.
		_projectIdField.addActionListener(new ActionListener(){
		public void actionPerformed(ActionEvent e){
			_viewer.setProjectId(_projectIdField.getText());
		}});

		_projectIdField.addFocusListener(new FocusAdapter()
		{
			public void focusLost(FocusEvent e)
			{
				_viewer.setProjectId(_projectIdField.getText());
			}
		});

	_openTemplate.addActionListener(new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			_viewer.openTemplateAction((JComponent)e.getSource());
			}
	});

	_openTemplateFileField.addActionListener(new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			_viewer.setTemplate(_openTemplateFileField.getText());
			}
	});

	_executeReport.addActionListener(new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			_viewer.executeReport();
		}
	});

	_openFileForView.addActionListener(new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			_viewer.openDocumentAction((JComponent)e.getSource());
		}
	});

	_viewFileField.addActionListener(new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			_viewer.setDocument(_viewFileField.getText());
		}
	});

	return _panelNorth;
}

protected JEditorPane getCenterComponent()
{
	// Not cached like the side panels; each call replaces _pane with a new pane.
	_pane = new JEditorPane();
	_pane.setContentType("text/html");
	_pane.setEditable(false);
	_pane.addPropertyChangeListener(new PropertyChangeListener()
	{
		public void propertyChange(PropertyChangeEvent evt)
		{
			// setDocument(URL) fires this event by hand on success and on the too-large path, so
			// loadComplete runs in both cases; on the too-large path loadFailed then overwrites
			// the status with "Failed.".
			if (evt.getPropertyName().equals("page"))
			loadComplete();
		}
	});

	return(_pane);
}

protected JPanel getSouthComponent()
{
	if (_panelSouth != null) return _panelSouth;
	
	_panelSouth = new JPanel();
	_panelSouth.setLayout(new GridBagLayout());

	// Resets the constraints left over from the north panel. Rows: 0 save-as, 1 status, 2 Close
	// and Open In Browser.
	_c.gridwidth = 1;
	_c.gridheight = 1;
	_c.anchor = GridBagConstraints.EAST;
	_c.fill = GridBagConstraints.NONE;
	_c.weightx = 0.0;
	_c.weighty = 0.0;
	_c.gridx = 0;
	_c.gridy = 0;

	JLabel savel = new JLabel("Save as: ",JLabel.RIGHT);
	_panelSouth.add(savel, _c);
	_c.gridy = 1;
	JLabel msgl = new JLabel("Status: ",JLabel.RIGHT);
	_panelSouth.add(msgl, _c);

	_c.weightx = 1.0;
	_c.gridx = 1;
	_c.gridy = 0;
	_c.fill = GridBagConstraints.HORIZONTAL;
	_saveFileField = new JTextField(32);
	_panelSouth.add(_saveFileField, _c);

	// Blank text gives the status label some initial width before any message is set.
	_loadingState = new JLabel("                  ", JLabel.LEFT);
	_loadingState.setForeground(Color.black);
	_c.gridy = 1;
	_panelSouth.add(_loadingState, _c);

	_c.weightx = 0.0;
	_c.gridx = 2;
	_c.gridy = 0;
	_saveFileAs = new JButton("...");
	_panelSouth.add(_saveFileAs, _c);

	_c.gridy = 2;
	_c.gridx = 1;
	_c.fill = GridBagConstraints.NONE;
	_c.anchor = GridBagConstraints.CENTER;

	JButton closeBtn = new JButton("Close");
	closeBtn.addActionListener(new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			// Sends WINDOW_CLOSING through the normal event path, so registered window listeners
			// react as if the title-bar close was used.
			_viewer.processWindowEvent(new WindowEvent(_viewer,WindowEvent.WINDOW_CLOSING));
			}
	});
	_panelSouth.add(closeBtn, _c);

	_c.gridx = 2;
	_c.anchor = GridBagConstraints.EAST;
	JButton openBrowserBtn = new JButton("Open In Browser");
	openBrowserBtn.addActionListener(new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			_viewer.openInBrowser();
			}
	});
	_panelSouth.add(openBrowserBtn, _c);

	_saveFileField.addActionListener(new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			// Enter copies the currently viewed file to the typed path.
			_viewer.saveDocumentAs(new File(_saveFileField.getText()));
			}
	});

	_saveFileAs.addActionListener(new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			_viewer.saveDocumentAction((JComponent)e.getSource());
			}
	});

	return _panelSouth;
}

// public interface method
public void setProjectId(String id)
{
	// "12" becomes 12; "abc" or "" throws, and the id becomes -1 with the field cleared.
	try
	{
		int newid = Integer.parseInt(id);
		_viewer.setProjectId(newid);
	} catch (NumberFormatException e){
		_viewer.setProjectId(-1);
		_projectIdField.setText("");
		_viewer.paintComponent(_projectIdField);
	}
}

public void setProjectId(int id)
{
	// Any negative id is stored as -1; for example -5 leaves the field blank and disables Execute.
	if (id < 0)
	{
		_projID = -1;
		_projectIdField.setText("");
	} else {
		_projID = id;
		_projectIdField.setText(Integer.toString(_projID));
	}
	paintComponent(_projectIdField);
	readyToRunReport();
}

public void setTemplate(String fileName)
{
	// Null or empty clears the template, which disables Execute.
	if (fileName == null || fileName.equals(""))
	{
		_templateFileName = null;
		_openTemplateFileField.setText("");
	} else {
		_templateFileName = fileName;
		_openTemplateFileField.setText(_templateFileName);
	}
	paintComponent(_openTemplateFileField);
	readyToRunReport();
}

public void setDocument(File doc)
{
	setDocument(doc, false);
}

public void setDocument(String filename)
{
	setDocument(new File(filename));
}

/**
 * Returns true only when the parsed document is placed in the pane. The view field is disabled
 * during the load and is re-enabled by loadComplete or loadFailed.
 */
public boolean setDocument(URL page)
{
	try {
		hourglassCursor();
		_viewFileField.setEnabled(false);
		paintComponent(_viewFileField);
		_saveFileField.setText("");
		paintComponent(_saveFileField);
		_loadingState.setText("Loading...");
		paintComponent(_loadingState);
		HTMLDocument doc = _loader.loadDocument(page);
		// Applies to the parsed document's length, after loading succeeded.
		if (doc.getLength() > MAX_SIZE_TO_VIEW)
		{
			JOptionPane.showMessageDialog(_pane,
					new String[] {"Document is too large for the viewer. size= "+doc.getLength(),
							page.toExternalForm()},
					"Error loading file into viewer", JOptionPane.ERROR_MESSAGE);
			_pane.setText("<p><font color='red'>Unable to display document -- it is too large for this viewer. " +
					"<p>You can still save the file under a different name even though you cannot view it here.</font>" +
					"<p>To open in a browser, cut and paste the file name above into your browser's address line.");
			paintComponent(_pane);
			_pane.firePropertyChange("page", false, true);
			loadFailed();
			defaultCursor();
			return (false);
		}
		_pane.setDocument(doc);
		// JEditorPane.setDocument does not go through setPage, so the "page" event is fired here
		// to trigger loadComplete.
		_pane.firePropertyChange("page", false, true);
		defaultCursor();
		return (true);
	} catch (Exception e){
		_log.log(Level.SEVERE,e.getMessage()+" error during page load" +
				"\nUnable to open file "+page.toExternalForm(),e);
		JOptionPane.showMessageDialog(_pane,
				new String[] { "Unable to open file", page.toExternalForm() },
				"File Open Error", JOptionPane.ERROR_MESSAGE);
		_loadingState.setText("Failed");
		paintComponent(_loadingState);
		_viewFileField.setEnabled(true);
		defaultCursor();
	}
	return(false);
}

/**
 * usingGenerated is true for report output in the temp directory, so the chooser's remembered
 * directory is not moved there.
 */
public void setDocument(File doc, boolean usingGenerated)
{
	try
	{
		if (!usingGenerated)
		{
			// Slot 1 is the view/save slot; template browsing uses slot 0.
			_chooser.setLastUsedDir(1, doc);
		}

		_viewFile = doc;
		_viewFileField.setText(doc.getPath());
		URL resourcePath = doc.toURL();

		// Don't try to load the page if that page is already loaded
		URL existingPage = _pane.getPage();
		// The view field and _viewFile are already updated before this early return, and the
		// status label is left as it was.
		if (existingPage != null && existingPage.sameFile(resourcePath))
		{
			return;
		}

		// For example, a 1,500,000-byte file prompts here; OK shows a notice and launches the
		// browser, Cancel loads nothing. Either way the status becomes "Failed.".
		if (doc.length() > MAX_SIZE_TO_VIEW)
		{
			int result = JOptionPane.showConfirmDialog(_pane,
					new String[] {"Document is too large for the viewer. Do you want to open it in a browser?",
							doc.getPath()},
							"Error loading file into viewer",
							JOptionPane.OK_CANCEL_OPTION);
			loadFailed();
			if (result == JOptionPane.OK_OPTION)
			{
				_pane.setText("<p><font color='red'>Unable to display document -- it is too large for this viewer. " +
						"<p>You can still save the file under a different name even though you cannot view it here.</font>");
				paintComponent(_pane);
				openInBrowser(doc);
			}
		} else {
			// The URL overload applies its own check against the parsed length.
			setDocument(resourcePath);
		}
	} catch (Exception e){
		_log.log(Level.SEVERE,e.getMessage()+" error during page load.\n" +
				"Unable to open file"+doc.getAbsolutePath(),e);
		JOptionPane.showMessageDialog(_pane,
				new String[] { "Unable to open file", doc.getAbsolutePath() },
				"File Open Error",
				JOptionPane.ERROR_MESSAGE);
		loadFailed();
	}
}

private void openTemplateAction(JComponent parent)
{
	// Template files are filtered by the "wmt" extension.
	File wmt = _chooser.getOpenFile(parent,"Open File","wmt",0);
	if (wmt != null)
	{
		_viewer.setTemplate(wmt.getAbsolutePath());
	}
}

private void openDocumentAction(JComponent parent)
{
	File doc = _chooser.getOpenFile(parent,"Open File",null,1);
	if (doc != null)
	{
		_viewer.setDocument(doc);
	}
}

private boolean saveDocumentAction(JComponent parent)
{
	File doc = _chooser.getSaveFile(parent,"Save File as","html",1);
	if (doc == null) return (false);

	return _viewer.saveDocumentAs(doc);
}

/**
 * After a successful copy the view points at the new copy, so a later save-as copies from it, and
 * a generated temp file is left for deleteOnExit.
 */
private boolean saveDocumentAs(File toFile)
{
	hourglassCursor();
	try {
		FileUtil.copyFile(_viewFile, toFile);
		_viewFile = toFile;
		_viewFileField.setText(toFile.getPath());
		_saveFileField.setText(toFile.getPath());
		paintComponent(_viewFileField);
		paintComponent(_saveFileField);
		defaultCursor();
		return (true);
	} catch (Exception e) {
		_log.log(Level.SEVERE,e.getMessage()+" error saving document.\n" +
				"Unable to save as file"+toFile.getAbsolutePath(),e);
		JOptionPane.showMessageDialog(_pane,
				new String[] { "Unable to save as file", toFile.getAbsolutePath() },
				"File Save As Error",
				JOptionPane.ERROR_MESSAGE);
		_loadingState.setText("Failed to save.");
		paintComponent(_loadingState);
		defaultCursor();
		return (false);
	}
}

private boolean readyToRunReport()
{
	// Example: id 0 with template "a.wmt" enables the button; id -1 or no template disables it.
	if (_projID > -1 && _templateFileName != null)
	{
		_executeReport.setEnabled(true);
		return (true);
	} else {
		_executeReport.setEnabled(false);
		return (false);
	}
}

public boolean executeReport()
{
	if (readyToRunReport())
	{
		hourglassCursor();
		File o = null;
		_loadingState.setText("Executing report...");
		paintComponent(_loadingState);
		_pane.setText("");
		try {
			// The first run configures a new extract with overwrite on and calls run(); later runs
			// reuse it and call executeExport with a fresh output stream.
			if (_process == null)
			{
				_process = new HoldingAreaExtract();
				_process.setOverwrite(true);
				// Each run writes a new "dx_*.htm" temp file, so earlier output files are not
				// overwritten.
				o = File.createTempFile("dx_", ".htm");
				_process.setOutputStream(new FileOutputStream(o));
				_process.setProjectID(_projID);
				_process.setWmTemplate(this._templateFileName);
				_process.run();
			} else {
				o = File.createTempFile("dx_",".htm");
				_process.setOutputStream(new FileOutputStream(o));
				_process.setProjectID(_projID);
				_process.setWmTemplate(this._templateFileName);
				_process.executeExport();
			}
			// Passing true keeps the chooser's remembered directory unchanged.
			_viewer.setDocument(o, true);
			// Deleted only when the JVM exits, so the file stays available for viewing, saving and
			// opening in a browser.
			o.deleteOnExit();
			defaultCursor();
			return (true);
		} catch (SQLException sqe) {
			_log.log(Level.SEVERE,
					sqe.getMessage()+" error encountered.",sqe);
			JOptionPane.showMessageDialog(_pane,
					new String[] {"Problems accessing database", ""},
					"Database Access Error", JOptionPane.ERROR_MESSAGE);
			paintComponent(_loadingState); loadFailed();
		} catch (FileNotFoundException fe) {
			_log.log(Level.SEVERE,
					fe.getMessage()+" error writing to file.\n" +
					"Unable to write to file "+o.getAbsolutePath(),fe);
			JOptionPane.showMessageDialog(_pane,
					new String[] { "Unable to write to file", o.getAbsolutePath() },
					"File Not Found Error",
					JOptionPane.ERROR_MESSAGE);
			loadFailed();
		} catch (IOException ioe) {
			_log.log(Level.SEVERE,
					ioe.getMessage()+" error accessing file system.\n" +
					"Unable to create temporary file "+(o == null ? "" : o.getAbsolutePath()),ioe);
			JOptionPane.showMessageDialog(_pane,
					new String[] { (o == null ? "Unable to create temporary file" : "Report execution failed"), (o == null ? "" : ioe.getMessage()) },
					"File Open Error",
					JOptionPane.ERROR_MESSAGE);
			loadFailed();
		} catch (Exception e) {
			_log.log(Level.SEVERE,e.getMessage()+" unexpected error executing report.",e);
			JOptionPane.showMessageDialog(_pane,
					new String[] {"Unexpected error executing report", ""},
					"Report Error", JOptionPane.ERROR_MESSAGE);
			loadFailed();
		}
	}
	// Reached when the report is not ready or after a caught failure; the result is always false
	// here.
	defaultCursor();
	return (false);
}

// open viewFile in browser
private void openInBrowser()
{
	// Does nothing when no file has been viewed yet.
	if (_viewFile != null) openInBrowser(_viewFile);
}
// open file in browser
public void openInBrowser(File f)
{
	try 
	{
		String[] cmdline = null;
		try {
			// If Internet Explorer is installed at that path it is used. Otherwise "cmd /c" opens
			// the file with whatever program Windows has for its type. The path is one argument,
			// spaces and all.
			if ((new File("c:/Program Files/Internet Explorer/iexplore.exe")).exists())
			{
				cmdline = new String[] {"c:/Program Files/Internet Explorer/iexplore.exe", f.getCanonicalPath()};
			}else{
				cmdline = new String[] {"cmd", "/c", f.getAbsolutePath()};
			}
		} catch (IOException e){}

		if (cmdline != null) {
			Debug.println(String.join(" ", cmdline));
			// The launched process is not waited on and its output is not read.
			Runtime.getRuntime().exec(cmdline);
		}
	} catch (IOException e){
		_log.log(Level.SEVERE,e.getMessage() +
				" unexpected error attempting to open report in browser.",e);
	}
}

/**
 * loadComplete and loadFailed differ only in the status text; both re-enable the view field and
 * reset the cursor.
 */
private void loadComplete()
{
	_loadingState.setText("Page loaded.");
	paintComponent(_loadingState);
	_viewFileField.setEnabled(true);
	defaultCursor();
}

private void loadFailed()
{
	_loadingState.setText("Failed.");
	paintComponent(_loadingState);
	_viewFileField.setEnabled(true);
	defaultCursor();
}

/**
 * Make cursor an hourglass
 */
private void hourglassCursor()
{
	setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
}

/**
 * Make cursor the default cursor
 */
private void defaultCursor()
{
	setCursor(Cursor.getDefaultCursor());
}

public void paintComponent(JComponent c)
{
	// paintImmediately repaints synchronously, so updates show while the long work continues on
	// the same thread.
	c.paintImmediately(0,0,c.getSize().width,c.getSize().height);
}

private ReportFileChooser _chooser;

/**
 * Display the viewer for the given project id and bring it to the front.
 * @param id the project id
 */
public void display(int id) {
	// A negative id clears the field and disables Execute, the same as in setProjectId.
	this.setProjectId(id);
	if (!this.isVisible()) this.setVisible(true);
	this.toFront();
}

public static void main(String args[])
{
	JFrame frame;
	// Standalone launch; the listener ends the JVM when the window closes.
	frame = new HTMLDocumentViewer();
	frame.addWindowListener(new WindowAdapter()
	{
		public void windowClosing(WindowEvent e)
		{
			Debug.println("Hi, someone called a window close event!");
			System.exit(0);
			}
	});
	frame.setSize(800,600);
	frame.setVisible(true);
}

public void dispose()
{
	super.dispose();
	// Releases the extract process once the frame is disposed.
	if (_process != null) _process.destroy();
}

protected void finalize() throws Throwable
{
	super.finalize();
	// Releases the extract process when the frame is garbage-collected without being disposed.
	if (_process != null) _process.destroy();
}

}
