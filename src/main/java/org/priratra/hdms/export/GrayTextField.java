/*
 * A read-only JTextField with the default JPanel background; the status dialog uses these for its
 * record and status fields.
 */
package org.priratra.hdms.export;

import java.awt.Color;

import javax.swing.JPanel;
import javax.swing.JTextField;

public class GrayTextField extends JTextField
{

    /**
     * Read once, when the class loads.
     */
    static private Color bgColor =
        (new JPanel()).getBackground();

    static Color getBGColor()
    {
        return bgColor;
    }

    public GrayTextField()
    {
        super();
        init();
    }

    public GrayTextField(int w)
    {
        super(w);
        init();
    }

    private void init()
    {
        setEditable(false);
        setBackground(bgColor);
    }
}
