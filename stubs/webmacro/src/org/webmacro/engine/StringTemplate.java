// Stand-in for WebMacro (stubs/webmacro), written from the project's callers: a template from a
// String (WM.getTemplate makes one from a file's text). It is parsed on parse() or first use.
package org.webmacro.engine;

import java.io.IOException;
import java.util.Map;

import org.webmacro.Broker;
import org.webmacro.Context;
import org.webmacro.FastWriter;
import org.webmacro.PropertyException;
import org.webmacro.Template;
import org.webmacro.TemplateException;
import org.webmacro.parser.ParseException;

public class StringTemplate implements Template {
    private final Broker _broker;
    private final String _text;
    private final String _name;
    private Block _block;
    private Map _params;

    public StringTemplate(Broker broker, String text) {
        this(broker, text, "(string)");
    }

    public StringTemplate(Broker broker, String text, String name) {
        _broker = broker;
        _text = text;
        _name = name;
    }

    /** A syntax error is thrown as a TemplateException whose cause is the ParseException. */
    public void parse() throws IOException, TemplateException {
        Parser p = new Parser(_broker, _text, _name);
        try {
            _block = p.parse();
        } catch (ParseException e) {
            throw new TemplateException(e.getMessage(), e);
        }
        _params = p.params;
    }

    public Object getParam(String name) throws IOException, TemplateException {
        if (_block == null)
            parse();
        return _params.get(name);
    }

    public void write(FastWriter out, Context context) throws PropertyException, IOException {
        parsed().write(out, context);
    }

    public Object evaluate(Context context) throws PropertyException, IOException {
        return parsed().evaluate(context);
    }

    private Block parsed() throws PropertyException, IOException {
        if (_block == null) {
            try {
                parse();
            } catch (TemplateException e) {
                throw new PropertyException(e.getMessage(), e);
            }
        }
        return _block;
    }

    public String toString() {
        return "template " + _name;
    }
}
