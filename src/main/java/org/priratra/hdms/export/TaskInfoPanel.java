/*
 * Read-only panel that shows one task element: its Info child in an ExportElementInfoPanel, its
 * entity name in a titled border, and its formatted RecordSelections child in a scrollable text
 * area under a label. The constructor builds the grid once, and setTaskInfo is called each time
 * the shown task changes; null clears the panel.
 */
package org.priratra.hdms.export;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;

import org.jdom.Element;

	public class TaskInfoPanel extends JPanel {
		private ExportElementInfoPanel _taskInfo = new ExportElementInfoPanel();
		private TitledBorder _titleBorder;
		/**
		 * 30 rows by 4 columns; it is not editable and is filled only by setTaskInfo.
		 */
		private JTextArea _recordSelectionPane = new JTextArea(30,4);

		public TaskInfoPanel() {

		    // initBag replaces this layout with a GridBagLayout, so only the grid placement takes
		    // effect.
		    setLayout(new BorderLayout());

		    _taskInfo.disableEditing();
			_recordSelectionPane.setEditable(false);
			_recordSelectionPane.setBackground(GrayTextField.getBGColor());

			initBag();

			_titleBorder = new TitledBorder(BorderFactory.createLoweredBevelBorder(),
					"Task Detail",
					TitledBorder.CENTER,
					TitledBorder.ABOVE_TOP);
			setBorder(_titleBorder);
		}

		private void initBox()
		{
			Box box = Box.createVerticalBox();
			add(box);

			box.add( _taskInfo);
			box.add( _recordSelectionPane);
			box.add( Box.createVerticalGlue());
		}

		private void initBag()
		{
			setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();

			// One constraints object serves all three components; GridBagLayout keeps its own copy
			// on each add, so later changes affect only later components. The info panel and the
			// selection area both get weighty 50 and share extra height equally.
			c.weighty = 50;
			c.weightx = 100;
			c.fill = GridBagConstraints.BOTH;

			// task info
			add( _taskInfo , c,0,0,10,7);

			// record selections
			c.insets = new Insets( 2, 2, 2, 0);
			add( new JScrollPane( _recordSelectionPane) , c,2,7,8,5);

			// record selections label
			c.anchor=GridBagConstraints.WEST;
			c.weighty=0.0;
			c.weightx=0.0;
			c.fill = GridBagConstraints.NONE;
			c.insets = new Insets( 2, 2, 2, 3);
			add( new JLabel( "Record selections:"), c,0,7,2,1);
		}

		protected void add(Component c,GridBagConstraints constraints,
						int x,int y,int w,int h)
		{
			constraints.gridx=x;
			constraints.gridy=y;
			constraints.gridwidth=w;
			constraints.gridheight=h;
			add(c,constraints);
		}

		public void setTaskInfo( Element taskElm)
		{
			if( taskElm == null)
			{
				_taskInfo.showNewInfo( "Task");
				_titleBorder.setTitle(  "Task Detail:  ");
				_recordSelectionPane.setText( "");
				repaint();
				return;
			}
			Element trElm = taskElm.getChild("Info");
			_taskInfo.showInfo( trElm);
			// The border title is set before repaint because changing a TitledBorder's text does
			// not redraw the panel by itself.
			_titleBorder.setTitle( "Task Detail:  " + taskElm.getChild("Entity").getAttributeValue("name"));
			repaint();
			_recordSelectionPane.setText( RecordSelections.getTextFormat( taskElm.getChild( "RecordSelections")));
		}
	}
