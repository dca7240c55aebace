/*
 * Builds a table of resource maximums and in-use counts under a controller label, and keeps it
 * current with one Runnable registered on the controller, RAID group and device databases. The
 * constructor builds the menu and panel before registering, so every label exists when the
 * listener first writes to it, then runs the listener once to fill the table. closeFrame removes
 * that listener from the same three databases, and the Exit item goes through closeFrame, so
 * closing this way stops the updates.
 */
import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

/**
 * Window > Resources: the connected controller's limits as ControllerDatabase holds them (RAID
 * groups, spares, physical paths) and how many of each are in use. Follows the databases.
 */
public class ResourceInfoPage extends KFrame
{
	/**
	 * The index of each name is the row the listener writes: 0 RAID groups, 1 spares, 2 physical
	 * paths. A name added here gets a row of "0" labels, but the listener only fills the rows it
	 * indexes.
	 */
	static final String[] resourceNames = { "RAID Groups", "Spares", "Physical Paths" };

	JLabel controllerLabel;
	/**
	 * Both label arrays are sized by resourceNames and filled in buildResourcePanel, before the
	 * listener can touch them.
	 */
	JLabel[] maximumLabels = new JLabel[resourceNames.length];
	JLabel[] inUseLabels = new JLabel[resourceNames.length];
	private ResourceUpdateListener resourceUpdateListener;

	public ResourceInfoPage(DatabaseManager databaseManager, String title)
	{
		beginFrameInit(databaseManager, title);
		buildMenus();
		getContentPane().add(buildResourcePanel(), BorderLayout.CENTER);

		resourceUpdateListener = new ResourceUpdateListener();
		databaseManager.controllerDatabase.addUpdateListener(resourceUpdateListener);
		databaseManager.raidGroupDatabase.addUpdateListener(resourceUpdateListener);
		databaseManager.deviceDatabase.addUpdateListener(resourceUpdateListener);
		// One run at once shows the data without waiting for a database update; with no connected
		// controller it returns and the labels stay at " " and "0".
		resourceUpdateListener.run();
		completeFrameInit();
	}

	protected void closeFrame()
	{
		// Must remove the same listener from the same three databases the constructor added it to.
		databaseManager.controllerDatabase.removeUpdateListener(resourceUpdateListener);
		databaseManager.raidGroupDatabase.removeUpdateListener(resourceUpdateListener);
		databaseManager.deviceDatabase.removeUpdateListener(resourceUpdateListener);
		completeFrameClosure();
	}

	private void buildMenus()
	{
		JMenuItem exitItem = new JMenuItem("Exit", KeyEvent.VK_X);
		exitItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Exit goes through closeFrame so the listeners are removed as well as the frame
				// closed.
				closeFrame();
			}
		});
		JMenu fileMenu = new JMenu("File");
		fileMenu.setMnemonic(KeyEvent.VK_F);
		fileMenu.add(exitItem);
		JMenuBar menubar = new JMenuBar();
		menubar.add(fileMenu);
		setJMenuBar(menubar);
	}

	private JPanel buildResourcePanel()
	{
		JPanel panel = new JPanel();
		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		panel.setLayout(gb);
		gbc.anchor = GridBagConstraints.WEST;

		// A single space rather than empty text gives the label a line height before the
		// controller name is known.
		controllerLabel = new JLabel(" ");
		// The controller label spans the three columns of the table below it; the width goes back
		// to 1 for the cells.
		gbc.gridwidth = 3;
		Utility.addComponent(controllerLabel, panel, gb, gbc, 0, 0, 4, 8, 10, 10, 0.0d);
		gbc.gridwidth = 1;
		Utility.addComponent(new JLabel("Resource"), panel, gb, gbc, 0, 1, 4, 4, 10, 10, 1.0d);
		Utility.addComponent(new JLabel("Maximum"), panel, gb, gbc, 1, 1, 4, 4, 10, 10, 0.0d);
		Utility.addComponent(new JLabel("In Use"), panel, gb, gbc, 2, 1, 4, 4, 10, 10, 0.0d);
		// Resource rows start at grid row 2, since row 0 holds the controller label and row 1 the
		// headings.
		for (int i = 0; i < resourceNames.length; i++)
		{
			maximumLabels[i] = new JLabel("0");
			inUseLabels[i] = new JLabel("0");
			Utility.addComponent(new JLabel(resourceNames[i]), panel, gb, gbc, 0, i + 2, 4, 4, 10, 10, 1.0d);
			Utility.addComponent(maximumLabels[i], panel, gb, gbc, 1, i + 2, 4, 4, 10, 10, 0.0d);
			Utility.addComponent(inUseLabels[i], panel, gb, gbc, 2, i + 2, 4, 4, 10, 10, 0.0d);
		}
		panel.setBorder(BorderFactory.createEmptyBorder(10, 14, 10, 14));
		return panel;
	}

	// physical paths that have a disk on them
	private int getPhysicalPathsInUse()
	{
		// Counts distinct path IDs: devices on paths 0, 0 and 1 plus an "Empty" one on path 2 give
		// 2.
		ArrayList pathIds = new ArrayList();
		ArrayList deviceList = databaseManager.deviceDatabase.getDeviceList();
		for (int i = 0; i < deviceList.size(); i++)
		{
			DeviceDescriptor deviceDescriptor = (DeviceDescriptor)deviceList.get(i);
			Integer pathId = Integer.valueOf(deviceDescriptor.pathId);
			// Devices whose status is "Empty" do not make a path in use, and a path seen before is
			// not added again.
			if (!deviceDescriptor.status.equals("Empty") && !pathIds.contains(pathId))
				pathIds.add(pathId);
		}
		return pathIds.size();
	}

	private class ResourceUpdateListener implements Runnable
	{
		public void run()
		{
			// With no connected controller the labels keep whatever they showed before.
			ControllerDescriptor controller = databaseManager.controllerDatabase.getConnectedController();
			if (controller == null)
				return;
			controllerLabel.setText("Controller: " + controller.chipType);
			maximumLabels[0].setText(Integer.toString(controller.maxRaidGroups));
			inUseLabels[0].setText(Integer.toString(databaseManager.raidGroupDatabase.getRaidGroupList(false).size()));
			maximumLabels[1].setText(Integer.toString(controller.maxSpares));
			inUseLabels[1].setText(Integer.toString(databaseManager.deviceDatabase.getNumberOfAllSpares()));
			// The path maximum comes from the controller database, not from a field of the
			// descriptor like the other two.
			maximumLabels[2].setText(Integer.toString(databaseManager.controllerDatabase.getMaxPhysicalPathCount()));
			inUseLabels[2].setText(Integer.toString(getPhysicalPathsInUse()));
		}
	}
}
