package org.priratra.hdms.ruleConfig;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.priratra.hdms.export.ExportFileChooser;
import org.priratra.hdms.util.Debug;
import org.priratra.hdms.util.LogicalSchemaUtil;
import org.priratra.util.JdomUtils;
import org.priratra.util.LogUtil;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Split pane with the rule tree on the left and the rule editor for the selected node on the
 * right, built from the logical schema for one record type.
 */
public class ImportRuleSplitPane extends JSplitPane implements ActionListener
{
    private JSplitPane                 jSplitPane1;
    private JScrollPane                jScrollPane2;
    private JTree                      jTree1;
    private JScrollPane                jScrollPane1;
    private JPanel                     jPanel1;
    private JPanel                     rulesPanel;
    private JLabel                     lblDummy1;
    private JLabel                     lblDummy2;

    private Element                    _root                  = null;
    private RuleTreeNode               _rootNode              = null;
    private DefaultTreeModel           _treeModel             = null;
    private String                     _logicalRecordType     = "";
    private File                       _file                  = null;


    /** Creates new rules panel */
    public ImportRuleSplitPane(String logicalRecordType)
    {
        // The record type must be set before initComponents, which reads it to fetch the schema
        // root.
        _logicalRecordType = logicalRecordType;
        initComponents();

        // Set the RuleTreeNode static variables
        //
        RuleTreeNode.setDefaultTreeModel(_treeModel);
        // These setters are called on the class rather than on this pane, and must follow
        // initComponents because the model and panel are only created there.
        RuleTreeNode.setRulesPanel((RulesPanel)rulesPanel);

        JLabel instructionsLabel = 
          new JLabel("Please navigate the tree to select the level and type of rule you want to configure.");

        // Clears the two spacer labels added in initComponents, so the panel first shows only the
        // instructions.
        rulesPanel.removeAll();
        rulesPanel.add(instructionsLabel);
        ((RulesPanel)rulesPanel).displayAllComponents();

    }

    /** Method initComponents
     *  
     **/
    private void initComponents()
    {

        //
        // Build the JSplitPane
        ///////////////////////////////////////////////////////////////////////////
        //
        this.jScrollPane2 = new JScrollPane();

        // Build the JTree from the logical schema root element
        //
        _root = getRootElement(_logicalRecordType);

        // _root must be set above; the tree, the model and saveAsXML all work from this element.
        _rootNode = RuleTreeNode.buildTree(this._root);
        _treeModel = new DefaultTreeModel(_rootNode);
        jTree1 = new JTree(_treeModel);
        jTree1.setCellRenderer(new RuleTreeCellRenderer());
        // With single selection, getSelectedRuleTreeNode always sees one path.
        jTree1.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

        this.jScrollPane1 = new JScrollPane();
        this.jPanel1 = new JPanel();
        this.rulesPanel = new RulesPanel();
        this.lblDummy1 = new JLabel();
        this.lblDummy2 = new JLabel();


        this.addComponentListener(new ComponentAdapter()
        {
            public void componentResized(ComponentEvent evt)
            {
                componentResizedHandler(evt);
            }
            public void componentHidden(ComponentEvent evt)
            {
                componentHiddenHandler(evt);
            }


        });
        // The cast holds because rulesPanel is always created as a RulesPanel just above.
        this.jTree1.addTreeSelectionListener(
          new RuleTreeSelectionListener(this.jTree1, (RulesPanel) this.rulesPanel ));
        this.jTree1.addComponentListener(new ComponentAdapter()
        {
            public void componentResized(ComponentEvent evt)
            {
                jTree1ComponentResized(evt);
            }
        });
        this.jTree1.addTreeExpansionListener(new TreeExpansionListener()
        {
            public void treeExpanded(TreeExpansionEvent evt)
            {
                jTree1TreeExpanded(evt);
            }
            public void treeCollapsed(TreeExpansionEvent evt)
            {
                jTree1TreeCollapsed(evt);
            }
        });

        this.jScrollPane2.setViewportView(this.jTree1);
        this.setLeftComponent(this.jScrollPane2);


        //
        // Build the rulesPanel
        ///////////////////////////////////////////////////////////////////////////
        //
        this.jPanel1.setLayout(new FlowLayout(FlowLayout.LEFT));

        this.rulesPanel.setLayout(new GridBagLayout());
        this.rulesPanel.addComponentListener(new ComponentAdapter()
        {
            public void componentResized(ComponentEvent evt)
            {
                rulesPanelComponentResized(evt);

            }
        });

        // Add the dummy label to force the rulesPanel off to the left
        //
        this.lblDummy1.setText("jLabel1");
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        // Spacer in column 0, row 0; weightx 0.5 takes part of the spare width so the rules
        // content is pushed to the left.
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.weightx = 0.5D;
        rulesPanel.add(lblDummy1, gridBagConstraints1);

        // Add the dummy label to force the rulesPanel off to the top
        //
        lblDummy2.setText("jLabel2");
        // Second spacer in column 0, row 1, below the first, also taking part of the spare width.
        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 1;
        gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints2.weightx = 0.5D;
        rulesPanel.add(lblDummy2, gridBagConstraints2);

        // Wrapping rulesPanel in a left-aligned FlowLayout panel keeps it at its preferred size
        // and on the left inside the scroll pane.
        this.jPanel1.add(this.rulesPanel);

        // Put the rules panel on the right side of the split pane
        //
        this.jScrollPane1.setViewportView(this.jPanel1);
        this.setRightComponent(this.jScrollPane1);

    }

