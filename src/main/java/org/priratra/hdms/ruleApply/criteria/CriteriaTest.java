/*
 * Swing editor for WebMacro criteria templates: the top text area holds the template, which can be
 * opened from and saved to plain text files and checked for syntax. The constructor builds the
 * components, then attaches a document listener so that every edit sets the dirty flag;
 * updateTitle shows that flag as a trailing asterisk after the file name. Open, Save and Save As
 * share _openedFile. Save hands off to Save As while no file is set, and Save As writes only once
 * a file is known. Validate parses the text with a StringTemplate built on the WM broker created
 * in the constructor, puts any parse message in the bottom area and moves the caret to the failing
 * token.
 */
package org.priratra.hdms.ruleApply.criteria;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.border.BevelBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

import org.webmacro.Broker;
import org.webmacro.InitException;
import org.webmacro.RethrowableException;
import org.webmacro.TemplateException;
import org.webmacro.WM;
import org.webmacro.WebMacro;
import org.webmacro.engine.StringTemplate;
import org.webmacro.parser.ParseException;
import org.webmacro.parser.Token;

/**
 * Application for building Import Rules criteria.
 */
public class CriteriaTest extends JFrame {


    private JTextArea jTextArea2;
    private JScrollPane jScrollPane1;
    private JMenu fileMenu;
    private JLabel statusLabel;
    private JMenuItem exitMenuItem;
    private JButton testButton;
    private JSplitPane jSplitPane1;
    private JMenuItem saveAsMenuItem;
    private JMenuItem saveMenuItem;
    private JPanel jPanel2;
    private JScrollPane jScrollPane2;
    private JMenuItem copyMenuItem;
    private JMenuItem pasteMenuItem;
    private JMenuItem cutMenuItem;
    private JMenuItem openMenuItem;
    private JMenuBar menuBar;
    private JButton exitButton;
    private JTextArea jTextArea1;
    private JMenu editMenu;
    private JPanel jPanel1;
    private JButton validateButton;
    private JMenuItem aboutMenuItem;
    private JMenuItem contentsMenuItem;
    private JMenu helpMenu;
    private JMenuItem deleteMenuItem;
    /**
     * File that Save writes to and whose name the title shows; null means the document is unnamed,
     * which makes Save prompt through Save As.
     */
    private File _openedFile = null;
    private String _title = "HDMS Import Rules Criteria Builder";
    /**
     * Set by any edit to the editor text and cleared only after a successful open or save; the
     * title shows it as an asterisk.
     */
    private boolean _dirty = false;


    //Main entry point
    public static void main(String[] args) throws InitException {
        // Building the frame runs the WebMacro setup, whose InitException main passes on instead
        // of handling.
        new CriteriaTest().show();
    }

    //constructor
    public CriteriaTest() throws InitException {
        // Must run first, because the listener and the title code below use components that only
        // exist once it has run.
        initComponents();
        DocumentListener dl = new DocumentListener() {
            // When a change is detected, mark the document dirty,
            // which shows in the window title
            public void changedUpdate(DocumentEvent e) {
                setDirty();
            }

            public void insertUpdate(DocumentEvent e) {
                setDirty();
            }

            public void removeUpdate(DocumentEvent e) {
                setDirty();
            }
        };

        // Only the top editor is watched; text written to the bottom result area never marks the
        // document dirty.
        jTextArea1.getDocument().addDocumentListener(dl);

        // Overrides the size that pack() chose at the end of initComponents.
        setSize(600, 500);
        setLocation(100, 60);
        // With no file yet, the title reads "HDMS Import Rules Criteria Builder [UNNAMED]".
        updateTitle();

        // WebMacro Goodies
        _wm = new WM();
        // Kept in a field and reused by every Validate click as the broker for a new
        // StringTemplate. The WebMacro setup here is the source of the constructor's declared
        // InitException.
        _broker = _wm.getBroker();
    }

