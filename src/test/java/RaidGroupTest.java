/*
 * Drives the RAID Group menu's create, rebuild, delete, bring-online and summary jobs from start
 * to finish. Each test starts the program on a scenario file with TestSupport.start and opens a
 * box, either through the menu or through its constructor. It then sets combos and table
 * selections on the event thread, clicks, and answers confirmations. Finally it polls the
 * databases with waitFor, often calling refresh, until the controller's change shows. The private
 * helpers find a window's combo boxes by layout order and its check boxes by text through
 * Pages.all, so each combo index depends on how that box is laid out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.Test;

/**
 * The RAID Group menu's jobs through the program's own boxes, against the stand-in: default.txt
 * (four whole Available disks), raid-reduced.txt (mirror RG0 Reduced, member 1 on a failed disk)
 * and raid-offline.txt (RG0 Offline at Minimum beside an Incomplete, an Online and a legacy group).
 */
public class RaidGroupTest {

  @Test
  public void createMakesTheGroupOnTheChosenSegments() {
    TestSupport.start("default.txt");
    TestSupport.clickMenu("RAID Group", "Create RAID Group");
    CreateRaidGroupBox box = TestSupport.window(CreateRaidGroupBox.class);
    KTable segments = TestSupport.find(box, KTable.class);
    TestSupport.onEdt(() -> {
      // Combo 0 is the configuration and combo 2 the member capacity; rows 0 and 1 are the first
      // two disks' segments.
      combo(box, 0).setSelectedItem("Mirrored");
      combo(box, 2).setSelectedItem("10 GB");
      segments.setRowSelectionInterval(0, 1);
    });
    // All four whole Available disks of default.txt qualify for a mirror, so the table lists four
    // rows.
    assertEquals(4, segments.getRowCount());
    TestSupport.click(TestSupport.button(box, "Create"));

    TestSupport.waitFor(() -> TestSupport.group(0).status.equals("Online"), "RG0 created");
    RaidGroupDescriptor group = TestSupport.group(0);
    assertEquals("Volume A", group.label);
    assertEquals("Mirrored", group.configuration);
    assertEquals(2, group.memberArray.size());
    // 10 GB in 512-byte blocks is 10 × 1024³ / 512 = 20971520; a two-way mirror's capacity is one
    // member's, not the sum of both.
    assertEquals(20971520L, group.capacityInBlocks);
    TestSupport.waitFor(() -> !box.isShowing(), "the box closed");
    // each chosen disk now starts with a 10 GB member segment, the rest still Available
    TestSupport.refresh();
    SegmentDescriptor first = TestSupport.segment(0, 0);
    SegmentDescriptor rest = TestSupport.segment(0, 1);
    assertEquals("Member", first.status);
    assertEquals("0", first.raidGroup);
    // A segment's capacity is held as a String, unlike the group's long capacityInBlocks.
    assertEquals("20971520", first.capacityInBlocks);
    assertEquals("Available", rest.status);
    TestSupport.waitFor(() -> TestSupport.treeTitles().contains("Volume A (RG0)"), "RG0 in the tree");
  }

  @Test
  public void concatenatedTakesEachSegmentsCapacityFromItsOwnBox() {
    ConcatCapacityBox capacityBox = concatenateTheFirstTwoSegments();
    AbstractButton done = TestSupport.button(capacityBox, "Create");
    // Create is enabled only once every capacity entry is valid, so the test waits for that before
    // clicking.
    TestSupport.waitFor(done::isEnabled, "capacities valid");
    TestSupport.click(done);

    // each segment whole, as the capacity box offers it first
    TestSupport.waitFor(() -> TestSupport.group(0).status.equals("Online"), "RG0 created");
    RaidGroupDescriptor group = TestSupport.group(0);
    assertEquals("Concatenated", group.configuration);
    // Whole segments of disks 0 and 1 add up: 156301488 + 234441648 = 390743136 blocks.
    assertEquals(156301488L + 234441648L, group.capacityInBlocks);
  }

