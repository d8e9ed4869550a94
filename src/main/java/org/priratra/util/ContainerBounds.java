package org.priratra.util;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.WindowConstants;

/**
 * This class can help determine where you would like to place a window on the desktop.
 *
 */
public class ContainerBounds {

	/**
	 *	Returns a rectangle that is a standard distance in from the edge
	 *	of the visible screen.
	 *
	 *	@param pixelsIn The number of pixels in from the edge of the screen
	 */
	public static Rectangle getCenterBounds(int pixelsIn) {

		Dimension screenSize = ContainerBounds.getScreenSize();
		// On a 1280x1024 screen with pixelsIn 100 this gives (100,100,1080,824). There is no
		// clamping, so a pixelsIn above half the screen gives a negative size.
		return new Rectangle(pixelsIn,pixelsIn,screenSize.width-(pixelsIn*2),screenSize.height-(pixelsIn*2));
	}

	/**
	 *	Returns a rectangle that sits in the middle of the screen.
	 *
	 *	@param percent The percent of the screen the dimions of the 
	 *		rectangle should represent.
         *	
	 */
	public static Rectangle getCenterByPercent(int percent) {

		Dimension screenSize = ContainerBounds.getScreenSize();
		// The multiply comes before the divide, so 50 percent of 1280 is 640. A percent above 100
		// gives a rectangle larger than the screen with a negative origin.
		return ContainerBounds.getSizedCenter(screenSize.width*percent/100,screenSize.height*percent/100);
	}
	
	/**
	 *	Returns a rectangle that is centered on the screen and is sized based on the
	 *	parameters passed in.
	 *
	 *	@param width The number of pixels the rectangle should be wide
	 *	@param height The number of pixels the rectangle should be high
	 */
	public static Rectangle getSizedCenter(int width, int height) {
          
		Dimension screenSize = ContainerBounds.getScreenSize();
		// Integer halves are used. A 400x300 rectangle on a 1280x1024 screen starts at (440,362).
		return new Rectangle(screenSize.width/2 - width/2, screenSize.height/2-height/2,width,height);
	}


	/**
	 *	Returns center bounds 20 pixels in from each edge.
	 */
	public static Rectangle getLargeCenterBounds() {
		return getCenterBounds(20);
	}

	/**
	 *	Returns center bounds 100 pixels in from each edge.
	 */
	public static Rectangle getMidCenterBounds() {
		return getCenterBounds(100);
	}

	/**
	 *	Returns a rectangle at the top left corner of the screen whose
	 *	size is the screen size reduced by the given amounts.
	 *
	 *	@param xPixelReduction The number of pixels to reduce the width by
	 *	@param yPixelReduction The number of pixels to reduce the height by
	 */
	public static Rectangle getReducedSize(int xPixelReduction, int yPixelReduction) {

		Dimension screenSize = ContainerBounds.getScreenSize();
		// Anchored at the top-left corner rather than centered.
		return new Rectangle(0,0,screenSize.width-xPixelReduction,screenSize.height-yPixelReduction);
	}


	/**
	 *	Returns a 40x40 reduced size
	 */
	public static Rectangle getLargeBounds() {
		return getReducedSize(40,40);
	}

	/**
	 *	Returns a 100x100 reduced size
	 */
	public static Rectangle getMidBounds() {
		return getReducedSize(100,100);
	}

	/**
	 *	Returns center bounds 200 pixels in from each edge.
	 */
	public static Rectangle getSmallCenterBounds() {
		return getCenterBounds(200);
	}

	/**
	 *	Returns a point on the left edge, 20 pixels above the vertical center.
	 */
	public static Point getleftCenterPoint() {

		return new Point(0,ContainerBounds.getScreenSize().height/2 - 20);
	}

	/**
	 *	Returns a point on the left edge, a third of the way down the screen.
	 */
	public static Point getleftUpperQuaterPoint() {

		return new Point(0,ContainerBounds.getScreenSize().height/3);
	}

	/**
	 *	Returns a point 100 pixels left of and above the screen center.
	 */
	public static Point getCenterPoint() {

		Dimension dim = ContainerBounds.getScreenSize();
		return new Point(dim.width/2 - 100, dim.height/2-100);
	}
	
	public static void setCenter(JDialog pf) {
		// Reads the dialog's current size, so set the size before calling this.
		Dimension frameSize = pf.getSize();
                int x;
                int y;
		Dimension screenSize = ContainerBounds.getScreenSize();

		x = (screenSize.width - frameSize.width) / 2;
		// Clamping to 0 keeps the top-left corner on screen when the dialog is larger than the
		// screen.
		if(x < 0) x = 0;
		y = (screenSize.height - frameSize.height) / 2;
		if(y < 0) y = 0;
		pf.setLocation(x,y);
        }

	/**
	 *	Convenience method that returns the dimension of the screen.
	 */
	public static Dimension getScreenSize() {
		Toolkit toolkit =  Toolkit.getDefaultToolkit();
		// Size of the default screen. Throws HeadlessException when no display is available.
		return toolkit.getScreenSize();
	}


    public static void main( String[] args) {

		JFrame frame = new JFrame();
		frame.setBounds(getSmallCenterBounds());
		frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		frame.show();
    }


}
