import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Debug > Nuke Metadata: one Execute request that clears the RAID metadata on the controller's
 * disks. A refused request shows its Fault reason.
 */
public class NukeMetadataListener implements ActionListener {
	private final StorageManagementUtility.MenuBar menubar;

	public NukeMetadataListener(StorageManagementUtility.MenuBar menubar) {
		this.menubar = menubar;
	} // constructor

	public void actionPerformed(ActionEvent e) {
		StorageManagementUtility parent = menubar.parent;
		String request = "<si:Request><si:Type>NukeMetadata</si:Type></si:Request>";
		Utility.println(request);
		// The send returns at once; the reply goes to ExecuteReplyHandler under the title "Nuke
		// Metadata Error".
		parent.commManager.sendMessage("Execute", request, new ExecuteReplyHandler(parent.databaseManager, parent, "Nuke Metadata Error"));
	} // actionPerformed
} // NukeMetadataListener
