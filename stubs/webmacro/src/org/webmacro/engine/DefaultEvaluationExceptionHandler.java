// Stand-in for WebMacro (stubs/webmacro), written from the project's callers.
package org.webmacro.engine;

public class DefaultEvaluationExceptionHandler implements EvaluationExceptionHandler {
    public String warningString(String desc) {
        return "<!-- warning: " + desc + " -->";
    }

    public String errorString(String desc) {
        return "<!-- error: " + desc + " -->";
    }
}
