// Stand-in for WebMacro (stubs/webmacro), written from the project's callers.
package org.webmacro.directive;

public class DirectiveDescriptor {
    public final String name;
    public final Directive.ArgDescriptor[] args;

    /** The class comes from the settings and no subdirectives are read, so those two may be null. */
    public DirectiveDescriptor(String name, Class dirClass, Directive.ArgDescriptor[] args, Object[] subdirectives) {
        this.name = name;
        this.args = args;
    }
}
