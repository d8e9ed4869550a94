package org.priratra.hdms.util.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

/**
 * Gives each row of domain_tables an action_order. A table with no foreign keys gets 1; any other
 * table gets one more than its highest-ordered parent. Example: A has no keys, so 1. B references
 * A, so 2. C references A and B, so 3.
 */
public class DomainTableOrderCalculator
{
	private static final String GET_DOMAIN_NAMES_SQL = 
		"SELECT table_name FROM domain_tables";
	private static final String SET_DOMAIN_NAMES_ORDER_SQL = 
		"UPDATE domain_tables SET action_order = ? WHERE table_name = ?";
	
	private HashMap _tableNames;

    public static void main(String[] args) throws Exception 
    {
        // read connection parameters
		String dbConfigFilename;

		if (args.length == 0)
			throw new RuntimeException("No .dbci filename passed in!");

		dbConfigFilename = args[0];
		DbConnector.getInstance(dbConfigFilename);  // initialize connector
		
		DomainTableOrderCalculator dTableOrderCal =
			new DomainTableOrderCalculator();
		System.out.println("----- Domain Table Order Calculator ------");
		System.out.println("-- processed on " + (new Date()));
		System.out.println();
		
		dTableOrderCal.setDTableOrderToDb();
    }

	/**
	 * Calculate domain table order and store into the database
	 * @throws Exception
	 */
	public void setDTableOrderToDb() throws Exception
    {
        Connection conn = null;
		PreparedStatement ps_set = null;
		
		try 
		{
			conn = DbUtils.getConnectionInstance();
			// Auto-commit is off so that all order updates are committed together at the end.
			conn.setAutoCommit(false);
			
			ps_set = conn.prepareStatement(SET_DOMAIN_NAMES_ORDER_SQL);
			
			// set domain table names order into database
			calDTableOrder(conn);	// calculate order
			for (String dTableName : (Set<String>)_tableNames.keySet())
			{
				// Null table names from domain_tables are skipped.
				if(dTableName != null)
				{
					ps_set.clearParameters();
					ps_set.setInt(1, ((Integer)_tableNames.get(dTableName)).intValue());
					ps_set.setString(2, dTableName);
					ps_set.executeUpdate();
				}
			}
			conn.commit();
		} 
		finally
		{
			DbUtils.close(ps_set);
			DbUtils.releaseConnectionInstance(conn);
		}
        
        System.out.println("Domain Table Order Calculation Done\n");
    }
	
    /**
     * Calculate the domain table operation order
     */
    private void calDTableOrder(Connection conn) throws Exception
	{
		PreparedStatement ps_get = null;
		ResultSet rs_dNames = null;
		
		try
		{
    		// get a list of domain table names
    		String getDTNamesSql = GET_DOMAIN_NAMES_SQL;
    		ps_get = conn.prepareStatement(getDTNamesSql);
    		rs_dNames = ps_get.executeQuery();
    		_tableNames = new HashMap(333);
    		DbSchemaCache dbc = DbSchemaCache.getInstance();
    		ForeignKeyInfo[] fkeys;
    		String dTableName;
    		ArrayList noRefKeyList = new ArrayList();
    		while(rs_dNames.next())
    		{
    			dTableName = rs_dNames.getString(1);
    			fkeys = dbc.getTableInfo(dTableName).getForeignKeys();
    			if(fkeys == null || fkeys.length < 1)
    			// if no reference key, then make the order value as 1
    			{
    			    _tableNames.put(dTableName, new Integer(1));
    			}
    			else 
    			// if there are reference keys
    			{
    				// Tables whose parents are not ordered yet are deferred for resolveAllOrder.
    				if(!findParentOrder(dTableName, fkeys))
    				{
    				// if parent order not found, add into arraylist
    					noRefKeyList.add(dTableName);
    				}
    			}
    		}
			
    		resolveAllOrder(noRefKeyList);
		}
		finally 
		{
			DbUtils.close(ps_get, rs_dNames);
		}	
	}	// End of calDTableOrder

	/**
	 * Find the appropriate order in the _tableNames 
	 * and store the current domain table name's order value
	 * @param dTableName current processing domain table name 
	 * @param fkeys foreign keys of the current domain table
	 */
	private boolean findParentOrder(String dTableName, ForeignKeyInfo[] fkeys) 
	{
		// Returns false at the first referenced table that has no order yet, and then stores
		// nothing. A reference to the table itself does not block; it counts as order 0, so a
		// table referring only to itself gets 1.
		int dTableOrder = -1;
		String refName = "";
		for(int i = 0; i < fkeys.length; ++i)
		{
			refName = fkeys[i].getRefTabName();
			Integer order = (Integer)_tableNames.get(refName);
			if(order != null)
			{
				if(order > dTableOrder)
				{
					dTableOrder = order;
				}
			}
			else
			{
				// if no parent, then return false;
				if(!dTableName.equals(refName))
					return false;
				else 
					if (dTableOrder < 0)
						dTableOrder = 0;
			}
		}
		_tableNames.put(dTableName, new Integer(dTableOrder + 1));
		return true;
	}
	
	/**
	 * Find and store the appropriate order into _tableNames 
	 * for the tables whose parent order was not found yet
	 */
	private void resolveAllOrder(ArrayList noRefKeyList)
	{
		// Deferred tables are handled in list order, so one resolved earlier in this pass can
		// serve as a parent for a later one.
		noRefKeyList.trimToSize();
		DbSchemaCache dbc = DbSchemaCache.getInstance();
		
		ForeignKeyInfo[] fkeys;
		ArrayList noRefKeyList2 = new ArrayList();
		for(String dName : (ArrayList<String>) noRefKeyList) 
		{
			fkeys = dbc.getTableInfo(dName).getForeignKeys();
			if(fkeys == null || fkeys.length < 1)
			// if no reference key, then make the order value as 1
			{
			    _tableNames.put(dName, new Integer(1));
			}
			else 
			// if there are reference keys
			{
				if(!findParentOrder(dName, fkeys))
				// if parent order not found, add into arraylist
				{
					noRefKeyList2.add(dName);
				}
			}
		}
		
		// another pass while this one ordered a table; tables left in a cycle stay unordered
		if(noRefKeyList2.size() > 0 && noRefKeyList2.size() < noRefKeyList.size())
		{
			resolveAllOrder(noRefKeyList2);
		}
	}
	
}
