package org.priratra.hdms.load;

import java.sql.SQLException;

import org.jdom.Element;

/**
 * Interface for solutions to insert records from SAX events into HDMS.
 */
public interface ImportLoader {

    public void cleanUpCursors();

    /**
     * Returns the new record's id, which becomes the parent id for its child tables.
     */
    public long insertRecord(String tableName,
            long parentId, Element elRecord) throws SQLException;

    void refresh();

    void flushBatch() throws SQLException;

    int getNumInserted();

    int getCurrentPos();

    void cancel();
}
