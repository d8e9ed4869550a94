/*
 * Runs two user-confirmed passes over a project's logical records, both driven by a mark/sweep XML
 * config. markSweepMark locates the config and keeps the project's non-domain record types that
 * the config names. After confirmation it runs an EntityMarkSweeper per entity under a progress
 * dialog, asking before it replaces an existing working list. markSweepSweep uses the same config
 * lookup and filtering, then after confirmation initializes and sweeps each entity in turn. Both
 * entry points store the project id in a field that the private helpers read, and they report any
 * exception through the log and an error dialog.
 */
package org.priratra.hdms.reconcile.match;

import java.io.File;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Set;
import java.util.logging.Level;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.priratra.hdms.export.XmlChooser;
import org.priratra.hdms.holdingarea.ProjectProvider;
import org.priratra.hdms.match.EntityMarkSweeper;
import org.priratra.hdms.util.db.DbSchemaCache;
import org.priratra.util.LogUtil;
import org.priratra.util.gui.ConfirmDialog;
import org.priratra.util.progress.ProgressDialog;

public class LogicalMarkSweeper {
	static final String CONF_DIR = "conf/marksweep/";
	static final String DEFAULT_RULE = "DefaultMarkSweep";
	static final String EXTENTION = "xml";

	/**
	 * Looks up a working list by the name bound as its only parameter, limited to the group whose
	 * description is 'Data Exchange'.
	 */
	final static String CHECK_WORKING_LIST_NAME_SQL =
		"SELECT rowId FROM working_list "
			+ "WHERE working_list_name = ? AND "
			+ "working_list_group_id = (SELECT working_list_group_id "
			+ "FROM d_working_list_group WHERE working_list_group_desc = 'Data Exchange')";


