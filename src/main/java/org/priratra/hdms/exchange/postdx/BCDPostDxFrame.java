/*
 * Builds a Swing window for running the BCD post-DX steps on one project. The top row holds a
 * project id field and two action buttons, and the bottom row holds a status line and a Close
 * button. The typed id is parsed into _projID on Enter or focus loss. Both actions pass that id to
 * one BCDPostDxExport, which is created on first use and kept until dispose. Each action shows a
 * wait cursor, writes a status message and ends in loadComplete or loadFailed. On an exception it
 * also logs the error, shows a dialog and puts the message in a text area swapped into the centre.
 */
package org.priratra.hdms.exchange.postdx;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ScrollPaneConstants;

import org.priratra.hdms.exchange.B4XFrame;
import org.priratra.hdms.util.Debug;
import org.priratra.util.LogUtil;
import org.priratra.util.gui.WindowUtil;

public class BCDPostDxFrame extends B4XFrame {
    
    private static Logger _log = LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool");
     //gui stuff:
    private javax.swing.JLabel _loadingState;
    
    JTextField _projectIdField;
    private JTextArea _pane;
    private JButton _makeExportLists;
    private JToggleButton   _executeExport;
    /**
     * This always refers to this frame. It is set at the end of the constructor and used by the
     * listeners, which only fire after construction.
     */
    BCDPostDxFrame _viewer;
    /**
     * This is -1 when the entered text was not a valid non-negative id, and 0 until any id is
     * entered. Otherwise it holds the id that both actions pass to the export process.
     */
    private int _projID;
    private BCDPostDxExport _process;
    
     //gui stuff:
    private GridBagConstraints _c;
    private JPanel _panelNorth; 
    private JPanel _panelSouth;    
    
    
    
    public BCDPostDxFrame(){
        this("Post DX for BCD");
    }
    
    public BCDPostDxFrame(String title)  {
        super(title);        
        // The north panel must be built before the south one because it creates the shared
        // constraints object _c. The separator placed at CENTER is replaced later if an error text
        // area is added.
        getContentPane().add(getNorthComponent(), BorderLayout.NORTH);
        getContentPane().add(new JSeparator(), BorderLayout.CENTER);
        getContentPane().add(getSouthComponent(), BorderLayout.SOUTH);
        _viewer = this;           
    }
    
