/*
 * Lets the user define or edit one export task: which fields and child entities of an entity to
 * export, which records, and the task's properties. addNewTask and editTask build an ElementNode
 * tree from the logical schema (editTask and template loading first mark saved selections on it),
 * show the dialog, and return the task Element only if okClicked accepted it. okClicked checks
 * that fields are selected, the record SQL is valid and records are chosen before setting _ok.
 * getTask copies the selected parts of the tree into a new Task element with the cloned Info and
 * the record selections; a template is the same element without the record selections, saved to or
 * loaded from a file.
 */
package org.priratra.hdms.export;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

import org.priratra.hdms.util.LogicalSchemaUtil;
import org.priratra.hdms.util.TreeRootCollapseInhibiter;
import org.priratra.util.JdomUtils;
import org.priratra.util.LogUtil;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Reference Data Export Task Dialog.
 * It can be opened either as NEW (addNewTask) or EDIT (editTask).
 * <p>
 * NEW opens a unselected tree for the user.
 * EDIT opens a tree for the user's previous selections.
 * <p>
 * Both return the Element which contains the new or edited task definition.
 * <p>
 */
public class TaskDialog extends AbstractOkCancelDialog
{
    /**
     * Uses the export tool's logger name, so this dialog's messages join the tool's log.
     */
    private static Logger _log = LogUtil.getLogger("org.priratra.hdms.export.ExportTool");

    /**
     * Root of the checkbox tree; replaced by addNewTask and editTask and read by okClicked, the
     * template actions and getTemplate, so one of those two entry points must run first.
     */
    private ElementNode _rootNode = null;

    /**
     * Backs the Records tab; its init must run with the entity name before its selections are
     * read.
     */
    private RecordSelections _recordSelections = new RecordSelections();

    //task property panel
    private ExportElementInfoPanel _property = new ExportElementInfoPanel();

    private JScrollPane _sp = new JScrollPane();
    private DefaultTreeModel _treeModel = null;

    private JTabbedPane _tabbedPane = new JTabbedPane();

    //template buttons
    private JButton _saveTemplate;
    private JButton _useTemplate ;

    private String _entityName;
    /**
     * Suffix appended to the entity name for the default template file name, e.g. ELEMENT_GLOBAL
     * gives ELEMENT_GLOBAL_XTT.
     */
    public static String XTT = "_XTT";
    /**
     * New tasks use "Y"; editTask and templates take the saved value, "N" when absent; getTemplate
     * writes it back as the task's active attribute.
     */
    private String _active= "Y";   //the active attribute of a task element
    public static final String ACTIVE = "active";
    public static final String SELECTEDCOUNT = "selectedCount";
    public static final String ENTITY = "Entity";

