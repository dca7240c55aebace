import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * RAID Group menu, Rebuild RAID Group: opens the modal box with no group given, so the user
 * picks the Reduced group there.
 */
public class RebuildRaidGroupListener implements ActionListener
{
	private final StorageManagementUtility.MenuBar menuBar;

	public RebuildRaidGroupListener(StorageManagementUtility.MenuBar menuBar)
	{
		this.menuBar = menuBar;
	}

	public void actionPerformed(ActionEvent e)
	{
		// Nothing is read back from the box; the group to rebuild is chosen inside it.
		new RebuildRaidGroupBox(menuBar.parent.databaseManager, "Rebuild RAID Group", null, null, "New");
	}
}
