package org.priratra.hdms.util;

import java.io.FileInputStream;
import java.util.Properties;

/**
 * Utilities used to manage access to the server configuration
 * properties file, which currently is located in <hdms_home>/conf/b4exchanger.properties.
 * 
 * Also contains accessor methods for operations related to user
 * details configuration.
 */
public class ConfigUtil {
    
    public static final String PROPERTIES_FILE = "b4exchanger.properties";
    
    /**
     * Loaded on first access and then cached for the life of the class.
     */
    private static Properties _props = null;
    
    private ConfigUtil() {
    }
    
    /**
     * Return the configurable properties for this application.
     */
    public synchronized static Properties getApplicationProperties() {
	// The method is synchronized, so concurrent first calls do not load the file twice. Later
	// calls return the same shared Properties object.
	if (_props != null) {
	    return _props;
	}
	try {
	    // The root keeps its trailing slash, so root "/app/" gives
	    // "/app/conf/b4exchanger.properties".
	    String applicationRoot = PathUtils.getApplicationRoot();
	    Properties props = new Properties();
	    FileInputStream fis = new FileInputStream(applicationRoot + "conf/" + 
                PROPERTIES_FILE);
	    try {
		props.load(fis);
	    } finally {
		fis.close();
	    }
	    _props = props;
	} catch (Exception e) {
	    // Any failure, including an unknown application root, becomes an unchecked exception with
	    // the cause attached.
	    throw new RuntimeException("Error loading application properties from \"" + 
                PROPERTIES_FILE + "\"\n" + e, e);
	}
	return _props;
    }
    
    /**
     * Get a property from the property file.
     * @pre <code> property != null </code
     * @post none
     * @param property The name of the property we want
     * @return The value of the property or null if the property doesn't exists.
     */
    public static String getProperty(String property) {
	Properties props = getApplicationProperties();
	return (props.getProperty(property));
    }
    
    /**
     * Get a property from the property file.
     * @pre <code> property != null </code
     * @post none
     * @param property The name of the property we want
     * @param defVal The value to return if the property is not defined
     * @return The value of the property or defVal if the property doesn't exists.
     */
    public static String getProperty(String property, String defVal) {
	Properties props = getApplicationProperties();
	return (props.getProperty(property, defVal));
    }

    public static String getLoginServiceName() {
	return getProperty("login.service");
    }
    
    public static String getLoginServerName() {
	return getProperty("login.server");
    }
    
    /**
     * defVal applies only when login.port is absent. A non-numeric value throws
     * NumberFormatException.
     */
    public static int getLoginPort(int defVal) {
	int port = defVal;
	String porStr = getProperty("login.port");
	if (porStr != null) {
	    port = Integer.parseInt(porStr);
	}
	return port;
    }
    
    public static String getDbUser() {
	return getProperty("db.user");
    }
}
