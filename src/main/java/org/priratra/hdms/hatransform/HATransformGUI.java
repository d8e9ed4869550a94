/*
 * Runs a batch of holding-area transformations read from an XML file that the user picks.
 * transform loads the project, collects every Transform element with its table attribute and
 * script text, and asks once for overall confirmation. For each element it can then ask whether to
 * apply, skip, cancel or apply all the rest. Each accepted element becomes an initialised
 * Transformer run through a single Task whose dialog is reused across elements. Any exception ends
 * the batch and is shown in an error dialog.
 */
package org.priratra.hdms.hatransform;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.priratra.hdms.holdingarea.Project;
import org.priratra.hdms.util.db.DbConnector;
import org.priratra.hdms.util.db.DbSchemaCache;
import org.priratra.util.FileChooser;
import org.priratra.util.JdomUtils;
import org.priratra.util.gui.ConfirmDialog;
import org.priratra.util.gui.OkSkipCancelDialog;
import org.priratra.util.gui.WindowUtil;
import org.priratra.util.progress.Task;
import org.priratra.util.wm.WMApp;
import org.jdom.Document;
import org.jdom.Element;

/**
 * A GUI interface to the Holding Area transformation process. Upon invocation,
 * a transform definition file is requested from the user via the FileChooser
 * component. Then, this object instantiates a Transformer object for each
 * transform definition, runs it through a Task object, and hands over
 * control.
 *
 */

public class HATransformGUI {

    static final String CONF_DIR = "transform/";
    /**
     * File extension filter passed to the chooser.
     */
    static final String EXTENSION = "xml";
    private JFrame _frame;
    private long _projID;
    private DbSchemaCache _dbsc;
    private Project _proj = null;
    private WMApp _wm = null;

    /**
     * Throws RuntimeException if the WMApp instance cannot be obtained, so construction fails
     * instead of producing a partly set up object.
     */
    public HATransformGUI(JFrame frame) {
        _frame = frame;
        _dbsc = DbSchemaCache.getInstance();
        try {
            _wm = WMApp.getInstance();
        } catch (Exception ex) {
            throw new RuntimeException("Error retrieving WMApp instance: " + ex, ex);
        }
    }

    /**
     * Returns false when no file is chosen, the user declines the first prompt, or an error
     * occurs. Returns true after the loop finishes or when the user cancels at a per-table prompt,
     * even if nothing was applied.
     */
    public boolean transform(int projID) {
        _projID = projID;
        _proj = _dbsc.getProjectProvider().getProject(projID);

        try {
            File transformFile = getFile();
            if (transformFile == null) {
                return false;
            }

            Document doc = JdomUtils.openDocument(transformFile);
            Element root = doc.getRootElement();
            // Only direct children named Transform are processed, in document order.
            List list = root.getChildren("Transform");

            // Request user confirmation

            if (!ConfirmDialog.showConfirmDialog(
                            _frame,
                            "<html>Transformations from file " + transformFile.getName() +
                            " will be applied to project " + _projID +
                            "<br><br>Proceed?", "Apply Holding Area Transformations?")) {
                return false;
            }

            Iterator itr = list.iterator();
            Element trans;
            Task task = null;
             boolean confirmEach = true;
            OkSkipCancelDialog dlg = new OkSkipCancelDialog(_frame, true);
            WindowUtil.setSize(dlg, .5f, .85f, true);

            while (itr.hasNext()) {
                trans = (Element)itr.next();
                String tableName = trans.getAttributeValue("table");
                String script = trans.getText();
                // Any answer code other than 2, 3 or 4 applies this element and keeps asking for
                // the next one.
                if (confirmEach) {
                   int code = dlg.showConfirm("<html>Transform table " + tableName + "<br><br>using script: <br><br><pre>" + script + "</pre><br>",
                                      "Applying Holding Area Transformation");
                    if (code == 3) {
                           // Cancel
                           return true;
                    } else if (code == 2) {
                           // Skip
                           continue;
                    } else if (code == 4) {
                           // Apply the rest without asking
                           confirmEach = false;
                    }
                }

                Transformer transformer = new Transformer(_proj, tableName, script);
                transformer.init();

                // The first element creates the task and sizes and centres its dialog; later
                // elements reuse the same task and dialog through reset.
                if (task == null) {
                        // Instantiate new task.
                        task = new Task(transformer);
                        task.setFrame(_frame);
                        task.getDialog().setSize(500, 400);
                        task.getDialog().setLocationRelativeTo(null);
                } else {
                        task.reset(transformer);
                }

                task.setTitle("Applying Holding Area Transformation on table " + tableName);
                // Only the run for the last element is marked interactive; earlier runs are not.
                task.setInteractive(!itr.hasNext());
                task.start();

                // After a cancelled run, per-table confirmation is switched back on so an earlier
                // apply-all choice does not carry past the cancellation, and the task is reset for
                // the next element.
                if (task.isCancelled()) {
                	confirmEach = true;
                	task.reset(transformer);
                }
            }
            return true;
        } catch (Exception ex) {
             showError(ex, "Error Applying Holding Area Transformation");
             return false;
        }
    }

    /**
     * Opens a file choosing dialog for the user to specify the transformation
     * file to deploy.
     */
    private File getFile() throws IOException {

        // Starting directory for the chooser, resolved against the current working directory.
        File f = new File("transform");
        f = FileChooser.getFile(_frame,
                "Open a Holding Area Transformation File",
                EXTENSION,
                f,
                false,
                false);

        return f;
    }

    private void showError(String msg, String title) {
        JOptionPane.showMessageDialog(_frame, msg, title, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Falls back to the exception's string form when it has no message, so the dialog never shows
     * null.
     */
    private void showError(Exception ex, String title) {
        String msg = ex.getMessage();
        if (msg == null) {
            msg = "" + ex;
        }
        showError(msg, title);
    }

  	/**
  	 * Connects to a named database, then runs the transformation on the project id given as the
  	 * first argument, or on a built-in default. A non-numeric argument is reported and the default
  	 * is kept. System.exit ends the process even while Swing windows remain.
  	 */
  	public static void main(String[] args) throws Exception {
            DbConnector.getInstance("b4dxcentral");
        	JFrame frame = new JFrame("Test");
   	        HATransformGUI xform = new HATransformGUI(frame);
   	        int projID = 616;
       		if (args.length > 0) {
       			try {
       				projID = Integer.parseInt(args[0]);
       			} catch (NumberFormatException ex) {
       				System.err.println(args[0] + " is not a valid number");
       			}
       		}
   	        xform.transform(projID);
		System.exit(0);
    }
}
