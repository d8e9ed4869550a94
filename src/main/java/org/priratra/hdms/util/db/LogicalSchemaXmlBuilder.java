/*
 * Generates one logical-schema XML file per configured entity by walking database foreign-key
 * metadata from DbSchemaCache. The constructor loads conf/LogicalSchemaConfig.xml, and init fills
 * the entity-name list and the per-entity excluded child-table keys. The inner LogicalEntity class
 * shares that state, and the _xmlOutputter, with its builder. It recursively nests each table's
 * child tables under ChildEntities elements and writes the tree out. main must connect first, from
 * a service name argument or through the login dialog, before generateLogicalSchemas runs for the
 * listed or configured entities.
 */
package org.priratra.hdms.util.db;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.priratra.hdms.exchange.B4XFrame;
import org.priratra.hdms.security.LoginDialog;
import org.priratra.hdms.util.Debug;
import org.priratra.hdms.util.LogicalSchemaUtil;
import org.priratra.util.JdomUtils;
import org.priratra.util.LogUtil;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.output.XMLOutputter;

public class LogicalSchemaXmlBuilder implements LogicalSchemaXmlConsts
{
   private static Logger _log = LogUtil.getLogger("org.priratra.hdms.util.db.LogicalSchemaXmlBuilder");

   /**
    * Static frame created at class load; it is the parent of both the login dialog and the
    * fatal-error dialog.
    */
   private static JFrame _frame = new B4XFrame("Logical Schema Builder");

   /**
    * Fetched lazily by every method that needs it, so constructing the builder does not touch the
    * schema cache; main builds the builder before any connection exists.
    */
   private DbSchemaCache _dbsc;
   private Document _config = null;
   private XMLOutputter _xmlOutputter = new XMLOutputter();
   private String[] _entityNames = null;

   /**
    * Maps each configured entity name to a list of "table.parentTable" keys, or to null when the
    * entity has no ExcludedTables element.
    */
   private HashMap _excludedChildTables;

   private String _confVersion = null;

   public LogicalSchemaXmlBuilder() throws IOException, JDOMException
   {
      _xmlOutputter.setIndent(true);
      _xmlOutputter.setNewlines(true);

      // The config must load before init runs; a read or parse failure propagates out of the
      // constructor.
      _config = JdomUtils.openDocument("conf/LogicalSchemaConfig.xml");

      init();

      Debug.println("Entities: " + Arrays.asList(_entityNames));

   } // end: constructor

   public String[] getEntityNames()
   {
      return _entityNames;
   }

   /**
    * Fills _entityNames in config document order, then records the exclusions for each entity.
    * Example: an ExcludedTable named X with no parentTable under entity E yields the key "X.E".
    */
   private void init()
   {
      Element root = _config.getRootElement();

      _confVersion = root.getAttributeValue(XML_ATTRIB_VERSION);

      List entities = root.getChildren(XML_EL_ENTITY);
      _entityNames = new String[entities.size()];
      _excludedChildTables = new HashMap(entities.size()*2);

      List excls = null;
      ArrayList tblList = null;
      Element entity = null;
      Element excl = null;
      String tableName = null;

      for (int n = 0; n < entities.size(); n++)
      {
         entity = (Element)entities.get(n);
         _entityNames[n] = entity.getAttributeValue(XML_ATTRIB_NAME);

         // Cleared on every pass so an entity without ExcludedTables maps to null rather than to
         // the previous entity's list.
         tblList = null;
         excl = entity.getChild(XML_EL_EXCLUDED_TABLES);

         if (excl != null)
         {
            excls = excl.getChildren(XML_EL_EXCLUDED_TABLE);
            tblList = new ArrayList(excls.size());

            for (Iterator iter = excls.iterator(); iter.hasNext(); )
            {
               excl = (Element)iter.next();
               tableName = excl.getAttributeValue(XML_ATTRIB_NAME);

               String parentTable = excl.getAttributeValue(XML_ATTRIB_PARENT_TABLE);

               if (parentTable == null)
                  parentTable = _entityNames[n];

               // The key format must match the pathKey built in LogicalEntity.build, which is the
               // child table name, a dot, then the parent table name.
               tblList.add(tableName + "." + parentTable);
            }
         }

         _excludedChildTables.put(_entityNames[n], tblList);

      } // end: for entities
   }

