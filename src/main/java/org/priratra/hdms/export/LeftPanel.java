/*
 * Panel that lays out its components left-aligned in a flow with an empty border.
 */
package org.priratra.hdms.export;

import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class LeftPanel extends JPanel {

  public LeftPanel() {
    super();
	FlowLayout fl = new FlowLayout(FlowLayout.LEFT);
    this.setLayout(fl);
	this.setBorder(BorderFactory.createEmptyBorder());
  }
}
