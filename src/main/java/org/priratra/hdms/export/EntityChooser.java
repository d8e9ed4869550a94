/*
 * Dialog that lists the child elements of an entities element in a combo box and returns the one
 * the user picks. showEntityDialog fills the box, clears _ok and shows the dialog. After show()
 * returns, it reads the selection only if okClicked has set _ok.
 */
package org.priratra.hdms.export;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.Iterator;
import java.util.List;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdom.Element;

/*
Design to handle single select only.
*/
class EntityChooser extends AbstractOkCancelDialog {
  private JComboBox _EntityBox = new JComboBox();

  public EntityChooser(JDialog parent) {
    super(parent, true);
    init();
  }

  public EntityChooser(JFrame parent) {
    super(parent, true);
    init();
  }

  private void init() {
    setTitle("Entity Chooser");

    Box hor_box1 = Box.createHorizontalBox();
    hor_box1.add(new JLabel("Please select an entity"));
    hor_box1.add(Box.createHorizontalStrut(10));
    hor_box1.add(_EntityBox);

    JPanel northPanel = new JPanel();
    northPanel.add(hor_box1);

    getContentPane().add(northPanel, BorderLayout.CENTER);
  }

  /**
   *
   * @param entities Element
   * @return String
   */
  public String showEntityDialog(Element entities)

  {
    String selectedTable = null;
    Element table = null;
    List tabList = entities.getChildren();
    _EntityBox.removeAllItems();
    for(Iterator it =tabList.iterator(); it.hasNext(); )
    {
        table = (Element)it.next();
        // Items are element tag names, not name attributes.
        _EntityBox.addItem(table.getName());
    }

    // Cleared before showing, so a cancel or close leaves the result null.
    _ok = false;

    pack();
    Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
    // Places the top-left corner 200 pixels left of and 100 pixels above the screen centre.
    setLocation(dim.width / 2 - 200, dim.height / 2 - 100);

    show();

    if (_ok) {
      selectedTable = (String) _EntityBox.getSelectedItem();
    }

    return selectedTable;
  }

  protected void okClicked() {
    _ok = true;
    setVisible(false);
  }

}
