package org.priratra.hdms.exchange;

import javax.swing.AbstractListModel;

public class FilterListModel extends AbstractListModel
{
    private FilterComboBox _filters;

    public FilterListModel( FilterComboBox filters )
    {
        init(filters);
    }
    
    public void init( FilterComboBox filters )
    {
        _filters = filters;
    }
    
    public int getSize()
    {
        //list doesn't show the "None" item and "temp" if exists.
        int topitem = ( _filters._temp == null ) ? 1 : 2;
        return _filters.getItemCount() - topitem;
    }
    
    public int getDataIndex( int index )
    {
        return index + ( _filters._temp == null ? 1 : 2 );
    }
    
    public Object getElementAt( int index )
    {
        return _filters.getFilterByIndex( getDataIndex( index ) );
    }
    
    /*add filter to the end, caller will take care of the selection. This is called
      when creating a new saved filter
     */
    public void addUnSelectedFilter( ImportFilter filter )
    {
        int addpos = getSize();
        _filters.addUnSelectedFilter( filter );
        fireIntervalAdded( this, addpos, addpos );
    }
    
    public void changeFilter( ImportFilter filter, int changedpos )
    {
        int datapos = getDataIndex( changedpos );
        _filters.filterChanged( datapos );
        fireContentsChanged( this, changedpos, changedpos );
    }

    public void deleteFilter( int deletepos )
    {
        int datapos = getDataIndex( deletepos );
        ( _filters.getFilterByIndex( datapos ) ).delete();
        _filters.deleteFilter( datapos );//this is about GUI selection
        fireIntervalRemoved( this, deletepos, deletepos );
    }
}
