/*
 * Builds a separate "Action" menu for each RecordDialog. Its items forward to dialog methods:
 * match, apply rules, commit and save as HTML, plus a "Current Record" submenu for accepting,
 * rejecting and unflagging. Each time the menu opens, setMenuItemStatus re-reads the dialog's
 * logical record. Apply rules is enabled once matching is final, commit once rules are applied,
 * and after commit apply rules, commit and the accept/reject group are disabled. Instances come
 * only from getInstance, which creates a new object on every call.
 */
package org.priratra.hdms.reconcile;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.priratra.util.LogUtil;
import org.priratra.util.gui.MenuUtil;

/**
 * Contains the implementation detail for Action Menu on RecordDialog.
 */
public class RecordDialogActionMenu {
    /**
     * One logger shared by all instances.
     */
    private static Logger _log = LogUtil
            .getLogger( "org.priratra.hdms.exchange.ImportTool" );

    private RecordDialog _recordDialog;
    /**
     * Each dialog has its own menu items, so each menu acts on the dialog it was built for.
     */
    private JMenu _actionMenu;
    private JMenuItem _match;
    private JMenuItem _applyRule;
    private JMenuItem _commit;
    private JMenuItem _saveHtml;
    /**
     * Submenu holding the per-record accept/reject and flag items; it is added to the end of the
     * action menu after the second separator.
     */
    private JMenu _currentMenu;
    private JMenuItem _rejectAll;
    private JMenuItem _acceptAll;
    private JMenuItem _removeAllFlag;

    /**
     * Reached only through getInstance().
     */
    private RecordDialogActionMenu( RecordDialog dialog ) {
        _recordDialog = dialog;
        _actionMenu = MenuUtil.createMenu( "Action", 'A' );
        _match = MenuUtil.createMenuItem( _actionMenu,
                "Match whole logical record", 'M' );
        _match.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e ) {
                _recordDialog.matchLogical();
            }
        } );
        _applyRule = MenuUtil.createMenuItem( _actionMenu,
                "Apply rules to logical record", 'A' );
        _applyRule.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e ) {
                _recordDialog.applyRule();
            }
        } );
        _commit = MenuUtil.createMenuItem( _actionMenu,
                "Commit logical record", 'C' );
        _commit.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e ) {
                _recordDialog.commit();
            }
        } );
        _actionMenu.addSeparator();
        
        _saveHtml = MenuUtil.createMenuItem( _actionMenu,
                "Save as HTML", 'S' );
        _saveHtml.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e ) {
                _recordDialog.saveAsHtml();
            }
        } );
        _actionMenu.addSeparator();


        _currentMenu = MenuUtil.createMenu( "Current Record", 'U' );
        // The 'A' mnemonic reused below for accept does not clash with apply rules, because the
        // two items sit in different menus.
        _rejectAll = MenuUtil.createMenuItem( _currentMenu,
                "Reject all incoming fields", 'R' );
        _rejectAll.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e ) {
                _recordDialog.rejectAll();
            }
        } );
        _acceptAll = MenuUtil.createMenuItem( _currentMenu,
                "Accept all incoming fields", 'A' );
        _acceptAll.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e ) {
                _recordDialog.acceptAll();
            }
        } );
        _removeAllFlag = MenuUtil.createMenuItem( _currentMenu,
                "Remove all flags", 'F' );
        _removeAllFlag.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e ) {
                _recordDialog.removeAllFlags();
            }
        } );
        _actionMenu.add( _currentMenu );

        _actionMenu.addMenuListener( new MenuListener() {
            public void menuCanceled( MenuEvent e ) {
            }

            public void menuDeselected( MenuEvent e ) {
            }

            public void menuSelected( MenuEvent e ) {
                setMenuItemStatus();
            }

        } );
    }

    /**
     * Gets the dialog's action menu, should always through this method.
     * 
     * @param dialog
     * @return an RecordDialogActionMenu object.
     */
    public static RecordDialogActionMenu getInstance( RecordDialog dialog ) {
        // A Swing menu sits in one menu bar only, so every dialog gets a menu of its own.
        return new RecordDialogActionMenu( dialog );
    }

    /**
     * Example: a logical record with final matching but no rules applied gets apply rules enabled
     * and commit disabled.
     */
    private void setMenuItemStatus() {
        final Record logicalRecord = _recordDialog.getLogicalRecord();

        // Without a logical record only apply rules and commit are disabled; the other items keep
        // whatever state they had.
        if ( logicalRecord == null ) {
            _applyRule.setEnabled( false );
            _commit.setEnabled( false );
        } else if ( logicalRecord.isCommitted() ) { // committed disable all
            _applyRule.setEnabled( false );
            _commit.setEnabled( false );
            // Only the committed branch changes the accept/reject group.
            setAcceptRejectEnabled( false );
        } else {
            if ( logicalRecord.isMatchFinal() ) {
                _applyRule.setEnabled( true );
            } else {
                _applyRule.setEnabled( false );
            }
            if ( logicalRecord.hasRuleApplied() ) {
                _commit.setEnabled( true );
            } else {
                _commit.setEnabled( false );
            }
        }
    }

    /**
     * Set the accept/reject group menu items enabled/disabled.
     * 
     * @param isEnabled
     */
    public void setAcceptRejectEnabled( boolean isEnabled ) {
        // Switches the three Current Record items together.
        _rejectAll.setEnabled( isEnabled );
        _acceptAll.setEnabled( isEnabled );
        _removeAllFlag.setEnabled( isEnabled );
    }

    /**
     * Opens a second RecordDialog on the related import detail ids and calls cleanUp on it in the
     * finally block, whether reconcileSelected returns or throws. When there are no ids, a message
     * is shown and the method returns before the wait cursor is set. Exceptions are logged, shown
     * through the dialog, and then fall through to the cursor reset.
     */
    private void relatedLogicalRecord() {
        RecordDialog dialog = null;
        try {
            long[] ids = getImportDetailIds();
            if ( ids == null ) {
                JOptionPane
                        .showMessageDialog( _recordDialog,
                                "No logical record related to this logical record",
                                "No Related Logical Record",
                                JOptionPane.INFORMATION_MESSAGE );
                return;
            }
            _recordDialog.setCursor( Cursor
                    .getPredefinedCursor( Cursor.WAIT_CURSOR ) );
            dialog = new RecordDialog( _recordDialog );
            dialog.reconcileSelected( ids );
        } catch ( Exception e ) {
            _log.log( Level.WARNING, e.getMessage()
                    + " exception caught in ActionMenu.relatedLogicalRecord().", e );
            _recordDialog.showException( e );
        } finally {
            if ( dialog != null ) {
                dialog.cleanUp();
            }
        }
        _recordDialog.setCursor( Cursor.getDefaultCursor() );
    }

    private long[] getImportDetailIds() throws SQLException {
        // Related records are not looked up; always reports none.
        return null;
    }

    /**
     * Gets the actual menu which can be added to other place.
     * 
     * @return the created menu.
     */
    public JMenu getMenu() {
        return _actionMenu;
    }
}
