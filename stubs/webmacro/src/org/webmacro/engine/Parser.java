// Stand-in for WebMacro (stubs/webmacro), written from the project's callers: a hand-written
// recursive-descent parser for the template syntax (see README).
package org.webmacro.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.webmacro.Broker;
import org.webmacro.directive.Directive;
import org.webmacro.directive.DirectiveBuilder;
import org.webmacro.directive.DirectiveDescriptor;
import org.webmacro.parser.ParseException;
import org.webmacro.parser.Token;

/**
 * Text with $references and #directives. A directive that stands alone on its line takes the line's
 * indentation and line break with it; so does a block's closing brace alone on its line (an #if or
 * #foreach whose block closes within the line keeps the line break).
 */
final class Parser {
    /**
     * WebMacro also ships other directives, such as #macro and #count; this stub parses only these
     * seven itself, and reads any other only when a Directives. setting names a class for it.
     */
    private static final String[] BUILT_IN = {"set", "if", "foreach", "param", "include", "parse", "comment"};
    private static final String[] COMPARISONS = {"==", "!=", "<=", ">=", "<", ">"};
    private static final int[] COMPARISON_OPS = {Node.Operator.EQ, Node.Operator.NE, Node.Operator.LE,
                                                 Node.Operator.GE, Node.Operator.LT, Node.Operator.GT};

    private final Broker _broker;
    private final String _s;
    private final String _name;
    private int _p;
    /** how many brackets the expression being read is inside */
    private int _depth;
    /** where the last block ended, after its closing brace and any line break it took */
    private int _blockEnd = -1;
    final Map params = new HashMap();

    Parser(Broker broker, String text, String name) {
        _broker = broker;
        _s = text;
        _name = name;
    }

    Block parse() throws ParseException {
        return content(0, 0);
    }

    /** mode 0: up to the end of the text; 1: up to the closing }; 2: up to #end */
    private Block content(int mode, int open) throws ParseException {
        List nodes = new ArrayList();
        StringBuffer text = new StringBuffer();
        int depth = 0;   // braces in the text of a { } block
        while (true) {
            if (_p >= _s.length()) {
                if (mode != 0)
                    throw error(mode == 1 ? "block has no closing }" : "#begin has no #end", open);
                break;
            }
            char c = _s.charAt(_p);
            if (mode == 1 && c == '}') {
                if (depth == 0) {
                    closeBlock(text, 1);
                    break;
                }
                depth--;
            } else if (mode == 1 && c == '{') {
                depth++;
            }
            if (mode == 2 && c == '#' && word(_p + 1).equals("end")) {
                closeBlock(text, 4);
                break;
            }
            if (c == '\\' && _p + 1 < _s.length() && (peek(1) == '$' || peek(1) == '#')) {
                text.append(peek(1));
                _p += 2;
            } else if (c == '$' && _p + 1 < _s.length() && idStart(peek(1))) {
                flush(text, nodes);
                nodes.add(ref());
            } else if (c == '#' && peek(1) == '#') {
                boolean alone = lineStart(_p);
                if (alone)
                    trimIndent(text);
                while (_p < _s.length() && _s.charAt(_p) != '\n')
                    _p++;
                if (alone && _p < _s.length())
                    _p++;
            } else if (c == '#' && isDirective(word(_p + 1))) {
                boolean alone = lineStart(_p);
                if (alone)
                    trimIndent(text);
                flush(text, nodes);
                int start = _p;
                String w = word(_p + 1);
                _p += 1 + w.length();
                Node n = directive(w, start);
                if (n != null)
                    nodes.add(n);
                if (alone && (_blockEnd != _p || n instanceof Node.Custom))
                    eatLineEnd();
            } else {
                text.append(c);
                _p++;
            }
        }
        flush(text, nodes);
        return new Block(nodes);
    }

