// Stand-in for WebMacro (stubs/webmacro), written from the project's callers: the settings and the
// template loader shared by everything one WM creates.
package org.webmacro;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Settings come from WebMacro.properties on the class path; a system property
 * "org.webmacro.KEY" overrides the setting KEY.
 */
public class Broker {
    private final Properties _settings = new Properties();

    Broker() throws InitException {
        InputStream in = loader().getResourceAsStream("WebMacro.properties");
        if (in != null) {
            try {
                _settings.load(in);
                in.close();
            } catch (IOException e) {
                throw new InitException("Cannot read WebMacro.properties: " + e, e);
            }
        }
    }

    /** Returns the setting, or null when it is not set. */
    public String getSetting(String key) {
        String value = System.getProperty("org.webmacro." + key);
        return value != null ? value : _settings.getProperty(key);
    }

    Log getLog(String name) {
        String prefix = getSetting("LogPrefix");
        return new Log(Logger.getLogger((prefix != null ? prefix : "org.webmacro") + "." + name));
    }

    /**
     * Reads a template in the TemplateEncoding: an absolute path, else a path relative to the
     * working directory, else relative to the application root (the folder holding the class path
     * resource named by the AppRootResource setting), else a class path resource.
     */
    public String getTemplateText(String name) throws ResourceException {
        try {
            InputStream in = null;
            File f = new File(name);
            String marker = getSetting("AppRootResource");
            URL root = marker != null ? loader().getResource(marker) : null;
            if (!f.isFile() && !f.isAbsolute() && root != null && "file".equals(root.getProtocol())) {
                String r = root.toString();
                f = new File(new File(new URL(r.substring(0, r.length() - marker.length())).toURI()), name);
            }
            if (f.isFile()) {
                in = new FileInputStream(f);
            } else {
                in = loader().getResourceAsStream(name.startsWith("/") ? name.substring(1) : name);
            }
            if (in == null)
                throw new ResourceException("Template not found: " + name);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; )
                bytes.write(buf, 0, n);
            in.close();
            String enc = getSetting("TemplateEncoding");
            return bytes.toString(enc != null ? enc : Charset.defaultCharset().name());
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new ResourceException("Cannot read template " + name + ": " + e, e);
        }
    }

    private static ClassLoader loader() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl != null ? cl : Broker.class.getClassLoader();
    }
}
