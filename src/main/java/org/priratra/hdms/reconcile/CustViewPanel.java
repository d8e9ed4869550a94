/*
 * Lays out two lists, the available fields on the left and the fields chosen for the view on the
 * right, with buttons to move fields between them and reorder the chosen ones. Both list models
 * wrap ArrayLists held by reference, so every move edits the chosen-fields list taken from
 * CustViewData or passed in, which getViewData returns. Every button starts disabled, and the
 * selection listeners enable them as the current selection allows. The CustViewData constructor
 * also adds a button that opens a ChildViewDialog to pick the fields of a selected table field;
 * the child constructor, used with plain lists, leaves that button out.
 */
package org.priratra.hdms.reconcile;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.priratra.util.LogUtil;

public class CustViewPanel extends JPanel {

  private JList _viewList; // list of fields currently selected for view

  private JList _sourceList; // list of available fields

  private CustViewListModel _viewListModel;

  private CustViewListModel _sourceListModel;

  private JButton _addToViewButton;

  private JButton _removeFromViewButton;

  private JButton _moveUpButton;

  private JButton _moveDownButton;

  private JButton _customizeChild;

  private ArrayList _viewData;

  private CustViewData _custViewData;

  private boolean _isChild = false;

  private javax.swing.JDialog _parent;

  /**
   * Top-level form: _isChild stays false, so the customize-child button is built and
   * customizeChild can use _custViewData and _parent.
   */
  public CustViewPanel(CustViewData custViewData, javax.swing.JDialog parent) throws Exception {
    _parent = parent;
    _custViewData = custViewData;
    ArrayList data = custViewData.getAllFields();
    _viewData = custViewData.getCustFields();

    init(data);
  }

  /**
   * Child form: _custViewData and _parent stay null; the customize-child button, their only user,
   * is not created here.
   */
  public CustViewPanel(ArrayList data, ArrayList viewData) throws Exception {

    _isChild = true;
    _viewData = viewData;
    init(data);
  }

  public ArrayList getViewData() {
    return _viewData;
  }

  /**
   * layOutGUI runs last because it adds the lists and buttons built by the two earlier calls.
   */
  public void init(ArrayList data) throws Exception {

    createLists(data);
    createButtons();
    layOutGUI();
  }

  private void layOutGUI() {
    setLayout(new BorderLayout());

    // Left holds the available fields, center the add and remove buttons, right the chosen fields
    // with their reorder buttons.
    add(custimizeList(_sourceList, "Available Fields"), BorderLayout.WEST);

    Box box = Box.createVerticalBox();
    box.add(Box.createVerticalGlue());
    box.add(_addToViewButton);
    box.add(_removeFromViewButton);
    box.add(Box.createVerticalGlue());

    add(box, BorderLayout.CENTER);

    add(createrightBox(), BorderLayout.EAST);
  }

  private JComponent custimizeList(JList list, String header) {
    JScrollPane jsp = new JScrollPane(list);
    // Twenty-five visible rows set the list's preferred height inside the scroll pane.
    list.setVisibleRowCount(25);

    TitledBorder tb = BorderFactory.createTitledBorder(header);
    jsp.setBorder(tb);

    return jsp;
  }

  private Box createrightBox() {
    Box box = Box.createHorizontalBox();
    box.add(custimizeList(_viewList, "Selected Fields"));

    Box buttonBox = Box.createVerticalBox();

    buttonBox.add(Box.createVerticalGlue());
    buttonBox.add(_moveUpButton);
    buttonBox.add(_moveDownButton);
    if (!_isChild)
      buttonBox.add(_customizeChild);
    buttonBox.add(Box.createVerticalGlue());

    box.add(buttonBox);

    box.add(Box.createHorizontalGlue());

    return box;
  }

