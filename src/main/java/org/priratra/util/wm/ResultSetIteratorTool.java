package org.priratra.util.wm;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;

import org.priratra.hdms.util.db.DbConnector;
import org.webmacro.Context;
import org.webmacro.ContextTool;
import org.webmacro.PropertyException;

/**
 * Automates loading JDBC ResultSet objects from the default
 * DbConnector.  You can use the ResultSetIterator instances
 * created with this tool exactly as if they were created directly.
 * <p/>
 * To create a ResultSetIterator within a template, call the
 * method <code>.get(sqlStatement)</code> of this tool.
 * <p/>
 * The default DbConnector must be available for the application.<br/><br/>
 * The ResultSetIterator instances created by this tool can be released
 * individually with <code>release()</code> or all at once with <code>releaseAll()</code>.
 */
public class ResultSetIteratorTool implements ContextTool
  {

  // TODO need to maintain a List of instantiated ContextTools returned by init(Context) ...
  // TODO and need to monitor application scope for ContextTool destruction ...
  private DbConnector _dbc;
  private ArrayList _rsiList = new ArrayList(5);

  private void initConnection()
    {
    try
      {
      _dbc = DbConnector.getInstance();
      }
    catch (Exception e)
      {
      throw new RuntimeException("Error retrieving default DbConnector.\n" + e, e);
      }

    if (_dbc == null)
      {
      throw new IllegalStateException("The DbConnector must be initialized before a ResultSetIteratorTool can be created!");
      }
    }

  /**
   * Returns the ResultSetIterator represented by applying the provided sql
   * statement to the preconfigured DbConnector used with this ContextTool.
   * <p/>
   * <code>sqlStatement</code> must be a valid SELECT statement.
   *
   * @param sqlStatement
   * @throws Exception
   */
  public ResultSetIterator get(String sqlStatement) throws Exception
    {
    synchronized (this)
      {
      if (_dbc == null)
        {
        initConnection();
        }
      }

    Statement stmt = _dbc.getConnection().createStatement();
    ResultSet rs = stmt.executeQuery(sqlStatement);
    ResultSetIterator rsi = new ResultSetIterator(rs);  // throws exception if database access or creation error occurs
    _rsiList.add(rsi);
    return rsi;
    }

  public void release(ResultSetIterator rsi)
    {
    _rsiList.remove(rsi);
    rsi.close();
    }

  public void releaseAll()
    {
    for (Iterator iter = _rsiList.iterator(); iter.hasNext();)
      {
      ((ResultSetIterator) iter.next()).close();
      }
    _rsiList.clear();
    }

  public static void main(String[] args) throws Exception
    {
    DbConnector.getInstance("b4dxcentral");
    System.setProperty("org.webmacro.ContextTools.ResultSet", "org.priratra.util.wm.ResultSetIteratorTool");
    WMApp app = WMApp.getInstance();
    String template = "#set $egts=$ResultSet.get('SELECT * FROM element_global_dvw egt WHERE ROWNUM<11 AND EXISTS " +
        "(SELECT 1 FROM element_national ent WHERE ent.element_global_id=egt.element_global_id)')";
    template += "\n#foreach $egt in $egts indexing $i {";
    template += "\nEGT $i: $egt.ELEMENT_GLOBAL_ID, $egt.GNAME";
    template += "\n\n#set $ents=$ResultSet.get('SELECT * FROM element_national_dvw WHERE element_global_id=$egt.ELEMENT_GLOBAL_ID')";
    template += "\n#foreach $ent in $ents indexing $j {";
    template += "\n   ENT $j: $ent.ELEMENT_NATIONAL_ID, $ent.NNAME";
    template += "\n}";
    template += "\n$ResultSet.release($ents)";
    template += "\n}\nDone.\n";

    System.out.println("Template:\n\n" + template + "\n\nResult:\n");
    app.writeStringTemplate(System.out, template);
    }

  /**
   * Releases all ResultSetIterator instances created by the tool that init returned.
   *
   * @param destroyMe
   */
  public void destroy(Object destroyMe)
    {
    ((ResultSetIteratorTool) destroyMe).releaseAll();
    }

  /**
   * Returns a new <code>ResultSetIteratorTool</code> for each call.<br/><br/>
   */
  public Object init(Context ctx) throws PropertyException
    {
    return new ResultSetIteratorTool();
    }


  }
