import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Legacy Support menu, Create Legacy RAID Group: opens the modal Create Legacy RAID Group box.
 */
public class CreateLegacyRaidGroupListener implements ActionListener {
	private final StorageManagementUtility.MenuBar menubar;

	public CreateLegacyRaidGroupListener(StorageManagementUtility.MenuBar menubar) {
		this.menubar = menubar;
	} // constructor

	/**
	 * Unlike Create RAID Group, this asks no legacy boot question first. The box opens directly on
	 * every click.
	 */
	public void actionPerformed(ActionEvent e) {
		new CreateLegacyRaidGroupBox(menubar.parent.databaseManager, "Create Legacy RAID Group");
	} // actionPerformed
} // CreateLegacyRaidGroupListener
