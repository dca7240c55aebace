import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Device menu, Delete Member: opens the modal Delete Member box.
 */
public class DeleteMemberListener implements ActionListener
{
	private final StorageManagementUtility.MenuBar menuBar;

	public DeleteMemberListener(StorageManagementUtility.MenuBar menuBar)
	{
		this.menuBar = menuBar;
	}

	public void actionPerformed(ActionEvent e)
	{
		// Opens the box for "New" metadata members only.
		new DeleteMemberBox(menuBar.parent.databaseManager, "Delete Member");
	}
}
