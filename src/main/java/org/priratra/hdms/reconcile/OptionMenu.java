/*
 * Builds the "Option" menu: three check boxes whose combined state is stored as a bit mask in the
 * dialog's _fieldDisplayOption. Each toggle runs menuClicked, which rebuilds the mask from all
 * three boxes and calls DisplayOptionChanged on the dialog only when the mask differs from the
 * stored one. Each time the menu opens, setMenuItemStatus re-enables or disables items based on
 * the dialog's current record. The constructor seeds the mask so that it matches the single box
 * selected at start.
 */
package org.priratra.hdms.reconcile;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Menu allows user to choose different way to display fields.
 */
public class OptionMenu {
    private JMenu _optionMenu = new JMenu("Option");
    private JCheckBoxMenuItem _hideMatchedItem;
    private JCheckBoxMenuItem _hideEmptyItem;
    private JCheckBoxMenuItem _showAllFlagged;
    private RecordDialog _recordDialog;
    /**
     * Distinct bits (1, 2, 4), so options combine with OR; for example, hide empty plus show
     * flagged gives 2 | 4 = 6.
     */
    public static final int HIDE_EQU_FIELDS = 1;
    public static final int HIDE_EMPTY_FIELDS = 1 << 1;
    public static final int SHOW_FLAG_FIELDS = 1 << 2;

    /**
     * Creates option menu for dialog.
     */
    public OptionMenu( RecordDialog dialog ) {
        _recordDialog = dialog;
        _hideMatchedItem = createMenuItem( "hide equivalent fields", 'H', false );
        _hideEmptyItem = createMenuItem( "Hide fields with no data", 'F', false );
        _showAllFlagged = createMenuItem( "Show all flagged", 'S', true );
        // Set by hand because the initial setSelected calls happen before the listeners are
        // attached, so menuClicked never runs during construction; the value matches the one box
        // preselected.
        _recordDialog._fieldDisplayOption = OptionMenu.SHOW_FLAG_FIELDS;
        _optionMenu.setMnemonic( 'O' );

        _optionMenu.addMenuListener( new MenuListener() {
            public void menuCanceled( MenuEvent e ) {
            }

            public void menuDeselected( MenuEvent e ) {
            }

            public void menuSelected( MenuEvent e ) {
                // Recomputed on every open so the enabled state follows whichever record the
                // dialog shows at that moment.
                setMenuItemStatus();
            }

        } );
    }

    private void setMenuItemStatus() {
        final Record currentRecord = _recordDialog.getCurrentRecord();
        // Show-all-flagged is usable only for a record that can be accepted or rejected and is not
        // yet committed.
        _showAllFlagged.setEnabled( currentRecord.isRecordAcceptRejectable()
                && !currentRecord.isCommitted() );
        // Hiding equivalent fields is disabled for new records.
        _hideMatchedItem.setEnabled( !currentRecord.isNew() );
    }

    /**
     * Gets the actual menu which can be added to other place.
     * 
     * @return the created menu.
     */
    public JMenu getMenu() {
        return _optionMenu;
    }

    private JCheckBoxMenuItem createMenuItem( String label, char mnemonic,
            boolean isSelected ) {
        JCheckBoxMenuItem item = new JCheckBoxMenuItem( label );
        item.setMnemonic( mnemonic );
        _optionMenu.add( item );
        // Selecting before addItemListener keeps menuClicked from firing while the other items are
        // still unassigned.
        item.setSelected( isSelected );
        item.addItemListener( new ItemListener() {
            public void itemStateChanged( ItemEvent event ) {
                menuClicked();
            }
        } );

        return item;
    }

    private void menuClicked() {
        int option = 0;
        if ( _hideMatchedItem.isSelected() ) {
            option |= HIDE_EQU_FIELDS;
        }
        if ( _hideEmptyItem.isSelected() ) {
            option |= HIDE_EMPTY_FIELDS;
        }
        if ( _showAllFlagged.isSelected() ) {
            option |= SHOW_FLAG_FIELDS;
        }
        // Skips the redisplay when the rebuilt mask equals the stored one.
        if ( _recordDialog._fieldDisplayOption != option ) {
            _recordDialog._fieldDisplayOption = option;
            _recordDialog.DisplayOptionChanged();
        }
    }

}
