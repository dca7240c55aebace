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
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/** 
 * The Raid Group Tree Pane displays all Raid Groups of the currently selected Controller.	
 * Each Raid Group is displayed with its label followed by its Raid Group number in parenthesis.
 * A legacy Raid Group without a label is displayed as "Legacy RG <number>".
 * Color of the leaf nodes on the tree represents status of Raid Group. Green represents 
 * "Online" and yellow represents "Reduced". 
 * Right clicking the Controller node offers creation of (Legacy) Raid Groups.
 * Right clicking a Raid Group node offers "Rebuild" and "Delete" operations, and for
 * legacy Raid Groups additionally "Convert".
*/

public class RaidGroupTreePane extends JScrollPane implements GlobalConstants, TreeSelectionListener
{
	private StorageManagementUtility storageManagementUtility;
	private DatabaseManager databaseManager;
	private DefaultMutableTreeNode rootNode;
	private DefaultTreeModel treeModel;
	private JTree tree;
	private ImageIcon controllerGreenIcon;
	private ImageIcon raidGroupGreenIcon;
	private ImageIcon raidGroupYellowIcon;
	private JPopupMenu controllerPopupMenu;
	private JMenuItem createRaidGroupMenuItem;
	private JMenuItem createLegacyRaidGroupMenuItem;
	private JPopupMenu raidGroupPopupMenu;
	private JMenuItem rebuildRaidGroupMenuItem;
	private JMenuItem deleteRaidGroupMenuItem;
	private JPopupMenu legacyRaidGroupPopupMenu;
	private JMenuItem rebuildLegacyRaidGroupMenuItem;
	private JMenuItem deleteLegacyRaidGroupMenuItem;
	private JMenuItem convertLegacyRaidGroupMenuItem;
	private ArrayList raidGroupList;
	private RaidGroupDescriptor[] raidGroupTable;
	private RaidGroupDescriptor selectedRaidGroupDescriptor;
	private int popUpAnswer;

	public RaidGroupTreePane(
		final StorageManagementUtility storageManagementUtility,
		DatabaseManager databaseManager)
	{

		super();

		this.storageManagementUtility = storageManagementUtility;
		this.databaseManager = databaseManager;

		ImageIconLoader imageIconLoader = new ImageIconLoader();
		controllerGreenIcon = imageIconLoader.loadImageIcon("controllerGreen.gif");
		raidGroupGreenIcon = imageIconLoader.loadImageIcon("raidGroupGreen.gif");
		raidGroupYellowIcon = imageIconLoader.loadImageIcon("raidGroupYellow.gif");

		buildTree();
		buildPopupMenus();
		
		//add listener
		AbstractListener databaseChangeHandler =
			new AbstractListener() {
				public void processChange() {
					updateRaidGroupNodes();
				}
		};
		// The same handler is registered with all three databases, so a change to devices, Raid
		// Groups or controllers runs a full tree update.
		databaseManager.deviceDatabase.addUpdateListener(databaseChangeHandler);
		databaseManager.raidGroupDatabase.addUpdateListener(databaseChangeHandler);
		databaseManager.controllerDatabase.addUpdateListener(databaseChangeHandler);
		// The first call runs before any database has changed. It fills raidGroupTable and brings
		// the tree in line with the current lists.
		databaseChangeHandler.processChange();
	}

