/*
 * Builds JDOM "Entity" elements that describe a table's columns, using table metadata from
 * DbSchemaCache. A single lazily created instance reads required-field rules once from
 * conf/LogicalSchemaConfig.xml. getFieldsEntity turns each column into a Field element that
 * carries primary-key, required and reference attributes, and it can drop the fields that are not
 * required. The static getCustViewEntity skips the config and lists only column names, for a table
 * and for each of its child tables.
 */
package org.priratra.hdms.util.db;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.priratra.hdms.util.Debug;
import org.priratra.util.JdomUtils;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Helper class used to store TableInfo metadata.
 * Implemented using a Singleton.
 */
public class TableElementInfo implements LogicalSchemaXmlConsts {

   private static final boolean DEBUG = false;

   /**
    * Schema cache that supplies the TableInfo for the requested table and for every table a
    * foreign key points to.
    */
   private DbSchemaCache _dbsc;

   private HashSet _requiredFields;
   /**
    * Maps a table name to the HashSet of field names that are required only in that table.
    */
   private HashMap _requiredTableFields;

   /**
    * Shared instance, built on the first getInstance call and reused afterwards.
    */
   private static TableElementInfo tableElementInfo = null;

   private TableElementInfo() throws IOException, JDOMException {
      
      _requiredFields = new HashSet(3);
      _requiredTableFields = new HashMap(5);
      _dbsc = DbSchemaCache.getInstance();

      Document doc = JdomUtils.openDocument("conf/LogicalSchemaConfig.xml");
      Element rootElement = doc.getRootElement();

      Element requiredFields = rootElement.getChild("RequiredFields");

      List requiredFieldList = requiredFields.getChildren("RequiredField");
      for (Iterator iter=requiredFieldList.iterator(); iter.hasNext(); ) {
         Element element = (Element)iter.next();
         String tableName = element.getAttributeValue("table");
         // A RequiredField with no table attribute is required in every table. For example,
         // name="X" with no table goes into _requiredFields, while name="X" table="T" goes into
         // the set stored under key "T", which is created on first use.
         if (tableName==null) {
            _requiredFields.add(element.getAttributeValue("name"));
         } else {
            HashSet requiredTableFields = (HashSet) _requiredTableFields.get(tableName);
            if (requiredTableFields==null) {
               requiredTableFields = new HashSet(3);
               _requiredTableFields.put(tableName, requiredTableFields);
            }
            requiredTableFields.add(element.getAttributeValue("name"));
         }
         Debug.println("tableName is " + tableName + 
                       " required field is " + element.getAttributeValue("name"));
      }
   }
      
   
			
	public static TableElementInfo getInstance() throws IOException, JDOMException {
		if (tableElementInfo == null) {
			tableElementInfo = new TableElementInfo();
      }

		return tableElementInfo;
	}

