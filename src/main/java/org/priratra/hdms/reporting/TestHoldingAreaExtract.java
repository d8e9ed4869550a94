/*
 * Runs HoldingAreaExtract in two ways. The instance path wraps command-line arguments or
 * Properties in one shared CommandLineParameters object, hands it to the extract after every
 * change, and runs only when an output file name is set. The static test routines instead
 * configure a new extract directly with a template and a project number, write its output to a
 * temporary HTML file and then show that file. main only calls test5, so the other test routines
 * run only if that call is changed.
 */
package org.priratra.hdms.reporting;

import java.util.Properties;

import org.priratra.hdms.reconcile.HtmlDisplayer;
import org.priratra.hdms.util.Debug;
import org.priratra.util.CommandLineParameters;
import org.priratra.util.IniFileUtil;

public class TestHoldingAreaExtract
{
  /**
   * Created by the first args or Properties setter and reused by later ones; getParameter
   * dereferences it, so calling that before any setter (no-arg constructor) throws
   * NullPointerException.
   */
  private CommandLineParameters _clp = null;

  /**
   * The single extract every setter reconfigures and that run delegates to; it lives as long as
   * this object.
   */
  private HoldingAreaExtract _process = new HoldingAreaExtract();

  public TestHoldingAreaExtract()
  {
  }

  public TestHoldingAreaExtract(String[] args)
  {
    setParameters(args);
  }

  public TestHoldingAreaExtract(CommandLineParameters parms)
  {
    setParameters(parms);
  }

  /**
   * An empty output file name is reported through Debug together with the syntax help rather than
   * thrown, so the caller gets a normal return and no extract runs.
   */
  private void run() throws java.sql.SQLException, java.io.IOException
  {
    if (_process.getOutputFileName().equals(""))
    {
      Debug.println(
        "OutputFile parameter is required but missing.");
      Debug.println(displaySyntaxMessage());
    }
    else
    {
      _process.run();
    }
  }

  /**
   * Updates the existing parameter object in place when there is one, then pushes it to the
   * extract again so the extract sees the merged state.
   */
  public void setParameters(String[] args)
  {
    if (_clp == null)
    {
      _clp = new CommandLineParameters(args);
    }
    else
    {
      _clp.setParameters(args);
    }
    _process.setParameters(_clp);
  }

  /**
   * Adopts the caller's object itself, so later changes the caller makes to it are shared with
   * this instance.
   */
  public void setParameters(CommandLineParameters cmdParams)
  {
    _clp = cmdParams;
    _process.setParameters(_clp);
  }

  public void setParameters(Properties props)
  {
    if (_clp == null)
    {
      _clp = new CommandLineParameters(props);
    }
    else
    {
      _clp.setParameters(props);
    }
    _process.setParameters(_clp);
  }

  /**
   * Used by test1 to layer entries from a properties file on top of the parameters that came from
   * the command line.
   */
  public void addParameters(Properties props)
  {
    if (_clp == null)
    {
      _clp = new CommandLineParameters(props);
    }
    else
    {
      _clp.addParameters(props);
    }
    _process.setParameters(_clp);
  }

  public String getParameter(String paramName)
  {
    return _clp.getParameter(paramName);
  }

  /**
   * Only OutputFile is enforced by run; the Sql or TableName choice shown here is left to the
   * extract's own parameter handling.
   */
  public static String displaySyntaxMessage()
  {
    return
      "-----------------------------------------------\n" +
      "| TestHoldingAreaExtract command line syntax:\n" +
      "|\n" +
      "| {command} outputFile=\"{outputXmlFileName}\"  " +
      "(Sql=\"{SqlQueryString}\" | TableName=\"{sourceTableName}\")\n" +
      "|\n" +
      "| Example: \n" +
      "| TestHoldingAreaExtract TableName=\"EO\" outputFile=\"eo.xml" +
      "\"\n" +
      "|\n" +
      "|Other parameters:\n" +
      "|-----------------\n" +
      "|  ConnectionInfo=\"c:\\config\\Biotics_connection.xml\"\n" +
      "|  PrimaryKeyCol=\"EO_ID\"\n" +
      "|  TableName=\"EO_VIEW\"\n" +
      "|  Sql=\"SELECT * FROM EO_VIEW WHERE DELETED = 'N'\"\n" +
      "|  BcdFile=\"EO\"\n" +
      "|  WebMacroTemplate=\"EO.WMT\"\n" +
      "|  OutputFile=\"c:\\output\\data\\eo.xml\"\n" +
      "|  OutputEncoding=\"ISO-8859-1\"\n" +
      "|  Overwrite=\"true\"\n" +
      "|  SystemID=\"USVAHP\"\n" +
      "|  SystemUse\"MGR\"\n" +
      "|  SystemType=\"BIOTICS\"\n" +
      "|-----------------------------------------------------";
  }

  public static void main(String[] args) throws Exception
  {
    test5(args);

  }

