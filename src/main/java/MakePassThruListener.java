import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Device menu, Make Pass-Thru: opens the Make Pass-Thru window, or brings it to the front.
 */
public class MakePassThruListener implements ActionListener
{
	private final StorageManagementUtility.MenuBar menuBar;

	public MakePassThruListener(StorageManagementUtility.MenuBar menuBar)
	{
		this.menuBar = menuBar;
	}

	public void actionPerformed(ActionEvent e)
	{
		StorageManagementUtility parent = menuBar.parent;
		// A window is built only when alreadyOpen finds none under this title; the new one is kept
		// in openWindows.
		if (!parent.alreadyOpen("Make Pass-Thru"))
			parent.openWindows.add(new MakePassThruBox(parent.databaseManager, "Make Pass-Thru"));
	}
}
