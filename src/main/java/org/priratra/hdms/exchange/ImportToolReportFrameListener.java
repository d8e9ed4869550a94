package org.priratra.hdms.exchange;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/** Listens for a window closing event and then hides and disposes the report frame. */
class ImportToolReportFrameListener extends WindowAdapter {

    private final ImportTool tool;

    ImportToolReportFrameListener(ImportTool toolIn) {
        tool = toolIn;
    }

    /** Executed when the user attempts to close this frame */
    public void windowClosing(WindowEvent e) {
        tool._reportFrame.setVisible(false);
        tool._reportFrame.dispose();
        // The field is cleared after dispose, so code that reads it must check for null.
        tool._reportFrame = null;
    }
}
