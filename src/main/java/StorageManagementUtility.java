/*
 * Starts and runs the main window of a Swing tool for managing RAID groups, spares and devices on
 * a storage controller. main reads the "-min" flag, sets the system look and feel, shows a splash
 * screen, takes a file lock so only one copy runs, and then builds the frame. The constructor
 * reads OEM text, wires the host connection, communication and database managers together, loads
 * saved options and starts database initialization. The first call to databaseInitialized builds
 * the menus, status bar and split pane on the event thread; later calls only reattach the
 * listeners that the nuke listener removed. While they are attached, any database change reruns
 * MenuBar.update to recompute which menu items are enabled. The class also tracks open frames by
 * title, a stack of modal windows and a nested wait-cursor count.
 */
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.FileOutputStream;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

public class StorageManagementUtility extends KFrame implements GlobalConstants {
	static BuildCheck buildCheck = new BuildCheck();

	DatabaseManager databaseManager; // collection of databases
	/**
	 * Frames that alreadyOpen searches by title and closeNotification removes by identity;
	 * alreadyOpen casts every element to JFrame, so only frames may be stored here.
	 */
	ArrayList openWindows = new ArrayList();
	MenuBar menubar;
	DeviceChannelPanel deviceChannelPanel;
	HostConnectionTreePane hostConnectionTreePane;
	/**
	 * How many setWait calls have not yet been matched by clearWait; it is read and changed only
	 * under this object's monitor.
	 */
	int waitCount;
	UpdateListener updateListener;
	HostConnectionManager hostConnectionManager;
	CommManager commManager; // reference to the commManager used to
	// communicate with the system
	CommLinkUpdateListener commLinkUpdateListener;
	DatabaseNukeListener databaseNukeListener;
	JLabel subsystemStatusLabel, link0Label;

	/**
	 * Stack of Node wrappers, one per managed modal window; the last element is the top of the
	 * stack.
	 */
	ArrayList modalWindows = new ArrayList();
	
	public int createdRaidGroupCount;
	// System configuration parameter
	public boolean legacySupportOption, deleteMemberOption, resourceInfoOption, advancedRaidOption;
	public boolean logFileGen;
	public  String logFilePath;
	public  String purgeFilePath;
	/**
	 * Falls back to "Error" when the stored value is empty or missing.
	 */
	public String popUpLevel;

	/**
	 * Filled by ReadOEMData before the frame title is built. A null legacySupportMessage forces
	 * legacySupportOption off and stops that option from being saved.
	 */
	public String applicationName, companyName, noControllerMessage, legacySupportMessage;

	/**
	 * The single instance, assigned in main once the constructor returns.
	 */
	static StorageManagementUtility storageManagementUtility;

	/**
	 * Chooses between the full UI build and the short listener-reattach path in
	 * databaseInitialized; it is cleared at the end of the build task on the event thread.
	 */
	static boolean firstTime = true;
	/**
	 * Node that holds the log paths, pop-up level and feature options read and written by the
	 * configuration preference methods.
	 */
	private static Preferences configPreferences = Preferences.userRoot().node("/Sam/System/Configuration");

	// start iconified when "-min" is given
	static boolean minimized = false;

	/**
	 * Non-null only between the splash being shown in main and its dismissal in the first
	 * databaseInitialized build.
	 */
	static SplashScreen mSplash = null;

	/**
	 * Kept in a static field for the life of the process, so the lock stays referenced; the
	 * operating system drops the lock when the process ends.
	 */
	static FileLock oneIstanceSemaphore;

	/**
	 * Startup order matters: the look and feel is set before any window exists, the splash appears
	 * before the lock check, and the frame is built only after the lock is held. Every failure
	 * except those in the lock and construction steps is logged and startup goes on.
	 */
	public static void main(String[] arguments) {
		// verify command arguments ok
		try {
			for (int index = 0; index < arguments.length; ++index) {
				// Arguments are lower-cased first, so "-MIN" and "-Min" also start the application
				// iconified.
				String argument = arguments[index].toLowerCase();
				if (argument.equals("-min"))
					minimized = true;
			}
		} catch (Exception e) {
			// trap and log
			String errorString = "StorageManagementUtility: main(): unable to extract call arguments";
			ErrorLog.put(e, errorString);
			Utility.println(errorString);

		} // catch

		// set look and feel for application
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			// The scroll bar and font changes apply only when the system look and feel is the
			// Windows one.
			if (UIManager.getSystemLookAndFeelClassName().equals("com.sun.java.swing.plaf.windows.WindowsLookAndFeel")) {
				UIManager.put("ScrollBar.track", new Color(230, 230, 230));

				// replace the default MS Sans Serif fonts
				UIDefaults defaults = UIManager.getDefaults();
				Font newFont = new Font("Dialog", Font.PLAIN, 12);
				// Walks every key in the UI defaults. A key whose name ends in "font" and whose
				// value prints as 11-point plain MS Sans Serif is replaced with 12-point plain
				// Dialog, wrapped in FontUIResource so Swing treats it as a look-and-feel default.
				Enumeration enumeration = defaults.keys();
				while (enumeration.hasMoreElements()) {
					Object key = enumeration.nextElement();
					Object value = defaults.get(key);
					String name = key.toString();
					if (name.endsWith("font")
							&& value.toString().endsWith("[family=sansserif,name=MS Sans Serif,style=plain,size=11]"))
						UIManager.put(name, new FontUIResource(newFont));
				}

			} // if
		} catch (Exception e) {
			// trap and log error here
			String errorString = "StorageManagementUtility: main(): unable to load application look and feel";
			ErrorLog.put(e, errorString + "\nDetails: ");
			Utility.println(errorString);
		} // catch

		// launch splash screen
		if (!minimized)
			try {
				// The splash is skipped when starting minimized. If it fails, mSplash stays null
				// and the later dismissal step is skipped.
				mSplash = new SplashScreen("SplashScreen.jpg");
			} catch (Exception e) {
				// trap and log error here
				String errorString = "StorageManagementUtility: main(): unable to launch splash screen";
				ErrorLog.put(e, errorString);
				Utility.println(errorString);

			} // catch

		// log the application version
		ApplicationLog.put("Application version: Version 1.5.5.0");

