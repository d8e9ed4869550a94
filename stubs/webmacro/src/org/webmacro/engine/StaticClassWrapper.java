// Stand-in for WebMacro (stubs/webmacro), written from the project's callers: lets a template read
// the static fields and call the static methods of a class.
package org.webmacro.engine;

public class StaticClassWrapper {
    final Class _class;

    public StaticClassWrapper(Class c) {
        _class = c;
    }
}
