import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.prefs.Preferences;

import javax.swing.JFrame;

/**
 * Base of the program's frames: remembers each frame's bounds under the preferences node
 * "/Sam/" + title and tells StorageManagementUtility when the frame closes.
 */
public class KFrame extends JFrame implements GlobalConstants {
	DatabaseManager databaseManager;
	StorageManagementUtility storageManagementUtility;
	CommManager commManager;
	Preferences preferences;
	Preferences systemPreferences;

	public void beginFrameInit(DatabaseManager databaseManager, String title) {
		// Only for a non-null databaseManager, whose storageManagementUtility is taken.
		beginFrameInit(databaseManager, databaseManager.storageManagementUtility, title);
	} // beginFrameInit

	// the main frame comes here before its database manager exists
	public void beginFrameInit(DatabaseManager databaseManager, StorageManagementUtility storageManagementUtility,
			String title) {
		this.databaseManager = databaseManager;
		this.storageManagementUtility = storageManagementUtility;
		if (databaseManager != null)
			commManager = databaseManager.commManager;
		preferences = Preferences.userRoot().node(rootPreferencesPath + title);
		// One node shared by all frames, holding settings such as RememberLocations.
		systemPreferences = Preferences.userRoot().node(systemPreferencesPath);
		setTitle(title);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	} // beginFrameInit

	protected void completeFrameInit() {
		pack();
		// True while the frame is open; completeFrameClosure sets it back to false.
		preferences.putBoolean("Frame Open", true);

		// restore the bounds the frame had when last closed, centered the first time
		Rectangle rectangle = Utility.getCenteredBounds(this);
		// Defaults to true; when false, the frame always opens at the centered bounds.
		if (systemPreferences.getBoolean("RememberLocations", true)) {
			rectangle.width = preferences.getInt("Frame Width", rectangle.width);
			rectangle.height = preferences.getInt("Frame Height", rectangle.height);
			rectangle.x = preferences.getInt("Frame X", rectangle.x);
			rectangle.y = preferences.getInt("Frame Y", rectangle.y);
		} // if

		// Every move or resize is stored as it happens, so the saved bounds stay current even when
		// the frame is never closed normally.
		addComponentListener(new ComponentAdapter() {
			public void componentMoved(ComponentEvent event) {
				saveFrameBounds();
			} // componentMoved

			public void componentResized(ComponentEvent event) {
				saveFrameBounds();
			} // componentResized
		});
		addWindowListener(new FrameWindowListener(this));

		setBounds(rectangle);
		setResizable(true);
		setVisible(true);
	} // completeFrameInit

	public void saveFrameBounds() {
		// an iconified or maximized frame keeps the bounds it had as a normal frame
		if (!isShowing() || getExtendedState() != NORMAL)
			return;
		Rectangle rectangle = getBounds();
		preferences.putInt("Frame X", rectangle.x);
		preferences.putInt("Frame Y", rectangle.y);
		preferences.putInt("Frame Width", rectangle.width);
		preferences.putInt("Frame Height", rectangle.height);
	} // saveFrameBounds

	// frames with listeners or state to release override this and end with completeFrameClosure
	protected void closeFrame() {
		completeFrameClosure();
	} // closeFrame

	protected void completeFrameClosure() {
		// Saved before dispose, because saveFrameBounds records only a showing frame.
		saveFrameBounds();
		preferences.putBoolean("Frame Open", false);
		if (storageManagementUtility != null)
			storageManagementUtility.closeNotification(this);
		dispose();
	} // completeFrameClosure
} // KFrame