	private JFrame _frame;
	/**
	 * Set first by each public entry point; getEntityNames and getExistingListNames read it, so
	 * they must run after that assignment.
	 */
	private int _projId;
	/**
	 * Schema cache obtained once; it supplies the project lookup and prepared statements.
	 */
	private DbSchemaCache _dbsc;
	public LogicalMarkSweeper(JFrame frame) {
		_frame = frame;
		_dbsc = DbSchemaCache.getInstance();
	}
/**
 * mark logical records as unmatched per some criteria
 * @param projId
 */
	public boolean markSweepMark(int projId) {
		_projId = projId;
		try {
			// A null file means the bundled default was not found or XmlChooser gave no file; the
			// method then ends with false and no further prompts.
			File file = getFile();
			if (file != null) {
				MarkSweepConf markSweepConf = new MarkSweepConf(file);
				String[] entityNames = getEntityNames(file, markSweepConf);
				// Null covers both a config that names no entities and one whose entities are all
				// absent from this project.
				if (entityNames == null) {
					String message = 
						new StringBuffer().append("None of the tables listed in \"")
							.append(file.getName())
							.append("\" exist in this project").toString();
					showError(
						message,
						"No Records Found for Mark/Sweep");					 
					return false;
				}

				// show entity names to user and confirm their mark sweep choice
				if (ConfirmDialog.showConfirmDialog(_frame,
					getEntityMSInfo(entityNames), "Create Mark/Sweep Working Lists?")) {
					// go ahead and do it for each entity
					for (int i = 0; i < entityNames.length; ++i) {
						String entityName = entityNames[i];
						EntityMarkSweeper entMarkSweeper = new EntityMarkSweeper();
						// Each sweeper gets the project, the entity and that entity's criteria
						// from the config before the replace check and the progress title query
						// it.
						entMarkSweeper.initMark(_projId, entityName, markSweepConf.getCriteria(entityName));
						// Declining the overwrite prompt skips only this entity; the loop carries
						// on with the rest.
						if (canReplaceWorkingList(entMarkSweeper, entityName)){
							ProgressDialog pd = new ProgressDialog(_frame);
							pd.setTitle("Creating Mark/Sweep Working List: " + entMarkSweeper.getWorkingListName());
							pd.start(entMarkSweeper);		
						}
					}
					// Returns true once the user has confirmed, even if every overwrite prompt was
					// declined.
					return true;
				}
			}
			
		} catch (Exception ex) {
			// Any exception from config loading, lookup or marking is shown here, and the method
			// returns false.
			showError(ex, "Error Creating Logical Record Mark Sweep Working List");
		}
		return false;
	}
	//Find existing logical matching working lists
	private String[] getExistingListNames(){
		return EntityMarkSweeper.getExistingWorkingListNames(_dbsc, _projId);
	}
	
	
   /**
    * sweep out unmatched logical records 
    * from previous matching lists
    * @param projId
    */
	public void markSweepSweep(int projId) {
		_projId = projId;
		try {
			getExistingListNames();		
			File file = getFile();
			if (file == null) {
				return;
			}
 
			MarkSweepConf markSweepConf = new MarkSweepConf(file);
			String[] entityNames = getEntityNames(file, markSweepConf);
			if (entityNames == null) {
				String message = 
					new StringBuffer().append("None of the tables listed in \"")
						.append(file.getName())
						.append("\" exist in this project").toString();
				showError(
					message,
					"No Records Found for Mark/Sweep");					 
				return;
			}
			
			if (ConfirmDialog.showConfirmDialog(_frame,
				getEntitySweepInfo(entityNames),
				"Delete unmatched logical records listed in mark/sweep working lists?")) {
				// go ahead and do it for each entity
				for (int i = 0; i < entityNames.length; ++i) {
					String entityName = entityNames[i];
					EntityMarkSweeper entMarkSweeper = new EntityMarkSweeper();
					// Unlike marking, sweeping has no overwrite prompt or progress dialog;
					// initSweep and doSweep run one after the other on the calling thread.
					entMarkSweeper.initSweep(_projId, entityName);
					entMarkSweeper.doSweep();
				}
			}
		} catch (Exception ex) {
			// An exception stops the loop, so entities after the failing one are not swept.
			showError(ex, "Error sweeping unmatched logical records");			
		}
	}
	//If the working list already exists, prompt them to overwrite (replace) it
	private boolean canReplaceWorkingList(EntityMarkSweeper entMarkSweeper, String entityName) {
 		// Returns false only when a list already exists and the user declines to replace it;
 		// otherwise it returns true.
 		boolean match = false;
		match = entMarkSweeper.isAlreadyCreated();
		if (match){ 			
 			if (!ConfirmDialog.showConfirmDialog(_frame,
					new StringBuffer().append("A mark/sweep working list already exists for ")
							.append(entityName).append(" in this project.  Do you want to replace it?")
							.toString(), "Overwrite Existing Working List?")) {
				return false;
			}
		 
		}
		return true;
			 
	}

 
	private File getFile() {
		// Resolves to conf/marksweep/DefaultMarkSweep.xml, looked up through the class loader.
		String resourceName = CONF_DIR + DEFAULT_RULE + "." + EXTENTION;
		URL url = getClass().getClassLoader().getResource(resourceName);
		if (url == null) {
			showError(
				new StringBuffer()
					.append("Can't find default mark sweep default conf file\"")
					.append(resourceName)
					.append("\"")
					.toString(),
				"Default Conf File Missing");
			return null;
		}

		// The bundled resource's file path is handed to XmlChooser with the xml extension, and its
		// result becomes the config file.
		return XmlChooser.getFile(_frame, "Open", EXTENTION, new File(url.getPath()));
	}
	