    private Node directive(String w, int start) throws ParseException {
        if (w.equals("set")) {
            String var = var();
            expect('=');
            skipSpace();
            return new Node.Set(var, expr());
        }
        if (w.equals("if")) {
            List conds = new ArrayList(), blocks = new ArrayList();
            Block orElse = null;
            skipSpace();
            conds.add(expr());
            blocks.add(block());
            while (true) {
                int save = _p;
                skipSpace();
                String next = peek(0) == '#' ? word(_p + 1) : "";
                if (next.equals("elseif")) {
                    _p += 7;
                    skipSpace();
                    conds.add(expr());
                    blocks.add(block());
                } else if (next.equals("else")) {
                    _p += 5;
                    orElse = block();
                    break;
                } else {
                    _p = save;
                    break;
                }
            }
            return new Node.If(conds, blocks, orElse);
        }
        if (w.equals("foreach")) {
            String var = var();
            skipSpace();
            if (!word(_p).equals("in"))
                throw error("expected \"in\"", _p);
            _p += 2;
            skipSpace();
            Node list = expr();
            String index = null;
            Node limit = null;
            while (true) {
                int save = _p;
                skipSpace();
                String k = word(_p);
                if (k.equals("indexing")) {
                    _p += k.length();
                    index = var();
                } else if (k.equals("limit")) {
                    _p += k.length();
                    skipSpace();
                    limit = expr();
                } else {
                    _p = save;
                    break;
                }
            }
            return new Node.Foreach(var, list, index, limit, block(), where(start));
        }
        if (w.equals("param")) {
            String var = var();
            expect('=');
            skipSpace();
            int at = _p;
            params.put(var, constant(expr(), at));
            return null;
        }
        if (w.equals("include") || w.equals("parse")) {
            skipSpace();
            return new Node.Include(expr(), w.equals("parse"));
        }
        if (w.equals("comment")) {
            expect('{');
            for (int depth = 1; depth > 0; _p++) {
                if (_p >= _s.length())
                    throw error("#comment has no closing }", start);
                depth += _s.charAt(_p) == '{' ? 1 : _s.charAt(_p) == '}' ? -1 : 0;
            }
            return null;
        }
        return custom(w, start);
    }

    /** A directive registered as Directives.NAME=class, read as its descriptor's arguments say. */
    private Node custom(String w, int start) throws ParseException {
        Directive d;
        DirectiveDescriptor dd;
        try {
            Class c = Class.forName(_broker.getSetting("Directives." + w), true, Thread.currentThread().getContextClassLoader());
            dd = (DirectiveDescriptor) c.getMethod("getDescriptor").invoke(null);
            d = (Directive) c.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw error("cannot load directive #" + w + ": " + e, start);
        }
        Map args = new HashMap();
        for (int i = 0; i < dd.args.length; i += size(dd.args, i))
            arg(dd.args, i, args);
        try {
            // WebMacro puts whatever object build returns in the directive's place, not only a
            // Directive; this stub casts the result, so any other result ends in a
            // ClassCastException rather than a parse error.
            return new Node.Custom((Directive) d.build(new DirectiveBuilder(args), new BuildContext()));
        } catch (BuildException e) {
            throw error("#" + w + ": " + e.getMessage(), start);
        }
    }

    /** Number of descriptors the argument unit at i spans. */
    private static int size(Directive.ArgDescriptor[] d, int i) {
        int n = 1;
        if (d[i] instanceof Directive.OptionalGroup || d[i] instanceof Directive.SingleOptionChoice)
            for (int k = 0; k < d[i].n; k++)
                n += size(d, i + n);
        return n;
    }

    /** Reads the argument unit at i: true when it read something, false when an optional part is absent. */
    private boolean arg(Directive.ArgDescriptor[] d, int i, Map args) throws ParseException {
        Directive.ArgDescriptor a = d[i];
        if (a instanceof Directive.OptionalGroup) {
            int save = _p;
            Map before = new HashMap(args);
            try {
                for (int k = 0, j = i + 1; k < a.n; k++, j += size(d, j))
                    arg(d, j, args);
                return _p > save;
            } catch (ParseException e) {
                _p = save;
                args.clear();
                args.putAll(before);
                return false;
            }
        }
        if (a instanceof Directive.SingleOptionChoice) {
            for (int k = 0, j = i + 1; k < a.n; k++, j += size(d, j))
                if (arg(d, j, args))
                    return true;
            return false;
        }
        skipSpace();
        if (a instanceof Directive.KeywordArg) {
            if (!word(_p).equals(a.keyword))
                throw error("expected \"" + a.keyword + "\"", _p);
            _p += a.keyword.length();
            args.put(new Integer(a.id), a.keyword);
        } else if (a instanceof Directive.AssignmentArg) {
            expect('=');
        } else if (a instanceof Directive.QuotedStringArg) {
            int at = _p;
            if (peek(0) != '"' && peek(0) != '\'')
                throw error("expected a quoted string", at);
            args.put(new Integer(a.id), constant(string(), at));
        } else if (a instanceof Directive.BlockArg) {
            args.put(new Integer(a.id), block());
        }
        return true;
    }

    /** { ... } or #begin ... #end */
    private Block block() throws ParseException {
        skipSpace();
        int open = _p;
        if (peek(0) == '{') {
            _p++;
            eatLineEnd();
            return content(1, open);
        }
        if (peek(0) == '#' && word(_p + 1).equals("begin")) {
            _p += 6;
            eatLineEnd();
            return content(2, open);
        }
        throw error("expected { or #begin", _p);
    }

