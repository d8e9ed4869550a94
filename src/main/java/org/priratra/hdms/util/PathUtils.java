package org.priratra.hdms.util;

import java.io.IOException;
import java.net.URL;

/**
 * Utilities used to retrieve a (hopefully 
 * unambiguous) root-path for the application.
 */
public class PathUtils {
    public static final String DEFAULT_CONFIG_FILE = "b4exchanger.properties";
    private static final String CONFIG_PATH = "conf/" +
	DEFAULT_CONFIG_FILE;
    /**
     * Both stay null when the properties file is not found on the class path.
     */
    private static final String FULL_PATH;
    private static final String CONFIG_FILE_LOC;
    static {
	String tmpPath = null;
	String tmpRoot = null;
	try {
	    // Uses the system class loader. The root is the URL path before
	    // "conf/b4exchanger.properties", so "/app/conf/b4exchanger.properties" gives "/app/",
	    // trailing slash kept.
	    URL cfgUrl = ClassLoader.getSystemResource(CONFIG_PATH);
	    tmpPath = cfgUrl.getPath();
	    tmpRoot = tmpPath.substring(0, tmpPath.indexOf(CONFIG_PATH));
	} catch (Exception e) {
	    // leave the paths null; getApplicationRoot() reports the failure
	}
	CONFIG_FILE_LOC = tmpPath;
	FULL_PATH = tmpRoot;
    }

    private PathUtils() {
    }

    /**
     * Determine the absolute path of the application root.
     * 
     * This is the directory containing the application's source,
     * and conf directories. It is gotten by removing the
     * "conf/b4exchanger.properties" portion of the configuration file path
     * from the class loader.
     * @return The full path for the applications root directory.
     * @throws java.io.IOException if the program cannot find \"CONF_PATH\" in the path
     */
    public static String getApplicationRoot() throws java.io.IOException {
	// A lookup failure during class initialization is reported here, at first use.
	if (FULL_PATH == null) {
	    throw new java.io.IOException("Unable to open configuration file: " + 
                CONFIG_PATH + ".  A file with this name must be in your \"conf" +
                "/\" directory!");
	}
	return FULL_PATH;
    }

    /**
     * Determine the absolute path of the application properties file.
     * @return The full path and file name for the applications props.
     */
    public static String getConfigFileLocation() {
	return CONFIG_FILE_LOC;
    }
    
    public static void main(String[] argv) throws IOException {
	String root = getApplicationRoot();
	String cfgFile = getConfigFileLocation();
	Test.println("Conf path: " + root + ", config file: " + cfgFile);
    }
}
