import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Device menu, Device Summary: opens the Device Summary window, or brings it to the front.
 */
public class DeviceSummaryListener implements ActionListener
{
	private final StorageManagementUtility.MenuBar menuBar;

	public DeviceSummaryListener(StorageManagementUtility.MenuBar menuBar)
	{
		this.menuBar = menuBar;
	}

	public void actionPerformed(ActionEvent e)
	{
		StorageManagementUtility parent = menuBar.parent;
		// Only when no window with this title is open is a new one made and tracked in
		// openWindows.
		if (!parent.alreadyOpen("Device Summary"))
			parent.openWindows.add(new DeviceSummaryPage(parent.databaseManager, "Device Summary"));
	}
}
