// Stand-in for WebMacro (stubs/webmacro), written from the project's callers.
package org.webmacro;

public interface TemplateVisitor {
    void beginDirective(String name);

    void visitDirectiveArg(String name, Object value);

    void endDirective();
}
