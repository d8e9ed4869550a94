/*
 * Finds entity logical-schema XML files named LS_<entity>.xml and loads an entity's root element
 * from them. It also lists the entity names present in the conf/entities directory and returns an
 * entity element's nested child entities. Read failures are printed and rethrown as
 * RuntimeException.
 */
package org.priratra.hdms.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.priratra.hdms.util.db.LogicalSchemaXmlConsts;
import org.priratra.util.JdomUtils;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Utility for getting back the Logical Schema Element
 */
public class LogicalSchemaUtil implements LogicalSchemaXmlConsts {
    public static final String LOGICAL_SCHEMA_XML_SUBDIR = "entities";

    public static Element getRootElement(String entity) {
        String fileName = ConfigFileProcessor.ENTITY_DIR + getFileName(entity);
        Document doc = null;
        try { 
            doc = JdomUtils.openDocument(fileName);
            Element root = doc.getRootElement();
            // Files may wrap the entity in a LogicalSchema root; then its Entity child is returned
            // instead, which is null if there is none.
            if (root.getName().equals("LogicalSchema")) {
                root = root.getChild("Entity");
            }
            return root;
        } catch(Exception e) {
            System.err.println("Error in LogicalSchemaUtil.getRootElement(entityname) " +
                               "reading file " + fileName + "\n" + e);
            e.printStackTrace();
            throw new RuntimeException("Error reading file " + fileName + "\n" + e, e);
        }
    }

    public static List getChildEntityNodes(Element root) {
        // Without a ChildEntities element the shared immutable empty list is returned, so callers
        // must not add to it.
        List childNodes = Collections.EMPTY_LIST;
        Element cn = root.getChild("ChildEntities");
        if (cn != null) {
            childNodes = cn.getChildren("Entity");
        }
        return childNodes;
    }
    
    public static String getFileName(String entity) {
        return "LS_" + entity + ".xml";
    }

    public static String[] getEntityNames() {
        String dirName = null;
        try {
            dirName = PathUtils.getApplicationRoot() + "/conf/" +
                LOGICAL_SCHEMA_XML_SUBDIR + "/";
            // list() returns null if the directory is missing or unreadable; the loop then throws,
            // and the catch below reports it with the directory name.
            String[] fileNames = (new File(dirName)).list();
            ArrayList al = new ArrayList();
            String fName = null;
            // Names are uppercased before matching, so "LS_Well.xml" becomes "LS_WELL.XML" and
            // substring(3, 11 - 4) yields "WELL"; the returned names are upper case and sorted.
            for (int i = 0; i < fileNames.length; i++) {
                fName = fileNames[i].toUpperCase();
                if (fName.startsWith("LS_") && fName.endsWith(".XML")) {
                    al.add(fName.substring(3, fName.length() - 4));
                }
            }
            Collections.sort(al);
            return (String[])al.toArray(new String[al.size()]);
        } catch(java.lang.Exception je){
            System.err.println("Error reading logical schema files " +
                               "from directory " + dirName +
                               "\n" + je);
            throw new java.lang.RuntimeException("Error reading logical " +
                                       "schema files from directory " + dirName +
                                       "\n" + je,
                                       je);
        }
    }
}
