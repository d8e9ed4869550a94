/*
 * Turns the SAX events of an HdmsExport document into one JDOM element per record and hands each
 * record to an ImportLoader. The root element must be HdmsExport with version 1.14. Each Field
 * collects its text into an element named by its name attribute, and each closing Fields triggers
 * insertRecord with the current table and parent id. Two stacks save and restore the table name
 * and parent id across nested Table and ChildTables elements. State is reset at every document
 * start, so one handler can serve many parses.
 */
package org.priratra.hdms.load;

import java.sql.SQLException;
import java.util.Stack;

import javax.swing.JFrame;

import org.priratra.util.HtmlEscaper;
import org.priratra.util.progress.ProgressDialog;
import org.apache.xerces.parsers.SAXParser;
import org.jdom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Simple SAX HDMS XML ContentHandler that passes the records of an
 * HDMS export file to an <code>ImportLoader</code>.
 */
public class ImportLoadContentHandler implements ContentHandler {

    public static final String
                SUPPORTED_XML_ROOT_TAG = "HdmsExport",
                SUPPORTED_XML_ROOT_VERSION = "1.14",
                SUPPORTED_XML_TABLE_TAG = "Table",
                SUPPORTED_XML_CHILDTABLES_TAG = "ChildTables",
                SUPPORTED_XML_FIELD_TAG = "Field",
                SUPPORTED_XML_FIELDS_TAG = "Fields",
                SUPPORTED_XML_SRCID_ATTR_NAME = "srcId";

    private String _tblName;
    private StringBuffer _fldVal;
    private ImportLoader _importLoader;

    /**
     * Parent id passed to each insert; -1 at the top level.
     */
    private long _parentId;
    /**
     * Id returned by the latest insert, which becomes the parent when a ChildTables element opens.
     */
    private long _detailId;
    private Element _fldEl;
    private Element _recEl;
    /** Stack of <code>String</code> parent table names. */
    private Stack _parentTables    = new Stack();
    /**
     * Holds Long parent ids saved when each ChildTables opens and restored when it closes.
     */
    private Stack _parentIds        = new Stack();

    /**
     * False until the root element has passed the tag and version check.
     */
    private boolean _isValidXml    = false;

    /** Create a new <code> ImportLoadContentHandler</code> without an
     * <code>ImportLoader</code>.
     * 
     */
    public ImportLoadContentHandler() {
        reset();
    }

    public void setImportLoader (ImportLoader importLoader) {
        this._importLoader = importLoader;
    }

    /** Create a new <code> ImportLoadContentHandler</code>.
     *
     * @param importLoader <code>ImportLoader</code> to use for this
     * content handler.
     *
     */
    public  ImportLoadContentHandler(ImportLoader importLoader) {
        //init
        reset();
        setImportLoader(importLoader);
    }

    /** Clean up.
     *
     */
    public void reset() {
        this._tblName          = null;
        this._fldVal           = new StringBuffer();
        this._parentId         = -1;
        this._detailId         = -1;
        this._fldEl            = null;
        this._recEl            = null;
        this._parentTables.clear();
        this._parentIds.clear();
        this._isValidXml         = false;
    }

    /**
     * Text is kept only inside a Field, and is appended because SAX may deliver it in several
     * chunks.
     */
    public void characters(char[] ch, int start, int length)
    throws SAXException {
        if (_fldEl != null) {
            _fldVal.append(ch,start,length);
        }
    }

    public void endDocument() throws SAXException {
    }

    public void ignorableWhitespace(char[] ch, int start, int length)
    throws SAXException {
    }

    public void processingInstruction(String target, String data) throws SAXException {
    }

    public void setDocumentLocator(Locator locator) {
    }

    public void startDocument() throws SAXException {
        // Clears stacks and buffers so a reused handler does not carry state from an earlier
        // document.
        reset();
    }

