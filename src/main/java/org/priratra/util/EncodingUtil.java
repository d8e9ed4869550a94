/*
 * Decodes character data in two ways: it reads a CLOB's ASCII stream as cp437 text, and it copies
 * a stream line by line from one charset into another.
 */
package org.priratra.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.sql.Clob;
import java.sql.SQLException;

public class EncodingUtil {

    public String encodeClob(Clob clob) throws SQLException, IOException {

        BufferedReader br = null;
        int nSize;
        char[] buffer;

        // The bytes of the ASCII stream are decoded as code page 437.
        br = new BufferedReader(new InputStreamReader(clob.getAsciiStream(), "cp437"));
        try {

        // The buffer is sized from the CLOB length and filled by repeated reads. The result is
        // always that many characters long.
        nSize = (int)clob.length();
        buffer = new char[nSize];
        int nRead = 0, n;
        while (nRead < nSize && (n = br.read(buffer, nRead, nSize - nRead)) != -1) {
            nRead += n;
        }
        return new String(buffer);
        } finally {
            br.close();
        }
    }

    public static void convertEncoding(InputStream is, String inputEncoding,
                                       OutputStream os, String outputEncoding) throws IOException {

        BufferedReader reader = new BufferedReader(new InputStreamReader(is,inputEncoding));
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os,outputEncoding));

        String line;

        // readLine drops each line terminator and newLine writes the platform separator, so a last
        // line without a terminator gains one.
        while ((line = reader.readLine()) != null) {

            writer.write(line); writer.newLine();
        }
        // Flushes the writer but leaves both streams open for the caller to close.
        writer.flush();
    }

    public static void testConvert() throws IOException {

        String inputEncoding = "cp437";
        InputStream in;

        // test converting from one char set to another
        in = Runtime.getRuntime().getClass().getResourceAsStream("/ICAG.XML");

        convertEncoding(in, inputEncoding, System.out, "ISO-8859-1");

        in.close();
    }

    public static void main(String[] args) throws Exception {
        testConvert();
    }

}