    /**
     * Lays out a status label at the top, a vertical split with the template editor above and the
     * result area below, a button row at the bottom, and the menu bar.
     */
    private void initComponents() {
        jPanel1 = new JPanel();
        statusLabel = new JLabel();
        jSplitPane1 = new JSplitPane();
        jScrollPane1 = new JScrollPane();
        jTextArea1 = new JTextArea();
        jScrollPane2 = new JScrollPane();
        jTextArea2 = new JTextArea();
        jPanel2 = new JPanel();
        validateButton = new JButton();
        testButton = new JButton();
        exitButton = new JButton();
        menuBar = new JMenuBar();
        fileMenu = new JMenu();
        openMenuItem = new JMenuItem();
        saveMenuItem = new JMenuItem();
        saveAsMenuItem = new JMenuItem();
        exitMenuItem = new JMenuItem();
        editMenu = new JMenu();
        cutMenuItem = new JMenuItem();
        copyMenuItem = new JMenuItem();
        pasteMenuItem = new JMenuItem();
        deleteMenuItem = new JMenuItem();
        helpMenu = new JMenu();
        contentsMenuItem = new JMenuItem();
        aboutMenuItem = new JMenuItem();

        // Closing the window goes through exitForm, which ends the whole JVM rather than just
        // disposing of the frame.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                exitForm(e);
            }
        });

        jPanel1.setLayout(new BorderLayout());

        jPanel1.setBorder(new BevelBorder(javax.swing.border.BevelBorder.
                                          LOWERED));
        // Style 0 is Font.PLAIN.
        statusLabel.setFont(new Font("Dialog", 0, 12));
        statusLabel.setText("Status:");
        jPanel1.add(statusLabel, BorderLayout.CENTER);

        getContentPane().add(jPanel1, BorderLayout.NORTH);

        // The top pane, holding the editor, gets the first 300 pixels of the split.
        jSplitPane1.setDividerLocation(300);
        jSplitPane1.setDividerSize(8);
        jSplitPane1.setOrientation(JSplitPane.VERTICAL_SPLIT);
        jScrollPane1.setViewportView(jTextArea1);

        jSplitPane1.setTopComponent(jScrollPane1);

        jScrollPane2.setViewportView(jTextArea2);

        jSplitPane1.setBottomComponent(jScrollPane2);

        getContentPane().add(jSplitPane1, BorderLayout.CENTER);

        validateButton.setMnemonic('V');
        validateButton.setText("Validate");
        validateButton.setToolTipText("Validate the syntax of this criterion");
        validateButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                validateButtonActionPerformed(e);
            }
        });

        jPanel2.add(validateButton);

        testButton.setMnemonic('T');
        testButton.setText("Test");
        testButton.setToolTipText("Test this criterion against holding area data");
        testButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                testButtonActionPerformed(e);
            }
        });

        jPanel2.add(testButton);

        // The Exit button and the Exit menu item both use the mnemonic 'x'.
        exitButton.setMnemonic('x');
        exitButton.setText("Exit");
        exitButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                exitButtonActionPerformed(e);
            }
        });

        jPanel2.add(exitButton);

        getContentPane().add(jPanel2, BorderLayout.SOUTH);

        fileMenu.setMnemonic('F');
        fileMenu.setText("File");
        openMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O,
                InputEvent.CTRL_MASK));

        openMenuItem.setMnemonic('O');
        openMenuItem.setText("Open");
        openMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                openMenuItemActionPerformed(e);
            }
        });

        fileMenu.add(openMenuItem);

        saveMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S,
                InputEvent.CTRL_MASK));
        saveMenuItem.setMnemonic('S');
        saveMenuItem.setText("Save");
        saveMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                saveMenuItemActionPerformed(e);
            }
        });

        fileMenu.add(saveMenuItem);

        saveAsMenuItem.setMnemonic('A');
        saveAsMenuItem.setText("Save As ...");
        saveAsMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                saveAsMenuItemActionPerformed(e);
            }
        });

        fileMenu.add(saveAsMenuItem);

        // Ctrl+X is bound to Exit here, and the Cut item gets no accelerator.
        exitMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X,
                InputEvent.CTRL_MASK));
        exitMenuItem.setMnemonic('x');
        exitMenuItem.setText("Exit");
        exitMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                exitMenuItemActionPerformed(e);
            }
        });

        fileMenu.add(exitMenuItem);

        menuBar.add(fileMenu);

        editMenu.setMnemonic('E');
        editMenu.setText("Edit");
        cutMenuItem.setText("Cut");
        editMenu.add(cutMenuItem);

        copyMenuItem.setText("Copy");
        editMenu.add(copyMenuItem);

        pasteMenuItem.setText("Paste");
        editMenu.add(pasteMenuItem);

        deleteMenuItem.setText("Delete");
        editMenu.add(deleteMenuItem);

        menuBar.add(editMenu);

        helpMenu.setMnemonic('H');
        helpMenu.setText("Help");
        contentsMenuItem.setText("Contents");
        helpMenu.add(contentsMenuItem);

        aboutMenuItem.setText("About");
        helpMenu.add(aboutMenuItem);

        menuBar.add(helpMenu);

        setJMenuBar(menuBar);

        // Sizes the frame to its preferred layout; the constructor then replaces this with a fixed
        // 600 by 500 size.
        pack();
    }

    private void displayStatus(String msg) {
        statusLabel.setText(msg);
    }

    /* ================~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
     * Action Event Handlers
     */
    private void testButtonActionPerformed(ActionEvent actionEvent) {

    }

    private void saveAsMenuItemActionPerformed(ActionEvent actionEvent) {

        saveFileAs();

    }

    private void saveMenuItemActionPerformed(ActionEvent actionEvent) {

        saveFile();
    }

    private void openMenuItemActionPerformed(ActionEvent actionEvent) {

        openFile();
    }

    /**
     * Replaces the editor text with the whole chosen file, read one char at a time through
     * FileReader's default charset. A cancelled dialog changes nothing.
     */
    private void openFile() {
        JFileChooser ch = new JFileChooser();
        int returnVal = ch.showOpenDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            try {
                File theFile = ch.getSelectedFile();
                FileReader fr = new FileReader(theFile);
                StringBuffer sb = new StringBuffer();
                int val;
                try {
                    while ((val = fr.read()) != -1) {
                        sb.append((char) val);
                    }
                } finally {
                    // Closing in finally releases the reader even when a read fails partway.
                    fr.close();
                }
                // setText fires the document listener, which sets the dirty flag, so clearDirty
                // has to come after this line.
                jTextArea1.setText(sb.toString());
                // Set before clearDirty so that the title it rebuilds shows the new file's name.
                _openedFile = theFile;
                clearDirty();
                displayStatus("File opened");
            } catch (IOException e) {
                e.printStackTrace(System.err);
                displayStatus("Error opening file: " + e);
            }
        }
    }

    /**
     * Example: a file named rules.txt with unsaved edits gives "HDMS Import Rules Criteria Builder
     * [rules.txt]*".
     */
    private void updateTitle() {
        StringBuffer sb = new StringBuffer(_title);
        if (_openedFile == null) {
            sb.append(" [UNNAMED]");
        } else {
            sb.append(" [" + _openedFile.getName() + "]");
        }
        if (_dirty) {
            sb.append("*");
        }
        setTitle(sb.toString());
    }

    /**
     * Turn off the dirty bit
     */
    private void clearDirty() {
        _dirty = false;
        updateTitle();
    }

    /**
     * Turn on the dirty bit
     */
    private void setDirty() {
        _dirty = true;
        updateTitle();
    }

    /**
     * Save the file, if none, do a "Save As"
     */
    private void saveFile() {
        // An unnamed document goes through Save As; saveFileAs calls back into this method only
        // once a file is set, so the two cannot loop.
        if (_openedFile == null) {
            saveFileAs();
        } else try {
            // FileWriter truncates and overwrites the file's previous content.
            FileWriter fw = new FileWriter(_openedFile);
            try {
                fw.write(jTextArea1.getText());
            } finally {
                fw.close();
            }
            // Reached only when both write and close succeeded; on an IOException the dirty flag
            // stays set.
            clearDirty();
            displayStatus("File saved");
        } catch (IOException e) {
            e.printStackTrace(System.err);
            displayStatus("Error saving file: " + e);
        }
    }

    /**
     * Save the file, via a selection panel
     */
    private void saveFileAs() {
        // A file chosen in the dialog becomes the document's file before any writing happens, so a
        // failed write still leaves the new name in place.
        JFileChooser ch = new JFileChooser();
        int returnVal = ch.showSaveDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            _openedFile = ch.getSelectedFile();
            updateTitle();
        }
        // a cancelled dialog on an unnamed document saves nothing
        if (_openedFile != null) {
            // When the dialog is cancelled but a file was already open, this still saves to that
            // earlier file.
            saveFile();
        }
    }

    private void exitButtonActionPerformed(ActionEvent actionEvent) {
        System.exit(0);
    }

    /**
     * Parses the editor text as a WebMacro template. On a syntax error it shows the parser's
     * message in the lower area and puts the caret at the token position recorded in the
     * exception.
     */
    private void validateButtonActionPerformed(ActionEvent actionEvent) {

        statusLabel.setText("Checking ...");
        String templateText = jTextArea1.getText();
        jTextArea2.setText("");
        // The path only labels the template for WebMacro; unsaved text is labelled "UNNAMED".
        String path = (_openedFile != null) ? _openedFile.getName() : "UNNAMED";
        StringTemplate stmp = new StringTemplate(_broker, templateText, path);
        ParseException pe = null;
        try {
            // A syntax error arrives as a TemplateException that wraps the parser's exception
            // somewhere in its cause chain.
            stmp.parse();
            statusLabel.setText("Valid script");
        } catch (TemplateException e) {
            System.err.println("Exception while parsing: " + e);
            Throwable cause = e.getCause();
            Object mustbePE = null;
            System.err.println("Cause: " + cause);
            // Walks nested RethrowableException causes, starting from the TemplateException's
            // cause. It stops at the first cause that is not a RethrowableException, or at the
            // first ParseException.
            while (cause instanceof RethrowableException) {
                RethrowableException re = (RethrowableException) cause;
                cause = re.getCause();

                if (re instanceof ParseException) {
                    pe = (ParseException) re;


                    Token tok = pe.currentToken;
                    jTextArea2.append(pe.getMessage());
                    int line = tok.beginLine;
                    // Clamps line to at least 1 so that line - 1 below is never negative.
                    if (line < 1) line = 1;
                    int col = tok.beginColumn;
                    int pos = -1;
                    try {
                        // The token line is 1-based, while getLineStartOffset takes a 0-based
                        // index, hence line - 1. The 1-based column, less one, is added to that
                        // line's start offset. For example, line 3, column 5 gives the offset
                        // where the third line starts, plus 4.
                        pos = jTextArea1.getLineStartOffset(line - 1) + (col > 0 ? col - 1 : 0);

                        jTextArea1.setCaretPosition(pos);
                    } catch (BadLocationException e1) {
                        e1.printStackTrace(System.err);
                    }
                    // Only the first ParseException in the chain is reported.
                    break;
                }

            }
            // Runs for every TemplateException, even when no ParseException was found and the
            // result area stays empty.
            jTextArea1.requestFocus();
            statusLabel.setText("Parsing error!");
        } catch (IOException e) {
            e.printStackTrace(System.err);
        }

    }

    private void exitMenuItemActionPerformed(ActionEvent actionEvent) {
        System.exit(0);
    }

    /**
     * Called from the window-closing listener; it exits the JVM just as both Exit controls do.
     */
    final void exitForm(WindowEvent windowEvent) {
        System.exit(0);
    }

    /**
     * Set once in the constructor from _wm and shared by every validation.
     */
    private Broker _broker;
    private WebMacro _wm;
}