  @Test
  public void concatenatedCapacitiesTypedInMegabytesOrWithDecimals() {
    ConcatCapacityBox capacityBox = concatenateTheFirstTwoSegments();
    // Each segment's capacity is an editable combo, and its text field is reached through the
    // combo's editor.
    JTextField first = (JTextField)combo(capacityBox, 0).getEditor().getEditorComponent();
    JTextField second = (JTextField)combo(capacityBox, 1).getEditor().getEditorComponent();
    TestSupport.onEdt(() -> {
      // The field is cleared first so the typed keys make up the whole text; the KEY_TYPED events
      // pass through the field's key handling, while setText on the second field does not.
      first.setText("");
      for (char key : "512 mb".toCharArray()) {
        first.dispatchEvent(new KeyEvent(first, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, key));
      }
      second.setText("2.5 GB");
    });
    // The typed lower-case unit comes back upper-cased, so the field rewrites keystrokes as they
    // arrive.
    assertEquals("512 MB", first.getText());
    AbstractButton done = TestSupport.button(capacityBox, "Create");
    TestSupport.waitFor(done::isEnabled, "capacities valid");
    TestSupport.click(done);

    TestSupport.waitFor(() -> TestSupport.group(0).status.equals("Online"), "RG0 created");
    // 512 MB is 512 × 2048 = 1048576 blocks and 2.5 GB is 2.5 × 2097152 = 5242880 blocks, so both
    // megabytes and decimals convert to 512-byte blocks.
    assertEquals(1048576L + 5242880L, TestSupport.group(0).capacityInBlocks);
  }

  @Test
  public void createRulesOfTheBoxAndOfTheController() {
    // raid-reduced.txt already holds RG0, so a new group takes number 1 and is checked there.
    TestSupport.start("raid-reduced.txt");
    TestSupport.clickMenu("RAID Group", "Create RAID Group");
    CreateRaidGroupBox box = TestSupport.window(CreateRaidGroupBox.class);
    KTable segments = TestSupport.find(box, KTable.class);
    AbstractButton create = TestSupport.button(box, "Create");

    // only three healthy disks have room: no segment qualifies for Mirrored Striped, so no Create
    TestSupport.onEdt(() -> combo(box, 0).setSelectedItem("Mirrored Striped"));
    assertEquals(0, segments.getRowCount());
    assertFalse(create.isEnabled());

    // the pass-thru disk 3 is used only when the user says so
    TestSupport.onEdt(() -> {
      combo(box, 0).setSelectedItem("Striped");
      // Row 2 is disk 3, the pass-thru disk; the disk column is padded with a leading space, hence
      // " 3".
      segments.setRowSelectionInterval(2, 2);
    });
    assertEquals(3, segments.getRowCount());
    assertEquals(" 3", segments.getValueAt(2, 0));
    TestSupport.click(create);
    // Answering No to the pass-thru question cancels the create, leaving group 1 Unused.
    TestSupport.answer("No");
    TestSupport.refresh();
    assertEquals("Unused", TestSupport.group(1).status);

    // a one-segment stripe qualifies in the box but the controller refuses it, with its reason
    TestSupport.onEdt(() -> segments.setRowSelectionInterval(0, 0));
    TestSupport.click(create);
    // The box shows the controller's own reason after its fixed prefix.
    assertEquals("The Requested Operation Failed: A Striped RAID Group cannot have 1 member(s)", TestSupport.errorText());
    // After the refusal the box stays open for another try.
    assertTrue(box.isShowing());
    TestSupport.click(TestSupport.button(box, "Close"));
    assertEquals("Unused", TestSupport.group(1).status);
  }

  @Test
  public void rebuildRestoresTheReducedGroupThroughATask() {
    TestSupport.start("raid-reduced.txt");
    TestSupport.clickMenu("RAID Group", "Rebuild RAID Group");
    RebuildRaidGroupBox box = TestSupport.window(RebuildRaidGroupBox.class);
    KTable segments = TestSupport.find(box, KTable.class);
    // disk 0 holds RG0 already: disks 2 and 3 are the targets
    assertEquals("0", combo(box, 0).getSelectedItem());
    assertEquals(2, segments.getRowCount());
    assertEquals(" 3", segments.getValueAt(1, 0));
    TestSupport.onEdt(() -> segments.setRowSelectionInterval(1, 1));
    TestSupport.click(TestSupport.button(box, "Rebuild"));
    // Yes confirms the rebuild, which the controller then runs as a task.
    TestSupport.answer("Yes");

    TestSupport.waitFor(() -> !TestSupport.databases().taskDatabase.getTaskList().isEmpty(), "the rebuild task");
    TaskDescriptor task = (TaskDescriptor)TestSupport.databases().taskDatabase.getTaskList().get(0);
    assertEquals("Restore Redundancy", task.operation);
    // Refresh runs on every poll, because the group's status is read again only on refresh while
    // the task runs.
    TestSupport.waitFor(() -> {
      TestSupport.refresh();
      return TestSupport.group(0).status.equals("Online");
    }, "RG0 back Online");
    // Member 1, the one on the failed disk, now sits on disk 3; pathId carries padding, hence the
    // trim.
    MemberDescriptor member = (MemberDescriptor)TestSupport.group(0).memberArray.get(1);
    assertEquals("Online", member.status);
    assertEquals("3", member.pathId.trim());
  }

