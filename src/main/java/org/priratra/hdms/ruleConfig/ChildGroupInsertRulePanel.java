package org.priratra.hdms.ruleConfig;

/**
 * GUI used to configure the insert rules for ChildGroups.
 *
 */
public class ChildGroupInsertRulePanel extends ImportRulePanel {
	/**
	 * Only the labels differ from ImportRulePanel; the rule shown is handled by the parent panel.
	 */
	public ChildGroupInsertRulePanel( ImportRule toDisplay ) {
		super( toDisplay );
	} // constructor

	/**
	 * Relabels the accept, reject and confirm choices to speak of child rows taken as a group.
	 */
	protected void changeComponentLabels() {
		setAcceptLabel("Accept Incoming child rows as a group");
		setRejectLabel("Reject Incoming child rows as a group");
		setConfirmLabel("manually confirm ");
	} // changeComponentLabels()

} // class ChildGroupInsertRulePanel
