/*
 * Builds the View menu of a RecordDialog, whose items show the current record as HTML in a shared
 * ViewsDialog or reload that record. Each time the menu opens, setMenuItemStatus re-reads the
 * dialog's current record and sets which items are enabled for it. The two view items differ only
 * in the flag passed to getViewHtml and in the title prefix. Callers place the menu through
 * getMenu and may append items with addMoreMenu.
 */
package org.priratra.hdms.reconcile;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.priratra.util.ContainerBounds;

/**
 * View menu of the record dialog.
 */
public class ViewMenu implements ActionListener
{
  private RecordDialog _recordDialog;
  private JMenu _viewMenu = new JMenu("View");

  private JMenuItem _viewDbValue, _previewResult, _viewAll;
  private ButtonGroup _buttonGroup = new ButtonGroup();
  private ViewsDialog _viewsDialog;

  public ViewMenu(RecordDialog recordDialog)
  {
    _recordDialog = recordDialog;
    //view menu begin
    _viewDbValue = createMenuItem("View target value", 'D');
    _viewDbValue.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // true asks for the target database values; the preview item passes false for the same
        // record.
        showView(_recordDialog._currentRecord.getViewHtml(true),
          "Target database values of ");
      }
    });

    _previewResult= createMenuItem("Preview result", 'R');
    _previewResult.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        showView(_recordDialog._currentRecord.getViewHtml(false),
          "Preview Result of ");
      }
    });

    // Built directly rather than through createMenuItem, so the constructor does not add it to the
    // menu; this class only manages its enabled state.
    _viewAll = new JMenuItem("View all db fields");

    _viewMenu.addSeparator();
    final JMenuItem _reload = createMenuItem("Refresh", 'S'); 
    _reload.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // promptSave runs before the reload so the user can deal with pending edits first; the
        // change check runs after the cursor is restored.
        _reload.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        _recordDialog.promptSave("reload", false);
        _recordDialog.reLoadLogicalRecord();
        _reload.setCursor(Cursor.getDefaultCursor());
        _recordDialog.checkDbRecordChanges();
      }
    });
    //view menu end

    _viewMenu.setMnemonic('V');
    _viewMenu.addMenuListener(new MenuListener(){
      public void menuSelected(MenuEvent e)
      {
        setMenuItemStatus();
      }
      public void menuDeselected(MenuEvent e){}
      public void menuCanceled(MenuEvent e){}
    });
  }

  private void setMenuItemStatus()
  {
    Record rec = _recordDialog.getCurrentRecord();
    // Both database views need a record that is not new; preview also needs an accept/rejectable
    // record that is not yet committed.
    _viewDbValue.setEnabled(! rec.isNew());
    _viewAll.setEnabled(! rec.isNew());
    _previewResult.setEnabled(rec.isRecordAcceptRejectable() && ! rec.isCommitted());
  }

  public void addMoreMenu(JMenuItem mi)
  {
    _viewMenu.addSeparator();
    _viewMenu.add(mi);
  }

  public JMenu getMenu()
  {
    return _viewMenu;
  }

  public void actionPerformed(ActionEvent e)
  {
  }

  public void showView(String html, String titlePrefix)
  {
    // The dialog is created on first use, and its title, text and bounds are reset on every call,
    // so one window serves both views.
    if (_viewsDialog == null)
    {
      _viewsDialog= new ViewsDialog(_recordDialog);  
    }
    _viewsDialog.setTitle(titlePrefix + _recordDialog._currentRecord.getName());
    _viewsDialog.setText(html);
    _viewsDialog.setBounds(ContainerBounds.getLargeCenterBounds());
    _viewsDialog.setVisible(true);
    _viewsDialog.toFront();
  }

  /*=================properties==============================*/
  public boolean isViewDbValue()
  {
    return  _viewDbValue.isSelected();
  }

  public boolean isPreviewResult()
  {
    return _previewResult.isSelected();
  }

  public String getAllDbFields()
  {
    return "";
  }

  private JMenuItem createMenuItem(String text, char mnemonic)
  {
    JMenuItem m = new JMenuItem(text);
    m.setMnemonic(mnemonic);
    _viewMenu.add(m);
    return m;
  }
}
