/*
 * Loads the logical schema description from the classpath folder /conf once per process and
 * exposes it as a tree of entity and field wrappers. On the first load each field's required flags
 * are normalized and the root is stamped with processed="Y". The document is written back when it
 * was read from a plain file, so later loads skip that step. Entities and fields are inner-class
 * wrappers over the JDOM elements: they read attributes on demand and cache their child arrays on
 * first use. Foreign-key resolution searches the whole tree again through the singleton, which
 * getInstance initializes before returning it.
 */
package org.priratra.hdms.util;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.priratra.util.JdomUtils;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Manages a logical description of the database schema.  
 * @see conf/logical_schema.xml
 */
public class XmlDbSchema {
    public static final String DBSCHEMA_XML = "logical_schema.xml";
    /**
     * Created eagerly but left unparsed; parsing happens in init, which getInstance calls, so
     * constructing the singleton does no I/O.
     */
    private static XmlDbSchema singleton = new XmlDbSchema();
    
    private Document    _doc;
    private Element     _root;
    /**
     * Built by getRootEntities from the root's Entity children and null until that first call, so
     * the lookups below call getRootEntities before reading it.
     */
    private DbEntity [] _roots;
    /**
     * Set only after parsing and processing succeed, so a failed init leaves it false and the next
     * getInstance repeats the whole load.
     */
    private boolean _initialized = false;
    
    private XmlDbSchema() {
    }
    
    /**
     * Fetches and initializes the singleton.
     */
    public static XmlDbSchema getInstance() {
        // init is synchronized and returns at once after the first success, so calling it on every
        // request costs only the lock.
        singleton.init();
        return singleton;
    }

    /**
     * Performs the one-time initialization.  Parses the DbSchema XML 
     * file, establishing the internal data structures for later 
     * use.
     * @throws RuntimeException in the event of an unexpected exception.
     */
    synchronized void init() {
        if (_initialized) return;
        try {
            // Resolved against the classpath root's conf folder; the URL's protocol later decides
            // whether the processed document can be saved back.
            URL url = getClass().getResource("/conf/" + DBSCHEMA_XML);
            long start = System.currentTimeMillis();
            Debug.println("DEBUG: Parsing XML document (" + url.getFile() + ") ...");
            _doc = JdomUtils.openDocument(url);
            Debug.println("DEBUG: XML Document loaded and parsed in " 
                + (System.currentTimeMillis() - start) / 1000L 
                + " seconds.");
            _root = _doc.getRootElement();
            // Runs before _initialized is set, so a failure during normalization or saving makes
            // init throw and the load is attempted again on the next call.
            checkConf(url);
            _initialized= true;
        }
        catch (Exception ex) {
            // Any failure while loading or processing surfaces as this unchecked exception, built
            // from the original exception's message text.
            throw new RuntimeException("Unable to initialize the XmlDbSchema."
                + " The system reported the following exception: "
                + ex.getMessage());
        }
    }

    /**
     * Processes the XML document describing the schema so that it may be used,
     * marks it as processed and saves it back when it is a plain file.
     */
    private void checkConf(URL url) throws Exception {
        // The processed marker makes the normalization run once per document; after it has been
        // saved to disk, later loads return here immediately.
        if (_root.getAttributeValue("processed") != null) return;
        
        // Each top-level child is treated as an entity with a Fields child; changeAttr then
        // recurses into nested entities.
        for (Iterator iter = _root.getChildren().iterator(); iter.hasNext(); ) {
            Element el = (Element) iter.next();
            changeAttr(el);
        }
        // Set before saving so the written file carries the marker; for a non-file URL such as a
        // jar entry the change stays in memory and is redone on the next process start.
        _root.setAttribute("processed", "Y");
        if ("file".equals(url.getProtocol())) {
            JdomUtils.saveDocument(new File(url.toURI()), _doc);
        }
    }

