package org.priratra.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import org.priratra.hdms.util.Assert;
import org.priratra.hdms.util.Debug;
import org.priratra.hdms.util.Test;


/**
 * Reads, converts and rewrites text files between character encodings, with special handling for
 * the XML declaration line of XML files.
 */
public class FileEncodingUtil {
  /**
   * Used wherever a caller passes an empty encoding name, so an empty string means the JVM's
   * platform default.
   */
  public static final String DEFAULT_CHARSET_ENCODING = System.getProperty("file.encoding");
  public static final String DEFAULT_XML_DECLARATION_OPENING = "<?xml version=\"1.0\"";
  /**
   * Lower-cased once so it can be compared with the lower-cased first line of a file, making the
   * check case-insensitive.
   */
  protected static String _xmlOpening = DEFAULT_XML_DECLARATION_OPENING.toLowerCase();

  /**
   * Parallel to IANA_ENCODING_NAME: the entry at index i maps to the name at the same index, so
   * both arrays must keep the same length and order.
   */
  public static final String[] JAVA_ENCODING_ALIAS = {
    "cp1250",
    "cp1251",
    "cp1252",
    "cp1253",
    "cp1254",
    "cp1255",
    "cp1256",
    "cp1257",
    "cp1258"
  };

  public static final String[] IANA_ENCODING_NAME = {
    "windows-1250",
    "windows-1251",
    "windows-1252",
    "windows-1253",
    "windows-1254",
    "windows-1255",
    "windows-1256",
    "windows-1257",
    "windows-1258"
  };

  /**
   * Converts file from an input encoding to a output encoding.
   * @param inPath the file path to be converted.
   * @param inputCharEncoding input encoding
   * @param outPath the file path of the converted file
   * @param outputCharEncoding output encoding.
   * @return true if file was converted; false otherwise.
   */
  public final boolean convertFile( String inPath, String inputCharEncoding, String outPath, String outputCharEncoding)
    throws UnsupportedEncodingException
  {
    // Empty names fall back to the platform default before validation, so validation always sees a
    // non-empty name.
    if (inputCharEncoding.length() == 0) {
      inputCharEncoding = DEFAULT_CHARSET_ENCODING;
    }

    if (outputCharEncoding.length() == 0) {
      outputCharEncoding = DEFAULT_CHARSET_ENCODING;
    }

    // validate encodings
    if (!isValidCharEncoding(inputCharEncoding)) {
      throw new UnsupportedEncodingException();
    } else if (!isValidCharEncoding(outputCharEncoding)) {
      throw new UnsupportedEncodingException();
    }

    Assert.isTrue(inPath.length() > 0);
    Assert.isTrue(inputCharEncoding.length() > 0);
    Assert.isTrue(outPath.length() > 0);
    Assert.isTrue(outputCharEncoding.length() > 0);

    return doConversion(inPath, inputCharEncoding, outPath, outputCharEncoding);
  }


  /**
   * Reads the file described by inPathRaw using inputCharEncoding and writes it to the
   * file described by outPathRaw using outputCharEncoding.
   * Returns false if the input file is missing or the output file already exists.
  */
  protected boolean doConversion( String inPathRaw, String inputCharEncoding, String outPathRaw, String outputCharEncoding)
  {
    boolean converted = false;
    // Fixed to false, so an existing output file always makes this method return false without
    // writing.
    boolean allowOverwrite = false;
    File inFile = new File(inPathRaw);
    File outFile = new File(outPathRaw);

    try {
      if (!validateFiles(inFile, outFile, allowOverwrite)) { return converted; }
      InputStream is = new FileInputStream(inFile);
      try {
        OutputStream os = new FileOutputStream(outFile);
        try {
          convertEncoding(is, inputCharEncoding, os, outputCharEncoding);
        } finally {
          os.close();
        }
      } finally {
        is.close();
      }
      converted = true;
    } catch (IOException e) {
      e.printStackTrace();
    }

    return converted;
  }


