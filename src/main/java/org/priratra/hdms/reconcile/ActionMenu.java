/*
 * Builds the Swing "Action" menu for a RecordDialog and sends each item's action to that dialog.
 * The constructor fills a "Current record" submenu with reject-all, accept-all and remove-flags
 * items, then adds apply-rules, commit and save-as-HTML items, with separators between the groups.
 * Each time the menu opens, setMenuItemStatus reads the dialog's logical record and enables
 * apply-rules only after a final match and commit only after rules have been applied, which gives
 * the order match, apply rules, commit. Action handlers log any exception and pass it to the
 * dialog's showException instead of throwing it.
 */
package org.priratra.hdms.reconcile;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.priratra.hdms.commit.CommitProgress;
import org.priratra.hdms.export.XmlChooser;
import org.priratra.hdms.ruleApply.RuleApplyProgress;
import org.priratra.util.LogUtil;

/**
 * This class is to add ActionMenu in JMenuBar.
 */

public class ActionMenu {

	private static Logger _log = LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool");

	/**
	 * Owning dialog; every action reads its current or logical record, and every error is reported
	 * through it.
	 */
	private RecordDialog _recordDialog;
	private JMenu _actionMenu = new JMenu("Action");
	private JMenuItem _rejectAll;
	private JMenuItem _acceptAll;
	private JMenuItem _removeAllFlag;
	private JMenu _currentMenu = new JMenu("Current record");
	private JMenuItem _applyRule;
	private JMenuItem _commit;
	private JMenuItem _relatedLogicalRecord;

	public ActionMenu(RecordDialog recordDialog) {
		_recordDialog = recordDialog;

		_actionMenu.setMnemonic('A');
		_currentMenu.setMnemonic('C');

		// The submenu goes first, followed by a separator before the record-level actions that are
		// appended below.
		_actionMenu.add(_currentMenu);
		_actionMenu.addSeparator();

		// The order of these calls sets the order of items in the menu, because each one appends
		// to the menus.
		createAcceRejectMenus();
		createlogicalMenus();
		createSaveAsHtmlMenu();

		/*
		 * add menu listener.
		 */
		_actionMenu.addMenuListener(new MenuListener() {
			public void menuCanceled(MenuEvent e) {
			}

			public void menuDeselected(MenuEvent e) {
			}

			// Recomputed on every opening, so item states follow whatever record the dialog holds
			// at that moment rather than the state at construction.
			public void menuSelected(MenuEvent e) {
				setMenuItemStatus();
			}

		});
	}

	/*
	 * Set up the status (if it could be selected ) of the menuItems in
	 * ActionMenu based on the status of current record.
	 */
	private void setMenuItemStatus() {
		Record logicalRecord = _recordDialog
				.getLogicalRecord();

		// With no logical record, the accept/reject items keep their previous state; only the
		// committed branch below calls setAcceRejectEnabled.
		if (logicalRecord == null) {
			_applyRule.setEnabled(false);
			_commit.setEnabled(false);
		} else if (logicalRecord.isCommitted()) {
			_applyRule.setEnabled(false);
			_commit.setEnabled(false);
			setAcceRejectEnabled(false);
		} else {
			// Rules can be applied only once the match is final, and commit becomes available only
			// after rules have been applied.
			if (logicalRecord.isMatchFinal()) {
				_applyRule.setEnabled(true);
			} else {
				_applyRule.setEnabled(false);
			}

			if (logicalRecord.hasRuleApplied()) {
				_commit.setEnabled(true);
			} else {
				_commit.setEnabled(false);
			}
		}
	}

