/*
 * Shows a modal dialog for managing the saved filters of one table, listing them through a
 * FilterListModel that wraps the caller's FilterComboBox, so every add, edit or delete made here
 * also shows up in that combo box. Selecting a list entry enables Edit and Remove and puts the
 * entry's SQL in the read-only text area. Add opens AddFilterDialog and appends any returned
 * filter unselected. Edit opens EditFilterDialog and copies the new value onto the listed filter.
 * Remove deletes the filter's database row and drops it from the combo box.
 */
package org.priratra.hdms.exchange;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.priratra.hdms.export.GrayTextArea;
import org.priratra.util.ContainerBounds;
import org.priratra.util.LogUtil;

public class FilterMenuDialog extends JDialog
{
    private static Logger _log = LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool");
    /**
     * Edit and Remove are enabled only while the list has a selection; Add is always enabled.
     */
    private JButton _editFilterButton, _removeFilterButton, _addFilterButton;
    private String _tableName;
    private JList _filterList;
    private FilterListModel _listModel;
    /**
     * Read-only area showing the SQL expression of the selected filter, or empty when nothing is
     * selected.
     */
    private GrayTextArea _filterInfo = new GrayTextArea( 4, 30 );

    public FilterMenuDialog( Frame parent, String tableName,
                             FilterComboBox filters )
    {
        // Modal, so show() blocks the caller until the dialog is closed.
        super( parent, true );
        init( tableName, filters );
    }
    
    public FilterMenuDialog( Dialog parent, String tableName,
                             FilterComboBox filters )
    {
        super( parent, true );
        init( tableName, filters );
    }
    
    private void init( String tableName, FilterComboBox filters )
    {
        _tableName = tableName;
        setTitle( "Filter Management for " + tableName );
        Container c = getContentPane();
        // The button panel must be built before setFilterMenuEnabled runs, because the Edit and
        // Remove buttons are created inside it.
        JPanel panel = createFilterButtonPanel();
        c.add( panel, BorderLayout.EAST );
        // Both buttons start disabled because the list starts with no selection.
        setFilterMenuEnabled( false );
        // The model reads the combo box directly, so the list skips its "None" entry and any temp
        // entry.
        _listModel = new FilterListModel( filters );
        _filterList = new JList(_listModel);
        _filterList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        FilterSelectionListener fsl = new FilterSelectionListener();
        _filterList.addListSelectionListener( fsl );
        _filterInfo.setEditable( false );
        layOutFilter( c );
    }
    
    private void layOutFilter( Container c )
    {
        JScrollPane scrolledList = new JScrollPane( _filterList );
        c.add( scrolledList, BorderLayout.CENTER );
        JScrollPane scrolledInfo = new JScrollPane( _filterInfo );
        _filterInfo.setBorder(
            BorderFactory.createTitledBorder(
            "Selected Filter SQL(without \"WHERE\")" ) );
        c.add( scrolledInfo, BorderLayout.SOUTH );
    }
    
    private JPanel createFilterButtonPanel()
    {
        JPanel buttonPanel = new JPanel();
        buttonPanel.setBorder( BorderFactory.createLoweredBevelBorder() );
        // Zero rows means any number of rows in a single column, with a 1-pixel horizontal and a
        // 4-pixel vertical gap.
        GridLayout gl = new GridLayout( 0, 1, 1, 4 );
        buttonPanel.setLayout( gl );
        createFilterButtons( buttonPanel );
        // Wrapping the grid in a FlowLayout panel keeps the buttons at their preferred size
        // instead of stretched to the height of the EAST region.
        JPanel panel = new JPanel();
        panel.add( buttonPanel );
        return panel;
    }
    
    private void setFilterMenuEnabled( boolean state )
    {
        _editFilterButton.setEnabled( state );
        _removeFilterButton.setEnabled(state);
    }
    
