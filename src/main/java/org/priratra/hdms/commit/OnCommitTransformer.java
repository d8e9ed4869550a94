/*
 * Applies configured value transformations to a record's fields before commit. A single instance,
 * built when the class loads, reads conf/DataTransformationsOnCommit.xml into a map from each
 * Table element's name to that table's Transform elements. transform looks up the record's table
 * and runs each Transform in document order through doTransformation. doTransformation resolves
 * the source and target fields, adjusts their accept flags and writes the value from
 * getTransformValue. That value is the expression text itself, the expression wrapped around the
 * source field's SQL for DBFUNCTION, or the string a FieldTransformer class returns for JAVACLASS;
 * main is a manual harness that runs a full commit for one import detail id.
 */
package org.priratra.hdms.commit;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.JFrame;

import org.priratra.hdms.commons.FieldTransformer;
import org.priratra.hdms.util.Debug;
import org.priratra.hdms.util.db.DbSchemaCache;
import org.priratra.util.JdomUtils;
import org.priratra.util.gui.TextInputDialog;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class OnCommitTransformer { 

  // Singleton
  private static OnCommitTransformer _singleton=new OnCommitTransformer(); 

  // XML config doc
  private Document _cfg=null;

  // Table elements containing Transform children read from config
  private HashMap _tbls=new HashMap(); 

  // output xml in debug?
  private boolean _testing=false; 


  /**
   * Validate and set config metadata for source field value transformations
   * <br><b>Example config xml doc:</b><br>
   * <br><code>&lt;Tables></code>
   * <br><code>&lt;Table name="table_name">></code>
   * <br><code>&lt;Transform sourceField="my_source" field="my_target"</code><br>
   * <code>alwaysAccept="Y" type="DBFUNCTION" expression="to_upper" isLink="N"/>
   * </code><br><code>&lt;/Table></code><br><code>&lt;/Tables></code><br>
   */
  private OnCommitTransformer() {

     // Any failure opening or walking the config is printed and rethrown as a RuntimeException, so
     // no half-loaded instance is ever handed out.
     try {

         // get config doc
         _cfg = JdomUtils.openDocument(
                  "conf/DataTransformationsOnCommit.xml");

         Element root=_cfg.getRootElement();
         Element transform;

         String table;
         List transforms;

         for(Iterator it=root.getChildren("Table").iterator();it.hasNext();) {

             transform=(Element) it.next();
             table=transform.getAttributeValue("name");

             transforms=transform.getChildren("Transform");
             // Copied into a typed array so transform can cast the map value straight to
             // Element[].
             Element[] a=new Element[transforms.size()];
             transforms.toArray(a);

             _tbls.put(table,a);
          }//next table element

     } catch (Exception _e) {
         _e.printStackTrace(System.err);
         throw new RuntimeException("Failed to create OnCommitTransformer: " + 
                                            _e, _e);
     }//catch

  }//constructor


  /**
   * Access the Singleton.
   *
   */
  public static OnCommitTransformer getInstance() {
	return(_singleton);
  }//getInstance


  /**
   * Validate and transform field values.
   *
   */
  public void transform(HaRecord r) {

    String table = r.getTableName();

	Element[] transforms = (Element[]) _tbls.get(table);

    // Tables absent from the config, or listed without Transform children, are left untouched.
    if(transforms==null || transforms.length==0) return;

    Debug.println("Transformations configured for table " + table + 
                      " to be applied to " + r.getId());

    XMLOutputter xo=new XMLOutputter();

    // Transforms run in config order; an exception from doTransformation is not caught here, so it
    // stops the remaining transforms for this record and reaches the caller.
    for(int i=0;i<transforms.length;i++) {

        try {
            Debug.println();
        } catch (Exception _e) { _e.printStackTrace(); }

        doTransformation(r,transforms[i]);
    }

  }//transform


  /**
   * @param record
   * @param transform element containing transformation config metadata
   *
   * <br><b>Example config xml doc:</b><br>
   * <br><code>&lt;Tables></code>
   * <br><code>&lt;Table name="table_name">></code>
   * <br><code>&lt;Transform sourceField="my_source" field="my_target"</code><br>
   * <code>alwaysAccept="Y" type="DBFUNCTION" expression="to_upper" isLink="N"/>
   * </code><br><code>&lt;/Table></code><br><code>&lt;/Tables></code><br>
   */
  private void doTransformation(HaRecord record, Element transform) {

	  String sourceFieldName = transform.getAttributeValue("sourceField");

	  // The error message includes the offending Transform element serialised as XML.
	  if(sourceFieldName==null) {
        XMLOutputter xo=new XMLOutputter();
	    throw new RuntimeException("OnCommitTransformer.doTransformation " +
           "error: sourceField  (case-sensitive) attribute is missing or blank. " +
                                                    xo.outputString(transform));
      }

      HaField sourceField = (HaField) record.getField(sourceFieldName);
	  String targetFieldName = transform.getAttributeValue("field");
	  HaField targetField = null;
	  // Without a field attribute the transform rewrites the source field in place, so the target
	  // name and field object are the source's.
	  if(targetFieldName==null) {
		  targetFieldName = sourceFieldName;
		  targetField = sourceField;
	  } else {
          targetField = (HaField) record.getField(
                                                     targetFieldName);
	  }
	  String alwaysAccept = transform.getAttributeValue("alwaysAccept");

      // Only the exact value "Y" enables alwaysAccept; "y" or "yes" count as no.
      boolean doAlwaysAccept = "Y".equals(alwaysAccept);
      // A missing source field is tolerated only with alwaysAccept: a computed field named after
      // the target is added, with getTransformValue called on a null source, and nothing else
      // runs.
      if(sourceField==null && doAlwaysAccept) {
		  Debug.println("Field: " + sourceFieldName + " not found.");
		  record.addComputedField(targetFieldName,
					getTransformValue(record, sourceField, transform));
		  Debug.println("Field: " + sourceFieldName +
							" added (alwaysAccept='Y').");
		  return;
      }

	  // Without alwaysAccept, a missing or rejected source passes rejection to an accepted target
	  // and stops; e.g. sourceField="a" field="b" with a rejected and b accepted leaves b rejected
	  // with its old value.
	  if(sourceField==null || sourceField.isReject()) {
		  if(!doAlwaysAccept) {
			  if(targetField != null && !targetField.isReject())
				  targetField.setAccept(false);
			  return;
		  }
		  // sourceField is non-null here because the null case with alwaysAccept already returned;
		  // a rejected source is re-accepted before its value is used.
		  sourceField.setAccept(true);
	  }

	  // A target not present on the record is added as a computed field rather than replaced.
	  if(targetField==null) {
		  Debug.println("Field: " + targetFieldName + " not found.");
		  record.addComputedField(targetFieldName,
					getTransformValue(record, sourceField, transform));
		  Debug.println("Field: " + targetFieldName +
							" added (alwaysAccept='Y').");
	  } else {

		  // A rejected target is re-accepted before it receives the new value.
		  if(targetField.isReject())
			  targetField.setAccept(true);

		  // isLink must be exactly "Y" for the second replaceValue argument to be true.
		  targetField.replaceValue(getTransformValue(record,sourceField,transform),
										"Y".equals(transform.getAttributeValue("isLink")));

		  targetField.setComputed(true);
	  }

  }//doTransormation


  /**
   * @param record
   * @param transform element containing transformation config metadata
   *
   */
  private void doTransform(HaRecord record, Element transform) {

    String sourceFieldName = transform.getAttributeValue("sourceField");
    String targetFieldName = transform.getAttributeValue("field");

	HaField sourceField    = (HaField) record.getField(sourceFieldName);
	HaField targetField = null;

	if(targetFieldName==null) {
	  targetFieldName = sourceFieldName;
	  targetField = sourceField;
	} else {
      targetField = (HaField) record.getField(
														 targetFieldName);
    }

    if(targetField==null) {

        Debug.println("Field: " + targetFieldName + " not found.");
        String alwaysAccept = transform.getAttributeValue("alwaysAccept");

        if("Y".equals(alwaysAccept)) {

            record.addComputedField(targetFieldName,
                        getTransformValue(record, sourceField, transform));

            Debug.println("Field: " + targetFieldName +
                            " added (alwaysAccept='Y').");
        }

	} else {

		if(sourceField.isReject()) {
			String alwaysAccept = transform.getAttributeValue("alwaysAccept");
			if(!"Y".equals(alwaysAccept)) {
				if(!targetField.isReject()) targetField.setAccept(false);
				return;
			} else sourceField.setAccept(true);
		}

		if(targetField.isReject())
			targetField.setAccept(true);

		targetField.replaceValue(getTransformValue(record,sourceField,transform),
									"Y".equals(transform.getAttributeValue("isLink")));

		targetField.setComputed(true);
	}

  }//doTransform


  /**
   * @param record parent record of source field
   * @param sourceField to transform
   * @param transform element containing transformation config metadata
   *
   */
  private String getTransformValue(HaRecord record, HaField sourceField,  
                                                 Element transform) {

    // Any type other than DBFUNCTION or JAVACLASS, including none, returns expression unchanged as
    // literal text.
    String dbFunction = transform.getAttributeValue("type");
    String expr = transform.getAttributeValue("expression");
    String expr_operand = transform.getAttributeValue("arg");

    // expression is required for every type; the message names the record and the source field.
    if(expr==null)
       throw new RuntimeException("No expression attribute specifed in " +
         "Transform tag for " + record.getName() + "." +
           transform.getAttributeValue("sourceField"));

    if("DBFUNCTION".equals(dbFunction)) {

        // Only an arg of the literal "{sourceField}" wraps the source SQL, otherwise the bare
        // expression is returned; e.g. expression="to_upper" with getFieldSql()[1] equal to "name"
        // gives "to_upper(name)".
        if("{sourceField}".equals(expr_operand)) {
            String fieldSql = null;
            try {
                fieldSql =sourceField.getFieldSql()[1];
            } catch (Exception _e) {
                // If getFieldSql fails, including on a null source field, fieldSql stays null and
                // string concatenation yields e.g. "to_upper(null)".
                System.err.println(
                 "WARNING: exception occurred while attempting to invoke " +
                  "getFieldSql() on the field " + transform.getAttributeValue("sourceField") + 
                              ".  NULL will be used.");
                _e.printStackTrace(System.err);
            }

            expr += "(" + fieldSql + ")";
        }

    } else if("JAVACLASS".equals(dbFunction)) {

        String javaClassName = expr;
        FieldTransformer javaClassInst=null;
        try {
          // The class is loaded and instantiated through its no-argument constructor on every
          // call; any failure, including one thrown inside its transform, becomes a
          // RuntimeException.
          javaClassInst = (FieldTransformer) Class.forName(javaClassName).newInstance();
          expr = javaClassInst.transform(sourceField);
        } catch(Exception _e) {
           throw new RuntimeException(
               "Unable to load transformer class: " + javaClassName + 
                 ".  The system reported: " + _e, _e);
        }
    }


    return expr;
  }//getTransformValue


  /**
   * For testing only: commits the import detail id entered by the user.
   */
  public static void main(String[] args) throws Exception {

      getInstance()._testing=true;

      JFrame frame = new JFrame("OnCommitTransformer Test");

      CommitProgress p = new CommitProgress(frame);

	  // Opens the shared database connection before the commit starts.
	  DbSchemaCache.getInstance().getConnection();

      TextInputDialog tid = new TextInputDialog(frame,"Test OnCommitTransformer");
      String s = tid.promptUser("Enter an import detail id to test: ");
      // Non-numeric input throws NumberFormatException and ends the test.
      long impId = Long.parseLong(s);

	  Committer c = new Committer(p);
	  try {
          c.commit(impId);
      } catch (Exception _e) { _e.printStackTrace(); }

      Debug.println("Done.");

      // Exits explicitly so the JVM ends even though a Swing frame was created.
      System.exit(0);

  }//main

}//OnCommitTransformer
