/*
 * Starts the linking of logical records for a project from a Swing frame. linkAll loads the
 * project and asks the user to confirm. It then builds one LogicalRecordLinker per entity name in
 * the schema cache. Each linker with Custom rows runs as a progress Task in a dialog owned by the
 * frame.
 */
package org.priratra.hdms.hatransform;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.priratra.hdms.holdingarea.Project;
import org.priratra.hdms.util.db.DbConnector;
import org.priratra.hdms.util.db.DbSchemaCache;
import org.priratra.util.gui.ConfirmDialog;
import org.priratra.util.progress.Task;

public class LogicalRecordLinkerGUI
{
   private JFrame           _frame;
   private long          _projID;
   private DbSchemaCache _dbsc;
   /**
    * Null until linkAll loads the project.
    */
   private Project       _proj = null;
   
   public LogicalRecordLinkerGUI(JFrame f)
   {
      _frame = f;
      _dbsc = DbSchemaCache.getInstance();
   }
   
   /** 
    * Link records in the holding area for the whole project,
    * after asking the user for confirmation.
    * Returns true if the linking task was started.
    */ 
   public boolean linkAll(int projID)
   {
      _projID = projID;
      _proj = _dbsc.getProjectProvider().getProject(projID);
      String msg = "<html>Linking up logical records in project " 
         + _projID + "<br><br>Proceed?";
      // When the user declines, no linker is created and false is returned.
      boolean doit = ConfirmDialog.showConfirmDialog(_frame, msg, "Build Logical Records?");

      if (!doit) return false;

      // One linker per logical entity; each links the Custom records of its own table.
      String[] entityNames = _dbsc.getEntityNames();
      for (int i = 0; i < entityNames.length; i++) {
         LogicalRecordLinker lrl = new LogicalRecordLinker(_proj, entityNames[i]);
         // The constructor has already run the count query, so entities without Custom rows get no
         // task or dialog.
         if (lrl.getCount() == 0) continue;
         Task task = new Task(lrl);
         task.setFrame(_frame);
         task.getDialog().setSize(500, 400);
         // A null argument centres the dialog on the screen.
         task.getDialog().setLocationRelativeTo(null);
         task.setTitle("Linking " + entityNames[i] + " records in project " + projID);
         task.start();
      }
   	
      // True once confirmed, even when no entity had rows to link.
      return true;
   }
   
   private void showError(String msg, String title)
   {
      JOptionPane.showMessageDialog(_frame, msg, title, JOptionPane.ERROR_MESSAGE);
   }
   
   /**
    * Falls back to the exception's string form when it has no message; msg is used as the dialog
    * title.
    */
   private void showError(Exception e, String msg)
   {
      String emsg = e.getMessage();
      
      if (emsg == null) {
         emsg = "" + e;
      }
      
      showError(emsg,msg);
   }

   public static void main(String[] args) throws Exception
   {
   	DbConnector.getInstance("b4dxcentral");

   	Project p = null;
   	JFrame frame = new JFrame("Test");
   	long projid = 233;
   	if (args.length > 0) {
   		try {
   			// An invalid argument is reported and the default id is kept.
   			projid = Long.parseLong(args[0]);
   		} catch (NumberFormatException e) {
   			System.err.println(args[0] + " is not a valid number");
   		}
   	}
   		
   	p = DbSchemaCache.getInstance().getProjectProvider().getProject((int) projid);
   	// An empty entity name is passed, and the process then exits.
   	LogicalRecordLinker lrl = new LogicalRecordLinker(p, "");
   	System.exit(0);
    }


}
