package org.priratra.hdms.export;

import javax.swing.JTextArea;

/**
 * Text area that wraps long lines at word boundaries.
 */
public class WrappedTextArea extends JTextArea
{
	public WrappedTextArea()
	{
		init();
	}
	public WrappedTextArea( int x, int y)
	{
		super(x,y);
		init();
	}

	/**
	 * Wraps at word boundaries, not mid-word.
	 */
	private void init()
	{
		setLineWrap(true);
		setWrapStyleWord( true);
	}
}
