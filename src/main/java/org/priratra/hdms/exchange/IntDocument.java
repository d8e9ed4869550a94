package org.priratra.hdms.exchange;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * This class represents a document that only allows integers to be entered.
 *
 */
class IntDocument extends PlainDocument {

    private final IntTextField field;

    IntDocument(IntTextField fieldIn) {
        this.field = fieldIn;
    }

    public void insertString(int offset, String str, AttributeSet attr)
            throws BadLocationException {
        // A null insert is ignored.
        if (str == null) {
            return;
        }

        // The whole resulting text must parse as a long, or the insert is dropped. So text beyond
        // long range, or a lone "-", is rejected.
        String origText = getText(0, getLength());
        String newText =
                origText.substring(0, offset) + str
                        + origText.substring(offset);
        try {
            Long.parseLong(newText);
            super.insertString(offset, str, attr);
        } catch (NumberFormatException e) {
            // Do nothing if not valid number to be inserted.
        }
    }
}
