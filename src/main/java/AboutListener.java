import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Help > About: shows the application name, version and company name.
 */
public class AboutListener implements ActionListener {
	private final StorageManagementUtility.MenuBar menubar;

	public AboutListener(StorageManagementUtility.MenuBar menubar) {
		this.menubar = menubar;
	} // constructor

	public void actionPerformed(ActionEvent e) {
		// A new box on each menu pick; the listener keeps no reference to it.
		new AboutBox(menubar.parent.databaseManager);
	} // actionPerformed
} // AboutListener
