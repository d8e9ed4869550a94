/*
 * Builds the Matching menu for one record dialog and turns the user's choices into status changes
 * on the dialog's current record. Each time the menu opens, its items are re-enabled, re-checked
 * and given tooltips based on the current record's commit state, its parent's match status and
 * whether candidate match data exists. Pending, Nomatch, Partial and Reject go through
 * actionPerformed. That method saves the new status and applies it to the children in one
 * transaction, under a lock on the logical record. New, Manual match, Rematch current and Match
 * whole logical record pass control straight to the dialog.
 */
package org.priratra.hdms.reconcile.match;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.priratra.hdms.reconcile.CandidateMatchData;
import org.priratra.hdms.reconcile.Record;
import org.priratra.hdms.reconcile.RecordDialog;
import org.priratra.hdms.reconcile.RecordLocker;
import org.priratra.hdms.util.db.DbUtils;
import org.priratra.util.LogUtil;
import org.priratra.util.gui.MenuUtil;

/**
 * Represents the match menu in the RecordDialog.
 */
public class MatchMenu implements ActionListener {
    private static Logger _log = LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool");

    /**
     * Every action reads and changes the current record of this dialog.
     */
    private RecordDialog _recordDialog = null;

    /**
     * Each dialog has its own menu items, so each menu acts on the dialog it was built for.
     */
    private JMenu _matchMenu = null;

    /**
     * The checkbox that matches the record's status is checked and disabled, so the user cannot
     * choose the status the record already has.
     */
    private JCheckBoxMenuItem _pendingMenu = null;

    private JCheckBoxMenuItem _newMenu = null;

    private JCheckBoxMenuItem _noMatchMenu = null;

    private JCheckBoxMenuItem _partialMatchMenu = null;

    private JCheckBoxMenuItem _rejectMenu = null;

    private JMenuItem _manualMatchMenu = null;

    private JMenuItem _rematchCurrenMenu = null;

    private JMenuItem _matchLogical = null;

