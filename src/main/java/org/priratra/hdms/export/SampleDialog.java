/*
 * Modal dialog that hosts an ExpressionPanel for the entity of the calling record selection.
 * showGetSample builds and shows it and blocks until okClicked or cancel hides it.
 */
package org.priratra.hdms.export;

import javax.swing.JDialog;

import org.priratra.hdms.exchange.ExpressionPanel;
import org.priratra.util.ContainerBounds;

//==============================Sample building dialog================
class SampleDialog extends AbstractOkCancelDialog
{
    private ExpressionPanel expression;
    private final RecordSelections.RecordSelection selection;
    public SampleDialog(
            RecordSelections.RecordSelection abstractRecordSelections,
            JDialog popdialog)
    {
        super(popdialog, true);
        selection = abstractRecordSelections;
        setTitle("SQL Assistance");
    }

    public String showGetSample()
    {
        // A new panel is created and added on each call, so each call adds another panel to the
        // content pane.
        expression = new ExpressionPanel(selection._selections._entityName, this);
        getContentPane().add(expression);
        _ok = false;
        pack();
        setLocation(ContainerBounds.getleftUpperQuaterPoint());
        show();
        // Cancelling returns an empty string, so the caller's append adds no text.
        return _ok ? expression.getSqlString() : "";
    }

    protected void okClicked()
    {
        _ok = true;
        setVisible(false);
        dispose();
    }
}
