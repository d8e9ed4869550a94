/*
 * Backs a Swing combo box with one entity's working lists, shown by their display text. The
 * constructor and every entity change go through refresh, which rebuilds the combo entries and a
 * sorted map from that text back to each WorkingList, so getWorkingListId can turn a selected
 * entry into a list id.
 */
package org.priratra.hdms.util;

import java.util.TreeMap;

import javax.swing.DefaultComboBoxModel;

public class WorkingListComboBoxModel extends DefaultComboBoxModel {
    private String _entityName;
    private String _workingListDataTable;
    private TreeMap _workingLists;
    
    private WorkingListEntityUtil _workingLIstEntityUtil = WorkingListEntityUtil.getInstance();
    
    public WorkingListComboBoxModel (String entityName) {

        Debug.println("WorkingListComboBoxModel entity name is " + entityName);

        _workingLists = new TreeMap();
        // The entity field starts null, so a non-null name always differs here and forces the
        // first refresh.
        resetEntityName(entityName);

        Debug.println(_entityName + "'s data table is " + _workingListDataTable);

    }
    
    public void resetEntityName (String entityName) {
        // equals is called on the argument, so entityName must not be null; an unchanged name
        // skips the reload.
        if (!entityName.equals(_entityName)) {
            _entityName = entityName;  // refresh() recomputes the data table for the new entity name.
            refresh();
        }
        return;
    }
 
    public void refresh() {
        _workingListDataTable = _workingLIstEntityUtil.getWorkingListDataTable(_entityName);
        
        removeAllElements();
        _workingLists.clear();
        
        WorkingList[] wlist = _workingLIstEntityUtil.getWorkingListChoices(_entityName);
        for (int i = 0; i < wlist.length; i++) {
            WorkingList workingList = wlist[i];
            String workingListDisplayName = workingList.toString();
            // The key is the display name plus the record count, e.g. "Birds (12)"; two lists with
            // equal text share one map entry (the later one) while both still appear in the combo.
            _workingLists.put(workingListDisplayName, workingList);
            this.addElement(workingListDisplayName);
        }
    }

    public long getWorkingListId (Object workingListDisplayName) {
        // Only text currently held by the model maps to a list; any other value makes the lookup
        // return null.
        return ((WorkingList)_workingLists.get(workingListDisplayName)).getWorkingListID();
    }

    public void setEntityName (String entityName) {
        resetEntityName (entityName);
    }
    

    public String getEntityName () {
        return _entityName;
    }

    public String getWorkingListDataTable() {
        return _workingListDataTable;
    }

}
