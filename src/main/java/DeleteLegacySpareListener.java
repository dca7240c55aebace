import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Legacy Support menu, Delete Legacy Spare: the legacy spares, to delete.
 */
public class DeleteLegacySpareListener implements ActionListener {
	private final StorageManagementUtility.MenuBar menubar;

	public DeleteLegacySpareListener(StorageManagementUtility.MenuBar menubar) {
		this.menubar = menubar;
	} // constructor

	/**
	 * With false the SpareBox deletes. Convert Legacy Spare opens the same box with true.
	 */
	public void actionPerformed(ActionEvent e) {
		new SpareBox(menubar.parent.databaseManager, "Delete Legacy Spare", "Old", false);
	} // actionPerformed
} // DeleteLegacySpareListener
