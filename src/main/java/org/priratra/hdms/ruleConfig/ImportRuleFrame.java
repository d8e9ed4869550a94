/*
 * Provides a Swing window for editing the import rules of one logical record type. The constructor
 * loads conf/entities/<type> as a JDOM tree, wraps it in RuleTreeNode objects shown in a JTree,
 * and hands a RulesPanel, together with the tree, to the tree's selection listener. _root,
 * _rootNode and _treeModel are the shared state. Save Rule Set first has each RulesNode marshall
 * its rules and then writes the document that owns _root, while Open Rule Set replaces all three
 * from a chosen file. Closing the window ends the whole program.
 */
package org.priratra.hdms.ruleConfig;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.priratra.hdms.export.ExportFileChooser;
import org.priratra.hdms.util.Debug;
import org.priratra.util.LogUtil;
import org.jdom.Element;

/**
 * Frame for configuring the import rules of a logical record type.
 */
public class ImportRuleFrame extends javax.swing.JFrame implements ActionListener {
    /**
     * Logger registered under the import tool's category name; this class writes only SEVERE
     * entries to it.
     */
    private static Logger _log = LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool");

    /**
     * Placeholder label added by initComponents; the constructor removes it, with everything else,
     * from rulesPanel.
     */
    private javax.swing.JLabel lblDummy1;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JPanel rulesPanel;
    private javax.swing.JSplitPane jSplitPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JLabel lblDummy2;
    private javax.swing.JPanel jPanel1;

    private javax.swing.JTree jTree1;
    /**
     * JDOM root of the rule set currently shown; it is null if the entity file failed to load, in
     * which case saveAsXML refuses to save.
     */
    private org.jdom.Element _root = null;
    /**
     * Tree-node wrapper built from _root by RuleTreeNode.buildTree; marshallRules walks it.
     */
    private org.priratra.hdms.ruleConfig.RuleTreeNode _rootNode = null;
    private javax.swing.tree.DefaultTreeModel _treeModel = null;
    /**
     * Entity type name; it selects the config file and sets the window title and the default save
     * file name.
     */
    private String _logicalRecordType = "";