		// ensure only one instance of application is running
		try {
			// Opens or creates the AppLock file in the user directory and tries to lock it without
			// blocking. The stream and channel are not closed here, since closing the channel
			// would release the lock.
			oneIstanceSemaphore = new FileOutputStream(userDirectory + separatorChar + "AppLock").getChannel()
					.tryLock();
			// tryLock returns null when another process already holds the lock, so this instance
			// warns the user and exits with status 0.
			if (oneIstanceSemaphore == null) {
				JOptionPane.showMessageDialog(null, "Another instance of the application is already running.\n"
						+ "Please press the button to exit", "Warning", JOptionPane.WARNING_MESSAGE);
				ApplicationLog.put("StorageManagementUtility: main(): Another instance of the application detected");
				System.exit(0);
			} // if
			ApplicationLog.put("StorageManagementUtility: main(): Application lock acquired");
		} catch (Exception e) {
			// trap and log error here
			String errorString = "StorageManagementUtility: main(): " + e.getMessage();
			ErrorLog.put(e, errorString);
			Utility.println(errorString);

			// Any exception while opening or locking the file also ends the process, after the
			// user is told the lock could not be taken.
			JOptionPane.showMessageDialog(null, "Could not acquire application lock!\n"
					+ "Please press the button to exit", "Error", JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		} // catch

		// launch application main object
		try {
			// Construction wires the managers and starts database initialization; the visible UI
			// is built later, in databaseInitialized.
			storageManagementUtility = new StorageManagementUtility(arguments);
		} catch (Exception e) {
			// trap and log error here
			String errorString = "StorageManagementUtility: main(): unable to instantiate StorageManagementUtility class";
			ErrorLog.put(e, errorString);
			Utility.println(errorString);

			// Without a main window the application ends, which takes down the splash screen and
			// releases the application lock.
			System.exit(0);
		} // catch
	} // main

	/**
	 * Used by both the Exit path and window closing; the lock on this frame serializes concurrent
	 * exit requests.
	 */
	public synchronized void systemExitApplication() {
		System.exit(0);
	} // systemExitApplication

	/**
	 * Each step depends on the ones before it. ReadOEMData must run first because the title uses
	 * applicationName and loadConfigurationPreferences checks legacySupportMessage. The comm
	 * manager comes from the host connection manager, the database manager needs the host
	 * connection manager, and startUpInitialization runs last, once everything is wired.
	 */
	private StorageManagementUtility(String[] arguments) {
		// read the OEM data file
		ReadOEMData();

		// build the main frame using KFrame support methods
		beginFrameInit(databaseManager, this, applicationName + " (Array Manager)");

		// instantiate host connection manager
		hostConnectionManager = new HostConnectionManager(this);

		// extract communication manager for convenience
		commManager = hostConnectionManager.getCommManager();

		// allocate and store the database manager
		databaseManager = new DatabaseManager(this, hostConnectionManager);
		// The comm manager is given the database manager before initialization begins, so both are
		// linked when startUpInitialization talks to the controller.
		commManager.addDatabaseManager(databaseManager);

		// load configuration preferences
		loadConfigurationPreferences();

		// reset wait cursor count
		waitCount = 0;

		// enable window closing event processing
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);

		commManager.remoteDebug(false);

