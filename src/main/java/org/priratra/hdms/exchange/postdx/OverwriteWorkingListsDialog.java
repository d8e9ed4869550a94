/*
 * Shows a modal dialog listing working lists that already exist, each with an unchecked box, so
 * the user can pick which ones to regenerate. Because the dialog is modal, the caller's
 * setVisible(true) blocks until Ok or Cancel hides it. The caller then reads isCancelled and
 * getSkipList from the hidden but still-built dialog.
 */
package org.priratra.hdms.exchange.postdx;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.priratra.hdms.util.Debug;

public class OverwriteWorkingListsDialog extends JDialog{
    /**
     * There is one box per list name, in the order the names were given.
     */
    private JCheckBox[] _cbs;    
    /**
     * Only the Cancel button sets this. Closing the window through its frame leaves it false.
     */
    private boolean _cancelled = false;
    
    public OverwriteWorkingListsDialog(JFrame owner, String[] listNames){
        super(owner);
        //content pane to be used for objects
        JPanel contentPane = (JPanel) getContentPane();        
        //set layout of main panel
        contentPane.setLayout(new BorderLayout());
        
        JPanel topPanel = new JPanel();
        topPanel.add(
            new JLabel("<html>The following working lists already exist for this project."+
                "<br>Check any lists to be regenerated."));        
        
        JPanel centerPanel = new JPanel();        
        // This gives one row per name in a single column. An empty name array gives zero rows,
        // which GridLayout treats as any number of rows.
        centerPanel.setLayout(new GridLayout(listNames.length, 1));
        JLabel emptySpace = null;
        
        _cbs = new JCheckBox[listNames.length];
        for(int i = 0; i < listNames.length; i++){            
            JCheckBox cb = new JCheckBox(listNames[i], false); //deselected initially
            cb.setBackground(Color.WHITE);
            centerPanel.add(cb);
            _cbs[i] = cb;            
        }//for
        
        JScrollPane sp = new JScrollPane(centerPanel);        
        
        JPanel southPanel = new JPanel();
        southPanel.setLayout(new FlowLayout());
        
        JButton ok = new JButton("Ok");        
        ok.setMnemonic('O');
        ok.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){                
                // Ok only hides the dialog, which returns control to the blocked caller with the
                // boxes as they were left.
                OverwriteWorkingListsDialog.this.setVisible(false);
                //let getSkipList method read the state of the JCheckboxes
            }//actionPerformed
        });//close listener
        
        JButton cancel = new JButton("Cancel");
        cancel.setMnemonic('C');
        cancel.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){                
                cancel();
                OverwriteWorkingListsDialog.this.setVisible(false);
                //let getSkipList method read the state of the JCheckboxes
            }//actionPerformed
        });//cancel listener                        
        
        southPanel.add(ok);
        southPanel.add(cancel);         
        
        //add parts
        contentPane.add(topPanel, BorderLayout.NORTH); 
        contentPane.add(sp, BorderLayout.CENTER);
        contentPane.add(southPanel, BorderLayout.SOUTH);
                
        setTitle("Overwrite Working List Warning");
        pack();
        
        setLocationRelativeTo(null);        
        // Modality must be set before the dialog is shown, or setVisible(true) would not block.
        setModal(true);
    }//constructor
    
    /**
     * Returns the names of the unchecked boxes, which are the lists to leave alone. For example,
     * with List 1, Another List and Etc Etc and only Another List checked, the result is [List 1,
     * Etc Etc]. The boxes are read as left at hiding, also after Cancel, so callers check
     * isCancelled first.
     */
    public List getSkipList(){        
        List skiplist = new ArrayList(10);
        for(int i = 0; i < _cbs.length; i++){
            JCheckBox cb = _cbs[i];
            if(!cb.isSelected()){
                skiplist.add(cb.getText());
            }//if            
        }//for each list that can be overwritten            
        return skiplist;
    }//getSkipList
    
    private void cancel(){
        _cancelled = true;
    }
    
    public boolean isCancelled(){
        return _cancelled;
    }
    
    
    /**
     * Shows the dialog for three sample names and prints either the cancel state or the skip list,
     * then exits.
     */
    public static void main(String[] args){        
        String[] names = new String[]{"List 1", "Another List", "Etc Etc"};        
        OverwriteWorkingListsDialog OWLD = 
            new OverwriteWorkingListsDialog(new JFrame("Test"), names );
        OWLD.setVisible(true);
        //should block until setVisible(false) is called ..
        if(OWLD.isCancelled()){
            Debug.println("Cancelled");
        }else{
            Debug.println("Finished");
            Debug.println("Skip list: "+OWLD.getSkipList());
        }//if
        System.exit(0);
    }//testing
    
    
}//class
