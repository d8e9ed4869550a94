// Stand-in for WebMacro (stubs/webmacro), written from the project's callers.
package org.webmacro.engine;

import org.webmacro.RethrowableException;

public class BuildException extends RethrowableException {
    public BuildException(String msg) {
        super(msg);
    }
}
