/*
 * Static helpers that build buffered readers and writers for a named encoding and copy data
 * between streams, readers and writers. A copy runs either line by line through buffered text or
 * one byte or char at a time. The copyFile overloads close the source after the copy, and close
 * the destination too when asked.
 */
package org.priratra.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

public class FileUtil {
  private static boolean validateFileExists( File file ) throws IOException {
    return ((file != null) && file.exists());
  }

  /**
   * An empty encoding name falls back to the platform default charset. An unknown name makes the
   * InputStreamReader constructor throw UnsupportedEncodingException.
   */
  public static BufferedReader getBufferedReader( InputStream inStream, String characterSetEncoding) throws IOException {
    BufferedReader reader = null;
    if (characterSetEncoding.length() > 0) {
      reader = new BufferedReader(new InputStreamReader(inStream, characterSetEncoding));
    } else {
      reader = new BufferedReader(new InputStreamReader(inStream));
    }

    return reader;
  }

  public static BufferedWriter getBufferedWriter( OutputStream outStream, String characterEncoding ) throws IOException {
    BufferedWriter writer = null;
    if (characterEncoding.length() > 0) {
      writer = new BufferedWriter(new OutputStreamWriter(outStream, characterEncoding));
    } else {
      writer = new BufferedWriter(new OutputStreamWriter(outStream));
    }

    return writer;
  }

  /**
   * Works line by line, so every source terminator is written as the platform line separator, and
   * the output always ends with one even when the input did not. The writer is flushed but left
   * open for the caller.
   */
  public static void flushToWriter( BufferedReader reader, BufferedWriter writer )
  throws IOException
  {
    String line;
    while((line = reader.readLine()) != null) {
      writer.write(line);
      writer.newLine();
    }
    writer.flush();
  }

  /**
   * Moves one byte per read call and neither flushes nor closes either stream, so buffering and
   * closing are up to the caller.
   */
  public static void flushToStream( InputStream inputStream, OutputStream outputStream) throws IOException
  {
    int input;
    while ((input = inputStream.read()) != -1) { outputStream.write(input); }
  }

  /**
   * Both streams are opened here and closed by the delegated overload, so the caller has nothing
   * to release.
   */
  public static void copyFile( String inFilePath, String outFilePath) throws FileNotFoundException, IOException
  {
    copyFile(
      new BufferedInputStream(new FileInputStream(inFilePath)),
      new BufferedOutputStream(new FileOutputStream(outFilePath)),
      true);
  }

  public static void copyFile( File inFile, File outFile) throws FileNotFoundException, IOException
  {
    copyFile(
      new BufferedInputStream(new FileInputStream(inFile)),
      new BufferedOutputStream(new FileOutputStream(outFile)),
      true);
  }

  /**
   * The input is always closed. The output is closed only when closeOutput is true, so a caller
   * can keep writing to it afterwards.
   */
  public static void copyFile( InputStream inputStream, OutputStream outputStream, boolean closeOutput) throws IOException
  {
    flushToStream(inputStream, outputStream);
    inputStream.close();
    if (closeOutput) { outputStream.close(); }
  }

  /**
   * A BufferedReader and BufferedWriter pair binds to this overload rather than the Reader/Writer
   * one, so its line terminators are rewritten as in flushToWriter.
   */
  public static void copyFile( BufferedReader reader, BufferedWriter writer, boolean closeWriter) throws IOException
  {
    flushToWriter(reader, writer);
    reader.close();
    if (closeWriter) { writer.close(); }
  }

  /**
   * Copies char by char, so unlike the line-based overload it keeps the source's line terminators
   * exactly.
   */
  public static void copyFile( Reader reader, Writer writer, boolean closeWriter) throws IOException
  {
    int input;
    while ((input = reader.read()) != -1) { writer.write(input); }
    reader.close();
    if (closeWriter) { writer.close(); }
  }

}