  public final boolean convertXmlFile( String inPath, String outPath, String outputCharEncoding) throws UnsupportedEncodingException {
    if (outputCharEncoding.length() == 0) { outputCharEncoding = DEFAULT_CHARSET_ENCODING; }

    // validate encoding
    if (!isValidCharEncoding(outputCharEncoding)) {
      throw new UnsupportedEncodingException();
    }

    Assert.isTrue(inPath.length() > 0);
    Assert.isTrue(outPath.length() > 0);
    Assert.isTrue(outputCharEncoding.length() > 0);

    return doXmlConversion(inPath, outPath, outputCharEncoding);
  }


  /**
   * Returns false, without writing, when the first line is not an XML declaration or has no
   * encoding attribute.
   */
  protected boolean doXmlConversion( String xmlInputPath, String outPathRaw, String outputCharEncoding)
    throws UnsupportedEncodingException 
  {
    boolean converted = false;
    boolean allowOverwrite = false;
    File inFile = new File(xmlInputPath);
    File outFile = new File(outPathRaw);

    try {
      if (!validateFiles(inFile, outFile, allowOverwrite)) { return converted; }

      FileInputStream fis = new FileInputStream(inFile);
      String inputCharEncoding = DEFAULT_CHARSET_ENCODING;

      // check for xml <?xml ...?> tag at top of xml file
      // if exist, convert xml tag for specified encoding
      // otherwise return false
      BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
      String inTagString;
      try {
        inTagString = reader.readLine();
      } finally {
        reader.close();
      }
      if (inTagString == null) { return false; }
      String inTagStringLower = inTagString.toLowerCase();
      // The first line must start with the declaration opening.
      if (!inTagStringLower.startsWith(_xmlOpening)) { return false; }

            // parse xml document for character encoding
      int encodingBeginIndex = inTagStringLower.indexOf("encoding=");
      if (encodingBeginIndex < 0) { return false; }
      // Skips the 9 characters of "encoding=" plus the opening quote. For <?xml
      // version="1.0" encoding="UTF-8"?> the match is at 20, the value starts at 30 and the
      // closing quote is at 35, giving "UTF-8". The value must be in double or single quotes
      // directly after the '='.
      encodingBeginIndex += 10;
      if (encodingBeginIndex > inTagStringLower.length()) { return false; }
      char quote = inTagStringLower.charAt(encodingBeginIndex - 1);
            int encodingEndIndex = inTagStringLower.indexOf(quote, encodingBeginIndex);
      if (encodingEndIndex < 0) { return false; }

            // retrieve xml document character set encoding
            inputCharEncoding = inTagString.substring(encodingBeginIndex, encodingEndIndex);
      if (inputCharEncoding.length() <= 0) { return false; }
      if (!isValidCharEncoding(inputCharEncoding)) {
        String message = "Input encoding " + inputCharEncoding + " is not a recognized charset.";
        throw new UnsupportedEncodingException(message);
      }
      
      // iana and java have different names for encodings; need conversion
      String betterEncoding = getBestEncoding(outputCharEncoding);
      if (!outputCharEncoding.equals(betterEncoding)) {
        // The IANA name is used only if the JVM accepts it; otherwise the original output name
        // stays.
        if (isValidCharEncoding(betterEncoding)) { outputCharEncoding = betterEncoding; }
      }

      // Only the encoding value is replaced; everything before and after it on the declaration
      // line is kept as is.
      String outTagString = inTagString.substring(0, encodingBeginIndex) +
        outputCharEncoding + inTagString.substring(encodingEndIndex);
      Debug.println(inTagString +" conversion to "+ outTagString);

      // flush the file to outFile using input character set encoding
      fis = new FileInputStream(inFile);
      try {
        BufferedReader rdr = getBufferedReader(fis, inputCharEncoding);
        // skip the original xml declaration; it is replaced by outTagString
        rdr.readLine();
        FileOutputStream fos = new FileOutputStream(outFile);
        try {
          BufferedWriter writer = getBufferedWriter(fos, outputCharEncoding);
          writer.write(outTagString);
          writer.newLine();

          // flush remaining lines of readerStream to outFile
          flushToWriter(rdr, writer);
        } finally {
          fos.close();
        }
      } finally {
        fis.close();
      }
      converted = true;

    } catch (IOException e) {
      e.printStackTrace();
    }

    return converted;
  }