	/*
	 * Creates the menuItems about Reject, Accept, Remove All Flag.
	 */
	private void createAcceRejectMenus() {
		// The mnemonic 'A' is also used by Apply rules, but the two items sit in different menus.
		_rejectAll = createMenuItem("Reject all incoming fields", 'R', _currentMenu);
		_rejectAll.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				_recordDialog.rejectAll();
			}
		});

		_acceptAll = createMenuItem("Accept all incoming fields", 'A', _currentMenu);
		_acceptAll.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				_recordDialog.acceptAll();
			}
		});

		_removeAllFlag = createMenuItem("Remove all flags", 'F', _currentMenu);
		_removeAllFlag.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				_recordDialog.removeAllFlags();
			}
		});
	}

	/*
	 * Creates the menuItems about applyRules, Commit.
	 */
	private void createlogicalMenus() {
		_applyRule = createMenuItem("Apply rules to logical record", 'A',
				_actionMenu);
		_applyRule.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				applyRule();
			}
		});

		_commit = createMenuItem("Commit logical record", 'C', _actionMenu);
		_commit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				commit();
			}
		});
	}

	/*
	 * Create a menuItem and put in menu.
	 */
	private JMenuItem createMenuItem(String name, char mnemonic, JMenu menu) {
		JMenuItem menuItem = new JMenuItem(name);
		menuItem.setMnemonic(mnemonic);
		menu.add(menuItem);
		return menuItem;
	}

	/*
	 * Creates Save As Html menuItem.
	 */
	private void createSaveAsHtmlMenu() {
		_actionMenu.addSeparator();
		JMenuItem saveAsHtmlMenu =
			createMenuItem("Save as HTML", 'S', _actionMenu);
		saveAsHtmlMenu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				saveAsHtml();
			}
		});
	}

	/**
	 * Saves current RecordInfo as HTML file.
	 */
	void saveAsHtml() {
		File saveFile =
			XmlChooser.getSaveFile(_recordDialog, "title", "html");
		// A null file means the user cancelled the chooser.
		if (saveFile == null)
			return;

		try {
			PrintWriter html =
				new PrintWriter(new FileWriter(saveFile));
			// The inner finally closes the file even if getHtml throws; the outer catch then logs
			// the error and shows it.
			try {
				html.println(_recordDialog._currentRecord.getHtml());
			} finally {
				html.close();
			}
		} catch (Exception e) {
			_log.log(Level.WARNING,
				e.getMessage() + " exception caught in ActionMenu.saveAsHtml().",
				e);
			_recordDialog.showException(e);
		}
	}

	/*
	 * Applies rules to current logicalRecord.
	 */
	private void applyRule() {
		try {
			Record logicalRecord =
				_recordDialog.getLogicalRecord();
			// Unsaved edits are dealt with before the rules run, and the dialog reloads afterwards
			// to show the results.
			_recordDialog.promptSave("applying rule", false);
			RuleApplyProgress ruleApplyProgress =
				new RuleApplyProgress(_recordDialog);
			ruleApplyProgress.applyRule(
				logicalRecord.getName(),
				new long[] { logicalRecord.getId()},
				false);
			_recordDialog.reLoadLogicalRecord();
		} catch (Exception e) {
			_log.log(Level.WARNING,
				e.getMessage() + " exception caught in ActionMenu.applyRule().",
				e);
			_recordDialog.showException(e);
		}
	}

	/*
	 * Commits current logicalRecord.
	 */
	private void commit() {
		try {
			//confirm dialog
			int choice =
				JOptionPane.showConfirmDialog(
					_recordDialog,
					"Are you sure you want to commit this record to database?",
					"Commit Confirm",
					JOptionPane.YES_NO_OPTION);
			// Any answer other than Yes, including closing the dialog, cancels the commit.
			if (choice != JOptionPane.YES_OPTION) {
				return;
			}

			//commit
			Record logicalRecord =
				_recordDialog.getLogicalRecord();
			// Same sequence as applyRule: handle unsaved edits, commit the single record id, then
			// reload.
			_recordDialog.promptSave("committing", false);
			CommitProgress commitProgress =
				new CommitProgress(_recordDialog);
			commitProgress.commit(new long[] { logicalRecord.getId()});
			_recordDialog.reLoadLogicalRecord();
		} catch (Exception e) {
			_log.log(Level.WARNING,
					 e.getMessage() + " exception caught in ActionMenu.commit().",
				e);
			_recordDialog.showException(e);
		}
	}

	/*
	 * Opens related logicalRecord selected by current logicalRecord.
	 */
	private void relatedLogicalRecord() {
		long[] logicalRecordIds = null;
		RecordDialog recordDialog = null;
		try {
			logicalRecordIds = getImportDetailIds();

			// Returns before the wait cursor is set, so this path needs no cursor reset.
			if (logicalRecordIds == null) {
				JOptionPane.showMessageDialog(_recordDialog,
					"No logical record related to this logical record",
					"No Related Logical Record",
					JOptionPane.INFORMATION_MESSAGE);
				return;
			}

			_recordDialog.setCursor(
				Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			recordDialog = new RecordDialog(_recordDialog);
			recordDialog.reconcileSelected(logicalRecordIds);

		} catch (Exception e) {
			_log.log(Level.WARNING,
					 e.getMessage() + " exception caught in ActionMenu.relatedLogicalRecord().",
				e);
			_recordDialog.showException(e);
		} finally {
			// cleanUp runs on the new dialog whether reconcileSelected returned normally or threw.
			if (recordDialog != null)
				recordDialog.cleanUp();
		}
		// Reached on both the normal and the exception paths, so the wait cursor is reset once it
		// has been set.
		_recordDialog.setCursor(Cursor.getDefaultCursor());
	}

	private long[] getImportDetailIds() throws SQLException {
		// Returns null, which sends relatedLogicalRecord to its "no related record" message.
		return null;
	}

	public JMenu getMenu() {
		return _actionMenu;
	}

	//set the menuItem of acceReject enabled/not enabled.
	public void setAcceRejectEnabled(boolean flag) {
		// Enables or disables all three "Current record" items together; setMenuItemStatus calls
		// this with false for committed records.
		_rejectAll.setEnabled(flag);
		_acceptAll.setEnabled(flag);
		_removeAllFlag.setEnabled(flag);
	}
}