  @Test
  public void treeFormsComeWithTheGroupFilledIn() {
    TestSupport.start("raid-reduced.txt");
    // as the tree's Rebuild item opens it: group 0, failed member 1
    TestSupport.open(() -> new RebuildRaidGroupBox(TestSupport.databases(), "Rebuild RAID Group", "0", "1", "New"));
    RebuildRaidGroupBox box = TestSupport.window(RebuildRaidGroupBox.class);
    // With the group given by the caller, its combo is locked on that group.
    assertFalse(combo(box, 0).isEnabled());
    assertEquals("0", combo(box, 0).getSelectedItem());
    KTable segments = TestSupport.find(box, KTable.class);
    // Selecting any target row is enough to enable Rebuild.
    TestSupport.onEdt(() -> segments.setRowSelectionInterval(0, 0));
    assertTrue(TestSupport.button(box, "Rebuild").isEnabled());
    TestSupport.click(TestSupport.button(box, "Close"));

    // as the tree's Delete item opens it after its own Yes: no window, the group goes
    new DeleteRaidGroupBox(TestSupport.databases(), 0, "New");
    TestSupport.waitFor(() -> TestSupport.group(0).status.equals("Unused"), "RG0 deleted");
  }

  @Test
  public void deleteFreesTheMembersSegments() {
    TestSupport.start("raid-reduced.txt");
    // The listener count before the box opens is kept so the end of the test can check that
    // closing the box removes its table's listener.
    int listeners = TestSupport.databases().raidGroupDatabase.notifyList.size();
    TestSupport.clickMenu("RAID Group", "Delete RAID Group");
    DeleteRaidGroupBox box = TestSupport.window(DeleteRaidGroupBox.class);
    KTable groups = TestSupport.find(box, KTable.class);
    // Only RG0 exists, so only one row is listed.
    assertEquals(1, groups.getRowCount());
    // A right-button release below the last row must leave no row selected, hence -1.
    Pages.releaseBelowRows(groups);
    assertEquals(-1, groups.getSelectedRow());
    TestSupport.onEdt(() -> groups.setRowSelectionInterval(0, 0));
    TestSupport.click(TestSupport.button(box, "Delete"));
    TestSupport.answer("Yes");

    TestSupport.waitFor(() -> TestSupport.group(0).status.equals("Unused"), "RG0 deleted");
    // Deleting merges disk 0's member and free segments back into one whole segment of 156301488
    // blocks.
    TestSupport.waitFor(() -> TestSupport.databases().deviceDatabase.getDevice(0).segmentArray.size() == 1, "disk 0 freed");
    SegmentDescriptor whole = TestSupport.segment(0, 0);
    assertEquals("Available", whole.status);
    assertEquals("156301488", whole.capacityInBlocks);
    TestSupport.waitFor(() -> !TestSupport.treeTitles().contains("Volume A (RG0)"), "RG0 gone from the tree");
    // the closed box's table no longer follows the database
    TestSupport.waitFor(() -> TestSupport.databases().raidGroupDatabase.notifyList.size() == listeners, "the table unhooked");
  }

  @Test
  public void bringOnlineListsOnlyOfflineGroupsAtMinimumAndBringsOneOnline() {
    TestSupport.start("raid-offline.txt");
    TestSupport.clickMenu("RAID Group", "Bring RAID Group Online");
    BringRaidGroupOnlineBox box = TestSupport.window(BringRaidGroupOnlineBox.class);
    KTable groups = TestSupport.find(box, KTable.class);
    // Of the four groups only RG0 is Offline at Minimum, so the table lists one row.
    assertEquals(1, groups.getRowCount());
    assertEquals(" 0", groups.getValueAt(0, 0));
    TestSupport.onEdt(() -> groups.setRowSelectionInterval(0, 0));
    TestSupport.click(TestSupport.button(box, "Bring Online"));

    TestSupport.waitFor(() -> TestSupport.group(0).status.equals("Online"), "RG0 Online");
    // Group 1 is Offline but not listed, and bringing RG0 online leaves it as it was.
    assertEquals("Offline", TestSupport.group(1).status);
    // a group that is not Offline is refused by the controller, and the box shows why
    TestSupport.open(() -> new BringRaidGroupOnlineBox(TestSupport.databases(), 2, "New"));
    // Opened on group 2 with no window, the box sends its request at once and shows the refusal as
    // the error text.
    assertEquals("The Requested Operation Failed: RAID Group 2 is not Offline", TestSupport.errorText());
  }

