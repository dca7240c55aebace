/*
 * Shows storage hosts, their controllers and each controller's RAID groups as a Swing tree inside
 * a scroll pane, and switches the active connection when a host or controller node is picked.
 * Every tree node carries a NodeInfo holding its kind, title, icon and back-reference, and copies
 * of the active host's and controller's NodeInfo record which nodes are current. Listeners on the
 * host connection manager and the databases call the diff methods updateTreeHostNodes and
 * updateTreeRaidNodes, which add and remove only the nodes that changed. Right-clicks select a
 * node and then show a controller or RAID group popup menu whose actions open dialogs on the node
 * selected.
 */
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Registers itself as the tree's selection listener in buildHostConnectionTree, so valueChanged
 * runs on each selection change, including the one a right-click makes before a menu is shown.
 */
public class HostConnectionTreePane extends JScrollPane implements GlobalConstants, TreeSelectionListener {
    private StorageManagementUtility storageManagementUtility;
    private DatabaseManager databaseManager;
    private HostConnectionManager hostConnectionManager;
    /**
     * Hidden root. It holds the NodeInfo of the connection current when the pane was built, typed
     * HOST_TYPE, and its children are that host's controller nodes plus any host nodes later added
     * by updateTreeHostNodes.
     */
    private DefaultMutableTreeNode rootNode;
    private DefaultTreeModel treeModel;
    private JTree tree;

    private ImageIcon controllerGreenIcon;
    private ImageIcon controllerYellowIcon;

    private ImageIcon raidGroupGreenIcon;
    private ImageIcon raidGroupYellowIcon;
    private ImageIcon raidGroupOrangeIcon;
    private ImageIcon raidGroupPinkIcon;
    private ImageIcon raidGroupRedIcon;

    private ImageIcon guiIcon;

    private ImageIcon localConnectionGreenIcon;
    private ImageIcon remoteConnectionGreenIcon;

    private ImageIcon localConnectionYellowIcon;
    private ImageIcon remoteConnectionYellowIcon;

    private JPopupMenu hostConnectionPopupMenu;
    private JMenuItem openConnectionMenuItem;
    private JMenuItem closeConnectionMenuItem;

    /**
     * Last host list the tree was synced with. updateTreeHostNodes diffs the manager's current
     * list against it by alias, type and address together, then replaces it.
     */
    private ArrayList hostConnectionList;
    private HostConnectionDescriptor selectedHostConnectionDescriptor;

    /**
     * Copies made by cloneTo, not the tree's own NodeInfo objects, of the active host and
     * controller. Their treeNode still points at the live tree node, which is how
     * initializeTreeHostDatabase and the RAID methods find the parent to edit. A fresh NodeInfo
     * has nodeType -1, so it matches no real node until a copy is made.
     */
    private NodeInfo selectedHostNode;
    private NodeInfo selectedControllerNode;

    private JPopupMenu controllerPopupMenu;
    private JMenuItem createRaidGroupMenuItem;
    private JMenuItem createLegacyRaidGroupMenuItem;

    private JPopupMenu raidGroupPopupMenu;
    private JMenuItem rebuildRaidGroupMenuItem;
    private JMenuItem deleteRaidGroupMenuItem;
    private JMenuItem bringRaidGroupOnlineMenuItem;

    private JPopupMenu legacyRaidGroupPopupMenu;
    private JMenuItem rebuildLegacyRaidGroupMenuItem;
    private JMenuItem deleteLegacyRaidGroupMenuItem;
    private JMenuItem convertLegacyRaidGroupMenuItem;
    private JMenuItem bringLegacyRaidGroupOnlineMenuItem;

    /**
     * RAID groups currently shown under the selected controller, as last read by
     * updateTreeRaidNodes. Clearing it makes the next update treat every group in the database as
     * new.
     */
    private ArrayList raidGroupList;
    /**
     * Indexed by RAID group number and sized to the selected controller's maxRaidGroups; slots
     * without a group stay null. The mouse listener reads it to map a clicked node's group number
     * to its descriptor.
     */
    private RaidGroupDescriptor[] raidGroupTable;
    /**
     * Set by the right-click handler just before a RAID menu is shown. Each RAID menu action reads
     * it, so the actions act on the group last right-clicked.
     */
    private RaidGroupDescriptor selectedRaidGroupDescriptor;

    private DatabaseChangeListener databaseChangeListener;
    private DatabaseNukeListener databaseNukeListener;

    /**
     * Answer of the last confirm dialog, holding JOptionPane values. MessagePopUpBox writes it and
     * the menu actions read it right after the dialog returns.
     */
    private int popUpAnswer;

    public HostConnectionTreePane(StorageManagementUtility storageManagementUtility, DatabaseManager databaseManager) {
 	this.storageManagementUtility = storageManagementUtility;
	this.databaseManager = databaseManager;
	hostConnectionManager = databaseManager.hostConnectionManager;

	ImageIconLoader imageIconLoader = new ImageIconLoader();

	guiIcon = imageIconLoader.loadImageIcon("samIcon.gif");

	localConnectionGreenIcon = imageIconLoader.loadImageIcon("localSystem.gif");
	localConnectionYellowIcon = imageIconLoader.loadImageIcon("deviceYellow.gif");

	remoteConnectionGreenIcon = imageIconLoader.loadImageIcon("fibreGreen.gif");
	remoteConnectionYellowIcon = imageIconLoader.loadImageIcon("fibreYellow.gif");

	controllerGreenIcon = imageIconLoader.loadImageIcon("controllerGreen.gif");
	controllerYellowIcon = imageIconLoader.loadImageIcon("controllerYellow.gif");

        raidGroupGreenIcon = imageIconLoader.loadImageIcon("raidGroupGreen.gif");
        raidGroupYellowIcon = imageIconLoader.loadImageIcon("raidGroupYellow.gif");
        raidGroupOrangeIcon = imageIconLoader.loadImageIcon("raidGroupOrange.gif");
        raidGroupRedIcon = imageIconLoader.loadImageIcon("raidGroupRed.gif");
        raidGroupPinkIcon = imageIconLoader.loadImageIcon("raidGroupPink.gif");

	// These must exist before buildHostConnectionTree, because cloneTo writes into them rather
	// than creating new objects.
	selectedHostNode = new NodeInfo();
	selectedControllerNode = new NodeInfo();

	// The tree is built before the handlers below are registered and run, since both of them edit
	// it at once.
	buildHostConnectionTree();
	buildPopupMenus();

        AbstractListener connectionChangeHandler = new AbstractListener() {
            public void processChange() {
                updateTreeHostNodes();
            }
        };
        hostConnectionManager.addUpdateListener(connectionChangeHandler);
        // Run once now so the host rows match the manager's list without waiting for the first
        // change event.
        connectionChangeHandler.processChange();

        // On a database manager update, this clears the selected controller's RAID nodes and
        // raidGroupList, so updateTreeRaidNodes then adds every group from scratch.
        AbstractListener databaseInitializationHandler = new AbstractListener() {
            public void processChange() {
                initializeTreeRaidDatabase();
		updateTreeRaidNodes();
            }
        };
        databaseManager.addUpdateListener(databaseInitializationHandler);
	// Kept in fields so removeListeners unregisters the same instances that addListeners
	// registered.
	databaseChangeListener = new DatabaseChangeListener();
	databaseNukeListener = new DatabaseNukeListener();
        addListeners();
    }