    /** Creates new form ImportRuleFrame  */
    public ImportRuleFrame(String entityType) {
        // Must be set before initComponents, which reads it to find the config file and to build
        // the title.
        _logicalRecordType = entityType;        
        initComponents();
        javax.swing.JLabel instr = new javax.swing.JLabel(
            "Please navigate the tree to select the level and type of rule you want to configure.");
        // Replaces the two placeholder labels with the instruction text.
        rulesPanel.removeAll();
        rulesPanel.add(instr);
        ((RulesPanel)rulesPanel).displayAllComponents();
        JPanel buttonPanel = new JPanel();
        JButton ok_button = new JButton("Ok");
        JButton cancel_button = new JButton("Cancel");
        JButton save_rules = new JButton("Save Rule Set");
        JButton open_rules = new JButton("Open Rule Set");

        // All four buttons share this frame as their listener; actionPerformed tells them apart by
        // action command, which defaults to the button text.
        ok_button.addActionListener(this);
        cancel_button.addActionListener(this);
        save_rules.addActionListener(this);
        open_rules.addActionListener(this);
        
        buttonPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.CENTER));
        buttonPanel.add(ok_button);
        buttonPanel.add(cancel_button);
        buttonPanel.add(save_rules);
        buttonPanel.add(open_rules);
        getContentPane().add(buttonPanel, java.awt.BorderLayout.SOUTH);

        // Sized to nearly fill the screen and offset by (5,10); for example, a 1920×1080 screen
        // gives a 1910×1060 window.
        Dimension d = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        setSize(d.width-10, d.height-20);
        setLocation(5,10);
    }
  /**
   * Code to initialize the GUI
   */
    private void initComponents() {//GEN-BEGIN:initComponents
        jSplitPane1 = new javax.swing.JSplitPane();
        jScrollPane2 = new javax.swing.JScrollPane();
        // The rule tree is built before the other components; getRootElement returns null after
        // logging any failure.
        _root = getRootElement(_logicalRecordType);
        _rootNode = RuleTreeNode.buildTree(_root);
        _treeModel = new DefaultTreeModel(_rootNode);
        jTree1 = new javax.swing.JTree(_treeModel);
        // Only one tree node can be selected at a time.
        jTree1.getSelectionModel().setSelectionMode(javax.swing.tree.TreeSelectionModel.SINGLE_TREE_SELECTION);

        jScrollPane1 = new javax.swing.JScrollPane();
        jPanel1 = new javax.swing.JPanel();
        rulesPanel = new RulesPanel();
        lblDummy1 = new javax.swing.JLabel();
        lblDummy2 = new javax.swing.JLabel();

        setTitle("Import Rule Configuration for " + _logicalRecordType);
        addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentResized(java.awt.event.ComponentEvent evt) {
                componentResizedHandler(evt);
            }
            public void componentHidden(java.awt.event.ComponentEvent evt) {
                componentHiddenHandler(evt);
            }
        });

        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                exitForm(evt);
            }
        });

        // Selection changes go to a RuleTreeSelectionListener that holds both the tree and the
        // rules panel. Because the listener is attached to the JTree itself, it keeps working
        // after loadFromXML swaps in a new model.
        jTree1.addTreeSelectionListener(new RuleTreeSelectionListener(jTree1, (RulesPanel)rulesPanel));

        jTree1.addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentResized(java.awt.event.ComponentEvent evt) {
                jTree1ComponentResized(evt);
            }
        });
        jTree1.addTreeExpansionListener(new javax.swing.event.TreeExpansionListener() {
            public void treeExpanded(javax.swing.event.TreeExpansionEvent evt) {
                jTree1TreeExpanded(evt);
            }
            public void treeCollapsed(javax.swing.event.TreeExpansionEvent evt) {
                jTree1TreeCollapsed(evt);
            }
        });

        jScrollPane2.setViewportView(jTree1);

        jSplitPane1.setLeftComponent(jScrollPane2);

        jPanel1.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

        // GridBagLayout is used for the two placeholder labels, which sit in rows 0 and 1 and
        // stretch horizontally.
        rulesPanel.setLayout(new java.awt.GridBagLayout());

        rulesPanel.addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentResized(java.awt.event.ComponentEvent evt) {
                rulesPanelComponentResized(evt);
            }
        });

        lblDummy1.setText("jLabel1");
        java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.weightx = 0.5;
        rulesPanel.add(lblDummy1, gridBagConstraints1);

        lblDummy2.setText("jLabel2");
        java.awt.GridBagConstraints gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 1;
        gridBagConstraints2.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints2.weightx = 0.5;
        rulesPanel.add(lblDummy2, gridBagConstraints2);

        jPanel1.add(rulesPanel);

        jScrollPane1.setViewportView(jPanel1);

        jSplitPane1.setRightComponent(jScrollPane1);

        getContentPane().add(jSplitPane1, java.awt.BorderLayout.CENTER);

        // pack sizes the frame to its contents; the constructor then replaces that size with the
        // screen-based one.
        pack();
    }//GEN-END:initComponents

    /**
     * Prints, through Debug, each path in a selection event, whether it was added or removed, and
     * the new and old lead paths.
     */
    private void jTree1ValueChanged(javax.swing.event.TreeSelectionEvent evt) {
        TreePath[] paths = evt.getPaths();
        Debug.println("getPaths returns " + paths.length + " node(s)");
        Debug.println("  The lead selectio path is " + evt.getNewLeadSelectionPath());
        Debug.println("  The Old lead selection path is " + evt.getOldLeadSelectionPath());
        Debug.println();
        for (int i=0; i < paths.length; i++) {
            Debug.println("  " + paths[i].toString() + " was selected = " + evt.isAddedPath(paths[i]));
        }
    }

    final void rulesPanelComponentResized(java.awt.event.ComponentEvent evt) {//GEN-FIRST:event_rulesPanelComponentResized
        // Add your handling code here:
    }//GEN-LAST:event_rulesPanelComponentResized

    final void componentResizedHandler(java.awt.event.ComponentEvent evt) {//GEN-FIRST:event_componentResizedHandler
        // Add your handling code here:
    }//GEN-LAST:event_componentResizedHandler

    final void componentHiddenHandler(java.awt.event.ComponentEvent evt) {//GEN-FIRST:event_componentHiddenHandler
        // Add your handling code here:
    }//GEN-LAST:event_componentHiddenHandler

    final void jTree1ComponentResized(java.awt.event.ComponentEvent evt) {//GEN-FIRST:event_jTree1ComponentResized
        // Add your handling code here:
    }//GEN-LAST:event_jTree1ComponentResized

    private void jTree1TreeCollapsed(javax.swing.event.TreeExpansionEvent evt) {//GEN-FIRST:event_jTree1TreeCollapsed
        // Add your handling code here:
    }//GEN-LAST:event_jTree1TreeCollapsed

    private void jTree1TreeExpanded(javax.swing.event.TreeExpansionEvent evt) {//GEN-FIRST:event_jTree1TreeExpanded
        // Add your handling code here:
    }//GEN-LAST:event_jTree1TreeExpanded

    /** Exit the Application */
    final void exitForm(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_exitForm
        // Ends the whole JVM, not just this window, when the window is closed.
        System.exit(0);
    }//GEN-LAST:event_exitForm

    /**
     * Opens conf/entities/<type> relative to the working directory; any exception is logged and
     * null is returned, so the frame still opens.
     */
    private Element getRootElement(String logicalRecordType) {
        Element results = null;
        try {
            org.jdom.Document d = org.priratra.util.JdomUtils.openDocument("conf/entities/" + logicalRecordType);
            results = d.getRootElement();
        } catch (Exception ex) {
            _log.log(Level.SEVERE, ex.getMessage() + " Error in config file for entity " + logicalRecordType, ex);
        }
        return results;
    }

    public RulesPanel getRulesPanel() {
        return (RulesPanel)rulesPanel;
    }

    /**
    * @param args the command line arguments
    */
    public static void main(String args[]) {
        // Starts the editor for the ELEMENT_GLOBAL entity, which reads
        // conf/entities/ELEMENT_GLOBAL.
        new ImportRuleFrame("ELEMENT_GLOBAL").show();
    }

    public void actionPerformed(ActionEvent ae) {
        String wn = "Under Construction";
        String acom = ae.getActionCommand();
        // Commands are compared case-insensitively, so the button text "Save Rule Set" matches
        // "Save rule set". Ok and Cancel only show a notice; Save and Open show a notice and then
        // act.
        if ("Ok".equalsIgnoreCase(acom)) JOptionPane.showMessageDialog(null, "This button will save the rule set and exit this window.", wn, JOptionPane.INFORMATION_MESSAGE);
        else if ("Cancel".equalsIgnoreCase(acom)) JOptionPane.showMessageDialog(null, "This button will exit this window without saving changes to the rule set.", wn, JOptionPane.INFORMATION_MESSAGE);
        else if ("Save rule set".equalsIgnoreCase(acom)) {
            JOptionPane.showMessageDialog(null, "This button will save the rule set without exiting the window.", wn, JOptionPane.INFORMATION_MESSAGE);
            saveAsXML();
        }
        else if ("Open rule set".equalsIgnoreCase(acom)) {
            JOptionPane.showMessageDialog(null, "This button will open a saved rule set", wn, JOptionPane.INFORMATION_MESSAGE);
            loadFromXML();
        }
    }

    private void marshallRules() {
        Object o = null;
        // Walks every node of the current tree and asks each RulesNode to marshall its rules;
        // saveAsXML runs this just before writing the document.
        Enumeration nodes = _rootNode.depthFirstEnumeration();
        Object nex = null;
        while (nodes.hasMoreElements()) {
            nex = (RuleTreeNode)nodes.nextElement();
            if (nex instanceof RulesNode) {
                ((RulesNode)nex).marshallRules();
            }
        }
    }

    private void saveAsXML() {
        // With no rule set loaded there is no document to write, so the user is told and nothing
        // is saved.
        if (_root == null) {
            JOptionPane.showMessageDialog(null, "No rule set is loaded; nothing to save.", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The document that owns the current _root is written, not a newly built one.
        org.jdom.Document doc = _root.getDocument();
         org.jdom.output.XMLOutputter myOutputter = new org.jdom.output.XMLOutputter();

        // The default file name is the entity type plus _RST, for example ELEMENT_GLOBAL_RST. A
        // null file ends the save with nothing changed.
        File sfile = ExportFileChooser.getSaveRulesetFile(this, "Save Rule Set", _logicalRecordType + "_RST");
        if (sfile != null) {
            // Rules are marshalled only after a file is chosen, so cancelling the chooser leaves
            // the tree as it was.
            marshallRules();
            try {
                org.priratra.util.JdomUtils.saveDocument(sfile, doc);
            }
            catch (java.io.IOException ioe) {
                _log.log(Level.SEVERE, ioe.getMessage() + " Error saving rule set.", ioe);
                JOptionPane.showMessageDialog(null, "Error saving rule set.", "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    private void loadFromXML() {
        File rfile = ExportFileChooser.getOpenRulesetFile(this, "Open Rule Set", _logicalRecordType + "_RST");
        if (rfile != null) {
            Element r = null;
            try {
                // The file is parsed before any field changes, so a file that fails to open leaves
                // the current _root, tree and model as they were.
                r = org.priratra.util.JdomUtils.openDocument(rfile.toString()).getRootElement();
                _root = r;
                _rootNode = RuleTreeNode.buildTree(_root);
                _treeModel = new DefaultTreeModel(_rootNode);
                // Setting a new model on the same JTree keeps its listeners, so the selection
                // listener and rules panel serve the loaded rule set.
                jTree1.setModel(_treeModel);
                jTree1.repaint();
            }
            catch (Exception e) {
                _log.log(Level.SEVERE, e.getMessage() + " error opening rule set: " + rfile, e);
                JOptionPane.showMessageDialog(null, "Error opening rule set: " + rfile, "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
} // class
