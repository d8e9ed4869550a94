// Stand-in for WebMacro (stubs/webmacro), written from the project's callers: base of the engine's checked exceptions.
package org.webmacro;

public class RethrowableException extends Exception {
    public RethrowableException(String msg) {
        super(msg);
    }

    public RethrowableException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
