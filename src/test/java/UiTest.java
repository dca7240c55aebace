/*
 * Exercises the main window: the device channel panel's labels and highlighting, the host
 * connection box, the preferred height of the group trees, and the host tree across remote hosts.
 * The program is started once with the channels scenario and shared through program. Tests that
 * talk to a remote host start a ControllerAgent on a free port and stop it in a finally block.
 * Tests that change the scenario or the hosts restore them in a finally block, so later cases
 * again see the channels scenario and the local host. The helpers walk the host tree depth first
 * by node title and read the panel's labels on the event thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The main window's device channel panel, its trees and the host connection box, against the
 * stand-in (stubs/scenarios/channels.txt: two disks on channel 0 holding mirror RG0, a pass-thru
 * disk on channel 1). The cases run in name order: the host tree case, last, moves the local
 * host's controller out of the tree.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UiTest {
  /**
   * The main window returned by start, used to reach its panels, managers and comm link.
   */
  static StorageManagementUtility program;

  @BeforeClass
  public static void startProgram() {
    program = TestSupport.start("channels.txt");
  }

  @Test
  public void devicePanelShowsChannelsAndHighlightsTheGroupPickedInTheTree() {
    DeviceChannelPanel panel = program.deviceChannelPanel;
    // The panel fills in only after the databases are read, so the test waits for the second
    // channel's title.
    TestSupport.waitFor(() -> texts(panel).contains("Channel 1"), "the device panel");
    ArrayList texts = texts(panel);
    assertTrue(texts.contains("Channel 0"));
    assertTrue(find(panel, "ST380011A").getText().startsWith("Device 0 (Target 0)"));
    assertTrue(find(panel, "ST3160023AS").getText().contains("Pass-Thru"));
    // The pass-thru disk's label sits on a panel painted passThruColor, and the member disk's
    // panel is not.
    assertEquals(GlobalConstants.passThruColor, find(panel, "ST3160023AS").getParent().getBackground());
    assertTrue(find(panel, "ST380011A").getParent().getBackground() != GlobalConstants.passThruColor);
    // count counts only texts naming a segment: two member segments, one on each mirror disk, and
    // three available ones.
    assertEquals(2, count(texts, "Member") );
    assertEquals(3, count(texts, "Available"));
    assertTrue(find(panel, "RAID Group 0").getText().contains("(Mirrored)"));

    // picking RG0 in the tree highlights its two segments and nothing else; the controller clears it
    select("A (RG0)");
    // highlighted counts opaque labels painted highlightColor; picking RG0 should light exactly
    // its two segments.
    TestSupport.waitFor(() -> highlighted(panel).size() == 2, "RG0 highlighted");
    for (Object label : highlighted(panel)) {
      assertTrue(((JLabel)label).getText().contains("RAID Group 0"));
    }
    // Picking the controller node instead clears every highlight.
    select("Controller 0 - Sil3124r5");
    TestSupport.waitFor(() -> highlighted(panel).isEmpty(), "highlight cleared");

    // the panel follows the device database: disk 0 fails on the controller
    ControllerStandIn standIn = ControllerStandIn.get();
    synchronized (standIn) {
      // This is controller 0's first disk; bump() makes the next refresh re-read it, so the Failed
      // status reaches the panel.
      ControllerStandIn.Disk disk = (ControllerStandIn.Disk)((ControllerStandIn.Controller)standIn.controllers.get(0)).disks.get(0);
      disk.status = "Failed";
      disk.bump();
    }
    TestSupport.refresh();
    TestSupport.waitFor(() -> find(panel, "ST380011A").getText().endsWith("Failed"), "disk 0 shown Failed");
  }

  @Test
  public void connectionBoxAddsMarksPreferredAndOpensARemoteHost() throws Exception {
    int port = TestSupport.freePort();
    // The agent serves the remote connection the box opens below, and the finally block stops it.
    ControllerAgent agent = ControllerAgent.start(port);
    try {
      HostConnectionManager manager = program.hostConnectionManager;
      // The box is built on a daemon thread through TestSupport.open and then found with window(),
      // so the test thread keeps going even while the box is showing.
      TestSupport.open(() -> new ImmediateConnectionTableBox(program, manager));
      ImmediateConnectionTableBox box = TestSupport.window(ImmediateConnectionTableBox.class);

      // a bad address is refused
      fill(box, "127.0.0.300", "", Integer.toString(port));
      TestSupport.click(TestSupport.button(box, "Add"));
      assertEquals("Invalid IP address: 127.0.0.300", TestSupport.errorText());
      assertEquals(1, manager.getHostConnectionCount());

      fill(box, "127.0.0.1", "", Integer.toString(port));
      TestSupport.click(TestSupport.button(box, "Add"));
      TestSupport.waitFor(() -> manager.getHostConnectionCount() == 2, "the host added");
      HostConnectionDescriptor added = manager.getHostConnection(1);
      assertEquals("Remote", added.type);
      // With the alias field left empty, the address becomes the alias.
      assertEquals("127.0.0.1", added.alias);
      assertEquals(Integer.toString(port), added.serverPort);

      // Preferred moves the mark to the added host and takes it off the local entry.
      TestSupport.click(TestSupport.button(box, "Preferred"));
      assertTrue(manager.getHostConnection(1).preferred);
      assertFalse(manager.getHostConnection(0).preferred);

      TestSupport.click(TestSupport.button(box, "Open"));
      TestSupport.waitFor(() -> !box.isShowing(), "the box closed");
      assertEquals(1, manager.getCurrentConnectionIndex());
      // Opening the remote host makes it current and brings the comm link up.
      assertEquals("Up", program.commManager.commLink.upDownStatus);

      // back to the local host, then remove the remote one
      TestSupport.open(() -> new ImmediateConnectionTableBox(program, manager));
      ImmediateConnectionTableBox again = TestSupport.window(ImmediateConnectionTableBox.class);
      // Row 0 is the local host; opening it returns the connection to index 0 before the remote
      // entry is removed.
      TestSupport.onEdt(() -> TestSupport.find(again, javax.swing.JTable.class).setRowSelectionInterval(0, 0));
      TestSupport.click(TestSupport.button(again, "Open"));
      TestSupport.waitFor(() -> manager.getCurrentConnectionIndex() == 0, "the local host open");
      TestSupport.open(() -> new ImmediateConnectionTableBox(program, manager));
      ImmediateConnectionTableBox third = TestSupport.window(ImmediateConnectionTableBox.class);
      TestSupport.onEdt(() -> TestSupport.find(third, javax.swing.JTable.class).setRowSelectionInterval(1, 1));
      TestSupport.click(TestSupport.button(third, "Remove"));
      assertEquals(1, manager.getHostConnectionCount());
      assertEquals("Local", manager.getHostConnection(0).type);
      // the removed host leaves the tree, the current host's controller and group stay
      TestSupport.waitFor(() -> !TestSupport.treeTitles().contains("127.0.0.1"), "the host gone from the tree");
      assertTrue(TestSupport.treeTitles().contains("A (RG0)"));
      TestSupport.click(TestSupport.button(third, "Close"));
      TestSupport.waitFor(() -> !third.isShowing(), "the box closed");
    } finally {
      agent.stop();
    }
  }

  @Test
  public void groupTreesReachTheRowsOfGroupsAddedAfterTheyWereBuilt() {
    // The pane is built before start switches scenario, so its tree must grow to fit groups added
    // afterwards; the array hands it out of the lambda.
    RaidGroupTreePane[] groupPane = {null};
    TestSupport.onEdt(() -> groupPane[0] = new RaidGroupTreePane(program, TestSupport.databases()));
    try {
      // The raid-offline scenario gives the controller four groups, so each tree should show five
      // rows.
      TestSupport.start("raid-offline.txt");
      // the tree's preferred size is what its scroll pane scrolls over: it must reach the last row
      for (JTree tree : new JTree[] {TestSupport.find(program.hostConnectionTreePane, JTree.class), TestSupport.find(groupPane[0], JTree.class)}) {
        TestSupport.waitFor(() -> tree.getRowCount() == 5, "the controller and its four groups");
        int[] heights = new int[2];
        TestSupport.onEdt(() -> {
          Rectangle last = tree.getRowBounds(tree.getRowCount() - 1);
          // The bottom of the last row against the preferred height; the failure message shows
          // both numbers.
          heights[0] = last.y + last.height;
          heights[1] = tree.getPreferredSize().height;
        });
        assertTrue(heights[1] + " short of " + heights[0], heights[1] >= heights[0]);
      }
    } finally {
      // Restores the channels scenario that the later cases rely on.
      TestSupport.start("channels.txt");
    }
  }

  @Test
  public void hostTreeShowsTheControllersAndGroupsOfEachHostPicked() throws Exception {
    int port = TestSupport.freePort();
    ControllerAgent agent = ControllerAgent.start(port);
    HostConnectionManager manager = program.hostConnectionManager;
    try {
      for (String alias : new String[] {"East", "West"}) {
        // Both remote hosts point at the same agent, so each one, when picked, has one controller
        // with group RG0.
        HostConnectionDescriptor host = new HostConnectionDescriptor();
        host.alias = alias;
        host.type = "Remote";
        host.ipAddress = "127.0.0.1";
        host.serverPort = Integer.toString(port);
        manager.addHostConnection(host, true);
      }
      TestSupport.waitFor(() -> TestSupport.treeTitles().contains("West"), "the hosts in the tree");

      // each host picked shows its own controller and group; the host left shows none (the
      // controller's title may name the chip before the new host's controller has been read)
      for (String[] hosts : new String[][] {{"East", "West"}, {"West", "East"}, {"East", "West"}, {"West", "East"}}) {
        select(hosts[0]);
        // Titles are matched by prefix because the controller's title may change once it is read;
        // only the picked host may have children.
        TestSupport.waitFor(() -> children(hosts[0]).size() == 1 && children(hosts[0]).get(0).startsWith("Controller 0 - ")
            && children("Controller 0 - ").equals(Arrays.asList("A (RG0)"))
            && children(hosts[1]).isEmpty(), hosts[0] + " with its controller and group");
        assertEquals(hosts[0], manager.getCurrentHostConnection().alias);
        // The hidden root lists just East and West.
        assertEquals(Arrays.asList("East", "West"), children(null));
      }

      // removing an entry before the current one keeps the current one
      manager.removeHostConnection(1, true);
      assertEquals("West", manager.getCurrentHostConnection().alias);
    } finally {
      // Reopens entry 0 on the event thread, then removes everything after it until only the local
      // host is left.
      TestSupport.onEdt(() -> manager.openNewHostConnection(manager.getHostConnection(0), 0));
      while (manager.getHostConnectionCount() > 1) {
        manager.removeHostConnection(1, true);
      }
      agent.stop();
    }
  }

  // the titles of the children of the first tree node whose title starts so (the hidden root for null); "no node ..." when there is none
  private static List<String> children(String title) {
    // depthFirstEnumeration visits children before their parent and the root last, so the first
    // node whose title matches is the one used.
    List<String> titles = new ArrayList<String>();
    TestSupport.onEdt(() -> {
      JTree tree = TestSupport.find(program.hostConnectionTreePane, JTree.class);
      Enumeration nodes = ((DefaultMutableTreeNode)tree.getModel().getRoot()).depthFirstEnumeration();
      while (nodes.hasMoreElements()) {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)nodes.nextElement();
        if (title == null ? node.isRoot() : node.toString().startsWith(title)) {
          for (int index = 0; index < node.getChildCount(); index++) {
            titles.add(node.getChildAt(index).toString());
          }
          return;
        }
      }
      // A marker entry instead of an empty list, so a missing node fails the comparison with a
      // readable value.
      titles.add("no node " + title);
    });
    return titles;
  }

  @Test
  public void lettersPastedIntoANumberFieldAreLeftOut() {
    TestSupport.open(() -> new ImmediateConnectionTableBox(program, program.hostConnectionManager));
    ImmediateConnectionTableBox box = TestSupport.window(ImmediateConnectionTableBox.class);
    TestSupport.onEdt(() -> {
      // Field index 4 is the port, going by the order fill uses.
      javax.swing.JTextField port = Pages.all(box.getContentPane(), javax.swing.JTextField.class).get(4);
      port.setText("");
      // replaceSelection goes through the field's document, where the letters are dropped:
      // "42a4x2" becomes "4242".
      port.replaceSelection("42a4x2");
      assertEquals("4242", port.getText());
    });
    TestSupport.click(TestSupport.button(box, "Close"));
  }

  // the address fields of the box in order: four octets (the first text split on dots), port, alias
  private static void fill(ImmediateConnectionTableBox box, String address, String alias, String port) {
    TestSupport.onEdt(() -> {
      ArrayList<javax.swing.JTextField> fields = Pages.all(box.getContentPane(), javax.swing.JTextField.class);
      // The limit of -1 keeps trailing empty parts; missing octets are filled with empty text.
      String[] octets = address.split("\\.", -1);
      for (int index = 0; index < 4; index++) {
        fields.get(index).setText(index < octets.length ? octets[index] : "");
      }
      fields.get(4).setText(port);
      fields.get(5).setText(alias);
    });
  }

  private static void select(String title) {
    TestSupport.onEdt(() -> {
      JTree tree = TestSupport.find(program.hostConnectionTreePane, JTree.class);
      Enumeration nodes = ((DefaultMutableTreeNode)tree.getModel().getRoot()).depthFirstEnumeration();
      while (nodes.hasMoreElements()) {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)nodes.nextElement();
        // Titles must match exactly here, unlike the prefix match in children.
        if (node.toString().equals(title)) {
          tree.setSelectionPath(new TreePath(node.getPath()));
          return;
        }
      }
      // The error is thrown on the event thread, and onEdt passes it on wrapped in a
      // RuntimeException.
      throw new AssertionError("no tree node " + title);
    });
  }

  private static ArrayList highlighted(DeviceChannelPanel panel) {
    ArrayList labels = new ArrayList();
    TestSupport.onEdt(() -> {
      for (JLabel label : Pages.all(panel, JLabel.class)) {
        // Opacity is checked as well, since the background of a non-opaque label is not painted.
        if (label.isOpaque() && DeviceChannelPanel.highlightColor.equals(label.getBackground())) {
          labels.add(label);
        }
      }
    });
    return labels;
  }

  // label texts and channel titles
  private static ArrayList texts(DeviceChannelPanel panel) {
    ArrayList texts = new ArrayList();
    TestSupport.onEdt(() -> {
      for (JLabel label : Pages.all(panel, JLabel.class)) {
        texts.add(label.getText());
      }
      // Titled borders are read only from the panel's direct children, which hold the channel
      // titles.
      for (Component component : panel.getComponents()) {
        if (component instanceof javax.swing.JComponent
            && ((javax.swing.JComponent)component).getBorder() instanceof javax.swing.border.TitledBorder) {
          texts.add(((javax.swing.border.TitledBorder)((javax.swing.JComponent)component).getBorder()).getTitle());
        }
      }
    });
    return texts;
  }

  private static int count(ArrayList texts, String part) {
    int count = 0;
    for (Object text : texts) {
      // Only texts naming a segment count, so a device label that also contains the word is left
      // out.
      if (((String)text).contains("Segment") && ((String)text).contains(part)) {
        count++;
      }
    }
    return count;
  }

  private static JLabel find(DeviceChannelPanel panel, String part) {
    ArrayList<JLabel> all = new ArrayList<JLabel>();
    // Labels are collected on the event thread and matched afterwards; the first one containing
    // the part wins, and none found throws.
    TestSupport.onEdt(() -> all.addAll(Pages.all(panel, JLabel.class)));
    for (JLabel label : all) {
      if (label.getText().contains(part)) {
        return label;
      }
    }
    throw new AssertionError("no label with " + part);
  }
}
