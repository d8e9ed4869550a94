/*
 * Main window of the import tool: a single-selection table of import_project rows over an HTML
 * pane that describes the selected row, with menus that hand the selected project id to loaders,
 * browsers, transformers, report viewers, post-exchange tools and the purger. main connects to the
 * database, either from a service file or through the login dialog. It then calls init, which
 * builds the menus, wires the selection listener and calls refresh; refresh reloads the table and,
 * through projectSelected, enables the project menu items only while a row is selected.
 * getProjectId reads the selected row, so every action that calls it relies on that enabling. Open
 * holding-area browsers are kept per project id, so a project has at most one, and purge refuses
 * to run while it is open.
 */
package org.priratra.hdms.exchange;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.priratra.hdms.exchange.postdx.B4PostDxExportGUI;
import org.priratra.hdms.exchange.postdx.BCDPostDxFrame;
import org.priratra.hdms.exchange.postdx.PostDxDataTransformer;
import org.priratra.hdms.export.AbstractOkCancelDialog;
import org.priratra.hdms.export.ProjectFrame;
import org.priratra.hdms.export.XmlChooser;
import org.priratra.hdms.hatransform.HATransformGUI;
import org.priratra.hdms.hatransform.LogicalRecordLinkerGUI;
import org.priratra.hdms.holdingarea.ProjectPurger;
import org.priratra.hdms.load.ImportFileInfoDialog;
import org.priratra.hdms.reconcile.HoldingAreaDataBrowser;
import org.priratra.hdms.reconcile.match.LogicalMarkSweeper;
import org.priratra.hdms.reporting.HTMLDocumentViewer;
import org.priratra.hdms.ruleConfig.ImportRulesMainFrame;
import org.priratra.hdms.security.LoginDialog;
import org.priratra.hdms.util.UserNames;
import org.priratra.hdms.util.db.ConnectionParameters;
import org.priratra.hdms.util.db.DbConnector;
import org.priratra.hdms.util.db.DbSchemaCache;
import org.priratra.hdms.util.db.DbUtils;
import org.priratra.util.gui.MenuUtil;
import org.priratra.util.gui.WindowUtil;
import org.priratra.util.wm.WMTemplateTester;

/**
 * The import tool's main window: the import projects, and the menus that load, browse, transform,
 * report on, post-process and purge the selected one.
 */
public class ImportTool extends B4XFrame
{
   /**
    * Errors below are logged here at SEVERE before being shown to the user in a dialog.
    */
   private static Logger _log = Logger.getLogger("org.priratra.hdms.exchange.ImportTool");

   public static final String TITLE = "Exchanger - Import Tool";

   /**
    * import_project read under the names ImportProjectInfo takes; the PROJ_* columns that
    * holdingarea.Project reads stand in for its rec_* names.
    */
   static final String SELECT_PROJECTS_SQL =
      "SELECT import_project_id, project_name, project_desc, project_status, project_notes,"
      + " proj_last_mod_date rec_last_mod_date, proj_last_mod_user rec_last_mod_user,"
      + " proj_create_user rec_create_user, proj_create_date rec_create_date"
      + " FROM import_project ORDER BY import_project_id";

   /**
    * Nine placeholders, in the order createProject binds them. The status is fixed to 'New', both
    * dates take the database's SYSDATE, and both user columns get the current user name.
    */
   static final String INSERT_PROJECT_SQL =
      "INSERT INTO import_project (import_project_id, project_name, project_desc, project_notes,"
      + " org_unit, nation_cd, subnation_cd, project_status, proj_create_user, proj_create_date,"
      + " proj_last_mod_user, proj_last_mod_date) VALUES (?, ?, ?, ?, ?, ?, ?, 'New', ?, SYSDATE, ?, SYSDATE)";

   /**
    * Bound by setLastExchangeDate: parameter 1 is the export's creation time, parameter 2 the
    * project id.
    */
   static final String UPDATE_EXCHANGE_DATE_SQL =
      "UPDATE import_project SET last_exchange_date = ? WHERE import_project_id = ?";

   /**
    * Report viewer built on the first showReports call and reused after that; exit disposes it
    * when it exists.
    */
   HTMLDocumentViewer _reportFrame;

