/*
 * Converts a BCD export XML file into the bcd_ascii_upload output format from the command line.
 * main turns name=value arguments into a fresh instance through processCommand, and callConversion
 * dispatches on _outputFormat. The only handled format opens the output file through getOutputFile
 * and streams the input through a SAX parser into BcdAsciiUploadHandler, which writes with the
 * BCD_ENCODING charset. Failures are logged through Debug or printed stack traces and reach the
 * caller only as a false result.
 */
package org.priratra.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import org.priratra.hdms.util.Debug;
import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class BcdXmlConvert implements BcdExportFile {

  /**
   * Charset name passed to the OutputStreamWriter that receives the converted output.
   */
  public static final String BCD_ENCODING = "IBM437";

  private static boolean _debug = false;

  /**
   * Set only when the overwrite parameter is exactly the lowercase string true.
   */
  private boolean _overwrite = false;
  private String _inputFileName = "";
  private String _outputFileName = "";
  private String _outputFormat = "bcd_ascii_upload";

  /**
   * Returns true only after the whole input has been parsed; a null input or output name, or an
   * output file that cannot be created, ends early with false.
   */
  private static boolean convertToBcdAsciiUploadFormat(BcdXmlConvert xmlConvertObj) {
    boolean convertedOK = false;

    try {
      if (xmlConvertObj._inputFileName == null) {
        return convertedOK;
      }
      File inPath = new File(xmlConvertObj._inputFileName);
      File outFile = getOutputFile(xmlConvertObj);
      if (outFile == null) {
        return convertedOK;
      }
      OutputStreamWriter isw = new OutputStreamWriter(new FileOutputStream(outFile), BCD_ENCODING);
      BcdAsciiUploadHandler handler = new BcdAsciiUploadHandler(isw);
      SAXParser parser = new SAXParser();
      // do not resolve external entities or DTDs
      parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
      parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      parser.setContentHandler(handler);
      BufferedReader br = FileEncodingUtil.getXmlReader(xmlConvertObj._inputFileName);
      try {
        InputSource source = new InputSource(br);
        // The finally clause closes the input reader even when parsing throws.
        parser.parse(source);
      } finally {
        br.close();
      }
      convertedOK = true;
    } catch (FileNotFoundException ex) {
      ex.printStackTrace();
    } catch (UnsupportedEncodingException ex1) {
      ex1.printStackTrace();
    } catch (IOException ex2) {
      ex2.printStackTrace();
    } catch (SAXException ex3) {
      ex3.printStackTrace();
    }

    return convertedOK;
  }

  private static BcdXmlConvert processCommand(String[] args) {
    CommandLineParameters cmdParams = new CommandLineParameters(args);
    BcdXmlConvert parser = new BcdXmlConvert();
    String val = null;

    parser._inputFileName = cmdParams.getParameter("inputFile");
    parser._outputFileName = cmdParams.getParameter("outputFile");

    // When no outputFormat is given, the default bcd_ascii_upload stays in place.
    val = cmdParams.getParameter("outputFormat");
    if (val!=null) {
      parser._outputFormat = val;
    }

    val = cmdParams.getParameter("overwrite");
    if (val!=null && val.equals("true")) {
      parser._overwrite = true;
    }

    return parser;
  }

  public static boolean validate(BcdXmlConvert bcdXmlConvertObj) {
    return false;
  }

  private static boolean callConversion(BcdXmlConvert xmlConverter) {
    // The format name is matched without regard to case, and any other format is logged and
    // returns false.
    if (xmlConverter._outputFormat.equalsIgnoreCase("bcd_ascii_upload")) {
      return convertToBcdAsciiUploadFormat(xmlConverter);
    } else {
      Debug.println("failed in callConversion");
      return false;
    }
  }

  /**
   * createNewFile succeeds only when the file did not exist yet. An existing file is deleted and
   * recreated only when _overwrite is set; otherwise the result is null and the existing file is
   * left untouched.
   */
  public static File getOutputFile(BcdXmlConvert xmlConverter) throws IOException {
    if (xmlConverter._outputFileName == null) {
      Debug.println("no output file given.");
      return null;
    }
    File outFile = new File(xmlConverter._outputFileName);
    if (outFile.createNewFile()) {
      return outFile;
    } else {
      if (xmlConverter._overwrite) {
        outFile.delete();
        if (outFile.createNewFile()) {
          return outFile;
        }
      } else {
        Debug.println(xmlConverter._outputFileName + " already exists.");
      }
    }
    return null;
  }

  public static void testBcdXmlConvert() {
    String params[] = {
      "inputFile=\"C:/Sample/HDMS/test/et_test.xml\"", "outputFile=\"C:/Sample/HDMS/test/et_test.bcd\""
    };

    processCommand(params);

    BcdXmlConvert xmlConverter = processCommand(params);

    if (callConversion(xmlConverter)) {
      Debug.println("success!");
    } else {
      Debug.println("failure...");
    }
  }

  public static void main(String[] args) {
    // With no arguments nothing is converted and nothing is printed.
    if (args.length > 0) {
      BcdXmlConvert xmlConverter = processCommand(args);
      if (callConversion(xmlConverter)) {
        Debug.println("success!");
      } else {
        Debug.println("failure...");
      }
    }
  }

}
