/*
 * Loads and saves a per-table list of displayed columns as XML. A user's saved view sits in a file
 * named after the table under the hdms views directory in the user's home, and getConf falls back
 * to a classpath resource under DEFAULT_ROOT when that file can't be read. The first constructor
 * in the JVM creates the directory chain and sets the shared userHome and initialized statics.
 * saveView writes a Customized root holding a DisplayCol element with one Column child per table
 * column, carrying name and size attributes.
 */
package org.priratra.hdms.exchange;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;

import javax.swing.table.TableColumn;

import org.priratra.util.JdomUtils;
import org.priratra.util.LogUtil;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class TableHeaderCustData implements Cloneable
{

  public static final String DEFAULT_ROOT = "conf/default/browseViews/";
  public static final String CONF_ROOT = "/hdms/holdingAreaTables/views/";
  /**
   * Stays null until initStatic runs; getFileName builds every path from it.
   */
  public static String userHome = null;
  public static boolean initialized = false;
  public static final String ROOT_NAME = "Customized";
  public static final String DISPLAY_COL = "DisplayCol";
  public static final String COLUMN = "Column";

  private String _tableName = null;
  
  public TableHeaderCustData (String tableName)
  {
    _tableName = tableName;
    
    if (!initialized) {
        try {
          // initialized is set only at the end of initStatic, so if it throws, the next
          // constructor tries again.
          initStatic();
        } catch (Exception ex) {
          LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool").log(
              Level.SEVERE,
              ex.getMessage() + " error occurred " +
              "initializing user custom view configuration", ex);
        }
    }        
  }

  private static void initStatic ()  throws IOException
  {
      userHome = System.getProperty("user.home");      
      // mkdir creates a single level, so the parents are made first, in order.
      makeDir(userHome + "/hdms/");
      makeDir(userHome + "/hdms/holdingAreaTables/");
      makeDir(userHome + "/hdms/holdingAreaTables/views/");      
      initialized = true;
  }
  
  private static void makeDir (String name)  throws IOException
  {
    File file = new File(name);
    if (!file.exists()) {
      file.mkdir();
    }
  }

  private String getFileName ()
  {
    // For table "T" this gives <user.home>/hdms/holdingAreaTables/views/T, with no extension.
    return userHome+CONF_ROOT+_tableName;
  }

  public List getConf ()
  {
    Element root = null;
    try {
      Document doc = JdomUtils.openDocument(getFileName());
      if (doc != null) {
        root = doc.getRootElement();
        // A missing file, a null document or a missing DisplayCol, which throws a
        // NullPointerException here that the catch swallows, all fall through to the defaults.
        return root.getChild(DISPLAY_COL).getChildren();
      }
    } catch (Exception e) {
    }
    return returnDefault();
  }

  public List returnDefault ()
  {
    URL url = null;
    Document master = null;

    try {
      // Looked up through the class loader, so the path is relative to the classpath root and has
      // no leading slash.
      url = getClass().getClassLoader().getResource(DEFAULT_ROOT+_tableName);
      if (url == null) return null;
      
      master = JdomUtils.openDocument(url);
      if (master == null) return null;      
      
      return master.getRootElement().getChild(DISPLAY_COL).getChildren();
    } catch (Exception e) {      
      // Any failure gives null, which TableHeaderCustomizer treats as having no configuration.
      return null;
    }
  }

  public void saveView (Enumeration cols)  throws Exception
  { 
    Element root = new Element(ROOT_NAME);
    Element displayCol = new Element(DISPLAY_COL);
    root.addContent(displayCol);
 
    // Columns are written in enumeration order, which becomes the display order when the view is
    // loaded.
    while (cols.hasMoreElements()) {
        TableColumn col = (TableColumn) cols.nextElement();        
        addCol(displayCol, col);
    }

    // Replaces any earlier view for this table, and the finally block closes the stream even if
    // output fails.
    FileOutputStream out = new FileOutputStream(getFileName());
    try {
      XMLOutputter op = new XMLOutputter("  ", true);
      op.setEncoding("ISO-8859-1");
      op.setOmitDeclaration(false);

      op.output(new Document(root), out);
    } finally {
      out.close();
    }
  }

  public void addCol (Element parent, TableColumn col)
  {
    Element child = new Element(COLUMN);
    parent.addContent(child);
    child.setAttribute("name", col.getHeaderValue().toString());
    // The width is stored as text, for example 75 becomes "75", and getDispCols parses it back.
    child.setAttribute("size", col.getWidth() +"");
  }
}
