/*
 * Adapts a JDOM element tree to Swing's TreeModel. Each Node wraps one Element and builds its
 * child Nodes recursively when it is created, and the model answers JTree queries from those
 * Nodes. When built from a Document, the root's first child element is detached and kept as a
 * separate metadata document, and the remaining children form the tree. With _showEmpty false,
 * getChild, getChildCount, getIndexOfChild and isLeaf all skip "Field" elements with blank text,
 * rebuilding that filtered view on each call. Renderer and Editor show element text in a JTree,
 * and main with displayInFrame opens an XML file for viewing.
 */
package org.priratra.hdms.exchange;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.priratra.hdms.util.Debug;
import org.priratra.util.LogUtil;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * An implementation of a TreeModel for JDOM Documents, which adapts
 * the underlying XML model to a tree representation suitable for use
 * with JTree.<br>
 * <p>
 */
public class JdomDataTreeModel
        implements TreeModel {
    
    /**
     * Passed to SAXBuilder by class name, so this parser must be on the classpath.
     */
    private final static String
            DEFAULT_SAX_DRIVER_CLASS = "org.apache.xerces.parsers.SAXParser";
   
    /**
     * Trimmed text longer than this is shortened by Renderer to 66 characters plus " ...".
     */
    final static int MAX_DISPLAY_LENGTH = 70;
    
    /** 
     * Document containing the data that we want to transform to a 
     * tree representation
     */
    private Document _metadata = null;
    /**
     * Built at once with the whole subtree below it.
     */
    private Node _root = null;
    private Vector _listeners = new Vector();
    private boolean _showEmpty = true;

    /**
     * Parses the file, then splits off the metadata as init(Document) does. Parse errors come out
     * as JDOMException.
     */
    public JdomDataTreeModel(String path)
            throws JDOMException {
        init(openDocument(path));
    }

    public JdomDataTreeModel(Document xml) {
        init(xml);
    }

    /**
     * No metadata is split off here, so _metadata stays null and the element's full subtree is
     * shown.
     */
    public JdomDataTreeModel(Element xml) {
        init(xml);
    }

    /**
     * The root must have at least one child element, or a RuntimeException is thrown. For example,
     * if the root has children A, B and C, A becomes the metadata document and the tree shows B
     * and C.
     */
    private void init(Document xml) {
        Element root = xml.getRootElement();
        List childl = root.getChildren();

        if (childl == null || childl.size() == 0) {
            throw new RuntimeException("ERROR: Bad XML document. Root element " +
                    root + " has no children!");
        }

        // Separate out the metadata from the data
        Element data = (Element) (root.getChildren().get(0));
        // A JDOM element can have only one parent, so it must be detached before it becomes the
        // root of the new Document.
        data.detach();
        _metadata = new Document(data);

        // construct tree representation from XML
        _root = new Node(this, root);
    }
    
    private void init(Element root) {
        _root = new Node(this, root);
    }

    /**
     * The name is a file path, and a relative path is taken from the working directory.
     */
    public static Document openDocument(String fileName)
            throws org.jdom.JDOMException {

        File file = new File(fileName);

        return openDocument(file);
    }

    public static Document openDocument(File file)
            throws org.jdom.JDOMException {

        // External general and parameter entities are switched off before build, so entity
        // references in the file are not fetched.
        SAXBuilder sax = new SAXBuilder(DEFAULT_SAX_DRIVER_CLASS);
        // External entities are not resolved
        sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
        sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

        Document jdomDocument = null;

        jdomDocument = sax.build(file);

        return jdomDocument;
    }


    /**
     * Writes with two-space indent and new lines, and the finally block closes the stream. Any
     * failure is only logged, so the caller is not told.
     */
    public static void saveDocument(File file, Element element) {

        try {
            XMLOutputter XMLOut = new XMLOutputter("  ", true);
            FileOutputStream fos = new FileOutputStream(file);

            try {
                XMLOut.output(element, fos);
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool").log(Level.SEVERE, 
                e.getMessage() + " error occurred saving document to " + file.getName(), e);
        }
    }

    /**
     * If false then "Field" elements with no text are hidden from the tree.
     */
    public void setShowEmpty(boolean showEmpty) {
        _showEmpty = showEmpty;
    }

    public void addTreeModelListener(TreeModelListener listener) {
        _listeners.addElement(listener);
    }

    /**
     * With filtering on, the index counts only non-empty children. For example, for children
     * [Field "", Field "x", Group], index 0 gives Field "x".
     */
    public Object getChild(Object parent, int index) {
        Node parentNode = (Node) parent;

        if (_showEmpty) {
            return parentNode.getChildAt(index);
        }
        else {
            return getNotEmptyChildren(parentNode).get(index);
        }
    }

    /**
     * Only elements named "Field" whose trimmed text is empty count as empty. Elements with any
     * other name are never hidden.
     */
    private boolean isEmptyNode(Node childNode) {
        Element childEl = (Element) childNode.getUserObject();

        if ("Field".equals(childEl.getName())) {
            return (childEl.getTextTrim().length() <= 0);
        }
        else {
            return false;
        }
    }
    
    
    /**
     * Counts with the same test as getNotEmptyChildren without building the list.
     */
    private int getNotEmptyChildCount(Node parentNode) {
        int count = 0;
        for (int i = 0; i < parentNode.getChildCount(); i++) {
            Node childNode = (Node) parentNode.getChildAt(i);
            if (!isEmptyNode(childNode)) {
                count++;
            }
        }
        return count;
    }

    private ArrayList getNotEmptyChildren(Node parentNode) {
        ArrayList childl = new ArrayList();

        for (int i = 0; i < parentNode.getChildCount(); i++) {
            Node childNode = (Node) parentNode.getChildAt(i);

            if (!isEmptyNode(childNode)) {
                childl.add(childNode);
            }
        }
        return childl;
    }

    public int getChildCount(Object parent) {
        Node parentNode = (Node) parent;

        if (_showEmpty) {
            return parentNode.getChildCount();
        }
        else {
            return getNotEmptyChildCount(parentNode);
        }
    }

    /**
     * Gives -1 when the child is not in the filtered list, for example a hidden empty Field.
     */
    public int getIndexOfChild(Object parent, Object child) {
        Node parentNode = (Node) parent;

        if (_showEmpty) {
            return parentNode.getIndex((Node) child);
        }
        else {
            return getNotEmptyChildren(parentNode).indexOf(child);
        }
    }

    public Object getRoot() {
        return _root;
    }

    /**
     * Uses the same child count as getChildCount, so it follows _showEmpty.
     */
    public boolean isLeaf(Object node) {
        Node tmpnode = (Node) node;

        return (getChildCount(tmpnode) == 0);
    }

    public void removeTreeModelListener(TreeModelListener listener) {
        _listeners.removeElement(listener);
    }

    /**
     * Edits are not written back to the element; the path and new value are only printed through
     * Debug.
     */
    public void valueForPathChanged(TreePath path, Object newvalue) {
        Debug.println("*** valueForPathChanged : " + path + " --> " + newvalue);
    }

    /**
     * Takes the XML file path as the first argument and shows the file in a window.
     */
    public static void main(String argv[]) {
        try {
            if (argv.length == 0) {
                System.err.println("ERROR: you must supply a file name for the XML source.");
            } else {
                new JdomDataTreeModel(argv[0]).displayInFrame();
            }
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }

    /**
     * Builds an editable JTree over this model with the custom Renderer and Editor. Closing the
     * frame ends the JVM.
     */
    void displayInFrame() {

        JTree tree = new JTree(this);
        tree.setCellRenderer(new Renderer());
        // The cast holds because Renderer extends DefaultTreeCellRenderer.
        tree.setCellEditor(new Editor(this, tree, (DefaultTreeCellRenderer) tree.getCellRenderer()));
        tree.setEditable(true);

        JFrame frame = new JFrame("JdomDataTreeModel Test");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        JScrollPane pane = new JScrollPane(tree);
        frame.getContentPane().add(pane);
        frame.pack();

        frame.setVisible(true);
    }


    /**
     * Tree node whose user object and el are the same Element.
     */
    public static class Node
            extends DefaultMutableTreeNode {
        /**
         * Renderer sets this to true when it shortens the element's text.
         */
        private boolean _hasDetail;
        private final JdomDataTreeModel model;
        private Element el;

        public Node(JdomDataTreeModel model, Element element) {
            this.model = model;
            _hasDetail = false;
            el = element;
            this.setUserObject(element);
            loadChildren();
        }

        public boolean hasDetail() {
            return _hasDetail;
        }

        public void setHasDetail(boolean hasDetail) {
            _hasDetail = hasDetail;
        }

        public Element getElement() {
            return el;
        }

        /**
         * Element name, each attribute's toString and the trimmed text in bold, wrapped in HTML.
         */
        public String toString() {

            StringBuffer b = new StringBuffer("<html>" + el.getName());
            Iterator it = el.getAttributes().iterator();
            while (it.hasNext()) {
                b.append(' ').append(it.next());
            }
            String txt = el.getTextTrim();            
            b.append(": ").append("<b>"+txt+"</b></html>");
            
            return b.toString();
        }

        /**
         * Builds a child node for every child element.
         */
        private void loadChildren() {
            // children is DefaultMutableTreeNode's own vector, which stays null until a child is
            // added. Clearing it makes a reload replace the old children.
            if (children == null) {
                children = new Vector(10);
            }
            children.clear();
            
            List l = el.getChildren();
            if (l!=null) {
	            for (Iterator it = l.iterator(); it.hasNext(); ) {
	                Element child = (Element) it.next();
	                // Recursive, so every descendant Node is built when this one is created.
	                children.add(new Node(this.model, child));
	            }
			}
        }
    }

    public static class Renderer
            extends DefaultTreeCellRenderer {
        Renderer() {
        }

        // Renders the element name (or its "name" attribute) followed by its text
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
                                                      boolean expanded, boolean leaf, int row,
                                                      boolean hasFocus) {

            Node n = (Node) value;
            Element elm = n.getElement();
            String txt = elm.getTextTrim();
            // For example, text of 100 characters becomes the first 66 plus " ...", 70 in all.
            if (txt.length() > MAX_DISPLAY_LENGTH) {
                txt = txt.substring(0, MAX_DISPLAY_LENGTH - 4) + " ...";
                n.setHasDetail(true);
            }

            StringBuffer b = new StringBuffer("<html>");
            // The "name" attribute is shown when present, otherwise the element name.
            if (elm.getAttributeValue("name")!=null) {
              b.append(elm.getAttributeValue("name"));
            } else {
              b.append(elm.getName());
            }
            b.append(": ").append("<b>"+txt+"</b></html>");
            
            String newvalue = b.toString();

            // The HTML string is passed as the value, so the default label shows it instead of
            // Node.toString.
            Component c = super.getTreeCellRendererComponent(tree, newvalue, sel, expanded, leaf,
                                                             row, hasFocus);
            return (JComponent) c;
        }
    }

    static class Editor extends DefaultTreeCellEditor {
        private final JdomDataTreeModel model;

        Editor(JdomDataTreeModel model, JTree tree, DefaultTreeCellRenderer renderer) {
            super(tree, renderer);
            this.model = model;
        }

        /**
         * Each call gives a new JTextArea holding the element's trimmed text, in place of the
         * default text field editor.
         */
        public Component getTreeCellEditorComponent(JTree tree, Object value, boolean sel,
                                                    boolean expanded, boolean leaf, int row) {
            Node n = (Node) value;

            Element elm = n.getElement();
            String txt = elm.getTextTrim();
            JTextArea ta = new JTextArea();
            ta.setText(txt);
            return ta;
        }
    }
}
