/*
 * Checks that the databases read the data-queries.txt scenario in full and keep it current, then
 * tests each DeviceDatabase query and menu item that depends on free, spare or orphaned space.
 * Each change is made to ControllerStandIn under its lock and followed by TestSupport.refresh, so
 * the assertions read what the program re-read, not the changed objects. The queries are called
 * directly, while enabled looks menu items up on the event thread to check that the menus follow
 * the same answers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.junit.Before;
import org.junit.Test;

/**
 * The data rules of the start: the databases' walks, their re-reads on changed update counts, and
 * the DeviceDatabase queries the menus ask, each on a state that makes it false (the scenario) and
 * one that makes it true (disk 2 changed in the stand-in as the device would change it).
 */
public class DataTest {
  /**
   * Both are set in start, so each test reads the databases of the program started for it.
   */
  DatabaseManager databases;
  DeviceDatabase devices;

  @Before
  public void start() {
    TestSupport.start("data-queries.txt");
    databases = TestSupport.databases();
    devices = databases.deviceDatabase;
  }

  /**
   * Every test that changes the controller goes through this, so only controller 0 is ever
   * changed.
   */
  static ControllerStandIn.Controller controller() {
    return ControllerStandIn.get().controller(0);
  }

  // sets disk 2's status and its one segment's status and size, then lets the program re-read it
  static void disk2(String status, String segmentStatus, long capacity) {
    // Holding the lock across all the changes keeps a read from seeing the new disk status without
    // the matching segment.
    synchronized (ControllerStandIn.get()) {
      ControllerStandIn.Disk disk = controller().disk(2);
      // Only the first segment is changed, so an extra segment added by a test (the orphan in
      // aDiskPartlyInUseIsNotBootable) stays as it is.
      ControllerStandIn.Segment segment = (ControllerStandIn.Segment)disk.segments.get(0);
      disk.status = status;
      segment.status = segmentStatus;
      segment.capacity = capacity;
      disk.bump();
    }
    // The refresh runs after the lock is released, and the caller's assertions then read the
    // re-read disk.
    TestSupport.refresh();
  }

  /**
   * Returns the enabled flag of the item named itemText in the menu named menuText, failing the
   * test when no such item exists. The array carries both answers out of the event-thread lambda:
   * index 0 is the flag, index 1 whether the item was found.
   */
  static boolean enabled(String menuText, String itemText) {
    final boolean[] enabled = {false, false};
    TestSupport.onEdt(() -> {
      javax.swing.JMenuBar bar = StorageManagementUtility.storageManagementUtility.getJMenuBar();
      for (int index = 0; index < bar.getMenuCount(); index++) {
        JMenu menu = bar.getMenu(index);
        // The menu-text check sits in the loop condition, so the inner loop scans items only in
        // the matching menu.
        for (int item = 0; menu.getText().equals(menuText) && item < menu.getItemCount(); item++) {
          JMenuItem menuItem = menu.getItem(item);
          // JMenu.getItem returns null for separators, hence the null check.
          if (menuItem != null && menuItem.getText().equals(itemText)) {
            enabled[0] = menuItem.isEnabled();
            // A later item with the same text overwrites the flag, so the last match wins.
            enabled[1] = true;
          }
        }
      }
    });
    assertTrue("menu item " + itemText, enabled[1]);
    return enabled[0];
  }