  private void createLists(ArrayList data) throws Exception {

    // removeAll uses DisplayField.equals, which compares names, so fields already in the view drop
    // out of the available list; this edits data in place.
    if (_viewData.size() > 0)
      data.removeAll(_viewData);

    _sourceListModel = new CustViewListModel(data);
    _sourceList = new JList(_sourceListModel);
    _sourceList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    _sourceList.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent evt) {
        // Acts only once the selection settles; the add button is never disabled here, only after
        // addToView.
        if (evt.getValueIsAdjusting() == false) {
          if (_sourceList.getSelectedIndex() >= 0) {
            _addToViewButton.setEnabled(true);
          }
        }
      }
    });

    _viewListModel = new CustViewListModel(_viewData);
    _viewList = new JList(_viewListModel);
    _viewList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    _viewList.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent evt) {
        if (evt.getValueIsAdjusting() == false) {
          if (_viewList.getSelectedIndex() >= 0) {
            viewListSelected();
          }
        }
      }
    });
  }

  private void viewListSelected() {
    _removeFromViewButton.setEnabled(true);
    // getSelectedIndex gives the smallest selected index, so the move buttons first reflect that
    // row, and a multi-row selection then disables them again below.
    setMoveButtonStatus();

    int[] selectedIndex = _viewList.getSelectedIndices();

    if (selectedIndex.length > 1) {
      _moveUpButton.setEnabled(false);
      _moveDownButton.setEnabled(false);
      if (!_isChild)
        _customizeChild.setEnabled(false);
    } else {

      DisplayField selectedElement = (DisplayField) _viewList.getSelectedValue();
      if (!_isChild)
        _customizeChild.setEnabled(selectedElement.isTable());
    }
  }

  private void setMoveButtonStatus() {
    // Up is off at row 0 and down is off at the last row.
    _moveUpButton.setEnabled(!(_viewList.getSelectedIndex() == 0));
    _moveDownButton.setEnabled(_viewListModel.canMoveDown(_viewList.getSelectedIndex()));
  }

  private void createButtons() {

    createAddToViewButton();
    createRemoveFromViewButton();
    createMoveUpButton();
    createMoveDownButton();
    if (!_isChild)
      createCustomizeChildButton();
  }

  private void createAddToViewButton() {
    _addToViewButton = createButton("Play24.gif", "Add to the costumized view");

    _addToViewButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        addToView();
      }
    });
  }

  private void addToView() {
    int[] selectedIndex = _sourceList.getSelectedIndices();
    moveItems(_sourceListModel, _viewListModel, selectedIndex);
    _addToViewButton.setEnabled(false);
  }

  private void moveItems(CustViewListModel from, CustViewListModel to, int[] selectedIndex) {

    Object element = null;

    // each removal shifts later indices down by one
    for (int i = 0; i < selectedIndex.length; i++) {
      // getSelectedIndices is ascending, so for [1,3] the first pass removes row 1 and the second
      // removes row 3-1=2, the former row 3; each element is appended to the end of the target
      // list.
      element = from.getElementAt(selectedIndex[i] - i);
      from.deleteField(selectedIndex[i] - i);
      to.addField(element);
    }
  }

  private void createRemoveFromViewButton() {
    _removeFromViewButton = createButton("Back24.gif", "Remove from the costumized view");

    _removeFromViewButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        removeFromView();
      }
    });
  }

  private void removeFromView() {

    int[] selectedIndex = _viewList.getSelectedIndices();

    moveItems(_viewListModel, _sourceListModel, selectedIndex);
    _removeFromViewButton.setEnabled(false);
    _moveUpButton.setEnabled(false);
    _moveDownButton.setEnabled(false);

    if (!_isChild)
      _customizeChild.setEnabled(false);
  }

  private void createMoveUpButton() {
    _moveUpButton = createButton("up.gif", "Move up");

    _moveUpButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        moveUp();
      }
    });
  }

  private void moveUp() {
    int index = _viewList.getSelectedIndex();

    _viewListModel.moveUp(index);
    // The selection follows the moved field, so repeated clicks keep moving it, and the button
    // state is then recomputed for its new row.
    _viewList.setSelectedIndex(index - 1);

    setMoveButtonStatus();
  }

  private void createMoveDownButton() {
    _moveDownButton = createButton("down.gif", "Move down");

    _moveDownButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        moveDown();
      }
    });
  }

  private void moveDown() {
    int index = _viewList.getSelectedIndex();

    _viewListModel.moveDown(index);
    _viewList.setSelectedIndex(index + 1);

    setMoveButtonStatus();
  }

  private void createCustomizeChildButton() {
    _customizeChild = createButton("edit.gif", "Customize child fields");

    _customizeChild.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        customizeChild();
      }
    });
  }

  private void customizeChild() {

    DisplayField selectedTable = (DisplayField) _viewList.getSelectedValue();
    String entityName = selectedTable.getName();

    // Both lists are looked up by the table field's name; viewData is stored back only when the
    // dialog returns true, and any exception is logged without a message to the user.
    ArrayList data = _custViewData.getchildAllFields(entityName);
    ArrayList viewData = _custViewData.getChildFields(entityName);
    adddefaultToChild(data, viewData);

    ChildViewDialog cvd = new ChildViewDialog(_parent);

    try {
      if (cvd.customizeChild(data, viewData, entityName)) {
        _custViewData.setChildFields(entityName, viewData);
      }
    } catch (Exception e) {
      LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool")
          .log(Level.SEVERE, e.getMessage() + " error encountered in CustViewPanel.customizeChild() method.", e);
    }
  }

  // when the child has no fields yet, move up to the first six available ones into it
  private void adddefaultToChild(ArrayList data, ArrayList viewData) {

    if (viewData.size() > 0)
      return;

    // With four available fields all four move and data ends empty; with ten, the first six move
    // in order.
    int count = 6;
    int i = 0;
    while (i < count && data.size() > 0) {
      viewData.add(data.remove(0));
      i++;
    }
  }

  private JButton createButton(String imageName, String text) {
    JButton button = null;

    // Icons are loaded from the images folder on the classpath; every button starts disabled until
    // a selection handler enables it.
    URL imageURL = getClass().getClassLoader().getResource("images/" + imageName);
    button = new JButton(new ImageIcon(imageURL));
    button.setToolTipText(text);
    button.setEnabled(false);

    return button;
  }
}
