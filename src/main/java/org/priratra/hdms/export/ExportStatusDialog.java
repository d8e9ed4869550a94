/*
 * Shows a modal Swing dialog that tracks a four-step export. It has a progress bar for the first
 * step, a grid row per step (number, name, records exported, status), a read-only note area, and a
 * Cancel/Close button. export() asks for a zip file, initialises a DbToXml with this dialog, the
 * project info and the selected tasks, runs it on a new thread, then shows the dialog.
 * ExportStatusModel then reports back through projectExportStart, setExportedRecords,
 * supprotingExportStart, tasksExportDone and exportDone, which move _currentStep through the
 * steps. Closing the window or pressing the button sets the static DbXmlWriter._cancel flag and
 * hides the dialog.
 */
package org.priratra.hdms.export;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.priratra.util.LogUtil;

public class ExportStatusDialog extends JDialog implements ActionListener
{

    private static Logger _log = LogUtil.getLogger("org.priratra.hdms.export.ExportTool");
    private ProjectInfo _projectInfo = null;
    /**
     * One entry per step; index i holds the step numbered i + 1, and _currentStep indexes into it.
     */
    private ExportStep[] _exportSteps = new ExportStep[4];
    private JTextArea _noteArea = new JTextArea();
    private JButton _cancelButton = new JButton("Cancel");
    /**
     * Not read by the dialog itself; export passes it unchanged to the exporter's init.
     */
    private ArrayList _selectedTaskes;
    private JProgressBar _progressBar = new JProgressBar(0, 100);
    private Box _progressBox = Box.createHorizontalBox();
    private JPanel _statusPanel = new JPanel();
    /**
     * Index into _exportSteps of the step now running; 0 is the project-records step.
     */
    private int _currentStep = 0;
    private JPanel _stepsPanel = new JPanel();
    /**
     * Assigned in export just before the dialog is shown.
     */
    private Thread _exportThread;
    /**
     * Only the file's name, not its path, taken from the chosen file and handed to NoPassWordZip
     * when the export finishes.
     */
    private String _fileName;
    private int _postDxProjectID;

    public ExportStatusDialog(JFrame frame, ProjectInfo projectInfo, ArrayList selectedTasks)
    {
        // Modal, so the show() call at the end of export blocks its caller until the dialog is
        // hidden.
        super(frame, true);
        // Must run before createGUI below, because createGUI lays out the step labels and fields
        // that init creates.
        init();
        _selectedTaskes = selectedTasks;
        _projectInfo = projectInfo;

        String title = _projectInfo.getFileName();
        // Any file name shorter than two characters counts as unsaved; for example "" or "a" gives
        // the title "Running Export Project Unsaved".
        if (title.length() < 2)
        {
            title = "Unsaved";
        }

        setTitle("Running Export Project " + title);

        Container pane = getContentPane();

        // add gui
        pane.add(createGUI(), BorderLayout.NORTH);

        // add BorderLayout.CENTER
        JScrollPane scrollPane = new JScrollPane(_noteArea);
        _noteArea.setBorder(BorderFactory.createLoweredBevelBorder());
        pane.add(scrollPane, BorderLayout.CENTER);

        // add BorderLayout.SOUTH
        JPanel bottomPanel = new JPanel();
        bottomPanel.add(_cancelButton);
        pane.add(bottomPanel, BorderLayout.SOUTH);

        // Closing the window takes the same cancel path as the button, so the cancel flag is set
        // either way.
        addWindowListener(new WindowAdapter()
        {

            public void windowClosing(WindowEvent e)
            {
                cancelExport();
            }
        });
    }

    public void init()
    {
        _cancelButton.addActionListener(this);
        _noteArea.setEditable(false);
        // Giving the read-only note area the dialog's background makes it read like a label rather
        // than an input.
        _noteArea.setBackground(this.getBackground());

        _progressBar.setValue(0);
        _progressBar.setStringPainted(true);

        _exportSteps[0] = new ExportStep(1, "Export project records");
        _exportSteps[1] = new ExportStep(2, "Export supporting records");
        _exportSteps[2] = new ExportStep(3, "Export domain records");
        _exportSteps[3] = new ExportStep(4, "Export audit records");
    }

