package org.priratra.hdms.util.db;

import java.util.Arrays;

/**
 * This class stores the name and column names of an index on a table.
 */
public class IndexInfo extends DbUtils {
	private String
		_indexName;
	private String[] _colNames;
	private TableInfo _ti;

	public IndexInfo(TableInfo ti, String indexName, String[] colNames) {
		super(ti);
		_ti = ti;
		_indexName = indexName;
		// The array is stored as given, and getColumnNames returns that same array, so changes
		// made by a caller show through.
		_colNames = colNames;
	}

	public String toString() {
		// For example, "Index IDX_A[COL1, COL2]".
		return "Index " + _indexName + Arrays.asList(_colNames);
	}

	public String[] getColumnNames() {return _colNames;}
	public String getName() {return _indexName;}
	public TableInfo getTableInfo() {return _ti;}
}
