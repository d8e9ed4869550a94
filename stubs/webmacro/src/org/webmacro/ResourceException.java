// Stand-in for WebMacro (stubs/webmacro), written from the project's callers.
package org.webmacro;

public class ResourceException extends RethrowableException {
    public ResourceException(String msg) {
        super(msg);
    }

    public ResourceException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
