/*
 * Names of the XML elements and attributes shared by LogicalSchemaXmlBuilder. The config file
 * supplies Entity, ExcludedTables, ExcludedTable, name, parentTable and version, and the generated
 * schema documents are written with the rest.
 */
package org.priratra.hdms.util.db;

public interface LogicalSchemaXmlConsts
{
   public static final String XML_EL_LOGICAL_SCHEMA = "LogicalSchema";
   public static final String XML_EL_ENTITY         = "Entity";
   public static final String XML_EL_CHILD_ENTITIES = "ChildEntities";
   public static final String XML_EL_FIELDS         = "Fields";
   public static final String XML_EL_FIELD          = "Field";

   /**
    * Read only from the config, where they sit inside an Entity element.
    */
   public static final String XML_EL_EXCLUDED_TABLES = "ExcludedTables";
   public static final String XML_EL_EXCLUDED_TABLE  = "ExcludedTable";

   public static final String XML_ATTRIB_NAME              = "name";
   public static final String XML_ATTRIB_IS_PRIMARY_KEY    = "isPrimaryKey";
   public static final String XML_ATTRIB_PRIMARY_KEY       = "primaryKey";
   public static final String XML_ATTRIB_OU_UID            = "ouUid";
   public static final String XML_ATTRIB_SEQ_UID           = "seqUid";
   /**
    * parentKey holds the parent table's primary key, and parentRefKey holds the child columns that
    * reference it, comma-separated when there are several.
    */
   public static final String XML_ATTRIB_PARENT_KEY        = "parentKey";
   public static final String XML_ATTRIB_PARENT_REF_KEY    = "parentRefKey";
   public static final String XML_ATTRIB_REQUIRED          = "required";
   public static final String XML_ATTRIB_DOMAIN_TABLE      = "domainTable";
   public static final String XML_ATTRIB_DOMAIN_KEY        = "domainKey";
   public static final String XML_ATTRIB_REF_TABLE         = "refTable";
   public static final String XML_ATTRIB_REF_FIELD         = "refField";
   /**
    * Optional in the config; when absent the excluded table's parent defaults to the entity
    * itself.
    */
   public static final String XML_ATTRIB_PARENT_TABLE      = "parentTable";
   public static final String XML_ATTRIB_VERSION           = "version";
   public static final String XML_ATTRIB_DATE              = "date";

}
