// Stand-in for WebMacro (stubs/webmacro), written from the project's callers: passed to
// Directive.build; it carries nothing here.
package org.webmacro.engine;

public class BuildContext {
}
