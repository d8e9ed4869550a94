package org.priratra.hdms.reconcile;

import java.awt.Component;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

import org.priratra.hdms.constants.StatusSum;
import org.priratra.util.LogUtil;

/**
 * This class handles displaying the appropriate icons on the tree
 */
public class StatusTreeCellRenderer extends DefaultTreeCellRenderer
{
    private static Logger _log = LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool");
    private static ImageIcon[] statusIcons = null;
    private static ImageIcon wrongStatus = null;
    
    private static final String IMAGE_DIR = "images/rec_status/";
    private static final String DEFAULT_ICON = "hdmsx.gif";
    
    /**
     * static initializer block. load the images once 
     * and place them in an array.
     */
    static {
        // One icon per StatusSum.STATUS_ICONS entry, indexed by status value and loaded once per
        // class load. Paths are resolved on the system class path.
        statusIcons = new ImageIcon[StatusSum.STATUS_ICONS.length];
        URL imgURL = null;
        
        imgURL = ClassLoader.getSystemResource(IMAGE_DIR+DEFAULT_ICON);
        if ( imgURL == null ){
            _log.log(Level.SEVERE, "Can't find image file \""+IMAGE_DIR+DEFAULT_ICON+"\"");
        }
        // init the one for the wrong status number 
        wrongStatus = ( imgURL == null ) ? new ImageIcon() : new ImageIcon(imgURL);
        
        // init the status icons from file  
        for( int i=0; i < StatusSum.STATUS_ICONS.length; i++ ){
            
        	imgURL = ClassLoader.getSystemResource(IMAGE_DIR+StatusSum.STATUS_ICONS[i]);
        	
        	// change to default icon when not found
        	if ( imgURL == null ){
                _log.log(Level.SEVERE, "Can't find image file \""+IMAGE_DIR+StatusSum.STATUS_ICONS[i]+"\" default icon loaded");
                
                imgURL = ClassLoader.getSystemResource(IMAGE_DIR+DEFAULT_ICON);
                statusIcons[i] = wrongStatus;
                          	
        	}
        	
            if ( imgURL != null ){
                statusIcons[i] = new ImageIcon(imgURL);
            }
        }
    }

    /**
     * overides the getTreeCellRenderer method to set the icon and tool tip
     */
    public Component getTreeCellRendererComponent(
                        JTree tree,
                        Object value,
                        boolean sel,
                        boolean expanded,
                        boolean leaf,
                        int row,
                        boolean hasFocus) {

        DefaultMutableTreeNode mutableNode = null;
        String toolTipText = "This node is a folder"; 
        int status = 0;
        // The superclass sets the text and selection colours first; the icon set afterwards
        // replaces its default icon.
        Component ret = super.getTreeCellRendererComponent(
                            tree, value, sel,
                            expanded, leaf, row,
                            hasFocus);

        // Assumes every tree value is a DefaultMutableTreeNode. Nodes whose user object is not a
        // Record keep the default icon and the folder tooltip.
        mutableNode = ((DefaultMutableTreeNode)value);
        Object obj = mutableNode.getUserObject();
        
        // check if it is a record
        if( !(obj instanceof Record) ){
        	((JLabel)ret).setToolTipText(toolTipText);
            return ret;
        }
        
        // set the tool tip for status object
        Record recObj = (Record)obj;
        status = recObj.getStatusSum();
        
        
        // Only statuses that index the icon array get a status icon. -1 shows as invalid without
        // logging; any other out-of-range value is also logged.
        if ( status >= 0 && status < statusIcons.length ){
            setIcon(statusIcons[status]);
            ((JLabel)ret).setToolTipText(
            		    recObj.getName()+" Status: "+StatusSum.getStatusSum(status) );
        }else{
			if (status != -1) { // -1 is shown as invalid without logging
				_log.log(Level.SEVERE, "No such status " + status);
			}
            setIcon( wrongStatus );
            ((JLabel)ret).setToolTipText(recObj.getName()+" Status: invalid");
        }

        return ret;
    }
    
}
