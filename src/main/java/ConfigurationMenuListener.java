import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * File > Configuration...: opens the box that edits the configuration preferences.
 */
public class ConfigurationMenuListener implements ActionListener {
	private final StorageManagementUtility.MenuBar menubar;

	public ConfigurationMenuListener(StorageManagementUtility.MenuBar menubar) {
		this.menubar = menubar;
	} // constructor

	public void actionPerformed(ActionEvent e) {
		// Passes the menu bar so the box's OK can update its menus.
		new ConfigurationBox(menubar.parent.databaseManager, menubar);
	} // actionPerformed
} // ConfigurationMenuListener
