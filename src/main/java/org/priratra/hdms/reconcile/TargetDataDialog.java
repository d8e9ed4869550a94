/*
 * Shows one row of a target-database table as HTML in an HtmlDisplayer dialog. The string-key
 * showTargetValue queries the table's view for the row whose given column equals the key. It
 * renders the first row with getDbData, a no-record message when nothing matches, or the exception
 * text on failure. The long-key and primary-key-lookup overloads both route into it. The
 * statement, result set and connection are released in the finally block before the HTML is shown.
 */
package org.priratra.hdms.reconcile;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.logging.Level;

import javax.swing.JDialog;

import org.priratra.hdms.util.ClobUtil;
import org.priratra.hdms.util.db.DbSchemaCache;
import org.priratra.hdms.util.db.DbUtils;
import org.priratra.hdms.util.db.TableInfo;
import org.priratra.util.HtmlEscaper;
import org.priratra.util.LogUtil;

public class TargetDataDialog extends HtmlDisplayer {

	public TargetDataDialog( JDialog parentD ){
		super( parentD, true );
	}
		
	/**
	 * showHtml runs after the finally block, so the dialog opens on success, on an empty result
	 * and on any error.
	 */
	public void showTargetValue(String tableName, String field, String primaryKey ){
		setTitle( tableName + " Data in Target Database");
			
		Statement stmt = null;
		ResultSet rs = null;
		Connection conn = null;
		String html = "";
		
		try{
			conn = DbUtils.getConnectionInstance();
			stmt = conn.createStatement();
        
            TableInfo tableInfo = DbSchemaCache.getInstance().getTableInfo(tableName);
			
			// Example: field ID and key 42 give "select * from <view name> where ID = 42". The key
			// is appended without quotes.
			String sql = new StringBuffer("select * from ")
			    .append( tableInfo.getViewName() )
			    .append(" where ")
			    .append(field)
			    .append(" = ")
			    .append(primaryKey).toString();
			
			rs = stmt.executeQuery( sql );
			
			// Only the first matching row is read; any later rows are ignored.
			if( rs.next() ){
				html = getDbData( rs );
			}else{
				html = ErrorStrings.getNoRecordString( tableName, field, primaryKey);
			}
		}catch(Exception e){
			LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool").log(Level.WARNING,
                    new StringBuffer().append(e.getMessage())
				.append( " error while retrieving target data for ")
				.append(tableName)
				.append( " where " )
				.append(field)
				.append(" = " )
				.append(primaryKey).toString(),
				e);
				
			// Some exceptions have no message, so toString() supplies the text shown instead.
			html = e.getMessage() != null ? e.getMessage() : e.toString();	
		}finally{
			DbUtils.close(stmt, rs);
			DbUtils.releaseConnectionInstance(conn);
		}
		
		showHtml( html );		
	}
	
	
	public void showTargetValue( String tableName, String field, long primaryKey ){
		
		showTargetValue(tableName, field, primaryKey + "" );		
	}
	
	/**
	 * showTargetValue which looks up the primary key name of the table 
	 * 
	 * @param tableName
	 * @param primaryKey
	 */
	public void showTargetValue(String tableName, String primaryKey){
		// The key column name comes from the cached schema info, so callers need only the table
		// name.
		TableInfo ti = DbSchemaCache.getInstance().getTableInfo(tableName);
		String pkName = ti.getPrimaryKeyColumnName();
	
		showTargetValue( tableName, pkName, primaryKey);
	}


	private String getDbData( ResultSet rs ) throws SQLException {
		StringBuffer html = new StringBuffer();
		String columnName = "";
		String columnValue = "";
		ResultSetMetaData rsMetaData = rs.getMetaData();
		
		for( int i = 1; i <= rsMetaData.getColumnCount(); i++){
			
            // A column counts as CLOB when either the vendor type name or the JDBC type code says
            // so; those values are read through ClobUtil.
            if ( "CLOB".equalsIgnoreCase(rsMetaData.getColumnTypeName(i)) 
					|| rsMetaData.getColumnType(i) == Types.CLOB ){
                columnValue = ClobUtil.getStringResult(rs, i);
            }else {
                columnValue = SqlHandyMethods.getResEmptyString(rs, i);
            }            
			
			// The opening tag is written with the first column, so a row with no columns yields
			// only the closing tag.
			if ( i == 1){
				html.append("<table>");
			}
			
			html.append("<tr><td>").append(rsMetaData.getColumnName(i))
				.append("</td>");
			
			// check if it is null
			if ( columnValue == null )
				columnValue = "";
				
			// A null CLOB result has just become an empty cell. Values are escaped, so any markup
			// in the data shows as plain text.
			html.append("<td>")
				.append(HtmlEscaper.escape(columnValue)).append("</td></tr>");
				
		}
		html.append("</table>");
		
		return html.toString();
	}
	
	
}
