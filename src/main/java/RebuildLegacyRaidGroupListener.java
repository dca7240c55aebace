import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Legacy Support menu, Rebuild Legacy RAID Group: the rebuild box with no group given, so the user
 * picks one of the Reduced legacy groups there.
 */
public class RebuildLegacyRaidGroupListener implements ActionListener {
	private final StorageManagementUtility.MenuBar menubar;

	public RebuildLegacyRaidGroupListener(StorageManagementUtility.MenuBar menubar) {
		this.menubar = menubar;
	} // constructor

	public void actionPerformed(ActionEvent e) {
		// Modal, so this returns once the box is closed; the null group and member make the box
		// offer the choice, and "Old" limits it to legacy groups.
		new RebuildRaidGroupBox(menubar.parent.databaseManager, "Rebuild Legacy RAID Group", null, null, "Old");
	} // actionPerformed
} // RebuildLegacyRaidGroupListener