  /**
   * Expects args[0] to be the template path and args[1] a decimal project number; fewer than two
   * arguments throws ArrayIndexOutOfBoundsException, and non-numeric text throws
   * NumberFormatException.
   */
  private static void test6(String[] args) throws Exception
  {
    String projID = args[1];

    HoldingAreaExtract dex = new HoldingAreaExtract();
    java.io.File f = java.io.File.createTempFile("dx_", ".htm");
    // The stream is set before run so the output goes to the temporary file rather than to a named
    // output file.
    dex.setOutputStream(new java.io.FileOutputStream(f));
    dex.setOverwrite(true);
    // args[0] is the template
    dex.setWmTemplate(args[0]);
    dex.setProjectID(Integer.parseInt(projID));
    dex.run();
    HTMLDocumentViewer viewer = new HTMLDocumentViewer();
    viewer.setDocument(f);
    // Closing the viewer ends the JVM, which is when the file registered by deleteOnExit below is
    // removed.
    viewer.addWindowListener(new java.awt.event.WindowAdapter()
    {
      public void windowClosing(java.awt.event.WindowEvent e)
      {
        System.exit(0);
      }
    });
    viewer.setSize(800, 600);
    viewer.setVisible(true);

    // The temporary file stays on disk until the JVM exits, so the viewer can still read it.
    f.deleteOnExit();

  }


  /**
   * Same flow as test6, but with a fixed template path and project 68 instead of command-line
   * values.
   */
  private static void test5(String[] args) throws Exception
  {
    HoldingAreaExtract dex = new HoldingAreaExtract();
    java.io.File f = java.io.File.createTempFile("dx_", ".htm");
    dex.setOutputStream(new java.io.FileOutputStream(f));
    dex.setOverwrite(true);
    dex.setWmTemplate("c:\\temp\\test\\conf\\ListESTToBeAdded.wmt");
    dex.setProjectID(68);
    dex.run();
    HTMLDocumentViewer viewer = new HTMLDocumentViewer();
    viewer.setDocument(f);
    viewer.addWindowListener(new java.awt.event.WindowAdapter()
    {
      public void windowClosing(java.awt.event.WindowEvent e)
      {
        System.exit(0);
      }
    });
    viewer.setSize(800, 600);
    viewer.setVisible(true);

    f.deleteOnExit();

  }

  private static void test4(String[] args) throws Exception
  {
    HoldingAreaExtract dex = new HoldingAreaExtract();
    java.io.File f = java.io.File.createTempFile("dx_", ".htm");
    dex.setOutputStream(new java.io.FileOutputStream(f));
    dex.setOverwrite(true);
    dex.setWmTemplate("c:\\temp\\test\\conf\\ListESTToBeAdded.wmt");
    dex.setProjectID(68);
    dex.run();
    javax.swing.JDialog d = new javax.swing.JDialog();
    HtmlDisplayer disp = new HtmlDisplayer(d);
    StringBuffer report = new StringBuffer();
    // readLine drops line terminators, so the lines are joined with nothing between them before
    // the text is handed to HtmlDisplayer.
    java.io.BufferedReader reader =
      new java.io.BufferedReader(new java.io.FileReader(f));
    String line;
    while ( (line = reader.readLine()) != null)
    {
      report.append(line);
    }
    reader.close();
    disp.showHtml(report.toString());


    f.deleteOnExit();

  }

  private static void test3(String[] args) throws Exception
  {
    HoldingAreaExtract dex = new HoldingAreaExtract();
    java.io.File f = java.io.File.createTempFile("dx_", ".htm");
    dex.setOutputStream(new java.io.FileOutputStream(f));
    dex.setOverwrite(true);
    dex.setWmTemplate("c:\\temp\\test\\conf\\ListESTToBeAdded.wmt");
    dex.setProjectID(68);
    dex.run();
    // Hands the file to the Windows command shell, which opens it with the program associated with
    // its extension; exec does not wait for that program to finish.
    Runtime.getRuntime().exec(
      new String[] {"cmd", "/c", f.getAbsolutePath()});

    f.deleteOnExit();

  }

  private static void test2(String[] args) throws Exception
  {
    HoldingAreaExtract dex = new HoldingAreaExtract();
    // Writes to a named file rather than a stream, so the same empty-name check as run is repeated
    // here.
    dex.setOutputFileName("c:\\temp\\test\\data\\test_report.html");
    dex.setOverwrite(true);
    dex.setWmTemplate("c:\\temp\\test\\conf\\ListESTToBeAdded.wmt");

    dex.setProjectID(68);


    if (dex.getOutputFileName().equals(""))
    {
      Debug.println(
        "OutputFile parameter is required but missing.");
      Debug.println(displaySyntaxMessage());
    }
    else
    {
      dex.run();
    }

  }

  private static void test1(String[] args) throws
      Exception
  {
    //test the HoldingAreaExtract Process
    // test 1, just try a generic generation of a table
    TestHoldingAreaExtract genericProc = null;
    genericProc = new TestHoldingAreaExtract(args);
    // An optional Properties parameter names an ini file whose entries are added on top of the
    // arguments.
    String propFile = genericProc.getParameter("Properties");
    if (propFile != null)
    {
      Debug.println("\n\n  properties parameter was " + propFile + "\n\n");
      Properties props = IniFileUtil.load(propFile);
      genericProc.addParameters(props);
    }

    try
    {
      if (genericProc != null)
      {
        genericProc.run();
      }
    }
    catch (java.sql.SQLException e)
    {
      e.printStackTrace();
    }


  }

}
