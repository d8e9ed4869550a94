package org.priratra.hdms.reconcile.match;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.priratra.util.JdomUtils;
import org.jdom.Element;

/**
 * Represents and parses mark & sweep configuration XML file. Sample config file shown below:
 * 
 * <p>
 * 
 * <pre>
 *  &lt;msconfig&gt;
 *      &lt;ms entityName=&quot;ENTITY1&quot;&gt;COL1 != IS NULL&lt;/ms&gt;
 *      &lt;ms entityName=&quot;ENTITY2&quot;&gt;COL2 == another value&lt;/ms&gt;
 *      &lt;ms entityName=&quot;ENTITY3&quot;&gt;COL3 == XSLT transformed value&lt;/ms&gt;
 *  &lt;/msconfig&gt;
 * </pre>
 */
public class MarkSweepConf {
    /** Name of the attribute that holds entity name. */
    static final String ATT_ENTITY_NAME = "entityName";

    private HashMap _entityCriterias;

    /**
     * Creates an MarkSweepConf instance according to the given configuration file.
     * 
     * @param file
     *                the mark-sweep configuration file
     * @throws Exception
     *                 if parsing a file fails
     */
    public MarkSweepConf(File file) throws Exception {
        // Every child of the root is read whatever its element name.
        Element root = JdomUtils.openDocument(file).getRootElement();

        _entityCriterias = new HashMap();
        for (Iterator it = root.getChildren().iterator(); it.hasNext();) {
            Element fld = (Element) it.next();
            // A later entry with the same entityName replaces an earlier one. Criteria text is
            // stored with surrounding whitespace trimmed.
            _entityCriterias.put(fld.getAttributeValue(ATT_ENTITY_NAME), fld.getTextTrim());
        }
    }

    /**
     * Returns the mark & sweep criteria of the given entity. A criterion is an expression/method that specifies a set of
     * candidate entity objects upon which MS is going to perform.
     * 
     * @param entityName
     *                the name of the entity type
     * @return the mark & sweep criteria of the given entity or <code>null</code> if this entity is not configured
     *         for mark & sweep
     */
    public String getCriteria(String entityName) {
        return (String) _entityCriterias.get(entityName);
    }

    /**
     * Returns the set of all configured entity names.
     * 
     * @return the set of all configured entity names
     */
    public Set getConfEntityNameSet() {
        // This is the map's live key view, so removing from it also removes that entity's
        // criteria.
        return _entityCriterias.keySet();
    }
} // end MarkSweepConf