  @Test
  public void walksReadEveryRecordWithItsChildren() {
    assertEquals("Sil3124r5", databases.getSelectedController().chipType);
    assertEquals(8, databases.maximumRaidGroups);
    assertEquals(4, databases.controllerDatabase.getMaxPhysicalPathCount());

    ArrayList list = devices.getDeviceList();
    assertEquals(3, list.size());
    // Index 1 holds device 1, so here the list position matches the device number.
    DeviceDescriptor disk1 = (DeviceDescriptor)list.get(1);
    assertEquals(1, disk1.device);
    assertEquals("DATA0001", disk1.serialNumber);
    assertEquals(156301488L, disk1.capacityInBlocks);
    assertFalse(disk1.passThru);
    assertEquals(2, disk1.segmentArray.size());
    // The second segment starts right after the first: its starting block 78150744 equals its
    // size, and 2 × 78150744 = 156301488, the disk's capacity, so the two segments fill the disk.
    SegmentDescriptor segment = (SegmentDescriptor)disk1.segmentArray.get(1);
    assertEquals("1", segment.device);
    assertEquals("78150744", segment.startingPlbn);
    assertEquals("Member", segment.status);
    assertEquals("1", segment.raidGroup);
    assertEquals("78150744", segment.capacityInBlocks);
    // capacity is the byte text that Utility.blocksToBytes makes from the block count, so the test
    // compares it with that method's output rather than with a fixed string.
    assertEquals(Utility.blocksToBytes(78150744L), segment.capacity);

    RaidGroupDescriptor group = databases.raidGroupDatabase.get(1);
    assertEquals("Reduced", group.status);
    assertEquals("Mirrored", group.configuration);
    assertEquals(128, group.chunkSizeInt);
    assertEquals("2", group.memberCount);
    MemberDescriptor member = (MemberDescriptor)group.memberArray.get(1);
    assertEquals("Failed", member.status);
    assertEquals("1", member.raidGroup);
    // getDevice needs the databases to map a member to its disk; here it maps to disk 1.
    assertEquals(1, member.getDevice(databases));
    assertTrue(databases.raidGroupDatabase.get(0).isLegacy());
    assertEquals("Unused", databases.raidGroupDatabase.get(2).status);
    // The tree titles are checked as well, so a parse change shows in both the records and the
    // tree.
    assertTrue(TestSupport.treeTitles().contains("Controller 0 - Sil3124r5"));
    assertTrue(TestSupport.treeTitles().contains("Legacy RG 0"));
  }

  @Test
  public void changedRecordsAreReReadAndUnchangedOnesKept() {
    // The saved descriptors are compared by identity: the unchanged disk 0 must keep its object,
    // while the bumped disk 1 must be replaced.
    DeviceDescriptor before0 = devices.getDevice(0);
    DeviceDescriptor before1 = devices.getDevice(1);
    synchronized (ControllerStandIn.get()) {
      controller().disk(1).model = "Replaced";
      controller().disk(1).bump();
    }
    TestSupport.refresh();
    assertSame(before0, devices.getDevice(0));
    assertNotSame(before1, devices.getDevice(1));
    assertEquals("Replaced", devices.getDevice(1).model);

    synchronized (ControllerStandIn.get()) {
      controller().maxSpares = 2;
      controller().bump();
    }
    TestSupport.refresh();
    // Unlike the device checks, this one waits, so the controller's re-read may land after refresh
    // returns.
    TestSupport.waitFor(() -> databases.maximumSpares == 2, "the controller re-read");
  }

  @Test
  public void removedRecordsAreDroppedOrReadAsUnused() {
    synchronized (ControllerStandIn.get()) {
      controller().remove(controller().disk(2));
      controller().remove(controller().group(1));
    }
    TestSupport.refresh();
    // The removed disk is dropped outright, leaving two of the three devices.
    assertNull(devices.getDevice(2));
    assertEquals(2, devices.getDeviceList().size());
    // the group not listed any more is fetched again and comes back Unused
    assertEquals("Unused", databases.raidGroupDatabase.get(1).status);
    // The removed group's title must be gone from the tree as well.
    assertFalse(TestSupport.treeTitles().contains("B (RG1)"));
  }

  @Test
  public void newRecordsAreFetched() {
    synchronized (ControllerStandIn.get()) {
      // Device 3 is new to the program, so the refresh must fetch it rather than re-read a held
      // record.
      ControllerStandIn.Disk disk = new ControllerStandIn.Disk();
      disk.device = 3;
      disk.pathId = 3;
      disk.capacity = 1000;
      disk.serialNumber = "DATA0003";
      controller().add(disk);
    }
    TestSupport.refresh();
    assertEquals("DATA0003", devices.getDevice(3).serialNumber);
  }

  @Test
  public void everyMenuQueryIsFalseWithNoUsableFreeDisk() {
    // As loaded, the scenario gives every query its false answer.
    assertFalse(devices.availableSegmentExists());
    assertFalse(devices.availableLbn0SegmentExists());
    assertFalse(devices.qualifiedSegmentExists());
    assertFalse(devices.qualifiedLegacySpareSegmentExists());
    assertFalse(devices.legacyBootSupportable());
    assertEquals(0, devices.getBootableSegmentCount());
    assertEquals(0, devices.getNumberOfAllSpares());
    assertFalse(devices.newSpareExists());
    assertFalse(devices.legacySpareExists());
    assertFalse(devices.orphanedSegmentExists());
    assertFalse(devices.rebuildSegmentExists(1));
    assertFalse(devices.containsRaidGroupsAndSpares(devices.getDevice(2)));
    // Disk 0 holds groups or spares even in the unchanged scenario; disk 2 does not.
    assertTrue(devices.containsRaidGroupsAndSpares(devices.getDevice(0)));
    // The menu items follow the queries: both are disabled.
    assertFalse(enabled("Device", "Create Spare"));
    assertFalse(enabled("RAID Group", "Rebuild RAID Group"));
  }

