import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Legacy Support menu, Create Legacy Spare: opens the modal Create Legacy Spare box.
 */
public class CreateLegacySpareListener implements ActionListener {
	private final StorageManagementUtility.MenuBar menubar;

	public CreateLegacySpareListener(StorageManagementUtility.MenuBar menubar) {
		this.menubar = menubar;
	} // constructor

	/**
	 * Each click builds a fresh box. No reference is kept, so the box itself decides when it
	 * closes.
	 */
	public void actionPerformed(ActionEvent e) {
		new CreateLegacySpareBox(menubar.parent.databaseManager, "Create Legacy Spare");
	} // actionPerformed
} // CreateLegacySpareListener