	private void showError(String message, String tag) {
		// Both showError variants log at SEVERE under the ImportTool logger, then show a modal
		// error dialog titled with the tag.
		LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool").log(Level.SEVERE, message);
		JOptionPane.showMessageDialog(_frame, message, tag, JOptionPane.ERROR_MESSAGE);
	}
	private void showError(Exception ex, String tag) {
		String message = ex.getMessage();
		// Exceptions without a message fall back to their toString, so a bare NullPointerException
		// shows "java.lang.NullPointerException".
		if (message == null)
			message = new StringBuffer().append("").append(ex).toString();
		LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool").log(Level.SEVERE, message, ex);
		JOptionPane.showMessageDialog(_frame, message, tag, JOptionPane.ERROR_MESSAGE);
	}



/**
	 * get entityNames to put up on a prompt for acknowledgement
	 * @param file
	 * @param markSweepConf
	 * @return the project's entity names listed in the conf, or null if none
	 * @throws Exception
	 */
	private String[] getEntityNames(File file, MarkSweepConf markSweepConf) throws Exception {
		// Candidates come from the project's non-domain record types, so the result keeps the
		// project's order rather than the config's.
		String[] recordTypeNames = ProjectProvider.getInstance(_dbsc).getProject(_projId).getNonDomainRecordTypes();
		Set entityNameSet = markSweepConf.getConfEntityNameSet();
		// An empty config set returns null before any project types are compared.
		if (entityNameSet.isEmpty())
			return null;
		ArrayList entityNames = new ArrayList();
		for (int i = 0; i < recordTypeNames.length; ++i) {
			if (entityNameSet.contains(recordTypeNames[i]))
				entityNames.add(recordTypeNames[i]);
		}
		// Returning null instead of an empty array keeps callers from reaching entityNames[0] on
		// an empty array.
		if (entityNames.isEmpty())
			return null;
		String[] sNames = new String[entityNames.size()];
		entityNames.toArray(sNames);
		return sNames;
	}
	private String getEntityMSInfo(String[] entityNames) throws Exception {
		StringBuffer html = new StringBuffer("<h3>A Mark/Sweep Working List Will Be Created for The Following ");
		// Several entities are listed as items under a plural heading; a single one is named
		// inline in the heading.
		if (entityNames.length > 1) {
			html.append("Entities</h3><nl>");
			for (int i = 0; i < entityNames.length; ++i) {
				html.append(
					new StringBuffer().append("<li>").append(entityNames[i]).append("</li>").toString());
			}
			html.append("</nl>");
		} else
			html.append(
				new StringBuffer().append("Entity: ").append(entityNames[0]).append("</h3>").toString());
		return html.toString();
	}
	/**
	 * Always lists every entity, even when there is only one.
	 */
	private String getEntitySweepInfo(String[] entityNames) throws Exception {
	 StringBuffer html = new StringBuffer("<h3>The system will attempt to delete unmatched target logical records from the following lists:</h3>");
		html.append("<nl>");
		for (int i = 0; i < entityNames.length; ++i) {
			html.append(
				new StringBuffer().append("<li>").append(entityNames[i]).append("</li>").toString());
		}
		html.append("</nl>");
		return html.toString();
	}
	/**
	 * For each entity, runs the working-list name check and adds a table row when a list is found.
	 * The statement is closed in the finally block.
	 */
	private String getOverWriteString(String[] entityNames) throws Exception {
		new EntityMarkSweeper();
		StringBuffer html = new StringBuffer();
		PreparedStatement statement = null;
		try {
			statement = _dbsc.getPreparedStatement(CHECK_WORKING_LIST_NAME_SQL);
 
			for (int i = 0; i < entityNames.length; ++i) {
				statement.clearParameters();
				String wlName = "test";
				statement.setString(1, wlName);
				ResultSet rs = statement.executeQuery();
				if (rs.next()) {
					html.append("<tr><td>").append(entityNames[i]).append("</td><td>");
					html.append(wlName).append("</td></tr>");
				}
			}
			// Any appended row is longer than 5 characters, so this checks whether at least one
			// row was added.
			if (html.length() > 5) { 
				// Both inserts go to position 0, so the H1 heading, inserted second, ends up above
				// the table header.
				html.insert(0, "<Table><tr><th>Entity Name</th><th>Working List Name</th></tr>");
				html.insert(0, "<H1>The Follow Working List Will Be Overwritten </H1>");
				html.append("</table>");
			}
		} finally {
			DbSchemaCache.close(statement);
		}
		return html.toString();
	}

}
