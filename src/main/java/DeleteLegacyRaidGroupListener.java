import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/**
 * Legacy Support menu, Delete Legacy RAID Group: the user picks a legacy group and confirms, as
 * the tree's legacy group popup does.
 */
public class DeleteLegacyRaidGroupListener implements ActionListener {
	private final StorageManagementUtility.MenuBar menubar;

	public DeleteLegacyRaidGroupListener(StorageManagementUtility.MenuBar menubar) {
		this.menubar = menubar;
	} // constructor

	public void actionPerformed(ActionEvent e) {
		DatabaseManager databaseManager = menubar.parent.databaseManager;
		String title = "Delete Legacy RAID Group";
		SelectLegacyRaidGroupBox selectBox = new SelectLegacyRaidGroupBox(databaseManager, title,
				databaseManager.raidGroupDatabase.getRaidGroupList(false, "Old"));
		if (!selectBox.getReturnStatus())
			return;
		int answer = JOptionPane.showConfirmDialog(menubar.parent,
				"Are you sure you want to delete specified Legacy RAID Group?",
				"Delete Legacy RAID Group Verification", JOptionPane.YES_NO_OPTION);
		if (answer == JOptionPane.YES_OPTION)
			new DeleteRaidGroupBox(databaseManager, (int) selectBox.getReturnValue(), "Old");
	} // actionPerformed
} // DeleteLegacyRaidGroupListener
