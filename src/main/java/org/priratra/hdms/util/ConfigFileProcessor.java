package org.priratra.hdms.util;

import org.priratra.util.JdomUtils;
import org.jdom.Document;
import org.jdom.JDOMException;

/**
 *  This is class will be used to parse and process the XML 
 *  configuration files used by the server.
 */

public class ConfigFileProcessor {
    /** Directory where the logical schema config xmls are stored */
    public static final String ENTITY_DIR = "conf/entities/";
    /**
     * These are class loader resource names, resolved from the class path rather than the working
     * directory.
     */
    public static final String LOGICAL_SCHEMA_CONFIG = "conf/LogicalSchemaConfig.xml";
    public static final String ENTITY_DISPLAY_ORDER = "conf/entityDisplayOrder.xml";
    public static final String USER_CONFIG = "/conf/UserConfig.xml";

    /** Singleton implementation */
    public static ConfigFileProcessor _processor = null;
    private ConfigFileProcessor() { }
    /**
     * Lazily created singleton without synchronization. getDocument only uses the instance to
     * reach a class loader.
     */
    public static ConfigFileProcessor getInstance() {
        if (_processor == null) {
            _processor = new ConfigFileProcessor();
        } 
        return _processor;
    }

    /**
     * fileName is a class loader resource name, not a file system path.
     */
    public static Document getDocument(String fileName) throws JDOMException {
        return JdomUtils.openDocument(getInstance().getClass().getClassLoader().getResource(fileName));
    }

    public static Document getEntityDisplayOrder() throws JDOMException {
        return getDocument(ENTITY_DISPLAY_ORDER);
    }
}
