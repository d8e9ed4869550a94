package org.priratra.hdms.export;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.priratra.hdms.util.db.TableElementInfo;
import org.priratra.util.LogUtil;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Writes the supporting records whose keys the top export left as key files in DbToXml.autoIds.
 * Each table gets one XML file under DbToXml.autoDir, and one DbXmlWriter is reused across all
 * passes.
 */
public class RefExporter {

    private static Logger _log = LogUtil.getLogger("org.priratra.hdms.export.ExportTool");
    protected Connection _con;
    private boolean _includeEmpty = true;

    /**
     * Keyed by table name. The sorted order fixes the order of SupportingRecord entries in
     * getMetaElement.
     */
    private TreeMap _dbXmlWriters = new TreeMap();    //use tree map so names are ordered

    private boolean _exportAllFields = false;


    public RefExporter(Connection con, Element entityElement,
            boolean includeEmpty)
    throws SQLException {
        init(con, entityElement, includeEmpty);
    }


    public RefExporter(Connection con, boolean includeEmpty)
    throws SQLException {
        init(con, null, includeEmpty);
    }


    public RefExporter() throws SQLException {}


    public void init(Connection con, Element entityElement,
            boolean includeEmpty)
    throws SQLException {
        this._con = con;
        this._includeEmpty = includeEmpty;
        processElement(entityElement);
    }


    /**
      all fields are exported only when an entity element is given.
     */
    private void processElement(Element entityElement) throws SQLException {
        if (entityElement == null)
        {
            _exportAllFields = false;
        }
        else
        {
            _exportAllFields = true;
        }
    }

    /**
     * create an xml writer for a db table
     * @param entityElement entity element
     */
    private void createDbXmlWriter(Element entityElement) throws SQLException {
    }


    /**
     get un-categorized xml Element for any db table.
     */
    static Element getTableElement(String tableName, boolean order)
    throws Exception {
        TableElementInfo instance = TableElementInfo.getInstance();
        // The flag is inverted on the way down: order=true asks getFieldsEntity for false, and
        // order=false asks it for true.
        if (!order)
        {
            return instance.getFieldsEntity(tableName, true);
        } else {
            return instance.getFieldsEntity(tableName, false);
        }
    }


    /**
     * A driver to export supporting records that are referenced by the Top records.
     * The key files are processed until none are left; then the record files
     * are closed and a meta-data element describing the written supporting
     * records is produced.
     * @return metaElement
     */
    public Element exportRefs() throws Exception {
        // list() returns null when the directory does not exist, so autoIds must exist before this
        // runs.
        File fileKeysDir = new File(DbToXml.autoIds);
        int filesLeft = fileKeysDir.list().length;
        // The directory is listed again after every pass, so key files that appear during a pass
        // are picked up. The loop ends only when the directory is empty. Every pass deletes each
        // file it reads, so the loop keeps moving.
        while (filesLeft > 0)
        {
            File[] files = fileKeysDir.listFiles();
            exportRefs(files);
            filesLeft = fileKeysDir.list().length;
        }
        // Closing tags are appended only once, after all passes. Until then each table file stays
        // open-ended so later passes can append more records.
        printCloseTag();
        return getMetaElement();
    }


    /**
     * @return Element listing the record count per supporting table, or null if none were written
     */
    public Element getMetaElement() throws Exception {
        Iterator iter = _dbXmlWriters.keySet().iterator();
        int totalRecords = 0;
        Element rootElement = new Element("SupportingRecords");
        while (iter.hasNext())
        {
            String key = (String) iter.next(); //xfile name
            DbXmlWriter writer = (DbXmlWriter) _dbXmlWriters.get(key);
            int records = writer._recordWitten;
            if (records > 0)
            {
                Element recordElement = new Element("SupportingRecord");
                recordElement.setAttribute("name", key);
                rootElement.addContent(recordElement);
                recordElement.setAttribute("totalRecords",
                        records + "");
                totalRecords += records;
            }
        }
        if (totalRecords > 0)
        {
            rootElement.setAttribute("totalRecords",
                    totalRecords + "");
            return rootElement;
        }
        // Null rather than an empty element when no table wrote a record. Callers must check for
        // it.
        return null;
    }


