// Stand-in for WebMacro (stubs/webmacro), written from the project's callers: base of a custom
// directive registered in the settings as Directives.NAME=class.
package org.webmacro.directive;

import java.io.IOException;

import org.webmacro.Context;
import org.webmacro.FastWriter;
import org.webmacro.PropertyException;
import org.webmacro.TemplateVisitor;
import org.webmacro.engine.BuildContext;
import org.webmacro.engine.BuildException;

/**
 * The subclass has a public no-argument constructor and a static getDescriptor(). Its arguments
 * are read as the descriptor's ArgDescriptor list says, handed to build() through a
 * DirectiveBuilder, and write() is called at each evaluation.
 */
public abstract class Directive {

    public abstract Object build(DirectiveBuilder builder, BuildContext bc) throws BuildException;

    public abstract void write(FastWriter out, Context context) throws PropertyException, IOException;

    public abstract void accept(TemplateVisitor v);

    /** Writes the context's warning text for msg. */
    protected void writeWarning(String msg, Context context, FastWriter out) throws PropertyException, IOException {
        out.write(context.getEvaluationExceptionHandler().warningString(msg));
    }

    /** One argument; a group or choice covers the n argument units after it. */
    public static class ArgDescriptor {
        public final int id;
        public final int n;
        public final String keyword;

        ArgDescriptor(int id, int n, String keyword) {
            this.id = id;
            this.n = n;
            this.keyword = keyword;
        }
    }

    /** The next n units, all present or all absent. */
    public static class OptionalGroup extends ArgDescriptor {
        public OptionalGroup(int n) {
            super(0, n, null);
        }
    }

    /** At most one of the next n units. */
    public static class SingleOptionChoice extends ArgDescriptor {
        public SingleOptionChoice(int n) {
            super(0, n, null);
        }
    }

    /** A word; getArg(id) is the word when present. */
    public static class KeywordArg extends ArgDescriptor {
        public KeywordArg(int id, String keyword) {
            super(id, 0, keyword);
        }
    }

    /** An "=". */
    public static class AssignmentArg extends ArgDescriptor {
        public AssignmentArg() {
            super(0, 0, null);
        }
    }

    /** A quoted string; getArg(id) is its text. */
    public static class QuotedStringArg extends ArgDescriptor {
        public QuotedStringArg(int id) {
            super(id, 0, null);
        }
    }

    /** A { } or #begin #end block; getArg(id) is an org.webmacro.engine.Block. */
    public static class BlockArg extends ArgDescriptor {
        public BlockArg(int id) {
            super(id, 0, null);
        }
    }
}
