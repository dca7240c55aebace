/*
 * Shows every disk grouped under one titled panel per channel, rebuilding the whole pane whenever
 * the device or RAID group database reports an update. Disks are sorted by path id, then target
 * id, so each channel's disks stay together. Each segment line is kept in two parallel lists, its
 * label and its group string, so highlightRaidGroupHandler can recolour lines without a rebuild.
 * Each rebuild reapplies the last highlight. The nuke listener detaches all three listeners;
 * addListeners attaches them again and builds once, directly on the event thread or queued through
 * invokeLater.
 */
import java.awt.Color;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The main window's right pane: the disks on each channel (path id), each with its segments.
 * Pass-thru disks show in passThruColor; the segments of the RAID group picked in the tree are
 * highlighted.
 */
public class DeviceChannelPanel extends JPanel implements GlobalConstants {
	/**
	 * Painted behind a highlighted segment label; the label is made opaque only while highlighted,
	 * so the colour shows.
	 */
	static final Color highlightColor = new Color(255, 230, 120);

	private DatabaseManager databaseManager;
	private DatabaseChangeListener databaseChangeListener;
	private DatabaseNukeListener databaseNukeListener;

	// segment labels and the RAID group ("N/A" or a number) each belongs to
	ArrayList segmentLabels = new ArrayList();
	/**
	 * Same length and order as segmentLabels: entry i of each describes the same segment, which is
	 * why buildChannels clears both and buildDevicePanel adds to both together.
	 */
	ArrayList segmentRaidGroups = new ArrayList();
	/**
	 * The group last given to highlightRaidGroupHandler, -1 for none; buildChannels reapplies it
	 * so a rebuild keeps the highlight.
	 */
	private int highlightedRaidGroup = -1;

	public DeviceChannelPanel(StorageManagementUtility storageManagementUtility, DatabaseManager databaseManager) {
		this.databaseManager = databaseManager;
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

		databaseChangeListener = new DatabaseChangeListener();
		databaseNukeListener = new DatabaseNukeListener();
		addListeners();
	} // DeviceChannelPanel

	private class DatabaseChangeListener implements Runnable {
		public void run() {
			buildChannels();
		}
	} // DatabaseChangeListener

	// the databases are being rebuilt: stop following them until addListeners is called again
	private class DatabaseNukeListener implements Runnable {
		public void run() {
			removeListeners();
		}
	} // DatabaseNukeListener

	/**
	 * Call again once the databases are rebuilt after a nuke. One Runnable serves both databases,
	 * so an update to either one triggers a full rebuild.
	 */
	public void addListeners() {
		databaseManager.deviceDatabase.addUpdateListener(databaseChangeListener);
		databaseManager.raidGroupDatabase.addUpdateListener(databaseChangeListener);
		databaseManager.addNukeListener(databaseNukeListener);
		// Swing components are touched only on the event thread: off it, the build is queued
		// through the same Runnable.
		if (SwingUtilities.isEventDispatchThread())
			buildChannels();
		else
			SwingUtilities.invokeLater(databaseChangeListener);
	} // addListeners

	private void removeListeners() {
		databaseManager.deviceDatabase.removeUpdateListener(databaseChangeListener);
		databaseManager.raidGroupDatabase.removeUpdateListener(databaseChangeListener);
		databaseManager.removeNukeListener(databaseNukeListener);
	} // removeListeners