    public TaskDialog(JFrame owner)
    {
        super(owner);

        // The window manager's close does not hide the dialog by itself; promptExit decides what
        // happens.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent wse)
            {
                promptExit();
            }
        });

        this.getContentPane().add(_tabbedPane, BorderLayout.CENTER);

        JPanel fieldPanel = new JPanel(new BorderLayout());
        fieldPanel.add(_sp, BorderLayout.CENTER);
        addTemplateButtons(fieldPanel);

        // Tab order fixes the indices okClicked switches to: 0 Fields, 1 Records, 2 Property.
        _tabbedPane.addTab("Fields", fieldPanel);
        _tabbedPane.addTab("Records", _recordSelections);
        _tabbedPane.addTab("Property", _property);
    }

    /**
     * Yes runs okClicked, which still keeps the dialog open if a check fails; No hides it with _ok
     * left false, so the caller gets null.
     */
    final void promptExit()
    {
        boolean save = JOptionPane.showConfirmDialog(TaskDialog.this,"Do you want to keep the changes you made?","Save Option",JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
        if (save) okClicked();
        else this.setVisible(false);
    }
    private void addTemplateButtons(JPanel fieldPanel)
    {
        Box b = Box.createVerticalBox();
        fieldPanel.add(b, BorderLayout.EAST);
        _saveTemplate = createButton(b,"Save as a template", 'S');
        _saveTemplate.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e)
                {saveTemplate();}});

        _useTemplate = createButton(b, "Pick a template", 'P');
        _useTemplate.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e)
            {usingTamplate();}});

    }

    /**
     * Applies a template to the current tree: its Info is shown and its selections are marked on
     * the existing _rootNode, then the tree view is rebuilt. Marking only sets nodes selected, so
     * earlier selections stay, and record selections are not touched.
     */
    private void usingTamplate()
    {
        Element task = getTemplateFromFile();
        if (task == null) return;
        setActive(task);
        Element entity = task.getChild(ENTITY);
        _property.showInfo((Element)task.getChild("Info"));
        setInfoToElementNode(_rootNode, entity);
        createTree();
        setTitle("Using template "+_property.getFileName()+ " for "+_entityName);
    }

    /**
     * Returns null when the chooser is cancelled or the file cannot be opened or parsed; the parse
     * failure is only logged.
     */
    private Element getTemplateFromFile()
    {
        String title = "Pick a Template File";
        File f = ExportFileChooser.getOpenTemplateFile(this,title+_entityName,_entityName+ XTT);
        if (f == null) return null;

        Document doc = null;
        try
        {
            doc = JdomUtils.openDocument(f);
        }
        catch(Exception exe)
        {
            _log.log(Level.SEVERE,"error in open Task file",exe);
            return null;
        }
        return doc.getRootElement();
    }

    private JButton createButton(Box b, String lable, char mnem)
    {
        JButton btn = new JButton(lable);
        btn.setMnemonic(mnem);
        b.add(btn);
        return btn;
    }

    /**
     * Collects the referenced tasks from the tree into a map and writes each one's element to
     * standard output; a failure for one task is logged and the loop moves on to the next.
     */
    private void createRelatedTasks()
    {
        HashMap tasks = new HashMap();
        _rootNode.getRefField(tasks);
        for (Iterator it = tasks.values().iterator(); it.hasNext(); )
        {
            ElementNode task = (ElementNode)it.next();
            try
            {
                JdomUtils.saveElement(System.out, task.getElement(), true);
            }
            catch (Exception ex)
            {
                _log.log(Level.WARNING, ex.getMessage()+ " exception caught in TaskDialog.createRelatedTasks()",ex);
            }
        }
    }

    /**
     * Checks run in order and stop at the first failure, each switching to the tab where it can be
     * fixed: no selected root goes to Fields, an exception from hasSqlErrors goes to Records with
     * its message, an empty saved list goes to Records. Only when all pass is _ok set and the
     * dialog hidden.
     */
    protected void okClicked()
    {
        //check whether any field has been selected

        if (!_rootNode.isSelected())
        {
            showEmptyWarning("No fields have been selected. Please make a select", "No Fields Selected");
            _tabbedPane.setSelectedIndex(0);
            return;
        }

        //check sql errors
        try
        {
            // The wait cursor is restored in finally, so it resets even when hasSqlErrors throws
            // and before the error message is shown.
            this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            try
            {
                _recordSelections.hasSqlErrors();
            }
            finally
            {
                this.setCursor(Cursor.getDefaultCursor());

            }
        }
        catch(Exception e)
        {
            _tabbedPane.setSelectedIndex(1);
            JOptionPane.showMessageDialog(_tabbedPane, e.getMessage(), "SQL Error", JOptionPane.ERROR_MESSAGE);
            _log.log(Level.SEVERE, e.getMessage()+ " exception in TaskDialog.okClicked()",e);
            return;
        }

        // check whether records have been selected
        if (_recordSelections.isSavedListEmpty())
        {
            showEmptyWarning("No records have been selected for this task. Please select records by either working list or SQL or cancel this task ", "No Records Selected");
            _tabbedPane.setSelectedIndex(1);
            return;
        }
        _ok = true;
        this.setVisible(false);
    }

    /**
     * open a task dialog
     * @param task element which contains the previous task's settings,
     */
    public Element editTask(Element task)
    {
        // Order matters: the active flag, Info and record selections come from the saved task,
        // then a fresh tree is built from the logical schema and the saved Entity's selections are
        // marked on it before the tree view is created.
        setActive(task);
        Element entity = task.getChild(ENTITY);
        _entityName = entity.getAttributeValue("name");
        this.setTitle("Editing Export Task: Type "+_entityName );

        _property.showInfo((Element)task.getChild("Info"));
        _recordSelections.init(_entityName, task.getChild("RecordSelections"), this);

        Element root = getRootElement(_entityName);
        _rootNode = new ElementNode(root);

        setInfoToElementNode(_rootNode, entity);

        createTree();
        Element ret = returnTaskToCaller();
        return ret;
    }

    private void setActive(Element task)
    {
        // A task without an active attribute counts as "N", whereas new tasks start as "Y".
        _active = task.getAttributeValue(ACTIVE);
        if (_active == null) _active = "N";
    }

    /**
     * open new task dialog
     */
    public Element addNewTask(String entityName)
    {
        _active = "Y";
        this.setTitle("Creating New Export Task: Type  "+ entityName );

        _entityName = entityName;

        _property.showNewInfo("Task");
        // Initialised with no saved selections; this has to precede setExcludeInitSQL, which gives
        // ELEMENT_GLOBAL its initial exclusion of inactive rows.
        _recordSelections.init(_entityName, null, this);

        Element root = getRootElement(entityName);
        _rootNode = new ElementNode(root);
        createTree();

        //set initial SQL for ELEMENT_GLOBAL
        if (entityName.equals("ELEMENT_GLOBAL"))

        	_recordSelections.setExcludeInitSQL("inactive_ind  = 'Y'");

        return returnTaskToCaller();
    }
    /**
     * Resets _ok, then shows the dialog; _ok is read after show() returns, so the task is built
     * only if okClicked accepted it, otherwise null is returned.
     */
    private Element returnTaskToCaller()
    {
        _ok = false;
        this.show();
        if (_ok)
            return getTask();
        else
            return null;
    }

    /**
     * Builds a Task element with the active flag, the selected entity tree, a name copied from
     * that tree's name attribute and a clone of the Info element; the clone is needed because a
     * JDOM element can have only one parent, so the property panel keeps its own Info.
     */
    private Element getTemplate()
    {
        Element task = new Element("Task");
        task.setAttribute(ACTIVE,_active);

        Element table = getSelectedTable(_rootNode);
        task.addContent(table);
        task.setAttribute("name", table.getAttributeValue("name"));
        task.addContent((Element) _property.getInfo().clone());
        return task;
    }
