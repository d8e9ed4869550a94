// Stand-in for WebMacro (stubs/webmacro), written from the project's callers: the base class of the
// project's text tool.
package org.webmacro.servlet;

import org.webmacro.Context;
import org.webmacro.ContextTool;
import org.webmacro.PropertyException;

public class TextTool implements ContextTool {
    public Object init(Context context) throws PropertyException {
        return this;
    }

    public void destroy(Object toolInstance) {
    }
}
