import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/**
 * RAID Group menu, Create RAID Group: with legacy support on and a bootable group still possible,
 * warns first (as the tree's Create item does), then opens the modal Create RAID Group box.
 */
public class CreateRaidGroupListener implements ActionListener, GlobalConstants
{
	private final StorageManagementUtility.MenuBar menuBar;

	public CreateRaidGroupListener(StorageManagementUtility.MenuBar menuBar)
	{
		this.menuBar = menuBar;
	}

	public void actionPerformed(ActionEvent e)
	{
		StorageManagementUtility parent = menuBar.parent;
		// Warns only when legacy support is on and a bootable group is still possible. Otherwise
		// the box opens directly.
		if (parent.legacySupportOption && parent.databaseManager.deviceDatabase.legacyBootSupportable())
		{
			int answer = JOptionPane.showConfirmDialog(parent, defaultLegacyBootMessage,
				"RAID Group Creation Verification", JOptionPane.YES_NO_OPTION);
			// No, or closing the warning, opens no box.
			if (answer != JOptionPane.YES_OPTION)
				return;
		}
		new CreateRaidGroupBox(parent.databaseManager, "Create RAID Group");
	}
}
