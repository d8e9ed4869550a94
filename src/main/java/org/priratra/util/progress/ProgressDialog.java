package org.priratra.util.progress;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Modal dialog that runs a {@link Monitorable} on its own thread and shows its progress: a status
 * line, a progress bar and a message log, with a Cancel button that becomes Done when the work
 * sends event 6.  The same dialog may be started again; the log is kept until
 * {@link #refreshDialog()}.
 */
public class ProgressDialog extends JDialog implements ProgressListener, ActionListener
  {
  private Monitorable _monitorable;
  private boolean _finished = false;   // true once event 6 turned Cancel into Done
  private JLabel _statusLabel = new JLabel(" ");
  private JProgressBar _progressBar = new JProgressBar(0, 100);
  private JTextArea _noteArea = new JTextArea();
  private JButton _cancelButton = new JButton("Cancel");

  public ProgressDialog(Frame owner)
    {
    super(owner, true);
    init();
    }

  public ProgressDialog(Dialog owner)
    {
    super(owner, true);
    init();
    }

  private void init()
    {
    _noteArea.setEditable(false);
    _noteArea.setBackground(getBackground());
    _progressBar.setStringPainted(true);
    _cancelButton.addActionListener(this);

    JPanel northPanel = new JPanel(new BorderLayout(0, 4));
    northPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
    northPanel.add(_statusLabel, BorderLayout.NORTH);
    northPanel.add(_progressBar, BorderLayout.CENTER);

    JPanel bottomPanel = new JPanel();
    bottomPanel.add(_cancelButton);

    Container pane = getContentPane();
    pane.add(northPanel, BorderLayout.NORTH);
    pane.add(new JScrollPane(_noteArea), BorderLayout.CENTER);
    pane.add(bottomPanel, BorderLayout.SOUTH);

    // Closing the window cancels the work, as Cancel does; once done it closes the dialog.
    // Done sends a windowClosing event, so window listeners see the user's click.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter()
      {
      public void windowClosing(WindowEvent e)
        {
        if (_finished)
          {
          setVisible(false);
          }
        else
          {
          _monitorable.cancel();
          }
        }
      });

    // The work starts only once the dialog shows, so that an early event 7 cannot come
    // before the dialog is visible and leave it open.
    addComponentListener(new ComponentAdapter()
      {
      public void componentShown(ComponentEvent e)
        {
        new Thread(_monitorable).start();
        }
      });

    setSize(450, 300);
    setLocationRelativeTo(getOwner());
    }

  /**
   * Runs <code>m</code> on a new thread and shows the dialog.  Returns when the dialog closes:
   * after event 7, or after the user clicks Done.
   */
  public void start(Monitorable m)
    {
    _monitorable = m;
    m.addProgressListener(this);
    _finished = false;
    _cancelButton.setText("Cancel");
    setRange(m.getSize());
    _progressBar.setValue(m.getCurrentPos());
    setVisible(true);
    }

  /**
   * Clears the message log and the status line, zeroes the bar and brings Cancel back.
   */
  public void refreshDialog()
    {
    SwingUtilities.invokeLater(new Runnable()
      {
      public void run()
        {
        _finished = false;
        _cancelButton.setText("Cancel");
        _noteArea.setText("");
        _statusLabel.setText(" ");
        _progressBar.setValue(0);
        }
      });
    }

  /**
   * "Done." or "Cancelled.", followed by <code>suffix</code> if it is not null.
   */
  public String getDoneMessage(String suffix)
    {
    String s = _monitorable.isCancelled() ? "Cancelled." : "Done.";
    return suffix == null ? s : s + " " + suffix;
    }

  public void progressChanged(final ProgressEvent e)
    {
    SwingUtilities.invokeLater(new Runnable()
      {
      public void run()
        {
        String msg = e.getMessage();
        switch (e.getType())
          {
          case 1:
            setRange(_monitorable.getSize());
            _progressBar.setValue(_monitorable.getCurrentPos());
            if (msg != null)
              {
              _statusLabel.setText(msg);
              }
            break;
          case 2:
            _progressBar.setValue(_monitorable.getCurrentPos());
            if (msg != null)
              {
              _statusLabel.setText(msg);
              }
            break;
          case 3:
            appendNote("WARNING: " + msg);
            break;
          case 4:
            appendNote("ERROR: " + msg);
            break;
          case 5:
            appendNote(msg);
            break;
          case 6:
            _finished = true;
            _cancelButton.setText("Done");
            appendNote(msg);
            break;
          case 7:
            appendNote(msg);
            setVisible(false);
            break;
          }
        }
      });
    }

  /** A work of unknown size (0 or less) shows the bar without a percentage. */
  private void setRange(int size)
    {
    _progressBar.setMaximum(size);
    _progressBar.setStringPainted(size > 0);
    }

  private void appendNote(String note)
    {
    if (note == null)
      {
      return;
      }
    _noteArea.append(note + "\n");
    }

  /**
   * Cancel asks the work to stop; Done closes the dialog through windowClosing.
   */
  public void actionPerformed(ActionEvent e)
    {
    dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
    }
  }