	private void buildChannels() {
		// Old labels are dropped from the parallel lists, or highlighting would keep recolouring
		// components no longer shown.
		removeAll();
		segmentLabels.clear();
		segmentRaidGroups.clear();

		ArrayList deviceList = new ArrayList(databaseManager.deviceDatabase.getDeviceList());
		Collections.sort(deviceList, new Comparator() {
			public int compare(Object first, Object second) {
				DeviceDescriptor a = (DeviceDescriptor)first, b = (DeviceDescriptor)second;
				// Orders by path id, then target id: (1,0), (0,3) and (0,1) become (0,1), (0,3),
				// (1,0).
				return a.pathId != b.pathId ? a.pathId - b.pathId : a.targetId - b.targetId;
			}
		});

		JPanel channelPanel = null;
		int channel = -1;
		for (int index = 0; index < deviceList.size(); index++) {
			DeviceDescriptor device = (DeviceDescriptor)deviceList.get(index);
			// A new channel panel starts whenever the path id changes; since the list is sorted,
			// path ids 0, 0, 1 give exactly two panels, "Channel 0" and "Channel 1".
			if (channelPanel == null || device.pathId != channel) {
				channel = device.pathId;
				channelPanel = new JPanel();
				channelPanel.setLayout(new BoxLayout(channelPanel, BoxLayout.Y_AXIS));
				channelPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Channel "
						+ channel));
				channelPanel.setAlignmentX(LEFT_ALIGNMENT);
				add(channelPanel);
			} // if
			channelPanel.add(buildDevicePanel(device));
		} // for
		if (deviceList.size() == 0)
			add(new JLabel("No disks found"));

		highlightRaidGroupHandler(highlightedRaidGroup);
		revalidate();
		repaint();
	} // buildChannels

	/**
	 * One row per line in a single-column grid: the device line first, then one line per segment,
	 * numbered from 0.
	 */
	private JPanel buildDevicePanel(DeviceDescriptor device) {
		JPanel panel = new JPanel(new GridLayout(0, 1));
		panel.setAlignmentX(LEFT_ALIGNMENT);
		panel.setBorder(BorderFactory.createEmptyBorder(2, 4, 4, 4));
		if (device.passThru)
			panel.setBackground(passThruColor);

		JLabel deviceLabel = new JLabel("Device " + device.device + " (Target " + device.targetId + "): "
				+ field(device, "Model") + "  " + field(device, "Capacity") + "  " + device.status
				+ (device.passThru ? "  Pass-Thru" : ""));
		panel.add(deviceLabel);

		for (int index = 0; index < device.segmentArray.size(); index++) {
			SegmentDescriptor segment = (SegmentDescriptor)device.segmentArray.get(index);
			String text = "      Segment " + index + ": " + segment.status + "  " + segment.capacity;
			if (!segment.raidGroup.equals("N/A")) {
				text += "  RAID Group " + segment.raidGroup;
				// A group string that is not a number, or a lookup that throws, falls to the catch
				// below.
				try {
					text += " (" + databaseManager.raidGroupDatabase.get(Integer.parseInt(segment.raidGroup)).configuration
							+ ")";
				} catch (Exception e) {
					// a group the RAID group database does not hold yet shows by number alone
				}
			} // if
			JLabel segmentLabel = new JLabel(text);
			segmentLabels.add(segmentLabel);
			segmentRaidGroups.add(segment.raidGroup);
			panel.add(segmentLabel);
		} // for
		return panel;
	} // buildDevicePanel

	// a device field by its column name, as the device tables show it
	private static String field(DeviceDescriptor device, String name) {
		// Looks up the column index of the name and reads that column; "Model" is index 3. An
		// unknown name gives "".
		for (int index = 0; index < DeviceDescriptor.fieldNames.length; index++)
			if (DeviceDescriptor.fieldNames[index].equals(name))
				return device.getFieldValue(index);
		return "";
	} // field

	// -1 clears the highlight
	public void highlightRaidGroupHandler(int raidGroup) {
		highlightedRaidGroup = raidGroup;
		for (int index = 0; index < segmentLabels.size(); index++) {
			JLabel label = (JLabel)segmentLabels.get(index);
			// Compares as strings: group 2 matches "2" but never "N/A", and -1 highlights nothing.
			boolean highlighted = raidGroup != -1 && segmentRaidGroups.get(index).equals(Integer.toString(raidGroup));
			label.setOpaque(highlighted);
			label.setBackground(highlighted ? highlightColor : null);
		} // for
		repaint();
	} // highlightRaidGroupHandler

	public int getHorizontalScrollUnitIncrement() {
		return 16;
	} // getHorizontalScrollUnitIncrement

	public int getVerticalScrollUnitIncrement() {
		// One vertical scroll step is the height of one label line.
		return new JLabel("X").getPreferredSize().height;
	} // getVerticalScrollUnitIncrement

	public int getPreferredWidth() {
		// The pane is never reported narrower than 420 pixels.
		return Math.max(getPreferredSize().width, 420);
	} // getPreferredWidth
} // DeviceChannelPanel
