package org.priratra.hdms.reconcile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.priratra.hdms.util.Test;
import org.priratra.hdms.util.db.TableElementInfo;
import org.priratra.util.JdomUtils;
import org.priratra.util.LogUtil;
import org.jdom.Element;

/**
 * Manages data from customer view files.
 */

public class  CustViewData implements Cloneable
{
	/**
	 * A view is stored as an XML file at <user.home>/hdms/exchange/views/<entity>/<view>.
	 */
	private ArrayList _displayFields = new ArrayList(20);
	public static final String CONF_ROOT = "/hdms/exchange/views/";
	/**
	 * Shared by all instances; set by initStatic.
	 */
	public static String userHome = null;
	public static boolean initialized = false;
	private Element _entityElement = null;
	private String _fileName = null;
	private String _entityName = null;
	private String _viewName = null;
	/**
	 * Maps a child table name to the list of its DisplayFields. TreeMap keeps the names sorted
	 * when iterated.
	 */
	private TreeMap _childMap = new TreeMap();//for setcustfields,take care of data.

	/**
	 *
	 * Get a CustViewData object loaded from an existing view file.
	 *
	 * @param entityName name of the entity
	 * @param viewName name of the view
	 * @throws java.lang.Exception
	 */
	public CustViewData(String entityName, String viewName) throws Exception
	{
		_viewName = viewName;
		init(entityName, viewName);
	}

	/**
	 *
	 * Get a CustViewData object for an entity.
	 *
	 * @param entityName name of the entity
	 * @throws java.lang.Exception
	 */
	public CustViewData(String entityName) throws Exception
	{
		init(entityName);
	}

	public CustViewData()
	{

	}

	String getViewName()
	{
		return _viewName;
	}

	String getEntityName()
	{
		return _entityName;
	}

	//Used to get all viewNames when choose the exist view.
	public static String[] getViewNames(String entityName) throws IOException
	{
			initStatic();
			String entityViewRoot = userHome + CONF_ROOT + entityName;
			File entityDir = new File(entityViewRoot);
			// File.list returns null when the entity directory does not exist, so callers must
			// handle null.
			return entityDir.list();
	}

	//name: userDir base on user home..
	private static void initStatic() throws IOException
	{
		// Running the directory setup again is harmless, because makeDir only creates a directory
		// that is missing.
		if(initialized)
			return;
		userHome = System.getProperty("user.home");
		// Parents are created first because makeDir creates one level only.
		String hdmsRoot = userHome + "/hdms/";;
		makeDir(hdmsRoot);
		String exchangeRoot = hdmsRoot + "exchange/";
		makeDir(exchangeRoot);
		String viewRoot = exchangeRoot + "views/";
		makeDir(viewRoot);
	}

	private static void makeDir(String dirPath) throws IOException
	{
		File dir = new File(dirPath);
		if(!dir.exists())
			dir.mkdir();
	}

	private void init(String entityName) throws IOException
	{
		_entityName = entityName;
		initStatic();
	}

	private void init(String entityName, String viewName)
	 throws Exception
	{
		// Must run before setFileName, which reads _entityName and userHome.
		init(entityName);
		setFileName(viewName);
		Element viewElement = getRootElement(_fileName);
		_displayFields = createDisplayFields(viewElement, true);
	}

	private Element getRootElement(String filePath) throws Exception
	{
		Element rootElement = JdomUtils.openDocument(filePath).getRootElement();
		// Detached so the element can be added to another parent, which JDOM refuses for an
		// element that still has one.
		rootElement.detach();
		return rootElement;
	}

	private void setFileName(String viewName) throws IOException
	{
		// Creates the entity directory if missing, so saving to a new view name works.
		String entityViewRoot = userHome + CONF_ROOT + _entityName + File.separator ;
		makeDir(entityViewRoot);
		_fileName = (entityViewRoot + File.separator + viewName);
	}

	private ArrayList createDisplayFields(Element viewElement)
	{
		return createDisplayFields(viewElement, false);
	}

	/**
	 * An element with children is a table. Only the top level fills _childMap; nested tables are
	 * parsed with setMap false, so the map is one level deep.
	 */
	private ArrayList createDisplayFields(Element viewElement, boolean setMap)
	{
		ArrayList dFields = new ArrayList(20);
		for(Iterator iter = viewElement.getChildren().iterator();
		 iter.hasNext(); )
		{
			Element fieldElement = (Element) iter.next();
			DisplayField field = new DisplayField(fieldElement);
			if(fieldElement.hasChildren())
			{
				field.setTable();
				if(setMap)
					_childMap.put(field.getName(), createDisplayFields(fieldElement));
			}
			dFields.add(field);
		}
		return dFields;
	}

	public ArrayList getCustFields()
	{
		return _displayFields;
	}

	public DisplayField[] getDisplayFields()
	{
		return (DisplayField[])_displayFields.toArray(new DisplayField[0]);
	}

	public void setCustFields(ArrayList custFields)
	{
		_displayFields = custFields;
	}

	public ArrayList getAllFields() throws Exception
	{
		// The entity definition is loaded once and cached for later calls, including
		// getchildAllFields.
		if(_entityElement == null)
			_entityElement = getEntityRootElement();
		return createDisplayFields(_entityElement);
	}

