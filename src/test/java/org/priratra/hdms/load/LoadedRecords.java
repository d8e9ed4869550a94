package org.priratra.hdms.load;

import javax.swing.JFrame;

import org.jdom.Element;

/**
 * Puts records of a test project into the holding area through ImportDetailLoader, as the load of
 * an export file does. A field is "COLUMN=value", or "COLUMN=srcId:text" for a reference field.
 */
public class LoadedRecords {

    private final ImportEngine _engine = new ImportEngine((JFrame) null);
    private final ImportDetailLoader _loader = new ImportDetailLoader(_engine);

    public LoadedRecords(int projectId) {
        _engine._projID = projectId;
    }

    /** @return the new record's import_detail_id */
    public long insert(String recType, String table, long parentId, String[] fields) throws Exception {
        Element e = new Element(table);
        for (int i = 0; i < fields.length; i++) {
            int eq = fields[i].indexOf('=');
            Element f = new Element(fields[i].substring(0, eq));
            String value = fields[i].substring(eq + 1);
            int colon = value.indexOf(':');
            if (colon > 0 && f.getName().endsWith("_ID")) {
                f.setAttribute("srcId", value.substring(0, colon));
                value = value.substring(colon + 1);
            }
            e.addContent(f.setText(value));
        }
        _engine._recType = recType;
        long id = _loader.insertRecord(table, parentId, e);
        _loader.flushBatch();
        return id;
    }
}
