/*
 * Runs a modal Swing dialog for reconciling records: it steps through an array of record IDs and
 * shows each one as a tree of child records, next to a panel that displays the record selected in
 * the tree. The previous and next buttons move an index through the IDs. setLogicalRecord then
 * rebuilds the tree, and each tree selection reaches valueChanged, which loads the chosen record
 * into the panel. Editing needs the logical record to be locked through a RecordLocker that works
 * on a dialog-owned connection with auto-commit off; every save commits on that connection and
 * then relocks. Match-status actions open their own connection, lock only when the dialog holds no
 * lock, commit, and then reload the affected part of the tree. Either reconcileSelected or
 * reconcileRefRecord must set up the IDs and the connection before the dialog is shown, and
 * cleanUp releases both when the dialog exits.
 */
package org.priratra.hdms.reconcile;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.priratra.hdms.commit.CommitProgress;
import org.priratra.hdms.commons.RecordUtil;
import org.priratra.hdms.export.XmlChooser;
import org.priratra.hdms.holdingarea.ProjectProvider;
import org.priratra.hdms.reconcile.auditing.DBChangeAfterMatchAuditDialog;
import org.priratra.hdms.reconcile.match.ManualMatchDialog;
import org.priratra.hdms.reconcile.match.ManualMatchHandler;
import org.priratra.hdms.ruleApply.RuleApplyProgress;
import org.priratra.hdms.util.db.DbSchemaCache;
import org.priratra.hdms.util.db.DbUtils;
import org.priratra.util.ContainerBounds;
import org.priratra.util.LogUtil;
import org.priratra.util.gui.ConfirmDialog;
import org.priratra.util.gui.IconUtil;
import org.priratra.util.gui.MenuUtil;
import org.priratra.util.gui.WindowUtil;

/**
 * Registers itself as a dirty listener on each displayed record so that edits enable Save. It also
 * handles the previous/next buttons and four of the match-status check boxes in one
 * actionPerformed, and reacts to tree selection.
 */
