// Stand-in for WebMacro (stubs/webmacro), written from the project's callers: a named log that
// writes to java.util.logging (logger name: the LogPrefix setting, default "org.webmacro", "." name).
package org.webmacro;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
    private final Logger _log;

    Log(Logger log) {
        _log = log;
    }

    public void debug(String msg) {
        _log.fine(msg);
    }

    public void info(String msg) {
        _log.info(msg);
    }

    public void notice(String msg) {
        _log.info(msg);
    }

    public void warning(String msg) {
        _log.warning(msg);
    }

    public void error(String msg) {
        _log.severe(msg);
    }

    public void error(String msg, Throwable t) {
        _log.log(Level.SEVERE, msg, t);
    }
}