	private void buildTree()
	{
		raidGroupList = new ArrayList();
		raidGroupList.clear();
		// The table is sized once from the Controller selected at construction and is never
		// resized.
		raidGroupTable = new RaidGroupDescriptor[databaseManager.getSelectedController().maxRaidGroups];
		NodeInfo nodeInfo = new NodeInfo();
		nodeInfo.title = new StringBuffer().append("Controller ").append(Integer.toString(databaseManager.getNexusController())).toString();
		nodeInfo.type = nodeInfo.CONTROLLER_TYPE;
		nodeInfo.raidGroup = -1;
		nodeInfo.icon = controllerGreenIcon;
		rootNode = new DefaultMutableTreeNode(nodeInfo);

		//new tree model where "rootNode" (Controller node) is used for an input
		treeModel = new DefaultTreeModel(rootNode);
		tree = new JTree(treeModel);

		//find active RaidGroups and add them to the tree by adding their nodes to the "rootNode"
		for(int raidGroup = 0; raidGroup < databaseManager.getSelectedController().maxRaidGroups; raidGroup++)
		{
			RaidGroupDescriptor raidGroupDescriptor = databaseManager.raidGroupDatabase.get(raidGroup);

			// Only Raid Groups whose status is "Online" or "Reduced" get a node. Any other status
			// is skipped.
			if(raidGroupDescriptor.status.equals("Online") || raidGroupDescriptor.status.equals("Reduced"))
			{
				nodeInfo = new NodeInfo();
				nodeInfo.title = new StringBuffer().append(raidGroupDescriptor.label).append(" (RG").append(raidGroupDescriptor.raidGroup).append(")").toString();

				// The "Legacy RG" title is used only when the label is empty and the metadata
				// format is "Old". An unlabeled group in another format keeps the " (RGn)" title.
				if(raidGroupDescriptor.label.equals("") && raidGroupDescriptor.metadataFormat.equals("Old"))
					nodeInfo.title = new StringBuffer().append("Legacy RG ").append(raidGroupDescriptor.raidGroup).toString();

				nodeInfo.type = nodeInfo.RAID_GROUP_TYPE;
				nodeInfo.raidGroup = raidGroupDescriptor.raidGroup;	//needed to sync with DeviceChannelPanel
				if(raidGroupDescriptor.status.equals("Online"))
					nodeInfo.icon = raidGroupGreenIcon;
				else
				if(raidGroupDescriptor.status.equals("Reduced"))
					nodeInfo.icon = raidGroupYellowIcon;
				DefaultMutableTreeNode node = new DefaultMutableTreeNode(nodeInfo);
				treeModel.insertNodeInto(node, rootNode, rootNode.getChildCount());
				tree.scrollPathToVisible(new TreePath(node.getPath()));
			}
		}

		//remember the current RaidGroup list
		raidGroupList = databaseManager.raidGroupDatabase.getRaidGroupList(false);
		//Build controllerTree
		tree.setEditable(false);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.addTreeSelectionListener(this);
		tree.addMouseListener(new MouseTreeListener(this));
		tree.setCellRenderer(new TreeCellRenderer(this));
		tree.setRowHeight(18);
		Dimension d = tree.getPreferredSize();
		// The preferred width is widened by a quarter, for example from 200 to 250 pixels, to
		// leave room for the icons and longer titles.
		d.width = (int)(d.width * 1.25);
		tree.setPreferredSize(d);
		setViewportView(tree);
	}

