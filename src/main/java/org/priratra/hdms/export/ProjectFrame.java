/*
 * Main window of a Swing tool that edits a project of export tasks, saves and reopens it as an XML
 * document, and starts an export or a data browse for its tasks. Launching first runs login to
 * obtain a static database connector shared by all frames, then builds the toolbar, menus and
 * split pane, and starts an untitled project; with no connection a fatal dialog ends the program.
 * Project state lives in _projectModel (the task rows), _projectInfo, _file and _isDirty, and each
 * action that changes them also resets which menu items and buttons are enabled. An entity's New
 * item is enabled only while the project has no task row for it, and its Edit item only while it
 * has one. projectClosing asks to save, discard or cancel before any action that replaces the
 * project.
 */
package org.priratra.hdms.export;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import org.priratra.hdms.exchange.B4XFrame;
import org.priratra.hdms.security.LoginDialog;
import org.priratra.hdms.util.LogicalSchemaUtil;
import org.priratra.hdms.util.WorkingListUtilException;
import org.priratra.hdms.util.db.ConnectionParameters;
import org.priratra.hdms.util.db.DbConnector;
import org.priratra.util.ContainerBounds;
import org.priratra.util.JdomUtils;
import org.priratra.util.gui.MenuUtil;
import org.priratra.util.gui.WindowUtil;
import org.jdom.Document;
import org.jdom.Element;

public class ProjectFrame extends B4XFrame
{
   /**
    * Records are logged under the export tool's logger name, not under this class's name.
    */
   private static Logger _log = Logger.getLogger(
         "org.priratra.hdms.export.ExportTool");

   /**
    * Static, so the connection state set by login() is shared by every frame in the JVM; opening,
    * task dialogs, export and browse all check it before doing their work.
    */
   private static boolean _hasConnection = false;
   private static DbConnector _dbConnector;

   /**
    * Buttons and menu items are kept as fields so that SetEmptyProjectStatus, setTaskMenuEnabled
    * and setDirty can switch them on and off as the project state changes.
    */
   private JButton _exportButton;
   private JButton _editTaskButton;
   private JButton _removeTaskButton;
   private JButton _browseTaskButton;
   private JMenuItem _newProjectMenu;
   private JMenuItem _openProjectMenu;
   private JMenuItem _saveProjectMenu;
   private JMenuItem _saveProjectAsMenu;
   private JMenuItem _exportMenu;
   private JMenuItem _exitMenu;
   private JMenuItem _projectPropertyMenu;
   private JMenu _addNewMenu;
   private JMenu _editMenu;
   private JMenu _projectTaskMenu;
   private JMenuItem _editSelectedTaskMenu;
   private JMenuItem _removeTaskMenu;
   private JMenuItem _browseTaskMenu;
   private JMenuItem _helpAboutMenu;
   private JMenuItem _helpContentsMenu;

   /**
    * Lower half of the split pane; shows the task of the selected row and is cleared with null
    * whenever no row is selected.
    */
   private TaskInfoPanel _taskInfoPanel = new TaskInfoPanel();
   /**
    * Upper half of the split pane: the "Export Tasks:" label and, once showTable has run, the task
    * table's scroll pane.
    */
   private Box _tableBox = Box.createVerticalBox();
   /**
    * True while the project has unsaved changes; written through setDirty so that the Save item
    * stays in step with it.
    */
   private boolean _isDirty = false;

   // current project file: Untitled if null
   private File _file = null;
   /**
    * One model serves every project: newProject and openProject replace its root element rather
    * than creating a new model, so the table that showTable builds once keeps showing the current
    * project.
    */
   private ProjectModel _projectModel = new ProjectModel();
   /**
    * Null until newProject or openProject runs; it is written as the "Info" child of the saved
    * project document.
    */
   private ProjectInfo _projectInfo = null;
   /**
    * Built lazily by showTable when the first project is created or opened.
    */
   private JTable _taskTable = null;
   public static final String TITLE = "Biotics 4 Exchanger - Export Tool";
   /**
    * Title prefix; doLaunch overwrites it with the frame's title, and the project file name is
    * appended to it in parentheses.
    */
   private String _title = TITLE;
   private JToolBar _toolbar = new JToolBar();

   /**
    * Static list of entity names; the Task>New and Task>Edit submenus each get one item per name.
    */
   private static String[] _entityNames = LogicalSchemaUtil.getEntityNames();
   /**
    * Entity name to its Task>New item; the Task>Edit items are kept the same way in the next map,
    * so changeAddEditItemState can look up both items by name.
    */
   private TreeMap _newTaskItems = new TreeMap();
   private TreeMap _editTaskItems = new TreeMap();

   public static final String VERSION = "1.01RC6q";
   public static final String VERSION_DATE = "04 Nov 2004 04:02 PM";

   /**
    * Stays -1 unless a launcher passes an ID; export() hands it to each ExportStatusDialog.
    */
   private int _postDxProjectID = -1;

   /**
    * The constructors only set the title; doLaunch builds the menus, toolbar and table and logs
    * in.
    */
   public ProjectFrame() throws Exception
   {
      this("HDMS Export Utility Untitled");
   }

