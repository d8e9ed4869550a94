/*
 * Shows a modal help dialog whose HTML body is read from a bundled help file, optionally gated by
 * a flag element in the user configuration file. When showHelp is asked for startup behaviour it
 * first calls showAtStartup, which parses the user config and keeps its root in _root. The dialog
 * then blocks in show until Close is pressed. Unticking the startup checkbox before closing makes
 * actionPerformed call saveConfig, which removes the flag and writes the config back, so later
 * startup calls return without showing anything.
 */
package org.priratra.hdms.ruleConfig;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.FileReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

import org.priratra.hdms.export.ExportHelp;
import org.priratra.util.ContainerBounds;
import org.priratra.util.JdomUtils;
import org.priratra.util.LogUtil;
import org.jdom.Element;

public class RuleConfigHelp extends JDialog implements ActionListener {

   /**
    * Shares the logger name used by the import-rules classes, so warnings from this dialog land in
    * the same log.
    */
   private static Logger _log = LogUtil.getLogger( "org.priratra.hdms.ruleConfig.ImportRules" );
   /**
    * Stays null when the dialog is built without a startup option; actionPerformed relies on that
    * null to skip saving.
    */
   private JCheckBox _showOnStartUp = null;
   private JButton _exitButton;
   private JEditorPane _detailArea = new JEditorPane();
   private String _userConf;
   private Element _root;

   public static final String START_TAG = "ShowRuleConfigHelpAtStartup";
   public static final String USER_CONF = "/conf/UserConfig.xml";
   public static final String HELP_FILE = "/conf/ruleConfighelp.html";


   public RuleConfigHelp( JFrame parent, boolean hasStart ) {

      // Modal, so the show call in showHelp blocks until the dialog is hidden by Close.
      super( parent, true );

      Container contentPane = getContentPane();

      contentPane.add(
         this.createActionButtons( hasStart )
         , "South"
      );


      _detailArea.setEditable( false );
      contentPane.add(
         new JScrollPane( _detailArea )
         , "Center"
      );

      _detailArea.setContentType( "text/html" );
      _userConf = ExportHelp.resourcePath( this.getClass().getResource( USER_CONF ) );

   } // end of constructor


   private Box createActionButtons( boolean hasStart ) {

      Box actionButtonsBox = Box.createHorizontalBox();

      actionButtonsBox.add( Box.createHorizontalGlue() );

      if ( hasStart ) {
         _showOnStartUp = new JCheckBox( "Show help on startup" );
         // Starts ticked, matching a config that currently asks for help at startup; unticking it
         // is what triggers the save on Close.
         _showOnStartUp.setSelected( true );
         actionButtonsBox.add( _showOnStartUp );
         actionButtonsBox.add( Box.createHorizontalGlue() );
      }

      _exitButton = addButton( actionButtonsBox, "Close", 'C' );
      actionButtonsBox.add( Box.createHorizontalGlue() );

      return actionButtonsBox;

   }

   private JButton addButton( Box actionButtonsBox, String buttonLabel, char mnemonic ) {

      JButton button = new JButton( buttonLabel );

      button.setMnemonic( mnemonic );
      button.addActionListener( this );

      actionButtonsBox.add( button );

      return button;

   }


   public static void showHelp( JFrame parent, boolean hasStart ) {

      RuleConfigHelp helpDialog = new RuleConfigHelp( parent, hasStart );
      // With a startup request the dialog is dropped unshown when the config lacks the flag; a
      // config read error still yields true, so help is shown.
      if ( hasStart && !helpDialog.showAtStartup() ) {return;}

      helpDialog.setTitle( "HDMS Help Content" );


      StringBuffer buffer = new StringBuffer();

      try {
         BufferedReader input =
            new BufferedReader(
            new FileReader(
            ExportHelp.resourcePath( helpDialog.getClass().getResource( HELP_FILE ) )
            ) );
         String line = null;

         while ( ( line = input.readLine() ) != null ) {
            buffer.append( line );
         }

      }
      catch ( Exception e ) {
         // A missing or unreadable help file is reported but not fatal: the dialog still opens
         // with whatever text was read, possibly none.
         JOptionPane.showMessageDialog(
            helpDialog
            , "Error in open help file: " + e.getMessage()
            , "Error In Open " + HELP_FILE
            , JOptionPane.ERROR_MESSAGE
         );

         _log.log( Level.WARNING, e.getMessage() + " exception in RuleConfigHelp.showHelp", e );
      }

      helpDialog.setText( buffer.toString() );
      helpDialog.setBounds( ContainerBounds.getMidCenterBounds() );
      helpDialog.show();

   }

   private void saveConfig() {

      // _root stays null when showAtStartup could not read the config; that error was shown.
      if ( _root == null ) {return;}

      // Dropping the flag element is the whole change; on the next startup showAtStartup finds no
      // such child and returns false.
      _root.removeChild( START_TAG );


      try {
         JdomUtils.saveElement( _userConf, _root );
      }
      catch ( Exception e ) {
         JOptionPane.showMessageDialog(
            this
            , "Error in saving config: " + e.getMessage()
            , "Error In Saving Config"
            , JOptionPane.ERROR_MESSAGE
         );

         _log.log( Level.WARNING, e.getMessage() + " exception in RuleConfigHelp.saveConfig()", e );
      }

   }

   private void setText( String text ) {
      _detailArea.setText( text );
      // open at the top: on the event thread the caret follows the inserted text to its end
      _detailArea.setCaretPosition( 0 );
   }

   private boolean showAtStartup() {

      try {
         _root = JdomUtils.openDocument( _userConf ).getRootElement();

         if ( _root.getChild( START_TAG ) == null ) {
            return false;
         }

         // Detaches the root from the Document it was parsed into, leaving _root as a standalone
         // element for saveConfig.
         _root.detach();
         return true;

      }
      catch ( Exception e ) {
         JOptionPane.showMessageDialog(
            this
            , "Error in open file: " + e.getMessage()
            , "Error In Open " + _userConf
            , JOptionPane.ERROR_MESSAGE
         );

         _log.log( Level.WARNING, e.getMessage() + " exception in RuleConfigHelp.showAtStartup()", e );

      }

      // Reached only after a read failure: help is still shown, and _root stays null if parsing
      // failed, which saveConfig checks.
      return true;

   }

   // Only the Close button has this dialog as its ActionListener
   public void actionPerformed( ActionEvent event ) {

      // If _showOnStartUp checkbox was set to false then remove
      // the Show At Start Element from the User Configuration File.
      // If it wasn't set to false, just leave as is, because
      // we didn't even change a thing.

      if ( ( null != _showOnStartUp ) && !_showOnStartUp.isSelected() ) {
         saveConfig();
      }

      // Hides rather than disposes; for this modal dialog that returns control to the show call in
      // showHelp.
      this.setVisible( false );

   }

} // end of class RuleConfigHelp