/**
     * @return selected fields and record selections
     */
    private Element getTask()
    {
        // Same as a template, plus the record selections from the Records tab.
        Element task = getTemplate();
        task.addContent(this._recordSelections.getSelections());
        return task;
    }

    /**
     * get a entity element from the logical schema
     */
    private Element getRootElement(String entityName)
    {
        return LogicalSchemaUtil.getRootElement(entityName);
    }

    private void showEmptyWarning(String msg, String title)
    {
        JOptionPane.showMessageDialog(this, msg, title, JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Use the ElementNode as a template and set association info to it:
     * The template is not directly available to save as a task option, as
     * task option is a smaller subset as well as other info may contained in
     * the element. Use this method to create a tree with ElementNodes and
     * a template is ready for the user to pick up
     */
    private void setInfoToElementNode(ElementNode node, Element table)
    {
        // Marks the node selected with its saved selectedCount, marks fields by name, then for
        // each saved child entity finds the child table node with the same name and recurses;
        // saved tables with no matching node are logged by findMatchTable and skipped.
        setSelectedCounts(node, table);

        //set the fields which are selected
        addMatchFields(node, table);

        Element childEntities = table.getChild("ChildEntities");

        // A table without ChildEntities ends the recursion at this level.
        if (childEntities == null) return;

        ElementNode refChild = node.getChildEntitiesNode();
        setSelectedCounts(refChild,childEntities);
        for(Iterator it = childEntities.getChildren().iterator(); it.hasNext(); )
        {

            Element table1 = (Element)it.next();
            ElementNode node1 = findMatchTable(refChild, table1);
            if (node1 == null) continue;
            setInfoToElementNode(node1, table1);
        }
    }

    private void setSelectedCounts(ElementNode node, Element table)
    {
        node.setSelected(true);
    	// Always marks the node selected; a missing or non-integer selectedCount makes parseInt
    	// throw, which is logged and leaves the count at 0, e.g. "3" gives 3, "x" or no attribute
    	// gives 0.
    	String fullSelectedChild = table.getAttributeValue(SELECTEDCOUNT);

    	int cntSelected= 0;
    	try
    	{
    		cntSelected = Integer.parseInt(fullSelectedChild);
    	}
    	catch(Exception exe)
    	{
    			_log.log(Level.SEVERE,"selectedCount attribute should have a integer value",exe);
    	}

        node.setFullSelectedChildCount(cntSelected);
    }

    private void addMatchFields(ElementNode node, Element table)
    {
        // The Fields node takes its selectedCount from the saved Fields element; then every field
        // node whose name equals a saved field's name is selected, and saved names absent from the
        // schema change nothing.
        ElementNode fieldNode = node.getFieldsNode();
        Element fields = table.getChild("Fields");
        setSelectedCounts(fieldNode,fields);

        for(Iterator it = fields.getChildren().iterator(); it.hasNext(); )
        {
            Element field = (Element)it.next();
            String fName = field.getAttributeValue("name");
            //mark the matching field nodes as selected
            int cnt = fieldNode.getChildCount();
            for (int i=0; i<cnt; i++)
            {
                ElementNode cn = (ElementNode)fieldNode.getChildAt(i);
                if (fName.equals(cn.getName()))
                    cn.setSelected(true);
            }
        }
    }

    /**
     * Returns the first child of refChild whose name equals the table's name attribute, or null
     * after a SEVERE log.
     */
    private ElementNode findMatchTable(ElementNode refChild, Element table)
    {
        String name = table.getAttributeValue("name");
        int cnt = refChild.getChildCount();
        for (int i=0; i<cnt; i++)
        {
            ElementNode child = (ElementNode)refChild.getChildAt(i);
            if (name.equals(child.getName()))
                return child;
        }
        _log.log(Level.SEVERE,"no match for table "+name);
        return null;
    }

    /**
     * create a tree with _rootNode as input
     */
    private void createTree()
    {
        // A new model and JTree are made on each call and replace the scroll pane's view, so the
        // display follows the current _rootNode.
        _treeModel = new DefaultTreeModel(_rootNode);
        JTree tree = new JTree(_treeModel);
    	tree.setCellRenderer(new checkNodeRenderer());
    	tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    	tree.putClientProperty("JTree.lineStyle", "Angled");

        tree.addTreeWillExpandListener(new TreeRootCollapseInhibiter(tree));
        tree.addMouseListener(new NodeCheckListener(tree));
    	_sp.setViewportView(tree);
    }

    /**
     * get all selected tables including child tables
     */
     private Element getSelectedTable(ElementNode node)
     {
         // Copies the node as a childless element, adds a Fields element holding copies of only
         // the selected fields, and, if the child-entities node exists and is selected, a
         // ChildEntities element with the recursive copy of each selected child table. The Fields
         // element is added even when no field is selected.
         Element table = getSingleElement(node);
         ElementNode fieldNodes = node.getFieldsNode();
         Element fields = getSingleElement(fieldNodes);
         addSelectedFields(fieldNodes,fields);
         table.addContent(fields);

         ElementNode childAssociation = node.getChildEntitiesNode();
         if (childAssociation != null && childAssociation.isSelected())
         {
             Element childEntity = getSingleElement(childAssociation);
             int cnt = childAssociation.getChildCount();
             for (int i=0; i<cnt; i++)
             {
                 ElementNode tn = (ElementNode)childAssociation.getChildAt(i);
                if (tn.isSelected())
                {
                    Element selectedBranch = getSelectedTable(tn);
                    childEntity.addContent(selectedBranch);
                }
             }
             table.addContent(childEntity);
         }
         return table;
    }

     private Element getSingleElement(ElementNode node)
     {
         // Copies the element name and cloned attributes but no children, then sets selectedCount
         // from the node's _fullSelectedChild, overwriting any copied value; e.g. 2 gives
         // selectedCount="2".
         Element el = node.getElement();
         Element element = new Element(el.getName());
         for (Iterator it = el.getAttributes().iterator(); it.hasNext(); )
         {
             Attribute att = (Attribute)it.next();
             Attribute cloned = (Attribute)att.clone();
             element.setAttribute(cloned);
         }
         element.setAttribute(SELECTEDCOUNT, node._fullSelectedChild+"");
         return element;
     }

     private void addSelectedFields(ElementNode fieldNodes,Element fields)
     {
         int cnt = fieldNodes.getChildCount();
         for (int i=0; i<cnt; i++)
         {
             ElementNode node = (ElementNode)fieldNodes.getChildAt(i);
             if (node.isSelected())
             {
                 // Cloned because the schema element stays in the tree and a JDOM element can have
                 // only one parent.
                 Element el = (Element)node.getElement().clone();
                 fields.addContent(el);
             }
         }
     }

     /**
      * Select a file and save the current selections to it as a template.
      */
     private void saveTemplate()
     {

         String title = "Save As a Template";
         // Offers the entity name plus XTT as the default name, along with the property panel's
         // current file.
         File f = ExportFileChooser.getSaveTemplateFile(this,title,_entityName+ XTT,_property.getFile());
         if (f == null) return;
         // The file is remembered before saving, so it is kept even if the save fails. Failures
         // are logged and reported to the user.
         _property.setFile(f);
         try
         {
             // The template is built from the tree as it is at save time and carries no record
             // selections.
             Element template = getTemplate();
             JdomUtils.saveElement(f, template);
         }
         catch(Exception exe)
         {
             _log.log(Level.SEVERE,"error in save template",exe);
             JOptionPane.showMessageDialog(this, "The template could not be saved: " + exe.getMessage(), title, JOptionPane.ERROR_MESSAGE);
         }
     }
}