   /**
    * Rescans the RequiredFields list on every call and returns on the first matching rule; the
    * config must contain a RequiredFields element or getChild yields null.
    */
   private boolean isBusinessRequired(String colName, String tableName)
   {
      boolean result = false;

      List reqFields = _config.getRootElement().getChild("RequiredFields").getChildren("RequiredField");
      Element reqField = null;
      String name = null;
      String table = null;

      for (int n = 0; n < reqFields.size(); n++)
      {
         reqField = (Element)reqFields.get(n);
         name = reqField.getAttributeValue(XML_ATTRIB_NAME);

         if (colName.equals(name))
         {
            // A required field without a table attribute applies to every table
            table = reqField.getAttributeValue("table");

            if (table == null || table.equals(tableName))
            {
               result = true;
               break; // we have a match
            }
         }

      } // end: for
      return result;
   }

   /**
    * Exact, case-sensitive linear search over the configured names.
    */
   private boolean isEntityName(String tableName)
   {
      return Arrays.asList(_entityNames).contains(tableName);
   }

   /**
    * Adds one Field element per column, in getColumns order, marking the primary key and required
    * status and describing any foreign key. A foreign key gets domain attributes, reference
    * attributes, or nothing.
    */
   private void addFields(TableInfo table, Element entityEl)
   {
      if (_dbsc == null)
         _dbsc = DbSchemaCache.getInstance();

      Element fldsEl = new Element(XML_EL_FIELDS);
      entityEl.addContent(fldsEl);

      ColInfo[] colInfos = table.getColumns();
      Element fieldEl = null;
      ColInfo colInfo = null;

      for (int c = 0; c < colInfos.length; c++)
      {
         fieldEl = new Element(XML_EL_FIELD);
         colInfo = colInfos[c];

         // Set common attribs data
         fieldEl.setAttribute(XML_ATTRIB_NAME, colInfo.getName());
         fldsEl.addContent(fieldEl);

         if (table.getPrimaryKeyColumnName().equals(colInfo.getName()))
            fieldEl.setAttribute(XML_ATTRIB_IS_PRIMARY_KEY, "Y");

         // A config rule takes precedence; only when none matches does database nullability
         // decide, so a nullable column can still be marked required by config.
         if (isBusinessRequired(colInfo.getName(), table.getName()))
            fieldEl.setAttribute("required", "Y");
         else
         // If no business rules hit, the field is required when it is
         // not nullable and has no default value
         if (!colInfo.isNullable() && colInfo.getDefaultValue() == null)
            fieldEl.setAttribute("required", "Y");

         ForeignKeyInfo fkey = colInfo.getForeignKeyInfo();
         if (fkey != null)
         {
            TableInfo refTi = _dbsc.getTableInfo(fkey.getRefTabName());

            // The Field element was already added, so continue only leaves the reference
            // attributes off columns that point at this table.
            if (refTi.getName().equals("D_MAP_QC_STATUS"))
               continue;

            if (refTi.isDomain())
            {
               // Add domain table name and key to fieldEl
               if (refTi.getPrimaryKeyColumnName().equals(fkey.getRefColName()))
               {
                  fieldEl.setAttribute(XML_ATTRIB_DOMAIN_TABLE, refTi.getName());
                  fieldEl.setAttribute(XML_ATTRIB_DOMAIN_KEY, fkey.getRefColName());
               }
            }
            else
            {
               fieldEl.setAttribute(XML_ATTRIB_REF_TABLE, fkey.getRefTabName());
               fieldEl.setAttribute(XML_ATTRIB_REF_FIELD, fkey.getRefColName());

               String ouUid  = refTi.getOuUidColumnName();
               String seqUid = refTi.getSeqUidColumnName();

               // Both column names must exist for either attribute to be written.
               if (ouUid != null && seqUid != null)
               {
                  fieldEl.setAttribute(XML_ATTRIB_OU_UID,  ouUid);
                  fieldEl.setAttribute(XML_ATTRIB_SEQ_UID, seqUid);
               }
            }
         }

      } // end: for columns
   }

   /**
    * Utility method to block circular dependency by
    * walking up the tree and checking entityEl for parents
    * with the same table name.
    */
   private static boolean circularCheck(TableInfo table, Element entityEl)
   {
      String tableName = table.getName();
      Element parentEl = entityEl.getParent();

      while (parentEl != null)
      {
         if (XML_EL_ENTITY.equals(parentEl.getName()))
         {
            if (tableName.equals(parentEl.getAttributeValue(XML_ATTRIB_NAME)))
            {
               StringBuffer buf = new StringBuffer("WARNING: circular reference detected:").append(tableName);
               Element el = entityEl;

               // Builds the path from the repeated node up to the matching ancestor. Example: for
               // A > B > A the log reads "WARNING: circular reference detected:A | B | A".
               while (el.getParent() != null && el != parentEl)
               {
                  el = el.getParent();

                  if (XML_EL_ENTITY.equals(el.getName()))
                     buf.append(" | ").append(el.getAttributeValue(XML_ATTRIB_NAME));
               }

               _log.log(Level.WARNING, buf.toString());

               return true;
            }
         }

         parentEl = parentEl.getParent();
      }

      return false;
   }

