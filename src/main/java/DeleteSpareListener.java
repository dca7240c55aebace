import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Device menu, Delete Spare: opens the modal Delete Spare box.
 */
public class DeleteSpareListener implements ActionListener
{
	private final StorageManagementUtility.MenuBar menuBar;

	public DeleteSpareListener(StorageManagementUtility.MenuBar menuBar)
	{
		this.menuBar = menuBar;
	}

	public void actionPerformed(ActionEvent e)
	{
		// The database manager is looked up on each click, not when the listener is built.
		new SpareBox(menuBar.parent.databaseManager, "Delete Spare", "New", false);
	}
}