  /**
   * Validates that the specified input file exists and that the specified
   * output file does not already exist.
   *
   * @param inFile Input file. Must be an existing file to continue.
   * @param outFile Output file. File must not already exist otherwise this
   *     method returns false.
   * @param overwrite If true, this method will allow the output file to
   *     overwrite an existing file.
   */
  private static boolean validateFiles( File inFile, File outFile, boolean overwrite) throws IOException {
    if (!validateFileExists(inFile)) {
      Debug.println("File does not exist: "+ inFile.getName());
      return false;
    }

    // An existing output file is rejected unless overwrite is true.
    if (validateFileExists(outFile) && !overwrite) {
      Debug.println( outFile.getName() + " file already exists" );
      return false;
    }

    return true;
  }

  /**
   * Returns true if the file is not null and exists.
   */
  private static boolean validateFileExists( File file) throws IOException {
    return ((file != null) && file.exists());
  }

  /**
   * Determines if the specified String is a valid character set encoding.
   * @param encodingString String representing a character encoding set.
   * @return true if the specified encoding is valid; false otherwise.
   */
  public static boolean isValidCharEncoding( String encodingString) {
    try {
      return java.nio.charset.Charset.isSupported(encodingString);
    } catch (IllegalArgumentException iae) {
      return false;
    }
  }

  /**
   * Matching is case-insensitive, e.g. "CP1251" returns "windows-1251"; a name not in
   * JAVA_ENCODING_ALIAS is returned unchanged.
   */
  public static String getBestEncoding( String encoding) {
    for (int i = 0; i < JAVA_ENCODING_ALIAS.length; i++) {
      if (JAVA_ENCODING_ALIAS[i].equalsIgnoreCase(encoding)) {
        Debug.println( "changed "+ encoding +" to "+ IANA_ENCODING_NAME[i] );
        return IANA_ENCODING_NAME[i];
      }
    }

    return encoding;
  }

  /**
   * Flush the specified inStream to the specified output stream encoded using the specified
   * characterSetEncoding.
   *
   * @param inStream InputStream which data is read and flushed to the specified output stream.
   * @param inputStreamCharEncoding The character set encoding the given input stream is encoded.
   * @param outputStream Output stream on which to flush data.
   * @param outputStreamCharEncoding The character set encoding used for the specified output stream.
   */
  public static void convertEncoding( InputStream inStream, String inputStreamCharEncoding, OutputStream outputStream, String outputStreamCharEncoding)
    throws IOException {

    BufferedReader reader = getBufferedReader(inStream, inputStreamCharEncoding);
    BufferedWriter writer = getBufferedWriter(outputStream, outputStreamCharEncoding);

    flushToWriter(reader, writer);
  }

  /**
   * Returns the character encoding of the given xml file using the character set name
   * of the <?xml ... encoding="" ?> xml tag.
   */
  private static String getXmlEncoding( File possibleXmlFile) throws IOException, UnsupportedEncodingException {
    // Stays "" when the file is missing, is not XML, or has no encoding attribute.
    // getBufferedReader treats "" as the platform default.
    String retEncoding = "";
    if (!validateFileExists(possibleXmlFile)) { return retEncoding; }

    FileInputStream fis = new FileInputStream(possibleXmlFile);
    BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
    String inTagString = reader.readLine();
    reader.close();
    if (inTagString == null) { return retEncoding; }
    String inTagStringLower = inTagString.toLowerCase();

    // determine if file is xml; look for the xml opener sequence
    // e.g. <?xml ...?>
    if (inTagStringLower.startsWith(_xmlOpening)) {
      // parse xml document for character encoding
      int encodingBeginIndex = inTagStringLower.indexOf("encoding=");
      if (encodingBeginIndex < 0) { return retEncoding; }
      encodingBeginIndex += 10;
      if (encodingBeginIndex > inTagStringLower.length()) { return retEncoding; }
      char quote = inTagStringLower.charAt(encodingBeginIndex - 1);
            int encodingEndIndex = inTagStringLower.indexOf(quote, encodingBeginIndex);
      if (encodingEndIndex < 0) { return retEncoding; }

            // retrieve xml document character set encoding
            retEncoding = inTagString.substring(encodingBeginIndex, encodingEndIndex);
      if (retEncoding.length() <= 0) { return retEncoding; }

      // A declared but unknown encoding is thrown as an error rather than replaced with the
      // default.
      if (!isValidCharEncoding(retEncoding)) {
        String message = "Input encoding " + retEncoding + " is not a recognized charset.";
        throw new UnsupportedEncodingException(message);
      }
    }

    return retEncoding;
  }

