// Stand-in for WebMacro (stubs/webmacro), written from the project's callers: a parsed piece of
// template (a whole template, or a { } / #begin #end block).
package org.webmacro.engine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.webmacro.Context;
import org.webmacro.FastWriter;
import org.webmacro.PropertyException;

public class Block {
    private final Node[] _nodes;

    Block(List nodes) {
        _nodes = (Node[]) nodes.toArray(new Node[nodes.size()]);
    }

    void write(FastWriter out, Context c) throws PropertyException, IOException {
        for (int i = 0; i < _nodes.length; i++)
            _nodes[i].write(out, c);
    }

    /** Renders the block and returns the text (a String). */
    public Object evaluate(Context c) throws PropertyException, IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        FastWriter out = FastWriter.getInstance(c.getBroker(), "UTF-8");
        out.reset(bytes);
        write(out, c);
        out.flush();
        return bytes.toString("UTF-8");
    }
}
