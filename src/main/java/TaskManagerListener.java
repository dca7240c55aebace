import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Window > Task Manager: opens (or brings to the front) the task manager window as a window of
 * the main frame.
 */
public class TaskManagerListener implements ActionListener {
	private final StorageManagementUtility.MenuBar menubar;

	public TaskManagerListener(StorageManagementUtility.MenuBar menubar) {
		this.menubar = menubar;
	} // constructor

	public void actionPerformed(ActionEvent e) {
		String title = "Task Manager";
		StorageManagementUtility parent = menubar.parent;
		// The title is what alreadyOpen is checked against. A second click while the page is open
		// adds no new page.
		if (!parent.alreadyOpen(title))
			parent.openWindows.add(new TaskManagerPage(parent.databaseManager, title));
	} // actionPerformed
} // TaskManagerListener