public class RecordDialog extends JDialog implements RecordDirtyListener,
        ActionListener,
        TreeSelectionListener {

    private static Logger _log = LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool");

    /**
     * Becomes true only after lockRecord succeeds and false again in unlockRecord. relock and the
     * match actions check it to decide whether the dialog already holds the lock.
     */
    boolean _isLocked = false;
    boolean _isEditable = false;

    private JButton _lockButton,
            _unlockButton,
            _saveButton,
            _acceptAllButton,
            _rejectAllButton,
            _removeAllFlagButton;

    private RecordPanel _recordPanel;

    private JButton _previousButton,
            _nextButton;

    private JPanel _buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 1));
    private JTree _tree;
    private JScrollPane _treeJScrollPane = new JScrollPane();
    protected JLabel _currentLogicRecNum = new JLabel("untitiled");

    /**
     * Ordered list of IDs for records to reconcile.
     */
    private long[] _recordIds;

    /**
     * Current location within _recordIds.
     */
    protected int _index,
    // field display option
            _fieldMaxDisplayLenth,
            _fieldDisplayOption;

    /**
     * Entity name of the record last loaded into the panel. checkEntityChange compares each newly
     * selected record against it to decide whether the customized view has to be swapped.
     */
    protected String _tableName;

    /**
     * _logicalRecord is the root of the tree built from _recordIds[_index]. _currentRecord is the
     * node selected in that tree and can be the root itself.
     */
    protected Record _currentRecord, _logicalRecord;

    /**
     * For locking and unlocking records.
     */
    protected RecordLocker _recordLocker;

    /**
     * Customized view applied to records of the current entity; null means no view. The nested
     * listener writes to it directly.
     */
    protected CustViewData _custViewData;

    /**
     * Remembers one customized view per entity name, so that returning to an entity restores the
     * view last set for it. A stored null counts as "no view".
     */
    private HashMap _custViewDataMap = new HashMap(5);

    private CustViewMouseListener _viewListener;

    private FileMenu _fileMenu;
    private ViewMenu _viewMenu;

    private JMenu _actionMenu, _matchMenu;
    private JMenuItem
            _match,
            _applyRule,
            _commit,
            _saveHtml,
            _rejectAll,
            _acceptAll,
            _removeAllFlag,
            _manualMatchMenu,
            _rematchCurrenMenu,
            _matchLogical;

    private JMenu _currentMenu;

    protected JMenuBar _menuBar = new JMenuBar();

    private JCheckBoxMenuItem _pendingMenu,
            _newMenu,
            _noMatchMenu,
            _partialMatchMenu,
            _rejectMenu;


    private HtmlDisplayer _recordModifiedDialog;

    /**
     * The last tree node and path that held a Record. valueChanged restores _currentPath when a
     * non-record node is clicked, and the reload methods use both to locate the node to replace.
     */
    private DefaultMutableTreeNode _currentNode;
    private DefaultTreeModel _treeModel;
    private TreePath _currentPath;
    /**
     * Set by reLoad just before it selects the rebuilt node, so that the resulting selection event
     * only refreshes the panel instead of running setRecordInfo again.
     */
    private boolean _reloadInd = false;
    /**
     * Only one of the two parents is set, depending on the constructor used. Both are used to
     * position the dialog, and _parentDialog is also used to pass relocks upward.
     */
    private JFrame _parentFrame;
    private RecordDialog _parentDialog;
    /**
     * Connection owned by this dialog, opened with auto-commit off in createRecordLocker, shared
     * with the RecordLocker and released in cleanUp.
     */
    private Connection _con;

    /**
     * Constructor for a nested dialog opened from another reconcile dialog. Having _parentDialog
     * set adds a Close button and makes lock changes relock the parent.
     */
    public RecordDialog(RecordDialog parent) {
        super(parent, true);
        _parentDialog = parent;
        init();
    }

    public RecordDialog(JFrame parent) {
        super(parent, true);
        _parentFrame = parent;
        init();
    }

    /**
     * Menus are built first and the record panel next, because createCentPane wraps the existing
     * _recordPanel. Closing the window goes through exit, so unsaved edits are offered for saving
     * and the lock and connection are released.
     */
    private void init() {
        createMenus();
        _recordPanel = new RecordPanel(this);

        createCentPane();

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                exit();
            }
        });
    }

    private void createMenus() {
        setJMenuBar(_menuBar);

        _fileMenu = new FileMenu(this);
        _menuBar.add(_fileMenu.getMenu());

        _viewMenu = new ViewMenu(this);
        // The dialog serves both as the owner whose view state is changed and as the parent of the
        // view dialogs.
        _viewListener = new CustViewMouseListener(this, this);
        _viewMenu.addMoreMenu(_viewListener.getCustMenu());
        _menuBar.add(_viewMenu.getMenu());

        createActionMenu();
        _menuBar.add(_actionMenu);

        createMatchMenu();
        _menuBar.add(_matchMenu);
    }

    private void createActionMenu() {
        _actionMenu = MenuUtil.createMenu("Action", 'A');

        // This item and the one on the Matching menu both call matchLogical.
        _match = MenuUtil.createMenuItem(_actionMenu, "Match whole logical record", 'M');
        _match.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                matchLogical();
            }
        });

        _applyRule = MenuUtil.createMenuItem(_actionMenu, "Apply rules to logical record", 'A');
        _applyRule.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                applyRule();
            }
        });

        _commit = MenuUtil.createMenuItem(_actionMenu, "Commit logical record", 'C');
        _commit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                commit();
            }
        });

        _actionMenu.addSeparator();

        _saveHtml = MenuUtil.createMenuItem(_actionMenu, "Save as HTML", 'S');
        _saveHtml.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                saveAsHtml();
            }
        });

        _actionMenu.addSeparator();

        // Submenu of accept, reject and flag operations on the current record only;
        // setDataEditable and setAcceptRejectEnabled switch it together with the matching toolbar
        // buttons.
        _currentMenu = MenuUtil.createMenu("Current Record", 'U');

        _rejectAll = MenuUtil.createMenuItem(_currentMenu, "Reject all incoming fields", 'R');
        _rejectAll.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                rejectAll();
            }
        });

        _acceptAll = MenuUtil.createMenuItem(_currentMenu, "Accept all incoming fields", 'A');
        _acceptAll.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                acceptAll();
            }
        });

        _removeAllFlag = MenuUtil.createMenuItem(_currentMenu, "Remove all flags", 'F');
        _removeAllFlag.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                removeAllFlags();
            }
        });

        _actionMenu.add(_currentMenu);

        // Enabled states are recomputed every time the Action menu opens, from the logical
        // record's committed, match-final and rule-applied flags.
        _actionMenu.addMenuListener(new MenuListener() {
            public void menuCanceled(MenuEvent e) {
            }

            public void menuDeselected(MenuEvent e) {
            }

            public void menuSelected(MenuEvent e) {
                setMenuItemStatus();
            }
        });
    }

    private void createMatchMenu() {

        _matchMenu = MenuUtil.createMenu("Matching", 'M');

        _pendingMenu = MenuUtil.createCheckBoxMenuItem(_matchMenu, "Pending", 'D');
        // Pending, Nomatch, Partial and Reject share the dialog's actionPerformed, which maps each
        // one to a status pair. New has its own handler because setNewStatus saves differently
        // depending on the kind of record.
        _pendingMenu.addActionListener(this);

        _newMenu = MenuUtil.createCheckBoxMenuItem(_matchMenu, "New", 'N');
        _newMenu.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setNewStatus();
            }
        });

        _noMatchMenu = MenuUtil.createCheckBoxMenuItem(_matchMenu, "Nomatch", 'O');
        _noMatchMenu.addActionListener(this);

        _partialMatchMenu = MenuUtil.createCheckBoxMenuItem(_matchMenu, "Partial", 'P');
        _partialMatchMenu.addActionListener(this);

        _rejectMenu = MenuUtil.createCheckBoxMenuItem(_matchMenu, "Reject", 'R');
        _rejectMenu.addActionListener(this);

        _matchMenu.addSeparator();

        _manualMatchMenu = MenuUtil.createMenuItem(_matchMenu, "Manual match", 'M');
        _manualMatchMenu.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                manualMatch();
            }
        });

        _rematchCurrenMenu = MenuUtil.createMenuItem(_matchMenu, "Rematch current", 'C');
        _rematchCurrenMenu.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                rematchCurrent();
            }
        });

        _matchMenu.addSeparator();
        _matchLogical =
                MenuUtil.createMenuItem(_matchMenu, "Match whole logical record", 'L');
        _matchLogical.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                matchLogical();
            }
        });

        // Items are re-enabled and re-checked from the current record's state every time the
        // Matching menu opens.
        _matchMenu.addMenuListener(new MenuListener() {
            public void menuCanceled(MenuEvent e) {
            }

            public void menuDeselected(MenuEvent e) {
            }

            public void menuSelected(MenuEvent e) {
                setMenuItemEnabled();
            }
        });
    }

    private void createCentPane() {
        // The tree and navigation sit on the left and the record panel on the right, with a
        // divider starting 250 pixels from the left edge.
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                true,
                createTreePanel(),
                createRecordPanel());
        splitPane.setDividerLocation(250);
        getContentPane().add(splitPane, BorderLayout.CENTER);
    }

    private Component createTreePanel() {
        JPanel panel = new JPanel(new BorderLayout());

        panel.add(_treeJScrollPane, BorderLayout.CENTER);

        Box box = Box.createHorizontalBox();
        // The label between the arrows shows the position of the logical record, for example
        // "Record 2 of 5".
        _previousButton = addButton(box, "green_back.gif", "Previous");
        box.add(_currentLogicRecNum);
        _nextButton = addButton(box, "green_forward.gif", "Next");

        panel.add(new JScrollPane(box), BorderLayout.SOUTH);
        return panel;
    }

    /**
     * Registers the dialog as listener, so actionPerformed tells the two navigation buttons apart
     * by event source.
     */
    private JButton addButton(Box box, String iconFile, String tip) {
        JButton button = IconUtil.getIconButton(iconFile, tip);
        box.add(Box.createHorizontalStrut(5));
        box.add(button);
        box.add(Box.createHorizontalStrut(5));
        button.addActionListener(this);

        return button;
    }

    private JPanel createRecordPanel() {
        JPanel panel = new JPanel(new BorderLayout());

        panel.add(new JScrollPane(_recordPanel));
        // Toolbar of record-level actions placed above the scrolled record panel.
        JComponent comp = createActionButtonsPanel();

        panel.add(comp, BorderLayout.NORTH);

        return panel;
    }

    private JComponent createActionButtonsPanel() {
        _lockButton = addButtonToPanel("edit.gif", "Lock record for editing");
        _lockButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                lockRecord();
            }
        });

        _unlockButton = addButtonToPanel("invalid.gif", "Unlock record");
        _unlockButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                unlockRecord();
            }
        });

        _saveButton = addButtonToPanel("reconsiled.gif", "Save record");
        _saveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Refreshing after the save redraws the panel and the tree label of the current
                // node.
                saveChanges();
                refresh();
            }
        });

        _buttonPanel.add(Box.createHorizontalStrut(5));

        _acceptAllButton = addButtonToPanel("thumbs_up.gif", "Accept all incoming fields");
        _acceptAllButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                acceptAll();
            }
        });

        _rejectAllButton = addButtonToPanel("thumbs_down.gif", "Reject all incoming fields");
        _rejectAllButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                rejectAll();
            }
        });

        _removeAllFlagButton = addButtonToPanel("green_flag.gif", "Remove all flags");
        _removeAllFlagButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                removeAllFlags();
            }
        });

        // Only dialogs built with a RecordDialog parent get an explicit Close button.
        if (_parentDialog != null) {
            _buttonPanel.add(Box.createHorizontalStrut(5));
            JButton b = addButtonToPanel("stop.gif", "Close this popup window");
            b.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    exit();
                }
            });
        }

        return _buttonPanel;
    }

    /**
     * Unlike addButton, this registers no listener; every caller attaches its own.
     */
    private JButton addButtonToPanel(String iconFile, String tip) {
        JButton button = IconUtil.getIconButton(iconFile, tip);
        _buttonPanel.add(button);
        return button;
    }

    /**
     * Relock the logical record.
     */
    protected void relock() {
        // Relocks only when this dialog holds the lock, then recurses into each ancestor dialog,
        // so every dialog up the chain that holds a lock relocks. It is called after commits,
        // rollbacks and reloads.
        try {
            if (_isLocked) {
                _recordLocker.relockRecord(_logicalRecord.getId());
            }

            // If there is a parent reconcile dialog, then process the relock
            if (_parentDialog != null) {
                _parentDialog.relock();
            }
        } catch (Exception e) {
            _log.log(Level.WARNING, "Exception caught in RecordDialog.relock().", e);
            showException(e);
        }
    }

    /**
     * The save prompt reverts the current record when the user declines, so discarded edits do not
     * survive the unlock. Save, unlock and all editing controls are then disabled, and the lock
     * button is enabled again.
     */
    private void unlockRecord() {
        try {
            promptSave("unlocking this record", true);
            // now, really unlock
            _recordLocker.unLockRecord();
            _isLocked = false;
            setDataEditable(false);

            _saveButton.setEnabled(false);
            _unlockButton.setEnabled(false);
            _lockButton.setEnabled(true);
            setTitle();

            // if there is a parent reconcile dialog, then relock it
            if (_parentDialog != null) {
                _parentDialog.relock();
            }

            _recordPanel.refresh();

        } catch (Exception e) {
            _log.log(Level.WARNING, "Exception caught in RecordDialog.unlockRecord().", e);
            showException(e);
        }
    }

    private void setTitle() {
        // For example a record named ADDRESS with ID 42 shows "ADDRESS (42)  (read only)" when
        // unlocked; the state suffix is preceded by two spaces.
        if (_isLocked)
            setTitle(_currentRecord.getName()
                    + " (" + _currentRecord.getId() + ") "
                    + " (locked for Editing)");
        else
            setTitle(_currentRecord.getName()
                    + " (" + _currentRecord.getId() + ") "
                    + " (read only)");
    }

    /**
     * A request to enable is dropped entirely for records whose fields cannot be accepted or
     * rejected, while a request to disable always applies, so such records never become editable
     * in the UI.
     */
    private void setDataEditable(boolean editable) {
        if (editable && !_currentRecord.isFieldAcceptRejectable())
            return;
        setAcceptRejectEnabled(editable);
        _acceptAllButton.setEnabled(editable);
        _rejectAllButton.setEnabled(editable);
        _removeAllFlagButton.setEnabled(editable);
    }

    private void setAcceptRejectEnabled(boolean editable) {
        _rejectAll.setEnabled(editable);
        _acceptAll.setEnabled(editable);
        _removeAllFlag.setEnabled(editable);
    }

    /**
     * Apply rules needs a final match and Commit needs rules already applied. A committed logical
     * record disables both and the current-record accept, reject and flag items.
     */
    private void setMenuItemStatus() {
        if (_logicalRecord.isCommitted()) {
            _applyRule.setEnabled(false);
            _commit.setEnabled(false);

            setAcceptRejectEnabled(false);
        } else if (_logicalRecord == null) {
            _applyRule.setEnabled(false);
            _commit.setEnabled(false);
        } else {
            if (_logicalRecord.isMatchFinal()) {
                _applyRule.setEnabled(true);
            } else {
                _applyRule.setEnabled(false);
            }
            if (_logicalRecord.hasRuleApplied()) {
                _commit.setEnabled(true);
            } else {
                _commit.setEnabled(false);
            }
        }

    }

    /**
     * Covers every item on the Matching menu, including the logical match item.
     */
    private void setAllEnabled(boolean enabled) {
        _pendingMenu.setEnabled(enabled);
        _newMenu.setEnabled(enabled);
        _noMatchMenu.setEnabled(enabled);
        _partialMatchMenu.setEnabled(enabled);
        _rejectMenu.setEnabled(enabled);
        _manualMatchMenu.setEnabled(enabled);
        _rematchCurrenMenu.setEnabled(enabled);
        _matchLogical.setEnabled(enabled);
    }

    /**
     * Leaves the logical match item's tooltip untouched, because that item stays enabled when the
     * parent blocks all the others.
     */
    private void setAllToolTip(String text) {
        _pendingMenu.setToolTipText(text);
        _newMenu.setToolTipText(text);
        _noMatchMenu.setToolTipText(text);
        _partialMatchMenu.setToolTipText(text);
        _rejectMenu.setToolTipText(text);
        _manualMatchMenu.setToolTipText(text);
        _rematchCurrenMenu.setToolTipText(text);
    }

    private void setDefault() {
        setAllEnabled(true);
        setAllUnchecked();
    }

    private void setAllUnchecked() {
        _pendingMenu.setSelected(false);
        _newMenu.setSelected(false);
        _noMatchMenu.setSelected(false);
        _partialMatchMenu.setSelected(false);
        _rejectMenu.setSelected(false);
    }

    /**
     * A committed record locks the whole menu. A child whose parent is rejected, or whose parent
     * is neither NEW nor matched (matched ID above 0), gets only the logical match item. For
     * example, a parent at PENDING with matched ID 0 blocks the child, while a parent at PARTIAL
     * with matched ID 17 does not.
     */
    private void setMenuItemEnabled() {
        if (_currentRecord.isCommitted()) {
            setAllEnabled(false);
            return;
        }

        if (_logicalRecord == null || !_logicalRecord.isTopLevel()) {
            _matchLogical.setEnabled(false);
        }

        Record parent = _currentRecord.getParent();

        if (parent != null) {
            String parentMatchStatus = parent.getMatchStatus();
            if (parentMatchStatus.equals("REJECT")
                    || !(parentMatchStatus.equals("NEW")
                    || parent.getMatchedId() > 0)) {
                setAllEnabled(false);
                _matchLogical.setEnabled(true);
                setAllToolTip("Parent match status is either 'Reject' or not final");
                return;
            }
        }

        // Clears any leftover blocking tooltip, then enables and unchecks every item before the
        // current status is marked.
        setAllToolTip(null);
        setDefault();

        String status = _currentRecord.getMatchStatus();

        JCheckBoxMenuItem item = null;

        if ("PENDING".equals(status)) {
            item = _pendingMenu;
        } else if ("NOMATCH".equals(status)) {
            item = _noMatchMenu;
        } else if ("NEW".equals(status)) {
            item = _newMenu;
        } else if ("PARTIAL".equals(status)) {
            item = _partialMatchMenu;
        } else if ("REJECT".equals(status)) {
            item = _rejectMenu;
        }

        // The item for the current status is checked and disabled so that it cannot be picked
        // again. A status outside the five leaves every item unchecked and enabled.
        if (item != null) {
            item.setEnabled(false);
            item.setSelected(true);
        }

        // Partial stays available only when candidate match data exists for the current record ID.
        try {
            if (CandidateMatchData.getCandidateMatchData(_currentRecord.getId()) == null) {
                _partialMatchMenu.setEnabled(false);
            }
        } catch (Exception e) {
            _log.log(Level.WARNING, "Error trying to enable/disable the partial match menu item", e);
            showException(e);
        }
    }

    /**
     * Does nothing if already locked. Locks the logical record's ID, so the whole tree is covered
     * and not just the selected node, and then enables editing only if the current record allows
     * accept/reject.
     */
    protected void lockRecord() {
        if (_isLocked) {
            return;
        }
        try {
            _recordLocker.lockRecord(_logicalRecord.getId());
            _isLocked = true;
            _unlockButton.setEnabled(true);
            _lockButton.setEnabled(false);
            setTitle();
            setDataEditable(true);

        } catch (Exception e) {
            _log.log(Level.WARNING, "Exception caught in RecordDialog.lockRecord().", e);
            showException(e);
        }
    }


    /**
     * Returns the current record displayed.
     *
     * @return the current record displayed.
     */
    public Record getCurrentRecord() {
        return (_currentRecord);
    }

    /**
     * Returns the logical record.
     *
     * @return the logical record.
     */
    public Record getLogicalRecord() {
        return (_logicalRecord);
    }

    /**
     * Refresh the content display. <br> For efficiency, only the record
     * content is refreshed; the record tree is not loaded.
     */
    public void refresh() {
        // nodeChanged makes the tree redraw the current node's label and icon, which can change
        // after a save.
        _recordPanel.refresh();
        _treeModel.nodeChanged(_currentNode);
    }

    /**
     * Redraws only the panel; the tree labels do not depend on the field display options.
     */
    public void DisplayOptionChanged() {
        _recordPanel.refresh();
    }

    /**
     * Runs only when the selected record belongs to a different entity than the previous one. The
     * stored view for the new entity becomes current, and the customize menu's edit and unapply
     * items are enabled only if such a view exists.
     */
    private void checkEntityChange() {
        if (_currentRecord.getName().equals(_tableName)) {
            return;
        } else {
            _tableName = _currentRecord.getName();
            _custViewData = (CustViewData) _custViewDataMap.get(_tableName);

            if (_custViewData == null) {
                _viewListener.setNewState(true);
            } else {
                _viewListener.setNewState(false);
            }
        }
    }


    /**
     * Get the top level record for the given ID and make it the logical record in the tree.
     *
     * @param id the record ID
     * @throws Exception if db operation fails
     */
    public void reconcileRefRecord(long id) throws Exception {
        // Resolves the ID to its top-level import detail ID and reconciles that single logical
        // record. The later placement reads _parentDialog without a null check, so this must be
        // called on a dialog built with a RecordDialog parent.
        try {
            id = RecordUtil.getTopImportDetailId(id);
            createRecordLocker(new long[]{id});
            setLogicalRecord(true);
        } catch (Exception e) {
            _log.log(Level.SEVERE, "Exception rethrown from RecordDialog.reconcileRefRecord(id).", e);
            throw e;
        }
        Point p = _parentDialog.getLocation();
        setLocation(p.x + 20, p.y + 20);

        Dimension d = _parentDialog.getSize();
        setSize(d.width - 20, d.height - 20);

        show();    // modal dialog, so will not return until dialog closes
    }


    /**
     * Resets the position to the first ID and opens a connection with auto-commit off, so every
     * save and lock change on _con needs an explicit commit or rollback. The locker is bound to
     * this same connection.
     */
    private void createRecordLocker(long[] recordIds) throws Exception {
        _index = 0;
        _recordIds = recordIds;
        _con = DbUtils.getConnectionInstance();
        _con.setAutoCommit(false);
        _recordLocker = new RecordLocker(_con);
    }

    /**
     * Show a dialog to allow the user to reconcile the selected
     * records. The first record is displayed; the others can be reached
     * with the previous/next buttons.
     *
     * @param ids an array of selected record IDs, usually top level records
     * @throws Exception if db operation fails
     */
    public void reconcileSelected(long[] ids) throws Exception {
        try {
            // Loads and selects the first record before the dialog is shown, so the panel is
            // filled when it appears.
            createRecordLocker(ids);
            setLogicalRecord(true);
        } catch (Exception e) {
            _log.log(Level.SEVERE, "Exception rethrown from RecordDialog.reconcileSelected(ids).", e);
            throw e;
        }

        // The dialog sits 20 pixels down and right of its owner and is 20 pixels smaller; for
        // example an owner at (100, 50) sized 800x600 gives (120, 70) and 780x580. Without an
        // owner it takes large centred bounds.
        if (_parentDialog != null) {
            Point p = _parentDialog.getLocation();
            setLocation(p.x + 20, p.y + 20);

            Dimension d = _parentDialog.getSize();
            setSize(d.width - 20, d.height - 20);
        } else if (_parentFrame != null) {

            Point p = _parentFrame.getLocation();
            setLocation(p.x + 20, p.y + 20);
            Dimension d = _parentFrame.getSize();
            setSize(d.width - 20, d.height - 20);
        } else {

            setBounds(ContainerBounds.getLargeCenterBounds());
        }
        show();    // modal dialog, so will not return until dialog closes
    }

    /**
     * Skipped for committed records. Otherwise collects database changes made after the record was
     * matched, and opens the audit dialog only if there is at least one.
     */
    void checkDbRecordChanges() {
        if (_logicalRecord.isCommitted()) {
            return;
        }
        ArrayList auditingList = new ArrayList();
        _logicalRecord.getDbChangeAfterMatch(auditingList);
        if (auditingList.size() > 0) {
            new DBChangeAfterMatchAuditDialog(this).showAuditingData(auditingList);
        }
    }

    /**
     * Get the logical record at the current position of the record list.
     * This method retrieves the logical record, builds an in-memory object
     * tree to hold the record and displays it on the GUI.
     *
     * @param again true if the first row of the record tree should be selected
     * @throws Exception if db operation fails
     */

    protected void setLogicalRecord(boolean again) throws Exception {
        // The save prompt does not revert because the record is being left. Unlocking releases the
        // previous logical record before another one is loaded.
        promptSave("displaying next record", false);
        if (_isLocked) {
            unlockRecord();
        }

        // Trims the project's record cache for the record being left before the next tree is
        // loaded.
        if (_currentRecord != null)
            ProjectProvider.getInstance().getProject(_currentRecord.getProjId()).clearRecCache(1000);

        // Needs _index to lie within _recordIds; the navigation buttons are disabled at both ends
        // to keep it there.
        _logicalRecord = new Record(_recordIds[_index], this, _con);

        _treeModel = new DefaultTreeModel(_logicalRecord.getRecordTreeNode());

        // A new JTree is built for every logical record, so the renderer, selection mode and
        // listener are set again here, and the old tree is removed from the viewport.
        _tree = new JTree(_treeModel);
        _tree.setCellRenderer(new StatusTreeCellRenderer());
        _tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        _tree.addTreeSelectionListener(this);

        _treeJScrollPane.getViewport().removeAll();
        _treeJScrollPane.getViewport().add(_tree);

        // The initial delay is set on the shared ToolTipManager, so it applies to every component
        // in the application, not only this tree.
        ToolTipManager.sharedInstance().registerComponent(_tree);
        // change the initial delay to show tool tip to 1 ms
        ToolTipManager.sharedInstance().setInitialDelay(1);

        int maxRecord = _recordIds.length;
        // Shows a 1-based position, for example "Record 1 of 3" when _index is 0 and there are
        // three IDs.
        _currentLogicRecNum.setText("Record " + (_index + 1) + " of "
                + maxRecord);

        expandAll(new TreePath(_treeModel.getRoot()));

        // Selecting row 0 fires valueChanged, which makes the root the current record and fills
        // the panel. When again is false, _currentRecord keeps its earlier value.
        if (again) {
            _tree.setSelectionRow(0);
        }

        setButtonStatus();
        checkDbRecordChanges();
        // Covers the case where no selection event set a current record, so the lock and title
        // code below have a record to read.
        if (_currentRecord == null) {
            _currentRecord = _logicalRecord;
        }

        // Each newly loaded record starts read-only; the lock button is offered only if the record
        // reports itself editable.
        _lockButton.setEnabled(_currentRecord.isEditable());
        _unlockButton.setEnabled(false);
        setDataEditable(false);
    }

    /**
     * Swaps the entity view if needed, attaches it to the record, and registers for dirty events
     * so the first edit enables Save, which starts disabled.
     */
    protected void setRecordInfo() throws Exception {
        checkEntityChange();
        _currentRecord.setCustViewData(_custViewData);
        _saveButton.setEnabled(false);
        _currentRecord.addRecordDirtyListener(this);

        _recordPanel.setRecord(_currentRecord);
        setTitle();
    }

    /**
     * Fires on every selection change, including the ones the reload methods cause by calling
     * setSelectionPath.
     */
    public void valueChanged(TreeSelectionEvent e) {
        DefaultMutableTreeNode newNode = (DefaultMutableTreeNode) _tree.getLastSelectedPathComponent();

        if (newNode == null)
            return;

        Object nodeInfo = newNode.getUserObject();

        // Grouping nodes that hold no Record cannot stay selected. Restoring the previous path
        // fires this method again for that record, and a null _currentPath simply clears the
        // selection.
        if (nodeInfo == null || !(nodeInfo instanceof Record)) {
            _tree.setSelectionPath(_currentPath);
            return;
        }

        // Declining the save reverts the record being left, so discarded edits do not stay in the
        // in-memory tree.
        promptSave("displaying next record", true);
        _currentNode = newNode;
        _currentPath = _tree.getSelectionPath();

        _currentRecord = (Record) nodeInfo;
        try {
            // After reLoad has rebuilt the node, the record information is already in place, so
            // only the panel is refreshed and the one-shot flag is cleared.
            if (_reloadInd) {
                _reloadInd = false;
                _recordPanel.refresh();
                _saveButton.setEnabled(false);
            } else {
                setRecordInfo();
            }
        } catch (Exception e1) {
            _log.log(Level.WARNING, "Exception caught in RecordDialog.valueChanged(e).", e1);
            showException(e1);
        }
    }

    /**
     * Expands the current node and looks for a child grouping node whose label contains the table
     * name followed by "(" or "</i>"; for example "ADDRESS(3)" matches ADDRESS. It then selects
     * the child at the node index that the current record maps from the given record index.
     */
    public void zoomChild(String tableName, int index) {
        _tree.expandPath(_currentPath);

        if (_currentNode.getChildCount() < 0)
            return;

        Enumeration childEnum = _currentNode.children();

        while (childEnum.hasMoreElements()) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) childEnum.nextElement();

            String nodeInfo = child.getUserObject().toString();

            if (nodeInfo.indexOf(tableName + "(") <= -1 &&
                    nodeInfo.indexOf(tableName + "</i>") <= -1) {
                continue;
            }

            TreePath nextPath =
                    _currentPath.pathByAddingChild(child);
            _tree.expandPath(nextPath);

            TreeNode selectNode = child.getChildAt(_currentRecord.
                    getNodeIndexForChildIndex(index, tableName));
            // Setting the path fires valueChanged, which moves the panel to the selected child
            // record.
            _tree.setSelectionPath(nextPath.pathByAddingChild(selectNode));
        }
    }

    /**
     * The root record is handled by a full logical reload. Any other record is reloaded in place,
     * its tree node is rebuilt at the same index under the same parent, and the new node is
     * selected and expanded.
     */
    public void reLoad(boolean recomputeRecStatus) {
        if (_currentRecord._parent == null) {
            reLoadLogicalRecord();
            return;
        }

        try {
            try {
                _currentRecord.reload(recomputeRecStatus);
            } finally {
                // Relocks in finally, so the lock is restored even if the reload throws.
                relock();
            }
            TreePath parentPath = _currentPath.getParentPath();

            DefaultMutableTreeNode parent = (DefaultMutableTreeNode) _currentNode.getParent();
            int index = parent.getIndex(_currentNode);
            _treeModel.removeNodeFromParent(_currentNode);

            DefaultMutableTreeNode newNode = _currentRecord.getRecordTreeNode();
            _treeModel.insertNodeInto(newNode, parent, index);
            // Set before the selection so that valueChanged only refreshes the panel for the
            // rebuilt node.
            _reloadInd = true;
            _tree.setSelectionPath(parentPath.pathByAddingChild(newNode));
            expandAll(_tree.getSelectionPath());
            _treeModel.nodeChanged((DefaultMutableTreeNode) _tree.getLastSelectedPathComponent());
        } catch (Exception e) {
            _log.log(Level.WARNING, "Exception caught in RecordDialog.reLoad(recomputeRecStatus)", e);
            showException(e);
        }
    }

    /**
     * Invalidates the cached record first so the reload reads fresh data. A root record goes
     * through the no-argument reload, which passes false. A direct child of the root gets a full
     * reload with the given flag. Deeper records reload their parent, then rebuild the whole tree
     * model and reselect the same record by ID.
     */
    public void reLoadParent(boolean recomputeRecStatus) {
        ProjectProvider.getInstance().getProject(_currentRecord.getProjId()).invalidateRecord(_currentRecord.getId());

        if (_currentRecord._parent == null) {
            reLoadLogicalRecord();
            return;
        }
        if (_currentRecord._parent._parent == null) {
            reLoadLogicalRecord(recomputeRecStatus);
            return;
        }

        try {
            Record parent = _currentRecord._parent;
            try {
                parent.reload(recomputeRecStatus);
                _treeModel = new DefaultTreeModel(_logicalRecord.getRecordTreeNode());
                // Replacing the model on the existing JTree keeps its listener, renderer and
                // tooltip registration.
                _tree.setModel(_treeModel);
                expandAll(new TreePath(_treeModel.getRoot()));
                selectNodeForId(_currentRecord.getId());
            } finally {
                relock();
            }
        } catch (Exception e) {
            _log.log(Level.WARNING, "Exception caught in RecordDialog.reLoadParent(recomputeRecStatus)", e);
            showException(e);
        }
    }

    /**
     * Reloads the entire logical record, rebuilds the tree model, and reselects the current record
     * by ID, falling back to row 0 when none was set. Unlike the other reloads, the relock here is
     * skipped if an earlier step throws.
     */
    public void reLoadLogicalRecord(boolean recomputeRecStatus) {
        try {
            _logicalRecord.reload(recomputeRecStatus);
            _treeModel = new DefaultTreeModel(_logicalRecord.getRecordTreeNode());
            _tree.setModel(_treeModel);
            expandAll(new TreePath(_treeModel.getRoot()));
            if (_currentRecord == null) {
                _tree.setSelectionRow(0);
            } else {
                selectNodeForId(_currentRecord.getId());
            }
            relock();
        } catch (Exception e) {
            _log.log(Level.WARNING, "Exception caught in RecordDialog.reLoadLogicalRecord(recomputeRecStatus)", e);
            showException(e);
        }
    }

    public void reLoadLogicalRecord() {
        reLoadLogicalRecord(false);
    }

    /**
     * If the ID is not found, a warning is logged and the selection is left as it is.
     */
    private void selectNodeForId(long importDetailId) {
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) _tree.getModel().getRoot();
        DefaultMutableTreeNode newNode = findNodeForId(importDetailId, root);
        if (newNode == null) {
            _log.log(Level.WARNING, "Can't find a record with importDetailId of " + importDetailId + " in this tree. root selected");
            return;
        }
        TreePath path = new TreePath(newNode.getPath());
        _tree.setSelectionPath(path);
    }

    /**
     * Depth-first search in pre-order that returns the first node whose Record has the given ID.
     * Nodes without a Record are not matched but their children are still searched, and null means
     * the ID is absent.
     */
    private DefaultMutableTreeNode findNodeForId(long importDetailId, DefaultMutableTreeNode node) {
        Object nodeInfo = node.getUserObject();
        DefaultMutableTreeNode ret = null;

        if (nodeInfo != null && nodeInfo instanceof Record) {
            if (((Record) nodeInfo).getId() == importDetailId) {
                return node;
            } else {
                ret = null;
            }
        }

        if (node.getChildCount() < 0)
            return ret;

        Enumeration childEnum = node.children();

        while (childEnum.hasMoreElements() && ret == null) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) childEnum.nextElement();
            ret = findNodeForId(importDetailId, child);
        }
        return ret;
    }

    /**
     * Recurses into every child before expanding the given path, so the whole subtree under it
     * ends up expanded.
     */
    private void expandAll(TreePath currentPath) {
        TreeNode node = (TreeNode) currentPath.getLastPathComponent();
        if (node.getChildCount() >= 0) {
            for (Enumeration e = node.children(); e.hasMoreElements();) {
                TreeNode n = (TreeNode) e.nextElement();
                TreePath path = currentPath.pathByAddingChild(n);
                expandAll(path);
            }
        }
        _tree.expandPath(currentPath);
    }

    /**
     * Disables Previous at the first ID and Next at the last; with only one ID both are disabled.
     */
    protected void setButtonStatus() {
        if (_index == 0) {
            _previousButton.setEnabled(false);
        } else {
            _previousButton.setEnabled(true);
        }

        if (_index == _recordIds.length - 1) {
            _nextButton.setEnabled(false);
        } else {
            _nextButton.setEnabled(true);
        }

    }

    /**
     * Navigation buttons change the record. Any other source is a match-status check box, mapped
     * to a status and an update status: Pending to PENDING and LOADED, Nomatch and Partial to
     * NOMATCH or PARTIAL with MATCH_FLAG, and Reject to REJECT for both.
     */
    public void actionPerformed(ActionEvent e) {
        Object obj = e.getSource();
        if (obj == _nextButton) {
            nextClicked();
        } else if (obj == _previousButton) {
            previousClicked();
        } else {
            String status = "";
            String updateStatus = "NO_SUCH_STATUS";
            if (obj == _pendingMenu) {
                status = "PENDING";
                updateStatus = "LOADED";
            } else if (obj == _noMatchMenu) {
                status = "NOMATCH";
                updateStatus = "MATCH_FLAG";
            } else if (obj == _partialMatchMenu) {
                status = "PARTIAL";
                updateStatus = "MATCH_FLAG";
            } else if (obj == _rejectMenu) {
                status = "REJECT";
                updateStatus = "REJECT";
            }

            // Parent and warning checks run before any database work, so a refusal leaves
            // everything unchanged.
            if (statusChangeNotOK()) {
                return;
            }

            // Uses a separate connection from _con, so the match change commits or rolls back on
            // its own.
            Connection con = null;
            RecordLocker recordLocker = null;

            try {
                promptSave("matching action", false);
                con = DbUtils.getConnectionInstance();
                con.setAutoCommit(false);

                // Takes a temporary lock only when the dialog holds none; the finally block
                // releases that temporary locker.
                if (!isLocked()) {
                    recordLocker = new RecordLocker(con);
                    recordLocker.lockRecord(this.getLogicalRecord().getId());
                }
                // A rejected parent passes rejection down to its children, while any other status
                // puts the children back to pending.
                ManualMatchHandler.saveMatchId(-1, status, updateStatus, con, _currentRecord);
                if (_currentRecord.haschildren()) {
                    if (obj == _rejectMenu) {
                        ManualMatchHandler.setChildrenToReject(_currentRecord.getId(), con);
                    } else {
                        ManualMatchHandler.setChildrenToPending(_currentRecord.getId(), con);
                    }
                }

                // One commit covers the record and its children together.
                con.commit();

                reLoadParent(true);
            } catch (Exception exp) {
                // If opening the connection failed, con is still null; the inner catch absorbs the
                // resulting exception so the original error is still logged and shown.
                try {
                    con.rollback();
                } catch (Exception inner) {
                }
                _log.log(Level.SEVERE, "Error trying to save results of match action.", exp);
                this.showException(exp);
            } finally {
                if (recordLocker != null) {
                    recordLocker.cleanUp();
                }
                DbUtils.releaseConnectionInstance(con);
            }
        }
    }

    /**
     * Does no bounds check; setButtonStatus keeps the index in range by disabling the buttons at
     * the ends.
     */
    private void nextClicked() {
        _index++;
        goNext();
    }

    private void previousClicked() {
        _index--;
        goNext();
    }


    public boolean isLocked() {
        return (_isLocked);
    }

    /**
     * Used for both directions; _index has already been moved by the caller.
     */
    protected void goNext() {
        try {
            setLogicalRecord(true);
        } catch (Exception e) {
            _log.log(Level.WARNING, "Exception caught in RecordDialog.goNext().", e);
            showException(e);
        }
    }

    /**
     * Saves the current record on the dialog's connection, commits, relocks and drops the record
     * from the project cache. A true result from saveToDB makes reLoad rebuild the record's node.
     * On failure the connection is rolled back and relocked. Save is disabled in every case.
     */
    private void saveChanges() {
        try {
            boolean ret;
            boolean needRelock = false;
            ret = _currentRecord.saveToDB(_con);
            _con.commit();
            relock();

            DbSchemaCache.getInstance().getProjectProvider().getProject(_currentRecord.getProjId())
                    .invalidateRecord(_currentRecord.getId());
            if (ret) {
                reLoad(false);
            }
        } catch (Exception e) {
            try {
                _con.rollback();
            } catch (Exception inner) {
            }
            relock();
            _log.log(Level.WARNING, "Exception caught in RecordDialog.saveChanges().", e);
            showException(e);
        }
        _saveButton.setEnabled(false);
    }

    /**
     * Called by the current record when it becomes dirty.
     */
    public void handleRecordDirty() {
        _saveButton.setEnabled(true);
    }

    /**
     * Does nothing when there is no current record or it has no unsaved changes. Yes saves it. No
     * discards the changes only when revertCurrent is true, by reloading just that record;
     * otherwise the edits stay in memory.
     */
    public void promptSave(String action, boolean revertCurrent) {
        if (_currentRecord == null || !_currentRecord.isDirty()) {
            return;
        }

        if (JOptionPane.showConfirmDialog(this,
                "Do you want to save your changes before "
                        + action + "?",
                "Save Option",
                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            saveChanges();
        } else {
            if (revertCurrent) {
                try {
                    _currentRecord.reloadCurrentOnly();
                } catch (Exception e) {
                    _log.log(Level.WARNING, "Exception caught in RecordDialog.promptSave() after calling reloadCurrentOnly() on the current record.", e);
                    showException(e);
                }
            }
        }
    }

    /**
     * The save prompt runs before cleanUp, so a save can still use the connection before it is
     * released.
     */
    protected void exit() {
        promptSave("exiting", false);
        cleanUp();
        dispose();
        setVisible(false);
    }

    /**
     * Releases the locker, trims the project record cache, and gives back the connection opened in
     * createRecordLocker.
     */
    public void cleanUp() {
        if (_recordLocker != null) {
            _recordLocker.cleanUp();
            _recordLocker = null;
        }

        if (_currentRecord != null)
            ProjectProvider.getInstance().getProject(_currentRecord.getProjId()).clearRecCache(750);

        DbUtils.releaseConnectionInstance(_con);
    }

    public void showException(Exception e) {
        WindowUtil.showException(this, e);
    }

    /**
     * Returns true to block the change. It blocks when the parent is rejected or its match is not
     * final, and when the user declines one of the two warnings: the rule warning for non-domain,
     * non-supporting records with accept/reject fields, and the rematch warning for matched
     * records that have children. Unsaved edits are offered for saving in between.
     */
    public boolean statusChangeNotOK() {
        Record parentRec = _currentRecord.getParent();

        if (parentRec != null) {
            if (parentRec.getMatchStatus().equals("REJECT")) {
                JOptionPane.showMessageDialog(this,
                        "Parent record is rejected. No action will be taken for a record with a rejected parent",
                        "Error!", JOptionPane.ERROR_MESSAGE);
                return true;
            }
            if (!parentRec.isMatchFinal()) {
                JOptionPane.showMessageDialog(this,
                        "Please resolve parent match status first",
                        "Error!", JOptionPane.ERROR_MESSAGE);
                return true;
            }
        }
        promptSave(" change match status (Unsaved data will be lost)", false);

        if (!_currentRecord.isDomainRec() &&
                !_currentRecord.isSupportingRec() &&
                _currentRecord.isFieldAcceptRejectable() &&
                !showRuleAppliedWarning()) {
            return true;
        }

        if (_currentRecord.haschildren() &&
                _currentRecord.isMatchFinal() &&
                !showMatchStatusChangedWarning()) {
            return true;
        }
        return false;
    }

    /**
     * Returns true only when the user chooses to continue despite losing rule results and manual
     * dispositions.
     */
    private boolean showRuleAppliedWarning() {
        StringBuffer sb = new StringBuffer();
        sb.append("Record or field disposition has been edited.<br>");
        sb.append("Rules have been applied to this logical record and/or ");
        sb.append("there have been manual changes to the Accept/Reject ");
        sb.append("status or Flagging of this logical record ");
        sb.append("(including child records) or one or more of its fields ");
        sb.append("(including child fields).  These changes will be lost ");
        sb.append("if you change the match status or rematch the record; ");
        sb.append("you will have to reapply the rules to the record. ");
        sb.append("(Edits to holding area data will not be affected.) ");
        sb.append("<b>Do you want to continue?</b>");
        return ConfirmDialog.showConfirmDialog(this, sb.toString(), "Has Rules Applied");
    }

    /**
     * Returns true only when the user accepts that the child records will be rematched.
     */
    private boolean showMatchStatusChangedWarning() {
        StringBuffer sb = new StringBuffer();
        sb.append("Changing the match for this");
        sb.append(" record will also cause its child records to be rematched.");
        sb.append(" Are you sure you want to continue?");

        return ConfirmDialog.showConfirmDialog(this, sb.toString(), "Override Previous Match?");
    }

    /**
     * Refreshes the panel so the new field dispositions are visible.
     */
    public void rejectAll() {
        _currentRecord.rejectAll();
        _recordPanel.refresh();
    }

    public void acceptAll() {
        _currentRecord.acceptAll();
        _recordPanel.refresh();
    }

    public void removeAllFlags() {
        _currentRecord.removeAllFlags();
        _recordPanel.refresh();
    }

    /**
     * Top-level records are rematched through matchLogical without the status checks. Any other
     * record is checked, locked if needed, rematched on its own connection and committed, and the
     * parent is reloaded only when the rematch reports a change.
     */
    public void rematchCurrent() {

        Record rec = _currentRecord;

        if (rec.isTopLevel()) {
            matchLogical();
            return;
        }

        if (statusChangeNotOK())
            return;

        MatchAction matchAction = new MatchAction(this);
        Connection con = null;
        RecordLocker recordLocker = null;
        boolean ret;
        int matchCount = 0;

        try {
            promptSave("matching action", false);
            con = DbUtils.getConnectionInstance();
            con.setAutoCommit(false);

            if (!isLocked()) {
                recordLocker = new RecordLocker(con);
                recordLocker.lockRecord(this._logicalRecord.getId());
            }

            // The top-level name is looked up on the same connection that holds the temporary
            // lock.
            ret = matchAction.rematchCurrent(ManualMatchHandler.getTopName(con, rec), rec.getId());

            con.commit();

            if (ret) {
                reLoadParent(true);
            }
        } catch (Exception e) {
            try {
                con.rollback();
            } catch (Exception inner) {
            }
            _log.log(Level.SEVERE, "Error in rematchCurrent: saving result of a match action.", e);
            this.showException(e);
        } finally {
            if (recordLocker != null) {
                recordLocker.cleanUp();
            }
            DbUtils.releaseConnectionInstance(con);
        }
    }

    /**
     * Requires the parent to have a matched ID of at least 1. This is stricter than the menu,
     * which also enables the item under a parent at NEW with no matched ID.
     */
    public void manualMatch() {
        Record parent = _currentRecord.getParent();
        if (parent != null) {
            String parentMatchStatus = parent.getMatchStatus();
            if (parent.getMatchedId() < 1) {
                JOptionPane.showMessageDialog(this,
                        "Please match parent first",
                        "Error!", JOptionPane.ERROR_MESSAGE);
                return;
            }
        }

        if (statusChangeNotOK()) {
            return;
        }

        promptSave("manual match", false);
        ManualMatchDialog manualMatchDialog = new ManualMatchDialog(this);
        // The tree is reloaded only when the manual match dialog reports that a match was saved.
        if (manualMatchDialog.showManualMatch(_currentRecord)) {
            reLoadParent(true);
        }
    }

    /**
     * Records with children pass the NEW decision down through matchChildren. Domain and
     * supporting records use their own save call. Any other record is saved as NEW with
     * MATCH_DONE. Everything runs on one connection and is committed before the parent reload.
     */
    public void setNewStatus() {
        if (statusChangeNotOK()) {
            return;
        }

        Connection con = null;
        RecordLocker recordLocker = null;
        try {
            Record rec = _currentRecord;

            promptSave("set this record to new", false);

            con = DbUtils.getConnectionInstance();
            con.setAutoCommit(false);

            if (!isLocked()) {
                recordLocker = new RecordLocker(con);
                recordLocker.lockRecord(this.getLogicalRecord().getId());
            }

            if (rec.haschildren()) {
                ManualMatchHandler.matchChildren(con, rec, this, -1);
            } else if (rec.isDomainRec() ||
                    rec.isSupportingRec()) {
                ManualMatchHandler.saveDomainSupportingMatch(-1, "NEW", con, rec);
            } else {
                ManualMatchHandler.saveMatchId(-1, "NEW", "MATCH_DONE", con, rec);
            }

            con.commit();

            reLoadParent(true);

        } catch (Exception e) {
            try {
                con.rollback();
            } catch (Exception inner) {
            }
            _log.log(Level.SEVERE, "Error saving result of match action (set to new)", e);
            this.showException(e);
        } finally {
            if (recordLocker != null) {
                recordLocker.cleanUp();
            }
            DbUtils.releaseConnectionInstance(con);
        }
    }

    /**
     * Chooses the match type code passed to MatchAction by record kind, checking domain before
     * supporting and defaulting to 10, then matches only this logical record's ID and reloads the
     * whole tree.
     */
    public void matchLogical() {
        try {
            promptSave("matching", false);

            // match level
            int type = 10;
            if (_logicalRecord.isDomainRec()) {
                type = 9;
            } else if (_logicalRecord.isSupportingRec()) {
                type = 7;
            }

            MatchAction action = new MatchAction(this);
            action.match(type, _logicalRecord.getName(), new long[]{_logicalRecord.getId()}, false);
            reLoadLogicalRecord();
        } catch (Exception exp) {
            _log.log(Level.WARNING, "Unexpected Exception matching logical record.", exp);
            this.showException(exp);
        }
    }

    /**
     * Applies rules to this single logical record through the progress dialog, then reloads so the
     * new rule-applied state shows.
     */
    public void applyRule() {
        try {

            promptSave("applying rule", false);

            RuleApplyProgress ruleDialog = new RuleApplyProgress(this);
            ruleDialog.applyRule(_logicalRecord.getName(), new long[]{
                    _logicalRecord.getId()
            }, false);

            reLoadLogicalRecord();
        } catch (Exception e) {
            _log.log(Level.WARNING, e.getMessage() + " exception caught in ActionMenu.applyRule().", e);
            this.showException(e);
        }
    }

    /**
     * Nothing happens unless the user confirms. After the commit the tree is reloaded, so the
     * record shows as committed and the menus then disable further changes.
     */
    public void commit() {
        try {
            if (JOptionPane.showConfirmDialog(this, "Are you sure you want to commit this record to database?", "Commit Confirm", JOptionPane.YES_NO_OPTION)
                    != JOptionPane.YES_OPTION) {
                return;
            }
            promptSave("committing", false);
            CommitProgress dialog = new CommitProgress(this);
            dialog.commit(new long[]{_logicalRecord.getId()});

            reLoadLogicalRecord();
        } catch (Exception e) {
            _log.log(Level.WARNING, e.getMessage() + " exception caught in ActionMenu.commit().", e);
            this.showException(e);
        }
    }

    /**
     * A null file means the chooser was cancelled. The writer is closed in finally even if writing
     * fails.
     */
    public void saveAsHtml() {
        File f = XmlChooser.getSaveFile(this, "title", "html");
        if (f == null) {
            return;
        }

        try {
            PrintWriter writer = new PrintWriter(new FileWriter(f));
            try {
                writer.println(_currentRecord.getHtml());
            } finally {
                writer.close();
            }
        } catch (Exception e) {
            _log.log(Level.WARNING, e.getMessage() + " exception caught in ActionMenu.saveAsHtml().", e);
            this.showException(e);
        }
    }

    /**
     * Handles the customized view menu and the processing of its items.
     */
    private static class CustViewMouseListener
            extends MouseAdapter
            implements ActionListener {

        private JDialog _parent;

        private JPopupMenu _popupMenu;

        private JMenuItem _createItem,
                _editItem,
                _applyItem, _unApplyItem;

        private String _filterString;
        private int _triggerIndex;
        private boolean _isPopup;
        private JMenu _menu;
        /**
         * The class is static, so it reaches the dialog's view fields and map directly through
         * this owner.
         */
        private final RecordDialog _owner;

        /**
         * Constructs a new <b>CustViewMouseListener</b> object.
         *
         * @param owner  the record dialog whose view is customized
         * @param parent the parent dialog for the view dialogs
         */
        public CustViewMouseListener(
                RecordDialog owner,
                JDialog parent) {
            _owner = owner;
            _popupMenu = new JPopupMenu();

            _filterString = "";
            _triggerIndex = -1;
            _isPopup = false;
            _menu = new JMenu("Customize");
            _menu.setMnemonic('C');

            _parent = parent;

            _createItem =
                    createMenuItem("Define cust", "Define a customized view", 'D');
            _editItem = createMenuItem("Edit cust", "Edit current customized view", 'E');
            _applyItem = createMenuItem("Apply cust", "Apply customized view", 'A');

            _unApplyItem = createMenuItem("Unapply cust", "Unapply customized view", 'U');

            // Starts with edit and unapply disabled because no view exists yet.
            setNewState(true);
        }

        /**
         * true means the current entity has no view, which disables edit and unapply.
         */
        public void setNewState(boolean bool) {
            _editItem.setEnabled(!bool);
            _unApplyItem.setEnabled(!bool);
        }

        public JMenu getCustMenu() {
            return _menu;
        }

        /**
         * Creates a new menu item.
         *
         * @param caption the menu caption
         * @param tip     tooltip text
         * @param key     keyboard mnemonic
         */
        private JMenuItem createMenuItem(String caption, String tip, char key) {

            JMenuItem mi = new JMenuItem(caption);
            mi.setToolTipText(tip);
            _menu.add(mi);
            mi.addActionListener(this);
            mi.setMnemonic(key);

            return mi;
        }


        /**
         * Performs all menu actions.
         *
         * @param event the corresponding action event
         */
        public void actionPerformed(ActionEvent event) {
            // After any item, even one that threw, the current view is stored under the current
            // table name. Unapply therefore stores null, and the edit and unapply items follow
            // whether a view exists.
            JMenuItem source = (JMenuItem) event.getSource();

            try {
                if (source == _createItem) {
                    createNewCustView();
                } else if (source == _unApplyItem) {
                    _owner._custViewData = null;
                    applyViewToData();
                } else if (source == _editItem) {
                    editCustView();
                } else if (source == _applyItem) {
                    applyCustView();
                }
            } catch (Exception e) {
                _log.log(Level.WARNING, "Exception caught in RecordDialog.actionPerformed(e).", e);
                _owner.showException(e);
            }

            _owner._custViewDataMap.put(_owner._tableName, _owner._custViewData);
            _editItem.setEnabled(_owner._custViewData != null);
            changeUnApply();
        }

        /**
         * Without a view the unapply item is disabled and relabelled to say so.
         */
        private void changeUnApply() {
            _unApplyItem.setEnabled(_owner._custViewData != null);
            if (_owner._custViewData == null)
                _unApplyItem.setText("No customized view");
            else
                _unApplyItem.setText("Unapply cust");
        }

        /**
         * Applies the view only to the current record; other records receive it in setRecordInfo
         * when they are selected.
         */
        private void applyViewToData() {
            _owner._currentRecord.setCustViewData(_owner._custViewData);
            _owner.refresh();
        }

        /**
         * A null result from the dialog means it was cancelled, and the current view is left
         * unchanged.
         */
        private void createNewCustView() throws Exception {
            CustViewData custViewData =
                    new CustViewData(_owner._tableName);

            custViewData = new CustViewDialog(_parent).createCustView(custViewData);

            if (custViewData != null) {
                _owner._custViewData = custViewData;
                applyViewToData();
            }
        }

        /**
         * A null name means no view was chosen; otherwise the named view for this entity becomes
         * current.
         */
        private void applyCustView() throws Exception {
            String viewName =
                    new OpenCustViewDialog(_parent).getViewName(_owner._tableName);

            if (viewName != null) {
                _owner._custViewData =
                        new CustViewData(_owner._tableName, viewName);
                applyViewToData();
            }
        }

        /**
         * Edits a clone, so a cancelled edit leaves the current view untouched. This is reached
         * only while a view exists, because the Edit item is disabled otherwise.
         */
        private void editCustView() throws Exception {
            CustViewData custViewData =
                    (CustViewData) _owner._custViewData.clone();
            custViewData = new CustViewDialog(_parent).editCustView(custViewData);

            if (custViewData != null) {
                _owner._custViewData = custViewData;
                applyViewToData();
            }
        }
    }
}
