package org.priratra.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.priratra.hdms.util.Debug;

/**
 * CommandLineParameters provides services that allows for the easy retrieval
 * of command line arguments--when passed in the format:
 *
 *      {parm name}={parm value}
 *
 * Various support classes exist in the org.priratra.util library to ease the 
 * handling of command line arguments.
 *
 * One example is see this example code:
 *
 *	<code>
 *	public static void main({@link String}[] args) {
 *
 *	    {@link CommandLineParameters} params = new {@link CommandLineParameters}(args);
 *	    if(params.getParameter("pk") != null) {
 *		resultTableName = params.getParameter("pk");
 *	    }
 *	    if(params.getParameter("event") != null) {
 *		_event = Integer.parseInt(params.getParameter("event"));
 *	    }
 *	    if(params.getParameter("failed") != null) {
 *		_failed = Integer.parseInt(params.getParameter("failed")) == 1;
 *	    }
 *	    DbSchemaNode dbNode = TransportSchemaFactory.getTransportSchema().getRootNodeByTableName(_table);
 *	    hdms_DmsRec dr = new hdms_DmsRec(dbNode);
 *	    createResultTable(_table);
 *	    dr.setEOId("1001");
 *	    dr.setEventType(_event);
 *	    ResultTable rt = testBuilderPk(resultTableName, dr, _blob, _failed);
 *	    System.out.println(rt.toString());
 *	}
 *	</code>
 *
 * If running at the command line, the format might look like this:
 *
 *  Test event=1 failed=0 blob=0 pk=EO
 *
 */
public class CommandLineParameters {

	/**
	 * Lookup table keyed by the upper-cased name, so getParameter matches names in any case.
	 */
	private Properties _parameters = new Properties();
	private Properties _switches = new Properties();
	/**
	 * Same values as _parameters but keyed by the name as typed; getAllParameters returns this
	 * table.
	 */
	private Properties _args = new Properties();

        /**
         * Holds "key=value" for every accepted switch and parameter, in the order they were
         * accepted.
         */
        private List _parameterList = new ArrayList();

	/**
	 *  Creates a blank (empty) CommandLineParameters object
	 */
	public CommandLineParameters() {
		reset();
	}

	/**
	 *  Creates a new CommandLineParameters object from a String array of arugments
	 *
	 *  @param args The String array of arguments as passed into a 
	 *      java application's main method.  (Will only parse values
	 *      that are in the form {parm name}={parm  value}
	 */
	public CommandLineParameters(String args[]) {
		setParameters(args);
	}

	/**
	 *  Creates a new CommandLineParameters object from a Properties object
	 *
	 *  @param prop The properties object
	 */
	public CommandLineParameters(Properties prop) {
		setParameters(prop);
	}

	/**
	 *  Creates a new CommandLineParameters object from an input stream 
         *
	 *  @param inputStream The inputStream that should contain all Property data
	 */
    public CommandLineParameters(InputStream inputStream) throws IOException {

		Properties p = new Properties();
        // Properties.load reads the stream as ISO 8859-1 key=value lines. The stream is left open
        // for the caller to close.
        p.load(inputStream);
        setParameters(p);
    }

	private void reset() {
		_parameters.clear();
		_switches.clear();
		_args.clear();
		_parameterList.clear();
	}

	/**
	 *  Sets CommandLineParameters from a Properties object
	 *
	 *  @param prop The Properties object
	 */
	public void setParameters(Properties prop) {
		// The set methods clear everything first. The add methods merge, and names already present
		// keep their old values.
		reset();
		addParameters(prop);
	}
	/**
	 *  Adds parameters from a Properties object
	 *
	 *  @param prop The Properties object
	 */
	public void addParameters(Properties prop) {

		Enumeration en = prop.propertyNames();
		while (en.hasMoreElements()) {
			String key = en.nextElement().toString();
			addProperty(key,prop.getProperty(key));
		}
	}

	/**
	 *  Sets the parameters from an array of String arguments
	 *
	 *  @param args The String array of arguments as passed into a
 	 *      java application's main method.  (Will only parse values
	 *      that are in the form {parm name}={parm  value}
	 */
	public void setParameters(String args[]) {

		reset();
		addParameters(args);
	}
	/**
	 *  Adds parameters from a String array of arguments
	 *
	 *  @param args The String array of arguments as passed into a
	 *      java application's main method.  (Will only parse values
	 *      that are in the form {parm name}={parm  value}
	 */
	public void addParameters(String args[]) {

		int count = 0;
		List l = Arrays.asList(args);
		for(Iterator iter = l.iterator(); iter.hasNext();) {
			String arg = (String)iter.next();
			// Arguments starting with '-' or '/' are switches. Any other argument counts only if
			// an '=' appears after its first character, so "abc" and "=x" are dropped.
			if(arg.startsWith("-")) {
				addSwitch(arg);
			} else if(arg.startsWith("/")) {
				addSwitch(arg);
			} else if(arg.indexOf("=") > 0) {
				addProperty(arg);
			}
		}
	}

	private void addSwitch(String sw) {
		if(sw.length() > 1) {
			// The switch key is the single character after the prefix and the rest is its value.
			// "-vfoo" gives key "v" and value "foo"; "-v" gives an empty value; a lone "-" is
			// ignored.
			String key = sw.substring(1,2);
			String val = sw.substring(2);
			// The first switch with a key wins and later ones are dropped. Switch keys are
			// case-sensitive.
			if(getSwitch(key) == null) {
                                String value = new String(key+"="+val);
                                Debug.println(value);
                                _parameterList.add(value);
				_switches.setProperty(key,val);
			}
            }
	}
	private void addProperty(String s) {
		// The argument is split at the first '=', so "a=b=c" gives key "a" and value "b=c".
		// Arguments shorter than 3 characters, such as "a=", are dropped.
		if(s.length() > 2) {
			addProperty(s.substring(0,s.indexOf("=")),s.substring(s.indexOf("=")+1));
		}
	}
	private void addProperty(String key,String val) {
		// One pair of surrounding double quotes is removed: name="x y" stores x y. A single '"' is
		// kept as is.
		if(val.length() > 1 && val.charAt(0) == '"' && val.charAt(val.length()-1) == '"') {
			val = val.substring(1,val.length()-1);
		}
		// Names are compared without regard to case, so for "Pk=1 pk=2" the value 1 is kept.
		if(this.getParameter(key) == null) {
                        String value = new String(key+"="+val);
                        Debug.println(value);
                        _parameterList.add(value);
			_args.setProperty(key,val);
			_parameters.setProperty(key.toUpperCase(),val);
		}
	}

	/**
	 *  Returns a parameter value (if it exists)
	 *
	 *  @param key The name of the parameter you are searching for
	 *  @return The value of the parameter if it exists; null otherwise
	 */
	public String getParameter(String key) {
		// A null key throws NullPointerException.
		return _parameters.getProperty(key.toUpperCase());
	}

	/**
	 *  Returns switch value if it exists
	 */
	public String getSwitch(char sw) {
		return _switches.getProperty(new Character(sw).toString());
	}

	/**
	 *  Returns switch value if it exists
	 */
	public String getSwitch(String sw) {
		return _switches.getProperty(sw);
	}

        public List getAllArguments() {
            // This is the internal list itself, so changes made by the caller show up in this
            // object.
            return _parameterList;
        }

        public Iterator getAllArgumentsIterator() {
            return _parameterList.iterator();
        }

	public Properties getAllParameters() {
		// Keys keep their original case here, so lookups on this table are case-sensitive, unlike
		// getParameter.
		return _args;
	}
}
