/*
 * Exercises the Device menu's boxes (create and delete spare, delete member, delete orphan, make
 * pass-thru, device summary) and the member and segment tables behind them by driving Swing
 * components, then reading the program's databases. Each test calls TestSupport.start on a
 * scenario and opens a box from its menu item. It picks rows with selectDevices, presses a button
 * and polls with TestSupport.waitFor until the device or RAID group database shows the result.
 * segment and hasStatus search one device's segmentArray, by starting block and by status.
 * Component changes run inside TestSupport.onEdt blocks, and the tests reach the menu bar and
 * option fields through the static main set in startProgram.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;


import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Device menu against the stand-in (stubs/scenarios/device-menu.txt), each job through the box
 * its menu item opens, then the checks those boxes make.
 */
public class DeviceTest {
  /**
   * Set once by startProgram; the tests call TestSupport.start again without storing its result,
   * so menubar, the option flags and openWindows are all reached through this reference.
   */
  static StorageManagementUtility main;

  @BeforeClass
  public static void startProgram() {
    // Every test below passes this same scenario to TestSupport.start again, except
    // makePassThruWithEveryDiskPassThru, which uses device-passthru.txt.
    main = TestSupport.start("device-menu.txt");
  }

  // selects the table rows whose descriptor's device is one of those given
  static void selectDevices(KTable table, ArrayList rows, String field, int... devices) {
    // The selection is cleared first, so only the matched rows end up chosen. The list index is
    // used as the table row, so rows must be in the table's display order. A device number absent
    // from rows selects nothing, and several numbers add separate intervals, e.g. devices 2 and 4
    // select two rows.
    TestSupport.onEdt(() -> {
      table.clearSelection();
      for (int row = 0; row < rows.size(); row++) {
        // field names the descriptor value to match, "device" for segments and disks or "member"
        // for members, read through getValue so one helper serves every descriptor type.
        Object device = ((AbstractDescriptor)rows.get(row)).getValue(field);
        for (int d : devices) {
          // The value is trimmed and compared as text with the decimal number, so a padded " 2"
          // matches 2.
          if (String.valueOf(device).trim().equals("" + d)) {
            table.addRowSelectionInterval(row, row);
          }
        }
      }
    });
  }

  /**
   * Returns the first segment of the device whose starting block matches, or null when none does;
   * callers dereference the result directly.
   */
  static SegmentDescriptor segment(int device, String startingPlbn) {
    ArrayList segments = TestSupport.databases().deviceDatabase.getDevice(device).segmentArray;
    for (int index = 0; index < segments.size(); index++) {
      // Only the stored value is trimmed, so the argument must carry no spaces: "0" matches " 0".
      if (((SegmentDescriptor)segments.get(index)).startingPlbn.trim().equals(startingPlbn)) {
        return (SegmentDescriptor)segments.get(index);
      }
    }
    return null;
  }