    protected JPanel getNorthComponent(){
		// The panel is built once, and later calls return the same instance.
		if(_panelNorth != null) return _panelNorth;
        _panelNorth = new JPanel();
        _panelNorth.setLayout(new GridBagLayout());
		
        
        //visible gui        
        //first row
        _c = new GridBagConstraints();
        _c.gridwidth = 1;
        _c.gridheight = 1;
        _c.anchor = GridBagConstraints.EAST;        
        _c.fill = GridBagConstraints.NONE;
        _c.weightx = 0.0;
        _c.weighty = 0.0;        
        _c.gridy = 0;
        _c.gridx = 0;         
		JLabel label = new JLabel("Project ID: ", JLabel.RIGHT);
		_panelNorth.add(label, _c);     
		

        _c.anchor = GridBagConstraints.WEST;
        _c.gridx = 1;
        _projectIdField = new JTextField(10);
        _panelNorth.add(_projectIdField, _c);
        
        _c.anchor = GridBagConstraints.WEST;
        // On row 1 the list button starts at column 0 and spans two columns. The toggle button is
        // then placed at column 2 with the same two-column span, since gridwidth is not reset.
        _c.gridy = 1;
        _c.gridwidth = 2;
        _c.fill = GridBagConstraints.NONE;
        _c.gridx = 0;        
        _makeExportLists = new JButton("Create BCD_EXPORT lists");        
        _panelNorth.add(_makeExportLists, _c);
        
        
        _c.gridx = 2;
        _executeExport = new JToggleButton("Execute Export now");        
        _panelNorth.add(_executeExport, _c);


        // Both Enter and focus loss parse the text, so the id is taken up whether the user presses
        // Enter or moves to another component.
        _projectIdField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {                
                _viewer.setProjectId(_projectIdField.getText());
            }
        });
        
        _projectIdField.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e){
                 _viewer.setProjectId(_projectIdField.getText());
            }
        });
        
        
        _makeExportLists.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                _viewer.createExportLists();
            }
        });
    
        
        // The toggle button itself is handed to the export as its caller argument.
        _executeExport.addActionListener(new ActionListener(){
           public void actionPerformed(ActionEvent e){
                _viewer.executeExport( (JComponent) e.getSource());
           }
        });
        
        
		return _panelNorth;
    }
    
    protected void addCenter() {
        // The scroll-wrapped text area is added only the first time, and BorderLayout swaps it in
        // for the separator at CENTER. Later errors reuse the same _pane.
        if( _pane == null ) {
            this.getContentPane().add(new JScrollPane(getCenterComponent(), ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED ), BorderLayout.CENTER);
        }
    }
    /**
     * Each call creates a new text area. It should therefore only be reached through addCenter,
     * which guards on _pane being null.
     */
    protected JTextArea getCenterComponent() {
        //special case, this is lazy loaded
        _pane = new JTextArea();
        _pane.setEditable(true);
        _pane.setLineWrap(true);
        _pane.setWrapStyleWord(true);
        return _pane;
    }    
    
    
    protected JPanel getSouthComponent() {
		if(_panelSouth != null) return _panelSouth;
        _panelSouth = new JPanel();
        _panelSouth.setLayout(new GridBagLayout());
        
        // _c was created and altered in getNorthComponent and is reused here, so every field that
        // affects placement is reset first.
        _c.gridwidth = 1;
        _c.gridheight = 1;
        _c.anchor = GridBagConstraints.EAST;
        _c.fill = GridBagConstraints.NONE;
        _c.weightx = 0;
        _c.weighty = 0;
        _c.gridx = 0;
        _c.gridy = 0;

        JLabel label = new JLabel("Status: ", JLabel.RIGHT);
		_panelSouth.add(label, _c);
		
        _c.weightx = 1;
        _c.fill = GridBagConstraints.HORIZONTAL;
        // The blank text gives the status label some width before the first message is set.
        _loadingState = new JLabel("                  ", JLabel.LEFT);
        _loadingState.setForeground(Color.black);
        
        _c.gridx = 1;
        _panelSouth.add(_loadingState, _c);
        
        _panelSouth.add(new JSeparator());
        
        
        _c.gridy = 1;
        _c.gridx = 1;
        _c.fill = GridBagConstraints.NONE;
        _c.anchor = GridBagConstraints.CENTER;    
        JButton button = new JButton("Close");
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // The WINDOW_CLOSING event goes through the frame's own event processing.
                // Registered window listeners and the default close operation therefore act as if
                // the title-bar close had been used.
                _viewer.processWindowEvent(
                    new WindowEvent(_viewer, WindowEvent.WINDOW_CLOSING));
            }
        });
        _panelSouth.add(button, _c);

        return _panelSouth;
        
    }//south component
    
    public void setProjectId(String text){ 
        //an unparsable id clears the field
        
        try{
            // For example, "42" stores 42. Text such as "4x" or "" throws NumberFormatException,
            // which stores -1 and blanks the field.
            int projID = Integer.parseInt(text);
            _viewer.setProjectId(projID);
        }catch(NumberFormatException nfe){
            _viewer.setProjectId(-1);
             _projectIdField.setText("");
            _viewer.paintComponent(_projectIdField);
        }//try
    }
    
    public void setProjectId(int id){
        // Any negative id is normalised, so -7 stores -1 and blanks the field. An id of 0 or above
        // is stored and written back as text, which keeps the field matching _projID.
        if(id < 0){
            _projID = -1;
            _projectIdField.setText("");
        }else{
            _projID = id;
            _projectIdField.setText(Integer.toString(id));
        }//if
        // The field is repainted now rather than on the event queue.
        paintComponent(_projectIdField);    
        
    }
    
    
    
    /**Exports the data of the current project to the BCD upload ascii format.
     *@return true if the operation succeeded, false otherwise
     */
    private boolean executeExport(JComponent caller){
        // On success the default cursor is restored through loadComplete, and on failure through
        // loadFailed.
        hourglassCursor();
        _loadingState.setText("Exporting data to BCD Upload Ascii format...");
        paintComponent(_loadingState);
       
		//create 
		try{
			//run the process
			if( _process == null) {
				// The same instance is shared with createExportLists and released in dispose and
				// finalize.
				_process = new BCDPostDxExport();
			}
			// A false result is only reported in the status line. The error text area is filled
			// only when an exception is thrown.
			if( !_process.export( caller, _projID ) ) {
				// a cancelled file chooser, or an IO or SQL error that the export has logged
				loadFailed();
				return false;
			}
			loadComplete();
		}catch(Exception e){
			String errorText = "ERROR exporting data : "+e.getMessage();			
			_log.log( Level.SEVERE, errorText, e );
			WindowUtil.showException(this, e);
		
			// addCenter must run before _pane is used, because _pane stays null until the first
			// error.
			addCenter();
			_pane.setText(errorText);						
			paintComponent(_pane);
			
			loadFailed();
			defaultCursor();
			return false;
		}//try
        return true;
    } // executeExport    
	
	/**Creates the export lists for the current project.
	*@return true if the operation succeeded, false otherwise
	*/
	public boolean createExportLists(){
		hourglassCursor();
		_loadingState.setText("Creating lists...");
		paintComponent(_loadingState);
        
		try{
			//run the process
			if( _process == null) {
				_process = new BCDPostDxExport();
			}
			// Unlike export, a false result here is turned into an exception, so it goes through
			// the same logging, dialog and text area as a thrown failure.
			if( !_process.saveExportLists( _projID ) ) {
				throw new Exception("the lists could not be saved");
			}
			loadComplete();
		}catch(Exception e) {		
			String errorText = "ERROR creating lists : "+e.getMessage();			
			_log.log( Level.SEVERE, errorText, e );
			WindowUtil.showException(this, e);
			
			addCenter();
			_pane.setText(errorText);						
			paintComponent(_pane);
			
			loadFailed();
			defaultCursor();
			return false;            
		}//try
		
        return true;
    }
        
    private void loadComplete(){
		 _loadingState.setText("Completed");
        paintComponent(_loadingState);
        defaultCursor();
    }

    private void loadFailed(){
       _loadingState.setText("Failed.");
        paintComponent(_loadingState);
        defaultCursor();
    }

    private void hourglassCursor(){
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }
    
    private void defaultCursor(){
        setCursor(Cursor.getDefaultCursor()); 
    }



    public void paintComponent(JComponent c){
        // The whole area is drawn at once. The actions run inside event listeners, so an ordinary
        // repaint would only appear after they finish.
        c.paintImmediately(0,0, c.getSize().width, c.getSize().height);
    }

    /**
     * Setting the id and bringing the frame to the front lets one frame be reused for another
     * project.
     */
    public void display(int projectId){
        setProjectId(projectId);
        if(!isVisible()) setVisible(true);
        toFront();
    }

    //launcher
    public static void launch(String title, int projectId, int onClose){
        BCDPostDxFrame frame = new BCDPostDxFrame(title);
        frame.setProjectId(projectId);
        // onClose takes JFrame's close-operation constants. The Close button honours it through
        // the WINDOW_CLOSING event.
        frame.setDefaultCloseOperation(onClose);
        frame.setSize(400, 200);
        frame.setVisible(true);
    }

    public static void main(String[] args) {
        // The id stays 0 until one is entered, and closing the window ends the JVM.
        JFrame frame = new BCDPostDxFrame();
        frame.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    Debug.println("Hi, someone called a window close event!");
                    System.exit(0);
                }
        });    
        frame.setSize(400, 200);
        frame.setVisible(true);
    }
    
    public void dispose(){
        
        // The frame is disposed first and the shared export process is released after. finalize
        // repeats the release when the frame is collected.
        super.dispose();
        if(_process != null) _process.destroy();
    }//dispose
    
    protected void finalize() throws Throwable {
		super.finalize();
        if(_process != null) _process.destroy();
        
    }    
}//class