    private void closeBlock(StringBuffer text, int length) {
        boolean alone = lineStart(_p);
        if (alone)
            trimIndent(text);
        _p += length;
        if (alone)
            eatLineEnd();
        _blockEnd = _p;
    }

    // ---- expressions

    private Node expr() throws ParseException {
        Node left = and();
        while (operator("||"))
            left = new Node.Operator(Node.Operator.OR, left, and());
        return left;
    }

    private Node and() throws ParseException {
        Node left = comparison();
        while (operator("&&"))
            left = new Node.Operator(Node.Operator.AND, left, comparison());
        return left;
    }

    private Node comparison() throws ParseException {
        Node left = unary();
        for (int i = 0; i < COMPARISONS.length; i++)
            if (operator(COMPARISONS[i]))
                return new Node.Operator(COMPARISON_OPS[i], left, unary());
        return left;
    }

    private Node unary() throws ParseException {
        if (peek(0) == '!' && peek(1) != '=') {
            _p++;
            skipSpace();
            return new Node.Operator(Node.Operator.NOT, unary(), null);
        }
        return primary();
    }

    /**
     * Reads the operator (and the space around it) if it comes next. Outside brackets an
     * expression ends with its line, so the next line's text is not taken for an operator.
     */
    private boolean operator(String op) {
        int save = _p;
        if (_depth > 0)
            skipSpace();
        else
            while (peek(0) == ' ' || peek(0) == '\t')
                _p++;
        if (_s.startsWith(op, _p)) {
            _p += op.length();
            skipSpace();
            return true;
        }
        _p = save;
        return false;
    }

    private Node primary() throws ParseException {
        char c = peek(0);
        if (c == '(') {
            _p++;
            skipSpace();
            _depth++;
            Node e = expr();
            _depth--;
            expect(')');
            return e;
        }
        if (c == '"' || c == '\'')
            return string();
        if (Character.isDigit(c) || (c == '-' && Character.isDigit(peek(1))))
            return number();
        if (c == '[') {
            _p++;
            return new Node.ArrayLiteral(list(']'));
        }
        if (c == '$' && idStart(peek(1)))
            return ref();
        String w = word(_p);
        if (w.equals("true") || w.equals("false") || w.equals("null")) {
            _p += w.length();
            return new Node.Literal(w.equals("null") ? null : Boolean.valueOf(w));
        }
        throw error("expected a value", _p);
    }

    /** Digits; Integer when it fits, Long with an L suffix or when it does not. */
    private Node number() throws ParseException {
        int start = _p++;
        while (Character.isDigit(peek(0)))
            _p++;
        String digits = _s.substring(start, _p);
        if (peek(0) == 'L' || peek(0) == 'l') {
            _p++;
            return new Node.Literal(Long.valueOf(digits));
        }
        long v = Long.parseLong(digits);
        return new Node.Literal(v == (int) v ? (Object) new Integer((int) v) : (Object) new Long(v));
    }

