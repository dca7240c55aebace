/*
 * Drives the Legacy Support menu: creating, rebuilding, deleting, converting and bringing online
 * legacy RAID groups, and creating, deleting and converting legacy spares. Each test starts a
 * named scenario with TestSupport.start, acts through a box and checks the result through
 * TestSupport.group and TestSupport.segment. legacySupport sets main's option, then rebuilds the
 * menu bar and the tree's pop-up so the menu appears or goes; startProgram turns it on once.
 * selectRows chooses rows in a box's first KTable and sends a mouse release, and items copies a
 * combo's entries on the event thread. Some tests change ControllerStandIn's disks under its lock
 * and bump them, refreshing until the program reads the change.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Legacy Support menu against the stand-in: legacy ("Old") groups and spares as the BIOS makes
 * them (stubs/scenarios/legacy-*.txt), each job through the box its menu item opens.
 */
public class LegacyTest {
  static StorageManagementUtility main;

  @BeforeClass
  public static void startProgram() {
    main = TestSupport.start("default.txt");
    legacySupport(true);
  }

  /**
   * The option, the menu bar and the tree's create pop-up are updated in one task, so the menu and
   * pop-up never disagree with the option.
   */
  static void legacySupport(boolean on) {
    TestSupport.onEdt(() -> {
      main.legacySupportOption = on;
      main.menubar.updateMenuBar();
      main.hostConnectionTreePane.updateCreatePopupMenu();
    });
  }

  /**
   * The items are read on the event thread, and the list is returned after onEdt finishes with it.
   */
  static List<String> items(JComboBox comboBox) {
    List<String> items = new ArrayList<String>();
    TestSupport.onEdt(() -> {
      for (int index = 0; index < comboBox.getItemCount(); index++) {
        items.add((String)comboBox.getItemAt(index));
      }
    });
    return items;
  }