    public void endElement(String uri, String localName, String qName)
    throws SAXException {

        if (localName.equals(SUPPORTED_XML_FIELD_TAG)) {
            // A field with no text is still added to the record, just without text.
            if (_fldVal.length() > 0) {
                String str = _fldVal.toString();
                // Text is passed through HtmlEscaper.unescape before it is stored.
                str = HtmlEscaper.unescape(str);
                _fldEl.setText(str);
            }
            
            _fldVal.setLength(0);
            // Requires an enclosing Fields element, since _recEl is created only when Fields
            // opens.
            _recEl.addContent(_fldEl);
            _fldEl = null;
            
        } else if (localName.equals(SUPPORTED_XML_FIELDS_TAG)) {
            // do the table insert of a new record
            try {
                // The returned id is kept so that a following ChildTables element uses this record
                // as its parent.
                _detailId = this._importLoader.insertRecord(
                    _tblName, _parentId, _recEl);
                if (_detailId < 0) {
                }
            } catch (SQLException sqlx) {
                // Wrapping the SQLException stops the parse, and ImportEngine's load catches it
                // and cancels.
                throw new SAXException(sqlx);
            }
            _recEl = null;
            _fldEl = null;
            
        } else if (localName.equals(SUPPORTED_XML_TABLE_TAG)) {
            // Restores the enclosing table's name, or null after a top-level table.
            _tblName = (String)(_parentTables.pop());
            
        } else if (localName.equals(SUPPORTED_XML_CHILDTABLES_TAG)) {

            // If ChildTables elements are unbalanced, a warning is printed and the parent falls
            // back to -1.
            if (!_parentIds.isEmpty()) {
                _parentId = ((Long)_parentIds.pop()).longValue();
            } else {
                System.err.println("WARNING: Parent ID stack is empty at end of "+_tblName);
                _parentId = -1;
            }
        }
    }

    public void skippedEntity(String name) throws SAXException {
    }

    public void startElement(String uri, String localName, String qName,
            Attributes atts) throws SAXException {

        // The check runs only on the first element. Reporting the error casts the loader to
        // ImportEngine, so the loader must be one. The RuntimeException ends the parse, and
        // ImportEngine's load catches it.
        if (! _isValidXml) {
            // the first element must be the supported root element,
            // otherwise throw an error
            if (!localName.equals(SUPPORTED_XML_ROOT_TAG)) {
                String msg = "ImportLoadContentHandler: unsupported XML file type found "
                    + "\n expected version a root element '" + SUPPORTED_XML_ROOT_TAG
                    + "' with version '"+SUPPORTED_XML_ROOT_VERSION +"'";
                ((ImportEngine)this._importLoader).error(msg);
                this._importLoader.cancel();
                throw new RuntimeException(msg);
            }
            String version = atts.getValue("version");
            if (!SUPPORTED_XML_ROOT_VERSION.equals(version)) {
                String msg = "ImportLoadContentHandler: unsupported XML file type found "
                    + "\n expected version "+SUPPORTED_XML_ROOT_VERSION + "; found version "+version;
                ((ImportEngine)this._importLoader).error(msg);
                this._importLoader.cancel();
                throw new RuntimeException(msg);
            }
            this._isValidXml = true;
            // The root element opens no table or record, so nothing else is done for it.
            return;
        }

        if (localName.equals(SUPPORTED_XML_FIELD_TAG)) {
            this._fldEl = new Element(atts.getValue("name"));
            String fldId = atts.getValue(SUPPORTED_XML_SRCID_ATTR_NAME);
            if (fldId != null) {
                _fldEl.setAttribute(SUPPORTED_XML_SRCID_ATTR_NAME,fldId);
            }
        } else if (localName.equals(SUPPORTED_XML_CHILDTABLES_TAG)) {
            // save the existing parent id; the last inserted record becomes the parent
            this._parentIds.push(new Long(_parentId));
            // Example: a record inserted with id 7 is followed by ChildTables, so -1 is pushed and
            // child rows get parent 7; when ChildTables closes, the parent returns to -1.
            this._parentId = _detailId;
        } else if (localName.equals(SUPPORTED_XML_TABLE_TAG)) {
            _parentTables.push(_tblName);
            _tblName = atts.getValue("name");
        } else if (localName.equals(SUPPORTED_XML_FIELDS_TAG)) {
            this._recEl   = new Element(SUPPORTED_XML_FIELDS_TAG);
        }
    }

    public void endPrefixMapping(String prefix) throws SAXException {
    }

    public void startPrefixMapping(String prefix, String uri)
    throws SAXException {
    }

    /**
     * Demo driver: builds a parser with external entities and DTD loading off, wires it to a
     * counting NullLoader and gives that loader to a progress dialog as its monitored task.
     */
    public static void main(String[] args) throws Exception {

        String path = "C:/temp/hdms/sax/sampdata1/SCIENTIFIC_NAME.xml";

        SAXParser parser 
            = new SAXParser();
        parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        NullLoader loader = new NullLoader(parser,path);
        ImportLoadContentHandler handler 
            = new ImportLoadContentHandler(loader);
        parser.setContentHandler(handler);
        ProgressDialog pd = new ProgressDialog(new JFrame());
        pd.start(loader);
    }

}