    private void jTree1ValueChanged(TreeSelectionEvent evt)
    {
        //-- DEBUG CODES
        Debug.println("getPaths returns " + evt.getPaths().length + " node(s)");
        Debug.println("  The lead selectio path is "
                + evt.getNewLeadSelectionPath());
        Debug.println("  The Old lead selection path is "
                + evt.getOldLeadSelectionPath());
        Debug.println();

        TreePath[] paths = evt.getPaths();
        for (int i = 0; i < paths.length; i++)
        {
            Debug.println("  " + paths[i].toString() + " "
                    + "was selected = " + evt.isAddedPath(paths[i]));
        }
    }

    final void rulesPanelComponentResized(ComponentEvent evt)
    {
    }

    final void componentResizedHandler(ComponentEvent evt)
    {
    }

    final void componentHiddenHandler(ComponentEvent evt)
    {
    }

    final void jTree1ComponentResized(ComponentEvent evt)
    {
    }

    private void jTree1TreeCollapsed(TreeExpansionEvent evt)
    {

    }

    private void jTree1TreeExpanded(TreeExpansionEvent evt)
    {

    }


    private void exitForm(WindowEvent evt)
    {
        System.exit(0);
    }


    private Element getRootElement(String logicalRecordType)
    {
        return LogicalSchemaUtil.getRootElement(logicalRecordType);
    }

    public RulesPanel getRulesPanel()
    {
        return (RulesPanel) this.rulesPanel;
    }

    public RuleTreeNode getSelectedRuleTreeNode()
    {
        // Needs a selected node; with no selection getSelectionPath returns null and this line
        // throws.
        return (RuleTreeNode) this.jTree1.getSelectionPath().getLastPathComponent();
    }


    // -------------------------------------------------------------------------
    // main
    // -------------------------------------------------------------------------
    public static void main(String args[])
    {
    }

    /**
     *  Handles button clicks
     **/
    public void actionPerformed(ActionEvent evt)
    {
        String title = "Under Construction";
        //
        // Ok button
        //
        String actionCommand = evt.getActionCommand();
        if ("Ok".equalsIgnoreCase(actionCommand))
        {
            JOptionPane.showMessageDialog(null,
              "This button will save the rule set and exit this window.",
              title, JOptionPane.INFORMATION_MESSAGE);
        }
        //
        // Cancel button
        //
        else
            if ("Cancel".equalsIgnoreCase(actionCommand))
            {
                JOptionPane.showMessageDialog(null,
                  "This button will exit this window without saving changes to the rule set.",
                  title, JOptionPane.INFORMATION_MESSAGE);
            }
            //
            // Save Rule Set button
            //
            else
                if ("Save rule set".equalsIgnoreCase(actionCommand))
                {
                    JOptionPane.showMessageDialog(null,
                      "This button will save the rule set without exiting the window.",
                      title, JOptionPane.INFORMATION_MESSAGE);
                    // Passing true always opens the file chooser, even when the rule set was saved
                    // before.
                    saveAsXML(true);
                }
                //
                // Open Rule Set button
                //
                else
                    if ("Open rule set".equalsIgnoreCase(actionCommand))
                    {
                        JOptionPane.showMessageDialog(null,
                          "This button will open a saved rule set",
                          title, JOptionPane.INFORMATION_MESSAGE);
                    }

    }