  // selects the rows of a box's table as a user would, mouse release included
  static void selectRows(java.awt.Container box, int first, int last) {
    KTable table = TestSupport.find(box, KTable.class);
    TestSupport.onEdt(() -> {
      table.setRowSelectionInterval(first, last);
      table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_RELEASED, 0, 0, 1, 1, 1, false));
    });
    TestSupport.onEdt(() -> {});
  }

  @Test
  public void createLegacyRaidGroup() {
    TestSupport.start("default.txt");
    TestSupport.clickMenu("Legacy Support", main.menubar.createLegacyRaidGroupMenuItem);
    CreateLegacyRaidGroupBox box = TestSupport.window(CreateLegacyRaidGroupBox.class);
    // All four group numbers are free in the default scenario.
    assertEquals(Arrays.asList("0", "1", "2", "3"), items(box.raidGroupComboBox));
    TestSupport.onEdt(() -> box.configurationComboBox.setSelectedItem("Mirrored"));
    selectRows(box, 0, 2);
    // With Mirrored chosen, three disks leave Create disabled; two disks enable it.
    assertFalse(box.createButton.isEnabled());
    selectRows(box, 0, 1);
    TestSupport.click(box.createButton);
    TestSupport.waitFor(() -> !box.isShowing(), "box closed");
    TestSupport.waitFor(() -> TestSupport.group(0).status.equals("Online"), "group 0 made");
    // A group made through this menu is a legacy group, with "Old" metadata.
    assertEquals("Old", TestSupport.group(0).metadataFormat);
    assertEquals("Mirrored", TestSupport.group(0).configuration);
    assertEquals(2, TestSupport.group(0).memberArray.size());
    // disks 0 and 1 (156301488 and 234441648 blocks): members of the smaller one's whole chunks, from block 0
    assertEquals("Member", TestSupport.segment(0, 0).status);
    assertEquals("0", TestSupport.segment(1, 0).startingPlbn);
    // The member is 156301440 blocks, 48 short of the smaller disk's 156301488.
    assertEquals("156301440", TestSupport.segment(1, 0).capacityInBlocks);
    TestSupport.waitFor(() -> TestSupport.treeTitles().contains("Legacy RG 0"), "tree node");
  }

  @Test
  public void rebuildLegacyRaidGroup() {
    TestSupport.start("legacy-reduced.txt");
    TestSupport.clickMenu("Legacy Support", main.menubar.rebuildLegacyRaidGroupMenuItem);
    // the rebuild box, offering the Reduced legacy groups
    RebuildRaidGroupBox box = TestSupport.window(RebuildRaidGroupBox.class);
    // Only group 0 is Reduced in this scenario, so it is the only number offered.
    assertEquals(Arrays.asList("0"), items(TestSupport.find(box, JComboBox.class)));
    selectRows(box, 0, 0);
    TestSupport.click(TestSupport.button(box, "Rebuild"));
    // Either state counts, since the rebuild may finish before the poll sees it.
    TestSupport.waitFor(() -> ((MemberDescriptor)TestSupport.group(0).memberArray.get(1)).status.equals("Rebuilding")
        || TestSupport.group(0).status.equals("Online"), "member 1 rebuilt");
    // Disk 2's first segment has become group 0's new member.
    assertEquals("Member", TestSupport.segment(2, 0).status);
    assertEquals("0", TestSupport.segment(2, 0).raidGroup);
    TestSupport.waitFor(() -> !box.isShowing(), "box closed");
  }

  @Test
  public void deleteLegacyRaidGroup() {
    TestSupport.start("legacy-groups.txt");
    TestSupport.clickMenu("Legacy Support", main.menubar.deleteLegacyRaidGroupMenuItem);
    // the delete box's table of the legacy groups 0 and 2
    DeleteRaidGroupBox box = TestSupport.window(DeleteRaidGroupBox.class);
    KTable groups = TestSupport.find(box, KTable.class);
    assertEquals(2, groups.getRowCount());
    // Table values keep their leading space; row 1 is group 2.
    assertEquals(" 2", groups.getValueAt(1, 0));
    TestSupport.onEdt(() -> groups.setRowSelectionInterval(1, 1));
    TestSupport.click(TestSupport.button(box, "Delete"));
    TestSupport.answer("Yes");
    TestSupport.waitFor(() -> TestSupport.group(2).status.equals("Unused"), "group 2 deleted");
    // The refresh rereads the devices, so disk 2's segment shows Available, while group 0 is
    // untouched.
    TestSupport.refresh();
    assertEquals("Available", TestSupport.segment(2, 0).status);
    assertEquals("Online", TestSupport.group(0).status);
  }

  @Test
  public void convertLegacyRaidGroup() {
    TestSupport.start("legacy-groups.txt");
    TestSupport.clickMenu("Legacy Support", main.menubar.convertLegacyRaidGroupMenuItem);
    // the Legacy Support menu's form to pick the group
    SelectLegacyRaidGroupBox pick = TestSupport.window(SelectLegacyRaidGroupBox.class);
    assertEquals(Arrays.asList("0", "2"), items(pick.legacyRaidGroupComboBox));
    TestSupport.onEdt(() -> pick.legacyRaidGroupComboBox.setSelectedItem("0"));
    TestSupport.click(pick.okButton);
    TestSupport.answer("Yes");
    TestSupport.waitFor(() -> TestSupport.group(0).metadataFormat.equals("New"), "group 0 converted");
    // Only the chosen group is converted; group 2 keeps the Old format.
    assertEquals("Old", TestSupport.group(2).metadataFormat);
  }

  @Test
  public void bringLegacyRaidGroupOnline() {
    TestSupport.start("legacy-reduced.txt");
    TestSupport.clickMenu("Legacy Support", main.menubar.bringLegacyRaidGroupOnlineMenuItem);
    BringRaidGroupOnlineBox box = TestSupport.window(BringRaidGroupOnlineBox.class);
    selectRows(box, 0, 0);
    TestSupport.click(TestSupport.button(box, "Bring Online"));
    // Brought online, group 1 is Reduced rather than Online because one of its members has failed.
    TestSupport.waitFor(() -> TestSupport.group(1).status.equals("Reduced"), "group 1 online, Reduced by its failed member");
  }

  @Test
  public void createLegacySpare() {
    TestSupport.start("legacy-groups.txt");
    TestSupport.clickMenu("Legacy Support", main.menubar.createLegacySpareMenuItem);
    CreateLegacySpareBox box = TestSupport.window(CreateLegacySpareBox.class);
    JComboBox groups = TestSupport.find(box, JComboBox.class);
    // legacy group 2 is offered like any other
    assertEquals(Arrays.asList("0", "2"), items(groups));
    selectRows(box, 0, 0);
    AbstractButton create = TestSupport.button(box, "Create");
    TestSupport.waitFor(create::isEnabled, "Create enabled");
    TestSupport.click(create);
    TestSupport.waitFor(() -> TestSupport.segment(4, 0).status.equals("Legacy Spare"), "spare made on device 4");
    // sized to group 0's members; the spare's group leaves the list
    assertEquals("78150656", TestSupport.segment(4, 0).capacityInBlocks);
    assertEquals("Available", TestSupport.segment(4, 1).status);
    // Each group takes one legacy spare here, so group 0 drops out of the combo once it has one.
    TestSupport.waitFor(() -> items(groups).equals(Arrays.asList("2")), "group 0 left the list");
    TestSupport.click(TestSupport.button(box, "Close"));
  }

  @Test
  public void createLegacySpareOffersEachGroupTheSegmentsOffItsDisks() {
    TestSupport.start("legacy-groups.txt");
    // disk 0 starts with a free area; its member of group 0 lies after it
    ControllerStandIn standIn = ControllerStandIn.get();
    synchronized (standIn) {
      ControllerStandIn.Disk disk = standIn.controller(0).disk(0);
      // Disk 0's first segment is made free and the member moved to start at block 78150656; bump
      // makes the program see the disk as changed.
      disk.segment(0).status = "Available";
      disk.segment(0).raidGroup = "N/A";
      disk.segment(78150656).status = "Member";
      disk.segment(78150656).raidGroup = "0";
      disk.bump();
    }
    // Each poll refreshes before reading, until disk 0's first segment shows Available.
    TestSupport.waitFor(() -> {
      TestSupport.refresh();
      return TestSupport.segment(0, 0).status.equals("Available");
    }, "disk 0 read again");
    TestSupport.clickMenu("Legacy Support", main.menubar.createLegacySpareMenuItem);
    CreateLegacySpareBox box = TestSupport.window(CreateLegacySpareBox.class);
    JComboBox groups = TestSupport.find(box, JComboBox.class);
    KTable segments = TestSupport.find(box, KTable.class);
    assertTrue(groups.isEnabled());
    // group 0, picked first, is offered disk 4 alone; group 2 disk 0 as well
    assertEquals("0", groups.getSelectedItem());
    // Disk 0 holds a member of group 0, so its free area is withheld from group 0 but offered to
    // group 2.
    assertEquals(1, segments.getRowCount());
    TestSupport.onEdt(() -> groups.setSelectedItem("2"));
    assertEquals(2, segments.getRowCount());
    TestSupport.click(TestSupport.button(box, "Close"));
  }

  @Test
  public void closingThePassThruWarningMakesNoLegacySpare() {
    TestSupport.start("legacy-groups.txt");
    ControllerStandIn standIn = ControllerStandIn.get();
    synchronized (standIn) {
      // Disk 4 is made pass-thru, and the poll below waits until the program has read that.
      standIn.controller(0).disk(4).passThru = true;
      standIn.controller(0).disk(4).bump();
    }
    TestSupport.waitFor(() -> {
      TestSupport.refresh();
      return TestSupport.databases().deviceDatabase.getDevice(4).passThru;
    }, "disk 4 pass-thru");
    TestSupport.clickMenu("Legacy Support", main.menubar.createLegacySpareMenuItem);
    CreateLegacySpareBox box = TestSupport.window(CreateLegacySpareBox.class);
    selectRows(box, 0, 0);
    AbstractButton create = TestSupport.button(box, "Create");
    TestSupport.waitFor(create::isEnabled, "Create enabled");
    TestSupport.click(create);
    // The warning is closed rather than answered, which must count as No.
    Pages.closeDialog("Pass-Thru Disks Warning");
    TestSupport.refresh();
    assertEquals("Available", TestSupport.segment(4, 0).status);
    // The box stays open so the user can choose again.
    assertTrue(box.isShowing());
    TestSupport.click(TestSupport.button(box, "Close"));
  }

  @Test
  public void deleteLegacySpare() {
    TestSupport.start("legacy-groups.txt");
    TestSupport.clickMenu("Legacy Support", main.menubar.deleteLegacySpareMenuItem);
    SpareBox box = TestSupport.window(SpareBox.class);
    selectRows(box, 0, 0);
    TestSupport.click(box.actionButton);
    // Deleting the spare leaves device 5 with one segment, free.
    TestSupport.waitFor(() -> TestSupport.databases().deviceDatabase.getDevice(5).segmentArray.size() == 1, "spare deleted");
    assertEquals("Available", TestSupport.segment(5, 0).status);
    // No legacy spare remains anywhere on the devices.
    assertFalse(TestSupport.databases().deviceDatabase.legacySpareExists());
    TestSupport.click(TestSupport.button(box, "Close"));
  }

  @Test
  public void convertLegacySpare() {
    TestSupport.start("legacy-groups.txt");
    TestSupport.clickMenu("Legacy Support", main.menubar.convertLegacySpareMenuItem);
    SpareBox box = TestSupport.window(SpareBox.class);
    selectRows(box, 0, 0);
    TestSupport.click(box.actionButton);
    TestSupport.waitFor(() -> TestSupport.segment(5, 0).status.equals("Global Spare"), "spare converted");
    // The converted spare becomes a Global Spare, counted as a new-format spare.
    assertTrue(TestSupport.databases().deviceDatabase.newSpareExists());
    TestSupport.click(TestSupport.button(box, "Close"));
  }

  @Test
  public void noLegacyGroupPastTheLegacyLimit() {
    // two physical paths: two legacy groups at most, one there already
    TestSupport.start("legacy-max.txt");
    // The legacy limit is 2, and the scenario already holds one legacy group, so only number 1 is
    // offered.
    assertEquals(2, TestSupport.databases().raidGroupDatabase.getMaxLegacyRaidGroups());
    TestSupport.clickMenu("Legacy Support", main.menubar.createLegacyRaidGroupMenuItem);
    CreateLegacyRaidGroupBox box = TestSupport.window(CreateLegacyRaidGroupBox.class);
    assertEquals(Arrays.asList("1"), items(box.raidGroupComboBox));
    selectRows(box, 0, 1);
    TestSupport.click(box.createButton);
    TestSupport.waitFor(() -> TestSupport.group(1).status.equals("Online"), "group 1 made");
    // At the limit, the menu item is disabled.
    TestSupport.waitFor(() -> !main.menubar.createLegacyRaidGroupMenuItem.isEnabled(), "Create Legacy RAID Group disabled");

    // the box opened anyway (as from the tree) offers no number
    SwingUtilities.invokeLater(() -> new CreateLegacyRaidGroupBox(TestSupport.databases(), "Create Legacy RAID Group"));
    CreateLegacyRaidGroupBox full = TestSupport.window(CreateLegacyRaidGroupBox.class);
    assertEquals(0, full.raidGroupComboBox.getItemCount());
    selectRows(full, 0, 1);
    // With no group number to choose, two selected disks still leave Create disabled.
    assertFalse(full.createButton.isEnabled());
    TestSupport.click(TestSupport.button(full, "Close"));
  }

  @Test
  public void aRefusedCreateShowsItsReason() {
    TestSupport.start("legacy-groups.txt");
    TestSupport.clickMenu("Legacy Support", main.menubar.createLegacySpareMenuItem);
    CreateLegacySpareBox box = TestSupport.window(CreateLegacySpareBox.class);
    selectRows(box, 0, 0);
    AbstractButton create = TestSupport.button(box, "Create");
    TestSupport.waitFor(create::isEnabled, "Create enabled");
    // meanwhile the chosen disk is taken outside the program
    ControllerStandIn standIn = ControllerStandIn.get();
    synchronized (standIn) {
      // The disk is changed after Create became enabled, so the box still offers it and only the
      // controller's reply refuses the spare.
      standIn.controller(0).disk(4).segment(0).status = "Orphan";
    }
    TestSupport.click(create);
    // The controller's reason is shown after the fixed prefix, and the box stays open.
    assertEquals("The Requested Operation Failed: A Legacy Spare must start at the first block of an Available disk",
        TestSupport.errorText());
    assertTrue(box.isShowing());
    TestSupport.click(TestSupport.button(box, "Close"));
  }

  @Test
  public void legacyMenuOnlyWithTheOption() {
    assertTrue(TestSupport.hasMenu("Legacy Support"));
    legacySupport(false);
    assertFalse(TestSupport.hasMenu("Legacy Support"));
    // The option is turned back on, as startProgram left it, for any test that runs after this
    // one.
    legacySupport(true);
    assertTrue(TestSupport.hasMenu("Legacy Support"));
  }
}
