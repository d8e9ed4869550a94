// Stand-in for WebMacro (stubs/webmacro), written from the project's callers.
package org.webmacro;

import java.io.IOException;

import org.webmacro.engine.StringTemplate;

public class WM implements WebMacro {
    private final Broker _broker;

    public WM() throws InitException {
        _broker = new Broker();
    }

    public Broker getBroker() {
        return _broker;
    }

    /** A new, empty context. */
    public Context getContext() {
        return new Context(_broker);
    }

    public Log getLog(String name) {
        return _broker.getLog(name);
    }

    /** Loads and parses a template; see Broker.getTemplateText for where it is looked for. */
    public Template getTemplate(String name) throws ResourceException {
        StringTemplate t = new StringTemplate(_broker, _broker.getTemplateText(name), name);
        try {
            t.parse();
        } catch (TemplateException e) {
            throw new ResourceException("Error parsing template " + name, e);
        } catch (IOException e) {
            throw new ResourceException("Error reading template " + name, e);
        }
        return t;
    }

    public void destroy() {
    }
}
