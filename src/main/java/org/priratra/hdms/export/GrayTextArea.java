/*
 * A read-only WrappedTextArea with the default JPanel background, so it blends into panels.
 */
package org.priratra.hdms.export;

import java.awt.Color;

import javax.swing.JPanel;

public class GrayTextArea extends WrappedTextArea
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

    public GrayTextArea()
    {
        super();
        init();
    }

    public GrayTextArea(int h, int w)
    {
        super(h, w);
        init();
    }

    private void init()
    {
        setEditable(false);
        setBackground(bgColor);
    }
}
