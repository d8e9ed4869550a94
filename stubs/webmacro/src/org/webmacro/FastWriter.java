// Stand-in for WebMacro (stubs/webmacro), written from the project's callers: a Writer that
// encodes into the stream given to reset().
package org.webmacro;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

/**
 * Characters go straight to an OutputStreamWriter, in the given encoding, over the stream last
 * passed to reset().
 */
public class FastWriter extends Writer {
    private final String _encoding;
    private Writer _out;

    private FastWriter(String encoding) {
        _encoding = encoding;
    }

    public static FastWriter getInstance(Broker broker, String encoding) throws UnsupportedEncodingException {
        FastWriter fw = new FastWriter(encoding);
        fw._out = new OutputStreamWriter(new ByteArrayOutputStream(), encoding);
        return fw;
    }

    public void reset(OutputStream os) throws IOException {
        _out = new OutputStreamWriter(os, _encoding);
    }

    public void write(char[] buf, int off, int len) throws IOException {
        _out.write(buf, off, len);
    }

    public void flush() throws IOException {
        _out.flush();
    }

    public void close() throws IOException {
        _out.close();
    }
}
