/*
 * Shows HTML text in a read-only, non-modal dialog and lets the user save it. setText fills the
 * editor pane and keeps the raw string, which actionPerformed wraps in html and body tags and
 * writes to a file the user picks.
 */
package org.priratra.hdms.reconcile;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.priratra.hdms.export.XmlChooser;
import org.priratra.util.LogUtil;
import org.priratra.util.gui.WindowUtil;

/**
 * A popup dialog with big screen to show all info for selected record.
 *
 */
public class ViewsDialog extends JDialog implements ActionListener
{
  private static Logger _log = LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool");

  protected JButton  _saveHtmlButton;
  private JEditorPane _detailArea = new JEditorPane();
  /**
   * Kept separately because the pane's getText returns its own rewritten HTML rather than the
   * string passed in.
   */
  private String _text;

  public ViewsDialog(JDialog parent)
  {
    // false makes the dialog non-modal, so the parent dialog stays usable while this one is open.
    super(parent, false);
    Container c = getContentPane();
    c.add(createActionButtons(), BorderLayout.SOUTH);
    _detailArea.setEditable(false);
    c.add(new JScrollPane(_detailArea), BorderLayout.CENTER);
    _detailArea.setContentType("text/html");
  }

  private JPanel createActionButtons()
  {
    JPanel jp = new JPanel();
    _saveHtmlButton= addButton(jp, "Save as html", 'S');
    return jp;
  }

  private JButton addButton(JPanel jp, String s, char mnemonic)
  {
    JButton b = new JButton(s);
    b.setMnemonic(mnemonic);
    // This button is the only source that uses this listener, so actionPerformed does not check
    // where the event came from.
    b.addActionListener(this);
    jp.add(b);
    return b;
  }

  /**
   * display specified text.
   * @param s the String to display.
   */
  public void setText(String s)
  {
    _detailArea.setText(s);
    _text = s;
  }

  /**
   * Saves the displayed text as an html file.
   */
  public void actionPerformed(ActionEvent e)
  {
    File f = XmlChooser.getSaveFile(this, "title", "html");
    // Nothing is written when the chooser returns no file.
    if (f == null)
    {
      return;
    }

    try
    {
      PrintWriter pw = new PrintWriter(new FileWriter(f));
      pw.println("<html><head></head><body>");
      pw.println(_text);
      pw.println("</body></html>");
      pw.close();
      // PrintWriter hides write errors, so checkError after close is the only way to see them; a
      // failure becomes an IOException that is shown to the user.
      if (pw.checkError())
      {
        throw new IOException("Could not write " + f);
      }
    }
    catch(Exception ex)
    {
      showException(ex);
    }
  }

  private void showException(Exception e)
  {
    WindowUtil.showException(this, e);

    _log.log(Level.WARNING, e.getMessage() + " exception in org.priratra.hdms.reconcile.ViewsDialog");
  }
}