    /**
     * This method iterates through key files. For each file, a list of keys are fetched.
     * File is deleted after fetching. Records for keys not yet exported are written.
     * @param files File[] files in AutoIds to be used to export supporting records.
     * @throws Exception
     */
    public void
         exportRefs(File[] files) throws Exception {
        PrintWriter out = null;
        XMLOutputter outputter = new XMLOutputter("  ", true);

        //process tables individually
        for (int i = 0; i < files.length; i++)
        {
            String tableName = files[i].getName();
            HashSet fileKeys = getHashSetFromFile(files[i]);
            // The file is deleted before its keys are exported. If the export fails or is
            // cancelled, the outer loop will not pick this file up again.
            files[i].delete();
            if (fileKeys.size() == 0)
            {
                continue;
            }
            // Null when this table has no exported-ids file yet. An empty set means the file
            // exists but holds no keys.
            HashSet exportedKeys = getHashSetFromFile(DbToXml.exportedIds +
                    tableName);
            if (exportedKeys != null)
            {
                fileKeys.removeAll(exportedKeys); //this reduces duplicates
            }
            if (fileKeys.size() == 0)
            {
                continue;
            }
            //get print writer for this file
            out = getPrintWriter(tableName);
            Iterator itt = fileKeys.iterator();
            try
            {
                DbXmlWriter writer = getDbXmlWriter(tableName);
                while (itt.hasNext())
                {
                    // The return only ends this pass. Files already read are gone, so the outer
                    // loop still drains the directory and printCloseTag still runs.
                    if (DbXmlWriter._cancel)
                    {
                        out.close();
                        return;
                    }
                    Long itt1 = (Long) itt.next();
                    //element to print
                    Element ele = null;
                    ele = writer.getTopDataElement(itt1);
                    if (ele != null)
                    {
                        outputter.output(ele, out);
                    }
                    // A blank line is written for every key, even when no element came back.
                    out.println("");
                }

            } catch (Exception e)
            {
                // One failure ends the export with the error. The file is still closed first.
                _log.log(Level.INFO, e.getMessage() + " exception caught in RefExporter.exportRefs... in a try/catch that is to be removed; not handled", e);
                out.close();
                throw e;
            }
            out.close();

        }

    }


    private void
         printCloseTag() throws Exception {
        // Appends the closing tags to every file in autoDir, matching the header getPrintWriter
        // writes when it creates a file.
        File files[] = new File(DbToXml.autoDir).listFiles();
        for (int i = 0; i < files.length; i++)
        {
            PrintWriter out = new PrintWriter(new FileOutputStream(files[i].
                    getPath(), true));
            out.println("</Records>\n</Table>\n</HdmsExport>");
            out.close();
        }
    }


    public PrintWriter getPrintWriter(String table) throws Exception {
        // The header is written only when the file is new. Repeated passes append inside the same
        // Records element.
        boolean addRoot = !new File(DbToXml.autoDir + table).exists();
        PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(DbToXml.autoDir +
                table, true), "ISO-8859-1"));
        if (addRoot)
        {
            out.println("<?xml version='1.0' encoding='ISO-8859-1'?>\n<HdmsExport version='1.14'>");
            out.println("<Table name =\"" + table + "\">");
            out.println("<Records>");
        }
        return out;
    }


    public DbXmlWriter getDbXmlWriter(String tabName) throws Exception {

        DbXmlWriter writer = (DbXmlWriter) _dbXmlWriters.get(tabName);
        if (writer == null)
        {
            Element entityElement = getTableElement(tabName, _exportAllFields);
            writer = new DbXmlWriter(_con, entityElement, _includeEmpty,
                    null);
            _dbXmlWriters.put(tabName, writer);
        }
        return writer;
    }


    /**
     * read a file containing keys into a HashSet
     * @param filename String
     * @throws Exception
     */
    public HashSet getHashSetFromFile(String filename) throws Exception {
        File file = new File(filename);
        return getHashSetFromFile(file);
    }


    public HashSet getHashSetFromFile(File file) throws Exception {
        // Returns null for a missing file but an empty set for an empty one.
        if (!file.exists())
        {
            return null;
        }
        DataInputStream out = null;
        HashSet hashSet = new HashSet();
        try
        {
            out = new DataInputStream(new FileInputStream(file));

            // The file is a run of 8-byte longs as DataInputStream reads them. EOFException ends
            // the loop, and a trailing fragment of 1 to 7 bytes is dropped with it. Other I/O
            // errors are logged and the keys read so far are returned.
            while (true) //infinite loop until exception thrown
            {
                long id = out.readLong(); //don't need to convert from bytes
                hashSet.add(new Long(id));
            }
        } catch (EOFException eo)
        {
        } catch (IOException ex)
        {
            _log.log(Level.WARNING, "Error in save key value to file", ex);
        } finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                } catch (Exception ex1)
                {}
            }
        }
        return hashSet;
    }


    public void cleanUp() {
        Iterator xmlWriters = _dbXmlWriters.values().iterator();
        while (xmlWriters.hasNext())
        {
            DbXmlWriter writer = (DbXmlWriter) xmlWriters.next();
            writer.cleanUp();
        }
    }

}
