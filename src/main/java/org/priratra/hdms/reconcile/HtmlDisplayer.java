/*
 * A read-only dialog that renders an HTML string in a scrolling editor pane, with a Close button
 * underneath. Callers pass markup to showHtml, which loads it, sizes the window to the mid-center
 * bounds and shows it. Close only hides the dialog, so the same instance can be shown again with
 * new text.
 */
package org.priratra.hdms.reconcile;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.priratra.util.ContainerBounds;

/**
 * This displays html
 *
 */

public class HtmlDisplayer extends JDialog {

    private JEditorPane _detailArea = new JEditorPane();
    
    public HtmlDisplayer(JDialog parent) {
        super(parent, /*modal=*/false);
        init();
    }

    public HtmlDisplayer(JDialog parent, boolean modal) {
    super(parent, modal);
    init();
    }

    private void init() {
    Container con = getContentPane();

        con.add( createActionButton(), BorderLayout.SOUTH);

        _detailArea.setEditable(false);

        con.add(new JScrollPane(_detailArea), 
                                                                        BorderLayout.CENTER);
        // The HTML content type is set here, before showHtml ever calls setText, so that later
        // text is parsed as markup rather than shown as plain characters.
        _detailArea.setContentType("text/html");
    }

    private JPanel createActionButton() {
        JPanel panel = new JPanel();
        JButton button = new JButton("Close");
        button.setMnemonic('C');
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                setVisible(false);
            }
        });
        panel.add(button);
        return panel;
    }

    public void showHtml(String text) {
        setText(text);
        setBounds(ContainerBounds.getMidCenterBounds());
    // A modal dialog blocks here until Close hides it; the default constructor makes it non-modal,
    // so the call returns at once.
    show();
    }

    private void setText(String text) {
    _detailArea.setText(text);
    }
}
