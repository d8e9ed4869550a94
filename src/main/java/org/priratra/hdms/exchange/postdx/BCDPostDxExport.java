/*
 * Produces the BCD post-DX exchange outputs for a project using the HoldingAreaExtract template
 * machinery. saveExportLists fills two working lists with the IDs chosen by selection templates:
 * ET records from ELEMENT_SUBNATIONAL and SA records from REFERENCE. The export methods then
 * render three templates, et, sa and uid2bcd, each through its own instance that writes one file
 * in the IBM437 encoding. The static lookups map an entity name to its BCD key column and
 * identifying column.
 */
package org.priratra.hdms.exchange.postdx;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;

import javax.swing.JComponent;

import org.priratra.hdms.holdingarea.Project;
import org.priratra.hdms.reporting.HoldingAreaExtract;
import org.priratra.hdms.reporting.ReportFileChooser;
import org.priratra.hdms.util.Debug;
import org.priratra.hdms.util.WorkingList;
import org.priratra.hdms.util.WorkingListEntityUtil;
import org.priratra.util.wm.WMApp;

public class BCDPostDxExport extends HoldingAreaExtract {

	private static final String ET_SELECTION_TEMPLATE = "conf/wmtemplates/dx_bcd_et_selection.wmt";
	private static final String ET_DATA_ID_COLUMN = "ELEMENT_SUBNATIONAL_ID";
	private static final String ET_ENTITY_NAME = "ELEMENT_SUBNATIONAL";

	private static final String SA_SELECTION_TEMPLATE = "conf/wmtemplates/dx_bcd_sa_selection.wmt";
	private static final String SA_DATA_ID_COLUMN = "REFERENCE_ID";
	private static final String SA_ENTITY_NAME = "REFERENCE";

	private static final String BCD_EXPORT_ACTION_NAME = "BCD_EXPORT";

    private File _etFile = new File("output/et.asc");
    private File _saFile = new File("output/sa.asc");
    private File _uidFile = new File("output/uid2bcd.txt");

	public BCDPostDxExport() {
	    // Every instance, including those made per file by the static export, writes IBM437 text.
	    setOutputEncoding("IBM437");
	    setBCDEvaluationExceptionHandler();
	}

