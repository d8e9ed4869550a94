/*
 * Builds every post-DX export working list named in the ExportSQL entries of the configuration
 * file, for one project. It loads the XML, asks through OverwriteWorkingListsDialog which existing
 * lists to skip, and maps each remaining list name to its config element. A single B4PostDxExport
 * is then initialised and run for each entry in turn, and the loop stops if a run is cancelled.
 * Any exception ends the build with a logged error and an error message box.
 */
package org.priratra.hdms.exchange.postdx;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.priratra.hdms.holdingarea.Project;
import org.priratra.hdms.util.Debug;
import org.priratra.hdms.util.PathUtils;
import org.priratra.hdms.util.db.DbSchemaCache;
import org.priratra.util.JdomUtils;
import org.priratra.util.LogUtil;
import org.priratra.util.gui.ConfirmDialog;
import org.jdom.Document;
import org.jdom.Element;

public class B4PostDxExportGUI {

    public static final String POST_DX_EXPORT_CONFIG_FILE = "/conf/PostDxExportSQL.xml";
    
    private JFrame _frame;
    private int _projID;
    private Project _proj;
    private DbSchemaCache _dbsc;

    private HashMap _sqlSelects = new HashMap(21);

    public B4PostDxExportGUI(JFrame frame) {
        _frame = frame;
        _dbsc = DbSchemaCache.getInstance();
    }

    public boolean buildWorkingLists(int projID) {

        _projID = projID;

        try {
        
        _proj = _dbsc.getProjectProvider().getProject(projID);

        Document postDxConfigDoc = JdomUtils.openDocument(
                new StringBuffer()
                    .append(PathUtils.getApplicationRoot())
                    .append(POST_DX_EXPORT_CONFIG_FILE).toString()
                );
            
        // Each ExportSQL element holds its query as text, with the entity and an optional
        // qualifier as attributes.
        List exportList = postDxConfigDoc.getRootElement().getChildren("ExportSQL");

        B4PostDxExport lister = new B4PostDxExport(_frame);
        
        String existingWLs[] = B4PostDxExport.getExistingWorkingLists(_proj);

        List skipList = null;

        // The overwrite dialog appears only when lists already exist. Cancelling it aborts before
        // any list is built, and names it returns in the skip list are left out.
        if (existingWLs != null && existingWLs.length > 0) {
            OverwriteWorkingListsDialog owd = new OverwriteWorkingListsDialog(_frame, existingWLs);
            owd.setVisible(true);
            if (owd.isCancelled()) return false;
            skipList = owd.getSkipList();
        }

        HashMap wls = new HashMap();

        for (Iterator i = exportList.iterator(); i.hasNext();) {
                    
            Element ele = (Element)i.next();
            
            String entity = ele.getAttributeValue("entity");
            String qualifier = ele.getAttributeValue("qualifier");

            String wlName = 
                B4PostDxExport.buildWorkingListName( _proj, entity, qualifier);

            // The map is keyed by list name, so when two entries name the same list, only the
            // later one is kept.
            if ((skipList == null) || (! skipList.contains(wlName)))
                wls.put(wlName, ele);
        }
        
        // HashMap iteration order is unspecified, so lists are not built in config-file order.
        for (Iterator j = wls.entrySet().iterator(); j.hasNext();) {
            Map.Entry entry = (Map.Entry)j.next();
            String wlName = (String)entry.getKey();
            Element ele = (Element)entry.getValue();
            String entity = ele.getAttributeValue("entity");
            String querySql = ele.getTextTrim();
        
                lister.init(_projID, entity, wlName, querySql);
                Debug.println(new StringBuffer()
                    .append("Creating Post DX Export WL for ")
                    .append(entity).append(", ")
                    .append(lister.getCount()).append(" records.")
                    .toString());

                // Only the last list runs with its dialog shown; earlier ones run
                // non-interactively.
                lister.runInGUI(!j.hasNext());
                if (lister.isCancelled()) break;
        }
        } catch (Exception e) {
            LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool").log(
                Level.SEVERE, 
                new StringBuffer().append(e.getMessage())
                    .append(" error occurred trying to create Post-DX Working List").toString(), e);
            showError(e, "Error Creating Post-DX Working List");
            return false;
        }

        return true;
    }


    /**
     * Asks before replacing an existing list; returns true when no list exists or the user agrees.
     */
    private boolean canReplaceWorkingList(B4PostDxExport lister) {
        if (lister.isAlreadyCreated()) {
            if (!  ConfirmDialog.showConfirmDialog(_frame, "A post-DX working list already exists for " + lister.getEntityName() + " in this project.  Do you want to replace it?", "Overwrite Existing Working List?"))
                    return false;

        }
        return true;
    }

    private void showError(String msg, String title) {
        JOptionPane.showMessageDialog(_frame, msg, title, JOptionPane.ERROR_MESSAGE);
    }

    private void showError(Exception ex, String title) {
        String msg = ex.getMessage();
        // Falls back to the exception's toString when it carries no message.
        if (msg == null) msg = new StringBuffer().append("").append(ex).toString();

        showError(msg, title);
    }
    
}
