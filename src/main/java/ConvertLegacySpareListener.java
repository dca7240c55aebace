import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Legacy Support menu, Convert Legacy Spare: the legacy spares, to turn into ("New") global spares.
 */
public class ConvertLegacySpareListener implements ActionListener {
	private final StorageManagementUtility.MenuBar menubar;

	public ConvertLegacySpareListener(StorageManagementUtility.MenuBar menubar) {
		this.menubar = menubar;
	} // constructor

	/**
	 * Opens the same SpareBox as Delete Legacy Spare, on the "Old" spares. Only the last argument,
	 * true here, differs.
	 */
	public void actionPerformed(ActionEvent e) {
		new SpareBox(menubar.parent.databaseManager, "Convert Legacy Spare", "Old", true);
	} // actionPerformed
} // ConvertLegacySpareListener
