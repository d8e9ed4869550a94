// Stand-in for WebMacro (stubs/webmacro), written from the project's callers.
package org.webmacro;

public class PropertyException extends RethrowableException {
    public PropertyException(String msg) {
        super(msg);
    }

    public PropertyException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
