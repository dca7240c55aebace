import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Window > Event Log: opens (or brings to the front) the event log window as a window of the main
 * frame.
 */
public class EventLogListener implements ActionListener {
	private final StorageManagementUtility.MenuBar menubar;

	public EventLogListener(StorageManagementUtility.MenuBar menubar) {
		this.menubar = menubar;
	} // constructor

	public void actionPerformed(ActionEvent e) {
		String title = "Event Log";
		StorageManagementUtility parent = menubar.parent;
		// A window with this title that is already open is not made twice. The new page is kept in
		// openWindows.
		if (!parent.alreadyOpen(title))
			parent.openWindows.add(new EventSummaryPage(parent.databaseManager, title));
	} // actionPerformed
} // EventLogListener
