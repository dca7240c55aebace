import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * RAID Group menu, RAID Group Summary: opens the RAID Group Summary window, or brings it to the
 * front.
 */
public class RaidGroupSummaryListener implements ActionListener
{
	private final StorageManagementUtility.MenuBar menuBar;

	public RaidGroupSummaryListener(StorageManagementUtility.MenuBar menuBar)
	{
		this.menuBar = menuBar;
	}

	public void actionPerformed(ActionEvent e)
	{
		StorageManagementUtility parent = menuBar.parent;
		// A window is built only when alreadyOpen finds none under this title; the new one is kept
		// in openWindows.
		if (!parent.alreadyOpen("RAID Group Summary"))
			parent.openWindows.add(new RaidGroupSummaryPage(parent.databaseManager, "RAID Group Summary"));
	}
}
