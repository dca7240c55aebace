import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Legacy Support menu, Delete Legacy RAID Group: the table of legacy groups to pick and delete,
 * after a confirmation.
 */
public class DeleteLegacyRaidGroupListener implements ActionListener {
	private final StorageManagementUtility.MenuBar menubar;

	public DeleteLegacyRaidGroupListener(StorageManagementUtility.MenuBar menubar) {
		this.menubar = menubar;
	} // constructor

	/**
	 * The same box as Delete RAID Group. The "Old" format limits its table to legacy groups.
	 */
	public void actionPerformed(ActionEvent e) {
		new DeleteRaidGroupBox(menubar.parent.databaseManager, "Delete Legacy RAID Group", "Old");
	} // actionPerformed
} // DeleteLegacyRaidGroupListener
