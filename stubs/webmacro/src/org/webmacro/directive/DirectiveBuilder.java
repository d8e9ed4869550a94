// Stand-in for WebMacro (stubs/webmacro), written from the project's callers.
package org.webmacro.directive;

import java.util.Map;

import org.webmacro.engine.BuildContext;
import org.webmacro.engine.BuildException;

/** The arguments the parser read for one directive, by ArgDescriptor id. */
public class DirectiveBuilder {
    private final Map _args;

    public DirectiveBuilder(Map args) {
        _args = args;
    }

    /** The argument, or null when it was absent. */
    public Object getArg(int id) throws BuildException {
        return _args.get(new Integer(id));
    }

    public Object getArg(int id, BuildContext bc) throws BuildException {
        return getArg(id);
    }
}
