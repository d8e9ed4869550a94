/*
 * Command-line tool that opens a database service named by the first argument and then either
 * saves a SQL query's rows as a named working list for an entity or deletes a named list. Saving
 * builds a new unsaved WorkingList from the entity and name and hands it, with the SQL, to the
 * shared WorkingListEntityUtil; deleting passes entity and name straight to it. main sets up the
 * connector before creating the loader.
 */
package org.priratra.hdms.util;

import java.sql.SQLException;

import org.priratra.hdms.util.db.DbConnector;
import org.priratra.hdms.util.db.DbUtils;

public class WorkingListDataLoader extends DbUtils {
	
    private WorkingListEntityUtil _workingListEntityUtil = WorkingListEntityUtil.getInstance();
	
	public WorkingListDataLoader () throws Exception{
	}
	
    public boolean saveList(String entityName, String workingListName, String rootSql) throws Exception { 
    	
        return this.saveList (entityName, workingListName, rootSql, false); // don't blow up a list.
    }

    
    public boolean saveList(String entityName, String workingListName, String rootSql, boolean owrite) throws Exception {
        // This list has id -1, so it counts as abstract; its type and group come from
        // WorkingListEntityUtil.
        WorkingList workingList = new WorkingList (entityName, workingListName);
        return _workingListEntityUtil.saveList (workingList, rootSql, owrite);
    }
	
	public boolean deleteList (String entityName, String workingListName) throws SQLException, WorkingListUtilException {
		return _workingListEntityUtil.deleteList(entityName, workingListName);
	}
	
	
	// main takes the following arguments, after the service (conf/<service>.dbci): 
	// Savelist entityName, workingListName, workingListSelectQuery, OVERWRITE?
	// DeleteList entityName, workingListName
	
    public static void main(String[] args) {
    	
        String action = "";
        String entityName = "";
        String workingListName = "";
        String rootSql = "";
        String tableName ="";
    	String overwrite = "";
    	
    	try {
           DbConnector.getInstance(args[0]);  // initialize connector, as the other tools do
           // Drops the service name so the remaining arguments start with the action, e.g. "svc
           // Savelist CONTACT myList sql" becomes "Savelist CONTACT myList sql".
           args = java.util.Arrays.copyOfRange(args, 1, args.length);
           action = args[0];
           entityName = args[1];
           workingListName = args[2];
          
           Debug.println("Action=" + action);
           Debug.println("Entity=" + entityName);
           Debug.println("List=" + workingListName);
    		
           final int BAD= 0;
           final int SAVE_LIST = 1;
           final int DELETE_LIST = 2;
           
           // Action names match case-insensitively; anything other than the two known names leaves
           // BAD and only prints a message.
           int operation=BAD;
           WorkingListDataLoader me;
           
           if (action.equalsIgnoreCase("Savelist")) {
			   operation = SAVE_LIST;
		   }
           if (action.equalsIgnoreCase("DeleteList")) {
			   operation = DELETE_LIST;
		   }
           
           me = new WorkingListDataLoader();
           boolean b = false;
           
           switch (operation)
           {
           case BAD:
        	   System.err.println("Incorrect action specified.");
        	   break;
           case SAVE_LIST:
           case DELETE_LIST:
        	   // The inner switch sees only SAVE_LIST or DELETE_LIST, since the outer one routes
        	   // just those two here.
        	   switch (operation)
        	   {
        		   case SAVE_LIST:
			           rootSql = args[3];
            
        			   Debug.println("Sql=" + rootSql);
			
			           try { 
			        	   // The overwrite flag is optional; a missing fifth argument falls back
			        	   // to an empty string, which means false.
			        	   overwrite= args[4];
			                Debug.println ("owrite=" + overwrite);
			            } catch (ArrayIndexOutOfBoundsException e) {
			            	overwrite = "";
			            }
			            // "o" or "true" in any case gives true; everything else, such as "yes" or
			            // "", gives false.
			            boolean o = (overwrite.equalsIgnoreCase("o"))
			                                 ? true
			                                 : Boolean.parseBoolean(overwrite);

			           Debug.println ("overwrite=" + o);
			             
        				b= me.saveList(entityName, workingListName, rootSql, o);
        				break;
			             
        		   case DELETE_LIST:
        			   try {
        				   // An SQLException is printed and the result set to false; a
        				   // WorkingListUtilException goes on to the outer catch.
        				   b =  me.deleteList (entityName, workingListName);
        			   } catch (java.sql.SQLException e) {
        				   b = false;
        				   e.printStackTrace();
        			   }
        			   break;
        		   
        	   }
        	   break; 
           }
            
       } catch (ArrayIndexOutOfBoundsException e2) {
            // Reached when fewer arguments are given than the chosen action reads, including no
            // arguments at all.
            System.err.println("Syntax for the WorkingListDataLoader problem");
       } catch (Exception e) {
            e.printStackTrace();
       }
    }
    
}
