// Stand-in for WebMacro (stubs/webmacro), written from the project's callers.
package org.webmacro;

public interface WebMacro {
    Broker getBroker();

    Log getLog(String name);

    Template getTemplate(String name) throws ResourceException;

    Context getContext();

    void destroy();
}