    private void createFilterButtons( JPanel buttonPanel )
    {
        _editFilterButton = createButton(
                buttonPanel, "  Edit ", 'E', "Edit selected filter");
        _editFilterButton.addActionListener( new ActionListener() 
        {
            public void actionPerformed( ActionEvent e )
            {
                editFilter();
            }
        });
        _removeFilterButton = createButton(
            buttonPanel, " Remove ", 'R', "Remove selected filter");
        _removeFilterButton.addActionListener( new ActionListener() 
        {
            public void actionPerformed( ActionEvent e )
            {
                removeFilter();
            }
        });
        _addFilterButton = createButton(
            buttonPanel, " Add new ", 'A', "Add a new  filter");
        _addFilterButton.addActionListener( new ActionListener() 
        {
            public void actionPerformed( ActionEvent e )
            {
                addNewFilter();
            }
        });
    }
    
    /**
     * Resets the bounds on every display before handing off to the standard show.
     */
    public void show()
    {
        setBounds( ContainerBounds.getSmallCenterBounds() );
        super.show();
    }
    
    /**
     * A null result from the add dialog adds nothing; otherwise the model appends the filter and
     * fires an interval-added event so the list repaints.
     */
    private void addNewFilter()
    {
        AddFilterDialog addFilter = new AddFilterDialog( this, _tableName );
        ImportFilter addedFilter = addFilter.showAddFilter();
        if ( addedFilter != null )
            _listModel.addUnSelectedFilter( addedFilter );
    }
    
    /**
     * Runs only from the Remove button, which is enabled only with a selection, so idx is a valid
     * list position. After deleting, the selection is cleared so the info area and buttons reset.
     */
    private void removeFilter()
    {
        int idx = _filterList.getSelectedIndex();
        _listModel.deleteFilter( idx );
        setFilterMenuEnabled(false);
        _filterList.clearSelection();
        _filterList.repaint();
    }
    
    
    /**
     * The edited value is copied onto the instance already held by the combo box rather than
     * replacing it, so the combo box and list keep the same object. changeFilter re-selects it in
     * the combo box when it is the current choice so listeners see the new value. Any exception is
     * logged and leaves the list unchanged.
     */
    private void editFilter()
    {
        EditFilterDialog editFilter = new EditFilterDialog(this, _tableName);
        try {
            int idx = _filterList.getSelectedIndex();
            ImportFilter editingFilter = (ImportFilter)_listModel.getElementAt( idx );
            ImportFilter editedFilter = editFilter.showEditFilter(editingFilter);
            if ( editedFilter != null ) 
            {
                editingFilter.setFilterValue( editedFilter.getFilterValue() );
                _listModel.changeFilter( editedFilter, idx );
                _filterInfo.setText( editedFilter.getFilterValue() );
            }
        } catch ( Exception ex )
        {
            String logError = ex.getMessage() + " " + 
                "exception caught in FilterMenuDialog.editFilter()";
            _log.log(Level.WARNING, logError, ex);
        }
    }
    /**
     * Adds the new raised-bevel button to the given panel with its tooltip and mnemonic.
     */
    private JButton createButton( JPanel jp, String name, char mnemonic, String ttext )
    {
        JButton b = new JButton( name );
        b.setToolTipText( ttext );
        b.setBorder(BorderFactory.createRaisedBevelBorder());
        jp.add( b );
        b.setMnemonic( mnemonic );
        return b;
    }
    
    private class FilterSelectionListener implements ListSelectionListener
    {
        public FilterSelectionListener()
        {
            super();
        }
        
        public void valueChanged( ListSelectionEvent e) 
        {
            // An index of -1 means no selection, as after removeFilter clears it.
            if ( _filterList.getSelectedIndex() == -1 )
            {
                setFilterMenuEnabled(false);
                _filterInfo.setText("");
            }
            else
            {
                setFilterMenuEnabled( true );
                ImportFilter filter = (ImportFilter)_filterList.getSelectedValue();
                _filterInfo.setText( filter.getFilterValue() );
            }
        }
    }
}
