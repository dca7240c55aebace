import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Window > Resources: opens (or brings to the front) the controller resources window as a
 * window of the main frame.
 */
public class ResourceInfoListener implements ActionListener {
	private final StorageManagementUtility.MenuBar menubar;

	public ResourceInfoListener(StorageManagementUtility.MenuBar menubar) {
		this.menubar = menubar;
	} // constructor

	public void actionPerformed(ActionEvent e) {
		String title = "Resources";
		StorageManagementUtility parent = menubar.parent;
		// The same title goes to alreadyOpen and to the page, so a second click adds no window
		// only while the two stay equal.
		if (!parent.alreadyOpen(title))
			parent.openWindows.add(new ResourceInfoPage(parent.databaseManager, title));
	} // actionPerformed
} // ResourceInfoListener
