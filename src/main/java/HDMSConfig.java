/*
 * Builds an XML description of database tables from Oracle dictionary views plus the
 * child_parent_col_mv mapping view, and writes it to a file. main reads seven arguments, calls
 * connect, and loads two uppercase lookup lists, then writeConfig picks the root tables. For each
 * root, addEntity builds an Entity with one Field per column (filled by addColAttribute), and
 * addChildEntity recurses through referencing tables. All entities hang off the shared static
 * newRoot, which is written after a hand-made XML declaration. connect must run before any query,
 * and both lookup lists must be filled before writeConfig.
 */
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class HDMSConfig {

	static Document document;
	static FileWriter newFileStream;
	/**
	 * Root "Entities" element that writeConfig appends each top-level Entity to, so main must
	 * create it before calling writeConfig.
	 */
	static Element newRoot;

	private String dbUrl;
	private String dbDriver;
	private Connection dbCon;

	private String schema;
	private String password;
	private String service;
	private String machine;
	private String port;

	private String dtbl = "select table_name from hdms_table where table_type='D'";
	/**
	 * Also serves as writeConfig's root-table query when isAll is false.
	 */
	private String pebl = "select entityname from primaryentity";

	/**
	 * Uppercase names from dtbl, null until main assigns them; addColAttribute checks a referenced
	 * parent against this list to choose domainTable/domainKey over refTable/refField.
	 */
	private ArrayList domainTables;

	/**
	 * Uppercase names from pebl; addChildEntity never nests one of these under another entity.
	 */
	private ArrayList primaryEntities;

	/**
	 * Stack of table names on the current addChildEntity path; a child already on it is skipped,
	 * so a cycle such as A→B→A stops at B instead of recursing forever.
	 */
	private ArrayList ancestors = new ArrayList();

	public HDMSConfig() throws ClassNotFoundException, SQLException {
	}

	public ArrayList getDomainTables() throws ClassNotFoundException {
		ArrayList dt = new ArrayList();
		Statement st = null;
		ResultSet rs = null;
		try {

			st = dbCon.createStatement();
			rs = st.executeQuery(dtbl);
			rs.next();
			while (!rs.isAfterLast()) {
				dt.add(rs.getString(1).toUpperCase());
				rs.next();
			}
		} catch (SQLException e) {
			System.out.println("No Domain Table is available!");
		} finally {
			this.rsClose(rs, st);
			// any other failure still yields the tables collected so far
			return dt;
		}
	}

	public ArrayList getPrimaryEntities() throws ClassNotFoundException {
		ArrayList pe = new ArrayList();
		Statement st= null;
		ResultSet rs = null;
		try {			
			st = dbCon.createStatement();
			rs = st.executeQuery(pebl);
			rs.next();
			while (!rs.isAfterLast()) {
				pe.add(rs.getString(1).toUpperCase());
				rs.next();
			}
		} catch (SQLException e) {
			System.out.println("No Primary Entity is available!");
		} finally {						
			this.rsClose(rs, st);
			return pe;
		}
	}

	/**
	 * Calls the stored function get_default_value through a PL/SQL block, reading the result from
	 * out parameter 1 bound as CHAR; any SQL error leaves the result null, which addColAttribute
	 * treats as no default.
	 */
	private String getDefault(String col, String table)
			throws ClassNotFoundException {

		String defaultValue = null;
		CallableStatement cstmt=null;
		try {
			String sql = "begin ? := get_default_value (?,?); end;";
			cstmt = dbCon.prepareCall(sql);
			cstmt.registerOutParameter(1, Types.CHAR);
			cstmt.setString(2, col);
			cstmt.setString(3, table);
			cstmt.execute();
			defaultValue = cstmt.getString(1);
		} catch (SQLException e) {
		} finally {
			try {
				cstmt.close();
			} catch (SQLException e){				
			} finally{				
				return defaultValue;
			}
		}
	}

	/**
	 * Fills one Field: databaseRequired when nullable is "N", defaultValue when one exists,
	 * businessRequired for the audit columns and for each rank column in its matching table, and
	 * reference attributes. For example, G_RANK in ELEMENT_GLOBAL is business-required, but G_RANK
	 * in any other table is not.
	 */
	public void addColAttribute(Element field, String col, String table,
			String nullable, boolean isPk) throws ClassNotFoundException {
		field.setAttribute("name", col);
		if (nullable.equals("N")) {
			field.setAttribute("databaseRequired", "Y");
		}
		String dv = this.getDefault(col, table);
		if (dv != null) {
			field.setAttribute("defaultValue", dv);
		}

		if (col.equals("REC_LAST_MOD_DATE")
				|| col.equals("REC_LAST_MOD_USER")
				|| (col.equals("G_RANK") && table.equals("ELEMENT_GLOBAL"))
				|| (col.equals("N_RANK") && table.equals("ELEMENT_NATIONAL"))
				|| (col.equals("S_RANK") && table
						.equals("ELEMENT_SUBNATIONAL"))) {
			field.setAttribute("businessRequired", "Y");
		}
		if (((col.equals("G_RANK")) && (col.equals("REC_LAST_MOD_USER")))) {
			field.setAttribute("businessRequired", "Y");
		}

		if (isPk) {
			field.setAttribute("isPrimaryKey", "Y");
		}

		// Looks up the parent table and key column this column references; when no row matches,
		// reading the first row throws and the catch ends the method, so plain columns get no
		// reference attributes.
		String sql = new StringBuffer().append(
				"select PARENT_TABLE_NAME,PK_COLUMN "
						+ "from child_parent_col_mv where child_table_name='")
				.append(table).append("' and ").append("fk_column='")
				.append(col).append("'").toString();

		ResultSet rs = null;
		Statement st = null;
		try {
			st = dbCon.createStatement();
			rs = st.executeQuery(sql);
			rs.next();
			String parent = rs.getString(1).toUpperCase();
			String pk_col = rs.getString(2).toUpperCase();

			// A parent found in domainTables gives domainTable/domainKey; any other parent gives
			// refTable/refField.
			if (domainTables.indexOf(parent) >= 0) {
				field.setAttribute("domainTable", parent).setAttribute(
						"domainKey", pk_col);
			} else {
				field.setAttribute("refTable", parent).setAttribute("refField",
						pk_col);
			}
			// These two lookups describe the referenced parent table, not the table that owns this
			// column.
			String ouuid = this.getOuUid(parent);
			String seqUid = this.getSeqUid(parent);
			if (ouuid != null) {
				field.setAttribute("ouUid", ouuid);
			}
			if (seqUid != null) {
				field.setAttribute("seqUid", seqUid);
			}
		} catch (SQLException e) {
		} finally {
			this.rsClose(rs, st);
		}
	}

	/**
	 * Adds a ChildEntities element under parentE, then for each distinct table that references
	 * parent_table appends an Entity and recurses into that child. pk is the parent's primary key,
	 * written as each child's parentKey.
	 */
	public void addChildEntity(Element parentE, String parent_table, String pk)
			throws ClassNotFoundException {
		String sql = new StringBuffer()
				.append("select distinct child_table_name ")
				.append("from child_parent_col_mv where ")
				.append("parent_table_name!=child_table_name ")
				.append("and parent_table_name='").append(parent_table)
				.append("'").toString();
		ResultSet rs = null;
		Statement st = null;
		// Pushed before the query and popped in finally, so the list tracks recursion depth even
		// when a query fails.
		ancestors.add(parent_table);
		try {
			st = dbCon.createStatement();
			rs = st.executeQuery(sql);
			rs.next();
			// Created before any row is checked, so an entity whose children are all skipped still
			// gets an empty ChildEntities element.
			Element childE = new Element("ChildEntities");
			parentE.addContent(childE);
			while (!rs.isAfterLast()) {
				String child_table = rs.getString(1).toUpperCase();
				// Skips the parent itself, primary entities, and anything already on the path;
				// with path [A, B], B's child A is skipped.
				if ((!child_table.equals(parent_table))
						&& (primaryEntities.indexOf(child_table) < 0)
						&& (ancestors.indexOf(child_table) < 0)) {
					// getRefCols gives the child's foreign-key columns to this parent as
					// parentRefKey; the recursion then passes the child's own primary key down as
					// the next parentKey.
					Element ce = this.addEntity(childE, child_table, pk,
							this.getRefCols(parent_table, child_table));
					this.addChildEntity(ce, child_table,
							this.getPrimaryKey(child_table));
				}
				rs.next();
			}
		} catch (SQLException e) {
		} finally {
			this.rsClose(rs, st);
			ancestors.remove(ancestors.size() - 1);
		}
	}

	/**
	 * Attaches the Entity to parent before reading columns, then adds one Field per row of
	 * user_tab_columns for the table. Because the return is in finally, the entity comes back even
	 * if the column query fails, so callers can still recurse from it.
	 */
	public Element addEntity(Element parent, String table, String pk,
			String refcols) throws ClassNotFoundException {
		String sql = new StringBuffer()
				.append("select column_name, nullable ")
				.append("from user_tab_columns where ")
				.append("table_name='").append(table)
				.append("'").toString();
		
		String pk_col = this.getPrimaryKey(table);
		String seq_col = this.getSeqUid(table);
		String ou_uid = this.getOuUid(table);
		Element entity = new Element("Entity");
		parent.addContent(entity);
		entity.setAttribute("name", table);
		entity.setAttribute("primaryKey", pk_col);
		if (seq_col != null) {
			entity.setAttribute("seqUid", seq_col);
		}
		if (ou_uid != null) {
			entity.setAttribute("ouUid", ou_uid);
		}
		if (pk != null) {
			entity.setAttribute("parentKey", pk);
		}
		if (refcols != null) {
			entity.setAttribute("parentRefKey", refcols);
		}
		Element fields = new Element("Fields");
		entity.addContent(fields);
		ResultSet rs = null;
		Statement st = null;
		try {
			st = dbCon.createStatement();
			rs = st.executeQuery(sql);
			rs.next();

			while (!rs.isAfterLast()) {
				String name = rs.getString(1).toUpperCase();
				// getPrimaryKey returns a single column name, so at most one Field per entity is
				// marked isPrimaryKey.
				boolean isPk = (name.equals(pk_col)) ? true : false;
				String nullable = rs.getString(2).toUpperCase();
				Element field = new Element("Field");
				this.addColAttribute(field, name, table, nullable, isPk);
				fields.addContent(field);
				rs.next();
			}
		} catch (SQLException e) {
		} finally {
			this.rsClose(rs, st);
			return entity;
		}
	}

	/**
	 * Joins user_cons_columns to user_constraints for constraint type 'P' and returns the first
	 * column found, upper-cased, or null when there is none or the query fails.
	 */
	private String getPrimaryKey(String table) throws ClassNotFoundException {
		String pk = null;
		String sql = new StringBuffer()
				.append("select a.column_name from user_cons_columns a, "
						+ "user_constraints b ")
				.append("where a.table_name='").append(table.toUpperCase())
				.append(
						"' and a.constraint_name=b.constraint_name "
								+ "and b.constraint_type='P'").toString();

		ResultSet rs = null;
		Statement st=null;
		try {
			st = dbCon.createStatement();
			rs = st.executeQuery(sql);
			rs.next();
			pk = rs.getString(1).toUpperCase();
		} catch (SQLException e) {
		} finally {
			this.rsClose(rs, st);
			return pk;
		}
	}

	/**
	 * Collects the child's foreign-key columns pointing at parent_table into one space-separated
	 * string. The buffer starts with a space and gets a space after each name, then is trimmed, so
	 * columns A and B give "A B". No rows give "" rather than null.
	 */
	private String getRefCols(String parent_table, String child_table)
			throws ClassNotFoundException {
		StringBuffer refcols = new StringBuffer(" ");
		String sql = new StringBuffer().append(
				"select fk_column from child_parent_col_mv where "
						+ "child_table_name='").append(
				child_table.toUpperCase()).append("' and ").append(
				"parent_table_name='").append(parent_table.toUpperCase())
				.append("'").toString();

		ResultSet rs = null;
		Statement st = null;
		try {
			st = dbCon.createStatement();
			rs = st.executeQuery(sql);
			rs.next();
			while (!rs.isAfterLast()) {
				refcols.append(rs.getString(1).toUpperCase()).append(" ");
				if(parent_table.equals("SCIENTIFIC_NAME")&&child_table.equals("ELEMENT_GLOBAL")){
					System.out.println(refcols);
				}
				rs.next();
			}
		} catch (SQLException e) {
		} finally {
			this.rsClose(rs, st);
			return refcols.toString().trim();
		}
	}

	/**
	 * Returns the first column matching LIKE '%_SEQ_UID', upper-cased, or null. In LIKE the
	 * underscore matches any single character, so it is not required literally.
	 */
	private String getSeqUid(String table) throws ClassNotFoundException {
		String seqUid = null;
		String sql = new StringBuffer().append(
				"select column_name from user_tab_columns where table_name='")
				.append(table.toUpperCase()).append(
						"' and column_name like ").append("'%_SEQ_UID'")
				.toString();

		ResultSet rs = null;
		Statement st = null;
		try {
			st = dbCon.createStatement();
			rs = st.executeQuery(sql);
			rs.next();
			seqUid = rs.getString(1).toUpperCase();
		} catch (SQLException e) {
		} finally {
			this.rsClose(rs, st);
			return seqUid;
		}
	}

	/**
	 * Same lookup as getSeqUid, for the '%_OU_UID' pattern.
	 */
	private String getOuUid(String table) throws ClassNotFoundException {
		String ouUid = null;
		String sql = new StringBuffer().append(
				"select column_name from user_tab_columns where table_name='")
				.append(table.toUpperCase()).append(
						"' and column_name like ").append("'%_OU_UID'")
				.toString();

		ResultSet rs = null;
		Statement st = null;
		try {
			st = dbCon.createStatement();
			rs = st.executeQuery(sql);
			rs.next();
			ouUid = rs.getString(1).toUpperCase();
		} catch (SQLException e) {
		} finally {
			this.rsClose(rs, st);
			return ouUid;
		}

	}

	public void close() throws SQLException {
		dbCon.close();
	}

	public String getDbURL() {
		return dbUrl;
	}

	public void setDbURL(String dbUrl) {
		this.dbUrl = dbUrl;
	}

	public String getDbDriver() {
		return dbDriver;
	}

	public void setDbDriver(String dbDriver) {
		this.dbDriver = dbDriver;
	}

	/**
	 * The caller gets the open ResultSet and must close it.
	 */
	public ResultSet execSQL(String SQL) throws SQLException {
		Statement stmt = dbCon.createStatement();
		return stmt.executeQuery(SQL);
	}

	/**
	 * Null arguments are skipped, so callers can pass whatever was assigned before a query failed.
	 */
	public void rsClose(ResultSet rs, Statement st) {
		try {
			if (rs != null) {
				rs.close();
			}
			if (st != null) {
				st.close();
			}
		} catch (SQLException e) {
		}
	}

	public boolean connect() throws ClassNotFoundException, SQLException {

		this.setDbURL(new StringBuffer().append("jdbc:oracle:thin:@").append(
				this.machine).append(":").append(this.port).append(":").append(
				this.service).toString());
		System.out.println(this.getDbURL());
		this.setDbDriver("oracle.jdbc.driver.OracleDriver");
		Class.forName(this.getDbDriver());
		dbCon = DriverManager.getConnection(this.getDbURL(), this.schema,
				this.password);
		return true;

	}

	/**
	 * With isAll, roots are the tables listed as children whose hdms_table type is 'B', minus
	 * those that have a different parent of type 'B'. Otherwise the primaryentity names are the
	 * roots. Each root becomes a top-level Entity with its descendant tree.
	 */
	public void writeConfig(boolean isAll) throws ClassNotFoundException {
		String sql = null;
		if (isAll) {
			sql = 
				"select distinct child_table_name from " +
				"child_parent_col_mv where " +
				"child_table_name in (select table_name " +
				"from hdms_table where table_type='B') minus " +
				"select distinct child_table_name from " +
				"child_parent_col_mv where parent_table_name in " +
				"(select table_name from hdms_table where table_type='B') " +
				"and child_table_name!=parent_table_name";

		} else {
			sql = pebl;
		}

		ResultSet rs = null;
		Statement st = null;
		try {
			st = dbCon.createStatement();

			rs = st.executeQuery(sql);
			while (rs.next()) {
				String pt = rs.getString(1).toUpperCase();
				System.out.println(new StringBuffer().append(
						"Processing table ").append(pt).append("......")
						.toString());
				Element e = this.addEntity(newRoot, pt, null, null);
				this.addChildEntity(e, pt, this.getPrimaryKey(pt));
			}
		} catch (SQLException e) {
			// Unlike the lookup methods, a failure here is rethrown unchecked; it is not caught in
			// main, so the file keeps only the XML declaration.
			throw new RuntimeException(e);
		} finally {
			this.rsClose(rs, st);
		}
	}

	/**
	 * Needs exactly seven arguments (output file, user, password, service, machine, port, and mode
	 * -A or -L in any case), and connects and loads both lookup lists before the file is opened.
	 */
	public static void main(String[] args) throws ClassNotFoundException,
			SQLException {
		if (args.length != 7) {
			System.out
					.println("Usage: java HDMSConfig <xml file path> <user> <password> <service> <machine> <port> <mode[-A(a)/-L(l)]>");
			System.exit(1);
		}
		HDMSConfig hdmscfg = new HDMSConfig();
		hdmscfg.schema = args[1];
		hdmscfg.password = args[2];
		hdmscfg.service = args[3];
		hdmscfg.machine = args[4];
		hdmscfg.port = args[5];

		String mode = args[6];
		hdmscfg.connect();

		System.out.println("Get domain tables......");
		hdmscfg.domainTables = hdmscfg.getDomainTables();
		hdmscfg.primaryEntities = hdmscfg.getPrimaryEntities();

		try {
			newRoot = new Element("Entities");
			document = new Document(newRoot);

			File file = new File(args[0]);

			// Creates the file or truncates it, so any earlier contents are replaced.
			newFileStream = new FileWriter(file, StandardCharsets.UTF_8);

			if (!file.isFile()) {
				throw new IllegalArgumentException(new StringBuffer().append(
						"No such file:").append(args[0]).append(".")
						.toString());
			}
			// Written by hand because only the root element, not the Document, is passed to the
			// outputter, which then emits no declaration.
			newFileStream.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			System.out.println("Processing....");
			if (mode.equalsIgnoreCase("-A")) {
				hdmscfg.writeConfig(true);
			} else if (mode.equalsIgnoreCase("-L")) {
				hdmscfg.writeConfig(false);
			} else {
				System
						.out
						.println(new StringBuffer().append("Illegal mode ")
								.append(args[6]).toString());
				System.exit(2);
			}

			// Indents nested elements by one space and puts each element on its own line.
			XMLOutputter xmlOutputter = new XMLOutputter(" ", true);

			xmlOutputter.output(newRoot, newFileStream);

		} catch (IOException e) {
			System.out.println("Cannot read input file or create xml file.");
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			System.out.println("Please specify an XML source.");
		} finally {
			// Closing flushes the writer, so the declaration and any XML already written reach the
			// file even after a failure.
			try {
				if (newFileStream != null) {
					newFileStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}
}
