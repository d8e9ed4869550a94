/*
 * Text field that accepts only text parsing as a long. createDefaultModel, called while JTextField
 * is being built, installs an IntDocument that rejects other inserts.
 */
package org.priratra.hdms.exchange;

import javax.swing.JTextField;
import javax.swing.text.Document;

/*
 * Numeric field for column filter definition
 */
public class IntTextField extends JTextField {

    public IntTextField(int cols) {
        super(cols);
    }

    public IntTextField() {
        super();
    }

    protected Document createDefaultModel() {
        return new IntDocument(this);
    }
}
