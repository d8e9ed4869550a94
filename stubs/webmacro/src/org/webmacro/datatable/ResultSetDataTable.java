// Stand-in for WebMacro (stubs/webmacro), written from the project's callers: the rows of a
// ResultSet, each a Map from column label (any case) to value.
package org.webmacro.datatable;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ResultSetDataTable extends ArrayList {
    private final List _columns = new ArrayList();

    /** Reads at most maxRows rows after skipping the first skipRows. */
    public static ResultSetDataTable create(ResultSet rs, int maxRows, int skipRows) throws SQLException {
        ResultSetDataTable t = new ResultSetDataTable();
        ResultSetMetaData md = rs.getMetaData();
        for (int i = 1; i <= md.getColumnCount(); i++)
            t._columns.add(md.getColumnLabel(i));
        for (int row = 0; t.size() < maxRows && rs.next(); row++) {
            if (row < skipRows)
                continue;
            Map m = new TreeMap(String.CASE_INSENSITIVE_ORDER);
            for (int i = 1; i <= t._columns.size(); i++)
                m.put(t._columns.get(i - 1), rs.getObject(i));
            t.add(m);
        }
        return t;
    }

    public List getColumnNames() {
        return _columns;
    }
}