  @Test
  public void closingTheBringOnlineWarningLeavesTheGroupOffline() {
    StorageManagementUtility main = TestSupport.start("raid-offline.txt");
    ControllerStandIn standIn = ControllerStandIn.get();
    // Group 0's write checkpointing is changed while holding the controller object's lock.
    synchronized (standIn) {
      standIn.controller(0).group(0).writeCheckPointing = "Yes";
      standIn.controller(0).group(0).bump();
    }
    // Polls with refresh until the database shows Yes, so the box opened next sees the new value.
    TestSupport.waitFor(() -> {
      TestSupport.refresh();
      return TestSupport.group(0).writeCheckPointing.equals("Yes");
    }, "RG0 read again");
    // as the tree's item opens it: no window, its own thread asks first
    TestSupport.open(() -> new BringRaidGroupOnlineBox(TestSupport.databases(), 0, "New"));
    // Closing the verification dialog through its close box, not a button, counts as declining.
    Pages.closeDialog("Bring RAID Group Online Verification");
    // The main window's cursor goes back to default only when the box's thread ends, so this is
    // the point at which to check.
    TestSupport.waitFor(() -> main.getCursor().getType() == Cursor.DEFAULT_CURSOR, "the box's thread done");
    TestSupport.refresh();
    assertEquals("Offline", TestSupport.group(0).status);
  }

  @Test
  public void summaryListsTheGroupsAndTakesSortAndFields() {
    TestSupport.start("raid-offline.txt");
    // a stored sort on a field the page does not know gives way to its default, RAID Group
    Preferences.userRoot().node("/Sam/RAID Group Summary").put("Table Sort Field0", "Volume Name");
    TestSupport.clickMenu("RAID Group", "RAID Group Summary");
    RaidGroupSummaryPage page = TestSupport.window(RaidGroupSummaryPage.class);
    KTable table = page.raidGroupTable;
    // Rows fill in after the page opens, so the test waits for all four.
    TestSupport.waitFor(() -> table.getRowCount() == 4, "four groups");
    // Sorted ascending by RAID Group number: 0 first, 3 last.
    assertEquals(" 0", table.getValueAt(0, 0));
    assertEquals(" 3", table.getValueAt(3, 0));
    Pages.releaseBelowRows(table);
    assertEquals(-1, table.getSelectedRow());

    // Sorting...: RAID Group descending
    TestSupport.click(Pages.menuItem(page, 1, "Sorting..."));
    SortBox sortBox = TestSupport.window(SortBox.class);
    // Combo 1 of the sort box is the order.
    TestSupport.onEdt(() -> combo(sortBox, 1).setSelectedItem("Descending"));
    TestSupport.click(TestSupport.button(sortBox, "OK"));
    TestSupport.waitFor(() -> table.getValueAt(0, 0).equals(" 3"), "sorted descending");
    assertEquals(" 0", table.getValueAt(3, 0));

    // Fields...: Label left out
    int columns = table.getColumnCount();
    TestSupport.click(Pages.menuItem(page, 1, "Fields..."));
    FieldsBox fieldsBox = TestSupport.window(FieldsBox.class);
    TestSupport.onEdt(() -> checkBox(fieldsBox, "Label").setSelected(false));
    TestSupport.click(TestSupport.button(fieldsBox, "OK"));
    TestSupport.waitFor(() -> table.getColumnCount() == columns - 1, "Label left out");
    for (int column = 0; column < table.getColumnCount(); column++) {
      assertFalse(table.getColumnName(column).trim().equals("Label"));
    }
    TestSupport.onEdt(page::closeFrame);
  }

  // Create RAID Group, Concatenated on default.txt's disks 0 and 1: the box that asks each one's capacity
  private static ConcatCapacityBox concatenateTheFirstTwoSegments() {
    TestSupport.start("default.txt");
    TestSupport.clickMenu("RAID Group", "Create RAID Group");
    CreateRaidGroupBox box = TestSupport.window(CreateRaidGroupBox.class);
    KTable segments = TestSupport.find(box, KTable.class);
    TestSupport.onEdt(() -> {
      combo(box, 0).setSelectedItem("Concatenated");
      segments.setRowSelectionInterval(0, 1);
    });
    // The capacity combo, index 2, is disabled for Concatenated because each segment's capacity is
    // asked in the next box instead.
    assertFalse(combo(box, 2).isEnabled());
    TestSupport.click(TestSupport.button(box, "Create"));
    return TestSupport.window(ConcatCapacityBox.class);
  }

  // the index-th combo box of a window, in the order they were laid out
  private static JComboBox combo(Container container, int index) {
    // Throws IndexOutOfBoundsException when the window has fewer than index + 1 combos.
    return Pages.all(container, JComboBox.class).get(index);
  }

  /**
   * Returns the first check box in layout order whose text matches exactly, or null when none
   * does.
   */
  private static JCheckBox checkBox(Container container, String text) {
    for (JCheckBox checkBox : Pages.all(container, JCheckBox.class)) {
      if (checkBox.getText().equals(text)) {
        return checkBox;
      }
    }
    return null;
  }
}
