/*
 * Shows a modal dialog of HTML help read from a file located through a class-path resource, with a
 * Close button. When the dialog opens at startup it also has a "Show help on startup" checkbox. In
 * startup mode, showHelp first reads the user config XML. The help appears only if the root has a
 * ShowHelpAtStartup child, or if the config cannot be read. Closing with the box cleared removes
 * that child and writes the config back, so later startups skip the help.
 */
package org.priratra.hdms.export;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

import org.priratra.util.ContainerBounds;
import org.priratra.util.JdomUtils;
import org.priratra.util.LogUtil;
import org.jdom.Element;

public class ExportHelp extends JDialog
  implements ActionListener {

  /**
   * Logs under the ExportTool logger name.
   */
  private static Logger _log = LogUtil.getLogger("org.priratra.hdms.export.ExportTool");

  private JCheckBox _showOnStartUp = null;
  private JButton _exitButton;

  private JEditorPane _detailArea = new JEditorPane();

  /**
   * Path of the user config, resolved once here and used by both showAtStartup and saveConfig.
   */
  private String _userConf;

  /**
   * Set only by showAtStartup. While it is null, saveConfig does nothing.
   */
  private Element _root;

  public static final String START_TAG = "ShowHelpAtStartup";
  public static final String USER_CONF = "/conf/UserConfig.xml";
  public static final String HELP_FILE = "/conf/exporthelp.html";

  public ExportHelp(JFrame parent, boolean shouldOpenApplication) {
    super(parent, true);

    Container cp = getContentPane();

    cp.add(createActionButtons(shouldOpenApplication), BorderLayout.SOUTH);
    _detailArea.setEditable(false);
	cp.add(new JScrollPane(_detailArea), BorderLayout.CENTER);
	_detailArea.setContentType("text/html");

    String home = resourcePath(getClass().getResource(USER_CONF));
    _userConf = home;
  }

  private Box createActionButtons(boolean shouldOpenApplication) {
    Box b = Box.createHorizontalBox();
    b.add(Box.createHorizontalGlue());
    if (shouldOpenApplication) {
      _showOnStartUp = new JCheckBox("Show help on startup");
      _showOnStartUp.setSelected(true);
      b.add(_showOnStartUp);
      b.add(Box.createHorizontalGlue());
    }
    _exitButton = addButton(b, "Close", 'C');
    b.add(Box.createHorizontalGlue());
    return b;
  }

  private JButton addButton(Box b, String bText, char mnemonic) {
    JButton result = new JButton(bText);
    result.setMnemonic(mnemonic);
    result.addActionListener(this);
    b.add(result);
    return result;
  }

  /**
   * In startup mode, the method returns before reading or showing anything when the config lacks
   * the start tag. A read error is reported, and the dialog is still shown with whatever text was
   * read.
   */
  public static void showHelp(JFrame parent, boolean shouldOpenApplication) {
    ExportHelp dialog = new ExportHelp(parent, shouldOpenApplication);
    if (shouldOpenApplication) {
      if (dialog.showAtStartup() == false) {
        return;
      }
    }
    dialog.setTitle("HDMS Help Content");
    StringBuffer startUpMessage = new StringBuffer();
    BufferedReader br = null;
    try{
        br = new BufferedReader(new FileReader(resourcePath(dialog.getClass().getResource(HELP_FILE))));
        String message = null;
        // readLine strips line endings, so the lines are joined with no separator. This is
        // harmless for HTML.
        while((message = br.readLine()) != null)
            startUpMessage.append(message);
     }catch(Exception ex){
        JOptionPane.showMessageDialog(dialog, "Error in open help file: " + ex.getMessage(), "Error In Open "+ HELP_FILE, JOptionPane.ERROR_MESSAGE);
        _log.log(Level.WARNING, ex.getMessage() + " exception in ExportHelp.showHelp", ex);
    }finally{
        if (br != null) {
            try {
                br.close();
            } catch (Exception ex) {
                _log.log(Level.WARNING, ex.getMessage() + " exception in ExportHelp.showHelp", ex);
            }
        }
    }
    dialog.setText(startUpMessage.toString());
    dialog.setBounds(ContainerBounds.getMidCenterBounds());
    // The dialog is modal, so this call blocks until it is closed.
    dialog.show();
  }

  /**
   * toURI decodes escapes such as %20 into spaces. If the URL cannot become a File, for example a
   * resource inside a jar, the method falls back to the raw URL path.
   */
  public static String resourcePath(URL url) {
    try {
      return new File(url.toURI()).getPath();
    } catch (Exception ex) {
      return url.getPath();
    }
  }

  private void saveConfig() {
    if (_root == null) {
      return;
    }
    // Removes the first ShowHelpAtStartup child before writing, which turns off the startup help.
    _root.removeChild(START_TAG);
    try {
      JdomUtils.saveElement(_userConf, _root);
    }catch (Exception ex) {
      JOptionPane.showMessageDialog( this, "Error in saving config: " + ex.getMessage(), "Error In Saving Config", JOptionPane.ERROR_MESSAGE);
      _log.log(Level.WARNING, ex.getMessage() +" exception in ExportHelp.saveConfig()", ex);
    }
  }

  private void setText( String message ) {
       _detailArea.setText( message );
  }

  /**
   * The root is detached from its parsed document only in the case where saveConfig may later
   * remove the tag and write it. If the config cannot be read, the method reports the error and
   * returns true, so the help still shows.
   */
  private boolean showAtStartup() {
    try {
      _root = JdomUtils.openDocument(_userConf).getRootElement();
      if (_root.getChild(START_TAG) == null) {
        return false;
      }
      else {
        _root.detach();
        return true;
      }
    }catch (Exception ex) {
      JOptionPane.showMessageDialog(this, "Error in open file: " + ex.getMessage(), "Error In Open "+ _userConf, JOptionPane.ERROR_MESSAGE);
      _log.log(Level.WARNING, ex.getMessage() + " exception in ExportHelp.showAtStartup()", ex);
    }
    return true;
  }

  /**
   * The only registered action is the Close button. The checkbox exists only in startup mode, so
   * only a startup dialog can change the config. The dialog is hidden, not disposed.
   */
  public void actionPerformed(ActionEvent ev) {
    if (_showOnStartUp != null) {
      if (!_showOnStartUp.isSelected()) {
        saveConfig();
      }
    }
    this.setVisible(false);
  }

}
