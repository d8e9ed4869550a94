/*
 * Main window of the import rule configuration tool, created once through getInstance and launched
 * from main. The constructor loads and sorts the entity names, then builds a File menu whose New
 * and Open submenus hold one item per entity. Choosing an item builds an ImportRuleSplitPane
 * inside a scroll pane that fills the content pane, so at most one ruleset is shown at a time.
 * Creating or opening a ruleset enables Save, Save As and Close and disables New and Open, and
 * close reverses this. Close and exit share the same prompt for unsaved changes, and a cancelled
 * prompt leaves the ruleset in place.
 */
package org.priratra.hdms.ruleConfig;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Arrays;
import java.util.TreeMap;
import java.util.logging.Logger;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import org.priratra.hdms.exchange.B4XFrame;
import org.priratra.hdms.util.LogicalSchemaUtil;
import org.priratra.util.LogUtil;
import org.priratra.util.gui.MenuUtil;
import org.priratra.util.gui.WindowUtil;

public class ImportRulesMainFrame extends B4XFrame  {
  private static Logger _log = LogUtil.getLogger("org.priratra.hdms.ruleConfig.ImportRules");
  private static ImportRulesMainFrame _singleton = null;
  public static final ImportRulesMainFrame getInstance() {
    // Created on the first call and returned unchanged on every later call.
    if (_singleton == null) {
      _singleton = new ImportRulesMainFrame();
    }
    return _singleton;
  }
  
  private JMenuItem _exitMenu;
  private JMenuItem _propertyMenu;
  private JMenuItem _saveMenuItem;
  private JMenuItem _saveAsMenuItem;
  private JMenuItem _closeMenuItem;
  private JMenu _addNewMenu;
  private JMenu _fileMenu;
  private JMenu _openMenu;
  public static final String _title = "Exchanger - Import Rules Configuration Utility  ";

  private String[] _entityNames = null;
  /**
   * Maps each entity name to a menu item built by createTaskMenuItem; items from both the New and
   * Open submenus are put under the same keys.
   */
  private TreeMap _newTaskItems = new TreeMap();

  public static final String VERSION = "1.01RC6q";
  public static final String VERSION_DATE = "04 Nov 2004 04:02 PM";
  private Container _contentPane;
  /**
   * Editor for the ruleset now shown; null when none is open, which exit and close treat as
   * nothing to save.
   */
  private ImportRuleSplitPane _ruleFrame;
  /**
   * Scroll pane wrapping _ruleFrame; a new one is built whenever a ruleset is created or opened.
   */
  private JScrollPane _intenalPane;

