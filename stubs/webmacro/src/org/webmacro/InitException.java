// Stand-in for WebMacro (stubs/webmacro), written from the project's callers.
package org.webmacro;

public class InitException extends RethrowableException {
    public InitException(String msg) {
        super(msg);
    }

    public InitException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