    /**
     * Registered on the device, RAID group and controller databases; a change in any of them
     * triggers a diff of the RAID nodes.
     */
    private class DatabaseChangeListener implements Runnable {
        public void run() {
            updateTreeRaidNodes();
        }
    }

    /**
     * Runs when the manager signals a nuke. It unregisters all four registrations, and
     * addListeners must be called to attach them again.
     */
    private class DatabaseNukeListener implements Runnable {
        public void run() {
            removeListeners();
        }
    }

    /**
     * Registers one change listener on all three databases plus the nuke listener, then runs it
     * once so the RAID nodes reflect the databases at once. That run changes nothing unless the
     * manager is in ONLINE_STATE.
     */
    public void addListeners() {
	databaseManager.deviceDatabase.addUpdateListener(databaseChangeListener);
	databaseManager.raidGroupDatabase.addUpdateListener(databaseChangeListener);
	databaseManager.controllerDatabase.addUpdateListener(databaseChangeListener);
	databaseManager.addNukeListener(databaseNukeListener);
        databaseChangeListener.run();
    }

    private void removeListeners() {
        databaseManager.deviceDatabase.removeUpdateListener(databaseChangeListener);
        databaseManager.raidGroupDatabase.removeUpdateListener(databaseChangeListener);
        databaseManager.controllerDatabase.removeUpdateListener(databaseChangeListener);
        databaseManager.removeNukeListener(databaseNukeListener);
    }

    /**
     * Builds the tree from the current connection only: its NodeInfo becomes the hidden root and
     * its controllers become the root's children. Other hosts appear later, through
     * updateTreeHostNodes.
     */
    private void buildHostConnectionTree() {

	// Starts empty so the first updateTreeRaidNodes adds every RAID group.
	raidGroupList = new ArrayList();

	Nexus nexus = hostConnectionManager.getNexus();
	HostConnectionDescriptor hostConnectionDescriptor = hostConnectionManager.getHostConnection(hostConnectionManager.getCurrentConnectionIndex());

	NodeInfo hostInfo = new NodeInfo();
	rootNode = new DefaultMutableTreeNode(hostInfo);
	treeModel = new DefaultTreeModel(rootNode);
	tree = new javax.swing.JTree(treeModel);

	// The root is the current host itself but is hidden, so its controllers show as top-level rows
	// beside any host rows added later.
	tree.setRootVisible(false);

	hostInfo.treeNode = rootNode;
	hostInfo.nodeType = NodeInfo.HOST_TYPE;
	hostInfo.controllers = hostConnectionDescriptor.controllers;
	hostInfo.controller = hostConnectionDescriptor.controller;
	hostInfo.type = hostConnectionDescriptor.type;
	hostInfo.ipAddress = hostConnectionDescriptor.ipAddress;
	hostInfo.hostConnectionDescriptor = hostConnectionDescriptor;

	// A Local descriptor becomes the selected host only when the nexus is local, and a Remote one
	// only when its address matches the nexus and the nexus is not local. If neither holds,
	// selectedHostNode keeps its placeholder values.
	if (hostConnectionDescriptor.type.equals("Local")) {
	    hostInfo.title = "Local Host";
	    hostInfo.icon = localConnectionGreenIcon;

	    if (nexus.local) {
		hostInfo.cloneTo(selectedHostNode);
	    }
	} else if (hostConnectionDescriptor.type.equals("Remote")) {
	    hostInfo.title = hostInfo.ipAddress;
	    // A non-empty alias replaces the address as the row title; an empty alias leaves the
	    // address.
	    if (!hostConnectionDescriptor.alias.equals("")) {
		hostInfo.title = hostConnectionDescriptor.alias;
	    }

	    hostInfo.icon = remoteConnectionGreenIcon;

	    if (hostConnectionDescriptor.ipAddress.equals(nexus.ipAddress) && !nexus.local) {
		hostInfo.icon = remoteConnectionGreenIcon;
	        hostInfo.cloneTo(selectedHostNode);
	    }
	}

	// A controllers value of -1 marks the count as unknown, so no controller nodes are built here;
	// valueChanged builds them when the host is picked.
	if (hostConnectionDescriptor.controllers != -1) {
	    for (int controller = 0; controller < hostConnectionDescriptor.controllers; controller++) {
		ControllerDescriptor controllerDescriptor = databaseManager.controllerDatabase.getController(controller);
		NodeInfo controllerInfo = new NodeInfo();
		DefaultMutableTreeNode controllerNode = new DefaultMutableTreeNode(controllerInfo);

		controllerInfo.treeNode = controllerNode;
		// For example, controller 1 with chip type X is titled "Controller 1 - X".
		controllerInfo.title = "Controller " + Integer.toString(controller) + " - " + controllerDescriptor.chipType;
		controllerInfo.nodeType = NodeInfo.CNTR_TYPE;
		controllerInfo.controllers = hostInfo.controllers;
		controllerInfo.controller = controller;
		controllerInfo.type = hostInfo.type;
		controllerInfo.ipAddress = hostInfo.ipAddress;
		controllerInfo.hostConnectionDescriptor = hostConnectionDescriptor;
		controllerInfo.icon = controllerGreenIcon;

		// Only the address and the controller index are matched against the nexus here; the type
		// is not checked.
		if (hostConnectionDescriptor.ipAddress.equals(nexus.ipAddress) && controller == nexus.controller) {
	            controllerInfo.cloneTo(selectedControllerNode);
		}

	        rootNode.add(controllerNode);
	    }
	}

	TreePath treePath = new TreePath(rootNode.getPath());
	tree.scrollPathToVisible(treePath);

	// The tree is scrolled and expanded only when the descriptor matches the nexus in both type
	// and address. nexus.local picks which type string must match.
	if (hostConnectionDescriptor.type.equals(nexus.local ? "Local" : "Remote") && hostConnectionDescriptor.ipAddress.equals(nexus.ipAddress)) {
	    if (hostConnectionDescriptor.controllers != -1) {
	        // Controller nodes have no children yet, so the first leaf is the first controller
	        // node and getLastLeaf returns that same node. With zero controllers the first leaf is
	        // the root itself.
	        DefaultMutableTreeNode firstControllerNode = rootNode.getFirstLeaf();
	        DefaultMutableTreeNode lastRaidGroupNode = firstControllerNode.getLastLeaf();
	        treePath = new TreePath(lastRaidGroupNode.getPath());
	        tree.scrollPathToVisible(treePath);
	    }

	    // When controllers is -1 this expands the root path set above.
	    tree.expandPath(treePath);
	}

	// Baseline for updateTreeHostNodes. Hosts already in this list get no node of their own from
	// the later diff; only hosts that appear in a later list are added as rows.
	hostConnectionList = hostConnectionManager.getHostConnectionList();

	tree.setEditable(false);

	// Single selection keeps getLastSelectedPathComponent meaningful for valueChanged and the
	// mouse listener.
	tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

	tree.addTreeSelectionListener(this);
	tree.addMouseListener(new MouseTreeListener(this));
	tree.setCellRenderer(new TreeCellRenderer(this));
	tree.setRowHeight(18);

	fitTreePreferredSize();

	setViewportView(tree);
    }

