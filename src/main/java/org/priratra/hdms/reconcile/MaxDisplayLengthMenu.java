/*
 * Builds a "Max display length" menu of four radio items in one ButtonGroup and writes the chosen
 * limit into the owning RecordDialog's _fieldMaxDisplayLenth. The constructor selects the
 * 200-character item and sets that field to 200 itself. After that, every item change runs
 * menuClicked, which reads the selected item and calls DisplayOptionChanged on the dialog only
 * when the value differs. Callers place the menu returned by getMenu.
 */
package org.priratra.hdms.reconcile;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;

/****
 * This is a class used to create the RadioMenuButton group
 * for selecting the Max Display Length
 * @see RecordDialog
 *
 */
public class MaxDisplayLengthMenu {

  private RecordDialog _recordDialog;
  private JMenu _maxMenu = new JMenu("Max display length");

  private JRadioButtonMenuItem _unlimitedItem;
  private JRadioButtonMenuItem _200CharItem;
  private JRadioButtonMenuItem _500CharItem;
  private JRadioButtonMenuItem _1000CharItem;


  public final static int CHAR_200 = 200;
  public final static int CHAR_500 = 500;
  public final static int CHAR_1000 = 1000;
  public final static int UNLIMITED = -1;

  private ButtonGroup _buttonGroup = new ButtonGroup();
  private int _cachedLength = 200; //set the initial length to be 200

  public MaxDisplayLengthMenu(RecordDialog recordDialog) {
    _recordDialog = recordDialog;
    _unlimitedItem = createMenuItem("Unlimited", 'U', false);
    _200CharItem = createMenuItem("200 chars", '2', true);
    // The item was selected before its listener was attached, so no event set this value; it is
    // assigned directly to match.
    _recordDialog._fieldMaxDisplayLenth = CHAR_200;

    _500CharItem = createMenuItem("500 chars", '5', false);
    _1000CharItem = createMenuItem("1000 chars", '1', false);

    _maxMenu.setMnemonic('M');
  } //end of constructor

  private JRadioButtonMenuItem createMenuItem(String text, char mnemonic,
          boolean selected) {
    JRadioButtonMenuItem result = new JRadioButtonMenuItem(text);
    _buttonGroup.add(result);
    result.setMnemonic(mnemonic);
    _maxMenu.add(result);
    result.setSelected(selected);
    result.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent ie) {
        menuClicked();
      }
    });
    return result;
  }

  /**
   *Invoked by the associated Listener
   */
  private void menuClicked() {

    // It stays -1 (UNLIMITED) when none of the three sized items is selected, which is the case
    // for the Unlimited item.
    int length = -1;

    if (_200CharItem.isSelected()) {
      length = CHAR_200;
    }

    if (_500CharItem.isSelected()) {
      length = CHAR_500;
    }

    if (_1000CharItem.isSelected()) {
      length = CHAR_1000;
    }

    // A switch fires both a deselect and a select event, and each one runs this method. This check
    // keeps a repeated value from reaching DisplayOptionChanged.
    if ((_recordDialog._fieldMaxDisplayLenth != length)) {
      _recordDialog._fieldMaxDisplayLenth = length;
      _recordDialog.DisplayOptionChanged();
    }
  }

  public JMenu getMenu() {
    return _maxMenu;
  }
}
