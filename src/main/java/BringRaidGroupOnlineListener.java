import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * RAID Group menu, Bring RAID Group Online: opens the modal box listing the Offline groups at
 * Minimum.
 */
public class BringRaidGroupOnlineListener implements ActionListener
{
	private final StorageManagementUtility.MenuBar menuBar;

	public BringRaidGroupOnlineListener(StorageManagementUtility.MenuBar menuBar)
	{
		this.menuBar = menuBar;
	}

	public void actionPerformed(ActionEvent e)
	{
		// Opens the same box as the legacy menu's item, with "New" where that item passes "Old".
		new BringRaidGroupOnlineBox(menuBar.parent.databaseManager, "Bring RAID Group Online", "New");
	}
}
