/*
 * Builds one shared map from each table name to the column or expression shown for references to
 * it. The map is read from domain_tables and from the fk_display rows whose expression_ind is 'N'.
 * getDisplayCol creates the instance on its first call and after that only reads the map, so later
 * changes to those tables are not seen.
 */
package org.priratra.hdms.util.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * Lazily created shared instance.
 * On construction, goes to the database tables domain_tables and
 * fk_display, and knows which table has which display field.
 */
public class ForeignKeyDisplay {
	public static final String SELECT_DISPLAY_FIELDS =
	  "SELECT dt.table_name, dt.display_field FROM domain_tables dt "
	  + " WHERE dt.display_Field IS NOT NULL"
		+ " UNION ALL"
		+ " SELECT fkd.table_name, fkd.display_expr FROM fk_display fkd "
		+ " WHERE expression_ind = 'N' ";

	private HashMap _displayValues;
	private static ForeignKeyDisplay fkDisp;

	public ForeignKeyDisplay () throws SQLException {
		init();
	}

	private void init() throws SQLException {
		PreparedStatement pstmt = null;
		_displayValues = new HashMap (311);
		ResultSet rs = null;
		try {
			pstmt = DbConnector.getInstance().getConnection()
				.prepareStatement (SELECT_DISPLAY_FIELDS);
			rs = pstmt.executeQuery ();
			while (rs.next ()) { // looping over results
				// The UNION takes its column label from the first SELECT, so fk_display
				// expressions are also read as display_Field. When a table appears twice, the row
				// read last wins.
				_displayValues.put(rs.getString("table_name"),
					rs.getString("display_Field"));
			}
		}
		catch (Exception e) { throw new SQLException (e.getMessage ()); }
		finally {
			DbUtils.close(pstmt);
		}
	}

	private String getDispCol (String displayTable) throws SQLException {
		// Returns null for a table that has no display entry.
		return (String)_displayValues.get(displayTable);
	}

	public static String getDisplayCol(String tableName) throws SQLException {
		if (fkDisp==null) {
			fkDisp = new ForeignKeyDisplay ();
		}
		return fkDisp.getDispCol(tableName);
	}
}