    /**
     * Prepares the 'Fields' elements in the set of entities.
     */
    static void changeAttr(Element el) {
        // Every entity element passed here is expected to have a Fields child, because
        // changeFieldsAttr reads its children directly.
        Element fields = el.getChild("Fields");
        changeFieldsAttr(fields);
        Element childEntities = el.getChild("ChildEntities");
        // Leaf entities have no ChildEntities element, which ends the recursion.
        if (childEntities == null) return; 
            
        for (Iterator iter = childEntities.getChildren().iterator(); iter.hasNext(); ) {
            Element child = (Element) iter.next();
            changeAttr(child);
        }
    }
    private static void changeFieldsAttr(Element fields) {
        Element subEl;
        String v;
        // Collapses three source flags into one required attribute. If businessRequired is
        // present, the field gets required="Y". Otherwise, if databaseRequired is present, it gets
        // required="Y" only when no defaultValue exists. For example, a field with
        // databaseRequired and a defaultValue ends with no flag at all, while one with only
        // databaseRequired becomes required.
        for (Iterator iter = fields.getChildren().iterator(); iter.hasNext(); ) {
            subEl = (Element) iter.next();
            v = subEl.getAttributeValue("businessRequired");
            if (v != null) {
                subEl.setAttribute("required", "Y");
                subEl.removeAttribute("businessRequired");
                subEl.removeAttribute("databaseRequired");
            }
            else {
                v = subEl.getAttributeValue("databaseRequired");
                if (v != null) {
                    subEl.removeAttribute("databaseRequired");
                    v = subEl.getAttributeValue("defaultValue");
                    if (v == null) {
                        subEl.setAttribute("required", "Y");
                    }
                }
            }
            // Removed in every branch, so processed fields keep no default value and required is
            // the only flag that survives.
            subEl.removeAttribute("defaultValue");
        }
    }
    /**
     * Returns the root entities.
     */
    public synchronized DbEntity [] getRootEntities() {
        // Built once under the instance lock and then reused, so every caller gets the same
        // DbEntity objects for the roots.
        if (_roots == null) {
            // Only direct Entity children of the root count as roots; nested entities are reached
            // through getChildEntities.
            List list = _root.getChildren("Entity");
            _roots = new DbEntity[list.size()];
            for (int i = 0; i < _roots.length; i++) {
                _roots[i] = new DbEntity((Element) list.get(i));
            }
        }
        return _roots;
    }

    /**
     * Returns a root entity having the specified name.
     * @param name The name of the entity (case insensitive)
     * @return A root entity or 'null' if no root entity of that
     * name is found.
     */
    public DbEntity getRootEntity(String name) { 
        // Ensures _roots is populated before the scan; the comparison ignores case, and the first
        // match in document order wins.
        getRootEntities();
        for (int i = 0; i < _roots.length; i++) {
            if (name.equalsIgnoreCase(_roots[i].getName())) {
                return _roots[i];
            }
        }
        return null;
    }

    /**
     * Returns the names of the root fields.  The names will 
     * correspond to the argument of the {@link #getRootEntity(String)} method.
     */
    public String [] getRootEntityNames() {
        // Names are returned in the same document order as getRootEntities.
        getRootEntities();
        String [] list = new String[_roots.length];
        for (int i = 0; i < list.length; i++) {
            list[i] = _roots[i].getName();
        }
        return list;
    }

    /**
     * Finds an entity anywhere within the
     * tree having the name specified.  This
     * method should be used with some 
     * discretion.  For example, it should not 
     * normalily be called within a loop as it 
     * searches the entire tree each time it 
     * gets called.
     * @param name The entity's name.
     * @return The entity matching the name, or 'null'.
     */
    public DbEntity findEntity(String name) {
        DbEntity result = null;
        // Roots are tried in order, and each root's subtree is searched depth first, so the first
        // matching entity in document order is returned.
        getRootEntities();
        for (int i = 0; i < _roots.length; i++) {
            result = _roots[i].findEntity(name);
            if (result != null) return result;
        }        
        return null;
    }

    /**
     * Prints a summary of the parsed schema through Test, looks up two sample entity names and
     * lists the foreign keys of the second one, so both names must exist in the schema.
     */
    void test() {
        DbEntity [] entities = getRootEntities();
        Test.println("Number of root entities: " + entities.length);
        for (int i = 0; i < entities.length; i++) {
            Test.println((i+1) + ": " + entities[i].getName());
        }
    
        String [] names = getRootEntityNames();
        Test.println("Root entity names: " + Arrays.asList(names));

        Test.println("Root DbEntities:");
        for (int i = 0; i < names.length; i++) {
            DbEntity entity = getRootEntity(names[i]);
            Test.println(entity);
            DbField [] fields = entity.getFields();
            for (int j = 0; j < fields.length; j++) {
                Test.println(fields[j]);
            }
        }

        DbEntity entity = XmlDbSchema.getInstance().findEntity("ELEMENT_REFERENCE");
        Test.println("Found - " + entity);

        entity = XmlDbSchema.getInstance().findEntity("ELEMENT_SUBNATIONAL");
        Test.println("Found - " + entity);

        DbField [] foreignKeys = entity.getForeignKeys();
        for (int i = 0; i < foreignKeys.length; i++) {
            Test.println("Foreign key " + (i+1) + " = " + foreignKeys[i]
                + ", ref table = " + foreignKeys[i].getRefTable());
        }
    }