		// begin communications with controller and intialize databases
		databaseManager.startUpInitialization();
	} // StorageManagementUtility

	/**
	 * Reads OEM.dat. When the file loads, null application or company names fall back to built-in
	 * text, but the two messages may stay null. When any exception occurs, all four fields get
	 * built-in values, and legacySupportMessage is set to "Yes" so the legacy option can still be
	 * enabled.
	 */
	private void ReadOEMData() {
		try {
			OEMData oemData = new OEMData("OEM.dat");
			applicationName = oemData.getApplicationName();
			if( applicationName == null) applicationName = "SATARAID5";
			companyName = oemData.getCompanyName();
			if( companyName == null ) companyName = "Example Storage Systems";
			noControllerMessage = oemData.getNoControllerMessage();
			legacySupportMessage = oemData.getLegacySupportMessage();
		}
		catch ( Exception e ) {
			applicationName = "SATARAID5";
			companyName = "Example Storage Systems";
			noControllerMessage = "This utility is used to configure RAID capable chips and host bus adapters.\n" +
				"If there are chips or host bus adapters installed in this system which are not being\n" +
				"detected, please perform the following steps.\n\n" +
				"1.  If the RAID controller is a PCI Host Bus Adapter card, turn power off and make sure\n" +
				"    the card is fully inserted into its PCI slot.\n" +
				"2.  Verify that all motherboard BIOS settings are set according to the manufacturers   \n" +
				"    recommendations.\n" +
				"3.  Check that all disks and cables are connected and powered on.\n  ";
			legacySupportMessage = "Yes";
		}
	}

	/**
	 * Has two paths. The first call builds the whole UI on the event thread. Later calls reattach
	 * the listeners that DatabaseNukeListener removed and refresh the controller label, running on
	 * the calling thread.
	 */
	public void databaseInitialized() {
		if (firstTime == false) { // add back listeners
			// The panels reattach their own listeners too, matching the detach that a nuke
			// triggers.
			deviceChannelPanel.addListeners();
			hostConnectionTreePane.addListeners();
			addListeners();
			updateStatusBar();
			return;
		} // if

		// The build is queued on the event thread because it creates and lays out Swing
		// components.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// ensure splash screen is not longer visible
				if (mSplash != null) {
					mSplash.dismiss(); // kill the splash screen
					mSplash = null;
				} // if

				// The menu bar is created only after the configuration has been loaded, because
				// its constructor reads the option flags to decide which menus and items to add.
				menubar = new MenuBar(StorageManagementUtility.this);
				setJMenuBar(menubar); // add menubar to this frame
				// buildStatusBar reads the connected controller, so it needs the initialized
				// controller database.
				buildStatusBar();

				// create the device channel panel and its scroller
				deviceChannelPanel = new DeviceChannelPanel(StorageManagementUtility.this, databaseManager);
				JScrollPane deviceChannelPane = new JScrollPane(deviceChannelPanel);
				// Scroll steps come from the panel, so one click moves by the panel's own unit
				// rather than Swing's default.
				deviceChannelPane.getHorizontalScrollBar().setUnitIncrement(
						deviceChannelPanel.getHorizontalScrollUnitIncrement());
				deviceChannelPane.getVerticalScrollBar().setUnitIncrement(
						deviceChannelPanel.getVerticalScrollUnitIncrement());
				// Keeps the scroll pane's preferred height but widens it to the panel's preferred
				// width, so the device view first opens without a horizontal scroll bar.
				Dimension dim = deviceChannelPane.getPreferredSize();
				dim.width = deviceChannelPanel.getPreferredWidth();
				deviceChannelPane.setPreferredSize(dim);

				// set default parameters for the tree pane
				hostConnectionTreePane = new HostConnectionTreePane(StorageManagementUtility.this,
						databaseManager);
				JScrollPane raidTreePane = new JScrollPane(hostConnectionTreePane);
				// The tree never scrolls sideways, and its preferred width is fixed at 200 pixels.
				raidTreePane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
				dim = hostConnectionTreePane.getPreferredSize();
				dim.width = 200;
				hostConnectionTreePane.setPreferredSize(dim);

				// build split pane using the controller channel and raid group
				// trees
				JSplitPane mainPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, raidTreePane, deviceChannelPane);
				// A weight of 0 gives all extra width to the device pane when the frame is
				// resized, so the tree pane keeps its width.
				mainPane.setResizeWeight(0.0); // fix left pane size
				dim = mainPane.getPreferredSize();
				// The split pane asks for 640 by 360 pixels; pack then sizes the frame around it
				// together with the menu and status bars.
				dim.height = 360;
				dim.width = 640;
				mainPane.setPreferredSize(dim);
				getContentPane().add(mainPane, BorderLayout.CENTER);
				pack();
				// The divider is placed at 220 pixels after pack has laid out the split pane.
				mainPane.setDividerLocation(220);

				// Shows the frame, restoring its saved bounds when they are present.
				completeFrameInit();

				// allocate update listeners
				updateListener = new UpdateListener();
				commLinkUpdateListener = new CommLinkUpdateListener();
				databaseNukeListener = new DatabaseNukeListener();

				addListeners();
				// fire off the initial update
				updateListener.run(); // do initial update
				// update link status
				commLinkUpdateListener.run();

				// clear first time flag
				firstTime = false;

				// display initialization errors (if any)
				if (databaseManager.eventDatabase.initializationEvents())
					databaseManager.eventDatabase.newEventNotification();
			} // run
		}); // invoke
	} // databaseInitialized

	/**
	 * Records the frame as open, then starts from centered bounds and replaces each of width,
	 * height, x and y with its saved value when one exists. For example, if only "Frame X" and
	 * "Frame Y" were saved, the frame opens at the saved corner with the centered width and
	 * height. Moves and resizes are saved from then on.
	 */
	protected void completeFrameInit() {
		// show frame
		this.pack();
		preferences.putBoolean("Frame Open", true);

		// obtain frame bounds
		Rectangle rectangle = Utility.getCenteredBounds(this);

		// if positioning is remembered restore frame position
		systemPreferences.putBoolean("RememberLocations", true);
		if (systemPreferences.getBoolean("RememberLocations", true)) {
			rectangle.width = preferences.getInt("Frame Width", rectangle.width);
			rectangle.height = preferences.getInt("Frame Height", rectangle.height);

			rectangle.x = preferences.getInt("Frame X", rectangle.x);
			rectangle.y = preferences.getInt("Frame Y", rectangle.y);
		} // if

		// allocate frame component listener
		this.addComponentListener(new ComponentListener() {
			// empty methods
			public void componentHidden(ComponentEvent event) {
			} // componentHidden

			public void componentMoved(ComponentEvent event) {
				saveFrameBounds();
			} // componentMoved

			public void componentResized(ComponentEvent event) {
				saveFrameBounds();
			} // componentResized

			public void componentShown(ComponentEvent event) {
			} // componentShown
		}); // addComponentListener

		// allocate frame listener
		addWindowListener(new FrameWindowListener(this));

		// show this frame at same bounds as previous frame
		setBounds(rectangle);
		setResizable(true);
		// The minimized flag is set in main from "-min".
		if (minimized)
			setExtendedState(Frame.ICONIFIED);
		setVisible(true);
	} // completeFrameInit

	/**
	 * Removes only the first entry that is the same object, compared by reference; an object that
	 * is not in the list leaves the list unchanged.
	 */
	public synchronized void closeNotification(Object closingObject) {
		// remove this object from list of open windows
		for (int index = 0; index < openWindows.size(); ++index)
			if (closingObject == openWindows.get(index)) {
				openWindows.remove(index);
				break;
			} // if
	} // closeNotification

	/**
	 * Adds a GridBag status bar to the bottom of the frame. The controller label is given
	 * HORIZONTAL fill and the link label NONE. The link text starts as "Connected" until
	 * CommLinkUpdateListener replaces it with the comm link's status. A null connected controller
	 * would fail here.
	 */
	private void buildStatusBar() {
		JPanel statusBar = new JPanel();
		GridBagLayout statusBarLayout = new GridBagLayout();
		statusBar.setLayout(statusBarLayout);
		getContentPane().add(statusBar, BorderLayout.SOUTH);

		// add controller subsystem view labels
		ControllerDescriptor connectedController = databaseManager.controllerDatabase.getConnectedController();

		subsystemStatusLabel = new JLabel(" Controller: " + connectedController.chipType);
		Utility.setLabelAtrributes(subsystemStatusLabel, 10, 0, 1, GridBagConstraints.HORIZONTAL, statusBarLayout);
		statusBar.add(subsystemStatusLabel);

		// add status label associated with link 0
		link0Label = new JLabel(" Link Status: Connected");
		Utility.setLabelAtrributes(link0Label, 4, 1, 0, GridBagConstraints.NONE, statusBarLayout);
		statusBar.add(link0Label);
	} // buildStatusBar

	/**
	 * Refreshes only the controller text; the link label is kept current by
	 * CommLinkUpdateListener.
	 */
	private void updateStatusBar() {
		// set controller subsystem view
		ControllerDescriptor connectedController = databaseManager.controllerDatabase.getConnectedController();
		subsystemStatusLabel.setText(" Controller: " + connectedController.chipType);
	} // updateStatusBar

	/**
	 * Each call runs both listeners once, so the menus and the link label match the current state
	 * right after the listeners are attached. Not synchronized: it runs while a database is locked,
	 * and removeListeners, on the event thread, locks the databases in turn.
	 */
	public void addListeners() {
		// One UpdateListener is shared by all four databases, so a change in any of them reruns
		// MenuBar.update.
		databaseManager.raidGroupDatabase.addUpdateListener(updateListener);
		databaseManager.deviceDatabase.addUpdateListener(updateListener);
		databaseManager.eventDatabase.addUpdateListener(updateListener);
		databaseManager.controllerDatabase.addUpdateListener(updateListener);

		// The comm manager drives the link-status label, and the nuke listener lets the database
		// manager detach all of these listeners.
		commManager.addUpdateListener(commLinkUpdateListener);
		databaseManager.addNukeListener(databaseNukeListener);

		updateListener.run();
		commLinkUpdateListener.run();
	} // addListeners

	/**
	 * Undoes addListeners, with the same listener objects, so a later addListeners attaches them
	 * again without creating duplicates.
	 */
	private void removeListeners() {
		databaseManager.raidGroupDatabase.removeUpdateListener(updateListener);
		databaseManager.deviceDatabase.removeUpdateListener(updateListener);
		databaseManager.eventDatabase.removeUpdateListener(updateListener);
		databaseManager.controllerDatabase.removeUpdateListener(updateListener);

		// communication manager
		commManager.removeUpdateListener(commLinkUpdateListener);

		databaseManager.removeNukeListener(databaseNukeListener);
	} // removeListeners

	/**
	 * Compares titles for an exact match; on the first match it brings that frame to the front and
	 * returns true.
	 */
	final boolean alreadyOpen(String title) {
		for (int index = 0; index < openWindows.size(); ++index) {
			JFrame frame = (JFrame) openWindows.get(index);
			if (frame.getTitle().equals(title)) {
				frame.toFront(); // bring to front
				return (true);
			} // if
		} // for

		return (false);
	} // alreadyOpen

	/**
	 * Reads "Frame Open" from the node "/Sam/" plus the title, and returns false when the key or
	 * node holds nothing.
	 */
	private boolean previouslyOpen(String title) {
		return Preferences.userRoot().node(new StringBuffer().append("/Sam/").append(title)
				.toString()).getBoolean("Frame Open", false);
	} // previouslyOpen

	// configuration preference methods - - - - - - - - - - - - - - - - - - - -
	public void loadConfigurationPreferences() {
		// Empty strings count as unset. For example, a stored logfilepath of "" becomes the user
		// directory plus the separator plus "eventlog.evl", and the purge file falls back to
		// "eventlog.bak" in the same way.
		logFileGen = configPreferences.getBoolean("logfilegen", false);
		logFilePath = configPreferences.get("logfilepath", "");
		if (logFilePath.equals("")) {
			logFilePath = userDirectory + separatorChar + "eventlog.evl";
		} // if
		
		purgeFilePath = configPreferences.get("purgefilepath", "");
		if (purgeFilePath.equals("")) {
			purgeFilePath = userDirectory + separatorChar + "eventlog.bak";
		} // if
		
		popUpLevel = configPreferences.get("popUpLevel", "");
		if (popUpLevel.equals("")) {
			popUpLevel = "Error";
		} // if
		
		legacySupportOption = configPreferences.getBoolean("legacySupportOption", false);
		deleteMemberOption = configPreferences.getBoolean("deleteMemberOption", false);
		resourceInfoOption = configPreferences.getBoolean("resourceInfoOption", false);
		advancedRaidOption = configPreferences.getBoolean("advancedRaidOption", false);
		// Without OEM legacy text the legacy option is off, whatever value was stored.
		if( legacySupportMessage == null) legacySupportOption = false;
		
	} // loadConfigurationPreferences

	/**
	 * Writes every field back. The legacy flag is written only when OEM legacy text exists, so a
	 * stored value is not overwritten by the forced false from loadConfigurationPreferences.
	 */
	public void saveConfigurationPreferences() {
		configPreferences.putBoolean("logfilegen", logFileGen);
		configPreferences.put("logfilepath", logFilePath);
		configPreferences.put("purgefilepath", purgeFilePath);
		configPreferences.put("popUpLevel", popUpLevel);
		if( legacySupportMessage != null)
			configPreferences.putBoolean("legacySupportOption", legacySupportOption);
		configPreferences.putBoolean("deleteMemberOption", deleteMemberOption);
		configPreferences.putBoolean("resourceInfoOption", resourceInfoOption);
		configPreferences.putBoolean("advancedRaidOption", advancedRaidOption);
	} // saveConfigurationPreferences
	
	/**
	 * Updates the field and its one preference key immediately, without touching the other
	 * settings.
	 */
	public void saveLogFilePathConfiguration (String newLogFilePath) {
	  logFilePath = newLogFilePath;
	  configPreferences.put("logfilepath", logFilePath);
	}
	
	public void savePurgeFilePathConfiguration (String newPurgeFilePath) {
	  purgeFilePath = newPurgeFilePath;
	  configPreferences.put("purgefilepath", purgeFilePath);
	}

	// MenuBar class - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	static class MenuBar extends JMenuBar {
		// utility menu
		JMenu fileMenu, systemMenu, deviceMenu, raidGroupMenu, windowMenu, legacyMenu, debugMenu, helpMenu;

		// device menu components
		JMenuItem createSpareMenuItem, deleteSpareMenuItem, deleteMemberMenuItem, deleteOrphanMenuItem,
				makePassThruMenuItem, deviceSummaryMenuItem;

		// RAID group parameter menu components
		JMenuItem raidGroupParametersMenuItem, createRaidGroupMenuItem, reconfigureRaidSetMenuItem,

		rebuildRaidGroupMenuItem, checkRaidSetMenuItem, deleteRaidGroupMenuItem, raidGroupSummaryMenuItem,
				bringRaidGroupOnlineMenuItem;

		// system menu components
		JMenuItem firmwareMenuItem, shutdownMenuItem, breakpointMenuItem;

		// task menu components
		JMenuItem taskManagerMenuItem, eventLogMenuItem, performanceMenuItem, resourceInfoMenuItem, processInfoMenuItem;

		// converter legacy support menu components
		JMenuItem createLegacyRaidGroupMenuItem, convertLegacyRaidGroupMenuItem,
				convertLegacySpareMenuItem, createLegacySpareMenuItem, deleteLegacySpareMenuItem,
				rebuildLegacyRaidGroupMenuItem, deleteLegacyRaidGroupMenuItem, bringLegacyRaidGroupOnlineMenuItem;

		// debug menu components
		JMenuItem nukeMetadataMenuItem;

		// parent reference
		final StorageManagementUtility parent;

		// constructor
		public MenuBar(StorageManagementUtility parent) {
			// The parent is stored first because the build methods read its option flags. All
			// menus are built before createMenuBar chooses which to show, and update then sets
			// each item's enabled state.
			this.parent = parent;

			// build menus
			fileMenu = buildFileMenu();
			deviceMenu = buildDeviceMenu();
			raidGroupMenu = buildRaidGroupMenu();
			windowMenu = buildWindowMenu();
			legacyMenu = buildLegacySupportMenu();
			debugMenu = buildDebugMenu();
			helpMenu = buildHelpMenu();

			createMenuBar();

			update();
		} // constructor

		/**
		 * Menus are added in this order, left to right; the Legacy Support menu is included only
		 * when legacySupportOption is set.
		 */
		private void createMenuBar() {
			// add menus to menu bar
			add(fileMenu);

			add(deviceMenu);

			add(raidGroupMenu);

			add(windowMenu);

			if (parent.legacySupportOption)
				add(legacyMenu);

			add(helpMenu);
		} // createMenuBar

		/**
		 * Clears the bar and the device and window menus, then fills them again from the current
		 * option flags. The same item objects are reused, so their listeners and enabled states
		 * carry over.
		 */
		final void updateMenuBar() {
			removeAll();

			rebuildDeviceMenu();
			rebuildWindowMenu();

			// always add all menus
			createMenuBar();
		} // updateMenuBar

		// this method is called to update the views of the device components
		public void update() {
			// When the comm link is disabled, all items keep their previous enabled states.
			if (parent.commManager.commLink.enabled == false)
				return;

			// reconfigure raid set menu
			// always disabled
			reconfigureRaidSetMenuItem.setEnabled(false);

			// disabled
			checkRaidSetMenuItem.setEnabled(false);

			// delete_raid_set
			deleteRaidGroupMenuItem.setEnabled(false);
			// Each item is first disabled and then enabled only when its condition holds. The
			// rebuild item enabled in this block is reset in the later rebuild block, so that
			// block alone decides its final state.
			deleteMemberMenuItem.setEnabled(false);
			if (parent.databaseManager.raidGroupDatabase.newRaidGroupExists()) {
				rebuildRaidGroupMenuItem.setEnabled(true);
				deleteRaidGroupMenuItem.setEnabled(true);

				// look for an online raid group
				{
					String statuses[] = { "Online" };
					// Delete Member is offered only when the list asked for with status "Online",
					// true and "New" is not empty.
					if (parent.databaseManager.raidGroupDatabase.getRaidGroupList(statuses, true, "New").size() > 0)
						deleteMemberMenuItem.setEnabled(true);
				}
			} // if

			// delete spare
			deleteSpareMenuItem.setEnabled(false);
			if (parent.databaseManager.deviceDatabase.newSpareExists())
				deleteSpareMenuItem.setEnabled(true);

			// delete orphan
			deleteOrphanMenuItem.setEnabled(false);
			if (parent.databaseManager.deviceDatabase.orphanedSegmentExists())
				deleteOrphanMenuItem.setEnabled(true);

			// make pass-thru
			makePassThruMenuItem.setEnabled(false);
			deviceSummaryMenuItem.setEnabled(false);
			// Pass-through and the device summary need both an available segment and at least one
			// device in the list.
			if (parent.databaseManager.deviceDatabase.availableSegmentExists()
					&& parent.databaseManager.deviceDatabase.getDeviceList().size() > 0) {
				makePassThruMenuItem.setEnabled(true);
				deviceSummaryMenuItem.setEnabled(true);
			} // if

			// rebuild raid set
			// only accept degraded case
			rebuildRaidGroupMenuItem.setEnabled(false);
			if (parent.databaseManager.raidGroupDatabase.newReducedRaidGroupExists())
				if (parent.databaseManager.deviceDatabase.availableSegmentExists())
					rebuildRaidGroupMenuItem.setEnabled(true);

			// create raid group
			createRaidGroupMenuItem.setEnabled(false);
			createSpareMenuItem.setEnabled(false);
			// Spare creation needs an available segment and fewer spares than maximumSpares; for
			// example, with a maximum of 4 and 4 spares it stays disabled. RAID group creation
			// also needs a qualified segment and a next group number other than -1.
			if (parent.databaseManager.deviceDatabase.availableSegmentExists()) {
				// create_spare
				if (parent.databaseManager.deviceDatabase.getNumberOfAllSpares() < parent.databaseManager.maximumSpares)
					createSpareMenuItem.setEnabled(true);

				// create_raid_set
				if (parent.databaseManager.deviceDatabase.qualifiedSegmentExists())
					if (parent.databaseManager.raidGroupDatabase.getNextAvailableRaidGroup() != -1)
						createRaidGroupMenuItem.setEnabled(true);
			} // if

			// bring raid group online
			bringRaidGroupOnlineMenuItem.setEnabled(false);
			if (parent.databaseManager.raidGroupDatabase.minimumRaidGroupExists("New")) {
				bringRaidGroupOnlineMenuItem.setEnabled(true);
			} // if

			// raid set summary
			raidGroupSummaryMenuItem.setEnabled(false);
			if (parent.databaseManager.raidGroupDatabase.getRaidGroupList(false, "New").size() > 0) {
				raidGroupSummaryMenuItem.setEnabled(true);
			} // if

			// create_old_raid_set
			createLegacyRaidGroupMenuItem.setEnabled(false);
			// Creating a legacy group needs legacy boot support, a qualified segment, and the
			// legacy group limit not yet reached.
			if (parent.databaseManager.deviceDatabase.legacyBootSupportable()) {
				if (parent.databaseManager.deviceDatabase.qualifiedSegmentExists()) {
					if (parent.databaseManager.raidGroupDatabase.legacyRaidGroupMaxReached() == false)
						createLegacyRaidGroupMenuItem.setEnabled(true);
				} // if
			} // if

			// create old spare
			createLegacySpareMenuItem.setEnabled(false);
			// Creating a legacy spare needs an existing legacy group, a non-empty list for true
			// and "Old", at least one bootable segment, and a segment that qualifies as a legacy
			// spare.
			if (parent.databaseManager.raidGroupDatabase.legacyRaidGroupExists())
				if ((parent.databaseManager.raidGroupDatabase.getRaidGroupList(true, "Old").size() > 0)
						&& (parent.databaseManager.deviceDatabase.getBootableSegmentCount() > 0))
					// create_spare
					if (parent.databaseManager.deviceDatabase.qualifiedLegacySpareSegmentExists())
						createLegacySpareMenuItem.setEnabled(true);

			// convert or delete legacy raid group
			convertLegacyRaidGroupMenuItem.setEnabled(false);
			deleteLegacyRaidGroupMenuItem.setEnabled(false);
			if (parent.databaseManager.raidGroupDatabase.legacyRaidGroupExists()) {
				convertLegacyRaidGroupMenuItem.setEnabled(true);
				deleteLegacyRaidGroupMenuItem.setEnabled(true);
			} // if

			// rebuild raid set
			rebuildLegacyRaidGroupMenuItem.setEnabled(false);
			// A legacy rebuild needs a reduced legacy group and an available segment that the
			// availableLbn0SegmentExists check accepts.
			if (parent.databaseManager.raidGroupDatabase.legacyReducedRaidGroupExists())
				if (parent.databaseManager.deviceDatabase.availableLbn0SegmentExists()) {
					rebuildLegacyRaidGroupMenuItem.setEnabled(true);
				} // if

			// convert or delete legacy spare
			convertLegacySpareMenuItem.setEnabled(false);
			deleteLegacySpareMenuItem.setEnabled(false);
			if (parent.databaseManager.deviceDatabase.legacySpareExists()) {
				convertLegacySpareMenuItem.setEnabled(true);
				deleteLegacySpareMenuItem.setEnabled(true);
			} // if

			// bring legacy raid online
			bringLegacyRaidGroupOnlineMenuItem.setEnabled(false);
			if (parent.databaseManager.raidGroupDatabase.minimumRaidGroupExists("Old")) {
				bringLegacyRaidGroupOnlineMenuItem.setEnabled(true);
			} // if
		} // update

		/**
		 * Each listener is given this MenuBar, through which it can reach the parent frame. The
		 * file menu holds Configuration and Exit with a separator between them.
		 */
		public JMenu buildFileMenu() {
			fileMenu = new JMenu("File");
			fileMenu.setMnemonic(KeyEvent.VK_F);
			JMenuItem connectionMenuItem = new JMenuItem("Connections...", KeyEvent.VK_C);
			JMenuItem configurationMenuItem = new JMenuItem("Configuration...", KeyEvent.VK_K);
			JMenuItem exitMenuItem = new JMenuItem("Exit", KeyEvent.VK_X);

			// add submenu items to menu
			fileMenu.add(configurationMenuItem);
			fileMenu.addSeparator();
			fileMenu.add(exitMenuItem);

			// attach listners to submenu items
			connectionMenuItem.addActionListener(new ConnectionMenuListener(this));
			configurationMenuItem.addActionListener(new ConfigurationMenuListener(this));
			exitMenuItem.addActionListener(new ExitMenuListener(this));

			return fileMenu;
		} // buildFileMenu

		/**
		 * Creates the device items, attaches their listeners and lays them out. Delete Member is
		 * added only when deleteMemberOption is set, and rebuildDeviceMenu must keep this same
		 * layout.
		 */
		public JMenu buildDeviceMenu() {
			// build the main menu button
			deviceMenu = new JMenu("Device");
			deviceMenu.setMnemonic(KeyEvent.VK_D);
			createSpareMenuItem = new JMenuItem("Create Spare", KeyEvent.VK_C);
			deleteSpareMenuItem = new JMenuItem("Delete Spare", KeyEvent.VK_D);
			deleteMemberMenuItem = new JMenuItem("Delete Member", KeyEvent.VK_M);
			deleteOrphanMenuItem = new JMenuItem("Delete Orphan", KeyEvent.VK_O);
			makePassThruMenuItem = new JMenuItem("Make Pass-Thru", KeyEvent.VK_P);
			deviceSummaryMenuItem = new JMenuItem("Device Summary", KeyEvent.VK_V);

			createSpareMenuItem.addActionListener(new CreateSpareListener(this));
			deleteSpareMenuItem.addActionListener(new DeleteSpareListener(this));
			deleteMemberMenuItem.addActionListener(new DeleteMemberListener(this));
			deleteOrphanMenuItem.addActionListener(new DeleteOrphanListener(this));
			makePassThruMenuItem.addActionListener(new MakePassThruListener(this));
			deviceSummaryMenuItem.addActionListener(new DeviceSummaryListener(this));

			deviceMenu.add(createSpareMenuItem);
			deviceMenu.add(deleteSpareMenuItem);
			if (parent.deleteMemberOption)
				deviceMenu.add(deleteMemberMenuItem);
			deviceMenu.addSeparator();
			deviceMenu.add(deleteOrphanMenuItem);
			deviceMenu.addSeparator();
			deviceMenu.add(makePassThruMenuItem);
			deviceMenu.addSeparator();
			deviceMenu.add(deviceSummaryMenuItem);

			return deviceMenu;
		} // buildDeviceMenu

		/**
		 * Re-adds the existing items in buildDeviceMenu's order, so a change to deleteMemberOption
		 * shows up after updateMenuBar.
		 */
		private void rebuildDeviceMenu() {
			deviceMenu.removeAll();

			deviceMenu.add(createSpareMenuItem);
			deviceMenu.add(deleteSpareMenuItem);
			if (parent.deleteMemberOption)
				deviceMenu.add(deleteMemberMenuItem);
			deviceMenu.addSeparator();
			deviceMenu.add(deleteOrphanMenuItem);
			deviceMenu.addSeparator();
			deviceMenu.add(makePassThruMenuItem);
			deviceMenu.addSeparator();
			deviceMenu.add(deviceSummaryMenuItem);
		} // rebuildDeviceMenu

		/**
		 * Creates all the RAID group items, but listeners and menu entries are attached only to
		 * create, rebuild, delete, bring online and summary.
		 */
		public JMenu buildRaidGroupMenu() {
			// build the main menu button
			raidGroupMenu = new JMenu("RAID Group");
			raidGroupMenu.setMnemonic(KeyEvent.VK_R);

			raidGroupParametersMenuItem = new JMenuItem("RAID Group Parameters", KeyEvent.VK_P);
			createRaidGroupMenuItem = new JMenuItem("Create RAID Group", KeyEvent.VK_C);
			reconfigureRaidSetMenuItem = new JMenuItem("Reconfigure RAID Group", KeyEvent.VK_G);
			rebuildRaidGroupMenuItem = new JMenuItem("Rebuild RAID Group", KeyEvent.VK_R);
			checkRaidSetMenuItem = new JMenuItem("Check RAID Group", KeyEvent.VK_H);
			deleteRaidGroupMenuItem = new JMenuItem("Delete RAID Group", KeyEvent.VK_D);
			bringRaidGroupOnlineMenuItem = new JMenuItem("Bring RAID Group Online", KeyEvent.VK_B);
			raidGroupSummaryMenuItem = new JMenuItem("RAID Group Summary", KeyEvent.VK_S);

			createRaidGroupMenuItem.addActionListener(new CreateRaidGroupListener(this));
			rebuildRaidGroupMenuItem.addActionListener(new RebuildRaidGroupListener(this));
			deleteRaidGroupMenuItem.addActionListener(new DeleteRaidGroupListener(this));
			bringRaidGroupOnlineMenuItem.addActionListener(new BringRaidGroupOnlineListener(this));
			raidGroupSummaryMenuItem.addActionListener(new RaidGroupSummaryListener(this));

			// add submenu items to menu
			raidGroupMenu.add(createRaidGroupMenuItem);
			raidGroupMenu.add(rebuildRaidGroupMenuItem);
			raidGroupMenu.add(deleteRaidGroupMenuItem);
			raidGroupMenu.addSeparator();
			raidGroupMenu.add(bringRaidGroupOnlineMenuItem);
			raidGroupMenu.addSeparator();
			raidGroupMenu.add(raidGroupSummaryMenuItem);

			return raidGroupMenu;
		} // buildRaidGroupMenu

		/**
		 * Builds a five-item System menu and keeps the firmware and shutdown items in fields.
		 */
		public JMenu buildSystemMenu() {
			systemMenu = new JMenu("System");
			systemMenu.setMnemonic(KeyEvent.VK_S);
			JMenuItem parametersMenuItem = new JMenuItem("System Parameters", KeyEvent.VK_P);
			JMenuItem deviceParametersMenuItem = new JMenuItem("Device Parameters", KeyEvent.VK_D);
			JMenuItem flashMenuItem = new JMenuItem("Flash Images", KeyEvent.VK_F);
			firmwareMenuItem = new JMenuItem("Update Firmware", KeyEvent.VK_U);
			shutdownMenuItem = new JMenuItem("Shutdown System", KeyEvent.VK_S);

			// add submenu items to menu
			systemMenu.add(parametersMenuItem);
			systemMenu.add(deviceParametersMenuItem);
			systemMenu.add(flashMenuItem);
			systemMenu.add(firmwareMenuItem);
			systemMenu.add(shutdownMenuItem);

			return systemMenu;
		} // buildSystemMenu

		/**
		 * Task Manager and Event Log are always listed; Resources is listed only when
		 * resourceInfoOption is set, though its listener is attached either way.
		 */
		public JMenu buildWindowMenu() {
			windowMenu = new JMenu("Window");
			windowMenu.setMnemonic(KeyEvent.VK_W);

			taskManagerMenuItem = new JMenuItem("Task Manager", KeyEvent.VK_T);
			eventLogMenuItem = new JMenuItem("Event Log", KeyEvent.VK_E);
			performanceMenuItem = new JMenuItem("I/O Statistics", KeyEvent.VK_I);
			resourceInfoMenuItem = new JMenuItem("Resources", KeyEvent.VK_R);
			processInfoMenuItem = new JMenuItem("Processes", KeyEvent.VK_P);

			// add submenu items to menu
			windowMenu.add(taskManagerMenuItem);
			windowMenu.add(eventLogMenuItem);
			if (parent.resourceInfoOption)
				windowMenu.add(resourceInfoMenuItem);

			taskManagerMenuItem.addActionListener(new TaskManagerListener(this));
			eventLogMenuItem.addActionListener(new EventLogListener(this));
			resourceInfoMenuItem.addActionListener(new ResourceInfoListener(this));

			return windowMenu;
		} // buildWindowMenu

		/**
		 * Follows buildWindowMenu's layout with the existing items, so a change to
		 * resourceInfoOption takes effect.
		 */
		private void rebuildWindowMenu() {
			windowMenu.removeAll();

			// add submenu items to menu
			windowMenu.add(taskManagerMenuItem);
			windowMenu.add(eventLogMenuItem);
			if (parent.resourceInfoOption)
				windowMenu.add(resourceInfoMenuItem);
		} // rebuildWindowMenu

		/**
		 * Builds the Legacy Support menu in three groups (group operations, bringing a group
		 * online, spare operations), each with its own listener.
		 */
		public JMenu buildLegacySupportMenu() {
			String rebuildOldRaidGroupMetaDataStr = "Rebuild Legacy RAID Group";
			String deleteOldRaidGroupMetaDataStr = "Delete Legacy RAID Group";

			legacyMenu = new JMenu("Legacy Support");
			legacyMenu.setMnemonic(KeyEvent.VK_L);

			createLegacyRaidGroupMenuItem = new JMenuItem("Create Legacy RAID Group", KeyEvent.VK_R);
			rebuildLegacyRaidGroupMenuItem = new JMenuItem(rebuildOldRaidGroupMetaDataStr, KeyEvent.VK_G);
			deleteLegacyRaidGroupMenuItem = new JMenuItem(deleteOldRaidGroupMetaDataStr, KeyEvent.VK_E);
			convertLegacyRaidGroupMenuItem = new JMenuItem("Convert Legacy RAID Group", KeyEvent.VK_C);
			bringLegacyRaidGroupOnlineMenuItem = new JMenuItem("Bring Legacy RAID Group Online", KeyEvent.VK_B);
			createLegacySpareMenuItem = new JMenuItem("Create Legacy Spare", KeyEvent.VK_A);
			deleteLegacySpareMenuItem = new JMenuItem("Delete Legacy Spare", KeyEvent.VK_D);
			convertLegacySpareMenuItem = new JMenuItem("Convert Legacy Spare", KeyEvent.VK_O);

			// add submenu items to menu
			legacyMenu.add(createLegacyRaidGroupMenuItem);
			legacyMenu.add(rebuildLegacyRaidGroupMenuItem);
			legacyMenu.add(deleteLegacyRaidGroupMenuItem);
			legacyMenu.add(convertLegacyRaidGroupMenuItem);
			legacyMenu.addSeparator();
			legacyMenu.add(bringLegacyRaidGroupOnlineMenuItem);
			legacyMenu.addSeparator();
			legacyMenu.add(createLegacySpareMenuItem);
			legacyMenu.add(deleteLegacySpareMenuItem);
			legacyMenu.add(convertLegacySpareMenuItem);

			// attach listeners
			createLegacyRaidGroupMenuItem.addActionListener(new CreateLegacyRaidGroupListener(this));
			rebuildLegacyRaidGroupMenuItem.addActionListener(new RebuildLegacyRaidGroupListener(this));
			deleteLegacyRaidGroupMenuItem.addActionListener(new DeleteLegacyRaidGroupListener(this));
			convertLegacyRaidGroupMenuItem.addActionListener(new ConvertLegacyRaidGroupListener(this));
			bringLegacyRaidGroupOnlineMenuItem.addActionListener(new BringLegacyRaidGroupOnlineListener(this));
			createLegacySpareMenuItem.addActionListener(new CreateLegacySpareListener(this));
			deleteLegacySpareMenuItem.addActionListener(new DeleteLegacySpareListener(this));
			convertLegacySpareMenuItem.addActionListener(new ConvertLegacySpareListener(this));

			return legacyMenu;
		} // buildLegacySupportMenu

		/**
		 * Builds a Debug menu whose one item triggers the metadata nuke listener.
		 */
		public JMenu buildDebugMenu() {
			debugMenu = new JMenu("Debug");
			debugMenu.setMnemonic(KeyEvent.VK_G);

			nukeMetadataMenuItem = new JMenuItem("Nuke Metadata", KeyEvent.VK_N);

			debugMenu.add(nukeMetadataMenuItem);

			nukeMetadataMenuItem.addActionListener(new NukeMetadataListener(this));

			return debugMenu;
		} // buildDebugMenu

		/**
		 * The local helpMenu hides the field of the same name; the constructor stores the returned
		 * menu in the field. Help Topics is created disabled.
		 */
		public JMenu buildHelpMenu() {
			JMenu helpMenu = new JMenu("Help");
			helpMenu.setMnemonic(KeyEvent.VK_H);
			JMenuItem helpTopicsMenuItem = new JMenuItem("Help Topics", KeyEvent.VK_T);
			breakpointMenuItem = new JMenuItem("Breakpoint", KeyEvent.VK_B);
			JMenuItem AboutMenuItem = new JMenuItem("About", KeyEvent.VK_A);
			helpTopicsMenuItem.setEnabled(false); // disabled

			helpMenu.add(helpTopicsMenuItem);
			helpMenu.addSeparator();
			helpMenu.add(AboutMenuItem);

			// add menu listeners
			AboutMenuItem.addActionListener(new AboutListener(this));

			return helpMenu;
		} // buildHelpMenu
	} // MenuBar

	public synchronized void setWait() { // show wait cursor
		// Nested calls are counted, so only the first setWait shows the wait cursor. Example: two
		// setWait calls bring waitCount to 2, and the cursor stays busy until the second
		// clearWait. The cursor is changed on the event thread, so this window's monitor is never
		// held while the AWT tree lock is taken.
		if (waitCount++ == 0)
			SwingUtilities.invokeLater(() -> setCursor(new Cursor(Cursor.WAIT_CURSOR)));
	} // setWait

	/**
	 * The default cursor comes back only when the count returns to zero; going from 2 to 1 changes
	 * nothing. If clearWait is called with no matching setWait, the count goes below zero and the
	 * next setWait does not show the wait cursor.
	 */
	public synchronized void clearWait() {
		if (--waitCount == 0)
			SwingUtilities.invokeLater(() -> setCursor(new Cursor(Cursor.DEFAULT_CURSOR)));
	} // clearWait

	// UpdateListener - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	protected class UpdateListener implements Runnable {
		/**
		 * Runs whenever any of the four databases reports a change, and once more each time
		 * addListeners runs. It needs menubar to exist, which is why the listener is created only
		 * after the menu bar.
		 */
		public void run() {
			menubar.update();
		} // run
	} // UpdateListener

	// DatabaseNukeListener - - - - - - - - - - - - - - - - - - - - - - - - - -
	private class DatabaseNukeListener implements Runnable {
		/**
		 * Detaches every listener attached by addListeners; the next databaseInitialized call
		 * attaches them again.
		 */
		public void run() {
			removeListeners();
		} // run
	} // DatabaseNukeListener

	// processWindowEvent - - - - - - - - - - - - - - - - - - - - - - - - - - -
	protected void processWindowEvent(WindowEvent e) {
		// The superclass handles the event first; closing then exits the whole application, not
		// just this window.
		super.processWindowEvent(e);
		if (e.getID() == WindowEvent.WINDOW_CLOSING)
			fileExit_actionPerformed(null);
	} // processWindowEvent

	public void fileExit_actionPerformed(ActionEvent e) {
		systemExitApplication();
	} // fileExit_actionPerformed

	// CommLinkUpdateListener - - - - - - - - - - - - - - - - - - - - - - - - -
	private class CommLinkUpdateListener implements Runnable {
		public void run() { // update the communication status text
			// Shows the comm link's current status text, replacing the initial "Connected" set by
			// buildStatusBar.
			link0Label.setText(" Link Status: " + commManager.commLink.upDownStatus);
		} // run
	} // CommLinkUpdateListener

	// ////////////////////////////////////////////////////////
	// managing modal dialogs and windows.
	// ////////////////////////////////////////////////////////
	public void addModalWindow( Object thing ) {
		// Pushes the object, wrapped in a new Node, onto the top of the stack.
		Node n = getNewNode();
		n.thing = thing;
		modalWindows.add(n);
	}

	public Object getTopModalWindow() {
		// The top is the last element; with no managed windows the index is -1, and ArrayList.get
		// throws IndexOutOfBoundsException.
		return getModalWindow(modalWindows.size() - 1);
	}

	public Object getModalWindow(int index) {
		return ((Node)(modalWindows.get(index))).thing;
	}

	public void removeTopModalWindow() {
		removeModalWindow(modalWindows.size() - 1);
	}

	public void removeModalWindow( int index ) {
		modalWindows.remove(index);
	}

	public void removeModalWindow( Object thing ) {
		// Scans the stack and compares entries by reference, not by equals.
		for ( int idx = 0; idx < getNumberOfModalWindows(); idx++ ) {
			if ( getModalWindow(idx) == thing ) {
				removeModalWindow(idx);
			}
		}
	}

	public Node getNewNode() {
		return new Node();
	}

	public boolean anyModalWindows() {
		return (getNumberOfModalWindows() > 0);
	}

	public boolean isManagedModalWindow( Object thing ) {
		// Returns true on the first entry that is the same object, compared by reference.
		for ( int idx = 0; idx < getNumberOfModalWindows(); idx++ ) {
			if ( getModalWindow(idx) == thing )
				return true;
		}

		return false;
	}

	public int getNumberOfModalWindows() {
		return modalWindows.size();
	}

	public void setWindowsModality( boolean modality ) {
		// Casts every stored window to JDialog, so storing anything else causes a
		// ClassCastException here.
		for ( int idx = 0; idx < getNumberOfModalWindows(); idx++ ) {
			JDialog dialog = (JDialog)getModalWindow(idx);
			dialog.setModal(modality);
		}
	}
	
	/**
	 * Wraps one stored window object for the modal-window stack.
	 */
	private class Node {
		Object thing;
	}
	
} // class StorageManagementUtility