   public ProjectFrame(String title) throws Exception
   {
      super(title);
   }

   /**
    * Must run before newProject, because setDirty and SetEmptyProjectStatus work on menu items and
    * buttons that are created here.
    */
   private void initProject() throws Exception
   {
      Container cp = getContentPane();

      addToolBarButtons();

      createMenubar();
      cp.add(_toolbar, BorderLayout.NORTH);

      // Table box on top, task details below, with continuous layout while the divider is dragged.
      JSplitPane  splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true,
                                             _tableBox, _taskInfoPanel);
      splitPane.setDividerLocation(0.2);
      splitPane.setDividerLocation(200);
      cp.add(splitPane, BorderLayout.CENTER);

      // The label is added before showTable adds the table's scroll pane, so it stays above the
      // table in the vertical box.
      JLabel label = new JLabel("Export Tasks:");
      _tableBox.add(label);
   }

   /**
    * Adds the Project and Task menus after the menus that the base frame creates.
    */
   protected void createMenubar()
   {
      super.createMenubar();
      JMenu projectMenu = addToMenuBar("Project", 'P');
      createProjectMenu(projectMenu);
      _projectTaskMenu = addToMenuBar("Task", 'T');
      createTaskMenu();
   }

   /**
    * Groups New/Open, Save/Save as, Run export and Exit with separators; Property is appended
    * after Exit.
    */
   private void createProjectMenu(JMenu parentMenu)
   {
      createNewProjectMenu(parentMenu);
      createOpenProjectMenu(parentMenu);
      parentMenu.addSeparator();
      createSaveProjectMenu(parentMenu);
      createSaveAsProjectMenu(parentMenu);
      parentMenu.addSeparator();
      createExportMenu(parentMenu);
      parentMenu.addSeparator();
      createExitMenu(parentMenu);
      createPropertyMenu(parentMenu);
   }

   /**
    * Fills the Task menu: first the New and Edit submenus with one item per entity, then the three
    * items that act on the selected row.
    */
   private void createTaskMenu()
   {
      _addNewMenu = createTaskMenus("New", 'N');
      _editMenu = createTaskMenus("Edit", 'E');
      createAddTaskMenuItems();
      createEditTaskMenuItems();
      createEditSelectedTaskMenu(_projectTaskMenu);
      createRemoveTaskMenu(_projectTaskMenu);
      createBrowseSelectedTaskMenu(_projectTaskMenu);
   }

   /**
    * Adds the submenu under the Task menu, so _projectTaskMenu must already exist; createMenubar
    * assigns it before calling createTaskMenu.
    */
   private JMenu createTaskMenus(String menuTitle, char mnemonic)
   {
      JMenu menu = new JMenu(menuTitle);
      menu.setMnemonic(mnemonic);
      _projectTaskMenu.add(menu);
      return menu;
   }

   private void createAddTaskMenuItems()
   {
      JMenuItem menuItem;
      // Each listener reads the entity name back from its source item's action command, so the
      // same code serves every entity.
      for(int i = 0; i < _entityNames.length; ++i)
      {
         menuItem = createTaskMenuItem(_newTaskItems, _addNewMenu,
                                       _entityNames[i]);
         menuItem.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               JMenuItem menuItem = (JMenuItem) e.getSource();
               addTask(menuItem.getActionCommand());
            }
         });
      }
   }

   /**
    * Choosing an entity's Edit entry edits whichever row the model finds for that name; no row
    * means nothing happens.
    */
   private void createEditTaskMenuItems()
   {
      JMenuItem menuItem;
      for(int i = 0; i < _entityNames.length; ++i)
      {
         menuItem = createTaskMenuItem(_editTaskItems, _editMenu,
                                       _entityNames[i]);
         menuItem.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               JMenuItem menuItem = (JMenuItem) e.getSource();
               editTask(menuItem.getActionCommand());
            }
         });
      }
   }

   /**
    * @param placeMap map from entity name to its menu item
    * @param menu
    * @param entityName
    */
   private JMenuItem createTaskMenuItem(TreeMap placeMap, JMenu menu,
                                        String entityName)
   {
      JMenuItem menuItem = new JMenuItem(entityName);
      // The action command is the entity name itself, which the listeners pass on; for a name such
      // as ELEMENT_SOURCE the mnemonic below is charAt(8), 'S', because "ELEMENT_" is eight
      // characters long.
      menuItem.setActionCommand(entityName);
      // the mnemonic is taken from the character after the "ELEMENT_" prefix
      if(entityName.indexOf("ELEMENT_") != -1)
         menuItem.setMnemonic(entityName.charAt(8));
      else
         menuItem.setMnemonic(entityName.charAt(0));
      // Items start disabled; newProject and openProject set each entity's New/Edit pair through
      // changeAddEditItemState.
      menuItem.setEnabled(false);
      menu.add(menuItem);
      placeMap.put(entityName, menuItem);
      return menuItem;
   }

   /**
    * A project with no task rows has Save as, the Export menu item and the Export button disabled,
    * so it can be neither saved under a new name nor exported; the Save item is handled by
    * setDirty.
    */
   private void SetEmptyProjectStatus(boolean isEmpty)
   {
      boolean m = !isEmpty;
      _saveProjectAsMenu.setEnabled(m);
      _exportMenu.setEnabled(m);
      _exportButton.setEnabled(m);
   }

   /**
    * These actions use _taskTable.getSelectedRow() directly; they are switched on only by
    * showNewTaskInfo and the table listener, each of which runs with a row selected.
    */
   private void setTaskMenuEnabled(boolean enable)
   {
      _editTaskButton.setEnabled(enable);
      _removeTaskButton.setEnabled(enable);
      _editSelectedTaskMenu.setEnabled(enable);
      _browseTaskMenu.setEnabled(enable);
      _removeTaskMenu.setEnabled(enable);
      _browseTaskButton.setEnabled(enable);
   }

   private void showTable()
   {
      // Later calls return here, so no second scroll pane is added to the box when another project
      // is created or opened.
      if(_taskTable != null)
      	return;
      _taskTable = new JTable(_projectModel);
      // The listener handles selection, double-click editing and toggling of the active column.
      TableCheckListener mouseListener = new TableCheckListener(this);
      _taskTable.addMouseListener(mouseListener);
      JScrollPane tablePane = new JScrollPane(_taskTable);
      _tableBox.add(tablePane);
      repaint();
   }

   private void newProject()
   {
   	// Leaves the current project untouched when the user cancels in the closing dialog.
   	if(!projectClosing())
   		return;
      _file = null;
      _projectInfo = new ProjectInfo("Export_Project");
      // A null root empties the model, so the new project starts with no task rows.
      _projectModel.setRoot(null);
      showTable();
      // The title becomes the prefix followed by " (Untitled)".
      setTitle(_title + " (Untitled)");

      _projectTaskMenu.setEnabled(true);

      // With no tasks, every entity's New item is enabled and every Edit item is disabled.
      for(int i = 0; i < _entityNames.length; ++i)
         changeAddEditItemState(_entityNames[i], false);
      SetEmptyProjectStatus(true);
      // Save stays disabled afterwards, because setDirty enables it only when _file is set.
      setDirty(false);
      setTaskMenuEnabled(false);
      _taskInfoPanel.setTaskInfo(null);
   }

   private Document getDocument()
   {
      // Returns null when the user declines to open without a connection, cancels the file
      // chooser, or the read fails; only a successful read assigns _file.
      if(!_hasConnection)
      {
         int rcode = JOptionPane.showConfirmDialog(this,
                              "No database connection. You can open a project. But if you edit it, the saved workinglist will be lost. Do you want to open a project?",
                              "No Database Connection", JOptionPane.YES_NO_OPTION);
         // Only an explicit No stops here; closing the dialog returns CLOSED_OPTION and the open
         // goes ahead.
         if(rcode == JOptionPane.NO_OPTION)
            return null;
      }

      // _file is replaced only after the chosen document has been read, so a cancel or a failed
      // read keeps the current file.
      File file = ExportFileChooser.getOpenProjectFile(this,
                                                   "Pick a Saved Export Project",
                                                   "xpt");
      if(file == null)
         return null;

      // Stays null when openDocument throws, so the caller sees a failed read as a null document
      // after the error has been shown.
      Document doc = null;
      try
      {
         doc = JdomUtils.openDocument(file);
         _file = file;
      } catch(Exception e)
      {
         _log.log(Level.WARNING, "Error opening project.", e);

         JOptionPane.showMessageDialog(this, "Error opening project: " + e,
                                       "Error opening Project",
                                       JOptionPane.ERROR_MESSAGE);

      }
      return doc;
   }


   private void openProject()
   {
   	// The project is replaced only after the closing check passes and a document was read.
   	if(!projectClosing())
   		return;
   	Document doc = getDocument();

   	if(doc == null)
   		return;

      Element ptRoot = doc.getRootElement();
      // The document's "Info" child becomes the project info, and its "Tasks" child the task rows.
      _projectInfo = new ProjectInfo(ptRoot.getChild("Info"));

      // Without a connection the tasks are loaded as they are; with one, WorkingListValidation
      // checks them first, and a failed check shows an error and then loads the unchecked tasks.
      if(!_hasConnection)
      {
         _projectModel.setRoot(ptRoot.getChild("Tasks"));
      }
      else
      {
         try
         {
            _projectModel.setRoot(checkWorkingList(
                  ptRoot.getChild("Tasks")));
         } catch(Exception ex)
         {
            _log.log(Level.WARNING, "Error checking working list.", ex);

            JOptionPane.showMessageDialog(this,
                                          "Error in Checking Working List: " +
                                          ex.getMessage(),
                                          "Error in Checking Working List",
                                          JOptionPane.ERROR_MESSAGE);
            _projectModel.setRoot(ptRoot.getChild("Tasks"));
         }
      }

      // For example, an entity that has a row gets Edit on and New off; an entity with no row gets
      // New on and Edit off.
      for(int i = 0; i < _entityNames.length; ++i)
      {
         if(_projectModel.getRowForName(_entityNames[i]) == -1)
            changeAddEditItemState(_entityNames[i], false);
         else
            changeAddEditItemState(_entityNames[i], true);
      }
      // A freshly loaded project counts as unchanged, which keeps Save disabled until the first
      // edit.
      setDirty(false);
      if(_projectModel.getRowCount() == 0)
         SetEmptyProjectStatus(true);
      else
         SetEmptyProjectStatus(false);

      showTable();
      // _file is not null here, because getDocument assigns it before returning a document.
      setTitle(_title + " (" + _file.getName() + ")");
      // After a load no row is selected, so the selected-row actions and the detail panel are
      // reset.
      setTaskMenuEnabled(false);
      _taskInfoPanel.setTaskInfo(null);
   }

   /**
    * Delegates to WorkingListValidation, which is given this frame; its exceptions reach
    * openProject, which falls back to the unchecked tasks.
    */
   private Element checkWorkingList(Element tasksRoot) throws Exception
   {
      WorkingListValidation workingListValidation =
            new WorkingListValidation(this);
      return workingListValidation.checkWorkingList(tasksRoot);
   }

   private void createNewProjectMenu(JMenu parentMenu)
   {
      _newProjectMenu = MenuUtil.createMenuItem(parentMenu, "New", 'N');
      _newProjectMenu.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            newProject();
         }
      });
   }

   private void createOpenProjectMenu(JMenu parentMenu)
   {
      _openProjectMenu = MenuUtil.createMenuItem(parentMenu, "Open...", 'O');
      _openProjectMenu.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            openProject();
         }
      });
   }

   private void createSaveProjectMenu(JMenu parentMenu)
   {
      _saveProjectMenu = MenuUtil.createMenuItem(parentMenu, "Save", 'S');
      _saveProjectMenu.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            saveProject();
         }
      });
   }

   private void saveProject()
   {
      // Writes only when the project already has a file; an untitled project reaches disk through
      // saveProjectAs.
      if(_file != null)
      {
         saveProjectToFile();
         _projectInfo.setFile(_file);
      }
   }

   private void saveProjectToFile()
   {
      // Stamps the save time into the project info before it is copied into the document.
      _projectInfo.setDate();
      Element root = new Element("ProjectTemplate");
      // The document root holds a clone of the info followed by the model's root copy; a JDOM
      // element can have only one parent, so the clone keeps the live info out of the saved tree.
      root.addContent((Element)(_projectInfo.clone()));
      root.addContent(_projectModel.getRootCopy());
      try
      {
         JdomUtils.saveElement(_file, root);
      } catch(Exception ex)
      {
         _log.log(Level.SEVERE, "error in saving project", ex);
         JOptionPane.showMessageDialog(this, "Error saving project: " + ex,
                                       "Error saving Project",
                                       JOptionPane.ERROR_MESSAGE);
         // Returning here skips setDirty(false), so a failed save leaves the project dirty, and
         // projectClosing reads that as not saved.
         return;
      }
      setDirty(false);
   }

   private void saveProjectAs()
   {
      File file = ExportFileChooser.getSaveProjectFile(this,
                                                   "Save Export Project",
                                                   "xpt");
      // Cancelling the chooser leaves the file, title and dirty state unchanged.
      if(file == null)
         return;
      // The new file is recorded, and the title and project info updated, before the write, so
      // saveProjectToFile writes to it.
      _file = file;

      setTitle(_title + " (" + _file.getName() + ")");
      _projectInfo.setFile(_file);
      saveProjectToFile();
   }

   private void createSaveAsProjectMenu(JMenu parentMenu)
   {
      _saveProjectAsMenu = MenuUtil.createMenuItem(parentMenu, "Save as...", 'A');
      _saveProjectAsMenu.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            saveProjectAs();
         }
      });
   }

   private void export()
   {
      // Export needs a live connection; without one an error is shown and nothing runs.
      if(!checkConnection(" Can't export project data"))
         return;
      ExportStatusDialog esDialog = new ExportStatusDialog(this,
      _projectInfo, _projectModel.getSelectedTaskes());
      esDialog.setBounds(ContainerBounds.getMidCenterBounds());
      // The ID is set before export() is called, so the export sees the value this frame was
      // launched with.
      esDialog.setPostDxProjectID(_postDxProjectID);
      esDialog.export();
   }

   private void createExportMenu(JMenu parentMenu)
   {
      _exportMenu = MenuUtil.createMenuItem(parentMenu, "Run export...", 'R');
      _exportMenu.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            export();
         }
      });

   }

   /**
    * @return false if the user cancelled closing the current project
    */
   private boolean projectClosing()
   {
   	// Returns true without prompting when the project is clean or has no rows; otherwise the user
   	// picks save, discard or cancel, and any other return code also leaves closed true.
   	boolean closed = true;
   	if(_isDirty && _projectModel != null && _projectModel.getRowCount()>0)
   	{
   		int rcode;
         ClosingChooseDialog closingDialog = new ClosingChooseDialog(this);
   		String fileName;
   		if(_file == null)
   			fileName = "Untitled";
   		else
   			fileName = _file.getName();
   		
   		StringBuffer message = new StringBuffer("<html><br>");
   		message.append("Do you want to save the changes you made to ");
   		message.append(fileName + "?<br></html>");

   		rcode = closingDialog.showClosingFile(message.toString());
   		switch (rcode)
         {
   			case 2: // discard changes
   				// Clearing the flag drops the unsaved edits once the caller replaces the project.
   				setDirty(false);
   				break;

			case 1: // save changes
				// A project with a file is saved in place; an untitled one goes through Save as,
				// where the user can still cancel.
				if(_file != null)
					saveProject();
				else
					saveProjectAs();
			 	// A null file or a still dirty project here means nothing was saved and closing is
			 	// refused.
			 	if(_file == null || _isDirty)
	   				closed = false;
				break;
			case 3: // cancel
				   closed = false;
				break;
			default: break;
         }

   	}
   	return closed;
   }

   private void projectClosed()
   {
   	// Clears the project info, the file and the model's rows; the table is repainted only if it
   	// has been built.
   	_projectInfo = null;
   	_file = null;
   	if(_taskTable != null)
   	{
   		_projectModel.setRoot(null);
        _taskTable.repaint();
   	}
   }

   private boolean showSaveOption()
   {
      // True only for an explicit Yes; No and closing the dialog both give false.
      int option = JOptionPane.showConfirmDialog(this,
                                                 "Do you want to save this project",
                                                 "Save Option",
                                                 JOptionPane.YES_NO_OPTION);
      if(option == JOptionPane.YES_OPTION)
         return true;
      return false;
   }

   private boolean exit()
   {
      // The JVM exits with status 0 only when the closing check passes; a cancel returns false and
      // the window stays open.
      if(!projectClosing())
         return false;
      System.exit(0);
      return true;
   }

   private void createExitMenu(JMenu parentMenu)
   {
      _exitMenu = MenuUtil.createMenuItem(parentMenu, "Exit", 'X');
      _exitMenu.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            exit();
         }
      });
      // Ctrl+X triggers Exit as well.
      _exitMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X,
            java.awt.Event.CTRL_MASK));

   }

   private void property()
   {
   	ProjectPropertyDialog ppDialog = new ProjectPropertyDialog(this);
   	// The dialog receives the current info; a null result leaves the project unchanged, while any
   	// other result replaces the info and marks the project dirty.
   	ProjectInfo projectInfo = ppDialog.showProjectProperty(_projectInfo);
   	if(projectInfo != null)
   	{
   		_projectInfo = projectInfo;
   		setDirty(true);
   	}
   }

   private void createPropertyMenu(JMenu parentMenu)
   {
      _projectPropertyMenu = MenuUtil.createMenuItem(parentMenu, "Property", 'P');
      _projectPropertyMenu.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
         	property();
         }
      });
   }

   /**
    * Shows Help>Contents help screen.
    */
   protected void helpContents()
   {
      ExportHelp.showHelp(this, false);
   }

   private void createHelpContentsMenu(JMenu helpMenu)
   {
      _helpContentsMenu = MenuUtil.createMenuItem(helpMenu,
                                                  "Contents", 'C');
      _helpContentsMenu.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            helpContents();
         }
      });
   }

   protected void helpAbout()
   {
      // Shows the VERSION and VERSION_DATE constants.
      JOptionPane.showMessageDialog(this, "HDMS export version " + VERSION +
                                          ", build date: " + VERSION_DATE,
                                    "About HDMS Export",
                                    JOptionPane.INFORMATION_MESSAGE);
   }

   private void createHelpAboutMenu(JMenu helpMenu)
   {
      _helpAboutMenu = MenuUtil.createMenuItem(helpMenu, "About", 'A');
      _helpAboutMenu.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
         	helpAbout();
         }
      });
   }

   private void addTask(String dataStructure)
   {
      // The wait cursor covers creating the dialog and the dialog itself, and is reset on both the
      // early return and the normal path.
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      TaskDialog  taskDialog = createTaskDialog();
      if(taskDialog == null)
      {
         setCursor(Cursor.getDefaultCursor());
         return;
      }
      Element task = taskDialog.addNewTask(dataStructure);
      // A non-null task means the user confirmed; the entity's New item is swapped for its Edit
      // item before the row is added.
      if(task != null)
      {
         changeAddEditItemState(dataStructure, true);
         newTaskAdded(task);
      }
      setCursor(Cursor.getDefaultCursor());
   }

   /**
    * Enables the Edit item and disables the New item of an entity, or the
    * other way round.
    */
   private void changeAddEditItemState(String dataStructure, boolean state)
   {
      ((JMenuItem)_editTaskItems.get(dataStructure)).setEnabled(state);
      ((JMenuItem)_newTaskItems.get(dataStructure)).setEnabled(!state);
   }

   private void newTaskAdded(Element task)
   {
      // The new row is selected and shown, the project is no longer empty, and it is marked dirty.
      int row = _projectModel.addRow(task);
      showNewTaskInfo(task, row);
      SetEmptyProjectStatus(false);
      setDirty(true);
   }

   private void showNewTaskInfo(Element task, int row)
   {
      // Selecting the row keeps the table in step with the detail panel, and the selected-row
      // actions become usable.
      _taskTable.setRowSelectionInterval(row, row);
      _taskInfoPanel.setTaskInfo(task);
      setTaskMenuEnabled(true);
   }

   /**
    * @return null if there is no connection and the user does not want to
    *         continue
    */
   private TaskDialog createTaskDialog()
   {
      if(!_hasConnection)
      {
         int option = JOptionPane.showConfirmDialog(this,
                                                    "No database connection! Do you want to continue?",
                                                    "No Database Connection!",
                                                    JOptionPane.YES_NO_OPTION);
         if(option == JOptionPane.NO_OPTION)
            return null;
      }
      // Without a connection this point is reached only after the user chose to continue.
      TaskDialog  taskDialog = new TaskDialog(this);
      taskDialog.setBounds(ContainerBounds.getLargeBounds());
      return taskDialog;
   }

   private void editTask(int row)
   {
   	// Reads the model's element for the row; when no row is selected the caller passes -1.
   	Element oldTask = _projectModel.getSelectedTask(row);
   	TaskDialog  taskDialog = createTaskDialog();
   	if(taskDialog == null)
   		return;
   	// The wait cursor is set only after the connection prompt and the dialog creation have passed,
   	// so an early return leaves the cursor as it was.
   	setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
   	// The dialog edits a clone, so a cancelled edit (null result) leaves the model's element
   	// untouched; only a returned task replaces the row.
   	oldTask = (Element) oldTask.clone();
      Element task = taskDialog.editTask(oldTask);
      if(task != null)
      {
      	_projectModel.rowReplaceTask(row, task);
      	setDirty(true);
      	showNewTaskInfo(task, row);
      }
      setCursor(Cursor.getDefaultCursor());
   }

   private void editTask(String dataStructure)
   {
   	// -1 means the project has no task for this entity, and nothing happens.
   	int row = _projectModel.getRowForName(dataStructure);
   	if(row > -1)
   		editTask(row);
   }

   private void createEditSelectedTaskMenu(JMenu parentMenu)
   {
      _editSelectedTaskMenu = MenuUtil.createMenuItem(parentMenu,
                                                      "Edit selected task",
                                                      'D');
      _editSelectedTaskMenu.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
         	// Edits the table's current selection; this item is enabled only through
         	// setTaskMenuEnabled.
         	editTask(_taskTable.getSelectedRow());
         }
      });
   }

   private void removeTask()
   {
   	removeTask(_taskTable.getSelectedRow());
   }

   private void removeTask(int row)
   {
      // Asks before deleting; the code after this takes the entity name from the row before
      // removing it.
      int option = JOptionPane.showConfirmDialog(this,
                                                 "Do you want to delete the selected task?",
                                                 "Delete Option",
                                                 JOptionPane.YES_NO_OPTION);
      // Only an explicit Yes deletes the task; closing the dialog keeps it.
      if(option != JOptionPane.YES_OPTION)
         return;
      // The name is read before removeRow, while the row still points at the task; the entity's
      // New item comes back and its Edit item is disabled.
      changeAddEditItemState(_projectModel.getEntityNameForRow(row), false);
   	_projectModel.removeRow(row);
   	// Only removing the last task marks the project empty.
   	if(_projectModel.getRowCount() == 0)
   		SetEmptyProjectStatus(true);
   	setDirty(true);
   	// No row is selected after a delete, so the selected-row actions and the detail panel are
   	// reset.
   	setTaskMenuEnabled(false);
   	_taskInfoPanel.setTaskInfo(null);
   }

   void setDirty(boolean flag)
   {
   	_isDirty = flag;
   	// Save is enabled only when there are changes and a file exists; a dirty untitled project
   	// keeps Save disabled and is saved through Save as.
   	_saveProjectMenu.setEnabled(flag && _file != null);
   }

   private void createRemoveTaskMenu(JMenu parentMenu)
   {
      _removeTaskMenu = MenuUtil.createMenuItem(parentMenu,
                                                "Remove selected task",
                                                'R');
      _removeTaskMenu.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            removeTask();
         }
      });
   }

   private void createBrowseSelectedTaskMenu(JMenu parentMenu)
   {
      _browseTaskMenu = MenuUtil.createMenuItem(parentMenu,
                                                "Browse selected task",
                                                'B');
      _browseTaskMenu.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
         	browseTask();
         }
      });
   }

   private void addToolBarButtons()
   {
   	// Each toolbar button calls the same method as its matching menu item.
   	_exportButton = creatToolBarButton("tip.gif", "Run export...");
   	_exportButton.addActionListener(new ActionListener()
   	{
         public void actionPerformed(ActionEvent e)
         {
         	export();
         }
   	});

   	_editTaskButton = creatToolBarButton("edit.gif", "Edit selected task");
   	_editTaskButton.addActionListener(new ActionListener()
   	{
         public void actionPerformed(ActionEvent e)
         {
         	editTask(_taskTable.getSelectedRow());
         }
   	});

   	_removeTaskButton = creatToolBarButton("delete.gif", "Remove selected task from project");
   	_removeTaskButton.addActionListener(new ActionListener()
   	{
         public void actionPerformed(ActionEvent e)
         {
         	removeTask();
         }
   	});

   	_browseTaskButton = creatToolBarButton("browse.gif", "Browse selected task");
   	_browseTaskButton.addActionListener(new ActionListener()
   	{
         public void actionPerformed(ActionEvent e)
         {
         	browseTask();
         }
   	});
   }

   private JButton creatToolBarButton(String imageName, String toolTip)
   {
   	// Icons are loaded from the classpath under "images/".
   	URL url = getClass().getClassLoader().getResource("images/" + imageName);
		ImageIcon icon = new ImageIcon(url);
   	JButton button = new JButton(icon);
   	button.setToolTipText(toolTip);
   	_toolbar.add(button);
   	// A 10-pixel strut follows each button to space them out on the toolbar.
   	_toolbar.add(Box.createHorizontalStrut(10));
   	return button;
   }

   private void browseTask()
   {
   	// Browsing needs a live connection; without one an error is shown and nothing runs.
   	if(!checkConnection("Can't browse selected task data"))
   		return;
   	setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
   	// Uses the table's current selection; the browse actions are enabled only while a row is
   	// selected.
   	Element selectedTask =
					_projectModel.getSelectedTask(_taskTable.getSelectedRow());
   	try
   	{
		TaskDataBrowser dbTaskDataBrowser = new TaskDataBrowser(this,
																	selectedTask,
																	_projectInfo);

   		// cleanUp runs only when showDetail returns normally; if either throws, the failure goes
   		// to one of the handlers below.
   		dbTaskDataBrowser.showDetail();
   		dbTaskDataBrowser.cleanUp();
   	} catch (RecordSelectionException e)
	{
		// Each handler logs the failure and shows it to the user, so execution always reaches the
		// cursor reset at the end.
		_log.log(Level.SEVERE, "Error retrieving data." , e);
		JOptionPane.showMessageDialog(this, 
								"Error retrieving data: \nSystem reports (" +
								e.getMessage() + ").",
								"Fatal Error", JOptionPane.ERROR_MESSAGE);
	}
   	catch (WorkingListUtilException wlue)
	{
		_log.log(Level.SEVERE, "Error retrieving data." , wlue);
		JOptionPane.showMessageDialog(this, 
								"Error retrieving data due to a WorkingList Problem: \n System Reports (" +
								wlue.getMessage() + ").",
								"Fatal Error", JOptionPane.ERROR_MESSAGE);
	}
   	catch(RuntimeException rte)
	{
      _log.log(Level.SEVERE, "Unexpected runtime error." , rte);
   		JOptionPane.showMessageDialog(this, 
                                    "Unexpected Runtime Error (" +
								rte.getMessage() + ") happened. Can't view data",
								"Fatal Error", JOptionPane.ERROR_MESSAGE);
	}
   	setCursor(Cursor.getDefaultCursor());
   }

   private JButton createButton(JPanel panel, String name, char mnemonic, String tipText)
   {
      // Builds a raised-bevel button with a tooltip and mnemonic and adds it to the given panel.
      JButton button = new JButton(name);
      button.setToolTipText(tipText);
      button.setBorder(BorderFactory.createRaisedBevelBorder());
      panel.add(button);
      button.setMnemonic(mnemonic);
      return button;
   }

   /**
    * @return true if HasConnection
    */
   private boolean checkConnection(String notes)
   {
   	// Shows "No database connection!" followed by the caller's notes and returns false; returns
   	// true when a connection exists.
   	if(!_hasConnection)
   	{
   		JOptionPane.showMessageDialog(this, 
                                       "No database connection! " + notes,
   									   "No Database Connection",
   									   JOptionPane.ERROR_MESSAGE);
   		return false;
   	}
   	return true;
   }

   public int getPostDxProjectID()
   {
      return _postDxProjectID;
   }

   public void setPostDxProjectID(int i)
   {
      _postDxProjectID = i;
   }

   private void setProjectFrameTitle(String title)
   {
      _title = title;
   }

   public static void launch() throws Exception
   {
   	// Default launch: no project ID (-1), and closing the window exits the JVM.
   	launch("HDMS Export Utility Untitled", -1, JFrame.EXIT_ON_CLOSE);
   }

   public static void launch(String projectPrefixTitle,
                             int postDxProjectID,
                             int closeOption)
         throws Exception
   {
   	// Each launch builds a new frame; the connection state it reads and sets is static and shared
   	// by all frames.
   	ProjectFrame exportTool = new ProjectFrame(projectPrefixTitle);
      exportTool.doLaunch(postDxProjectID, closeOption);
   }

   private void doLaunch(int postDxProjectID, int closeOption)
         throws Exception
   {
      // Copies the title given to the constructor into _title, so project names are later appended
      // to it.
      setProjectFrameTitle(getTitle());
      setPostDxProjectID(postDxProjectID);
      // Logs in before the UI is built; the login dialog, when it is needed, has this frame as its
      // owner.
      login();

      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

      // initProject must come before newProject, which uses the menu items and buttons built
      // there.
      initProject();
      ToolTipManager.sharedInstance().setInitialDelay(50);
      // _isDirty is still false here, so newProject starts the untitled project without a closing
      // prompt.
      newProject();

      WindowUtil.setSize(this, 0.95f, true);
      // The launcher chooses what closing the window does; the no-argument launch passes
      // EXIT_ON_CLOSE.
      setDefaultCloseOperation(closeOption);
      show();
      
      // reset the busy cursor once the frame is shown
      SwingUtilities.invokeLater(new Runnable()
      {
      	public void run()
      	{
            setCursor(Cursor.getDefaultCursor());      		
      	}
      });

      ExportHelp.showHelp(this, true);
      // With no connection the failure is logged, and a fatal dialog is queued that ends the
      // program with status 1.
      if(!_hasConnection)
      {
         _log.log(Level.SEVERE, "ProjectFrame.doLaunch: Error: no database connection.");
         SwingUtilities.invokeLater(new Runnable()
         {
            public void run()
            {
               fatalConnectError(new Exception("No database connection."));
            }
         });
      }

   }

   private void login()
   {
      try
      {
         // Reuses a connector that already exists; only when there is none is the login dialog
         // shown and the connector requested again.
         _dbConnector = DbConnector.getInstance();
         if(_dbConnector == null)
         {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            LoginDialog.login(this, "Use Export Tool");
            _dbConnector = DbConnector.getInstance();
         }
         // The connection flag is true only when a connector was obtained.
         _hasConnection = (_dbConnector != null);
         setCursor(Cursor.getDefaultCursor());
      } catch(final Exception e)
      {
         // On an exception the flag is left unchanged, and the fatal dialog is queued to run later
         // on the event thread.
         _log.log(Level.SEVERE, "Error establishing connection.", e);
         // The caught exception is declared final so the anonymous Runnable can capture it.
         SwingUtilities.invokeLater(new Runnable()
         {
            public void run()
            {
               fatalConnectError(e);
            }
         });
      }
   }

   private void fatalConnectError(Throwable e)
   {
      // Shows the reported message in red HTML and then exits the JVM with status 1, whichever
      // frame called it.
      JOptionPane.showMessageDialog(this,
            "<html><b><font color='red'>" +
            "ERROR: failed to establish a connection to the server! " +
            "The application will be closed.</b></font>" +
            "<br><br>" +
            "The system reported:<br>" + e.getMessage(),
            "Connection failed!", JOptionPane.ERROR_MESSAGE);
      System.exit(1);
   }


   /**
    * @param args optional connection parameters file as first argument
    * @throws Exception
    */
   public static void main(String[] args) throws Exception
   {
      // An optional first argument names a connection-parameters file; it is loaded and passed to
      // DbConnector before launch, so this happens before login() asks DbConnector for a
      // connector.
      if(args.length > 0)
      {
         String propsFileName = args[0];

         ConnectionParameters params = new ConnectionParameters();
         params.load(propsFileName);

         DbConnector.getInstance(params);
      }

   	launch();
   }

   static class TableCheckListener extends MouseAdapter
   {
   	/**
   	 * A static nested class, so it reaches the frame's private fields through this reference.
   	 */
   	private final ProjectFrame projectFrame;
   	public TableCheckListener(ProjectFrame projectFrame)
   	{
   		this.projectFrame = projectFrame;
   	}

   	public void mouseReleased(MouseEvent e)
   	{
   		// Releases that open a popup menu are ignored.
   		if(e.isPopupTrigger())
   			return;
   		int row = projectFrame._taskTable.getSelectedRow();
   		// A click that leaves no row selected disables the selected-row actions.
   		if(row <= -1)
   			projectFrame.setTaskMenuEnabled(false);
   		else
   		{
   			// A double click edits the row; the first release of that double click has already
   			// shown the task, because its click count was 1.
   			if(e.getClickCount() >= 2)
   				projectFrame.editTask(row);
   			else
   			{
	      		projectFrame._taskInfoPanel.setTaskInfo(
	      								projectFrame._projectModel.getSelectedTask(row));
	      		projectFrame.setTaskMenuEnabled(true);
	      		// The view column is converted to the model index, so the active column is still
	      		// recognised after the user reorders the columns.
	      		int columnInViewIndex = projectFrame._taskTable.getSelectedColumn();
				int columnModelIndex = 
					projectFrame._taskTable.convertColumnIndexToModel(columnInViewIndex);
				// a click in the first column toggles the task's active flag
				if(columnModelIndex == 0)
				{
	      			// Toggles the row's active flag in the model and marks the project dirty.
	      			projectFrame._projectModel.changeActive(row, columnModelIndex);
	      			projectFrame.setDirty(true);
				}
   			}
   		}
   	}
   }
}
