/*
 * Reads a JDOM document whose root is HDMSDX_UPDATES into a two-level map. Each child element of
 * the root is a change type, and each of that element's children becomes a ChangeItem keyed by its
 * table. Callers check isValid, then read the types, tables or item maps, or pass a HdmsDxChanger
 * to run, which hands it the map for the changer's own type. exportChanges writes such a document
 * for a project through HoldingAreaExtract with a template.
 */
package org.priratra.hdms.exchange.postdx;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.priratra.hdms.exchange.postload.ChangeItem;
import org.priratra.hdms.exchange.postload.HdmsDxChanger;
import org.priratra.hdms.exchange.postload.UIDChanger;
import org.priratra.hdms.reporting.HoldingAreaExtract;
import org.priratra.hdms.util.Test;
import org.priratra.util.JdomUtils;
import org.jdom.Document;
import org.jdom.Element;

/**Holds a representation of an HDMSDX_UPDATES document, with the change items
*grouped by change type and table.
*/
public class HdmsDxUpdatesXML {    
        
    private static final String XML_ROOT_NAME = "HDMSDX_UPDATES";
    private Document _source;
    private Element _root;
    private boolean _isValid;        
    /**
     * This maps a change-type name to a HashMap of table name to ChangeItem. It stays empty when
     * the root name does not match.
     */
    private HashMap _updates = new HashMap();
    public static final String XML_FILE_NAME = "HDMSDX_UPDATES.XML";
    public static final String DEFAULT_PATH = "postDxUpdates/";
    public static final String DEFAULT_TEMPLATE_NAME = "conf/wmtemplates/Hdms_updates.wmt";
    
    public static final String UID_CHANGES_TYPE = "UID_CHANGES";
    public static final String DELETION_TYPE = "HA_DELETE_FLAGS";
    public static final String AGREE_TO_DISAGREE_CHANGE_TYPE = "HA_DATA_EDITS";
    
    
    private HdmsDxUpdatesXML(){};
    
    public HdmsDxUpdatesXML(Document doc){
        _source = doc;
        init();
    }
    
    private void init(){
        Element root = _source.getRootElement();
        
        // Any other root name marks the source invalid and loads nothing, so getChangeTypes then
        // returns an empty array.
        if(root.getName().equals(XML_ROOT_NAME)){
            _isValid = true;  
            _root = root;           
            // If two child elements share a type name, the later one's map replaces the earlier.
            for(Element e : (List<Element>) _root.getChildren()){
                String type = e.getName();           
                HashMap icMap = load(e);
                _updates.put(type, icMap);
            }//load the hashmaps for each type
           
        }else{ //nothing to read in
            _isValid = false;
        }//if
    }
    
    public boolean isValid(){
        return _isValid;
    }
    
    private HashMap load(Element changeItemsOfSameType){
            HashMap changesByTable = new HashMap();
            Iterator iter = changeItemsOfSameType.getChildren().iterator();
            String typeRequested = changeItemsOfSameType.getName();
            while(iter.hasNext()){
                Element next = (Element) iter.next();
                ChangeItem newItem  = ChangeItem.getChangeItem(typeRequested, next);                
                // Items are keyed by table, so when two items of one type name the same table only
                // the last one is kept.
                changesByTable.put(newItem.getTable(), newItem);
            }//while
            return changesByTable;
        
    }//load
    
    /**
     * The type must be present in the document, because the lookup result is used without a null
     * check. The array order follows HashMap iteration, not the order in the file.
     */
    public String[] getTables(String type){        
        Set ss = ((HashMap)_updates.get(type)).keySet();
        Iterator iter = ss.iterator();
        String[] strings = new String[ss.size()];
        int i = 0;        
        while(iter.hasNext()){
            strings[i++] = (String)iter.next();
        }        
        return strings;        
    }
    
    public String[] getChangeTypes(){
        Set ss = _updates.keySet();
        Iterator iter = ss.iterator();
        String[] strings = new String[ss.size()];
        int i = 0;
        while(iter.hasNext()){
            strings[i++] = (String)iter.next();
        }//while
        return strings;
     }//getChangeTypes
     
    public HashMap getChanges(String type){
        // This returns null for a type the document does not contain.
        return (HashMap)_updates.get(type);
    }
    
    
    public void run(HdmsDxChanger changer){
        // The changer picks which type it receives. If the document has no element of that type,
        // it is given null.
        changer.run(getChanges(changer.getChangeType()));
    }//run
    
    public static void exportChanges(int projectId, OutputStream stream) throws SQLException, IOException {        
        HoldingAreaExtract report = new HoldingAreaExtract();
        // The extract is configured with the update template, the project and overwrite before run
        // writes to the caller's stream.
        report.setWmTemplate(DEFAULT_TEMPLATE_NAME);
        report.setProjectID(projectId);
        report.setOverwrite(true);  
        report.setOutputStream(stream);
        report.run();
    }
    
    /**Runs the changes of this source that are to be applied before the load.
     */
     public void doPreLoadChanges(){
         // _source is null only for an instance made by the private no-argument constructor.
         if(_source == null) return;
         // Only UID changes are applied before the load.
         run( new UIDChanger() );     
     }//doPreLoadChanges
    
    /**Runs the changes of this source that are to be applied after the load.
     *Currently there are none.
     */
    public void doPostLoadChanges(){
        if(_source == null) return;
        
    } 
    
   
    
    /**
     * Prints the parsed state of a sample file and lists its change types and UID tables. It then
     * applies the UID changes.
     */
    private static void test1(String[] args) throws Exception {
        Document doc = JdomUtils.openDocument("c:/temp/test/data/test.xml");
        HdmsDxUpdatesXML xml = new HdmsDxUpdatesXML(doc);
        
        Test.println("_isValid is "+xml._isValid);
        Test.println("_source is "+((xml._source == null)?"NULL" : "not null"));
        Test.println("_root is "+((xml._root == null)?"NULL" : "not null"));
        Test.println("_updates is "+((xml._updates == null)?"NULL" : "not null"));
                    
        
        String[] changeTypes = xml.getChangeTypes();
        for(int i = 0; i < changeTypes.length; i++){
            Test.println("a change type in the file = \""+changeTypes[i]+"\"");
        }//changeTypes
        
        String[] tables = xml.getTables(UID_CHANGES_TYPE);
        for(int i = 0; i < tables.length; i++){
            Test.println("a table in the list for UID changes = \""+tables[i]+"\"");
        }//tables
        
        xml.run( new UIDChanger() );
        
    }//test1      
    
    private static void test2(String[] args) throws Exception {
        exportChanges(68, new FileOutputStream(new File("c:/temp/test/data/HDMSDX_UPDATES.XML")));        
    }//test2        
    
    public static void main(String[] args) throws Exception {         
    }//main    
    
}//class
