/*
 * Command-line front end that collects parameters into one CommandLineParameters object, passes it
 * to a HoldingAreaExtract and runs the extract only when an output file and a WebMacro template
 * are both set. Parameters come from argv, a Properties object, or an ini file named by the
 * "Properties" argument, which main adds on top of argv. Each setter passes the parameter object
 * to the extract again, so all setters must be called before run().
 */
package org.priratra.hdms.reporting;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Properties;

import org.priratra.hdms.util.Debug;
import org.priratra.util.CommandLineParameters;
import org.priratra.util.IniFileUtil;

public class ExportUsingWebMacro
    {
	private CommandLineParameters _clp			= null;
	private HoldingAreaExtract	_process = 
		new HoldingAreaExtract();

	public ExportUsingWebMacro() { }

	public ExportUsingWebMacro(String[] argv) { setParameters(argv); }

	public ExportUsingWebMacro(CommandLineParameters clp) { setParameters(clp); }

	public void run() throws SQLException, IOException
	{
		// Both required values are checked before either is reported, so the user sees every
		// missing one and then the syntax help, and the extract is not run.
		if (_process.getOutputFileName().equals("") ||
		    _process.getWmTemplate().equals(""))
		{
			if (_process.getOutputFileName().equals(""))
			{
				System.err.println("OutputFile parameter is required but missing.");
			}
			if (_process.getWmTemplate().equals(""))
			{
				System.err.println("A WebMacro template must be specified");
			}
			System.err.println(displaySyntaxMessage());
		}
		else
		{
			_process.run();
		}
	}

	public void setParameters(String[] argv)
	{
		// The first call creates the parameter object; later calls update the existing one instead
		// of replacing it.
		if (_clp == null)
		{
			_clp = new CommandLineParameters(argv);
		}
		else
		{
			_clp.setParameters(argv);
		}

		_process.setParameters(_clp);
	}

	public void setParameters(CommandLineParameters clp)
	{
		_clp = clp;
		_process.setParameters(_clp);
	}

	public void setParameters(java.util.Properties p)
	{
		if (_clp == null)
		{
			_clp = new CommandLineParameters(p);
		}
		else
		{
			_clp.setParameters(p);
		}

		_process.setParameters(_clp);
	}

	/**
	 * Unlike setParameters(Properties), an existing object gets addParameters; main uses this to
	 * add ini-file values to the argv ones.
	 */
	public void addParameters(java.util.Properties p)
	{
		if (_clp == null)
		{
			_clp = new CommandLineParameters(p);
		}
		else
		{
			_clp.addParameters(p);
		}

		_process.setParameters(_clp);
	}

	/**
	 * Needs an earlier set or add call, because _clp starts as null.
	 */
	public String getParameter(String key)
	{
		return _clp.getParameter(key);
	}

	public void setOutputEncoding(String encoding)
	{
		_process.setOutputEncoding(encoding);
	}

	public void setBCDEvaluationExceptionHandler()
	{
		_process.setBCDEvaluationExceptionHandler();
	}

	public static String displaySyntaxMessage()
	{
		StringBuffer sb = new StringBuffer();

		sb.append("\n-----------------------------------------------\n");
		sb.append(HoldingAreaExtract.getCommandLineOptions());
		sb.append("\n-----------------------------------------------\n");

		return sb.toString();
	}

	public static void main(String argv[]) throws Exception
	{
		ExportUsingWebMacro process = null;

		process = new ExportUsingWebMacro(argv);

		String propsFile = process.getParameter("Properties");
		if (propsFile != null)
		{
			Debug.println("\n\n  properties parameter was " + propsFile + "\n\n");

			Properties p = IniFileUtil.load(propsFile);
			process.addParameters(p);
		}

		if (process != null)
		{
			process.run();
		}
	}
}

// end of file