    /**
     * Command-line entry that loads the schema and runs the diagnostic dump.
     */
    public static void main(String [] args) throws Exception {
        XmlDbSchema schema = XmlDbSchema.getInstance();
        schema.test();
    }
    
    /**
     * Base wrapper around a schema XML element.
     */
    public abstract class ElementWrapper {
        /**
         * The wrapped schema element; attribute reads go straight to it, so they reflect the
         * document's current state.
         */
        protected Element _el;
        
        public ElementWrapper(Element el) {
            _el = el;
        }
        
        public String getName() {
            // Entities and fields are identified by their name attribute, which is null when the
            // attribute is absent.
            return attrib("name");
        }
        
        /**
         * Fetches string attributes.
         */
        public String attrib(String name) {
            return _el.getAttributeValue(name);
        }
    }
    
    /**
     * A database field.
     */
    public class DbField extends ElementWrapper {
        /**
         * Owning entity, passed in by DbEntity.getFields when it creates the field.
         */
        private DbEntity _dbEntity;
        
        public DbField(DbEntity dbEntity, Element el) {
            super(el);
            _dbEntity = dbEntity;
        }
        
        public String toString() {
            return "Field: " + super.getName();
        }
        
        public DbEntity getEntity() {
            return _dbEntity;
        }
        public boolean isPrimaryKey() {
            // Flag attributes count as true only when their value is Y in either case; a missing
            // attribute or any other value reads as false.
            return "Y".equalsIgnoreCase(attrib("isPrimaryKey"));
        }
        public boolean isRequired() {
            return "Y".equalsIgnoreCase(attrib("required"));
        }
        public String getRefTableName() {
            return attrib("refTable");
        }
        public String getRefFieldName() {
            return attrib("refField");
        }
        public boolean isSeqUid() {
            return "Y".equalsIgnoreCase(attrib("seqUid"));
        }
        public boolean isOuUid() {
            return "Y".equalsIgnoreCase(attrib("ouUid"));
        }
        public String getDomainTableName() {
            return attrib("domainTable");
        }
        public String getDomainKeyName() {
            return attrib("domainKey");
        }
        public boolean isForeignKey() {
            // A field is a foreign key exactly when it names a refTable; refField plays no part in
            // this test.
            return attrib("refTable") != null;
        }
        public boolean hasDomain() {
            return attrib("domainTable") != null;
        }

        public DbEntity getRefTable() { 
            if (isForeignKey()) {
                // Searches the whole singleton tree for the referenced name, so the target can be
                // a root or a nested entity; returns null when no entity has that name.
                return getInstance().findEntity(getRefTableName());
            }
            else {
                return null;
            }
        }
    }
    
    /**
     * An individual database entity.
     */
    public class DbEntity extends ElementWrapper {
        /**
         * Both arrays are built from the element's children and cached on first use; each stays
         * null when the element lacks the matching container.
         */
        private DbField [] _fields = null;
        private DbEntity [] _childEntities = null;
        
        public DbEntity(Element el) {
            super(el);
        }
        
        public Element getEntityElement() {
        	// Works on a deep copy, so removing ChildEntities leaves the shared schema tree
        	// untouched.
        	Element newEl = (Element) _el.clone();
        	newEl.removeChild("ChildEntities");
        	return newEl;
        }
        
        
        /**
         * Trims the copy's Fields to those carrying a required attribute, which after
         * normalization are the ones checkConf marked required.
         */
        public Element getRequiredFieldsEntity() {
        	Element entity = getEntityElement();
        	Element fields = entity.getChild("Fields");
        	Element child;
        	for (Iterator iter = fields.getChildren().iterator(); iter.hasNext(); ) {
        		child = (Element) iter.next();
        		// Tests only whether the attribute is present, not its value; iter.remove edits
        		// the copy's field list in place.
        		if(child.getAttributeValue("required") == null) {
        			iter.remove();
        		}
        	}
        	return entity;
        }
        
        
        public String toString() {
            return "Entity: " + super.getName();
        }

        public synchronized DbField [] getFields() {
            // Cached after the first call; an entity without a Fields child gets null rather than
            // an empty array.
            if (_fields == null) {
                Element fields = _el.getChild("Fields");
                if (fields != null) {
                    List list = fields.getChildren("Field");
                    _fields = new DbField[list.size()];
                    for (int i = 0; i < _fields.length; i++) {
                        _fields[i] = new DbField(this, (Element) list.get(i));
                    }
                }
            }
            
            return _fields;
        }