   /**
    * Returns the names of ancestor Entity elements, nearest first; a root-level entity gives an
    * empty list, and the result is used only in a debug line.
    */
   private static List getTablePath(Element entityEl)
   {
      ArrayList v = new ArrayList(10);
      String tableName = entityEl.getName();
      Element parentEl = entityEl;
      Element newEl = null;

      while (parentEl.getParent() != null)
      {
         newEl = parentEl.getParent();
         parentEl = newEl;

         if (newEl != null && XML_EL_ENTITY.equals(newEl.getName()))
            v.add(newEl.getAttributeValue(XML_ATTRIB_NAME));
      }

      return v;
   }

   /**
    * Only creates the document root; nothing is read from the database until generate or build is
    * called on the result.
    */
   public LogicalEntity build(String tableName) throws Exception
   {
      LogicalEntity le = new LogicalEntity(tableName);
      return le;
   }

   /**
    * Non-static inner class, so each instance reads its builder's exclusion map, config version
    * and outputter; one instance holds the document for one entity.
    */
   public class LogicalEntity
   {
      private String _entity;
      private Document _doc;
      private List _excludeTables;

      public LogicalEntity(String entity) throws Exception
      {
         _entity = entity;
         _excludeTables = (List)_excludedChildTables.get(_entity);

         Element root = new Element(XML_EL_LOGICAL_SCHEMA);

         if (_confVersion != null)
         {
            root.setAttribute(XML_ATTRIB_VERSION, _confVersion);
         }

         // The current time is stamped on the root, so output differs from run to run even for an
         // unchanged schema.
         root.setAttribute(XML_ATTRIB_DATE, (new Date()).toString());

         _doc = new Document(root);
      }

      /**
       * build must fill _doc before output writes it; calling generate again appends a second root
       * entity to the same document.
       */
      public void generate() throws IOException
      {
         String outfile = LogicalSchemaUtil.getFileName(_entity);
         build(_entity);
         output(outfile);
      }

      public void build(String entityName) throws IOException
      {
         if (_dbsc == null)
            _dbsc = DbSchemaCache.getInstance();

         TableInfo ti = _dbsc.getTableInfo(entityName);
         build(ti, _doc.getRootElement());
      }

