import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Device menu, Delete Orphan: opens the modal Delete Orphan box.
 */
public class DeleteOrphanListener implements ActionListener
{
	private final StorageManagementUtility.MenuBar menuBar;

	public DeleteOrphanListener(StorageManagementUtility.MenuBar menuBar)
	{
		this.menuBar = menuBar;
	}

	public void actionPerformed(ActionEvent e)
	{
		// Each click opens a new modal box.
		new DeleteOrphanBox(menuBar.parent.databaseManager, "Delete Orphan");
	}
}
