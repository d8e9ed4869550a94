package org.priratra.hdms.exchange;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/** Listens for a window closing event and then causes the whole app to exit. */
class ImportToolExitListener extends WindowAdapter {

    private final ImportTool tool;

    ImportToolExitListener(ImportTool toolIn) {
        tool = toolIn;
    }

    /** Executed when the user attempts to close the main dialog window.*/
    public void windowClosing(WindowEvent e) {
        // Closing the main window ends the whole tool, not just this window.
        tool.exit();
    }
}
