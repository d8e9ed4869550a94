/*
 * Part of the stand-in for the Oracle database server (see OracleStandInDriver), written from the
 * project's callers (util/ClobUtil, load/ImportDetailLoader, load/TaskLoader,
 * reconcile/SqlHandyMethods, util/wm/ResultSetIterator, util/EncodingUtil).
 *
 * What getClob/getObject give for a CLOB column: an oracle.sql.CLOB holding the column's text.
 * When the row was selected FOR UPDATE, getCharacterOutputStream() writes the text it is given
 * to that row when the writer is closed, as an Oracle LOB locator does.
 */
package stubs.oracledb;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.sql.CLOB;

public class StandInClob extends CLOB {

    private final String _value;
    private final Connection _h2;
    private final String _update;
    private final long _rowid;

    StandInClob(String value, Connection h2, String update, long rowid) throws SQLException {
        super();
        _value = value;
        _h2 = h2;
        _update = update;
        _rowid = rowid;
    }

    public long length() {
        return _value.length();
    }

    public String getSubString(long pos, int length) {
        int start = (int) pos - 1;
        return _value.substring(start, Math.min(_value.length(), start + length));
    }

    public Reader getCharacterStream() {
        return new StringReader(_value);
    }

    public InputStream getAsciiStream() {
        return new ByteArrayInputStream(_value.getBytes());
    }

    public Writer getCharacterOutputStream() throws SQLException {
        if (_update == null) {
            throw new SQLException("ORA-22920: row containing the LOB value is not locked");
        }
        return new StringWriter() {
            private boolean _closed = false;

            public void close() throws IOException {
                if (_closed) {
                    return;
                }
                _closed = true;
                try {
                    PreparedStatement ps = _h2.prepareStatement(_update);
                    ps.setString(1, toString());
                    ps.setLong(2, _rowid);
                    ps.executeUpdate();
                    ps.close();
                } catch (SQLException e) {
                    throw new IOException(e.getMessage(), e);
                }
            }
        };
    }
}