  @Test
  public void aFreeHealthyDiskMakesTheFreeSpaceQueriesTrue() {
    // A Healthy disk 2 with one Available segment of the full 156301488 blocks turns every
    // free-space query true.
    disk2("Healthy", "Available", 156301488L);
    assertTrue(devices.availableSegmentExists());
    assertTrue(devices.availableLbn0SegmentExists());
    assertTrue(devices.qualifiedSegmentExists());
    assertTrue(devices.qualifiedLegacySpareSegmentExists());
    assertTrue(devices.legacyBootSupportable());
    assertEquals(1, devices.getBootableSegmentCount());
    assertTrue(devices.rebuildSegmentExists(1));
    // The same segment qualifies for a New Contiguous group but not for a Mirrored one, so
    // qualification depends on the configuration asked for.
    assertEquals(1, devices.getQualifiedSegments("New", "Contiguous").size());
    assertEquals(0, devices.getQualifiedSegments("New", "Mirrored").size());
    assertEquals(1, devices.getSegmentList(new String[] {"Available"}).size());
    assertTrue(enabled("Device", "Create Spare"));
    assertTrue(enabled("Device", "Make Pass-Thru"));
  }

  @Test
  public void aSmallFreeSegmentIsAvailableButQualifiesForNothing() {
    // A 1000-block segment still counts as available, yet it qualifies for no group, spare or
    // rebuild.
    disk2("Healthy", "Available", 1000L);
    assertTrue(devices.availableSegmentExists());
    assertFalse(devices.qualifiedSegmentExists());
    assertFalse(devices.qualifiedLegacySpareSegmentExists());
    assertFalse(devices.rebuildSegmentExists(1));
    assertEquals(0, devices.getQualifiedSegments("New", "Spare").size());
  }

  @Test
  public void aDiskPartlyInUseIsNotBootable() {
    synchronized (ControllerStandIn.get()) {
      // The Orphan is added at block 78150744 before disk2 sizes the first segment to 78150744
      // blocks, so half the disk is free from LBN 0 and half is orphaned.
      ControllerStandIn.Segment orphan = new ControllerStandIn.Segment();
      orphan.startingPlbn = 78150744L;
      orphan.capacity = 78150744L;
      orphan.status = "Orphan";
      controller().disk(2).segments.add(orphan);
    }
    disk2("Healthy", "Available", 78150744L);
    assertTrue(devices.availableLbn0SegmentExists());
    // Free space from LBN 0 is enough for an Old Contiguous group, but the occupied second half
    // makes the bootable count 0.
    assertEquals(1, devices.getQualifiedSegments("Old", "Contiguous").size());
    assertEquals(0, devices.getBootableSegmentCount());
    assertFalse(devices.legacyBootSupportable());
  }

  @Test
  public void sparesAndOrphansAreFound() {
    // Each disk2 call re-reads disk 2 with a new segment status: a Global Spare counts as a new
    // spare, a Legacy Spare only as a legacy one, and an Orphan as neither, which drops the spare
    // count to 0.
    disk2("Healthy", "Global Spare", 156301488L);
    assertTrue(devices.newSpareExists());
    assertFalse(devices.legacySpareExists());
    assertEquals(1, devices.getNumberOfAllSpares());
    // A spare alone makes disk 2 count as holding groups and spares, unlike in the unchanged
    // scenario.
    assertTrue(devices.containsRaidGroupsAndSpares(devices.getDevice(2)));
    assertTrue(enabled("Device", "Delete Spare"));

    disk2("Healthy", "Legacy Spare", 156301488L);
    assertTrue(devices.legacySpareExists());
    assertFalse(devices.newSpareExists());
    assertEquals(1, devices.getLegacySegmentList(new String[] {"Legacy Spare"}).size());

    disk2("Healthy", "Orphan", 156301488L);
    assertTrue(devices.orphanedSegmentExists());
    assertEquals(0, devices.getNumberOfAllSpares());
    assertTrue(enabled("Device", "Delete Orphan"));
  }
}
