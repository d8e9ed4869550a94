package org.priratra.hdms.export;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

import org.priratra.util.ContainerBounds;
import org.priratra.util.JdomUtils;
import org.priratra.util.LogUtil;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Show a message box with detailed information on steps to add password
 * protection to a zip file
 *
 */
public class NoPassWordZip extends JDialog


    implements ActionListener {

    /**
     * Logs under the export tool's logger name.
     */
    private static Logger _log = LogUtil.getLogger("org.priratra.hdms.export.ExportTool");

    private JCheckBox _showOnStartUp = null;

    /**
     * Exit button.
     */
    private JButton _exitButton;

    private JEditorPane _detailArea = new JEditorPane();

    private String _userConf;

    private Element _root;

    public static final String START_TAG = "ShowNoPassWordWarning";

    public static final String USER_CONF = "/conf/UserConfig.xml";

    /**
     * USER_CONF must be on the class path. Its file path is where the setting is read and saved.
     */
    public NoPassWordZip (JDialog owner_, boolean showStartUpOption_) {
        super(owner_, true); // true means modal

        Container cp = getContentPane ();

        // Pane to hold the exit button on the bottom
        Box buttonBox = createActionButtons(showStartUpOption_);

        // Add the button panel to the bottom
        cp.add(buttonBox, BorderLayout.SOUTH);

        _detailArea.setEditable(false);

        cp.add(new JScrollPane(_detailArea), BorderLayout.CENTER);
        // HTML, so the <br> in the message renders as a line break.
        _detailArea.setContentType("text/html");
        _userConf = ExportHelp.resourcePath(this.getClass().getResource(USER_CONF));
    }

    /**
     * Create the buttons and put them in a Box container
     */
    private Box createActionButtons (boolean showStartUpOption_) {
        Box buttonBox = Box.createHorizontalBox();  // horizontal by default

        // glue to distribute the spacing
        buttonBox.add(Box.createHorizontalGlue());

        // Optional "Remind me next time" checkbox
        if (showStartUpOption_){

            // Ticked by default, so closing without touching it keeps the reminder.
            _showOnStartUp = new JCheckBox("Remind me next time");
            _showOnStartUp.setSelected(true);
            buttonBox.add(_showOnStartUp);

            buttonBox.add(Box.createHorizontalGlue());
        }
        _exitButton = addButton(buttonBox, "Close", 'C');

        // glue to distribute the spacing
        buttonBox.add(Box.createHorizontalGlue());

        return buttonBox;
    }

    ///////////////////////////////////////////////////////////////
    //Add a button to the button panel and attach an action listener
    ///////////////////////////////////////////////////////////////
    /**
     *
     * @return the button that was added
     */
    private JButton addButton (Box buttonBox_, String label_,char mnemonic_) {
        JButton button = new JButton(label_);
        button.setMnemonic(mnemonic_);
        button.addActionListener(this);
        buttonBox_.add(button);
        return button;
    }

    /**
     * Shows the warning unless the user config has turned it off
     *
     */
    public static void showNoPassWord(JDialog owner_, String fileName){
        NoPassWordZip dial = new NoPassWordZip(owner_, true);

        if (!dial.showAtStartup()) {
            return;
        }

        // Put up the irritating dialog
        dial.setTitle("Exported File Without Password Protection");

        StringBuffer text = new StringBuffer();
        text.append("The export zip file you created (" + fileName);
        text.append(") has no password protection.<br>");
        text.append("If you want the export zip file to be protected by a password,");
        text.append(" you can zip it again using Winzip and add a password");
        text.append(" to it. Winzip is smart enough that it will not try to compress");
        text.append(" your file again.");

        dial.setText(text.toString());


        dial.setBounds(ContainerBounds.getSmallCenterBounds());
        dial.show();
    }

    /**
     * Removing START_TAG turns the warning off for later runs. The whole root held from
     * showAtStartup is written back to _userConf.
     */
    private void saveConfig(){
        _root.removeChild(START_TAG);
        try {
            JdomUtils.saveElement(_userConf, _root);
        } catch (Exception  e) {
            String mesg = e.getMessage() + " exception caught in NoPassWordZip.saveConfig()";
            _log.log(Level.SEVERE, mesg, e);
            JOptionPane.showMessageDialog(this,
                                          "Error in saving config: " + e.getMessage(),
                                          "Error In Saving Config",
                                          JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Keeps the loaded root in _root for saveConfig. A read failure returns true, so the warning
     * errs toward showing.
     */
    private boolean showAtStartup() {
        try {
            Document doc = JdomUtils.openDocument(_userConf);

            _root = doc.getRootElement();

            Element ele = _root.getChild(START_TAG);
            if (ele == null) {
                return false;
            }
            _root.detach();
            return true;
        } catch (Exception  e) {
            String mesg = e.getMessage() + " exception caught in NoPassWordZip.showAtStartup()";
            _log.log(Level.SEVERE, mesg, e);
            JOptionPane.showMessageDialog(this,
                                          "Error in open file: " + e.getMessage(),
                                          "Error In Open " + _userConf,
                                          JOptionPane.ERROR_MESSAGE);
            return true;
        }
    }

    private void setText (String msg_) {
        _detailArea.setText(msg_);
    }

    /**
     * Handles all the button actions.
     * @param e button action event
     */
    public void actionPerformed (ActionEvent e) {
        // Close the warning box
        if (_showOnStartUp != null && !_showOnStartUp.isSelected()) {
            saveConfig();
        }
        setVisible(false);
    }
}
