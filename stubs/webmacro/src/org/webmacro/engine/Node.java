// Stand-in for WebMacro (stubs/webmacro), written from the project's callers: the parsed template
// tree and its evaluation.
package org.webmacro.engine;

import java.io.IOException;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.webmacro.Context;
import org.webmacro.FastWriter;
import org.webmacro.PropertyException;
import org.webmacro.ResourceException;
import org.webmacro.directive.Directive;

abstract class Node {

    /** The value of an expression. */
    Object eval(Context c) throws PropertyException {
        throw new IllegalStateException("not an expression");
    }

    void write(FastWriter out, Context c) throws PropertyException, IOException {
    }

    static boolean isTrue(Object o) {
        return o instanceof Boolean ? ((Boolean) o).booleanValue() : o != null;
    }

    static Object[] values(Node[] nodes, Context c) throws PropertyException {
        Object[] v = new Object[nodes.length];
        for (int i = 0; i < v.length; i++)
            v[i] = nodes[i].eval(c);
        return v;
    }

    static class Text extends Node {
        private final String _text;

        Text(String text) {
            _text = text;
        }

        void write(FastWriter out, Context c) throws IOException {
            out.write(_text);
        }
    }

    static class Literal extends Node {
        final Object value;

        Literal(Object value) {
            this.value = value;
        }

        Object eval(Context c) {
            return value;
        }
    }

    /** [a, b, ...] gives an Object[]. */
    static class ArrayLiteral extends Node {
        final Node[] items;

        ArrayLiteral(List items) {
            this.items = (Node[]) items.toArray(new Node[items.size()]);
        }

        Object eval(Context c) throws PropertyException {
            return values(items, c);
        }
    }

    /** A quoted string with $references in it. */
    static class Interpolated extends Node {
        private final Object[] _parts;

        Interpolated(List parts) {
            _parts = parts.toArray();
        }

