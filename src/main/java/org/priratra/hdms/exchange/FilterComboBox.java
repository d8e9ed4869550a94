package org.priratra.hdms.exchange;

import javax.swing.JComboBox;

/**
 * FilterComboBox is a combo box populated with saved filters.  The selected import
 * filter can be retrieved.
 *
 * @see ImportFilter
 */
public class FilterComboBox extends JComboBox
{
    ImportFilter _temp = null;
    private static ImportFilter _none = ImportFilter.getTheNoneFilter();


    public FilterComboBox()
    {
    }

    public FilterComboBox( String tableName )
    {
        this(tableName, null);
    }
    
    public FilterComboBox( String tableName, String savedName)
    {
        super( ImportFilter.getFiltersFromDB(tableName) );
        insertItemAt(_none, 0);
        setSelectedIndex(0);
        
        if ( savedName != null && !ImportFilter.NO_FILTER.equals( savedName ) )
        {
            Object[] obj = ImportFilter.getFiltersFromDB( tableName );
            for( int i = 0; i< obj.length; i++) 
            {
                if ( ((ImportFilter)obj[i]).getName().equals( savedName ) ) 
                {
                    setSelectedIndex(i+1);
                    i = obj.length;
                }
            }
        }
        else
            setSelectedIndex(0);//our real 'None' choice
    }
    
    public void reset( String tableName, String savedName )
    {
        removeAllItems();
        _temp = null;
        addItem( _none );
        ImportFilter filter = null;
        Object[] obj = ImportFilter.getFiltersFromDB( tableName );
        for( int i = 0; i< obj.length; i++) 
        {
            filter = (ImportFilter)obj[i];
            addItem(filter);
            if ( filter.getName().equals( savedName ) )
                setSelectedItem( filter );
        }
    }
    
    /*add filter to the end and select it. */
    public void addFilter( ImportFilter filter )
    {
        addUnSelectedFilter( filter );
        setSelectedItem( filter );
    }
    
    //index into the combo box, which includes "None" and the temp filter.
    //please use with care to avoid unexpected exception.
    public ImportFilter getFilterByIndex( int index )
    {
        return (ImportFilter)getItemAt( index );
    }
    
    /*add filter to the end, caller will take care of the selection.*/
    public void addUnSelectedFilter( ImportFilter filter )
    {
        addItem( filter );
    }
    
    public void filterChanged( int index )
    {
        if ( getSelectedIndex() == index ) 
            //re-select the changed filter so that listeners are notified.
            setSelectedIndex( index );
    }
    public void deleteFilter( int index )
    {
        if ( getSelectedIndex() == index ) 
            //set to "None"
             setSelectedIndex( 0 );
        
        removeItemAt( index );
    }
    
    public void setTempFilter( String filterValue )
    {
        if ( _temp == null ) //first time, add temp filter
        {
            _temp = ImportFilter.getTempFilter();
            _temp.setFilterValue( filterValue );
            insertItemAt( _temp, 1 );
            setSelectedIndex( 1 );
        }
        else
        {
            //we have only one temp filter and we just change it.
            _temp.setFilterValue( filterValue );
            setSelectedIndex( 1 );
        }
    }
    
    public ImportFilter getSelectedImportFilter()
    {
        return (ImportFilter)getSelectedItem();
    }
    
    public String getSelectedFilterValue()
    {
        ImportFilter itemfilter = getSelectedImportFilter();
        if (_none == itemfilter )
            return itemfilter.getFilterValue();
        else
        {    
            StringBuffer ret = new StringBuffer();
            ret.append("(");
            ret.append(itemfilter.getFilterValue());
            ret.append(")");
            return ret.toString();
        }
    }
    
    //return null if no saved name is selected
    public String getSelectedSavedName()
    {
        ImportFilter itemfilter = getSelectedImportFilter();
        if ( (_none == itemfilter ) || ImportFilter.TEMP_FILTER.equals(itemfilter.getName()))
            return null;
        else
            return itemfilter.getName();
    }
}