    /**
     * Get a BufferedReader from the specified file using the character encoding of
     * the <?xml ... encoding="" ?> xml tag.
     */
  public static BufferedReader getXmlReader(String xmlFilePath) throws IOException, UnsupportedEncodingException {
    BufferedReader reader = null;
    File xmlFile = new File(xmlFilePath);
    String xmlCharEncoding = getXmlEncoding(xmlFile);
    reader = getBufferedReader(new FileInputStream(xmlFile), xmlCharEncoding);
    return reader;
  }

  /**
   * Gets a BufferedReader for the specified input stream which
   * uses the given character set encoding.
   * @param inStream InputStream which data is read and flushed to the specified output stream.
   * @param characterSetEncoding The character set encoding the given input stream is encoded.
   */
  public static BufferedReader getBufferedReader( InputStream inStream, String characterSetEncoding) throws IOException {
    BufferedReader reader = null;
    // An empty name selects the platform default charset.
    if (characterSetEncoding.length() > 0) {
      reader = new BufferedReader(new InputStreamReader(inStream, characterSetEncoding));
    } else {
      reader = new BufferedReader(new InputStreamReader(inStream));
    }

    return reader;
  }

  public static BufferedWriter getBufferedWriter( OutputStream outStream, String characterEncoding) throws IOException {
    BufferedWriter writer = null;
    if (characterEncoding.length() > 0) {
      writer = new BufferedWriter(new OutputStreamWriter(outStream, characterEncoding));
    } else {
      writer = new BufferedWriter(new OutputStreamWriter(outStream));
    }

    return writer;
  }

  /**
   * Flush the specified BufferedReader to the specified BufferedWriter.
   */
  public static void flushToWriter( BufferedReader reader, BufferedWriter writer) throws IOException {
    String line;
    // Copies line by line, so every line ends with the platform line separator, including a last
    // line that had none in the input.
    while((line = reader.readLine()) != null) {
      writer.write(line);
      writer.newLine();
    }
    // Flushes but does not close the writer; closing is left to the caller.
    writer.flush();
  }

  public static void main( String[] args) {
    boolean success = false;
    String inFilePath = "F:/hdms/OUTPUT/test/temp.txt";
    String inCharSetEnc = "Cp437";
    String outFilePath = "F:/hdms/OUTPUT/test/temp_new.txt";
    String outCharEnc = "ISO-8859-1";

    // Arguments are read only when at least two are given. Flags take their value attached, e.g.
    // "-iCp850" sets the input encoding to "Cp850". The first other argument is the input path,
    // and any later one is the output path.
    if (args.length > 1) {
      boolean gotInputFile = false;
      for (int i = 0; i < args.length; ++i) {
        String secondaryArg = args[i];

        // check for flags
        if (secondaryArg.startsWith("-i")) {
          if (secondaryArg.length() > 1) {
            inCharSetEnc = secondaryArg.substring(2);
          }
        } else if (secondaryArg.startsWith("-o")) {
          if (secondaryArg.length() > 1) {
            outCharEnc = secondaryArg.substring(2);
          }
        } else {
          // input or output file
          if (gotInputFile) {
            outFilePath = secondaryArg;
          } else {
            inFilePath = secondaryArg;
            gotInputFile = true;
          }
        }
      }
    }

    try {
      if (inFilePath.toLowerCase().endsWith(".xml")) {
        success = new FileEncodingUtil().convertXmlFile(inFilePath, outFilePath, outCharEnc);
        // If the file has no usable XML declaration, it is converted as plain text with the -i
        // encoding instead.
        if (!success) { success = new FileEncodingUtil().convertFile(inFilePath, inCharSetEnc, outFilePath, outCharEnc); }
      } else {
        success = new FileEncodingUtil().convertFile(inFilePath, inCharSetEnc, outFilePath, outCharEnc);
      }

      if (success) {
        Test.println("Successfully converted "+ inFilePath +" to "+ outFilePath +".");
      } else {
        Test.println( "Success = "+ success );
      }

    } catch (UnsupportedEncodingException uee) {
      uee.printStackTrace();
    }
  }

}
