// Stand-in for WebMacro (stubs/webmacro), written from the project's callers.
package org.webmacro.parser;

import org.webmacro.RethrowableException;

/** A template syntax error; currentToken is where it was found. */
public class ParseException extends RethrowableException {
    public Token currentToken;

    public ParseException(String msg, Token where) {
        super(msg);
        currentToken = where;
    }
}