	public boolean saveExportLists(int projID) {

		Project proj = getProjectProvider().getProject(projID);
		String natCode = proj.getNationCode();
		String subnatCode = proj.getSubnationCode();

		// This check runs before the try block, so a missing code throws instead of returning
		// false.
		if (subnatCode == null || natCode == null)
			throw new IllegalStateException("Project properties not set for project " + projID);
		
		WorkingListEntityUtil waru = WorkingListEntityUtil.getInstance();
	
		try {
			WMApp wmApp = WMApp.getInstance();
		
			HashMap params = new HashMap();
			params.put("Project", proj);

			// List names combine the project, the BCD_EXPORT action, the entity and both codes.
			String etListName = WorkingListEntityUtil.buildWorkingListName( projID, BCD_EXPORT_ACTION_NAME, ET_ENTITY_NAME, natCode, subnatCode);

			Debug.println("Creating ET list (" + etListName + ")"); 

			WorkingList etList = new WorkingList(ET_ENTITY_NAME, etListName);
			etList.setWorkingListDesc("EST list of ET Records to be created");

			// The selection template's result is read for the ELEMENT_SUBNATIONAL_ID column, and
			// those IDs are saved to the ET list.
			waru.saveList(etList, waru.getDataIDs(wmApp.evaluateFileTemplate(ET_SELECTION_TEMPLATE, params), ET_DATA_ID_COLUMN), true);

			String saListName = WorkingListEntityUtil.buildWorkingListName( projID, BCD_EXPORT_ACTION_NAME, SA_ENTITY_NAME, natCode, subnatCode);

			Debug.println("Creating SA list (" + saListName + ")");

			WorkingList saList = new WorkingList(SA_ENTITY_NAME, saListName);
			saList.setWorkingListDesc("REFERENCE list of SA Records to be created");

			waru.saveList(saList, waru.getDataIDs(wmApp.evaluateFileTemplate(SA_SELECTION_TEMPLATE, params), SA_DATA_ID_COLUMN), true);

			return true;

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return false;
	}

	public static boolean export(int projID) {
	    // The cast picks the long overload; without it, the call would resolve to this method and
	    // recurse.
	    return export((long)projID);
	}
	
	public boolean export(JComponent c, long projID) {

        ReportFileChooser rfc = ReportFileChooser.getInstance();
        rfc.setLastUsedDir(1, "output");

        // Each chooser starts from the last chosen file, and cancelling any of the three returns
        // false before anything is written.
        _etFile = ReportFileChooser.getFile(c, "Save the et.asc file", "asc", _etFile, true, false);
        if (_etFile == null) return false;

        _saFile = ReportFileChooser.getFile(c, "Save the sa.asc file", "asc", _saFile, true, false);
        if (_saFile == null) return false;

        _uidFile = ReportFileChooser.getFile(c, "Save the uid2bcd.txt file", "txt", _uidFile, true, false);
        if (_uidFile == null) return false;

		// The && chain stops at the first failed export, so later files are not written.
		if (export(projID, "conf/wmtemplates/dx_bcd_et.wmt", _etFile.getPath())
		   && export(projID, "conf/wmtemplates/dx_bcd_sa.wmt", _saFile.getPath())
          && export(projID, "conf/wmtemplates/UIDChangesBCD.wmt", _uidFile.getPath()))
			return true;
		return false;
    }
    
	public static boolean export(long projID) {
		if (export(projID, "conf/wmtemplates/dx_bcd_et.wmt", "output/et.asc")
		   && export(projID, "conf/wmtemplates/dx_bcd_sa.wmt", "output/sa.asc")
          && export(projID, "conf/wmtemplates/UIDChangesBCD.wmt", "output/uid2bcd.txt"))
			return true;
		return false;
	}
         
	/**
	 * A new instance is made per file, so one template's settings never carry into the next. Only
	 * IOException and SQLException are caught and turned into false.
	 */
	public static boolean export(long projID, String wmTemplate, String outputFilename) {

		Debug.println("Exporting to " + outputFilename + " for project " + projID);
		BCDPostDxExport bport = new BCDPostDxExport();

		try  {
			bport.setProjectID(Long.toString(projID));
			bport.setOverwrite(true);
			bport.setWmTemplate(wmTemplate);
			bport.setOutputFileName(outputFilename);
			bport.run();
			Debug.println("  finshed exporting to " + outputFilename);
			return true;
		} catch (IOException ioex) {
			ioex.printStackTrace();
		} catch (SQLException sqle) {
			sqle.printStackTrace();
		}
		Debug.println("  couldn't finish exporting to " + outputFilename);
		return false;
	}

	/**
	 * Names match case-insensitively, so eo gives EO_NUM_BCD; unlisted entities give null.
	 */
	public static String getBCDKeyColumnName(String entityName) {
	    if (entityName.equalsIgnoreCase("REFERENCE"))
	        return "REFERENCE_CODE";
	    else if (entityName.equalsIgnoreCase("CONSERVATION_SITE"))
	        return "SITECODE_BCD";
	    else if (entityName.equalsIgnoreCase("MA"))
	        return "MACODE_BCD";
	    else if (entityName.equalsIgnoreCase("EO"))
	        return "EO_NUM_BCD";
	    else if (entityName.equalsIgnoreCase("ELEMENT_GLOBAL"))
	        return "ELCODE_BCD";
	    else return null;
	}
	    
	/**
	 * For EO and ELEMENT_GLOBAL, the identifying column is the same as the key column.
	 */
	public static String getBCDIdentifyingColumnName(String entityName) {
	    if (entityName.equalsIgnoreCase("REFERENCE"))
	        return "FULL_CITATION";
	    else if (entityName.equalsIgnoreCase("CONSERVATION_SITE"))
	        return "SITE_NAME";
	    else if (entityName.equalsIgnoreCase("MA"))
	        return "MANAGED_AREA_NAME";
	    else if (entityName.equalsIgnoreCase("EO"))
	        return "EO_NUM_BCD";
	    else if (entityName.equalsIgnoreCase("ELEMENT_GLOBAL"))
	        return "ELCODE_BCD";
	    else return null;
	}


	public static void main(String args[]) throws Exception {
		
		 BCDPostDxExport exporter = new BCDPostDxExport();

		 exporter.saveExportLists(275);

	}
	
}
