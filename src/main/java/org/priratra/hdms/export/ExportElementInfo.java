/*
 * Wraps a JDOM "Info" element that carries a type attribute and seven child elements: description,
 * notes, file name (with a path attribute), and the creation and last-modified user and date. Both
 * constructors fill the fields either with new empty elements or with clones of an existing Info
 * element's children, then attach them through addChildren. The fields point at the attached
 * children, so setters write straight into the XML tree and getters read from it. setDate stamps
 * the current user and time, and the HTML methods render those four audit values as table rows.
 */
package org.priratra.hdms.export;

import java.io.File;
import java.util.Date;

import org.priratra.hdms.util.UserNames;
import org.jdom.Element;

public class ExportElementInfo extends Element {

	/**
	 * Each field is the same Element object that addChildren attaches as content, so changing a
	 * field's text changes the serialized XML.
	 */
	private Element _description;
	private Element _notes;
	private Element _fileName;

	private Element _create_user;
	private Element _create_date;
	private Element _last_mod_user;
	private Element _last_mod_date;

	/**
	 * FILE_NAME names the child holding the bare file name; PATH is the attribute on that child
	 * holding the absolute path.
	 */
	public static final String FILE_NAME = "FileName";
	public static final String PATH = "path";

	protected ExportElementInfo(String type){
		super("Info");
		super.setAttribute("type", type);
		_description = new Element("Description");
		_notes = new Element("Notes");
		_fileName = new Element(FILE_NAME);
		_create_user = new Element("Create_user");
		_create_date = new Element("Create_date");
		_last_mod_user = new Element("Last_mod_user");
		_last_mod_date = new Element("Last_mod_date");
		addChildren();
	}

	protected String getTypeName() {
		return super.getAttributeValue("type");
	}

	/**
	 * Copies an existing Info element. Each child is cloned because a JDOM element can have only
	 * one parent, and the originals are still attached to info. getChild returns null for a
	 * missing child, so every one of the seven children must be present.
	 */
	protected ExportElementInfo(Element info){
		super("Info");
		super.setAttribute("type", info.getAttributeValue("type"));
		_description = (Element) info.getChild("Description").clone();
		_notes = (Element) info.getChild("Notes").clone();
		_fileName = (Element) info.getChild(FILE_NAME).clone();
		_create_user = (Element) info.getChild("Create_user").clone();
		_create_date = (Element) info.getChild("Create_date").clone();
		_last_mod_user = (Element) info.getChild("Last_mod_user").clone();
		_last_mod_date = (Element) info.getChild("Last_mod_date").clone();
		addChildren();
	}

	/**
	 * The order of these calls sets the child order in the written XML.
	 */
	private void addChildren(){
		addContent(_description);
		addContent(_notes);
		addContent(_fileName);
		addContent(_create_user);
		addContent(_create_date);
		addContent(_last_mod_user);
		addContent(_last_mod_date);
	}

	/**
	 * Works on any Info element by looking up its children by name. The creation user and date are
	 * filled only while the trimmed creation date has fewer than 2 characters, for example when it
	 * is empty. After that, each call updates only the last-modified pair. Dates are stored as
	 * Date.toString text.
	 */
	public static void setDate(Element info){
		Element create_date = info.getChild("Create_date");
		String user = UserNames.getCurrentUserName();
		if(create_date.getTextTrim().length() < 2){
			Element create_user = info.getChild("Create_user");
			create_user.setText(user);
			create_date.setText(new Date() +"");
		}
		info.getChild("Last_mod_user").setText(user);
		info.getChild("Last_mod_date").setText(new Date() +"");
	}

	/**
	 * Applies the same first-stamp rule to this instance's own fields.
	 */
	public void setDate(){
		if(_create_date.getTextTrim().length() < 2){
			_create_user.setText(UserNames.getCurrentUserName());
			_create_date.setText(new Date() +"");
		}
		_last_mod_user.setText(UserNames.getCurrentUserName());
		_last_mod_date.setText(new Date() +"");
	}

	public String getDateUserHtmlTable(){
		StringBuffer sb = new StringBuffer();
		sb.append("<table>");
		sb.append(getDateUserHtmlTr());
		sb.append("</table>");
		return sb.toString();
	}

	/**
	 * Field values are appended untrimmed with getText, unlike the trimmed getters below.
	 */
	public String getDateUserHtmlTr(){
		StringBuffer sb = new StringBuffer();

		sb.append("<tr><td>");
		sb.append("create user:");

		sb.append("</td><td>");
		sb.append(_create_user.getText());

		sb.append("</td></tr>");
		sb.append("<tr><td>");
		sb.append("create date:");
		sb.append("</td><td>");
		sb.append(_create_date.getText());

		sb.append("</td></tr>");
		sb.append("<tr><td>");
		sb.append("last modified user:");

		sb.append("</td><td>");
		sb.append(_last_mod_user.getText());

		sb.append("</td></tr>");
		sb.append("<tr><td>");
		sb.append("last modified date:");

		sb.append("</td><td>");
		sb.append(_last_mod_date.getText());

		sb.append("</td></tr>");

		return sb.toString();
	}

	public String getCreateUser(){
		return _create_user.getTextTrim();
	}
	public String getCreateDate(){
		return _create_date.getTextTrim();
	}
	public String getModifyUser(){
		return _last_mod_user.getTextTrim();
	}
	public String getModifyDate(){
		return _last_mod_date.getTextTrim();
	}

	public void setNotes(String notes){
		_notes.setText(notes);
	}
	public String getNotes(){
		return _notes.getTextTrim();
	}

	public void setDescription(String description){
		_description.setText(description);
	}
	public String getDescription(){
		return _description.getTextTrim();
	}

	public String getFileName(){
		return _fileName.getTextTrim();
	}
	/**
	 * Returns "" rather than null when the path attribute is absent, so callers can test length()
	 * directly.
	 */
	public final String getPath(){
		String ret = _fileName.getAttributeValue(PATH);
		if(ret == null) ret = "";
		return ret;
	}
	/**
	 * Returns null when no path is stored.
	 */
	public File getFile(){
		File ret = null;
		String path = getPath();
		if(path.length() > 0) ret = new File(path);
		return ret;
	}
	/**
	 * Both this method and getFullFileName return the stored absolute path, the same value as
	 * getPath.
	 */
	public String getAbsolutePath(){
		return getPath();
	}
	public String getFullFileName(){
		return getPath();
	}
	/**
	 * Stores the bare name as text and the absolute path as the attribute. f must not be null.
	 */
	public void setFile(File f){
		_fileName.setText(f.getName());
		_fileName.setAttribute(PATH, f.getAbsolutePath());
	}

	/**
	 * Includes only the file name, description and notes elements.
	 */
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("_fileName is ").append(_fileName);
		sb.append("\n _description is ").append(_description);
		sb.append("\n _notes is ").append(_notes);
		sb.append("\n");
		return sb.toString();
	}

}
