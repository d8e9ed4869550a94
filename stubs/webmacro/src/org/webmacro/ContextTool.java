// Stand-in for WebMacro (stubs/webmacro), written from the project's callers.
package org.webmacro;

/**
 * A tool named in the settings as ContextTools.NAME=class. It is created the first time $NAME is
 * looked up in a Context, and destroyed when that Context is recycled.
 */
public interface ContextTool {
    Object init(Context context) throws PropertyException;

    void destroy(Object toolInstance);
}