        Object eval(Context c) throws PropertyException {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < _parts.length; i++)
                sb.append(_parts[i] instanceof Ref ? ((Ref) _parts[i]).expand(c) : _parts[i]);
            return sb.toString();
        }
    }

    /** $a.b.m(args)...; $f(args) calls a context function. */
    static class Ref extends Node {
        private static final Object UNDEFINED = new Object();
        private final String _src;
        private final String _where;
        private final String[] _names;
        private final Node[][] _args;

        Ref(String src, String where, List names, List args) {
            _src = src;
            _where = where;
            _names = (String[]) names.toArray(new String[names.size()]);
            _args = (Node[][]) args.toArray(new Node[args.size()][]);
        }

        /** The value, or UNDEFINED when the variable or a value before the last step is null. */
        private Object resolve(Context c) throws PropertyException {
            try {
                Object o;
                if (_args[0] != null) {
                    Object[] f = c.getFunction(_names[0]);
                    if (f == null)
                        throw new PropertyException("no function " + _names[0] + "()");
                    o = Introspector.invoke(f[0], (String) f[1], values(_args[0], c));
                } else if ((o = c.get(_names[0])) == null) {
                    return UNDEFINED;
                }
                for (int i = 1; i < _names.length; i++) {
                    if (o == null)
                        return UNDEFINED;
                    o = _args[i] == null ? Introspector.getProperty(o, _names[i])
                        : Introspector.invoke(o, _names[i], values(_args[i], c));
                }
                return o;
            } catch (Introspector.InvocationFailure e) {
                throw new Introspector.InvocationFailure(_src + _where + ": " + e.getMessage(), e.getCause());
            } catch (PropertyException e) {
                throw new PropertyException(_src + _where + ": " + e.getMessage(), e);
            }
        }

        Object eval(Context c) throws PropertyException {
            Object o = resolve(c);
            return o == UNDEFINED ? null : o;
        }

        /**
         * The text written for the reference: nothing for a null or void result, the handler's
         * warning for an undefined or null variable, its error when a called method threw.
         */
        String expand(Context c) throws PropertyException {
            Object o;
            try {
                o = resolve(c);
            } catch (Introspector.InvocationFailure e) {
                return c.getEvaluationExceptionHandler().errorString(e.getMessage());
            }
            if (o == UNDEFINED)
                return c.getEvaluationExceptionHandler().warningString(_src + " is undefined or null" + _where);
            return o == null ? "" : o.toString();
        }

        void write(FastWriter out, Context c) throws PropertyException, IOException {
            out.write(expand(c));
        }
    }

    static class Operator extends Node {
        static final int OR = 0, AND = 1, NOT = 2, EQ = 3, NE = 4, LT = 5, GT = 6, LE = 7, GE = 8;
        private final int _op;
        private final Node _left, _right;

        Operator(int op, Node left, Node right) {
            _op = op;
            _left = left;
            _right = right;
        }

        Object eval(Context c) throws PropertyException {
            Object l = _left.eval(c);
            switch (_op) {
            case OR: return Boolean.valueOf(isTrue(l) || isTrue(_right.eval(c)));
            case AND: return Boolean.valueOf(isTrue(l) && isTrue(_right.eval(c)));
            case NOT: return Boolean.valueOf(!isTrue(l));
            }
            Object r = _right.eval(c);
            if (_op == EQ || _op == NE) {
                boolean eq = l instanceof Number && r instanceof Number ? number(l).compareTo(number(r)) == 0
                    : l == null ? r == null : l.equals(r);
                return Boolean.valueOf(eq == (_op == EQ));
            }
            int cmp;
            try {
                cmp = l instanceof Number && r instanceof Number ? number(l).compareTo(number(r))
                    : ((Comparable) l).compareTo(r);
            } catch (RuntimeException e) {
                throw new PropertyException("cannot compare " + l + " with " + r);
            }
            return Boolean.valueOf(_op == LT ? cmp < 0 : _op == GT ? cmp > 0 : _op == LE ? cmp <= 0 : cmp >= 0);
        }

        private static BigDecimal number(Object n) {
            return n instanceof BigDecimal ? (BigDecimal) n : new BigDecimal(n.toString());
        }
    }

    static class Set extends Node {
        private final String _name;
        private final Node _value;

        Set(String name, Node value) {
            _name = name;
            _value = value;
        }

        void write(FastWriter out, Context c) throws PropertyException {
            c.put(_name, _value.eval(c));
        }
    }

    static class If extends Node {
        private final Node[] _conds;
        private final Block[] _blocks;
        private final Block _else;

        If(List conds, List blocks, Block orElse) {
            _conds = (Node[]) conds.toArray(new Node[conds.size()]);
            _blocks = (Block[]) blocks.toArray(new Block[blocks.size()]);
            _else = orElse;
        }

        void write(FastWriter out, Context c) throws PropertyException, IOException {
            for (int i = 0; i < _conds.length; i++) {
                if (isTrue(_conds[i].eval(c))) {
                    _blocks[i].write(out, c);
                    return;
                }
            }
            if (_else != null)
                _else.write(out, c);
        }
    }

    /** #foreach $v in LIST [indexing $i] [limit n]; $i counts from 1. */
    static class Foreach extends Node {
        private final String _var, _index, _where;
        private final Node _list, _limit;
        private final Block _body;

        Foreach(String var, Node list, String index, Node limit, Block body, String where) {
            _var = var;
            _list = list;
            _index = index;
            _limit = limit;
            _body = body;
            _where = where;
        }

        void write(FastWriter out, Context c) throws PropertyException, IOException {
            Object l = _list.eval(c);
            if (l == null) {
                out.write(c.getEvaluationExceptionHandler().warningString("#foreach over an undefined or null list" + _where));
                return;
            }
            Iterator it;
            if (l instanceof Iterator)
                it = (Iterator) l;
            else if (l instanceof Enumeration)
                it = Collections.list((Enumeration) l).iterator();
            else if (l instanceof Collection)
                it = ((Collection) l).iterator();
            else if (l instanceof Map)
                it = ((Map) l).values().iterator();
            else if (l.getClass().isArray()) {
                List items = new ArrayList();
                for (int i = 0; i < Array.getLength(l); i++)
                    items.add(Array.get(l, i));
                it = items.iterator();
            } else
                throw new PropertyException("#foreach cannot iterate over a " + l.getClass().getName() + _where);
            int limit = _limit == null ? Integer.MAX_VALUE : ((Number) _limit.eval(c)).intValue();
            for (int i = 1; i <= limit && it.hasNext(); i++) {
                c.put(_var, it.next());
                if (_index != null)
                    c.put(_index, new Integer(i));
                _body.write(out, c);
            }
        }
    }

    /** #include NAME writes the file as it is, #parse NAME evaluates it as a template. */
    static class Include extends Node {
        private final Node _name;
        private final boolean _parse;

        Include(Node name, boolean parse) {
            _name = name;
            _parse = parse;
        }

        void write(FastWriter out, Context c) throws PropertyException, IOException {
            String name = String.valueOf(_name.eval(c));
            String text;
            try {
                text = c.getBroker().getTemplateText(name);
            } catch (ResourceException e) {
                throw new PropertyException(e.getMessage(), e);
            }
            if (_parse)
                new StringTemplate(c.getBroker(), text, name).write(out, c);
            else
                out.write(text);
        }
    }

    static class Custom extends Node {
        private final Directive _directive;

        Custom(Directive directive) {
            _directive = directive;
        }

        void write(FastWriter out, Context c) throws PropertyException, IOException {
            _directive.write(out, c);
        }
    }
}