	//read all fields of child table  from CustViewEntities.xml based on the name of entity table.
	public ArrayList getchildAllFields(String entityName)
	{
	  // Depends on _entityElement being loaded by getAllFields first. If it is null, the exception
	  // is caught and an empty list is returned.
	  try {
	    Element entity = null;
	    Iterator iter = _entityElement.getChildren("Entity").iterator();
	    while (iter.hasNext()) {
	      entity = (Element) iter.next();
				String name = entity.getAttributeValue("name");
				if(entityName.equals(name)) {
					break;
				}
				// Reset on each miss so that an unmatched name leaves entity null.
				entity = null;
	    }
			if (entity != null) {
				return createDisplayFields(entity);
			} else {
				return new ArrayList();
			}
	  } catch (Exception e) {
	    Logger _log = LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool");
	    _log.log(Level.SEVERE, e.getMessage() + " error retrieving all child fields.", e);
	    return new ArrayList();
	  }
	}

	private Element getEntityRootElement() throws Exception
	{
		TableElementInfo.getInstance();
		return TableElementInfo.getCustViewEntity(_entityName);
	}

	/*
	 * Saves view to the file for the given view name.
	 *
	 * @param viewName the view name
	 */
	public void saveView(String viewName)
		throws IOException
	{
		// Nothing is written and the file name is left unchanged when there are no display fields.
		if(_displayFields == null)
			return;
		// The file name is updated before writing so the view is saved under the new name.
		setFileName(viewName);
		_viewName = viewName;
		saveView();
	}

	/*
	 * Saves view to it's current file.
	 */
	public void saveView() throws IOException
	{
		Element rootElement = createElement();
		JdomUtils.saveElement(_fileName, rootElement);
	}

	private Element createElement()
	{
		String property = "name";
		Element rootElement = new Element("Table");
		rootElement.setAttribute(property, _entityName);
		for(Iterator iter = _displayFields.iterator(); iter.hasNext(); ) {
			DisplayField field = (DisplayField)iter.next();
			// Table fields are written with their child fields from _childMap nested inside.
			if(field.isTable()) {
				rootElement.addContent(getTableElement(field));
			} else {
				rootElement.addContent(field.getElement());
			}
		}
		return rootElement;
	}

	/*
	 * Get the child fields for a given table.
	 *
	 */
	ArrayList getChildFields(String tableName)
	{
		ArrayList childDisplayFields =
			(ArrayList)_childMap.get(tableName);
		// An unknown table gets a fresh empty list that is not stored. Edits to it are lost unless
		// setChildFields is called.
		if(childDisplayFields == null)
			childDisplayFields = new ArrayList();
		return childDisplayFields;
	}

	DisplayField[] getChildFieldsAsArr(String tableName)
	{
		return
			(DisplayField[])getChildFields(tableName).toArray(new DisplayField[0]);
	}

	void setChildFields(String tableName, ArrayList childFields)
	{
		_childMap.put(tableName, childFields);
	}

	/**
	 * Returns an Element representing a table display field and a table child
	 * display fields.
	 *
	 * @param field display field representing table
	 * @return Element representing table display field
	 */
	private Element getTableElement(DisplayField field) {
		Element tableElement = field.getElement();
		ArrayList childFields = getChildFields(field.getName());
		for(Iterator iter = childFields.iterator(); iter.hasNext(); ) {
			DisplayField childField = (DisplayField)iter.next();
			tableElement.addContent(childField.getElement());
		}
		return tableElement;
	}

	/**
	 * Copies the field lists and the child map entry by entry, cloning each field. userHome stays
	 * shared because it is static.
	 */
	public Object clone()
	{
		CustViewData custViewData = new CustViewData();
		custViewData._fileName = _fileName;
		custViewData._entityName = _entityName;
		custViewData._viewName = _viewName;
		if(_entityElement == null)
			custViewData._entityElement = null;
		else
			custViewData._entityElement = (Element)_entityElement.clone();
		// Each list is rebuilt so that changes to the clone's lists do not affect this object.
		custViewData._displayFields = copyFieldList(_displayFields);
		TreeMap newChildMap = new TreeMap();
		String key;
		for(Iterator iter = _childMap.keySet().iterator(); iter.hasNext(); )
		{
			key = (String)iter.next();
			newChildMap.put(key, copyFieldList((ArrayList)_childMap.get(key)));
		}
		custViewData._childMap = newChildMap;
		return custViewData;
	}
	/*
	 * Creates a new list of display fields.
	 *
	 * @param srcList list of display fields to be copied
	 * @return new list of display fields
	 */
	public ArrayList copyFieldList(ArrayList srcList)
	{
		Iterator iter = srcList.iterator();
		DisplayField field;
		ArrayList newList =  new ArrayList();
		while(iter.hasNext())
		{
			field = (DisplayField)iter.next();
			newList.add(field.clone());
		}
		return newList;
	}

	/*
	 * Just for test.
	 */
	public static void main(String[] args) {
		try {
			CustViewData custViewData = new CustViewData("test");
		} catch(Exception e) {
			Test.println(" " + e);
		}
		Test.println("end");
	}

}
