/*
 * Checks an export template's record selections against the working lists that currently exist for
 * each task's entity, and fixes stale references in place. checkWorkingList walks each Task child
 * and stores its entity name in _taskName, which checkSql, findNewName and the delete dialog then
 * read, so they only make sense during that loop. A working-list selection whose name is missing
 * is renamed to a list with the same name before the parenthesised suffix, or is deleted after a
 * modal prompt. Any other selection has its text validated as SQL, and errors are only reported.
 */
package org.priratra.hdms.export;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

import org.priratra.hdms.util.SqlUtil;
import org.priratra.hdms.util.WorkingListUtil;
import org.priratra.util.ContainerBounds;
import org.jdom.Element;

public class WorkingListValidation
{
	private ProjectFrame _frame;
	private String _taskName;

	public WorkingListValidation( ProjectFrame frm)
		{ _frame = frm;}

	/**
	 * Returns the same element it was given, changed in place.
	 */
	public Element checkWorkingList( Element templateElm)
		throws Exception
	{
		List taskList = templateElm.getChildren("Task");
		for( Iterator i=taskList.iterator(); i.hasNext();)
		{
			Element task = (Element) i.next();
			_taskName = task.getChild("Entity").getAttributeValue( "name");
			Element rsElm = task.getChild( "RecordSelections");
			String[] wlNames = WorkingListUtil.getWorkinglistNames( _taskName);
			changeWorkingList( rsElm.getChild( "Includes"), wlNames);
			changeWorkingList( rsElm.getChild( "Excludes"), wlNames);
		}
		return templateElm;
	}

	private void changeWorkingList( Element rsElm, String[] wlNames)
	{
		// A task with no Includes or Excludes block is skipped.
		if( rsElm == null) return;
		// iterate over a copy, as selections may be removed from rsElm
		for( Iterator i = new ArrayList( rsElm.getChildren()).iterator(); i.hasNext();)
		{
			Element selection = (Element) i.next();
			if( !"WL".equals( selection.getAttributeValue( "type")))
			{
				checkSql( selection);
				continue;
			}

			String name = selection.getTextTrim();
//  Arrays full of strings can be binary searched if the strings are sorted
			int index = Arrays.binarySearch( wlNames, name);
			// A name that is found needs no change; only a negative index, meaning not present,
			// leads to a rename or a deletion, and either one marks the frame dirty.
			if( index < 0)
			{
				String newName = findNewName( name, wlNames);
				if( newName != null)
					selection.setText( newName);
				else
				{
					// The dialog is modal, so removal runs only after the user hides it with
					// Delete or closes it; Exit program ends the process before this line is
					// reached.
					promptDelete( name);
					rsElm.removeContent( selection);
				}
				_frame.setDirty( true);
			}
		}
	}

	private void checkSql( Element rsElm)
	{
		String sql = rsElm.getTextTrim();

		// The selection text is checked against SELECT * over the task's table name. Any exception
		// only shows an error dialog, and the selection is kept unchanged.
		try
		{
			StringBuffer buf = new StringBuffer();
			buf.append( "SELECT * FROM ");
			buf.append( RefNames.getTableUVWName( _taskName));
			SqlUtil.validateSQL( buf.toString(), sql);
		}
		catch( Exception ex)
		{
			JOptionPane.showMessageDialog(
					_frame,
					"SQL Error in task " + _taskName + "  the sql is: " + sql +
					" and error is: " + ex.getMessage(),
				"SQL Error in Task " + _taskName,
				JOptionPane.ERROR_MESSAGE);
		}
	}

	private String findNewName( String name, String[] wlNames)
	{
		// Example: the missing name Sales (12) gives the core Sales. Sales (15) passes the indexOf
		// check and has the same core, so it is chosen, while Sales Team (3) contains Sales but
		// its core differs. The first match in array order wins, and a name with no parenthesis
		// yields null and so no rename.
		String core = deteteExtra( name);
		if( core == null) return null;
		for( int i=0; i<wlNames.length; i++)
		{
			if( wlNames[i].indexOf( core) < 0) continue;
			String possibleCore = deteteExtra( wlNames[i]);
			if( core.equals( possibleCore))
			{
				JOptionPane.showMessageDialog(
						_frame,
						"Working list called " + name + " for entity " + _taskName + " changed to " + wlNames[i],
					"Workinglist Record Number Changed",
					JOptionPane.INFORMATION_MESSAGE);
				return wlNames[i];
			}
		}
		return null;
	}

	private String deteteExtra( String name)
	{
		// Cuts at the last " (", or else at the last "(", so both Orders (7) and Orders(7) give
		// Orders; with neither, null is returned.
		int indexOfParen = name.lastIndexOf( " (");
		if( indexOfParen < 0) indexOfParen = name.lastIndexOf( "(");
		if( indexOfParen < 0) return null;
		return name.substring( 0, indexOfParen);
	}

	private void promptDelete( String name)
	{
		PromptDeleteDialog dialog = new PromptDeleteDialog( this, _frame);
		dialog.showMessage( name);
	}



//******************************************************************
	private static class PromptDeleteDialog extends JDialog
		implements ActionListener
	{
		private JButton _deleteButton;
		private JButton _exitButton;
		private JEditorPane _detailArea;
		/**
		 * The static nested dialog reads the current task name through this reference.
		 */
		private final WorkingListValidation owner;

		PromptDeleteDialog( WorkingListValidation owner,JFrame frm)
		{
			// Modal: show() in showMessage blocks the caller until the dialog is hidden.
			super( frm,true);
			this.owner = owner;

			_detailArea = new JEditorPane();

			Container cont = getContentPane();
			cont.add( createActionButtons(), BorderLayout.SOUTH);
			_detailArea.setEditable(false);
			cont.add( new JScrollPane( _detailArea), BorderLayout.CENTER);
			_detailArea.setContentType( "text/html");
		}

		void showMessage( String name)
		{
			setTitle( "WorkingList Not Found");
			StringBuffer buf = new StringBuffer();
			buf.append( "No working list named <b>" + name);
			buf.append( "</b> was found of type <b>" + owner._taskName + "</b>.");
			buf.append( "<br><br>Click the <i>Delete</i> button below to remove it from ");
			buf.append( "this export project template, or click <i>Exit Program</i> ");
			buf.append( "to exit this program now.");
			_detailArea.setText( buf.toString());
			setBounds( ContainerBounds.getSmallCenterBounds());
			show();
		}

		private Box createActionButtons()
		{
			Box actionBox = Box.createHorizontalBox();

			actionBox.add( Box.createHorizontalGlue());

			_deleteButton = addButton( actionBox,"Delete",'D');

			actionBox.add( Box.createHorizontalGlue());

			_exitButton = addButton( actionBox,"Exit program",'E');

			actionBox.add( Box.createHorizontalGlue());

			return actionBox;
		}

		private JButton addButton( Box actionBox,String title,char mnemonic)
		{
			JButton button = new JButton(title);
			button.setMnemonic(mnemonic);
			button.addActionListener(this);
			actionBox.add(button);
			return button;
		}

		public void actionPerformed( ActionEvent event)
		{
			Object source = event.getSource();
			if( source == _deleteButton)
				setVisible( false);
			else if( source == _exitButton)
				System.exit( 0);
		}
	} // end PromptDeleteDialog

}