    /**
     *  Call rule node's marshallRules() method
     *  to marshall rule criteria and action objects to
     *  JDOM elements.  This will allow us to save 
     *  this rule set to an external XML format ruleset
     *  file.
     **/
    private void marshallRules()
    {

        // Walk the tree depth first and for each rule node
        // invoke its marshallRules() method.
        //
        Enumeration depthFirstSearch = _rootNode.depthFirstEnumeration();

        // Depth-first order reaches children before their parents; only RulesNode entries carry
        // rule objects to marshall.
        RuleTreeNode ruleNode = null;
        while (depthFirstSearch.hasMoreElements())
        {
            ruleNode = (RuleTreeNode) depthFirstSearch.nextElement();
            if (ruleNode instanceof RulesNode)
            {
                // Marshall the ruleCriteria and ruleAction
                // objects to their respective JDOM element instances
                //
                ((RulesNode) ruleNode).marshallRules();
            }
        }
    }


    /**
     *  Saves rule set as an external XML file
     *@return  true if the rule set was saved.
     **/
    public boolean saveAsXML(boolean promptForFile)
    {
        //-- Prepare for writing to the external file
        Document jdomDocument = _root.getDocument();
        // Only a file chooser returning null skips the save; then nothing is marshalled and false
        // is returned.
        XMLOutputter xmlOutputter = new XMLOutputter();
        File exportFile = null;
        boolean isSaved = false;

        //-- Request the save file information
        if (!promptForFile
          && null != _file)
        {
            exportFile = _file;
        }
        else
        {
            // Suggested name is the record type plus "_RST", so type "X" gives "X_RST".
            exportFile = ExportFileChooser.getSaveRulesetFile(
              this, "Save Rule Set", this._logicalRecordType + "_RST");
        }


        if (null != exportFile)
        {
            // Rule objects are written into their JDOM elements first, so the saved document holds
            // the current edits.
            marshallRules();

            //-- Save the whole rule set to the file
            try
            {
                // Saves the whole document that owns _root.
                JdomUtils.saveDocument(exportFile, jdomDocument);
                isSaved = true;
                // _file changes only after a successful write, so a failed save keeps the previous
                // target.
                _file = exportFile;
                JOptionPane.showMessageDialog(null, "Ruleset successfully saved to " + _file.getName());
            }
            catch (IOException exc)
            {
                // Failures are logged under the ImportTool logger name and shown to the user; the
                // method then returns false.
                LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool").log(Level.SEVERE, "Error saving rule set:\n" + exc.getMessage(), exc);
                JOptionPane.showMessageDialog(null, "Error saving rule set:\n" + exc.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        }

        return isSaved;
    }



    /**
     *  Loads rule set from an external XML file
     *@return  true if the rule set was loaded.
     **/
    public boolean loadFromXML(String logicalRecordType)
    {
        File exportFile = null;

        //-- Request the open file information
        exportFile =
          ExportFileChooser.getOpenRulesetFile(
            this, "Open Rule Set", logicalRecordType + "_RST");


        boolean isLoaded = false;

        if (null != exportFile)
        {
            try
            {
                //-- Load/open the document to be used for ruleset configuration
                //-- using the static JdomUtils.openDocument method to manage
                //   the SAXBuilder instance for us.
                _root = JdomUtils.openDocument(exportFile.toString()).getRootElement();

                _rootNode = RuleTreeNode.buildTree(this._root);
                // Runs before the new model is installed; the modal warning blocks until
                // dismissed, while the tree still shows the previous model.
                warnAboutMissingCriteriaFiles();
                
                _treeModel = new DefaultTreeModel(_rootNode);
                // The class-level model must match the tree's model, so both are set together.
                RuleTreeNode.setDefaultTreeModel(_treeModel);
                jTree1.setModel(_treeModel);
                jTree1.repaint();

                // Remember which rule set was read
                this._file = exportFile;
                isLoaded = true;

            }
            catch (Exception exc)
            {
                LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool").log(Level.SEVERE, "Error opening rule set: " + exportFile + ": " + exc.getMessage(), exc);
                JOptionPane.showMessageDialog(null,
                  "Error opening rule set: " + exportFile + ": " + exc.getMessage(),
                  "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
        return isLoaded;
    }


    public String getLogicalRecordType()
    {
        return _logicalRecordType;
    }
    public File getFile()
    {
        return _file;
    }

    public boolean isDirtyRuleset()
    {
        boolean retval = false;

        // No tree counts as clean; otherwise any dirty child marks the rule set dirty.
        if (null != _rootNode)
        {
            if (0 < _rootNode.getDirtyChildCount())
                retval = true;
        }

        return retval;
    }

    /*
     *  Returns a vector of names of criteria files belonging
     *  to this ruleset for which no criteria file currently exists.
     **/
    public Vector listMissingCriteriaFiles()
    {

        // Names are the keys, so a name reported by several RulesNode entries appears once.
        // Hashtable rejects null keys, so a null name throws here.
        Hashtable missingFiles = new Hashtable();
        Vector retval = new Vector();

        Enumeration depthFirstSearch = null;
        RulesNode rulesNode = null;
        RuleTreeNode currentNode = null;
        String criteriaFileName = "";

        //-- Walk the ruleset and add the missing criteria file names
        //   to the missingFiles hashtable.
        //-- Keys in a hashtable are unique so the hashtable will prevent duplication.
        depthFirstSearch = _rootNode.depthFirstEnumeration();

        while (depthFirstSearch.hasMoreElements())
        {
            currentNode = (RuleTreeNode) depthFirstSearch.nextElement();
            if (currentNode instanceof RulesNode)
            {
                rulesNode = (RulesNode) currentNode;
                Vector criteriaFiles = rulesNode.listMissingCriteriaFiles();

                // If a rulesnode has missing criteria files 
                // we get a vector with all their names.  
                // Populate the hashtable in this case.
                //
                if (0 < criteriaFiles.size())
                {
                    for (int i = 0; i < criteriaFiles.size(); i++)
                    {
                        criteriaFileName = (String) criteriaFiles.get(i);
                        if (!missingFiles.containsKey(criteriaFileName))
                        {
                            missingFiles.put(criteriaFileName, "missing");
                        }
                    }
                }

            }
        }

        // Turn the hashtable of missing file names
        // into a vector for easy handling.
        //
        Enumeration missingIterator = missingFiles.keys();
        while (missingIterator.hasMoreElements())
        {
            retval.add(missingIterator.nextElement());
        }

        return retval;
    }

    /*
     *  Returns true if a request for missing criteria files 
     *  is required and if it is issued by this method.
     **/
    public boolean warnAboutMissingCriteriaFiles()
    {
        boolean retval = false;

        Vector criteriaFiles = null;

        //-- Walk the ruleset and if any missing criteria files
        //   are found, alert the user.
        //
        criteriaFiles = listMissingCriteriaFiles();
        // No dialog is shown and false is returned when no files are missing.
        if (0 < criteriaFiles.size())
        {
            retval = true;
            String userDirectory = System.getProperty("user.dir");
            String sep = System.getProperty("file.separator");
            
            JTextArea list = new JTextArea();
            JScrollPane listScroller = new JScrollPane();
            
            list.setEditable(false);
            list.setBackground(Color.lightGray);
            
            list.append("The following criteria files used by this Rule Set are missing.");
            list.append("\nPlease copy the missing criteria files to directory");
            // For user.dir "/home/u" on Unix this shows "/home/u/rulecriteria".
            list.append("\n" + userDirectory + sep + "rulecriteria");
            list.append("\nor edit this Rule Set to recreate or replace the missing criteria files.\n");
            
            for (int i = 0; i < criteriaFiles.size(); i++)
            {
                String missingFileName = (String) criteriaFiles.get(i);
                // Numbering starts at 1 for the user, so the first name shows as "1. name".
                list.append("\n" + (i + 1) + ". " + missingFileName);
            }
            
            // The scroll pane keeps a long list from growing the dialog past the screen.
            listScroller.setViewportView(list);
            
            JOptionPane.showMessageDialog(null, listScroller, 
              "Missing Criteria Files",
               JOptionPane.WARNING_MESSAGE);
        }
        return retval;
    }



}
