package org.priratra.hdms.exchange;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.priratra.hdms.util.Debug;
import org.priratra.util.LogUtil;

/**
 * ExpressionPanel allows the user to build a SQL expression that can be used
 * to filter data.
 *
 * It is composed of either free text input field or a combo box that contains
 * values generated from a SQL query.  It has a combo box that allows the user to 
 * select the SQL operator, and an input method allows the user to type or select a
 * value that is associated with the SQL expression.
 *
 * ie field_name <operator> <value>
 * 
 * @see InputSwitchingPanel
 */
public class ExpressionPanel extends JPanel 
{
    private static Logger _log = LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool");

    private String _tableName;
    private FieldsComboBox _filterComboBox;
    private JComboBox _relationBox = new JComboBox();
    private InputSwitchingPanel _switchPanel = new InputSwitchingPanel();
    private JButton _getSampleButton = new JButton("Get sample value:");
    private JButton _getFieldButton = new JButton("Get field names:");
    private JRadioButton _valueButton;
    private JRadioButton _fieldButton;
    private JDialog _parent;
    
    private String[] _otherItems = {" < "," <= "," = "," <> "," >= "," > "};


    public ExpressionPanel( )
    {
    }
   
    public ExpressionPanel(String tableName, JDialog parent)
    {
        _parent = parent;
        init(tableName);
    }

    public void init(String tableName)
    {
        _tableName = tableName;
        this.add( createGUI() );
    }
    
    /**
     *  Turns components on/off in one shot.
     */
    public void setStatus( boolean status )
    {
        _filterComboBox.setEnabled(status);    
        _relationBox.setEnabled(status);
        _switchPanel.setEnabled(status);
        _getSampleButton.setEnabled(status);
        _getFieldButton.setEnabled(status);
        if (_valueButton != null)
            _valueButton.setEnabled(status);
        if (_fieldButton != null)
            _fieldButton.setEnabled(status);
    }
    
    public Box createGUI()
    {
        Box line1 = Box.createHorizontalBox();
        line1.add( new JLabel("Expression:" ) );
       
        addFilterBox(line1);
        line1.add(_relationBox);
        line1.add(_switchPanel);
        
        Box box = Box.createVerticalBox();
        box.add(line1);

        Box line2 = Box.createHorizontalBox();
        box.add(line2);
        
        line2.add(Box.createHorizontalGlue());
        addGetSampleButton(line2);
        line2.add(Box.createHorizontalStrut(5));
        addGetFieldButton(line2);
        line2.add(Box.createHorizontalGlue());

        return box;
    }
    
    /**
     * Adds filter combo box.  The items in this box are fields retrieved from
     * the current table.
     */
    private void addFilterBox(Box b)
    {
        try {
            _filterComboBox = new FieldsComboBox(_tableName);
            b.add(_filterComboBox);
            _filterComboBox.setSelectedIndex(0);
            //set initial relation list
            changeRelation();
            _filterComboBox.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    changeRelation();
                }
            });

        } catch (Exception ex)
        {
            String logError = ex.getMessage() + " exception caught in "
                + "ExpressionPanel.addFilterBox--probably SQL problem";
            _log.log(Level.WARNING, logError, ex);
        }
    }

    private void addGetSampleButton( Box b ) 
    {       
        b.add(_getSampleButton);
        _getSampleButton.setMnemonic('V');
        _getSampleButton.addActionListener( new ActionListener() 
        {
            public void actionPerformed( ActionEvent e )
            {
                showSample(true);
            }
        } );
    }
    
    private void addGetFieldButton( Box b ) 
    {
        b.add(_getFieldButton);
        _getFieldButton.setMnemonic('N');
        _getFieldButton.addActionListener( new ActionListener() 
        {
            public void actionPerformed( ActionEvent e )
            {
                showSample(false);
            }
        } );
    }
    
    /**
     * Displays a list of values associated with the selected field.
     * @param inSampleMode true will show a list of values, false will show a list of
     * fields from the current table.
     */
    private void showSample(boolean inSampleMode)
    {
        try {
            if(inSampleMode) 
                _switchPanel.showSampleValues(_tableName, (String)_filterComboBox.getSelectedItem() );
            else 
                _switchPanel.showSampleFields(_tableName, (String)_filterComboBox.getSelectedItem() );

        } catch (Exception ex)
        {
            String logError = ex.getMessage() + " exception caught in "
                + "ExpressionPanel.showSample--probably SQL problem";
            _log.log(Level.WARNING, logError, ex);
        }    
        
        this.revalidate();
        _parent.pack();
    }
    
    /**
     * Adds list of SQL relationship operators that are appropriate for the selected
     * field type.
     */
    public void changeRelation()
    {
        _relationBox.removeAllItems();
        _switchPanel.setDataType(_filterComboBox.getSelectedType());
        if(_filterComboBox.getSelectedType() != java.sql.Types.CHAR)
            for( int i = 0; i < _otherItems.length; i++) 
                _relationBox.addItem(_otherItems[i]);
        else 
        {
            _relationBox.addItem(" like ");
            _relationBox.addItem(" = ");
            _relationBox.addItem(" not like ");
        }
        
        invalidate();
        validate();
    }
    
    /**
     * Returns a String containing an SQL expression.
     */
    public String getSqlString()
    {
        StringBuffer buff = new StringBuffer();
        buff.append(_filterComboBox.getSelectedItem());
        buff.append(_relationBox.getSelectedItem());
        buff.append(_switchPanel.getSqlString());
        Debug.println("filter is " + buff.toString());
        return buff.toString();
    }

    /**
     * Accepts a SQL expression containing the following series of strings:
     * field_name, relationship operator, value
     */
    public void setSqlString(String sql)
    {
        StringTokenizer tok = new StringTokenizer(sql);

        if(tok.hasMoreTokens())
            _filterComboBox.setSelectedItem(tok.nextToken());
        if(tok.hasMoreTokens())
        {
            String tmp = tok.nextToken();
            if(tmp.equals("not") && tok.hasMoreTokens())
                tmp = tmp + " " + tok.nextToken();
            String buff = " " + tmp + " ";
            _relationBox.setSelectedItem(buff);
        }
        if(tok.hasMoreTokens())    
            _switchPanel.setFieldValue(tok.nextToken("").trim());
        
    }
}