      /**
       * Recursively appends an Entity element for table under parentEl. For non-root calls
       * parentEl is a ChildEntities element, and its parent is the parent Entity. Such a table is
       * skipped when it has the parent's name, is itself a configured entity, or its
       * "table.parent" key is excluded.
       */
      public void build(TableInfo table, Element parentEl) throws IOException
      {
         if (_dbsc == null)
            _dbsc = DbSchemaCache.getInstance();

         // Next, build this one...

         boolean isRoot = (parentEl == _doc.getRootElement());
         String tableName = table.getName();
         String parentName = null;

         if (!isRoot)
         {
            if (tableName.equals(parentEl.getParent().getAttributeValue(XML_ATTRIB_NAME)))
               // in this case, skip building another node for a table of the same name
               return;

            // The root is never checked, so the entity itself is built, while other configured
            // entities met as children are left out of this tree.
            if (isEntityName(tableName))
               // block processing of other LogicalEntities
               return;

            parentName = parentEl.getParent().getAttributeValue(XML_ATTRIB_NAME);

            String pathKey = tableName + "." + parentName;
            if (isExcluded(pathKey))
            {
               return;
            }
         }

         Element entityEl = new Element(XML_EL_ENTITY);
         entityEl.setAttribute(XML_ATTRIB_NAME, table.getName());
         entityEl.setAttribute(XML_ATTRIB_PRIMARY_KEY, table.getPrimaryKeyColumnName());

         String ouUid = table.getOuUidColumnName();
         String seqUid = table.getSeqUidColumnName();

         if (ouUid != null && seqUid != null)
         {
            entityEl.setAttribute(XML_ATTRIB_OU_UID, ouUid);
            entityEl.setAttribute(XML_ATTRIB_SEQ_UID, seqUid);
         }

         if (!isRoot)
         {
            // parentKey holds the parent table's primary-key column, looked up by the parent name
            // taken from the enclosing Entity.
            entityEl.setAttribute(XML_ATTRIB_PARENT_KEY,
               _dbsc.getTableInfo(parentName).getPrimaryKeyColumnName());

            // Select the field in the child table that refs the parent
            String field = null;

            // Get all non-domain foreign keys regardless of whether
            // the ref table is a logical entity
            ForeignKeyInfo[] fkeys = table.getNonDomainForeignKeys();

            // Now search the foreign keys for matches on refTable
            for(int n = 0; n < fkeys.length; n++)
            {
               if (! parentName.equals(fkeys[n].getRefTabName()))
                  continue;

               if (field == null)
                  field = fkeys[n].getColName(); // pluck the first field found
               else
               {
                  // In this case, we have 2 refs to the same parent table
                  field += ", " + fkeys[n].getColName();

                  // To alert, log a warning
                  _log.log(Level.WARNING,
                     "WARNING: multiple relationships to same parent table detected!\n" +
                     "Table " + table.getName() + " relates to table " + parentName +
                     " via columns " + field);
               }
            }

            if (field != null)
               entityEl.setAttribute(XML_ATTRIB_PARENT_REF_KEY, field);
         }

         // Must be attached before circularCheck, which walks getParent from entityEl; a detached
         // element would have no ancestors and the recursion would never stop on a cycle.
         parentEl.addContent(entityEl);
         Debug.println(table.getName() + " " + getTablePath(entityEl).toString());

         // Add the entity's fields and foreign keys to the entity el
         addFields(table, entityEl);

         // Check if entity's children should be added.
         // This check reports a warning if circular
         if (! circularCheck(table, entityEl))
            addChildTables(table, entityEl);
      }

      /**
       * Creates ChildEntities only when the table has child tables, but it can end up empty when
       * build skips every child.
       */
      private void addChildTables(TableInfo table, Element entityEl) throws IOException
      {
         // Now for children (if any)...
         TableInfo[] ti = table.getChildTables();

         if (ti != null && ti.length > 0)
         {
            Element childEl = new Element(XML_EL_CHILD_ENTITIES);
            entityEl.addContent(childEl);

            for (int n = 0; n < ti.length; n++)
            {
               build(ti[n], childEl);
            }
         }
      }

      /**
       * Takes a "table.parent" key despite the parameter name; false when the entity has no
       * exclusions.
       */
      private boolean isExcluded(String tableName)
      {
         return _excludeTables != null && _excludeTables.contains(tableName);
      }


      /**
       * Overwrites any existing file, and FileWriter uses the platform default encoding; the
       * writer is closed even when output fails.
       */
      public void output(String filename) throws IOException
      {
         File outFile = new File(filename);
         FileWriter fw = new FileWriter(outFile);

         try
         {
            Debug.println("XML output is going to " + outFile.getAbsolutePath());
            _xmlOutputter.output(_doc, fw);
         }
         finally
         {
            fw.close();
         }
      }

   } // end: LogicalEntity

   /**
    * For every foreign key of tableName that references a configured entity, builds the text of an
    * INSERT statement. It groups the statements by referenced table in refMap, creating each list
    * on first use.
    */
   private void getLogicalRefs(String tableName, Map refMap)
   {
      if (_dbsc == null)
         _dbsc = DbSchemaCache.getInstance();

      TableInfo ti = _dbsc.getTableInfo(tableName);
      ForeignKeyInfo[] fkInfos = ti.getForeignKeys();
      ForeignKeyInfo fkInfo = null;

      String refTable = null;
      List vFKs = null;

      for (int n = 0; n < fkInfos.length; n++)
      {
         fkInfo = fkInfos[n];
         refTable = fkInfo.getRefTabName();

         if (isEntityName(refTable))
         {
            StringBuffer buf = new StringBuffer("INSERT INTO import_entity_fks (child_table, child_column, parent_table, parent_column) VALUES (");
            buf.append("'").append(tableName).append("','").append(fkInfo.getColName()).append("','").
                append(fkInfo.getRefTabName()).append("','").append(fkInfo.getRefColName()).append("');");

            vFKs = (List)refMap.get(refTable);

            if (vFKs == null)
            {
               vFKs = new ArrayList();
               refMap.put(refTable, vFKs);
            }

            vFKs.add(buf.toString());
         }
      }
   }