        /**
         * Filters the entity's fields in declaration order, keeping those that name a refTable.
         */
        public DbField [] getForeignKeys() {
            DbField [] fields = getFields();
            
            ArrayList list = new ArrayList(20);
            
            for (int i = 0; i < _fields.length; i++) {
                if (_fields[i].isForeignKey()) {
                    list.add(_fields[i]);
                }
            }
            
            return (DbField []) list.toArray(new DbField[list.size()]);
        }
        
        public DbField getField(String name) {
            DbField [] fields = getFields();
            for (int i = 0; i < fields.length; i++) {
                // Matches case-insensitively and returns the first field with that name.
                if (fields[i].getName().equalsIgnoreCase(name)) {
                    return fields[i];
                }
            }
            return null;
        }

        public synchronized DbEntity [] getChildEntities() {
            // Leaf entities get null instead of an empty array, which is why the child lookups
            // check for null.
            if (_childEntities == null) {
                Element childEntities = _el.getChild("ChildEntities");
                if (childEntities != null) {
                    List list = childEntities.getChildren("Entity");
                    _childEntities = new DbEntity[list.size()];
                    for (int i = 0; i < _childEntities.length; i++) {
                        _childEntities[i] = new DbEntity((Element) list.get(i));
                    }
                }
            }
            
            return _childEntities;
        }

        public DbEntity getChildEntity(String name) {
            DbEntity [] children = getChildEntities();
            for (int i = 0; children != null && i < children.length; i++) {
                if (_childEntities[i].getName().equalsIgnoreCase(name)) {
                    return _childEntities[i];
                }
            }        
            return null;
        }

        public DbEntity findEntity(String name) {
            // Depth-first search: this entity is checked first, then each child subtree in order,
            // and the first match is returned.
            if (attrib("name").equalsIgnoreCase(name)) {
                return this;
            }
            else {
                DbEntity [] children = getChildEntities();
                DbEntity result = null;
                for (int i = 0; children != null && i < children.length; i++) {
                    result = _childEntities[i].findEntity(name);
                    if (result != null) return result;
                }        
                return null;
            }
        }
    
        public boolean hasUid() {
            // An entity defines the uid when it carries a seqUid attribute naming the sequence
            // field.
            return attrib("seqUid") != null;
        }
        
        public DbEntity getParentEntity() {
            // Climbs two levels because entities nest as Entity, then ChildEntities, then Entity.
            // Each call creates a new wrapper, so its cached fields and children are not shared
            // with existing wrapper objects.
            Element parent = _el.getParent();
            if (parent != null) {
                parent = parent.getParent();
                if (parent != null) {
                    return new DbEntity(parent);
                }
            }
            return null;
        }
       
        public DbEntity getSuperType() {
            DbEntity result = this;
        
            // Climbs toward the root until it finds an entity carrying seqUid, or returns null
            // when neither this entity nor any ancestor has one. For example, a child two levels
            // below a root that has seqUid gets back a new wrapper of that root.
            while ((result != null) && ! result.hasUid()) {
                result = result.getParentEntity();
            }
            
            return result;
        }
    
        public DbEntity getRootEntity() {
            DbEntity result = this;
            DbEntity prior = this;
            
            // Keeps climbing until getParentEntity yields null; prior then holds the topmost
            // entity, which is this entity itself when it has no parent entity.
            while ((result = prior.getParentEntity()) != null) {
                prior = result;
            }
            return prior;
        }
        
        public DbField getPrimaryKey() {
            // The primaryKey attribute names the field; the result is null when no field of that
            // name is listed.
            return getField(attrib("primaryKey"));
        }
        
        public String getPK_Name() {
            return attrib("primaryKey");
        }
        
        public String getParentKey() {
            return attrib("parentKey");
        }
        
        /**
         * Returns the two fields comprising the universally
         * unique identifier, or null if this tree does not have
         * a uid.
         */
        public DbField [] getUid() {
            // The uid lives on the nearest entity, this one or an ancestor, that declares seqUid.
            // Its ouUid and seqUid attributes name the two fields, which are returned in that
            // order, each null if the named field is absent.
            DbEntity uidEntity = getSuperType();
            if ((uidEntity != null) 
            && uidEntity.hasUid()) {
                String ouUidFieldName = uidEntity.attrib("ouUid");
                String seqUidFieldName = uidEntity.attrib("seqUid");
                DbField [] uid = new DbField[2];
                uid[0] = uidEntity.getField(ouUidFieldName);
                uid[1] = uidEntity.getField(seqUidFieldName);
                return uid;
            }
            else {
                return null;
            }
        }
    }
}
