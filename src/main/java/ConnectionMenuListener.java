import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * File > Connections...: opens the host connection table for the running program.
 */
public class ConnectionMenuListener implements ActionListener {
	private final StorageManagementUtility.MenuBar menubar;

	public ConnectionMenuListener(StorageManagementUtility.MenuBar menubar) {
		this.menubar = menubar;
	} // constructor

	public void actionPerformed(ActionEvent e) {
		// A new table box on each pick, built on the program's hostConnectionManager.
		new ImmediateConnectionTableBox(menubar.parent, menubar.parent.hostConnectionManager);
	} // actionPerformed
} // ConnectionMenuListener
