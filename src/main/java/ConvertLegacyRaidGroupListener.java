import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Legacy Support menu, Convert Legacy RAID Group: the user picks a legacy group, then the convert
 * box confirms and rewrites its metadata in the "New" format.
 */
public class ConvertLegacyRaidGroupListener implements ActionListener {
	private final StorageManagementUtility.MenuBar menubar;

	public ConvertLegacyRaidGroupListener(StorageManagementUtility.MenuBar menubar) {
		this.menubar = menubar;
	} // constructor

	public void actionPerformed(ActionEvent e) {
		DatabaseManager databaseManager = menubar.parent.databaseManager;
		SelectLegacyRaidGroupBox selectBox = new SelectLegacyRaidGroupBox(databaseManager, "Convert Legacy RAID Group");
		// getReturnStatus false means no group was picked, so nothing is converted; the picked
		// value is cast to the group's int number.
		if (selectBox.getReturnStatus())
			new ConvertLegacyRaidGroupBox(databaseManager, (int) selectBox.getReturnValue());
	} // actionPerformed
} // ConvertLegacyRaidGroupListener
