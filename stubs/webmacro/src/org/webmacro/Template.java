// Stand-in for WebMacro (stubs/webmacro), written from the project's callers.
package org.webmacro;

import java.io.IOException;

public interface Template {
    void parse() throws IOException, TemplateException;

    /** Value of a #param, read without evaluating the template. */
    Object getParam(String name) throws IOException, TemplateException;

    void write(FastWriter out, Context context) throws PropertyException, IOException;

    /** Renders the template and returns the text. */
    Object evaluate(Context context) throws PropertyException, IOException;
}
