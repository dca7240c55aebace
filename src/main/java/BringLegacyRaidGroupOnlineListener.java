import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Legacy Support menu, Bring Legacy RAID Group Online: the table of legacy groups Offline at
 * validate state Minimum.
 */
public class BringLegacyRaidGroupOnlineListener implements ActionListener {
	private final StorageManagementUtility.MenuBar menubar;

	public BringLegacyRaidGroupOnlineListener(StorageManagementUtility.MenuBar menubar) {
		this.menubar = menubar;
	} // constructor

	public void actionPerformed(ActionEvent e) {
		// Opens the same box as the RAID Group menu's item, with "Old" where that item passes
		// "New".
		new BringRaidGroupOnlineBox(menubar.parent.databaseManager, "Bring Legacy RAID Group Online", "Old");
	} // actionPerformed
} // BringLegacyRaidGroupOnlineListener