   /**
    * The table reads its rows from this model. refresh replaces them from SELECT_PROJECTS_SQL, and
    * getProjectId maps the selected row back to its project.
    */
   private ImportTableModel _tableModel = new ImportTableModel();
   private JTable _projectTable = new JTable(_tableModel);
   /**
    * Read-only HTML view of the selected project, emptied when no row is selected.
    */
   private JEditorPane _infoPane = new JEditorPane("text/html", "");
   /** the open holding-area browsers by project id */
   private HashMap _browsers = new HashMap();
   /** the menu items that need a selected project */
   private List _projectItems = new ArrayList();

   /**
    * Only sets the title. init must run separately and only once a database connection exists,
    * because it queries the projects; main calls it after connecting.
    */
   public ImportTool()
   {
      super(TITLE);
   }

   private void init()
   {
      createMenubar();
      // Single selection keeps getProjectId unambiguous: every project action works on exactly one
      // row.
      _projectTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      _projectTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
      {
         public void valueChanged(ListSelectionEvent e)
         {
            projectSelected();
         }
      });
      _infoPane.setEditable(false);
      JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true,
            new JScrollPane(_projectTable), new JScrollPane(_infoPane));
      splitPane.setDividerLocation(250);
      getContentPane().add(splitPane, BorderLayout.CENTER);
      // Closing the window is left to ImportToolExitListener instead of Swing's default close
      // handling.
      setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
      addWindowListener(new ImportToolExitListener(this));
      // Loading last means projectSelected runs once the menu items exist, so the project-only
      // items start disabled when no row is selected.
      refresh();
   }

   /**
    * Adds the Project, Tools, Reports and Post Exchange menus to the base menu bar. Items built
    * with needsProject set to true act on getProjectId and stay disabled until a row is selected.
    */
   protected void createMenubar()
   {
      super.createMenubar();
      JMenu projectMenu = addToMenuBar("Project", 'P');
      addItem(projectMenu, "New...", 'N', false, new ActionListener()
      {
         public void actionPerformed(ActionEvent e) { newProject(); }
      });
      addItem(projectMenu, "Load export file...", 'L', true, new ActionListener()
      {
         public void actionPerformed(ActionEvent e) { loadExportFile(); }
      });
      addItem(projectMenu, "Browse holding area", 'B', true, new ActionListener()
      {
         public void actionPerformed(ActionEvent e) { browse(); }
      });
      addItem(projectMenu, "Purge", 'P', true, new ActionListener()
      {
         public void actionPerformed(ActionEvent e) { purge(); }
      });
      addItem(projectMenu, "Refresh", 'R', false, new ActionListener()
      {
         public void actionPerformed(ActionEvent e) { refresh(); }
      });
      addItem(projectMenu, "Exit", 'x', false, new ActionListener()
      {
         public void actionPerformed(ActionEvent e) { exit(); }
      });

      JMenu toolsMenu = addToMenuBar("Tools", 'T');
      addItem(toolsMenu, "Transform holding area...", 'T', true, new ActionListener()
      {
         public void actionPerformed(ActionEvent e) { new HATransformGUI(ImportTool.this).transform(getProjectId()); }
      });
      addItem(toolsMenu, "Link logical records", 'L', true, new ActionListener()
      {
         public void actionPerformed(ActionEvent e) { new LogicalRecordLinkerGUI(ImportTool.this).linkAll(getProjectId()); }
      });
      addItem(toolsMenu, "Mark unmatched targets...", 'M', true, new ActionListener()
      {
         public void actionPerformed(ActionEvent e) { new LogicalMarkSweeper(ImportTool.this).markSweepMark(getProjectId()); }
      });
      addItem(toolsMenu, "Sweep marked targets...", 'S', true, new ActionListener()
      {
         public void actionPerformed(ActionEvent e) { new LogicalMarkSweeper(ImportTool.this).markSweepSweep(getProjectId()); }
      });
      // Rule configuration opens through its own main method with null arguments and does not use
      // the selected project.
      addItem(toolsMenu, "Rule Config", 'R', false, new ActionListener()
      {
         public void actionPerformed(ActionEvent e) { ImportRulesMainFrame.main(null); }
      });

      JMenu reportsMenu = addToMenuBar("Reports", 'R');
      addItem(reportsMenu, "Report viewer...", 'R', true, new ActionListener()
      {
         public void actionPerformed(ActionEvent e) { showReports(); }
      });
      addItem(reportsMenu, "Template tester...", 'T', true, new ActionListener()
      {
         public void actionPerformed(ActionEvent e) { showTemplateTester(); }
      });

      JMenu postDxMenu = addToMenuBar("Post Exchange", 'E');
      addItem(postDxMenu, "Build export working lists...", 'B', true, new ActionListener()
      {
         public void actionPerformed(ActionEvent e) { new B4PostDxExportGUI(ImportTool.this).buildWorkingLists(getProjectId()); }
      });
      addItem(postDxMenu, "Export to sender...", 'E', true, new ActionListener()
      {
         public void actionPerformed(ActionEvent e) { exportToSender(); }
      });
      addItem(postDxMenu, "BCD post exchange...", 'C', true, new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            // The project id goes into the frame's title and is also passed as the project to work
            // on; closing that frame disposes only that frame.
            BCDPostDxFrame.launch("BCD Post Exchange - Project " + getProjectId(), getProjectId(), JFrame.DISPOSE_ON_CLOSE);
         }
      });
      addItem(postDxMenu, "EST update", 'U', true, new ActionListener()
      {
         public void actionPerformed(ActionEvent e) { PostDxDataTransformer.doPostDxESTUpdate(getProjectId()); }
      });
   }

   /**
    * Adds the item through MenuUtil. Project-dependent items start disabled and are collected in
    * _projectItems, so that projectSelected can toggle them together.
    */
   private void addItem(JMenu menu, String text, char mnemonic, boolean needsProject, ActionListener action)
   {
      JMenuItem item = MenuUtil.createMenuItem(menu, text, mnemonic);
      item.addActionListener(action);
      if (needsProject)
      {
         item.setEnabled(false);
         _projectItems.add(item);
      }
   }

   private void projectSelected()
   {
      // getSelectedRow gives -1 when nothing is selected, which disables the items and clears the
      // pane; any row of 0 or above enables all of them.
      int row = _projectTable.getSelectedRow();
      for (Iterator it = _projectItems.iterator(); it.hasNext();)
         ((JMenuItem)it.next()).setEnabled(row >= 0);
      _infoPane.setText(row >= 0 ? _tableModel.getImportProjectInfo(row).getProjectInfoInHtml() : "");
   }

   int getProjectId()
   {
      // Precondition: a row is selected. The menu enabling in projectSelected keeps callers to
      // that case.
      return (int)_tableModel.getImportProjectInfo(_projectTable.getSelectedRow()).getProjectId();
   }

   ImportTableModel getTableModel()
   {
      return _tableModel;
   }

   /** Reads the project list again. */
   void refresh()
   {
      PreparedStatement ps = null;
      ResultSet rs = null;
      try
      {
         // The statement comes from the shared DbSchemaCache. rs and ps are both closed in
         // finally, whether or not the query succeeds.
         ps = DbSchemaCache.getInstance().getPreparedStatement(SELECT_PROJECTS_SQL);
         rs = ps.executeQuery();
         _tableModel.setRoot(rs);
      }
      catch (Exception e)
      {
         _log.log(Level.SEVERE, "Error reading the import projects.", e);
         WindowUtil.showException(this, e);
      }
      finally
      {
         DbUtils.close(rs);
         DbUtils.close(ps);
      }
      // Runs after every reload, successful or not, so the menu items and the info pane match
      // whatever row is selected once the rows are replaced.
      projectSelected();
   }

   /**
    * Inserts a new import_project row.
    * @return the new project's id
    */
   int createProject(String name, String desc, String notes, Integer orgUnit,
                     String nationCd, String subnationCd) throws Exception
   {
      DbSchemaCache dbsc = DbSchemaCache.getInstance();
      // The id is drawn from import_project_seq before the insert so that it can be bound as
      // parameter 1 and returned. Exceptions propagate to the caller, which shows them.
      int id = (int)DbUtils.getNextOraSeq(dbsc, "import_project_seq");
      PreparedStatement ps = dbsc.getPreparedStatement(INSERT_PROJECT_SQL);
      try
      {
         ps.setInt(1, id);
         ps.setString(2, name);
         ps.setString(3, desc);
         ps.setString(4, notes);
         ps.setObject(5, orgUnit, java.sql.Types.INTEGER);
         ps.setString(6, nationCd);
         ps.setString(7, subnationCd);
         // The same current user is recorded as both creator and last modifier.
         ps.setString(8, UserNames.getCurrentUserName());
         ps.setString(9, UserNames.getCurrentUserName());
         ps.executeUpdate();
         DbUtils.commit(ps, 10);
      }
      finally
      {
         DbUtils.close(ps);
      }
      // Reloaded after the commit so the new row appears in the table.
      refresh();
      return id;
   }

   private void newProject()
   {
      new NewProjectDialog().setVisible(true);
   }

   private void loadExportFile()
   {
      // The id is taken before any dialog opens, so the load goes to the project that was selected
      // when the menu was used.
      int projectId = getProjectId();
      ImportFileInfoDialog dlg = new ImportFileInfoDialog(this);
      try
      {
         File file = XmlChooser.getOpenFile(this, "Pick an Exported Project Data", "zip");
         // Short-circuit chain: the exchange date is set only when a zip file was picked,
         // showExportFileInfo returned true, the load into projectId returned true and an export
         // summary exists. Any false step simply stops here.
         if (file != null && dlg.showExportFileInfo(file) && dlg.loadProject(projectId)
               && dlg.getExportSummary() != null)
            setLastExchangeDate(projectId, dlg.getExportCreateDate());
      }
      catch (Exception e)
      {
         _log.log(Level.SEVERE, "Error loading the export file.", e);
         WindowUtil.showException(this, e);
      }
      finally
      {
         // The dialog is closed on every path, and the table is reloaded afterwards, even after an
         // error.
         dlg.close();
      }
      refresh();
   }

   /** An export zip was loaded: the project is a data exchange of that export's date. */
   private void setLastExchangeDate(int projectId, java.util.Date exportDate) throws Exception
   {
      PreparedStatement ps = DbSchemaCache.getInstance().getPreparedStatement(UPDATE_EXCHANGE_DATE_SQL);
      try
      {
         ps.setTimestamp(1, new java.sql.Timestamp(exportDate.getTime()));
         ps.setInt(2, projectId);
         ps.executeUpdate();
         DbUtils.commit(ps, 10);
      }
      finally
      {
         DbUtils.close(ps);
      }
   }

   private void browse()
   {
      // One browser per project: a second Browse for the same id, say 7, only brings the open
      // browser to the front.
      Integer key = new Integer(getProjectId());
      HoldingAreaDataBrowser browser = (HoldingAreaDataBrowser)_browsers.get(key);
      if (browser != null)
      {
         browser.toFront();
         return;
      }
      try
      {
         browser = new HoldingAreaDataBrowser(this);
         browser.showDetail(key.intValue());
         // Registered only after showDetail succeeds, so a failure leaves no entry behind. The
         // main window is then hidden while the browser is open.
         _browsers.put(key, browser);
         setVisible(false);
      }
      catch (Exception e)
      {
         _log.log(Level.SEVERE, "Error opening the holding-area browser.", e);
         WindowUtil.showException(this, e);
      }
   }

   /** Called by a holding-area browser when it closes. */
   public void removeDetail(int projectId)
   {
      // Dropping the entry lets the project be browsed or purged again; refresh then reloads the
      // list.
      _browsers.remove(new Integer(projectId));
      refresh();
   }

   private void purge()
   {
      int projectId = getProjectId();
      // Purging is refused while this tool has a browser open for that project.
      if (_browsers.containsKey(new Integer(projectId)))
      {
         JOptionPane.showMessageDialog(this, "Close the holding-area browser of project " + projectId + " first.",
               "Purge", JOptionPane.WARNING_MESSAGE);
         return;
      }
      if (JOptionPane.showConfirmDialog(this, "Purge project " + projectId + " and all its holding-area records?",
            "Purge", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
         return;
      // Reached only after a Yes answer; the list is then reloaded.
      ProjectPurger.purge(projectId);
      refresh();
   }

   private void showReports()
   {
      // Built once: later calls reuse the same viewer and only switch it to the selected project.
      // It is sized to 80% of the screen in each direction and centred.
      if (_reportFrame == null)
      {
         _reportFrame = new HTMLDocumentViewer();
         _reportFrame.addWindowListener(new ImportToolReportFrameListener(this));
         WindowUtil.setSize(_reportFrame, 0.8f, true);
      }
      _reportFrame.display(getProjectId());
   }

   private void showTemplateTester()
   {
      // A new tester on every call, 800 by 600 and centred on this window.
      WMTemplateTester tester = new WMTemplateTester();
      tester.setSize(800, 600);
      tester.setLocationRelativeTo(this);
      tester.display(getProjectId());
   }

   private void exportToSender()
   {
      try
      {
         ProjectFrame.launch("Export to sender - Project " + getProjectId(), getProjectId(), JFrame.DISPOSE_ON_CLOSE);
      }
      catch (Exception e)
      {
         _log.log(Level.SEVERE, "Error starting the export tool.", e);
         WindowUtil.showException(this, e);
      }
   }

   /** Closes the open browsers and the report viewer and ends the program. */
   void exit()
   {
      // Walks a copy of the browsers, so a browser that calls removeDetail while closing does not
      // change the map being iterated.
      for (Iterator it = new ArrayList(_browsers.values()).iterator(); it.hasNext();)
         ((HoldingAreaDataBrowser)it.next()).dispose();
      if (_reportFrame != null)
         _reportFrame.dispose();
      dispose();
      // Ends the JVM with status 0 once the windows are disposed.
      System.exit(0);
   }

   /** Asks for the columns of a new import project. */
   private class NewProjectDialog extends AbstractOkCancelDialog
   {
      /**
       * Six fields, laid out in a 6 by 2 grid with a label in front of each; only the name is
       * required.
       */
      JTextField _name = new JTextField(30);
      JTextField _desc = new JTextField(30);
      JTextField _notes = new JTextField(30);
      JTextField _orgUnit = new JTextField(30);
      JTextField _nation = new JTextField(30);
      JTextField _subnation = new JTextField(30);

      NewProjectDialog()
      {
         super(ImportTool.this, true);
         setTitle("New Import Project");
         JPanel fields = new JPanel(new GridLayout(6, 2, 5, 5));
         String[] labels = {"Project name:", "Description:", "Notes:", "Sender's org unit:",
               "Nation code:", "Subnation code:"};
         JTextField[] texts = {_name, _desc, _notes, _orgUnit, _nation, _subnation};
         for (int i = 0; i < labels.length; i++)
         {
            fields.add(new JLabel(labels[i]));
            fields.add(texts[i]);
         }
         getContentPane().add(fields, BorderLayout.CENTER);
         pack();
         setLocationRelativeTo(ImportTool.this);
      }

      protected void okClicked()
      {
         // A blank or all-space name keeps the dialog open with a warning.
         if (_name.getText().trim().length() == 0)
         {
            JOptionPane.showMessageDialog(this, "A project needs a name.", "New Import Project",
                  JOptionPane.WARNING_MESSAGE);
            return;
         }
         try
         {
            // An empty org unit becomes null. Otherwise Integer.valueOf parses it, so "12" gives
            // 12, while "abc" throws NumberFormatException, which the catch logs and shows with
            // the dialog still open. Name, nation and subnation are trimmed; description and notes
            // are stored as typed.
            String orgUnit = _orgUnit.getText().trim();
            createProject(_name.getText().trim(), _desc.getText(), _notes.getText(),
                  orgUnit.length() == 0 ? null : Integer.valueOf(orgUnit),
                  _nation.getText().trim(), _subnation.getText().trim());
            // Hidden only after a successful insert; createProject has already refreshed the
            // table.
            setVisible(false);
         }
         catch (Exception e)
         {
            _log.log(Level.SEVERE, "Error creating the import project.", e);
            showException(e, this);
         }
      }
   }

   /**
    * @param args optional service name: conf/&lt;service&gt;.dbci
    */
   public static void main(String[] args) throws Exception
   {
      // With a service name, the connection parameters are loaded and the default DbConnector is
      // made from them; without one, the login dialog below supplies the connection.
      if (args.length > 0)
      {
         ConnectionParameters params = new ConnectionParameters();
         params.load(args[0]);
         DbConnector.getInstance(params);
      }
      ImportTool tool = new ImportTool();
      // Login is asked for only when no connector exists yet. If there is still none afterwards,
      // for instance because the login was cancelled, the program ends with status 1 before any
      // window is shown.
      if (DbConnector.getInstance() == null)
         LoginDialog.login(tool, "Use Import Tool");
      if (DbConnector.getInstance() == null)
         System.exit(1);
      // init runs only now because its refresh needs the database. The frame is then sized to 80%
      // of the screen and centred.
      tool.init();
      WindowUtil.setSize(tool, 0.8f, true);
      tool.setVisible(true);
   }
}
