/*
 * Builds a Swing window with a Project menu and a horizontal split pane, holding a tree on the
 * left and a tabbed pane on the right. The "Current Field" tab stacks two labelled text areas, and
 * the "All Fields" tab shows a two-column table built from a fixed array. The constructor builds
 * and packs the frame but does not show it; main does that. Both the Exit item and closing the
 * window go through exitForm, which ends the JVM.
 */
package org.priratra.hdms.exchange;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;

/**
 * The frame keeps its components in the private fields at the bottom, and only initComponents
 * assigns them.
 */
public class Reconciler extends javax.swing.JFrame {

    /** Creates new form Reconciler */
    public Reconciler() {
        initComponents();
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents()
    {
        // Every component is created before any is configured, so the later add and setComponent
        // calls always find non-null fields.
        jMenuBar1 = new javax.swing.JMenuBar();
        mnuProj = new javax.swing.JMenu();
        mnuProjNew = new javax.swing.JMenuItem();
        mnuProjOpen = new javax.swing.JMenuItem();
        jSeparator1 = new javax.swing.JSeparator();
        mnuProjSave = new javax.swing.JMenuItem();
        mnuProjSaveAs = new javax.swing.JMenuItem();
        jSeparator2 = new javax.swing.JSeparator();
        mnuProjExit = new javax.swing.JMenuItem();
        jSeparator3 = new javax.swing.JSeparator();
        jSplitPane1 = new javax.swing.JSplitPane();
        jTree1 = new javax.swing.JTree();
        jTabbedPane2 = new javax.swing.JTabbedPane();
        jPanel2 = new javax.swing.JPanel();

        mnuProj.setMnemonic('P');
        mnuProj.setText("Project");
        mnuProj.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                mnuProjActionPerformed(evt);
            }
        }
        );

        mnuProjNew.setMnemonic('N');
        mnuProjNew.setText("New ...");
        mnuProjNew.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                mnuProjNewActionPerformed(evt);
            }
        }
        );

        mnuProj.add(mnuProjNew);

        mnuProjOpen.setMnemonic('O');
        mnuProjOpen.setText("Open ...");
        mnuProjOpen.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                mnuProjOpenActionPerformed(evt);
            }
        }
        );

        mnuProj.add(mnuProjOpen);

        // The separators split the menu into three groups: New/Open, Save/Save As and Exit.
        mnuProj.add(jSeparator1);

        mnuProjSave.setMnemonic('S');
        mnuProjSave.setText("Save");
        mnuProj.add(mnuProjSave);

        mnuProjSaveAs.setText("Save As ...");
        mnuProjSaveAs.setMnemonic('A');
        mnuProj.add(mnuProjSaveAs);

        mnuProj.add(jSeparator2);

        mnuProjExit.setText("Exit");
        // setMnemonic(char) turns a lowercase letter into its uppercase key code, so 'x' gives
        // Alt+X like the other items.
        mnuProjExit.setMnemonic('x');
        mnuProjExit.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                mnuProjExitActionPerformed(evt);
            }
        }
        );

        mnuProj.add(mnuProjExit);

        jMenuBar1.add(mnuProj);

        // A JFrame's default close operation only hides the window, so without this listener
        // closing it would leave the JVM running.
        addWindowListener(new java.awt.event.WindowAdapter()
        {
            public void windowClosing(java.awt.event.WindowEvent evt)
            {
                exitForm(evt);
            }
        }
        );

        getContentPane().add(jSeparator3, java.awt.BorderLayout.CENTER);

        jSplitPane1.setLeftComponent(jTree1);

        jTabbedPane2.setName("FieldTab");
        // Each panel puts its label above a text area whose preferred size comes from 5 rows by 20
        // columns.
        JPanel _currentFieldPanel = new JPanel();
        _currentFieldPanel.setLayout(new BorderLayout());
        _currentFieldPanel.add(new JLabel("Current value:"), BorderLayout.NORTH);
        _currentFieldPanel.add(new JTextArea(5, 20), BorderLayout.CENTER);
        JPanel _changedFieldPanel = new JPanel();
        _changedFieldPanel.setLayout(new BorderLayout());
        _changedFieldPanel.add(new JLabel("New value:"), BorderLayout.NORTH);
        _changedFieldPanel.add(new JTextArea(5, 20), BorderLayout.CENTER);
        // setTopComponent and setBottomComponent fill the same slots as left and right, so setting
        // the orientation afterwards still stacks current over new.
        JSplitPane jsp = new JSplitPane();
        jsp.setTopComponent(_currentFieldPanel);
        jsp.setBottomComponent(_changedFieldPanel);
        jsp.setOrientation(JSplitPane.VERTICAL_SPLIT);
        jTabbedPane2.addTab("Current Field", jsp);
        
        jPanel2.setLayout(new BorderLayout());
        
        // The JTable(Object[][], Object[]) constructor wraps these arrays in a default model whose
        // cells are editable.
        Object[] columnNames = {"Field Name", "Value"};
        Object[][] tempData = {
                {"ELCODE", "AAAA0001"},
                {"GCOMNAME", "Hairy Wortfrog"},
                {"GRANK", "GX"}
        };
        JTable jTable2 = new JTable(tempData, columnNames);
        // The column header row only appears when the table sits inside a JScrollPane, which
        // installs it as the column header view.
        JScrollPane jSP = new JScrollPane(jTable2);
        jPanel2.add(jSP, BorderLayout.CENTER);
        jTabbedPane2.addTab("All Fields", jPanel2);
        
        jSplitPane1.setRightComponent(jTabbedPane2);
        
        getContentPane().add(jSplitPane1, java.awt.BorderLayout.CENTER);
        
        // pack runs last so the preferred size it computes includes the menu bar and every nested
        // component.
        setJMenuBar(jMenuBar1);
        pack();
    }
    
    private void mnuProjExitActionPerformed(java.awt.event.ActionEvent evt)
    {
        // exitForm never reads its event, so passing null here is enough.
        exitForm(null);
    }
    
    private void mnuProjNewActionPerformed(java.awt.event.ActionEvent evt)
    {
    }
    
    private void mnuProjOpenActionPerformed(java.awt.event.ActionEvent evt)
    {
    }
    
    private void mnuProjActionPerformed(java.awt.event.ActionEvent evt)
    {
    }
    
    /** Exit the Application */
    final void exitForm(java.awt.event.WindowEvent evt)
    {
        // Exits with status 0 whatever the event, so the menu and the window close behave the
        // same.
        System.exit(0);
    }
    
    /**
     * @param args the command line arguments
     */
    public static void main(String args[])
    {
        // Makes the packed frame visible; nothing else starts the window.
        new Reconciler().show();
    }
    
    private javax.swing.JMenuBar jMenuBar1;
    private javax.swing.JMenu mnuProj;
    private javax.swing.JMenuItem mnuProjNew;
    private javax.swing.JMenuItem mnuProjOpen;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JMenuItem mnuProjSave;
    private javax.swing.JMenuItem mnuProjSaveAs;
    private javax.swing.JSeparator jSeparator2;
    private javax.swing.JMenuItem mnuProjExit;
    private javax.swing.JSeparator jSeparator3;
    private javax.swing.JSplitPane jSplitPane1;
    /**
     * Built with the no-argument JTree constructor, so it shows the sample model Swing supplies by
     * default.
     */
    private javax.swing.JTree jTree1;
    private javax.swing.JTabbedPane jTabbedPane2;
    private javax.swing.JPanel jPanel2;
    
}
