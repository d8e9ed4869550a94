// Stand-in for WebMacro (stubs/webmacro), written from the project's callers.
package org.webmacro.engine;

/**
 * Gives the text written in place of a $reference that could not be written: warningString for
 * an undefined or null value, errorString when a method the reference called threw.
 */
public interface EvaluationExceptionHandler {
    String warningString(String desc);

    String errorString(String desc);
}