    private JPanel createGUI()
    {
        _statusPanel.setLayout(new BorderLayout());

        // The bar only tracks the first step; tasksExportDone removes this whole box once that
        // step ends.
        _progressBox.add(new JLabel("Step 1 progress:"));
        _progressBox.add(_progressBar);

        _statusPanel.add(_progressBox, BorderLayout.NORTH);

        _statusPanel.add(addSteps(), BorderLayout.CENTER);

        return _statusPanel;
    }

    /**
     * Lays out an eight-column grid: column 0 holds the step number, 1 to 3 the name, 4 to 5 the
     * record count, and 6 to 7 the status. Row 0 holds the headers and row i + 1 holds step i.
     */
    private JPanel addSteps()
    {
        _stepsPanel.setLayout(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.weighty = 0;
        gbc.weightx = 10;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(2, 0, 2, 0);

        add(new JLabel("Steps"), gbc, 0, 0, 1, 1);
        add(new JLabel("Step name"), gbc, 1, 0, 3, 1);
        add(new JLabel("Records exported"), gbc, 4, 0, 2, 1);
        add(new JLabel("Status"), gbc, 6, 0, 2, 1);

        for (int i = 0; i < _exportSteps.length; i++)
        {
            add(_exportSteps[i]._step, gbc, 0, 1 + i, 1, 1);
            add(_exportSteps[i]._name, gbc, 1, 1 + i, 3, 1);
            add(_exportSteps[i]._records, gbc, 4, 1 + i, 2, 1);
            add(_exportSteps[i]._status, gbc, 6, 1 + i, 2, 1);
        }

        return _stepsPanel;
    }

    /**
     * One constraints object is reused and overwritten on every call; this works because
     * GridBagLayout stores its own copy of the constraints on each add.
     */
    protected void add(Component c, GridBagConstraints gbc, int x, int y, int w, int h)
    {
        gbc.gridx = x;
        gbc.gridy = y;
        gbc.gridwidth = w;
        gbc.gridheight = h;
        _stepsPanel.add(c, gbc);
    }

    /**
     * entityRecords drives the progress bar, while totalRecords goes into the first step's record
     * field.
     */
    public void setExportedRecords(int entityRecords, int totalRecords)
    {
        _exportSteps[0].setRecords(totalRecords);
        _progressBar.setValue(entityRecords);
    }

    /**
     * Writes to whichever step _currentStep points at, so the same call serves steps two to four.
     */
    public void setExportedRecords(int count)
    {
        _exportSteps[_currentStep].setRecords(count);
    }

    public void projectExportStart(final int max)
    {
        // Resets to the first step; the bar's maximum is applied later on the event thread.
        _currentStep = 0;

        setCurrentLabel(_currentStep);

        SwingUtilities.invokeLater(
            new Runnable()
            {

                public void run()
                {
                    _progressBar.setMaximum(max);
                }
            });

        _exportSteps[_currentStep].setStatus("Exporting");
    }

    /**
     * step is an array index; ExportStatusModel passes 1, 2 and 3, and each call marks the step
     * before it as done.
     */
    public void supprotingExportStart(int step)
    {
        setCurrentLabel(step);
        _currentStep = step;
        _exportSteps[_currentStep].setStatus("Exporting");
        setPrevious(_currentStep - 1);
    }

    /**
     * Shows the final first-step counts, then removes the progress box, because later steps report
     * only through their row's record field.
     */
    void tasksExportDone(final int entityRecords, final int totalRecords)
    {
        _exportSteps[0].setRecords(totalRecords);

        SwingUtilities.invokeLater(
            new Runnable()
            {

                public void run()
                {
                    _progressBar.setValue(entityRecords);
                }
            });

        try
        {
            // sleep is static, so this pauses the calling thread for 10 ms, whichever thread
            // _exportThread refers to.
            _exportThread.sleep(10);
        }
        catch (Exception e)
        {
        }

        SwingUtilities.invokeLater(
            new Runnable()
            {

                public void run()
                {
                    _statusPanel.remove(_progressBox);
                    // Both references are cleared once the box is taken out of the status panel.
                    _progressBox = null;
                    _progressBar = null;
                }
            });
    }

    // mark the current step label green
    private void setCurrentLabel(final int step)
    {
        SwingUtilities.invokeLater(
            new Runnable()
            {

                public void run()
                {
                    _exportSteps[step]._step.setForeground(Color.green);
                    _exportSteps[step]._name.setForeground(Color.green);
                }
            });
    }

    // mark the step done and set its labels back to the default color
    private void setPrevious(final int step)
    {
        // The status text is set right away on the calling thread; only the colour reset is queued
        // onto the event thread.
        _exportSteps[step].setStatus("Done");
        SwingUtilities.invokeLater(
            new Runnable()
            {

                public void run()
                {
                    ExportStep previousStep = _exportSteps[step];
                    // A fresh JLabel supplies the look-and-feel's default foreground colour,
                    // undoing the green set by setCurrentLabel.
                    JLabel tmpLabel = new JLabel();

                    previousStep._step.setForeground(tmpLabel.getForeground());
                    previousStep._name.setForeground(tmpLabel.getForeground());
                }
            });
    }

    public void exportDone()
    {
        setPrevious(_currentStep);
        _exportSteps[_currentStep].setStatus("Done");

        SwingUtilities.invokeLater(
            new Runnable()
            {

                public void run()
                {
                    // The button keeps the same listener, so "Close" still goes through
                    // cancelExport, which sets the cancel flag and hides the dialog.
                    _cancelButton.setText("Close");
                    NoPassWordZip.showNoPassWord(ExportStatusDialog.this, _fileName);
                }
            });
    }

    public void appendNote(String note)
    {
        _noteArea.append(note);
    }

    public void export()
    {
        DbToXml exporter = new DbToXml();
        // If the user dismisses the file chooser, no exporter is started and the dialog is never
        // shown.
        File f = ExportFileChooser.getSaveOutputFile(this, "Save Export Data in", "zip");

        if (f == null)
        {
            return;
        }

        try
        {
            _fileName = f.getName();
            exporter.init(this, _projectInfo, _selectedTaskes, f);
        }
        catch (Exception e)
        {
            // If init fails, the error is logged and shown to the user, and the method returns
            // before any thread starts.
            _log.log(Level.SEVERE, "ERROR: An unexpected error has occurred.  The system "
                + "reported: " + e.getMessage() + ".  Export aborted.", e);
            JOptionPane.showMessageDialog(ExportStatusDialog.this, "ERROR: An unexpected error has occurred.  The system "
                + "reported: " + e + ".  Export aborted.", "Fatal Error", JOptionPane.ERROR_MESSAGE);

            return;
        }

        _exportThread = new Thread(exporter);
        _exportThread.start();
        // Because the dialog is modal, this blocks here while the export thread runs, until
        // cancelExport hides the dialog.
        show();
    }

    final void cancelExport()
    {
        DbXmlWriter._cancel = true;
        setVisible(false);
    }

    public void actionPerformed(ActionEvent e)
    {
        cancelExport();
    }

    /**
     * Holds the widgets for one row of the steps grid; the record and status fields are read-only
     * GrayTextFields.
     */
    private class ExportStep
    {
        JLabel _step, _name;
        JTextField _records = new GrayTextField(10);
        JTextField _status = new GrayTextField(10);

        ExportStep(int step, String txt)
        {
            _step = new JLabel(step + "");
            _name = new JLabel(txt);
        }

        void setRecords(int entries)
        {
            _records.setText(entries + "");
        }

        void setStatus(String s)
        {
            _status.setText(s);
        }
    }

    public int getPostDxProjectID()
    {
        return _postDxProjectID;
    }

    public void setPostDxProjectID(int projectID)
    {
        _postDxProjectID = projectID;
    }
}