   /**
    * Names are upper-cased before lookup, so mixed-case config names still reach the schema cache
    * in upper case.
    */
   private Map getLogicalRefMap(String[] entityNames)
   {
      // TreeMap keeps the listing in alphabetical order
      TreeMap logicalRefMap = new TreeMap();

      for(int n = 0; n < entityNames.length; n++)
      {
         getLogicalRefs(entityNames[n].toUpperCase(), logicalRefMap);
      }

      return logicalRefMap;
   }

   /**
    * Prints the statements grouped by referenced table, in the TreeMap's alphabetical key order.
    */
   private void generateLogicalRefInserts(String[] entityNames)
   {
      Map map = getLogicalRefMap(entityNames);

      for (Iterator iter = map.keySet().iterator(); iter.hasNext(); )
      {
         String refTable = (String)iter.next();
         List vFKs = (List)map.get(refTable);

         for (int n = 0; n < vFKs.size(); n++)
         {
            Debug.println(vFKs.get(n));
         }
      }
   }

   /**
    * The counter runs on across groups rather than restarting per table.
    */
   private void dumpLogicalRefs(String[] entityNames)
   {
      Map map = getLogicalRefMap(entityNames);
      int count = 100;

      for (Iterator iter = map.keySet().iterator(); iter.hasNext(); )
      {
         String refTable = (String)iter.next();
         List vFKs = (List)map.get(refTable);
         Debug.println(refTable);

         for (int n = 0; n < vFKs.size(); n++)
         {
            count++;
            // Counting from 100 and dropping the first digit gives zero-padded numbers
            String strCount = new String("" + count).substring(1);
            // Example: the first entry prints "01" and the 99th prints "99"; the 100th wraps to
            // "00", and from the 900th on the number has three digits.
            Debug.println(strCount + ": " + vFKs.get(n));
         }
      }
   }

   /**
    * Writes one file per entity; an exception stops the remaining entities and propagates to main.
    */
   private void generateLogicalSchemas(String[] entityNames) throws Exception
   {
      for(int n = 0; n < entityNames.length; n++)
      {
         String entityName = entityNames[n].toUpperCase();

         Debug.println("Building logical schema for " + entityName);

         LogicalEntity le = build(entityName);
         le.generate();

      } // end: for entities
   }

   /**
    * Logs the exception, then shows a modal error dialog on the event thread and exits with status
    * 1 once it is closed; main routes every exception from its try block here.
    */
   private void fatalError(final Exception ex)
   {
      _log.log(Level.SEVERE, "Error establishing connection.", ex);

      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            JOptionPane.showMessageDialog(_frame,
               "<html><b><font color='red'>ERROR: failed to establish a " +
               "connection to the server! The application will be closed.</b></font>" +
               "<br><br>The system reported:<br>" + ex.getMessage(),
               "Connection failed!", JOptionPane.ERROR_MESSAGE);

            System.exit(1);
         }
      });
   }

   /**
    * args[0] is a service name used to connect, and args[1] is a space-separated entity list.
    * Example: "svc" "a b" generates files for A and B. The builder is constructed outside the try,
    * so config errors leave main directly instead of reaching fatalError.
    */
   public static void main(String[] args) throws Exception
   {
      // Create the builder object
      LogicalSchemaXmlBuilder builder = new LogicalSchemaXmlBuilder();

      try
      {
         if (args.length > 0)
         {
            // First parameter for connect is service name
            String svcName = args[0];

            Debug.println("service name = " + svcName);

            ConnectionParameters params = new ConnectionParameters();
            params.load(svcName);
            DbConnector.getInstance(params);
         }

         // The login dialog is shown only when no connector exists, either because no service name
         // was given or because it did not yield one.
         if (DbConnector.getInstance() == null)
         {
            LoginDialog.login(_frame, "Open Logical Schema Builder");
         }

         // Checked again because the login can end without a connection.
         if (DbConnector.getInstance() == null)
            throw new Exception("ERROR: Failed to establish a database connection! Cannot continue.");

         // Once conn is obtained, generate the schemas for the entities
         // given as second param on the command line or, if not
         // present, builder.getEntityNames()
         builder.generateLogicalSchemas(
            (args.length > 1)
               ? args[1].split(" ")
               : builder.getEntityNames());

         Debug.println("Done.");
         // the login dialog made the hidden frame displayable; release it so the program ends
         _frame.dispose();
      }
      catch (Exception ex)
      {
         builder.fatalError(ex);
      }
   }
}
