import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Device menu, Create Spare: opens the modal Create Spare box.
 */
public class CreateSpareListener implements ActionListener
{
	private final StorageManagementUtility.MenuBar menuBar;

	public CreateSpareListener(StorageManagementUtility.MenuBar menuBar)
	{
		this.menuBar = menuBar;
	}

	public void actionPerformed(ActionEvent e)
	{
		// Opens the box for "New" metadata spares only.
		new CreateSpareBox(menuBar.parent.databaseManager, "Create Spare");
	}
}
