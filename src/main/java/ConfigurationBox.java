/*
 * Shows the current options of StorageManagementUtility in a titled form with OK and Cancel
 * buttons. Each widget starts from the parent's field. OK copies every widget back into those
 * fields, saves and reloads them, then refreshes the menu bar and the tree's create popup. Cancel
 * closes without touching the parent. beginDialogInit runs before the panels are added and
 * completeDialogInit after them.
 */
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Edits the options StorageManagementUtility loads and saves. On OK they are saved, read back
 * (so empty paths fall back to their defaults) and the menus and the tree's create popup follow
 * at once. The legacy option is offered only when there is a legacy support message.
 */
public class ConfigurationBox extends KDialog implements GlobalConstants {
	private final StorageManagementUtility.MenuBar menubar;
	private final StorageManagementUtility parent;
	/**
	 * legacySupportCheckBox stays null when the form does not offer it; saveConfiguration checks
	 * for that.
	 */
	JCheckBox logFileGenCheckBox, legacySupportCheckBox, deleteMemberCheckBox, resourceInfoCheckBox, advancedRaidCheckBox;
	JTextField logFilePathField, purgeFilePathField;
	JComboBox popUpLevelComboBox;
	JButton okButton;

	public ConfigurationBox(DatabaseManager databaseManager, StorageManagementUtility.MenuBar menubar) {
		this.menubar = menubar;
		this.parent = menubar.parent;
		beginDialogInit(databaseManager, "Configuration", true);
		getContentPane().add(buildOptionsPanel(), "Center");
		getContentPane().add(buildButtonPanel(), "South");
		completeDialogInit(true);
	} // ConfigurationBox

	private JPanel buildOptionsPanel() {
		JPanel panel = new JPanel();
		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		panel.setLayout(gb);
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;

		logFileGenCheckBox = new JCheckBox("Generate event log file", parent.logFileGen);
		logFilePathField = new JTextField(parent.logFilePath, 30);
		purgeFilePathField = new JTextField(parent.purgeFilePath, 30);
		popUpLevelComboBox = new JComboBox(popUpLevelStrings);
		// The combo box is not editable, so a saved level missing from popUpLevelStrings leaves
		// the default selection in place.
		popUpLevelComboBox.setSelectedItem(parent.popUpLevel);
		deleteMemberCheckBox = new JCheckBox("Delete Member", parent.deleteMemberOption);
		resourceInfoCheckBox = new JCheckBox("Resource information", parent.resourceInfoOption);
		advancedRaidCheckBox = new JCheckBox("Advanced RAID", parent.advancedRaidOption);

		// A label and its field share a row because only the field's call advances row: the log
		// file label and field both go to row 1, then row becomes 2. Checkboxes have no label and
		// sit in column 1, lined up with the fields.
		int row = 0;
		Utility.addComponent(logFileGenCheckBox, panel, gb, gbc, 1, row++, 4, 4, 10, 10, 1.0d);
		Utility.addComponent(new JLabel("Log file:"), panel, gb, gbc, 0, row, 4, 4, 10, 0, 0.0d);
		Utility.addComponent(logFilePathField, panel, gb, gbc, 1, row++, 4, 4, 10, 10, 1.0d);
		Utility.addComponent(new JLabel("Purge file:"), panel, gb, gbc, 0, row, 4, 4, 10, 0, 0.0d);
		Utility.addComponent(purgeFilePathField, panel, gb, gbc, 1, row++, 4, 4, 10, 10, 1.0d);
		Utility.addComponent(new JLabel("Pop-up level:"), panel, gb, gbc, 0, row, 4, 4, 10, 0, 0.0d);
		Utility.addComponent(popUpLevelComboBox, panel, gb, gbc, 1, row++, 4, 4, 10, 10, 1.0d);
		// Without a legacy support message the option is always off, so it is not offered.
		if (parent.legacySupportMessage != null) {
			legacySupportCheckBox = new JCheckBox("Legacy Support", parent.legacySupportOption);
			Utility.addComponent(legacySupportCheckBox, panel, gb, gbc, 1, row++, 4, 4, 10, 10, 1.0d);
		}
		// Rows after the legacy checkbox shift down by one when it is shown, since row is counted
		// rather than fixed.
		Utility.addComponent(deleteMemberCheckBox, panel, gb, gbc, 1, row++, 4, 4, 10, 10, 1.0d);
		Utility.addComponent(resourceInfoCheckBox, panel, gb, gbc, 1, row++, 4, 4, 10, 10, 1.0d);
		Utility.addComponent(advancedRaidCheckBox, panel, gb, gbc, 1, row++, 4, 8, 10, 10, 1.0d);

		panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Options"));
		// The wrapping JPanel's default FlowLayout keeps the titled panel at its preferred size
		// instead of stretching it across the dialog's center.
		JPanel borderPanel = new JPanel();
		borderPanel.add(panel);
		borderPanel.setBorder(BorderFactory.createEmptyBorder(8, 13, 0, 13));
		return borderPanel;
	} // buildOptionsPanel

	private JPanel buildButtonPanel() {
		JPanel buttonPanel = new ButtonPanel();
		okButton = new JButton("OK");
		JButton cancelButton = new JButton("Cancel");
		okButton.setMnemonic(KeyEvent.VK_O);
		cancelButton.setMnemonic(KeyEvent.VK_C);
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent a) {
				// Saving runs before closing; Cancel skips it, so the parent's fields stay as they
				// were.
				saveConfiguration();
				closeDialog();
			}
		});
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent a) {
				closeDialog();
			}
		});
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
		return buttonPanel;
	} // buildButtonPanel

	private void saveConfiguration() {
		parent.logFileGen = logFileGenCheckBox.isSelected();
		// Paths are trimmed, so a field of only spaces is saved as empty text.
		parent.logFilePath = logFilePathField.getText().trim();
		parent.purgeFilePath = purgeFilePathField.getText().trim();
		parent.popUpLevel = (String) popUpLevelComboBox.getSelectedItem();
		// When the checkbox is not offered, legacySupportOption keeps its previous value.
		if (legacySupportCheckBox != null)
			parent.legacySupportOption = legacySupportCheckBox.isSelected();
		parent.deleteMemberOption = deleteMemberCheckBox.isSelected();
		parent.resourceInfoOption = resourceInfoCheckBox.isSelected();
		parent.advancedRaidOption = advancedRaidCheckBox.isSelected();
		parent.saveConfigurationPreferences();
		// Loading after saving reads the just-written values back; run first, it would replace the
		// edits with what was stored before.
		parent.loadConfigurationPreferences();

		// the Legacy Support menu, Delete Member and Resources items follow the options at once
		menubar.updateMenuBar();
		// The menu bar is laid out and painted again so added or removed items show without
		// waiting for another event.
		menubar.revalidate();
		menubar.repaint();
		parent.hostConnectionTreePane.updateCreatePopupMenu();
	} // saveConfiguration
} // ConfigurationBox
