// Stand-in for WebMacro (stubs/webmacro), written from the project's callers.
package org.webmacro;

public class TemplateException extends RethrowableException {
    public TemplateException(String msg) {
        super(msg);
    }

    public TemplateException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
