/*
 * Builds a JdomDataTreeModel from a small XML file and checks that the root's first child, Info,
 * is left out. Fields and ChildTables must therefore be the root's only two children. The test
 * also checks how nodes render.
 */
package org.priratra.hdms.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class JdomDataTreeModelTest {

    @Test
    public void treeOfAFileLeavesOutItsFirstChildAsMetadata() throws Exception {
        File f = File.createTempFile("tree", ".xml");
        Files.write(f.toPath(), ("<Record><Info>meta</Info><Fields><Field name=\"NATION_ID\">1</Field></Fields>"
            + "<ChildTables/></Record>").getBytes("UTF-8"));

        JdomDataTreeModel model = new JdomDataTreeModel(f.getPath());

        Object root = model.getRoot();
        assertEquals(2, model.getChildCount(root));
        Object fields = model.getChild(root, 0);
        // Node text is HTML: the element name, any attributes in brackets, then the element's text
        // in bold. Fields holds only child elements, so its bold part is empty.
        assertEquals("<html>Fields: <b></b></html>", fields.toString());
        assertEquals("<html>Field [Attribute: name=\"NATION_ID\"]: <b>1</b></html>", model.getChild(fields, 0).toString());
        // The empty ChildTables element must be a leaf.
        assertTrue(model.isLeaf(model.getChild(root, 1)));
    }
}