   /**
    * Checks the global set first and then the table's own set. Both lookups are exact,
    * case-sensitive string matches.
    */
   private boolean isBusinessRequired(String fieldName, String tableName) {
      if (_requiredFields.contains(fieldName)) {
         return true;
      } else {
         HashSet requiredTableFields = (HashSet) _requiredTableFields.get(tableName);
         if (requiredTableFields!=null) {
            if (requiredTableFields.contains(fieldName)) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Assumes addFields has already built the Fields child. Any Field without a required attribute
    * is removed in place, and the same entity is returned.
    */
   private Element removeUnrequired(Element entity) {
      Element fields = entity.getChild("Fields");
      List fieldsList = fields.getChildren();
      for (Iterator iter=fieldsList.iterator(); iter.hasNext(); ) {
         Element field = (Element) iter.next();
         if (field.getAttributeValue("required")==null) {
            // remove through the iterator so the live child list stays consistent
            iter.remove();
         }
      }
      return entity;
   }

   /**
    * With dataExchangePage true, the result keeps only required fields. Otherwise every column of
    * the table appears.
    */
   public Element getFieldsEntity(String entityName, boolean dataExchangePage) {
      TableInfo tableInfo = _dbsc.getTableInfo(entityName);

      Element entity = new Element("Entity");
      entity.setAttribute("name", entityName);
      String pk = tableInfo.getPrimaryKeyColumnName();
      entity.setAttribute("primaryKey", pk);
      String ouName = tableInfo.getOuUidColumnName();
      String seqName = tableInfo.getSeqUidColumnName();
      // The ouUid and seqUid attributes are written only when both column names were found.
      if (ouName!=null && seqName!=null) {  // Some tables (such as domain tables) don't have ouUid's and seqUid's.
         entity.setAttribute("ouUid", ouName);
         entity.setAttribute("seqUid", seqName);
      }
      addFields(tableInfo, entity);
      return (dataExchangePage) ? removeUnrequired(entity) : entity;
   }

   private void addFields(TableInfo tableInfo, Element parentElement) {
      Element fields = new Element("Fields");
      parentElement.addContent(fields);

      ColInfo[] colArray = tableInfo.getColumns();
		for (int i = 0; i < colArray.length; i++) {
         Element field = new Element("Field");

			ColInfo info = colArray[i];
         field.setAttribute("name", info.getName());
         fields.addContent(field);
         // Compared with equals, so a column counts as the primary key only if its name matches
         // exactly, case included.
         String primaryKey = tableInfo.getPrimaryKeyColumnName();
         if (primaryKey.equals(info.getName())) {
            field.setAttribute("isPrimaryKey", "Y");   
         }   
         
         // A field is marked required when the config lists it, or when the column is NOT NULL and
         // has no default. For example, a NOT NULL column with default '0' is not required unless
         // the config names it.
         if (isBusinessRequired(info.getName(), tableInfo.getName())) {
            field.setAttribute("required", "Y");
         } else  if (!info.isNullable() &&  info.getDefaultValue()==null) {
            field.setAttribute("required", "Y");
         }

         ForeignKeyInfo foreignKeyInfo = info.getForeignKeyInfo();
         if (foreignKeyInfo != null) {
            TableInfo refTableInfo = _dbsc.getTableInfo(foreignKeyInfo.getRefTabName());
            // A reference to a domain table gets domainTable and domainKey. Any other reference
            // gets refTable and refField, plus the referenced table's uid columns when it has
            // both.
            if (refTableInfo.isDomain()) {
               field.setAttribute("domainTable", refTableInfo.getName());
               field.setAttribute("domainKey", foreignKeyInfo.getRefColName());
            } else {
               field.setAttribute("refTable", foreignKeyInfo.getRefTabName());
               field.setAttribute("refField", foreignKeyInfo.getRefColName());
               String ouRefName = refTableInfo.getOuUidColumnName();
               String seqRefName = refTableInfo.getSeqUidColumnName();
               if (ouRefName!=null && seqRefName!=null) {
                  // Some referenced tables don't have ouUid's and seqUid's
                  field.setAttribute("ouUid", ouRefName);
                  field.setAttribute("seqUid", seqRefName);
               }
            }
         }         
      }
	}

	/**
	 * Returns null when the cache has no TableInfo for the name. Otherwise it returns one Entity
	 * whose nested Entity elements are the child tables.
	 */
	public static Element getCustViewEntity(String tableName) throws Exception {
		DbSchemaCache cache = DbSchemaCache.getInstance();

		TableInfo tableInfo = cache.getTableInfo(tableName);
		if (tableInfo == null)
			return null;

		// get the child elements of the table
		Element entity = getEntityFieldNames(tableInfo, tableName);
		TableInfo[] childTableInfo = tableInfo.getChildTables();
		for (int i = 0; i < childTableInfo.length; i++) {
			String name = childTableInfo[i].getName();
			// Skips the table itself when it appears among its own children, as with a
			// self-referencing foreign key. The match ignores case.
			if (!tableName.equalsIgnoreCase(name)) {
				Element entityField = getEntityFieldNames(childTableInfo[i], name);
				entity.addContent(entityField);
			}
		}
		return entity;
	}

	/**
	 * Emits only name attributes, in the order getColumnNames returns them, with no key or
	 * required markers.
	 */
	private static Element getEntityFieldNames(TableInfo tableInfo, String entityName)
		throws Exception {
		Element entity;
		Element field;

		String[] fieldNames;

		entity = new Element("Entity");
		entity.setAttribute("name", entityName);

		fieldNames = tableInfo.getColumnNames();

		for (int i = 0; i < fieldNames.length; i++) {
			field = new Element("Field");
			field.setAttribute("name", fieldNames[i]);
			entity.addContent(field);
		}

		return entity;
	}
	

}
