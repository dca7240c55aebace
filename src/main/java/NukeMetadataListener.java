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
		final StorageManagementUtility parent = menubar.parent;
		String request = "<si:Request><si:Type>NukeMetadata</si:Type></si:Request>";
		Utility.println(request);
		parent.commManager.sendMessage("Execute", request, new AbstractMessageHandler() {
			public void handleMessage(Message message) {
				XmlData xmlData = new XmlData(message.response);
				if (xmlData.getNextElement() && xmlData.element.equals("Fault")) {
					FaultDescriptor faultDescriptor = new FaultDescriptor(xmlData.elementValue);
					new ErrorMessageBox(parent, "The Requested Operation Failed: " + faultDescriptor.reason, "Nuke Metadata Error");
				}
				parent.databaseManager.refresh();
			} // handleMessage
		});
	} // actionPerformed
} // NukeMetadataListener