    /** "..." or '...', both with $references and backslash escapes. */
    private Node string() throws ParseException {
        int start = _p;
        char quote = _s.charAt(_p++);
        List parts = new ArrayList();
        StringBuffer sb = new StringBuffer();
        while (true) {
            if (_p >= _s.length())
                throw error("string has no closing " + quote, start);
            char c = _s.charAt(_p);
            if (c == quote) {
                _p++;
                break;
            }
            if (c == '\\' && _p + 1 < _s.length()) {
                char e = peek(1);
                sb.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e);
                _p += 2;
            } else if (c == '$' && idStart(peek(1))) {
                parts.add(sb.toString());
                sb.setLength(0);
                parts.add(ref());
            } else {
                sb.append(c);
                _p++;
            }
        }
        parts.add(sb.toString());
        return parts.size() == 1 ? (Node) new Node.Literal(parts.get(0)) : new Node.Interpolated(parts);
    }

    /** $name, then .name steps; a ( right after a name starts the call's arguments. */
    private Node ref() throws ParseException {
        int start = _p++;
        List names = new ArrayList(), args = new ArrayList();
        while (true) {
            String name = word(_p);
            names.add(name);
            _p += name.length();
            if (peek(0) == '(') {
                _p++;
                List a = list(')');
                args.add(a.toArray(new Node[a.size()]));
            } else {
                args.add(null);
            }
            if (peek(0) != '.' || !idStart(peek(1)))
                break;
            _p++;
        }
        return new Node.Ref(_s.substring(start, _p), where(start), names, args);
    }

    /** Comma-separated expressions up to the closing character. */
    private List list(char close) throws ParseException {
        _depth++;
        try {
            return items(close);
        } finally {
            _depth--;
        }
    }

    private List items(char close) throws ParseException {
        List items = new ArrayList();
        skipSpace();
        if (peek(0) == close) {
            _p++;
            return items;
        }
        while (true) {
            items.add(expr());
            skipSpace();
            if (peek(0) != ',')
                break;
            _p++;
            skipSpace();
        }
        expect(close);
        return items;
    }

    private Object constant(Node n, int at) throws ParseException {
        if (n instanceof Node.Literal)
            return ((Node.Literal) n).value;
        if (n instanceof Node.ArrayLiteral) {
            Node[] items = ((Node.ArrayLiteral) n).items;
            Object[] values = new Object[items.length];
            for (int i = 0; i < items.length; i++)
                values[i] = constant(items[i], at);
            return values;
        }
        throw error("expected a literal value", at);
    }

    // ---- characters

    private String var() throws ParseException {
        skipSpace();
        if (peek(0) != '$' || !idStart(peek(1)))
            throw error("expected a $variable", _p);
        String name = word(++_p);
        _p += name.length();
        return name;
    }

    private void expect(char c) throws ParseException {
        skipSpace();
        if (peek(0) != c)
            throw error("expected '" + c + "'", _p);
        _p++;
    }

    private char peek(int ahead) {
        return _p + ahead < _s.length() ? _s.charAt(_p + ahead) : '\0';
    }

    private static boolean idStart(char c) {
        return Character.isLetter(c) || c == '_';
    }

    /** The name starting at i, or "". */
    private String word(int i) {
        int end = i;
        while (end < _s.length() && (Character.isLetterOrDigit(_s.charAt(end)) || _s.charAt(end) == '_'))
            end++;
        return i < _s.length() && idStart(_s.charAt(i)) ? _s.substring(i, end) : "";
    }

    private boolean isDirective(String w) {
        for (int i = 0; i < BUILT_IN.length; i++)
            if (BUILT_IN[i].equals(w))
                return true;
        return w.length() > 0 && _broker.getSetting("Directives." + w) != null;
    }

    private void skipSpace() {
        while (_p < _s.length() && Character.isWhitespace(_s.charAt(_p)))
            _p++;
    }

    /** Only spaces or tabs between the line's start and pos. */
    private boolean lineStart(int pos) {
        int i = pos - 1;
        while (i >= 0 && (_s.charAt(i) == ' ' || _s.charAt(i) == '\t'))
            i--;
        return i < 0 || _s.charAt(i) == '\n';
    }

    private static void trimIndent(StringBuffer text) {
        int n = text.length();
        while (n > 0 && (text.charAt(n - 1) == ' ' || text.charAt(n - 1) == '\t'))
            n--;
        text.setLength(n);
    }

    /** Takes the rest of the line, when it is blank, with its line break. */
    private void eatLineEnd() {
        if (_p > 0 && _s.charAt(_p - 1) == '\n')
            return;
        int i = _p;
        while (i < _s.length() && (_s.charAt(i) == ' ' || _s.charAt(i) == '\t' || _s.charAt(i) == '\r'))
            i++;
        if (i >= _s.length() || _s.charAt(i) == '\n')
            _p = Math.min(i + 1, _s.length());
    }

    private static void flush(StringBuffer text, List nodes) {
        if (text.length() > 0)
            nodes.add(new Node.Text(text.toString()));
        text.setLength(0);
    }

    private int[] lineColumn(int pos) {
        int line = 1, lineStart = 0;
        for (int i = 0; i < pos && i < _s.length(); i++) {
            if (_s.charAt(i) == '\n') {
                line++;
                lineStart = i + 1;
            }
        }
        return new int[] {line, pos - lineStart + 1};
    }

    private String where(int pos) {
        int[] lc = lineColumn(pos);
        return " at line " + lc[0] + ", column " + lc[1] + " of " + _name;
    }

    private ParseException error(String msg, int pos) {
        int[] lc = lineColumn(pos);
        int end = pos;
        while (end < _s.length() && end < pos + 20 && _s.charAt(end) != '\n' && _s.charAt(end) != '\r')
            end++;
        String near = pos < _s.length() ? ", near \"" + _s.substring(pos, end) + "\"" : ", at the end";
        return new ParseException(_name + ": line " + lc[0] + ", column " + lc[1] + ": " + msg + near,
                                  new Token(lc[0], lc[1]));
    }
}