  /**
   * Unlike segment, the status is compared exactly, untrimmed, and any one matching segment makes
   * the result true.
   */
  static boolean hasStatus(int device, String status) {
    ArrayList segments = TestSupport.databases().deviceDatabase.getDevice(device).segmentArray;
    for (int index = 0; index < segments.size(); index++) {
      if (((SegmentDescriptor)segments.get(index)).status.equals(status)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Leaves the segment selection to the caller; the type and capacity are chosen by their visible
   * item text.
   */
  static CreateSpareBox openCreateSpare(String type, String capacity) {
    TestSupport.clickMenu("Device", main.menubar.createSpareMenuItem);
    CreateSpareBox box = TestSupport.window(CreateSpareBox.class);
    TestSupport.onEdt(() -> {
      box.typeComboBox.setSelectedItem(type);
      box.capacityComboBox.setSelectedItem(capacity);
    });
    return box;
  }

  @Test
  public void createDedicatedSpare() {
    TestSupport.start("device-menu.txt");
    CreateSpareBox box = openCreateSpare("Dedicated", "1 GB");
    // The RAID group combo starts on group 0, the group the dedicated spare will belong to.
    assertEquals("0", box.raidGroupComboBox.getSelectedItem());
    // the disks holding the group's members are not offered for its dedicated spare
    for (Object segment : box.segmentTable.segmentList) {
      assertFalse(((SegmentDescriptor)segment).device.equals("0") || ((SegmentDescriptor)segment).device.equals("1"));
    }
    selectDevices(box.segmentTable.getTable(), box.segmentTable.segmentList, "device", 2);
    // a sort on Capacity keeps the chosen segment chosen
    Pages.clickHeader(box.segmentTable.getTable(), 2, 2);
    assertEquals("2", ((SegmentDescriptor)box.segmentTable.getSelectedSegments().get(0)).device);
    assertTrue(box.createButton.isEnabled());
    TestSupport.click(box.createButton);
    // The box's create finishes asynchronously, so the result is polled for rather than read once.
    TestSupport.waitFor(() -> segment(2, "0").status.equals("Dedicated Spare"), "the dedicated spare");
    assertEquals("0", segment(2, "0").raidGroup);
    // 1 GB is 1073741824 bytes, and at 512-byte blocks that gives 2097152 blocks.
    assertEquals("2097152", segment(2, "0").capacityInBlocks);
    // The rest of disk 2 now starts right after the spare, at block 2097152, and stays free.
    assertEquals("Available", segment(2, "2097152").status);
    // two spares now: the most this controller holds
    TestSupport.waitFor(() -> !box.createButton.isEnabled(), "Create disabled");
    TestSupport.click(TestSupport.button(box, "Close"));
    // With the maximum reached, closing the box leaves the menu item disabled as well.
    TestSupport.waitFor(() -> !main.menubar.createSpareMenuItem.isEnabled(), "Create Spare disabled");
  }

  @Test
  public void deleteSpare() {
    TestSupport.start("device-menu.txt");
    TestSupport.clickMenu("Device", main.menubar.deleteSpareMenuItem);
    SpareBox box = TestSupport.window(SpareBox.class);
    // The scenario holds one spare, on device 1.
    assertEquals(1, box.spareTable.spareList.size());
    selectDevices(box.spareTable.spareTable, box.spareTable.spareList, "device", 1);
    TestSupport.click(TestSupport.button(box, "Delete"));
    // The spare occupied the segment starting at block 78150744 on device 1, which returns to
    // Available.
    TestSupport.waitFor(() -> segment(1, "78150744").status.equals("Available"), "the spare's segment Available");
    // The box's own list is polled too, since it is refreshed separately from the database.
    TestSupport.waitFor(() -> box.spareTable.spareList.size() == 0, "the spare gone from the box");
    TestSupport.click(TestSupport.button(box, "Close"));
    TestSupport.waitFor(() -> !main.menubar.deleteSpareMenuItem.isEnabled(), "Delete Spare disabled");
  }

  @Test
  public void deleteMember() {
    TestSupport.start("device-menu.txt");
    TestSupport.onEdt(() -> {
      // The option is set and the menu bar rebuilt in one task on the event thread, so the Delete
      // Member item exists before it is clicked.
      main.deleteMemberOption = true;
      main.menubar.updateMenuBar();
    });
    TestSupport.clickMenu("Device", main.menubar.deleteMemberMenuItem);
    DeleteMemberBox box = TestSupport.window(DeleteMemberBox.class);
    // Group 0's two members are the only ones offered.
    assertEquals(2, box.memberTable.extendedMemberList.size());
    // double-clicking the Member header twice sorts the members by number, then downward
    Pages.clickHeader(box.memberTable.getTable(), 1, 2);
    Pages.clickHeader(box.memberTable.getTable(), 1, 2);
    // Sort field 1 is the Member column clicked above.
    assertEquals(1, box.memberTable.sortDescriptors[0].field);
    assertEquals("1", ((ExtendedMemberDescriptor)box.memberTable.extendedMemberList.get(0)).member.trim());
    // The match is on the "member" field here, so the number 1 names a member, not a disk.
    selectDevices(box.memberTable.getTable(), box.memberTable.extendedMemberList, "member", 1);
    // a sort with the member chosen keeps it chosen: the Delete below takes member 1
    Pages.clickHeader(box.memberTable.getTable(), 1, 2);
    TestSupport.click(TestSupport.button(box, "Delete"));
    // Taking a member out drops group 0 to Reduced, and the member at index 1 of its memberArray
    // is marked Failed.
    TestSupport.waitFor(() -> TestSupport.databases().raidGroupDatabase.get(0).status.equals("Reduced"), "RAID Group 0 Reduced");
    assertEquals("Failed", ((MemberDescriptor)TestSupport.databases().raidGroupDatabase.get(0).memberArray.get(1)).status);
    // The deleted member's segment, starting at block 0 on device 1, is freed.
    TestSupport.waitFor(() -> segment(1, "0").status.equals("Available"), "the member's segment Available");
    // a Reduced group has no member left to delete
    TestSupport.waitFor(() -> box.memberTable.extendedMemberList.size() == 0, "no member offered");
    TestSupport.click(TestSupport.button(box, "Close"));
  }

  @Test
  public void deleteOrphan() {
    TestSupport.start("device-menu.txt");
    TestSupport.clickMenu("Device", main.menubar.deleteOrphanMenuItem);
    DeleteOrphanBox box = TestSupport.window(DeleteOrphanBox.class);
    // One orphan segment is offered, on device 0.
    assertEquals(1, box.segmentTable.segmentList.size());
    selectDevices(box.segmentTable.getTable(), box.segmentTable.segmentList, "device", 0);
    TestSupport.click(TestSupport.button(box, "Delete"));
    TestSupport.waitFor(() -> !hasStatus(0, "Orphan"), "the orphan gone");
    // The orphan's space, starting at block 78150744 on device 0, is now free.
    assertEquals("Available", segment(0, "78150744").status);
    TestSupport.click(TestSupport.button(box, "Close"));
    TestSupport.waitFor(() -> !main.menubar.deleteOrphanMenuItem.isEnabled(), "Delete Orphan disabled");
  }

  @Test
  public void makePassThru() {
    TestSupport.start("device-menu.txt");
    TestSupport.clickMenu("Device", main.menubar.makePassThruMenuItem);
    MakePassThruBox box = TestSupport.window(MakePassThruBox.class);
    // disk 3 is pass-thru already and not offered
    assertEquals(4, box.deviceList.size());
    selectDevices(box.deviceTable, box.deviceList, "device", 2);
    TestSupport.click(TestSupport.button(box, "Convert"));
    // Converting asks for confirmation first; Yes lets it go ahead.
    TestSupport.answer("Yes");
    TestSupport.waitFor(() -> TestSupport.databases().deviceDatabase.getDevice(2).passThru, "device 2 pass-thru");
    // A successful convert disposes the box.
    assertFalse(box.isDisplayable());
    // the segment tables show the disk in the pass-thru colour
    SegmentTable table = new SegmentTable(TestSupport.databases(), null, "Device,Path ID,Target ID,Status", new String[] {"Available"}, 6, "New");
    TestSupport.onEdt(() -> {
      for (int row = 0; row < table.segmentList.size(); row++) {
        String device = ((SegmentDescriptor)table.segmentList.get(row)).device;
        // Disk 2 was just converted and disk 3 was pass-thru from the start, so only their rows
        // should be coloured.
        boolean passThru = device.equals("2") || device.equals("3");
        // prepareRenderer returns the component the table would paint for column 0 of this row, so
        // its background can be compared with the pass-thru colour.
        java.awt.Component cell = table.getTable().prepareRenderer(table.getTable().getCellRenderer(row, 0), row, 0);
        assertEquals(passThru, cell.getBackground().equals(GlobalConstants.passThruColor));
      }
    });
    table.dispose();
    // a closed box opens again
    TestSupport.clickMenu("Device", main.menubar.makePassThruMenuItem);
    MakePassThruBox again = TestSupport.window(MakePassThruBox.class);
    // One disk fewer than before: disk 2 is now pass-thru and is not offered.
    assertEquals(3, again.deviceList.size());
    TestSupport.click(TestSupport.button(again, "Cancel"));
  }

  @Test
  public void deviceSummary() {
    TestSupport.start("device-menu.txt");
    TestSupport.clickMenu("Device", main.menubar.deviceSummaryMenuItem);
    DeviceSummaryPage page = TestSupport.window(DeviceSummaryPage.class);
    // Five disks in the scenario; the label text keeps its leading space.
    assertEquals(5, page.deviceTable.getRowCount());
    assertEquals(" Device Count: 5", page.deviceCountLabel.getText());
    List<String> serials = new ArrayList<String>();
    TestSupport.onEdt(() -> {
      for (int row = 0; row < page.deviceTable.getRowCount(); row++) {
        // Column 4 of the model holds the serial numbers, trimmed before comparing.
        serials.add(((String)page.deviceTableModel.getValueAt(row, 4)).trim());
      }
    });
    assertEquals(java.util.Arrays.asList("DEVA0000", "DEVA0001", "DEVA0002", "DEVA0003", "DEVA0004"), serials);
    // sorting on Capacity, largest first
    TestSupport.onEdt(() -> page.setSortDescriptors(new SortDescriptor[] {new SortDescriptor(5, 0)}));
    // After the Capacity sort, disk 2 comes first and disk 4, the 10 GB disk, comes last.
    assertEquals(2, ((DeviceDescriptor)page.deviceList.get(0)).device);
    assertEquals(4, ((DeviceDescriptor)page.deviceList.get(4)).device);
    // Closing the page must also remove it from main's list of open windows.
    TestSupport.onEdt(page::closeFrame);
    assertFalse(main.openWindows.contains(page));
  }

  // a preferences node holding columns and sorts that name no field of the tables
  static Preferences unknownFields(String table) {
    // The node is written under the user preferences root, so its keys persist between runs. Three
    // sort levels, 0 to 2, are stored, so no level can fall back on a valid stored field.
    Preferences stored = Preferences.userRoot().node("/Sam/Stored " + table);
    stored.put("Table Columns", "Volume Name");
    for (int level = 0; level < 3; level++) {
      stored.put("Table Sort Field" + level, "Volume Name");
    }
    return stored;
  }

  @Test(timeout = 60000)
  public void tablesFallBackFromListsThatNameNoField() {
    TestSupport.start("device-menu.txt");
    DatabaseManager databases = TestSupport.databases();
    String[] online = {"Online"};
    String[] available = {"Available"};
    String[] sorts = {"RAID Group", "Member", "Device"};
    // stored lists that name no field: the default columns and sorts, saved again
    MemberTable members = new MemberTable(databases, unknownFields("MemberTable"), null, online, 6);
    // The unknown sort gives way to field 0, and both online members are still listed.
    assertEquals(0, members.sortDescriptors[0].field);
    assertEquals(2, members.memberList.size());
    ExtendedMemberTable extended = new ExtendedMemberTable(databases, unknownFields("ExtendedMemberTable"), null, online, "Online", sorts, 6, "New");
    assertEquals(4, extended.getTable().getColumnCount());
    // The first entry of the sorts array handed in becomes the stored first-level sort.
    assertEquals("RAID Group", extended.preferences.get("Table Sort Field0", ""));
    extended.dispose();
    SegmentTable segments = new SegmentTable(databases, unknownFields("SegmentTable"), null, available, 6, "New");
    assertEquals(4, segments.getTable().getColumnCount());
    // The segment table's default first sort is field 4.
    assertEquals(4, segments.sortDescriptors[0].field);
    // a column moved by the user is stored
    TestSupport.onEdt(() -> segments.getTable().moveColumn(0, 1));
    // Moving view column 0 to position 1 swaps the first two columns, so the default order
    // Device,Status,Capacity,Starting LBN is stored as Status,Device,Capacity,Starting LBN.
    assertEquals("Status,Device,Capacity,Starting LBN", segments.preferences.get("Table Columns", ""));
    segments.dispose();

    // a sort on the Member header with a row chosen leaves no row chosen past the last
    TestSupport.onEdt(() -> members.getTable().setRowSelectionInterval(0, 0));
    Pages.clickHeader(members.getTable(), 1, 2);
    // The largest selected index must still be a valid row after the sort.
    assertTrue(members.getTable().getSelectionModel().getMaxSelectionIndex() < members.getTable().getRowCount());

    // a caller's column list that names no field gives way to the default columns
    assertEquals(5, new MemberTable(databases, null, "Volume Name", online, 6).getTable().getColumnCount());
    extended = new ExtendedMemberTable(databases, null, "Volume Name", online, "Online", sorts, 6, "New");
    assertEquals(4, extended.getTable().getColumnCount());
    extended.dispose();
    SegmentTable fixed = new SegmentTable(databases, null, "Volume Name", available, 6, "New");
    assertEquals(4, fixed.getTable().getColumnCount());
    fixed.dispose();
  }

  // ---------------------------------------------------------------- the checks the boxes make

  @Test
  public void createSpareChecks() {
    TestSupport.start("device-menu.txt");
    // Global spares need no group, so the size check and the spare limit are met without one.
    CreateSpareBox box = openCreateSpare("Global", "20 GB");
    // a Fault from the controller: the 10 GB disk cannot give 20 GB
    selectDevices(box.segmentTable.getTable(), box.segmentTable.segmentList, "device", 4);
    TestSupport.click(box.createButton);
    // Disk 4 is too small for 20 GB, and the controller's refusal is shown as an error.
    assertTrue(TestSupport.errorText().contains("smaller than the capacity asked for"));
    // past maximumSpares (2, one held): two more are refused before anything is sent
    selectDevices(box.segmentTable.getTable(), box.segmentTable.segmentList, "device", 2, 4);
    TestSupport.click(box.createButton);
    // One spare is held and two more would pass the limit of 2, so the box refuses with the count
    // it allows.
    assertEquals("The controller holds at most 2 spares: 1 more can be created.", TestSupport.errorText());
    // the pass-thru warning: No sends nothing, Yes makes the spare on the pass-thru disk
    TestSupport.onEdt(() -> box.capacityComboBox.setSelectedItem("MAX"));
    selectDevices(box.segmentTable.getTable(), box.segmentTable.segmentList, "device", 3);
    TestSupport.click(box.createButton);
    // TestSupport.answer returns the dialog's text, which must be the pass-thru warning; No sends
    // nothing, as the refreshed spare count of 1 confirms.
    assertEquals(GlobalConstants.passThruSpareWarning, TestSupport.answer("No"));
    TestSupport.refresh();
    assertEquals(1, TestSupport.databases().deviceDatabase.getNumberOfAllSpares());
    // The row is selected again before the second try, which answers Yes.
    selectDevices(box.segmentTable.getTable(), box.segmentTable.segmentList, "device", 3);
    TestSupport.click(box.createButton);
    TestSupport.answer("Yes");
    TestSupport.waitFor(() -> segment(3, "0").status.equals("Global Spare"), "the global spare");
    // MAX takes the whole segment, read back as 156301488 blocks.
    assertEquals("156301488", segment(3, "0").capacityInBlocks);
    TestSupport.click(TestSupport.button(box, "Close"));
  }

  @Test
  public void makePassThruRefusedForDiskWithGroupOrSpare() {
    TestSupport.start("device-menu.txt");
    TestSupport.clickMenu("Device", main.menubar.makePassThruMenuItem);
    MakePassThruBox box = TestSupport.window(MakePassThruBox.class);
    // Disk 1 holds a group member or a spare, so the controller must refuse the convert.
    selectDevices(box.deviceTable, box.deviceList, "device", 1);
    TestSupport.click(TestSupport.button(box, "Convert"));
    TestSupport.answer("Yes");
    // The refusal comes in a message dialog after the confirmation; its text names the reason.
    assertTrue(TestSupport.answer("OK").contains("active RAID Groups or Spares"));
    TestSupport.refresh();
    // The refused disk must still not be pass-thru after a fresh read.
    assertFalse(TestSupport.databases().deviceDatabase.getDevice(1).passThru);
    TestSupport.click(TestSupport.button(box, "Cancel"));
  }

  @Test
  public void makePassThruWithEveryDiskPassThru() {
    TestSupport.start("device-passthru.txt");
    TestSupport.clickMenu("Device", main.menubar.makePassThruMenuItem);
    MakePassThruBox box = TestSupport.window(MakePassThruBox.class);
    // With every disk already pass-thru, the box still opens but lists nothing.
    assertEquals(0, box.deviceList.size());
    TestSupport.click(TestSupport.button(box, "Cancel"));
  }
}
