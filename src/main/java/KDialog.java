import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Base of the program's boxes. A modal box blocks in completeDialogInit until it is closed; a box
 * that opens another reads what that one chose through the return value, list and status.
 */
public class KDialog extends JDialog implements GlobalConstants {
	DatabaseManager databaseManager;
	CommManager commManager;
	StorageManagementUtility storageManagementUtility;
	Preferences preferences;

	/**
	 * Set by the box before it closes and read by the box that opened it.
	 */
	private long returnValue;
	private ArrayList returnList;
	private boolean returnStatus;

	public KDialog() {
		// The owner is the frame in StorageManagementUtility's static field; when that owner is
		// not showing, completeDialogInit centers the box on the screen instead.
		super(StorageManagementUtility.storageManagementUtility);
	} // KDialog

	public void beginDialogInit(DatabaseManager databaseManager, String title, boolean modal) {
		this.databaseManager = databaseManager;
		// A null manager, as NoControllerBox passes, leaves storageManagementUtility and
		// commManager null; that subclass sets storageManagementUtility itself.
		if (databaseManager != null) {
			storageManagementUtility = databaseManager.storageManagementUtility;
			commManager = databaseManager.commManager;
		} // if
		// One preferences node per title, so boxes with the same title share settings.
		preferences = Preferences.userRoot().node(rootPreferencesPath + title);
		setTitle(title);
		setModal(modal);
		// The close box does nothing by itself and goes through closeDialog, so an override that
		// releases listeners runs for it as well as for the Close button.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent event) {
				closeDialog();
			} // windowClosing
		});
	} // beginDialogInit

	// shows the box centered over its owner (or the screen); a modal box returns when closed
	public void completeDialogInit(boolean resizable) {
		// Packing first gives the box its size, which the centering below needs.
		pack();
		setResizable(resizable);
		if (getOwner() != null && getOwner().isShowing())
			setLocationRelativeTo(getOwner());
		else {
			Rectangle rectangle = Utility.getCenteredBounds(this);
			setLocation(rectangle.x, rectangle.y);
		} // else
		// For a modal box this returns only after dispose, so a subclass constructor ends once the
		// box is closed.
		setVisible(true);
	} // completeDialogInit

	// the foot of a box: its action button, which runs action, beside a Close button
	protected JPanel buildActionButtonPanel(JButton actionButton, ActionListener action) {
		JPanel buttonPanel = new ButtonPanel();
		JButton closeButton = new JButton("Close");
		closeButton.setMnemonic(KeyEvent.VK_X);
		actionButton.addActionListener(action);
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				closeDialog();
			} // actionPerformed
		});
		buttonPanel.add(actionButton);
		buttonPanel.add(closeButton);
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
		return buttonPanel;
	} // buildActionButtonPanel

	// boxes with listeners to release override this and end with dispose()
	protected void closeDialog() {
		dispose();
	} // closeDialog

	public void setReturnValue(long value) {
		returnValue = value;
	} // setReturnValue

	public long getReturnValue() {
		return returnValue;
	} // getReturnValue

	public void setReturnList(ArrayList list) {
		returnList = list;
	} // setReturnList

	public ArrayList getReturnList() {
		return returnList;
	} // getReturnList

	public void setReturnStatus(boolean status) {
		returnStatus = status;
	} // setReturnStatus

	public boolean getReturnStatus() {
		return returnStatus;
	} // getReturnStatus
} // KDialog
