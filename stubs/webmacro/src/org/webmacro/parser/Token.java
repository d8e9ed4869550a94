// Stand-in for WebMacro (stubs/webmacro), written from the project's callers: where a parse error is.
package org.webmacro.parser;

public class Token {
    /** 1-based */
    public int beginLine;
    /** 1-based */
    public int beginColumn;

    public Token(int line, int column) {
        beginLine = line;
        beginColumn = column;
    }
}
