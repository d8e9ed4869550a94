/*
 * Builds a dialog that lets the user pick an import project and a row limit, then collects
 * matching import_detail ids and passes them with the rule settings to a CriteriaTestProgress.
 * testCriteria stores the rule settings, init fills both combo boxes and lays them out, and the
 * base dialog calls okClicked when the user confirms. The project list and the id query are both
 * chosen by rule type, and for the id query also by rule level. The last row-limit index and
 * project are kept in static fields, so a later dialog reopens with the same choices.
 */
package org.priratra.hdms.ruleApply.criteria;

import java.awt.BorderLayout;
import java.awt.Container;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;

import org.priratra.hdms.export.AbstractOkCancelDialog;
import org.priratra.hdms.util.db.DbUtils;
import org.priratra.util.ContainerBounds;
import org.priratra.util.LogUtil;
import org.priratra.util.gui.WindowUtil;
import org.webmacro.Template;

public class CriteriaTester extends AbstractOkCancelDialog{

	private static Logger _log = LogUtil.getLogger( 
		"org.priratra.hdms.exchange.ImportTool");

/**
 * The project queries take the table name as their only bind parameter and list each project that
 * has import_detail rows of the wanted record type and match status for that table.
 */
private static final String SELECT_DELECTED_PROJ =
"SELECT import_project_id, project_name FROM import_project ip " +
"WHERE import_project_id = " +
"(SELECT DISTINCT import_project_id " +
"FROM import_detail id " +
" WHERE ip.import_project_id = id.import_project_id " +
"   AND table_name = ? AND rec_type = 'Deleted' " +
"  AND (match_status = 'MANUAL_MATCH' OR match_status = 'MATCHED')) " +
"ORDER BY project_name";

private static final String SELECT_INSERT_PROJ =
"SELECT import_project_id, project_name FROM import_project ip " +
"WHERE import_project_id = " +
"(SELECT DISTINCT import_project_id " +
"FROM import_detail id " +
" WHERE ip.import_project_id = id.import_project_id " +
"   AND table_name = ? AND rec_type = 'Logical' " +
"  AND match_status = 'NEW') " +
"ORDER BY project_name";

private static final String SELECT_UPDATE_PROJ =
"SELECT import_project_id, project_name FROM import_project ip " +
"WHERE import_project_id = " +
"(SELECT DISTINCT import_project_id " +
"FROM import_detail id " +
" WHERE ip.import_project_id = id.import_project_id " +
"   AND table_name = ? AND rec_type = 'Logical' " +
"  AND (match_status = 'MANUAL_MATCH' OR match_status = 'MATCHED')) " +
"ORDER BY project_name";

/**
 * The id queries end inside an open quote; okClicked appends the escaped table name, the closing
 * quote and a project filter.
 */
private static final String SELECT_DELECTED_ID =
"SELECT import_detail_id " +
" FROM import_detail WHERE rec_type = 'Deleted' " +
"AND (match_status = 'MANUAL_MATCH' OR match_status = 'MATCHED') " +
"AND table_name = '";

private static final String SELECT_INSERT_ID =
"SELECT import_detail_id " +
" FROM import_detail WHERE "+
" rec_type = 'Logical' AND match_status = 'NEW' AND table_name = '";

/**
 * Parent queries join each child row to its parent through IMPORT_DETAIL_PARENT_ID and return the
 * parent ids, filtering the child on type and table.
 */
private static final String SELECT_PARENT_INSERT_ID =
"SELECT p.import_detail_id " +
" FROM import_detail p, import_detail c" +
" WHERE p.import_detail_id = c.IMPORT_DETAIL_PARENT_ID " +
" AND P.match_status = 'NEW' "+
"AND c.rec_type = 'Logical' AND c.table_name = '";

private static final String SELECT_UPDATE_ID =
"SELECT import_detail_id " +
" FROM import_detail WHERE rec_type = 'Logical' " +
"AND (match_status = 'MANUAL_MATCH' OR match_status = 'MATCHED') " +
"AND table_name = '";

private static final String SELECT_PARENT_UPDATE_ID =
"SELECT p.import_detail_id " +
" FROM import_detail p, import_detail c" +
" WHERE p.import_detail_id = c.IMPORT_DETAIL_PARENT_ID " +
" AND (p.match_status = 'MANUAL_MATCH' OR p.match_status = 'MATCHED') "+
"AND c.rec_type = 'Logical' AND c.table_name = '";

private CriteriaTestProgress _tester;
private int _ruleType;
private int _ruleLevel;
private String _tableName;
private String _fieldName;
private Template _template;

private JComboBox _maxRecBox;
private static final String UNLIMIITED = "UNLIMIITED";
/**
 * Static, so it is shared by every dialog; okClicked sets it only after a test call returns
 * without an exception.
 */
private static int maxRecSeletIndex = 0;
private JComboBox _projBox;
/**
 * Matched against the new list by id only, through Id_Value.equals.
 */
private static Id_Value projSeletion;

public CriteriaTester(JDialog parent) {
	super(parent, true);
	_tester = new CriteriaTestProgress(parent);
}

public CriteriaTester(JFrame parent) {
	super(parent, true);
	_tester = new CriteriaTestProgress(parent);
}


/**
 * The fields must be set before init, because createProjectBox reads _ruleType and _tableName.
 */
public void testCriteria(
	Template template,
	int ruleType, 
	int ruleLevel,
	String tableName,
	String fieldName)
throws Exception{
	_template = template;
	_ruleType = ruleType;
	_ruleLevel = ruleLevel;
	_tableName = tableName;
	_fieldName = fieldName;
	init();
	show();
}

private void init() throws Exception{
	createMaxRecBox();
	createProjectBox();
	setTitle("Criteria test");
	Container cp = this.getContentPane();
	Box box = Box.createHorizontalBox();
	box.add(new JLabel("Please select a project to test"));
	box.add(_projBox);
	cp.add(box, BorderLayout.NORTH);	
	box = Box.createHorizontalBox();
	box.add(new JLabel("Limit records to be tested"));
	box.add(_maxRecBox);
	cp.add(box);
	pack();
	setLocation(ContainerBounds.getCenterPoint());
}

/**
 * Items are Integers except the final UNLIMIITED string, and okClicked depends on that to read the
 * limit.
 */
private void createMaxRecBox(){
	_maxRecBox = new JComboBox();
	_maxRecBox.addItem(new Integer(10));
	_maxRecBox.addItem(new Integer(20));
	_maxRecBox.addItem(new Integer(40));
	_maxRecBox.addItem(new Integer(80));
	_maxRecBox.addItem(new Integer(400));
	_maxRecBox.addItem(new Integer(1000));
	_maxRecBox.addItem(UNLIMIITED);
	_maxRecBox.setSelectedIndex(maxRecSeletIndex);
}

/**
 * Rule types 2 and 3 both list projects with the update query, and any type other than 1 to 4
 * throws. If no project qualifies, an exception is logged and rethrown, so testCriteria ends
 * before the dialog is shown.
 */
private void createProjectBox()throws Exception{
	Connection con = null;
	PreparedStatement st = null;
	ResultSet rs = null;
	_projBox = new JComboBox();
	String prepST = null;
	try{
		con = DbUtils.getConnectionInstance();
		if(4 == _ruleType){
			prepST = SELECT_DELECTED_PROJ;
		}
		else if(1 == _ruleType){
			prepST = SELECT_INSERT_PROJ;
		}
		else if(2 == _ruleType){
			prepST = SELECT_UPDATE_PROJ;
		}
		else if(3 == _ruleType){
			prepST = SELECT_UPDATE_PROJ;
		}
		else{
			throw new Exception("MARKSWEEP_RULE_TYPE is not supported");
		}
		st = con.prepareStatement(prepST);
		st.clearParameters();
		st.setString(1, _tableName);
		rs = st.executeQuery();
		while(rs.next()){
			_projBox.addItem(createProjItem(rs));
		}
		if(_projBox.getItemCount() < 1){
			throw new Exception("No suitable " +
			_tableName +
			" data available " +
			" for this criteria testing ");
		}
		else if(projSeletion != null){
			// A new list holds new Id_Value objects, so the earlier choice is found by equal id,
			// not by identity.
			for(int i = 0; i < _projBox.getItemCount(); ++i){
				if(projSeletion.equals(_projBox.getItemAt(i))){
					_projBox.setSelectedIndex(i);
				}
			}
		}
	}
	catch(Exception e){
		_log.log(
			Level.SEVERE,
			e.getMessage() +
			" exception rethrown from CriteriaTester.createProjectBox()", e);
		throw e;
	}
	finally{
		// Runs on success and failure alike, so the statement and connection are released even
		// when the method throws.
		DbUtils.close(st, rs);
		DbUtils.releaseConnectionInstance(con);
	}
}

private Object createProjItem(ResultSet rs) throws Exception{
	return new Id_Value(rs.getLong(1), rs.getString(2));
}

public void okClicked(){
	Connection con = null;
	Statement st = null;
	ResultSet rs = null;
	try{
		con = DbUtils.getConnectionInstance();
		String prepST = null;
		st = con.createStatement(
			ResultSet.TYPE_SCROLL_INSENSITIVE,
			ResultSet.CONCUR_READ_ONLY);
		// parent-level queries filter on the child alias "c"
		boolean addC = false;
		// Order matters: rule type 4 wins over any level, and type 3 always uses the parent update
		// query. Only after those does level 3 pick a parent query; for example, type 1 at level 3
		// uses the parent insert query, while type 1 at another level uses the plain insert query.
		if(4 == _ruleType){
			prepST = SELECT_DELECTED_ID;
		}
		else if(3 == _ruleType){
			prepST = SELECT_PARENT_UPDATE_ID;
			addC = true;
		}
		else if(3 == _ruleLevel){
			addC = true;
			if(1 == _ruleType){
				prepST = SELECT_PARENT_INSERT_ID; 
			}
			else{
				prepST = SELECT_PARENT_UPDATE_ID;
			}
		}
		else if(1 == _ruleType){
			prepST = SELECT_INSERT_ID;
		}
		else if(2 == _ruleType){
			prepST = SELECT_UPDATE_ID;
		}
		else{
			throw new Exception("MARKSWEEP_RULE_TYPE is not supported");
		}
		// Quotes are doubled so the name stays one SQL literal: O'Neil becomes O''Neil. A null
		// name appends the text null.
		prepST += (_tableName == null ? null : _tableName.replace("'", "''")) + "' AND ";
		// With alias c, table "A" and project 42, the tail reads c.table_name = 'A' AND
		// c.import_project_id = 42.
		if(addC){
			prepST += "c.";
		}
		Id_Value id_value = (Id_Value)_projBox.getSelectedItem();
		prepST += ("import_project_id = " + id_value.getId());
		// Compares identity with the constant added to the box. Any other item is an Integer whose
		// text parses as the row cap.
		if(_maxRecBox.getSelectedItem() != UNLIMIITED){
			st.setMaxRows(
				Integer.parseInt(
					_maxRecBox.getSelectedItem().toString()));
		}
		rs = st.executeQuery(prepST);
		_tester.test(
			(int)id_value.getId(),
			createArray(rs), 
			_template, 
			_ruleType, 
			_ruleLevel, 
			_tableName, 
			_fieldName);
		// Reached only if the test call returned normally, so a failed run does not change the
		// remembered choices.
		maxRecSeletIndex = _maxRecBox.getSelectedIndex();
		projSeletion = (Id_Value)_projBox.getSelectedItem();
	}
	catch(Exception e){
		_log.log(
			Level.SEVERE,
			e.getMessage() +
			" exception caught in CriteriaTester.okClicked()", e);
		// Errors are shown to the user instead of rethrown, since this runs from the OK action.
		WindowUtil.showException(this, e);
	}
	finally{
		DbUtils.close(st, rs);
		DbUtils.releaseConnectionInstance(con);
	}
}

/**
 * Needs the scroll-insensitive result set created in okClicked for last and absolute. With three
 * rows, last gives row 3, the array holds 3 ids, and rows 1 to 3 are read in order. An empty
 * result gives row 0 and throws.
 */
private long[] createArray(ResultSet rs) throws Exception{
	rs.last();
	long[] lArray = new long[rs.getRow()];
	for(int i = 0; i < lArray.length; ++i){
		rs.absolute(i +1);
		lArray[i] = rs.getLong(1);
	}
	if(lArray.length < 1){
		throw new Exception("no suitable record availble to test");
	}
	 return lArray;
}

/**
 * Combo box item: toString shows id-name, for example 42-Alpha, and equality compares only the id.
 */
private class Id_Value{
	private long _id;
	private String _value;

	public Id_Value(long id, String value){
		_id = id;
		_value = value;
	}

	public String toString(){
		return _id + "-" +_value;
	}

	public long getId(){
		return _id;
	}

	public boolean equals(Object obj){
		if((obj != null) && (obj instanceof Id_Value)){
			if(_id == ((Id_Value)obj)._id){
				return true;
			}
		}
		return false;
	}
}

}
