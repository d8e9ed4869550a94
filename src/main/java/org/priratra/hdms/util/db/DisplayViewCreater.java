package org.priratra.hdms.util.db;

import java.util.Date;

/**
 * Command-line tool: args[0] is the config file, and the optional args[1] is a space-separated
 * list of tables.
 */
public class DisplayViewCreater 
{

	public static void main(String[] args) throws Exception
	{
		// read connection parameters
		String dbConfigFilename;

		if (args.length == 0)
			throw new RuntimeException("No .dbci filename passed in!");

		dbConfigFilename = args[0];
		// Must run before the no-argument getInstance calls, so they use this config.
		DbConnector.getInstance(dbConfigFilename);  // initialize connector
		System.out.println("-----Display View Creator -----");
		System.out.println("-- Generated on " + (new Date()));
		System.out.println();

		DbSchemaCache dbc = DbSchemaCache.getInstance();
		String[] tableNames;
		// if extra arg, then user passed in table list string, else use the default
		if (args.length > 1) {
		 // got a listing of tables, use it
			String tableList = args[1];
			// Split on single spaces, so doubled spaces yield empty table names.
			tableNames = tableList.split(" ");
		} else {
		// else use defaults
			tableNames = dbc.getHdmsTableNames();			
		}
		
		for(int i=0; i<tableNames.length; ++i) {
			TableInfo table = null;
			
			// A failure on one table is reported and the loop moves on to the next.
			try {
				table = dbc.getTableInfo(tableNames[i]);
				table.createView(true);
			} catch (Exception e) {
				System.err.println("-- ERROR: " + e.getMessage());
			}
		}
		

		System.out.println("DisplayViewCreator done.\n");
	}

}