  private ImportRulesMainFrame() {
    super(_title);
    // The close button does nothing by itself, so windowClosing can route through exit, which
    // keeps the window open if the user cancels the save prompt.
    setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        exit();
      }
    });
    // The wait cursor covers the entity lookup and menu building below; invokeLater restores the
    // default cursor only after the events already queued have been handled.
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

    initProject();

    WindowUtil.setSize(this, 0.9f);
    ToolTipManager.sharedInstance().setInitialDelay(50);
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        ImportRulesMainFrame.this.setCursor(Cursor.getDefaultCursor());
      }
    });
  }

  /**
   * @TODO should this be in B4X Frame???
   */
  private void initProject() {
    // Entity names must be loaded before the menu bar is built, because the New and Open submenus
    // create one item per name.
    getEntityNames();
    createMenubar();

    _contentPane = getContentPane();
    _contentPane.setLayout(new GridLayout());
  }

  private void getEntityNames() {
    // Names are fetched once; later calls keep the cached, sorted array.
    if (_entityNames != null) {
      return;
    }
    _entityNames = LogicalSchemaUtil.getEntityNames();
    // Sorting puts the submenu items in alphabetical order.
    Arrays.sort(_entityNames);
  }

  protected void createMenubar() {
    // The base menu bar is built first, then the File menu is added to it.
    super.createMenubar();
    _fileMenu = addToMenuBar("File", 'F');
    createFileMenu();
  }

  private void createFileMenu() {
    // Both submenus exist before their items are added; Save, Save As and Close start disabled
    // until a ruleset is created or opened.
    _addNewMenu = MenuUtil.createMenu(_fileMenu, "New", 'N');
    _openMenu = MenuUtil.createMenu(_fileMenu, "Open", 'O');
    createAddTaskMenuItems();
    createOpenMenu(_fileMenu);

    createSaveMenu(_fileMenu);
    createSaveAsMenu(_fileMenu);
    createCloseMenu(_fileMenu);

    _fileMenu.addSeparator();
    createExitMenu(_fileMenu);
  }

  private JMenu createNewMenus(String menuName, char menuMnemonic) {
    JMenu menu = new JMenu(menuName);
    menu.setMnemonic(menuMnemonic);
    _fileMenu.add(menu);
    return menu;
  }

  private void createAddTaskMenuItems() {
    for (int i = 0; i < _entityNames.length; i++) {
      // Each item's action command is its entity name, so the listener reads the name back from
      // the clicked item and starts a blank ruleset for it.
      createTaskMenuItem(_newTaskItems, _addNewMenu, _entityNames[i]).addActionListener(new ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent e) {
          JMenuItem item = (JMenuItem)e.getSource();
          newTask(item.getActionCommand());
        }
      });
    }
  }

  private JMenuItem createTaskMenuItem(TreeMap map, JMenu parentMenu, String taskName) {
    JMenuItem taskMenuItem = new JMenuItem(taskName);
    taskMenuItem.setActionCommand(taskName);
    // Names containing ELEMENT_ use the character at index 8 as mnemonic, which is the first
    // character after the prefix when the name starts with it, e.g. ELEMENT_ADDRESS gives A; other
    // names use their first character, so a name must be non-empty.
    if (taskName.indexOf("ELEMENT_") != -1) {
      taskMenuItem.setMnemonic(taskName.charAt(8));
    }
    else {
      taskMenuItem.setMnemonic(taskName.charAt(0));
    }
    taskMenuItem.setEnabled(true);
    parentMenu.add(taskMenuItem);
    map.put(taskName, taskMenuItem);
    return taskMenuItem;
  }

  private int showSaveCancelOption() {
    // Needs an open ruleset; one with no file is shown as Untitled.
    File file = _ruleFrame.getFile();
    String fileNameString = "";
    if (file != null) {
      fileNameString = file.getPath();
    }
    else {
      fileNameString = "Untitled";
    }
    // Returns YES_OPTION, NO_OPTION, CANCEL_OPTION, or CLOSED_OPTION when the dialog is dismissed;
    // callers treat anything but yes or no as cancel.
    int response = JOptionPane.showConfirmDialog(
        this, "Do you want to save changes to Rule Set \"" + fileNameString + "\" before closing it?", "Import Rule Configuration Manager - Save/Cancel Option",
        JOptionPane.YES_NO_CANCEL_OPTION);
    return response;
  }

  private boolean showSaveOption() {
    int response = JOptionPane.showConfirmDialog(
        this, "Do you want to save changes to the currrent ruleset before closing it?", "Save Option", JOptionPane.YES_NO_OPTION);

    // Closing the dialog counts as no.
    if (response == JOptionPane.YES_OPTION) {
      return true;
    }
    return false;
  }

  /**
   * Returns true when the window was hidden and disposed, and false when the user cancelled the
   * prompt or chose to save and the save did not succeed. With no ruleset open, or one with no
   * unsaved changes, it closes without asking.
   */
  final boolean exit() {
    boolean exiting = false;
    if (_ruleFrame != null) {
      if (_ruleFrame.isDirtyRuleset()) {
        int response = showSaveCancelOption();
        switch (response) {
          case JOptionPane.YES_OPTION: {
            // A failed save keeps the window open so the changes are not lost.
            if (_ruleFrame.saveAsXML(false) == true) {
              exiting = true;
            }
            break;
          }
          case JOptionPane.NO_OPTION: {
            exiting = true;
            break;
          }
          default: {
            exiting = false;
            break;
          }
        }
      }
      else {
        exiting = true;
      }
    }
    else {
      exiting = true;
    }
    if (exiting) {
      setVisible(false);
      dispose();
      return true;
    }
    return false;
  }

  /**
   * Saves to the current file; the title, built from the record type and file name, changes only
   * when the save succeeds.
   */
  private void save() {
    if (_ruleFrame.saveAsXML(false) == true) {
      setTitle("Import Rule Configuration for " + _ruleFrame.getLogicalRecordType() + " - " +
               _ruleFrame.getFile().getName());
    }
  }

  /*
   * Save the ruleset under a new name and update the title with the new filename.
   */
  private void saveAs() {
    if (_ruleFrame.saveAsXML(true) == true) {
      setTitle("Import Rule Configuration for " + _ruleFrame.getLogicalRecordType() + " - " +
               _ruleFrame.getFile().getName());
    }
  }

  /**
   * With no editor shown, clears the content pane, builds a new editor and loads the named
   * record's rules; success installs it and switches the menus as newTask does, while failure
   * resets both fields to null and leaves the content pane empty. With an editor already present
   * it reloads into that editor and only updates the title.
   */
  private void open(String logicalRecord) {
    if (_ruleFrame == null) {
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      _contentPane.removeAll();
      _intenalPane = new JScrollPane();
      _ruleFrame = new ImportRuleSplitPane(logicalRecord);
      if (_ruleFrame.loadFromXML(logicalRecord) == true) {
        _intenalPane.setViewportView(_ruleFrame);
        _contentPane.add(_intenalPane);
        setCursor(Cursor.getDefaultCursor());
        validate();
        repaint();
        setTitle("Import Rule Configuration for " + logicalRecord + " - " + _ruleFrame.getFile().getName());
        _saveMenuItem.setEnabled(true);
        _saveAsMenuItem.setEnabled(true);
        _closeMenuItem.setEnabled(true);
        _addNewMenu.setEnabled(false);
        _openMenu.setEnabled(false);
      }
      else {
        _intenalPane = null;
        _ruleFrame = null;
        setCursor(Cursor.getDefaultCursor());
      }
    }
    else {
      _ruleFrame.loadFromXML(logicalRecord);

      setTitle("Import Rule Configuration for " + logicalRecord + " - " + _ruleFrame.getFile().getName());

    }

  }

  /*
   * It would be preferrable if we could simply tell the scrollpane
   * to close etc...
   */
  private void close() {
    // Uses the same save prompt as exit; a cancel, or a yes whose save fails, leaves the ruleset
    // open.
    boolean exiting = false;
    if (_ruleFrame != null) {
      if (_ruleFrame.isDirtyRuleset()) {
        int response = showSaveCancelOption();
        switch (response) {
          case JOptionPane.YES_OPTION: {
            if (_ruleFrame.saveAsXML(false) == true) {
              exiting = true;
            }
            break;
          }
          case JOptionPane.NO_OPTION: {
            exiting = true;
            break;
          }
          default: {
            exiting = false;
            break;
          }
        }
      }
      else {
        exiting = true;
      }
    }
    else {
      exiting = true;
    }
    // The menus return to their startup state, and clearing _ruleFrame last means a later exit or
    // close finds nothing to save.
    if (exiting) {
      _contentPane.removeAll();
      validate();
      repaint();
      _saveMenuItem.setEnabled(false);
      _saveAsMenuItem.setEnabled(false);
      _closeMenuItem.setEnabled(false);
      _addNewMenu.setEnabled(true);
      _openMenu.setEnabled(true);
      setTitle("Import Rule Configuration");
      _ruleFrame = null;
    }
  }

  private void createExitMenu(JMenu parentMenu) {
    _exitMenu = MenuUtil.createMenuItem(parentMenu, "Exit", 'X');
    _exitMenu.addActionListener(new ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent e) {
        ImportRulesMainFrame.this.exit();
      }
    });
  }

  private void createOpenMenu(JMenu parentMenu) {
    for (int i = 0; i < _entityNames.length; i++) {
      createTaskMenuItem(_newTaskItems, _openMenu, _entityNames[i]).addActionListener(new ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent e) {
          JMenuItem item = (JMenuItem)e.getSource();
          open(item.getActionCommand());
        }
      });
    }
  }

  private void createSaveMenu(JMenu parentMenu) {
    _saveMenuItem = MenuUtil.createMenuItem(parentMenu, "Save", 'S');
    _saveMenuItem.setEnabled(false);
    _saveMenuItem.addActionListener(new ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent e) {
        ImportRulesMainFrame.this.save();
      }
    });
  }

  private void createSaveAsMenu(JMenu parentMenu) {
    _saveAsMenuItem = MenuUtil.createMenuItem(parentMenu, "Save As", 'A');
    _saveAsMenuItem.setEnabled(false);
    _saveAsMenuItem.addActionListener(new ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent e) {
        ImportRulesMainFrame.this.saveAs();
      }
    });
  }

  private void createCloseMenu(JMenu parentMenu) {
    _closeMenuItem = MenuUtil.createMenuItem(parentMenu, "Close", 'C');
    _closeMenuItem.setEnabled(false);
    _closeMenuItem.addActionListener(new ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent e) {
        ImportRulesMainFrame.this.close();
      }
    });
  }

  protected void helpContents() {
    RuleConfigHelp.showHelp(this, false);
  }

  private void createHelpContentsMenu(JMenu parentMenu) {
    _helpContentsMenu = MenuUtil.createMenuItem(parentMenu, "Contents", 'C');
    _helpContentsMenu.addActionListener(new ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent e) {
        ImportRulesMainFrame.this.helpContents();
      }
    });
  }

  protected void helpAbout() {
    JOptionPane.showMessageDialog(this,
        _title + " - version " + VERSION + ", build date: " + VERSION_DATE,
        "About " + _title, JOptionPane.INFORMATION_MESSAGE);
  }

  private void createHelpAboutMenu(JMenu parentMenu) {
    _helpAboutMenu = MenuUtil.createMenuItem(parentMenu, "About", 'A');
    _helpAboutMenu.addActionListener(new ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent e) {
        ImportRulesMainFrame.this.helpAbout();
      }
    });
  }

  /**
   * Starts a blank ruleset for the entity; unlike open it loads nothing from XML, and the title
   * carries no file name.
   */
  private void newTask(String taskName) {
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    _contentPane.removeAll();
    _intenalPane = new JScrollPane();
    _ruleFrame = new ImportRuleSplitPane(taskName);
    _intenalPane.setViewportView(_ruleFrame);
    _contentPane.add(_intenalPane);
    setCursor(Cursor.getDefaultCursor());
    validate();
    repaint();
    _saveMenuItem.setEnabled(true);
    _saveAsMenuItem.setEnabled(true);
    _closeMenuItem.setEnabled(true);
    _addNewMenu.setEnabled(false);
    _openMenu.setEnabled(false);
    setTitle("Import Rule Configuration for " + taskName);
  }

  /**
   * Delegates to the open editor, so a ruleset must be open.
   */
  public RuleTreeNode getSelectedRuleTreeNode() {
    return _ruleFrame.getSelectedRuleTreeNode();
  }

  /**
   * @param args the command line arguments
   */
  public static void main(String args[]) {
    //Starting...
    ImportRulesMainFrame reverseEngrMainFrame = ImportRulesMainFrame.getInstance();
    reverseEngrMainFrame.show();
    // The help window is shown right after the main window appears.
    RuleConfigHelp.showHelp(reverseEngrMainFrame, true);
  }

}
