import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * File > Exit of the main window: ends the program.
 */
public class ExitMenuListener implements ActionListener {
	private final StorageManagementUtility.MenuBar menuBar;

	public ExitMenuListener(StorageManagementUtility.MenuBar menuBar) {
		this.menuBar = menuBar;
	} // ExitMenuListener

	public void actionPerformed(ActionEvent event) {
		// Only forwards the event; the main frame decides what exiting does.
		menuBar.parent.fileExit_actionPerformed(event);
	} // actionPerformed
} // ExitMenuListener
