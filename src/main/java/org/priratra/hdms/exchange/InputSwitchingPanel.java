/*
 * Panel that shows one input component at a time and turns its content into an SQL fragment.
 * setDataType chooses an integer-only field for INTEGER and a plain text field otherwise.
 * showSampleFields and showSampleValues swap in a combo box. _currentComponet tracks the component
 * shown, and _hasSample and _showValue decide how getSqlString reads and quotes it. Each switch
 * removes the current component before adding the next. setFieldValue undoes the quoting when
 * loading text back into a text field.
 */
package org.priratra.hdms.exchange;

import java.text.ParseException;
import java.util.logging.Level;

import javax.swing.JComponent;

import org.priratra.hdms.util.db.DbUtils;
import org.priratra.util.LogUtil;

/**
 * A panel which offers different ways of inputing a sql value, based on the data type of the
 * sql value.<p>
 */
public class InputSwitchingPanel extends javax.swing.JPanel  {
    private IntTextField _IntField = new IntTextField(8);
    private javax.swing.JTextField _valueField = new javax.swing.JTextField(8);

    private SampleValuesComboBox _sampleValueBox;
    private SampleFieldsComboBox _sampleFieldBox;

    /**
     * Always the one child component on the panel. getSqlString and setFieldValue cast it by the
     * flags.
     */
    private JComponent _currentComponet;
    private int _dataType;
    private boolean _hasSample = false;
    private boolean _showValue = false;

    public InputSwitchingPanel() {
        this.add(_valueField);
        _currentComponet = _valueField;
    }

    /**
     * Clears _hasSample and the field's text, so the next getSqlString reads a text field again.
     */
    public void setDataType(int type) {
        this.remove(_currentComponet);
        _dataType = type;
        _hasSample = false;
        // IntTextField is a JTextField, so the JTextField cast in getSqlString still holds.
        if (type == java.sql.Types.INTEGER) {
            _IntField.setText("");
            this.add(_IntField);
            _currentComponet = _IntField;
        } else {
            _valueField.setText("");
            this.add(_valueField);
            _currentComponet = _valueField;
        }
    }

    /**
     * _showValue is false here, so getSqlString returns the chosen item unquoted whatever the data
     * type. Exceptions from building the combo box are passed to the caller.
     */
    public void showSampleFields(String selectProject, String selectTable) throws Exception {
        _hasSample = true;
        _showValue = false;
        this.remove(_currentComponet);
        _sampleFieldBox = new SampleFieldsComboBox(selectProject, selectTable);
        this.add(_sampleFieldBox);
        _currentComponet = _sampleFieldBox;
    }

    /**
     * _showValue is true here, so the chosen item is quoted for CHAR and converted for TIMESTAMP.
     */
    public void showSampleValues(String selectProject, String selectTable) throws Exception {
        _hasSample = true;
        _showValue = true;
        this.remove(_currentComponet);
        _sampleValueBox = new SampleValuesComboBox(selectProject, selectTable);
        this.add(_sampleValueBox);
        _currentComponet = _sampleValueBox;
    }

    public String getSqlString() {
        String retval = "";
        if (_hasSample) {
            retval = (String) ((javax.swing.JComboBox) _currentComponet).getSelectedItem();
            // A selected "NULL" item gives Java null at once, before any quoting.
            if ("NULL".equals(retval)) {
                return null;
            }
            // For example, O'Brien becomes " 'O''Brien' ", with a space on each side.
            if (_dataType == java.sql.Types.CHAR && _showValue) {
                // Quotes inside the value are doubled to keep the SQL literal intact
                retval = " '" + (retval == null ? null : retval.replace("'", "''")) + "' ";
            }
            // A value that fails to parse is logged and then thrown again as a RuntimeException.
            if (_dataType == java.sql.Types.TIMESTAMP && _showValue) {
                try {
                    retval = DbUtils.toEscapedOraDate(retval);
                } catch (ParseException pe) {
                    LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool").log(Level.SEVERE, pe.getMessage() + " error creating temporary filter on a date field." , pe);
                    throw new RuntimeException("Invalid date", pe);
                }
            }
        } else {
            // Text of an INTEGER or any other type that is not CHAR or TIMESTAMP is returned as
            // typed.
            retval = ((javax.swing.JTextField) _currentComponet).getText();
            if (_dataType == java.sql.Types.CHAR) {
                // Quotes inside the value are doubled to keep the SQL literal intact
                retval = " '" + retval.replace("'", "''") + "' ";
            }

            if (_dataType == java.sql.Types.TIMESTAMP) {
                try {
                    retval = DbUtils.toEscapedOraDate(retval);
                } catch (ParseException pe) {
                    LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool").log(Level.SEVERE, pe.getMessage() + " error creating temporary filter on a date field." , pe);
                    throw new RuntimeException("Invalid date", pe);
                }
            }
        }
        return retval;
    }

    /**
     * val must not be null and the current component must be a text field. For example, "
     * 'O''Brien' " is trimmed, the outer quotes are removed and the doubled quote becomes single,
     * giving O'Brien. A value that starts with "{ts" and ends with "}" keeps only the text between
     * its first and last single quote.
     */
    public void setFieldValue(String val) {
        val = val.trim();
        if (val.indexOf("'") == 0 && val.lastIndexOf("'") == val.length()-1) {
            val = val.substring(1, val.length()-1).replace("''", "'");
        }
        if (val.indexOf("{ts") == 0 && val.lastIndexOf("}") == val.length()-1) {
            val = val.substring(val.indexOf("'")+1, val.lastIndexOf("'"));
        }
        ((javax.swing.JTextField)_currentComponet).setText(val);
    }

}
