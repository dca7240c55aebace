import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * RAID Group menu, Delete RAID Group: opens the modal box listing the groups to delete.
 */
public class DeleteRaidGroupListener implements ActionListener
{
	private final StorageManagementUtility.MenuBar menuBar;

	public DeleteRaidGroupListener(StorageManagementUtility.MenuBar menuBar)
	{
		this.menuBar = menuBar;
	}

	public void actionPerformed(ActionEvent e)
	{
		// The database manager is looked up on each click, not when the listener is built.
		new DeleteRaidGroupBox(menuBar.parent.databaseManager, "Delete RAID Group", "New");
	}
}