    /**
     * Measures the tree's preferred size again from the rows it now holds, dropping any size fixed
     * before, and widens it by 25% so that later, longer titles are less likely to be clipped. For
     * example, a width of 200 becomes 250.
     */
    private void fitTreePreferredSize() {
	tree.setPreferredSize(null);
	Dimension d = tree.getPreferredSize();
	d.width = (int) (d.width * 1.25);
	tree.setPreferredSize(d);
    }

    /**
     * Builds three menus: one for controller nodes, one for current-format RAID groups and one for
     * legacy groups. The update*PopupMenu methods set the items' enabled states just before each
     * menu is shown.
     */
    public void buildPopupMenus() {
	controllerPopupMenu = new JPopupMenu();
	createRaidGroupMenuItem = new JMenuItem("Create RAID Group", KeyEvent.VK_C);
	createLegacyRaidGroupMenuItem = new JMenuItem("Create Legacy RAID Group", KeyEvent.VK_L);

	createRaidGroupMenuItem.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		// popUpAnswer is reset to YES_OPTION so that creation goes ahead when no warning is shown. When the
		// warning is shown, MessagePopUpBox overwrites it, and only a "Yes" answer lets
		// creation continue.
		popUpAnswer = JOptionPane.YES_OPTION;

		// The warning appears only with legacy support on and a device database that reports
		// legacyBootSupportable. Otherwise popUpAnswer stays YES and the create dialog opens
		// directly.
		if (storageManagementUtility.legacySupportOption && databaseManager.deviceDatabase.legacyBootSupportable()) {
		    String header = "RAID Group Creation Verification";
		    new MessagePopUpBox(HostConnectionTreePane.this, header, "Creation of RAID Group(s) now may prevent you from creating Bootable RAID Group(s) at a later time.\n" +
			"Operating System can only be stored on and started from a Bootable RAID Group.\nTo create Bootable RAID Group(s), use the Create Legacy RAID Group option under the Legacy Support." +
			"\nAre you sure you want to continue?");
		}

		if (popUpAnswer == JOptionPane.YES_OPTION) {
		    new CreateRaidGroupBox(databaseManager, "Create RAID Group");
		}
	    }
	});

	createLegacyRaidGroupMenuItem.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		new CreateLegacyRaidGroupBox(databaseManager, "Create Legacy RAID Group");
	    }
	});

	controllerPopupMenu.add(createRaidGroupMenuItem);
	// The legacy item is added only with legacy support on; updateCreatePopupMenu rebuilds the
	// menu by the same rule.
	if (storageManagementUtility.legacySupportOption) {
	    controllerPopupMenu.add(createLegacyRaidGroupMenuItem);
	}

        raidGroupPopupMenu = new JPopupMenu();
        rebuildRaidGroupMenuItem = new JMenuItem("Rebuild RAID Group", KeyEvent.VK_R);
        deleteRaidGroupMenuItem = new JMenuItem("Delete RAID Group", KeyEvent.VK_D);
	bringRaidGroupOnlineMenuItem = new JMenuItem("Bring RAID Group Online", KeyEvent.VK_B);

        rebuildRaidGroupMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
		String failedMember = "";
		String title = "Rebuild RAID Group";
		// The descriptor is cloned and the clone's member list is cleared. Only the raidGroup
		// number is read from the clone, while the member scan below reads the selected
		// descriptor.
		RaidGroupDescriptor rebuildRaidGroupDescriptor = (RaidGroupDescriptor)selectedRaidGroupDescriptor.clone();
		rebuildRaidGroupDescriptor.memberArray.clear();
		String reducedRaidGroup;

		reducedRaidGroup = Integer.toString(rebuildRaidGroupDescriptor.raidGroup);

		// failedMember ends as the index of the last member whose status is Failed, or "" if there
		// is none. For example, members [Online, Failed, Online] give "1".
		for (int member = 0; member < selectedRaidGroupDescriptor.memberArray.size(); member++) {
		    MemberDescriptor memberDescriptor = (MemberDescriptor)selectedRaidGroupDescriptor.memberArray.get(member);
		    if (memberDescriptor.status.equals("Failed")) {
			failedMember = Integer.toString(member);
		    }
		}

		// "New" here and "Old" in the legacy actions are format strings. updateTreeRaidNodes
		// treats a metadataFormat of "Old" as legacy when it titles nodes.
		new RebuildRaidGroupBox(databaseManager, title, reducedRaidGroup, failedMember, "New");
	    }
        });

        deleteRaidGroupMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
		String header = "Delete RAID Group Verification";
		String message = "Are you sure you want to delete specified RAID Group?";

		new MessagePopUpBox(HostConnectionTreePane.this, header, message);

		// This relies on MessagePopUpBox having blocked and written popUpAnswer. Only Yes
		// proceeds; No (1) and a closed window (-1) both cancel.
		if (popUpAnswer == JOptionPane.YES_OPTION) {
		    new DeleteRaidGroupBox(databaseManager, selectedRaidGroupDescriptor.raidGroup, "New");
		}
	    }
        });

	// Enabled only for Offline groups at Minimum validation; see updatePopupMenu.
	bringRaidGroupOnlineMenuItem.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		new BringRaidGroupOnlineBox(databaseManager, selectedRaidGroupDescriptor.raidGroup, "New");
	    }
	});

	raidGroupPopupMenu.add(rebuildRaidGroupMenuItem);
	raidGroupPopupMenu.add(deleteRaidGroupMenuItem);
	raidGroupPopupMenu.addSeparator();
	raidGroupPopupMenu.add(bringRaidGroupOnlineMenuItem);

	legacyRaidGroupPopupMenu = new JPopupMenu();
	rebuildLegacyRaidGroupMenuItem = new JMenuItem("Rebuild Legacy RAID Group", KeyEvent.VK_R);
	deleteLegacyRaidGroupMenuItem = new JMenuItem("Delete Legacy RAID Group", KeyEvent.VK_D);
	convertLegacyRaidGroupMenuItem = new JMenuItem("Convert Legacy RAID Group", KeyEvent.VK_C);
	bringLegacyRaidGroupOnlineMenuItem = new JMenuItem("Bring Legacy RAID Group Online", KeyEvent.VK_B);

	// Works like the current-format rebuild above, but passes its own title and "Old".
	rebuildLegacyRaidGroupMenuItem.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		String failedMember = "";
		String title = "Rebuild Legacy RAID Group";
		RaidGroupDescriptor rebuildRaidGroupDescriptor = (RaidGroupDescriptor)selectedRaidGroupDescriptor.clone();
		rebuildRaidGroupDescriptor.memberArray.clear();
		String reducedRaidGroup;

		reducedRaidGroup = Integer.toString(rebuildRaidGroupDescriptor.raidGroup);

		for (int member = 0; member < selectedRaidGroupDescriptor.memberArray.size(); member++) {
		    MemberDescriptor memberDescriptor = (MemberDescriptor)selectedRaidGroupDescriptor.memberArray.get(member);
		    if (memberDescriptor.status.equals("Failed")) {
			failedMember = Integer.toString(member);
		    }
		}
		new RebuildRaidGroupBox(databaseManager, title, reducedRaidGroup, failedMember, "Old");
	    }
	});

	deleteLegacyRaidGroupMenuItem.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		String header = "Delete Legacy RAID Group Verification";
		String message = "Are you sure you want to delete specified Legacy RAID Group?";

		new MessagePopUpBox(HostConnectionTreePane.this, header, message);

		// As in the current-format delete, only a Yes answer from the blocking dialog goes on.
		if (popUpAnswer == JOptionPane.YES_OPTION) {
		    new DeleteRaidGroupBox(databaseManager, selectedRaidGroupDescriptor.raidGroup, "Old");
		}
	    }
	});

	// updateLegacyPopupMenu always enables this item for legacy groups.
	convertLegacyRaidGroupMenuItem.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		new ConvertLegacyRaidGroupBox(databaseManager, selectedRaidGroupDescriptor.raidGroup);
	    }
	});

	bringLegacyRaidGroupOnlineMenuItem.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		new BringRaidGroupOnlineBox(databaseManager, selectedRaidGroupDescriptor.raidGroup, "Old");
	    }
	});

	legacyRaidGroupPopupMenu.add(rebuildLegacyRaidGroupMenuItem);
	legacyRaidGroupPopupMenu.add(deleteLegacyRaidGroupMenuItem);
	legacyRaidGroupPopupMenu.add(convertLegacyRaidGroupMenuItem);
	legacyRaidGroupPopupMenu.addSeparator();
	legacyRaidGroupPopupMenu.add(bringLegacyRaidGroupOnlineMenuItem);
    }

    /**
     * Rebuilds the controller menu from scratch so the legacy item follows the current
     * legacySupportOption. removeAll runs first so no item is added twice.
     */
    public void updateCreatePopupMenu() {
	controllerPopupMenu.removeAll();
	controllerPopupMenu.add(createRaidGroupMenuItem);
	if (storageManagementUtility.legacySupportOption) {
	    controllerPopupMenu.add(createLegacyRaidGroupMenuItem);
	}
    }

    /**
     * Picking a different host or controller opens a new connection; on failure the previous
     * connection is reconnected and the tree nodes are left as they were. Picking a RAID group
     * only highlights it in the device channel panel.
     */
    public void valueChanged(TreeSelectionEvent e) {
	DefaultMutableTreeNode node = (DefaultMutableTreeNode)tree.getLastSelectedPathComponent();

	// A cleared selection gives null.
	if (node == null) return;

	NodeInfo nodeInfo = (NodeInfo)node.getUserObject();

	if (nodeInfo.nodeType == NodeInfo.HOST_TYPE) {

	    // same ignores icon and treeNode, so picking the active host again does nothing, even if
	    // its icon has changed.
	    if (!nodeInfo.same(selectedHostNode)) {
		// Status 0 means success; any other value sends control to the else branch, which
		// reconnects the previous connection.
		int status = hostConnectionManager.openNewHostConnection(nodeInfo.hostConnectionDescriptor, nodeInfo.controller);
		if (status == 0) {
		    // This must run before selectedHostNode is overwritten below, since it strips the
		    // controller nodes of the previously selected host.
		    initializeTreeHostDatabase();

		    // controllers of -1 marks a host whose controller nodes are not built: never, or removed
		    // when another host was picked. They are created here from the descriptor once the
		    // connection succeeds, and the count is then stored so they are not built again.
		    if (nodeInfo.controllers == -1) {
	 	        int controllers = nodeInfo.hostConnectionDescriptor.controllers;

	                for (int controller = 0; controller < controllers; controller++) {
		            ControllerDescriptor controllerDescriptor = databaseManager.controllerDatabase.getController(controller);
		            NodeInfo newNodeInfo = new NodeInfo();
		            DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(newNodeInfo);

		            newNodeInfo.treeNode = newNode;
		            newNodeInfo.title = "Controller " + Integer.toString(controller) + " - " + controllerDescriptor.chipType;
		            newNodeInfo.nodeType = NodeInfo.CNTR_TYPE;
		            newNodeInfo.controllers = nodeInfo.controllers;
		            newNodeInfo.controller = controller;
		            newNodeInfo.type = nodeInfo.type;
		            newNodeInfo.ipAddress = nodeInfo.ipAddress;
		            newNodeInfo.hostConnectionDescriptor = nodeInfo.hostConnectionDescriptor;
		            newNodeInfo.icon = controllerGreenIcon;

		            // Inserted through the model, so the tree is told of each node. With two
		            // controllers they go to indexes 0 and 1 under the host node.
		            treeModel.insertNodeInto(newNode, node, controller);

		            nodeInfo.controllers = controllers;
	                }
		    }

	            if (nodeInfo.type.equals("Local")) {
		        nodeInfo.icon = localConnectionGreenIcon;
	            } else {
		        nodeInfo.icon = remoteConnectionGreenIcon;
	            }

	            // nodeInfo now holds the built controller count, so this copy matches the node in
	            // later same checks.
	            nodeInfo.cloneTo(selectedHostNode);

	            // Right after the build above the controllers have no RAID children, so the first
	            // leaf is the first controller node, and it becomes the selected controller.
	            if (node.getChildCount() > 0) {
		        DefaultMutableTreeNode firstChild = node.getFirstLeaf();
		        nodeInfo = (NodeInfo)firstChild.getUserObject();
		        nodeInfo.icon = controllerGreenIcon;

    	                nodeInfo.cloneTo(selectedControllerNode);
	            }
		    TreePath treePath = new TreePath(node.getPath());
		    tree.scrollPathToVisible(treePath);
		    tree.expandPath(treePath);
		    // Re-syncs the host rows with the manager's current list after the switch.
		    updateTreeHostNodes();
		} else {
		    hostConnectionManager.reconnectPreviousConnection();
		}
	    }

	    // -1 is the value NodeInfo uses for no RAID group.
	    storageManagementUtility.deviceChannelPanel.highlightRaidGroupHandler(-1);
	} else if (nodeInfo.nodeType == NodeInfo.CNTR_TYPE) {

	    if (!nodeInfo.same(selectedControllerNode)) {
	        int status = hostConnectionManager.openNewHostConnection(nodeInfo.hostConnectionDescriptor, nodeInfo.controller);
		if (status == 0) {
	            // This runs while selectedControllerNode still names the old controller, so that
	            // controller's RAID nodes are removed and raidGroupList is emptied. The new
	            // controller's groups are then added by the next updateTreeRaidNodes.
	            initializeTreeRaidDatabase();

		    nodeInfo.cloneTo(selectedControllerNode);
		    TreePath treePath = new TreePath(node.getPath());
		    tree.scrollPathToVisible(treePath);
		    tree.expandPath(treePath);
		    updateTreeHostNodes();
		} else {
		    hostConnectionManager.reconnectPreviousConnection();
		}
	    }

	    storageManagementUtility.deviceChannelPanel.highlightRaidGroupHandler(-1);
	} else if (nodeInfo.nodeType == NodeInfo.RAID_TYPE) {
	    storageManagementUtility.deviceChannelPanel.highlightRaidGroupHandler(nodeInfo.raidGroup);
	}
    }

    private void initializeTreeHostDatabase() {
	DefaultMutableTreeNode parent = selectedHostNode.treeNode;

	// This removes each controller child of the selected host node, with its RAID nodes, and
	// marks the host's controllers unbuilt (-1) so that picking it again builds them. It is called
	// before a new host's controllers are added, so nodes from the previous host are not left
	// behind. The children are visited from the last, so a removal never moves one not yet seen.
	for (int children = parent.getChildCount(); children-- > 0;) {
	    // The type test matters when the parent is the hidden root, whose children also include
	    // other hosts' nodes; those must stay.
	    DefaultMutableTreeNode child = (DefaultMutableTreeNode)parent.getChildAt(children);
	    if (((NodeInfo)child.getUserObject()).nodeType == NodeInfo.CNTR_TYPE)
		treeModel.removeNodeFromParent(child);
	}
	((NodeInfo)parent.getUserObject()).controllers = -1;

	// The RAID nodes went with the controllers, so the next updateTreeRaidNodes adds every group
	// of the new host, as after initializeTreeRaidDatabase.
	raidGroupList.clear();
    }

    /**
     * Diffs the manager's host list against hostConnectionList, keyed on alias, type and address
     * together, then removes the rows of dropped hosts and inserts rows for new ones. A host whose
     * alias changed counts as both dropped and new. It is synchronized on the pane, as
     * updateTreeRaidNodes is, so the two do not edit the tree at once.
     */
    private synchronized void updateTreeHostNodes() {
	ArrayList newConnectionList = hostConnectionManager.getHostConnectionList();
	HostConnectionDescriptor hostConnectionDescriptor;
	HostConnectionDescriptor newHostConnectionDescriptor;
	ArrayList removeList = new ArrayList();

	// Old entries with no match in the new list go to removeList.
	for (int index = 0; index < hostConnectionList.size(); index++) {
	    hostConnectionDescriptor = (HostConnectionDescriptor)hostConnectionList.get(index);
	    boolean found = false;

	    for (int newIndex = 0; newIndex < newConnectionList.size(); newIndex++) {
		newHostConnectionDescriptor = (HostConnectionDescriptor)newConnectionList.get(newIndex);

		if (hostConnectionDescriptor.alias.equals(newHostConnectionDescriptor.alias) && hostConnectionDescriptor.type.equals(newHostConnectionDescriptor.type) && hostConnectionDescriptor.ipAddress.equals(newHostConnectionDescriptor.ipAddress)) {
		    found = true;
		    break;
		}
	    }

	    if (!found) {
		removeList.add(hostConnectionDescriptor);
	    }
	}

	ArrayList addList = new ArrayList();

	// New entries with no match in the old list go to addList.
	for (int newIndex = 0; newIndex < newConnectionList.size(); newIndex++) {
	    newHostConnectionDescriptor = (HostConnectionDescriptor)newConnectionList.get(newIndex);
	    boolean found = false;

	    for (int index = 0; index < hostConnectionList.size(); index++) {
		hostConnectionDescriptor = (HostConnectionDescriptor)hostConnectionList.get(index);

		if (hostConnectionDescriptor.alias.equals(newHostConnectionDescriptor.alias) && hostConnectionDescriptor.type.equals(newHostConnectionDescriptor.type) && hostConnectionDescriptor.ipAddress.equals(newHostConnectionDescriptor.ipAddress)) {
		    found = true;
		    break;
		}
	    }

	    if (!found) {
		addList.add(newHostConnectionDescriptor);
	    }
	}

        for (int count = 0; count < removeList.size(); count++) {
	    hostConnectionDescriptor = (HostConnectionDescriptor)removeList.get(count);

	    int childCount = hostConnectionDescriptor.controllers;

	    // This first pass finds a leaf belonging to the removed host, then walks backwards from it
	    // to its HOST_TYPE node (the leaf itself when the host shows no controllers) and strips
	    // that host's children. The second loop below can then find the host node itself as a leaf
	    // and remove it. This pass is skipped when the descriptor records no controllers (0 or -1).
	    for (DefaultMutableTreeNode leaf = rootNode.getFirstLeaf(); leaf != null && leaf != rootNode && childCount > 0; leaf = leaf.getNextLeaf()) {

	        NodeInfo nodeInfo;
		nodeInfo = (NodeInfo)leaf.getUserObject();
		// Leaves are matched by type and address only, not by alias.
		if (nodeInfo.type.equals(hostConnectionDescriptor.type) && nodeInfo.ipAddress.equals(hostConnectionDescriptor.ipAddress)) {
		    DefaultMutableTreeNode treeNode = leaf;
	            Object parentInfo = treeNode.getUserObject();
		    NodeInfo parentNodeInfo = (NodeInfo)parentInfo;
		    // getPreviousNode walks back in preorder, so from a controller or RAID leaf the walk
		    // reaches the owning host node first.
		    while (parentNodeInfo.nodeType != NodeInfo.HOST_TYPE) {
		        treeNode = treeNode.getPreviousNode();
	                parentInfo = treeNode.getUserObject();
		        parentNodeInfo = (NodeInfo)parentInfo;
		    }
		    // The host node is now a leaf, which the next loop relies on to find it.
		    treeNode.removeAllChildren();
		    break;
		}
	    }

	    // Removes the first leaf matching type and address; once stripped, that is the host node
	    // itself. The walk stops on reaching the root, which is a leaf only when it has no
	    // children.
	    for (DefaultMutableTreeNode leaf = rootNode.getFirstLeaf(); leaf != null && leaf != rootNode; leaf = leaf.getNextLeaf()) {

	        NodeInfo nodeInfo;
		nodeInfo = (NodeInfo)leaf.getUserObject();
		if (nodeInfo.type.equals(hostConnectionDescriptor.type) && nodeInfo.ipAddress.equals(hostConnectionDescriptor.ipAddress)) {
		    treeModel.removeNodeFromParent(leaf);
		    break;
		}
	    }
	}

	for (int count = 0; count < addList.size(); count++) {
	    NodeInfo nodeInfo = new NodeInfo();
	    DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(nodeInfo);
	    hostConnectionDescriptor = (HostConnectionDescriptor)addList.get(count);

	    nodeInfo.treeNode = newNode;
	    nodeInfo.nodeType = NodeInfo.HOST_TYPE;
	    nodeInfo.controllers = hostConnectionDescriptor.controllers;
	    nodeInfo.controller = hostConnectionDescriptor.controller;
	    nodeInfo.type = hostConnectionDescriptor.type;
	    nodeInfo.ipAddress = hostConnectionDescriptor.ipAddress;
	    nodeInfo.hostConnectionDescriptor = hostConnectionDescriptor;

	    // A type other than Local or Remote keeps the NodeInfo defaults: title "?" and no icon.
	    if (hostConnectionDescriptor.type.equals("Local")) {
	        nodeInfo.title = "Local Host";
	        nodeInfo.icon = localConnectionGreenIcon;
	    } else if (hostConnectionDescriptor.type.equals("Remote")) {
	        nodeInfo.title = nodeInfo.ipAddress;
	        if (!hostConnectionDescriptor.alias.equals("")) {
		    nodeInfo.title = hostConnectionDescriptor.alias;
	        }

	        nodeInfo.icon = remoteConnectionGreenIcon;
	    }

	    // With no children, getFirstLeaf returns the root itself, so the new node goes in at index
	    // 0.
	    DefaultMutableTreeNode leaf = rootNode.getFirstLeaf();

	    if (leaf != rootNode) {
	        NodeInfo leafNodeInfo = null;
	        int index = 0;
	        // Leaves at any depth are visited, each adding one to index, and the walk stops at the
	        // first leaf whose type is Local or whose address sorts after the new one. It also
	        // stops once index reaches the root's child count.
	        while (leaf != null) {
		    leafNodeInfo = (NodeInfo)leaf.getUserObject();
		    if (leafNodeInfo.type.equals("Local")) {
		        treeModel.insertNodeInto(newNode, rootNode, index);
			tree.scrollPathToVisible(new TreePath(newNode.getPath()));
		        newNode = null;
		        break;
		    } else if (leafNodeInfo.ipAddress.compareToIgnoreCase(hostConnectionDescriptor.ipAddress) >= 1) {
		        treeModel.insertNodeInto(newNode, rootNode, index);
			tree.scrollPathToVisible(new TreePath(newNode.getPath()));
	    	        newNode = null;
	    	        break;
		    }
	            index++;
	            if (index >= rootNode.getChildCount()) break;
	            leaf = leaf.getNextLeaf();
		}

	        // No stopping leaf was found, so the node is appended last.
	        if (newNode != null) {
		    treeModel.insertNodeInto(newNode, rootNode, rootNode.getChildCount());
		    tree.scrollPathToVisible(new TreePath(newNode.getPath()));
	        }
	    } else {
		treeModel.insertNodeInto(newNode, rootNode, 0);
		tree.scrollPathToVisible(new TreePath(newNode.getPath()));
	    }
	}

	hostConnectionList = newConnectionList;
	// The preferred size is taken again, so that the scroll pane reaches rows added since.
	fitTreePreferredSize();
	tree.repaint();
    }

    /**
     * Removes every child of the selected controller node. Each pass removes the current first
     * leaf, which is a RAID child because those nodes have no children. The count is read once, so
     * an empty controller removes nothing, even though its first leaf is the controller itself.
     */
    private void initializeTreeRaidDatabase() {
	DefaultMutableTreeNode parent = selectedControllerNode.treeNode;

	for (int children = parent.getChildCount(); children-- > 0;) {
	    DefaultMutableTreeNode leaf = parent.getFirstLeaf();
	    treeModel.removeNodeFromParent(leaf);
	}

	raidGroupList.clear();
    }

    /**
     * Syncs the RAID nodes under the selected controller with the RAID group database, then
     * recolours every group and the controller. Groups are keyed on number and label together, so
     * a relabelled group is removed and then re-added under its new title.
     */
    private synchronized void updateTreeRaidNodes() {
	// Tree RAID nodes are only rebuilt when the database manager is in ONLINE_STATE. In any other state
	// this returns without touching the tree or raidGroupTable.
	if (databaseManager.state != ONLINE_STATE) return;

        ArrayList newRaidGroupList = databaseManager.raidGroupDatabase.getRaidGroupList(false);
	ControllerDescriptor controllerDescriptor = databaseManager.getSelectedController();
	RaidGroupDescriptor raidGroupDescriptor;
	RaidGroupDescriptor newRaidGroupDescriptor;

	// Rebuilt on each call. Every group number must be below maxRaidGroups, or the store below
	// throws ArrayIndexOutOfBoundsException.
	raidGroupTable = new RaidGroupDescriptor[controllerDescriptor.maxRaidGroups];

	for (int newIndex = 0; newIndex < newRaidGroupList.size(); newIndex++) {
	    newRaidGroupDescriptor = (RaidGroupDescriptor)newRaidGroupList.get(newIndex);
	    raidGroupTable[newRaidGroupDescriptor.raidGroup] = newRaidGroupDescriptor;
	}

	ArrayList removeList = new ArrayList();

	for (int index = 0; index < raidGroupList.size(); index++) {
	    raidGroupDescriptor = (RaidGroupDescriptor)raidGroupList.get(index);
	    boolean found = false;

	    for (int newIndex = 0; newIndex < newRaidGroupList.size(); newIndex++) {
		newRaidGroupDescriptor = (RaidGroupDescriptor)newRaidGroupList.get(newIndex);

		if (raidGroupDescriptor.raidGroup == newRaidGroupDescriptor.raidGroup && raidGroupDescriptor.label.equals(newRaidGroupDescriptor.label)) {
		    found = true;
		    break;
		}
	    }

	    if (!found) {
		removeList.add(raidGroupDescriptor);
	    }
	}

	ArrayList addList = new ArrayList();

	for (int newIndex = 0; newIndex < newRaidGroupList.size(); newIndex++) {
	    newRaidGroupDescriptor = (RaidGroupDescriptor)newRaidGroupList.get(newIndex);
	    boolean found = false;

	    for (int index = 0; index < raidGroupList.size(); index++) {
		raidGroupDescriptor = (RaidGroupDescriptor)raidGroupList.get(index);

		if (raidGroupDescriptor.raidGroup == newRaidGroupDescriptor.raidGroup && raidGroupDescriptor.label.equals(newRaidGroupDescriptor.label)) {
		    found = true;
		    break;
		}
	    }

	    if (!found) {
		addList.add(newRaidGroupDescriptor);
	    }
	}

        for (int count = 0; count < removeList.size(); count++) {
	    raidGroupDescriptor = (RaidGroupDescriptor)removeList.get(count);

	    DefaultMutableTreeNode parent = selectedControllerNode.treeNode;
	    int children = parent.getChildCount();

	    // The walk is capped at the controller's child count because getNextLeaf carries on past
	    // this subtree into the next controller or host. Only the group number is matched.
	    for (DefaultMutableTreeNode leaf = parent.getFirstLeaf(); leaf != null && leaf != parent && children > 0; leaf = leaf.getNextLeaf(), children--) {
	        NodeInfo nodeInfo = (NodeInfo)leaf.getUserObject();
		if (nodeInfo.raidGroup == raidGroupDescriptor.raidGroup) {
		    treeModel.removeNodeFromParent(leaf);
		    break;
	        }
	    }
        }

	for (int count = 0; count < addList.size(); count++) {
	    NodeInfo nodeInfo = new NodeInfo();
	    DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(nodeInfo);
	    raidGroupDescriptor = (RaidGroupDescriptor)addList.get(count);

	    nodeInfo.treeNode = newNode;
	    // For example, label "Data" with group 3 gives "Data (RG3)", and an empty label with
	    // format "Old" gives "Legacy RG 3".
	    nodeInfo.title = raidGroupDescriptor.label + " (RG" + raidGroupDescriptor.raidGroup + ")";
	    if (raidGroupDescriptor.label.equals("") && raidGroupDescriptor.metadataFormat.equals("Old")) {
		nodeInfo.title =  "Legacy RG " + raidGroupDescriptor.raidGroup;
	    }
	    nodeInfo.nodeType = NodeInfo.RAID_TYPE;
	    nodeInfo.raidGroup = raidGroupDescriptor.raidGroup;

	    // Any other status leaves icon null, so the renderer keeps its default icon; the recolour
	    // pass below may still set one.
	    if (raidGroupDescriptor.status.equals("Online")) {
		nodeInfo.icon = raidGroupGreenIcon;
	    } else if (raidGroupDescriptor.status.equals("Reduced")) {
		nodeInfo.icon = raidGroupYellowIcon;
	    } else if (raidGroupDescriptor.status.equals("Offline")) {
		if (raidGroupDescriptor.validateState.equals("Minimum")) {
		    nodeInfo.icon = raidGroupOrangeIcon;
		} else {
		    nodeInfo.icon = raidGroupPinkIcon;
		}
	    }

	    DefaultMutableTreeNode parent = selectedControllerNode.treeNode;
	    DefaultMutableTreeNode leaf = parent.getFirstLeaf();

	    if (leaf != parent) {

	        int children = parent.getChildCount();
	        NodeInfo leafNodeInfo = null;
	        int index = 0;
	        while (leaf != null && children > 0) {
		    leafNodeInfo = (NodeInfo)leaf.getUserObject();
		    // Keeps children ordered by group number. With children RG1 and RG4, adding RG2 stops
		    // at RG4 (index 1), giving RG1, RG2, RG4.
		    if (leafNodeInfo.raidGroup >= raidGroupDescriptor.raidGroup) {
		        treeModel.insertNodeInto(newNode, parent, index);
			tree.scrollPathToVisible(new TreePath(newNode.getPath()));
		        newNode = null;
		        break;
		    }
	            index++;
	            if (index >= parent.getChildCount()) break;
	            leaf = leaf.getNextLeaf();
		    children--;
		}

	        if (newNode != null) {
		    treeModel.insertNodeInto(newNode, parent, parent.getChildCount());
		    tree.scrollPathToVisible(new TreePath(newNode.getPath()));
	        }
	    } else {
		treeModel.insertNodeInto(newNode, parent, 0);
		tree.scrollPathToVisible(new TreePath(newNode.getPath()));
	    }
	}

	DefaultMutableTreeNode parent = selectedControllerNode.treeNode;
	DefaultMutableTreeNode leaf = parent.getFirstLeaf();
	int          children = parent.getChildCount();
	boolean controllerStatusGood = true;

	// Recolours each RAID child from the live database entry, so status changes show even when the
	// diff found nothing to add or remove. Any Reduced group turns the controller yellow; Offline
	// groups do not.
	while (leaf != null && leaf != parent && children > 0) {
	    NodeInfo nodeInfo = (NodeInfo)leaf.getUserObject();
	    RaidGroupDescriptor liveRaidGroupDescriptor = databaseManager.raidGroupDatabase.get(nodeInfo.raidGroup);

	    if (liveRaidGroupDescriptor.status.equals("Online")) {
		if (!nodeInfo.icon.equals(raidGroupGreenIcon)) {
		    nodeInfo.icon = raidGroupGreenIcon;
		}
	    } else if (liveRaidGroupDescriptor.status.equals("Reduced")) {
		if (!nodeInfo.icon.equals(raidGroupYellowIcon)) {
		    nodeInfo.icon = raidGroupYellowIcon;
		}
		controllerStatusGood = false;
	    } else if (liveRaidGroupDescriptor.status.equals("Offline")) {
		if (liveRaidGroupDescriptor.validateState.equals("Minimum")) {
		    if (!nodeInfo.icon.equals(raidGroupOrangeIcon)) {
		        nodeInfo.icon = raidGroupOrangeIcon;
		    }
		} else {
		    if (!nodeInfo.icon.equals(raidGroupPinkIcon)) {
		       nodeInfo.icon = raidGroupPinkIcon;
		    }
		}
	    }
	    leaf = leaf.getNextLeaf();
	    children--;
	}

	// The controller icon is set only after every child has been checked, as one Reduced group
	// anywhere decides it.
	NodeInfo nodeInfo = (NodeInfo)parent.getUserObject();

	if (controllerStatusGood) {
	    if (!nodeInfo.icon.equals(controllerGreenIcon)) {
		nodeInfo.icon = controllerGreenIcon;
	    }
	} else {
	    if (!nodeInfo.icon.equals(controllerYellowIcon)) {
		nodeInfo.icon = controllerYellowIcon;
	    }
	}

	raidGroupList = newRaidGroupList;
	// The preferred size is taken again as in updateTreeHostNodes.
	fitTreePreferredSize();
	tree.repaint();
    }

    /**
     * Rebuild is enabled only for a Reduced group that has a rebuild segment, delete is always
     * enabled, and bring online only for an Offline group at Minimum validation, the same case the
     * tree draws with the orange icon.
     */
    private void updatePopupMenu(RaidGroupDescriptor raidGroupDescriptor) {
        if (raidGroupDescriptor.status.equals("Reduced") && databaseManager.deviceDatabase.rebuildSegmentExists(raidGroupDescriptor.raidGroup)) {
            rebuildRaidGroupMenuItem.setEnabled(true);
        } else {
            rebuildRaidGroupMenuItem.setEnabled(false);
	}
	deleteRaidGroupMenuItem.setEnabled(true);
	bringRaidGroupOnlineMenuItem.setEnabled(false);
	if (raidGroupDescriptor.status.equals("Offline") && raidGroupDescriptor.validateState.equals("Minimum")) {
	    bringRaidGroupOnlineMenuItem.setEnabled(true);
	}
    }

    /**
     * Same rules as updatePopupMenu, except that rebuild needs availableLbn0SegmentExists rather
     * than a segment for this group, and convert is always enabled.
     */
    private void updateLegacyPopupMenu(RaidGroupDescriptor raidGroupDescriptor) {
	rebuildLegacyRaidGroupMenuItem.setEnabled(false);

	if (raidGroupDescriptor.status.equals("Reduced") && databaseManager.deviceDatabase.availableLbn0SegmentExists()) {
	    rebuildLegacyRaidGroupMenuItem.setEnabled(true);
	}

	deleteLegacyRaidGroupMenuItem.setEnabled(true);
	convertLegacyRaidGroupMenuItem.setEnabled(true);

	bringLegacyRaidGroupOnlineMenuItem.setEnabled(false);

	if (raidGroupDescriptor.status.equals("Offline") && raidGroupDescriptor.validateState.equals("Minimum")) {
	    bringLegacyRaidGroupOnlineMenuItem.setEnabled(true);
	}
    }

    /**
     * Create needs an available segment, a qualified segment and a free group number (not -1).
     * Legacy create needs a qualified segment, legacy boot support and the legacy group limit not
     * yet reached.
     */
    private void updateControllerPopupMenu() {
	createRaidGroupMenuItem.setEnabled(false);

	if (databaseManager.deviceDatabase.availableSegmentExists() && databaseManager.deviceDatabase.qualifiedSegmentExists() && (databaseManager.raidGroupDatabase.getNextAvailableRaidGroup() != -1)) {
	    createRaidGroupMenuItem.setEnabled(true);
	}

	createLegacyRaidGroupMenuItem.setEnabled(false);

	if (databaseManager.deviceDatabase.qualifiedSegmentExists() && databaseManager.deviceDatabase.legacyBootSupportable() && !databaseManager.raidGroupDatabase.legacyRaidGroupMaxReached()) {
	    createLegacyRaidGroupMenuItem.setEnabled(true);
	}
    }

    /**
     * Returns the first descriptor in the manager's current list whose type and address equal the
     * node's, ignoring alias; returns null when none matches.
     */
    private HostConnectionDescriptor findHostConnectionFromNodeInfo(NodeInfo nodeInfo) {
	ArrayList hostConnections = hostConnectionManager.getHostConnectionList();
	HostConnectionDescriptor hostConnection;

	for (int index = 0; index < hostConnections.size(); index++) {
	   hostConnection = (HostConnectionDescriptor)hostConnections.get(index);
	   if (hostConnection.type.equals(nodeInfo.type) && hostConnection.ipAddress.equals(nodeInfo.ipAddress)) {
	       return hostConnection;
	   }
	}

	return null;
    }

    /**
     * User object of every tree node. Its toString gives the row text, since
     * DefaultMutableTreeNode renders its user object's string.
     */
    private class NodeInfo {
	int nodeType = -1;
	int controllers = -1;
	int controller = -1;
	int raidGroup = -1;
	String type = "?";
	String ipAddress = "0.0.0.0";
	String title = "?";
	ImageIcon icon;
	HostConnectionDescriptor hostConnectionDescriptor;
	DefaultMutableTreeNode treeNode;

	static final int RAID_TYPE = 0;
	static final int CNTR_TYPE = 1;
	static final int HOST_TYPE = 2;
	static final int ROOT_TYPE = 3;

	public NodeInfo() {
	}

	public String toString() {
	    return title;
	}

	/**
	 * Compares every field except icon and treeNode, and the descriptor by reference. Two nodes
	 * built from one descriptor but holding different controller counts are not the same.
	 */
	public synchronized boolean same(NodeInfo node) {
	    if (node.nodeType != this.nodeType) return false;
	    if (node.controllers != this.controllers) return false;
	    if (node.controller != this.controller) return false;
	    if (node.raidGroup != this.raidGroup) return false;
	    if (!node.type.equals(this.type)) return false;
	    if (!node.ipAddress.equals(this.ipAddress)) return false;
	    if (!node.title.equals(this.title)) return false;
	    if (!(node.hostConnectionDescriptor == this.hostConnectionDescriptor)) return false;

	    return true;
	}

	/**
	 * Returns a new NodeInfo with each field copied; icon, descriptor and treeNode are copied as
	 * references.
	 */
	public synchronized Object clone() {
	    NodeInfo newNode = new NodeInfo();

	    newNode.nodeType = this.nodeType;
	    newNode.controllers = this.controllers;
	    newNode.controller = this.controller;
	    newNode.raidGroup = this.raidGroup;
	    newNode.type = this.type;
	    newNode.ipAddress = this.ipAddress;
	    newNode.title = this.title;
	    newNode.hostConnectionDescriptor = this.hostConnectionDescriptor;
	    newNode.icon = this.icon;
	    newNode.treeNode = this.treeNode;

	    return newNode;
	}

	/**
	 * Writes into an existing object, so selectedHostNode and selectedControllerNode keep their
	 * identity. Like clone, it copies the treeNode reference, not the node.
	 */
	public synchronized void cloneTo(NodeInfo node) {
	    node.nodeType = this.nodeType;
	    node.controllers = this.controllers;
	    node.controller = this.controller;
	    node.raidGroup = this.raidGroup;
	    node.type = this.type;
	    node.ipAddress = this.ipAddress;
	    node.title = this.title;
	    node.hostConnectionDescriptor = this.hostConnectionDescriptor;
	    node.icon = this.icon;
	    node.treeNode = this.treeNode;
	}
    }

    private static class MouseTreeListener extends MouseAdapter {
	private final HostConnectionTreePane treePane;

	private MouseTreeListener(HostConnectionTreePane treePane) {
	    this.treePane = treePane;
	}
	public void mousePressed(MouseEvent e) {
	    int   selRow = treePane.tree.getRowForLocation(e.getX(), e.getY());

	    // A press outside any row does nothing.
	    if (selRow == -1) {

		return;
	    }

	    // Only the right button opens a menu. It first moves the selection to the row under the
	    // pointer, which fires valueChanged and can switch the connection before the menu appears.
	    if ((e.getModifiers() & InputEvent.BUTTON3_MASK) != 0) {
		treePane.tree.setSelectionRow(selRow);
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)treePane.tree.getLastSelectedPathComponent();
		NodeInfo nodeInfo = (NodeInfo)node.getUserObject();

		// Host nodes get no menu.
		if (nodeInfo.nodeType == NodeInfo.CNTR_TYPE) {
		    treePane.updateControllerPopupMenu();
		    Utility.displayPopupMenu(treePane, treePane.controllerPopupMenu, e);
		} else if (nodeInfo.nodeType == NodeInfo.RAID_TYPE) {
		    // The node's group number indexes raidGroupTable, and the chosen descriptor stays in
		    // selectedRaidGroupDescriptor for whichever menu action runs.
		    treePane.selectedRaidGroupDescriptor = treePane.raidGroupTable[nodeInfo.raidGroup];
		    if (treePane.selectedRaidGroupDescriptor.isLegacy()) {
		        treePane.updateLegacyPopupMenu(treePane.raidGroupTable[nodeInfo.raidGroup]);
		        Utility.displayPopupMenu(treePane, treePane.legacyRaidGroupPopupMenu, e);
		    } else {
		        treePane.updatePopupMenu(treePane.raidGroupTable[nodeInfo.raidGroup]);
		        Utility.displayPopupMenu(treePane, treePane.raidGroupPopupMenu, e);
		    }
		}
	    }
	}
    }

    private static class TreeCellRenderer extends DefaultTreeCellRenderer {
	private final HostConnectionTreePane treePane;

	private TreeCellRenderer(HostConnectionTreePane treePane) {
	    this.treePane = treePane;
	}

        /**
         * The superclass sets the text (the NodeInfo title) and a default icon; the node's own
         * icon replaces that icon only when one is set.
         */
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
	    super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

	    DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
	    NodeInfo nodeInfo = (NodeInfo)node.getUserObject();

	    if (nodeInfo.icon != null) {
		setIcon(nodeInfo.icon);
	    }

	    return this;
	}
    }

    /**
     * A blocking confirm dialog used as a call: its constructor stores the user's answer in the
     * pane's popUpAnswer before it returns.
     */
    private static class MessagePopUpBox extends JDialog {
	private final HostConnectionTreePane treePane;

	public MessagePopUpBox(HostConnectionTreePane treePane, String header, String message) {
	    this.treePane = treePane;

	    // popUpAnswer is preset to NO_OPTION so that a dialog closed before it returns still reads as
	    // "no"; showConfirmDialog blocks on the calling thread, so callers can read popUpAnswer
	    // right after the constructor returns. YES is 0, NO is 1, and closing the window gives -1.
	    treePane.popUpAnswer = JOptionPane.NO_OPTION;

	    treePane.popUpAnswer = JOptionPane.showConfirmDialog(this, message, header, JOptionPane.YES_NO_OPTION);
	}
    }
}