    /**
     * The constructor is private; instances come only from getInstance.
     */
    private MatchMenu(RecordDialog recordDialog) {
        _recordDialog = recordDialog;
        _matchMenu = MenuUtil.createMenu("Matching", 'M');

        //menu items
        _pendingMenu = MenuUtil.createCheckBoxMenuItem(_matchMenu, "Pending", 'D');
        // Pending shares actionPerformed with Nomatch, Partial and Reject. New uses its own
        // listener below.
        _pendingMenu.addActionListener(this);
        _newMenu = MenuUtil.createCheckBoxMenuItem(_matchMenu, "New", 'N');
        _newMenu.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                _recordDialog.setNewStatus();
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
            public void actionPerformed(ActionEvent ev) {
                _recordDialog.manualMatch();
            }
        });
        _rematchCurrenMenu = MenuUtil.createMenuItem(_matchMenu, "Rematch current", 'C');
        _rematchCurrenMenu.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                _recordDialog.rematchCurrent();
            }
        });
        _matchMenu.addSeparator();
        _matchLogical = MenuUtil.createMenuItem(_matchMenu, "Match whole logical record", 'L');
        _matchLogical.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                _recordDialog.matchLogical();
            }
        });

        //add menu listener to enable and check the items. 
        _matchMenu.addMenuListener(new MenuListener() {
            public void menuCanceled(MenuEvent ev) {}

            public void menuDeselected(MenuEvent ev) {}

            // The state is recomputed every time the menu opens, so it reflects whichever record
            // is current at that moment.
            public void menuSelected(MenuEvent ev) {
                setMenuItemEnabled();
            }
        });
    }

    /**
     * A Swing menu sits in one menu bar only, so every dialog gets a menu of its own.
     */
    public static MatchMenu getInstance(RecordDialog recordDialog) {
        return new MatchMenu(recordDialog);
    }

    private void setMenuItemEnabled() {
        Record rec = _recordDialog.getCurrentRecord();
        if (rec.isCommitted()) {
            //Can't change status once a record has been committed, so disable
            //the menu
            setAllEnabled(false);
            return;
        }
        // Logical-record matching needs the dialog's logical record to be top level. This is
        // worked out before the parent check so it still applies after that check's early return.
        Record parent = _recordDialog.getLogicalRecord();
        boolean logicalOk = parent != null && parent.isTopLevel();
        // The parent variable is reused for the current record's own parent. A top-level record
        // has none and skips the check.
        parent = rec.getParent();
        if (parent != null) {
            String parentStatus = parent.getMatchStatus();
            // A child may be changed only while its parent is matched to a target or NEW and is
            // not REJECT. Logical-record matching stays available when the logical record is
            // valid, and it does not get the tooltip.
            if (parentStatus.equals("REJECT") || 
                    !(parentStatus.equals("NEW") || parent.getMatchedId() > 0)) {
                //if its parent's match status is 'reject' or it has not been processed
                setAllEnabled(false);
                _matchLogical.setEnabled(logicalOk);
                setAllToolTip("Parent match status is either 'Reject' or not final");
                return;
            }
        }
        // Clears any tooltip left from an earlier opening before the defaults are restored.
        setAllToolTip(null);
        setDefault();
        _matchLogical.setEnabled(logicalOk);
        String matchStatus = rec.getMatchStatus();
        JCheckBoxMenuItem menuItem = null;
        // Statuses without a checkbox, such as MANUAL_MATCH, leave every item unchecked and
        // enabled.
        if ("PENDING".equals(matchStatus)) {
            menuItem = _pendingMenu;
        } else if ("NOMATCH".equals(matchStatus)) {
            menuItem = _noMatchMenu;
        } else if ("NEW".equals(matchStatus)) {
            menuItem = _newMenu;
        } else if ("PARTIAL".equals(matchStatus)) {
            menuItem = _partialMatchMenu;
        } else if ("REJECT".equals(matchStatus)) {
            menuItem = _rejectMenu;
        }
        if (menuItem != null) {
            menuItem.setEnabled(false);
            menuItem.setSelected(true);
        }
        //disable partial match if there is no candidate match data.
        try {
            // Only a null result disables Partial; an empty array leaves it enabled. A lookup
            // failure is shown to the user, and Partial stays enabled.
            CandidateMatchData[] cmd = CandidateMatchData.getCandidateMatchData(rec.getId());
            if (cmd == null) {
                _partialMatchMenu.setEnabled(false);
            }
        } catch (Exception exc) {
            _log.log(Level.WARNING,
                    "Error trying to enable/disable the partial match menu item", exc);
            _recordDialog.showException(exc);
        }
    }

    /**
     * Also covers _matchLogical, so callers set it again afterwards when it should follow
     * logicalOk.
     */
    private void setAllEnabled(boolean flag) {
        _pendingMenu.setEnabled(flag);
        _newMenu.setEnabled(flag);
        _noMatchMenu.setEnabled(flag);
        _partialMatchMenu.setEnabled(flag);
        _rejectMenu.setEnabled(flag);
        _manualMatchMenu.setEnabled(flag);
        _rematchCurrenMenu.setEnabled(flag);
        _matchLogical.setEnabled(flag);
    }
    
    /**
     * _matchLogical is left out, so it never receives the parent-status tooltip.
     */
    private void setAllToolTip(String toolTip) {
        _pendingMenu.setToolTipText(toolTip);
        _newMenu.setToolTipText(toolTip);
        _noMatchMenu.setToolTipText(toolTip);
        _partialMatchMenu.setToolTipText(toolTip);
        _rejectMenu.setToolTipText(toolTip);
        _manualMatchMenu.setToolTipText(toolTip);
        _rematchCurrenMenu.setToolTipText(toolTip);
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
     * Only the four status checkboxes are registered with this listener, and the cast to
     * JCheckBoxMenuItem relies on that.
     */
    public void actionPerformed(java.awt.event.ActionEvent e) {
        //abort if the status of the current record may not be changed.
        if (_recordDialog.statusChangeNotOK()) {
            return;
        }

        JCheckBoxMenuItem item = (JCheckBoxMenuItem) e.getSource();
        String matchStatus = "";
        // These defaults are kept only when the source is none of the four items.
        String recStatus = "NO_SUCH_STATUS";
        if (item == _pendingMenu) {
            matchStatus = "PENDING";
            recStatus = "LOADED";
        } else if (item == _noMatchMenu) {
            matchStatus = "NOMATCH";
            recStatus = "MATCH_FLAG";
        } else if (item == _partialMatchMenu) {
            matchStatus = "PARTIAL";
            recStatus = "MATCH_FLAG";
        } else if (item == _rejectMenu) {
            matchStatus = "REJECT";
            recStatus = "REJECT";
        }
        Connection conn = null;
        RecordLocker recLocker = null;
        try {
            //prompt to save changes, if any.
            _recordDialog.promptSave("matching action", false);


            conn = DbUtils.getConnectionInstance();
            // With auto-commit off, the status save and the child cascade commit or roll back
            // together.
            conn.setAutoCommit(false);
            Record rec = _recordDialog.getCurrentRecord();
            // When the dialog already holds the lock, no new lock is taken. Otherwise the whole
            // logical record is locked for this action.
            if (!_recordDialog.isLocked()) {
                recLocker = new RecordLocker(conn);
                recLocker.lockRecord(_recordDialog.getLogicalRecord().getId());
            }
            // Passing -1 means no target, so no unmatched target is cleared. An existing child
            // record still records its previous target.
            ManualMatchHandler.saveMatchId(-1L,
                matchStatus, recStatus, conn, rec);
            if (rec.haschildren()) {
                // Reject is applied to the children as REJECT; every other choice resets them to
                // PENDING.
                if (item == _rejectMenu) {
                    ManualMatchHandler.setChildrenToReject(rec.getId(), conn);
                } else {
                    ManualMatchHandler.setChildrenToPending(rec.getId(), conn);
                }
            }
            conn.commit();
            // The reload runs only after the commit, so the dialog shows the saved state.
            _recordDialog.reLoadParent(true);
        } catch (Exception exc) {
            try {
                conn.rollback();
            } catch (Exception ignored) {} 

            _log.log(Level.SEVERE, "Error trying to save results of match action.", exc);
            _recordDialog.showException(exc);
        } finally {
            // recLocker is set only when this call took the lock, so a lock held by the dialog is
            // not released here.
            if (recLocker != null) {
                recLocker.cleanUp();
            }
            DbUtils.releaseConnectionInstance(conn);
        }
    }

    public JMenu getMenu() {
        return _matchMenu;
    }
}// end of MatchMenu