	//show selected RaidGroup's contents in DeviceChannelPanel
	public void valueChanged(TreeSelectionEvent e)
	{
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)tree.getLastSelectedPathComponent();
		if(node == null)
		{
			// With no node selected, -1 is passed, which is the same value the Controller node
			// carries.
			storageManagementUtility.deviceChannelPanel.highlightRaidGroupHandler(-1);
			return;
		}
		NodeInfo nodeInfo = (NodeInfo) node.getUserObject();
		// The Controller node carries raidGroup -1, so selecting it sends the same value as
		// clearing the selection.
		storageManagementUtility.deviceChannelPanel.highlightRaidGroupHandler(nodeInfo.raidGroup);
	}

	/**
	 * This is called from database update listeners and once from the constructor. The method is
	 * synchronized so that two updates cannot edit the tree model and raidGroupList at the same
	 * time.
	 */
	private synchronized void updateRaidGroupNodes()
	{

		RaidGroupDescriptor raidGroupDescriptor;

		//update the name of root node (Controller)
		NodeInfo topNodeInfo = (NodeInfo)rootNode.getUserObject();
		String currentControllerTitle = new StringBuffer().append("Controller ").append(Integer.toString(databaseManager.getNexusController())).toString();
		// Only the NodeInfo text is changed, with no model event fired. The new title shows up on
		// the repaint at the end of this method.
		if(!topNodeInfo.title.equals(currentControllerTitle)) topNodeInfo.title = currentControllerTitle;

		//insert new RaidGroup nodes (in ascending order), remove RaidGroup nodes which are no longer active in tree
		ArrayList newRaidGroupList = databaseManager.raidGroupDatabase.getRaidGroupList(false);	//ArrayList containing new RaidGroupDescriptors

		// update raid group table
		for (int newIndex = 0; newIndex < newRaidGroupList.size(); newIndex++)
		{
			raidGroupDescriptor = (RaidGroupDescriptor)newRaidGroupList.get(newIndex);
			// raidGroupTable is indexed by the Raid Group number. This relies on every number
			// being below the maxRaidGroups that sized the table in buildTree. Entries are
			// overwritten here and never cleared.
			raidGroupTable[raidGroupDescriptor.raidGroup] = raidGroupDescriptor;
		}

		//get RaidGroupDescriptors which should be removed from the tree
		ArrayList removeList = new ArrayList();
		for (int index = 0; index < raidGroupList.size(); index++)
		{
			//get RaidGroupDescriptor from old RaidGroup list (ArrayList)
			raidGroupDescriptor = (RaidGroupDescriptor) raidGroupList.get(index);
			boolean found = false;

			//go through new RaidGroup list (ArrayList) and search for same RaidGroupDescriptor...
			for (int newIndex = 0; newIndex < newRaidGroupList.size(); newIndex++)
			{
				//found the same RaidGroup
				RaidGroupDescriptor newRaidGroupDescriptor = (RaidGroupDescriptor) newRaidGroupList.get(newIndex);
				// A Raid Group counts as unchanged only if both its number and its label match. A
				// relabeled group lands in both removeList and addList, so its node is removed and
				// then inserted again with the new title.
				if (raidGroupDescriptor.raidGroup == newRaidGroupDescriptor.raidGroup && raidGroupDescriptor.label.equals( newRaidGroupDescriptor.label))
				{
					found = true;
					break;
				}
			}
			if(!found) removeList.add(raidGroupDescriptor);
		}

		//get RaidGroupDescriptors which should be added to the tree
		ArrayList addList = new ArrayList();
		for (int newIndex = 0; newIndex < newRaidGroupList.size(); newIndex++)
		{
			//get RaidGroupDescriptor from new RaidGroup list (ArrayList)
			RaidGroupDescriptor newRaidGroupDescriptor = (RaidGroupDescriptor) newRaidGroupList.get(newIndex);
			boolean found = false;

			//go through old RaidGroup list (ArrayList) and search for same RaidGroupDescriptor...
			for (int index = 0; index < raidGroupList.size(); index++)
			{
				//found the same RaidGroup
				raidGroupDescriptor = (RaidGroupDescriptor) raidGroupList.get(index);
				if (raidGroupDescriptor.raidGroup == newRaidGroupDescriptor.raidGroup && raidGroupDescriptor.label.equals( newRaidGroupDescriptor.label))
				{
					found = true;
					break;
				}
			}
			if(!found) addList.add(newRaidGroupDescriptor);
		}

		//remove RaidGroupDescriptors from the tree based on removeList
		for(int count = 0; count < removeList.size(); count++)	//find nodes to be removed
		{
			raidGroupDescriptor = (RaidGroupDescriptor) removeList.get(count);
			DefaultMutableTreeNode leaf = rootNode.getFirstLeaf();
			// A root with no children is its own first leaf. Stopping at rootNode keeps the root
			// itself from ever being matched or removed.
			while(leaf != null && leaf != rootNode)
			{
				NodeInfo nodeInfo = (NodeInfo) leaf.getUserObject();
				if(nodeInfo.raidGroup == raidGroupDescriptor.raidGroup)
				{
					treeModel.removeNodeFromParent(leaf);	//fire model changed event to refresh the tree
					break;
				}
				leaf = leaf.getNextLeaf();
			}
		}
		//add RaidGroupDescriptors to the tree based on addList
		for(int count = 0; count < addList.size(); count++)	//find node to be added
		{
			NodeInfo nodeInfo = new NodeInfo();	//new node info
			raidGroupDescriptor = (RaidGroupDescriptor) addList.get(count);
			nodeInfo.title = new StringBuffer().append(raidGroupDescriptor.label).append(" (RG").append(raidGroupDescriptor.raidGroup).append(")").toString();
			if(raidGroupDescriptor.label.equals("") && raidGroupDescriptor.metadataFormat.equals("Old"))
				nodeInfo.title = new StringBuffer().append("Legacy RG ").append(raidGroupDescriptor.raidGroup).toString();
			nodeInfo.type = nodeInfo.RAID_GROUP_TYPE;
			nodeInfo.raidGroup = raidGroupDescriptor.raidGroup;
			if(raidGroupDescriptor.status.equals("Online"))
				nodeInfo.icon = raidGroupGreenIcon;
			else
			if(raidGroupDescriptor.status.equals("Reduced"))
				nodeInfo.icon = raidGroupYellowIcon;
			DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(nodeInfo);
			//add new RaidGroup node in ascending order
			DefaultMutableTreeNode leaf = rootNode.getFirstLeaf();
			// getFirstLeaf returns rootNode itself when the Controller has no Raid Group children.
			// That case is handled by the else branch.
			if(leaf != rootNode) //not empty
			{
				NodeInfo leafNodeInfo = null;
				int index = 0;	//index of insertion
				while(leaf != null)
				{
					leafNodeInfo = (NodeInfo) leaf.getUserObject();
					// Children are kept in ascending Raid Group order, so the new node goes in
					// before the first child whose number is equal or higher. For example, with
					// children RG0, RG2 and RG5, adding RG3 stops at RG5 with index 2.
					if(leafNodeInfo.raidGroup >= raidGroupDescriptor.raidGroup)
					{
						treeModel.insertNodeInto(newNode, rootNode, index); //fire model changed event to refresh the tree
						tree.scrollPathToVisible(new TreePath(newNode.getPath()));	//refresh current view of the tree
						newNode = null;
						break;
					}
					index++;
					// Once every child has been passed without finding a higher number, the loop
					// stops and the node is appended below.
					if(index >= rootNode.getChildCount()) break;
					leaf = leaf.getNextLeaf();
				}
				if(newNode != null) //the index is now at last child level of the rootNode
				{
					treeModel.insertNodeInto(newNode, rootNode, rootNode.getChildCount());
					tree.scrollPathToVisible(new TreePath(newNode.getPath()));
				}
			}
			else //empty list
			{
				treeModel.insertNodeInto(newNode, rootNode, 0);
				tree.scrollPathToVisible(new TreePath(newNode.getPath()));
			}
		}

		//now find status changes and update leaf nodes color icons by removing the node and inserting new one
		DefaultMutableTreeNode leaf = rootNode.getFirstLeaf();
		// The same rootNode check as in the removal loop applies here, so an empty tree is
		// skipped.
		while(leaf != null && leaf != rootNode)
		{
			boolean changed = false;
			NodeInfo nodeInfo = (NodeInfo) leaf.getUserObject();
			raidGroupDescriptor = databaseManager.raidGroupDatabase.get(nodeInfo.raidGroup);
			//fetched before a possible removal, a removed leaf has no next leaf
			DefaultMutableTreeNode nextLeaf = leaf.getNextLeaf();

			// A status other than "Online" or "Reduced" leaves the icon as it was.
			if(raidGroupDescriptor.status.equals("Online"))
			{
				if(!nodeInfo.icon.equals(raidGroupGreenIcon))
				{
					nodeInfo.icon = raidGroupGreenIcon;
					changed = true;
				}
			}
			else if(raidGroupDescriptor.status.equals("Reduced"))
			{
				if(!nodeInfo.icon.equals(raidGroupYellowIcon))
				{
					nodeInfo.icon = raidGroupYellowIcon;
					changed = true;
				}
			}
			if(changed)
			{
				DefaultMutableTreeNode node = new DefaultMutableTreeNode(nodeInfo);
				TreeNode parent = leaf.getParent();
				int position = treeModel.getIndexOfChild(parent, leaf);
				treeModel.removeNodeFromParent(leaf);	//fire model change to refresh the tree
				// A new node wrapping the same NodeInfo replaces the old one at the same index, so
				// the model fires remove and insert events and the tree repaints the row with the
				// new icon. The row keeps its place in the ascending order.
				treeModel.insertNodeInto(node, rootNode, position);
			}
			leaf = nextLeaf;
		}
		// Storing the new list makes the next update diff against the tree as it now stands.
		raidGroupList = newRaidGroupList;	//update global raidGroupList of tree

		tree.setRowHeight(18);	//update rowHeight of tree (geometric structure)
		tree.setPreferredSize(null);	//drop the size fixed in buildTree, so the next line measures the rows now in the tree
		tree.setPreferredSize(tree.getPreferredSize());
		tree.repaint();
	}

	//build popup menu
	public void buildPopupMenus()
	{
		//menu for controller
		controllerPopupMenu = new JPopupMenu();
		createRaidGroupMenuItem = new JMenuItem("Create RAID Group", KeyEvent.VK_C);
		createLegacyRaidGroupMenuItem = new JMenuItem("Create Legacy RAID Group", KeyEvent.VK_L);
		createRaidGroupMenuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Reset to 0 so that creation goes ahead when no warning is shown. When the
				// warning is shown, MessagePopUpBox overwrites the answer before the check below.
				popUpAnswer = JOptionPane.YES_OPTION;
				if(databaseManager.deviceDatabase.legacyBootSupportable())
				{
					String header = "RAID Group Creation Verification";
					String message = "Creation of RAID Group(s) now may prevent you from creating Bootable RAID Group(s) at a later time.\nOperating System can only be stored on and started from a Bootable RAID Group.\nTo create Bootable RAID Group(s), use the Create Legacy RAID Group option under the Legacy Support.\nAre you sure you want to continue?";
					new MessagePopUpBox(RaidGroupTreePane.this, header, message);
				}
				// YES_OPTION is 0. Answering "No" gives 1 and closing the dialog gives -1, and
				// both cancel the creation.
				if(popUpAnswer == JOptionPane.YES_OPTION)
					new CreateRaidGroupBox(databaseManager, "Create RAID Group");
			}
		});
		createLegacyRaidGroupMenuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				new CreateLegacyRaidGroupBox(databaseManager, "Create Legacy RAID Group");
			}
		});
		controllerPopupMenu.add(createRaidGroupMenuItem);
		if(storageManagementUtility.legacySupportOption)
			controllerPopupMenu.add(createLegacyRaidGroupMenuItem);
			
		//RaidGroup
		raidGroupPopupMenu = new JPopupMenu();
		rebuildRaidGroupMenuItem = new JMenuItem("Rebuild RAID Group", KeyEvent.VK_R);
		deleteRaidGroupMenuItem = new JMenuItem("Delete RAID Group", KeyEvent.VK_D);
		rebuildRaidGroupMenuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				String failedMember = "";
				String title = "Rebuild RAID Group";
				RaidGroupDescriptor rebuildRaidGroupDescriptor =
					(RaidGroupDescriptor)selectedRaidGroupDescriptor.clone();
				rebuildRaidGroupDescriptor.memberArray.clear();
				String reducedRaidGroup = Integer.toString(rebuildRaidGroupDescriptor.raidGroup);

				//check the number of failed raid group members
				for(int member = 0; member < selectedRaidGroupDescriptor.memberArray.size(); member++)
				{
					MemberDescriptor memberDescriptor = (MemberDescriptor)selectedRaidGroupDescriptor.memberArray.get(member);
					if(memberDescriptor.status.equals("Failed"))
					{
						// Only the index of the last failed member is kept. For example, if
						// members 1 and 3 failed, "3" is passed to the rebuild dialog. If none
						// failed, the empty string is passed.
						failedMember = Integer.toString(member);
					}
				}
				// "New" here and "Old" in the legacy handler select the metadata format for the
				// rebuild, which matches the metadataFormat values used for the tree titles.
				new RebuildRaidGroupBox(databaseManager, title, reducedRaidGroup, failedMember, "New");
			}
		});
		deleteRaidGroupMenuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				String header = "Delete RAID Group Verification";
				String message = "Are you sure you want to delete specified RAID Group?";
				new MessagePopUpBox(RaidGroupTreePane.this, header, message);
				if(popUpAnswer == JOptionPane.YES_OPTION)
					new DeleteRaidGroupBox(databaseManager, selectedRaidGroupDescriptor.raidGroup, "New");
			}
		});
		raidGroupPopupMenu.add(rebuildRaidGroupMenuItem);
		raidGroupPopupMenu.add(deleteRaidGroupMenuItem);

		//Legacy RAID group
		legacyRaidGroupPopupMenu = new JPopupMenu();
		rebuildLegacyRaidGroupMenuItem = new JMenuItem("Rebuild Legacy RAID Group", KeyEvent.VK_R);
		deleteLegacyRaidGroupMenuItem = new JMenuItem("Delete Legacy RAID Group", KeyEvent.VK_D);
		convertLegacyRaidGroupMenuItem = new JMenuItem("Convert Legacy RAID Group", KeyEvent.VK_C);
		rebuildLegacyRaidGroupMenuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				String failedMember = "";
				String title = "Rebuild Legacy RAID Group";
				RaidGroupDescriptor rebuildRaidGroupDescriptor =
					(RaidGroupDescriptor)selectedRaidGroupDescriptor.clone();
				rebuildRaidGroupDescriptor.memberArray.clear();
				String reducedRaidGroup = Integer.toString(rebuildRaidGroupDescriptor.raidGroup);

				//check the number of failed raid group members
				for(int member = 0; member < selectedRaidGroupDescriptor.memberArray.size(); member++)
				{
					MemberDescriptor memberDescriptor = (MemberDescriptor)selectedRaidGroupDescriptor.memberArray.get(member);
					if(memberDescriptor.status.equals("Failed"))
					{
						failedMember = Integer.toString(member);
					}
				}
				new RebuildRaidGroupBox(databaseManager, title, reducedRaidGroup, failedMember, "Old");
			}
		});
		deleteLegacyRaidGroupMenuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				String header = "Delete Legacy RAID Group Verification";
				String message = "Are you sure you want to delete specified Legacy RAID Group?";
				new MessagePopUpBox(RaidGroupTreePane.this, header, message);
				if(popUpAnswer == JOptionPane.YES_OPTION)
					new DeleteRaidGroupBox(databaseManager, selectedRaidGroupDescriptor.raidGroup, "Old");
			}
		});
		convertLegacyRaidGroupMenuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				new ConvertLegacyRaidGroupBox(databaseManager, selectedRaidGroupDescriptor.raidGroup);
			}
		});
		legacyRaidGroupPopupMenu.add(rebuildLegacyRaidGroupMenuItem);
		legacyRaidGroupPopupMenu.add(deleteLegacyRaidGroupMenuItem);
		legacyRaidGroupPopupMenu.add(convertLegacyRaidGroupMenuItem);
	}

	private static class MouseTreeListener extends MouseAdapter
	{
		private final RaidGroupTreePane treePane;

		private MouseTreeListener(final RaidGroupTreePane pane)
		{
			super();
			treePane = pane;
		}
		
		public void mousePressed(MouseEvent e)
		{
			int selRow = treePane.tree.getRowForLocation(e.getX(), e.getY());
			// If there's no row for this point OR the right mouse button is not pressed, return
			if (selRow == -1 || (e.getModifiers() & InputEvent.BUTTON3_MASK) == 0) return;
			// Right-clicking should select the node
			treePane.tree.setSelectionRow(selRow);
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)
			treePane.tree.getLastSelectedPathComponent();
			NodeInfo nodeInfo = (NodeInfo)node.getUserObject();
			
			if(nodeInfo.type == nodeInfo.CONTROLLER_TYPE)
			{
				//enable controller popup
				treePane.updateControllerPopupMenu();
				Utility.displayPopupMenu(treePane, treePane.controllerPopupMenu, e);
			}
			else if(nodeInfo.type == nodeInfo.RAID_GROUP_TYPE)
			{
				//get the selected RaidGroupDescriptor
				treePane.selectedRaidGroupDescriptor = treePane.raidGroupTable[nodeInfo.raidGroup];

				// Legacy groups get the three-item menu that includes "Convert". All other groups
				// get the rebuild and delete menu.
				if(treePane.selectedRaidGroupDescriptor.isLegacy())
				{
					//enable Legacy RAID Group popup
					treePane.updateLegacyPopupMenu(treePane.raidGroupTable[nodeInfo.raidGroup]);
					Utility.displayPopupMenu(treePane, treePane.legacyRaidGroupPopupMenu, e);
				}
				else
				{
					//enable RAID group popup
					treePane.updatePopupMenu(treePane.raidGroupTable[nodeInfo.raidGroup]);
					Utility.displayPopupMenu(treePane, treePane.raidGroupPopupMenu, e);
				}
			}
		}
	}

	//update (enable or disable the popup menu), based on the state of the Controller
	private void updateControllerPopupMenu()
	{
		// A value of -1 means there is no free Raid Group number, so neither create item is
		// enabled.
		if(databaseManager.raidGroupDatabase.getNextAvailableRaidGroup() == -1)
		{
			createRaidGroupMenuItem.setEnabled(false);
			createLegacyRaidGroupMenuItem.setEnabled(false);
		}
		else
		{
			createRaidGroupMenuItem.setEnabled(true);
			// The legacy item is disabled first and re-enabled only when legacy boot is
			// supportable. This item is added to the menu only when legacySupportOption is set.
			createLegacyRaidGroupMenuItem.setEnabled(false);
			if(databaseManager.deviceDatabase.legacyBootSupportable())
				createLegacyRaidGroupMenuItem.setEnabled(true);
		}
	}

	//update (enable or disable the popup menu), based on the state of the RaidGroup
	private void updatePopupMenu(RaidGroupDescriptor raidGroupDescriptor)
	{
		// Rebuild is offered only for a "Reduced" group that has a rebuild segment available for
		// its number.
		if(raidGroupDescriptor.status.equals("Reduced") && databaseManager.deviceDatabase.rebuildSegmentExists(raidGroupDescriptor.raidGroup))
			rebuildRaidGroupMenuItem.setEnabled(true);
		else
			rebuildRaidGroupMenuItem.setEnabled(false);

		deleteRaidGroupMenuItem.setEnabled(true);
	}

	//update (enable or disable the popup menu), based on the state of the Legacy RaidGroup
	private void updateLegacyPopupMenu(RaidGroupDescriptor raidGroupDescriptor)
	{
		rebuildLegacyRaidGroupMenuItem.setEnabled(false);
		// A legacy rebuild is offered only for a "Reduced" group when an available LBN 0 segment
		// exists.
		if(raidGroupDescriptor.status.equals("Reduced") && databaseManager.deviceDatabase.availableLbn0SegmentExists())
			rebuildLegacyRaidGroupMenuItem.setEnabled(true);

		deleteLegacyRaidGroupMenuItem.setEnabled(true);
		convertLegacyRaidGroupMenuItem.setEnabled(true);
	}

	private static class TreeCellRenderer extends DefaultTreeCellRenderer
	{
		private final RaidGroupTreePane treePane;

		private TreeCellRenderer(final RaidGroupTreePane pane)
		{
			super();
			treePane = pane;
		}

		public Component getTreeCellRendererComponent(
			JTree tree,
			Object value,
			boolean sel,
			boolean expanded,
			boolean leaf,
			int row,
			boolean hasFocus)
		{

			super.getTreeCellRendererComponent(
				tree,
				value,
				sel,
				expanded,
				leaf,
				row,
				hasFocus);

			DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;

			NodeInfo nodeInfo = (NodeInfo) node.getUserObject();
			// Nodes without an icon keep the default leaf or folder icon chosen by
			// DefaultTreeCellRenderer.
			if (nodeInfo.icon != null) setIcon(nodeInfo.icon);

			return this;
		}
	}
	
	class NodeInfo
	{
		public NodeInfo()
		{
			title = "?";
		}
		/**
		 * JTree shows a node by its user object's toString, so the title is the displayed text.
		 */
		public String toString()
		{
			return title;
		}

		int type;
		/**
		 * This is the Raid Group number for a group node and -1 for the Controller node.
		 */
		int raidGroup;	//indicate which Raid Group the node contains
		String title;	//indicate the Raid Group's name (<RaidGroup Name (RG #)>)
		ImageIcon icon;	//indicate status of Raid Group (Green = Online, Yellow = Reduced)
		final int RAID_GROUP_TYPE = 0;
		final int CONTROLLER_TYPE = 1;		
	}

	//confirmation dialog, the user's answer is stored in popUpAnswer
	private static class MessagePopUpBox extends JDialog
	{
		private final RaidGroupTreePane treePane;

		public MessagePopUpBox(
			final RaidGroupTreePane pane,
			String header,
			String message)
		{
			treePane = pane;
			// The answer is set to NO_OPTION first, so it holds a refusal until showConfirmDialog
			// returns. Because that dialog is modal, the caller's check runs only after the user
			// has answered.
			treePane.popUpAnswer = JOptionPane.NO_OPTION;
			//confirmation dialog box
			treePane.popUpAnswer =
				JOptionPane.showConfirmDialog(this, message, header, JOptionPane.YES_NO_OPTION);
		}
	}
}
