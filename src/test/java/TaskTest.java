/*
 * Drives the Task Manager window end to end against ControllerStandIn loaded with the task-manager
 * scenario, and also checks TaskDatabase by feeding it hand-built responses. The page is opened
 * once in openPage and shared by every test through a static field. Before each test, reload
 * reloads the scenario and waits until the table lists four rows again, so one test's suspends,
 * deletes or priority changes don't carry into the next. Helpers read the table on the event
 * thread, look tasks up by number in the program's task database, and select rows by task number.
 * Checks on a task's state poll through TestSupport.refresh, because the database changes only
 * after the program re-reads the controller.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.util.ArrayList;
import java.util.Calendar;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JSpinner;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Window > Task Manager against the stand-in (stubs/scenarios/task-manager.txt: task 0 an Active
 * "Restore Redundancy", 1 a Pending backup, 2 a Completed backup, 3 a Pending "Format Device").
 */
public class TaskTest {
  /**
   * The one Task Manager window every test drives; enabled() swaps its task list and selection, so
   * it clears the selection again before returning.
   */
  static TaskManagerPage page;

  @BeforeClass
  public static void openPage() {
    // start must come first: it creates the main window whose Window menu opens the page.
    TestSupport.start("task-manager.txt");
    TestSupport.clickMenu("Window", "Task Manager");
    page = TestSupport.window(TaskManagerPage.class);
  }

  @Before
  public void reload() {
    // On every call after the first, start reloads the scenario and rebuilds the databases; the
    // page catches up afterwards, so the wait on four rows matters after a test such as
    // deletesAFinishedTask has left three.
    TestSupport.start("task-manager.txt");
    TestSupport.waitFor(() -> rows() == 4, "four tasks listed");
  }

  static int rows() {
    // A one-element array lets the lambda run on the event thread and hand the count back to the
    // calling thread.
    int[] rows = {0};
    TestSupport.onEdt(() -> rows[0] = page.taskTable.getRowCount());
    return rows[0];
  }

  // the held task of that number, or null
  static TaskDescriptor task(int number) {
    // Linear scan of the raw list by the task field; returns null once the task is dropped or
    // before it has been fetched.
    ArrayList list = TestSupport.databases().taskDatabase.getTaskList();
    for (Object task : list) {
      if (((TaskDescriptor)task).task == number) {
        return (TaskDescriptor)task;
      }
    }
    return null;
  }

  static void waitForStatus(int number, String status) {
    TestSupport.waitFor(() -> {
      TestSupport.refresh();
      // task(number) is null until the task is read, and the NullPointerException this throws is a
      // RuntimeException that waitFor catches and retries on.
      return task(number).status.equals(status);
    }, "task " + number + " " + status);
  }

  // selects the rows of those tasks in the page
  static void select(int... numbers) {
    TestSupport.onEdt(() -> {
      // Clearing first keeps an earlier selection from adding to this one; numbers with no row are
      // skipped without error, and select(1, 3) selects two rows.
      page.taskTable.clearSelection();
      for (int number : numbers) {
        for (int row = 0; row < page.taskList.size(); row++) {
          if (((TaskDescriptor)page.taskList.get(row)).task == number) {
            page.taskTable.addRowSelectionInterval(row, row);
          }
        }
      }
    });
  }

  /**
   * menu is the index of the page's menu as these tests use it: 1 holds Sorting..., Fields... and
   * Grid Lines, and 2 holds the task actions.
   */
  static AbstractButton item(int menu, String text) {
    return Pages.menuItem(page, menu, text);
  }

  static ArrayList<JComboBox> combos(Container container) {
    return Pages.all(container, JComboBox.class);
  }

  static ArrayList<String> column(int field) {
    // Columns as the assertions read them: 0 task number, 1 operation, 2 target, 3 status, 4
    // priority, 5 progress, 8 remaining time.
    return Pages.column(page.taskTableModel, field);
  }

  @Test
  public void listsTheTasksAndFollowsARebuildToItsEnd() {
    // The row is found by task number rather than assumed, because the row order depends on the
    // current sort.
    int row = column(0).indexOf("0");
    assertEquals("Restore Redundancy", column(1).get(row));
    assertEquals("RAID Group 0", column(2).get(row));
    assertEquals("Active", column(3).get(row));
    assertEquals("5", column(4).get(row));
    TestSupport.onEdt(() -> assertEquals(" Task Count: 4", page.taskCountLabel.getText()));

    // each poll moves the rebuild on: progress and an estimate of the time left show
    TestSupport.waitFor(() -> {
      TestSupport.refresh();
      int at = column(0).indexOf("0");
      // The pattern needs hh:mm:ss, so the "N/A" shown before a rate is known does not satisfy the
      // wait.
      return column(5).get(at).endsWith("%") && column(8).get(at).matches("\\d\\d:\\d\\d:\\d\\d");
    }, "progress and remaining time");
    // The database can record Completed before the page redraws, so the page's status and its
    // emptied progress cell are waited on separately.
    waitForStatus(0, "Completed");
    TestSupport.waitFor(() -> column(3).contains("Completed") && column(5).get(column(0).indexOf("0")).equals(""), "page shows it done");
    // Finishing the rebuild also brings RAID group 0 back to Online in the group database.
    TestSupport.waitFor(() -> TestSupport.databases().raidGroupDatabase.get(0).status.equals("Online"), "group Online");
  }

  @Test
  public void sortsByHeaderAndSortingBoxAndTakesFieldsAndGridLines() {
    // a click on the Task header sorts ascending, a second one descending
    for (String first : new String[] {"0", "3"}) {
      // One header click per pass: the first leaves task 0 on top (ascending), the second leaves
      // task 3 on top (descending over tasks 0 to 3).
      Pages.clickHeader(page.taskTable, 0, 1);
      assertEquals(first, column(0).get(0));
    }
    // The chosen sort field is stored in the page's preferences under "Table Sort Field0".
    assertEquals("Task", page.preferences.get("Table Sort Field0", ""));

    // Options > Sorting...: Operation, ascending
    TestSupport.click(item(1, "Sorting..."));
    SortBox sortBox = TestSupport.window(SortBox.class);
    TestSupport.onEdt(() -> {
      // The first combo picks the field and the second the order, where index 0 means ascending.
      combos(sortBox).get(0).setSelectedItem("Operation");
      combos(sortBox).get(1).setSelectedIndex(0);
    });
    TestSupport.click(TestSupport.button(sortBox, "OK"));
    // Sorted by operation, the backups come before Format Device and Restore Redundancy, so the
    // rebuild lands last, in row 3.
    TestSupport.waitFor(() -> column(1).get(0).equals("Backup System Configuration"), "sorted by operation");
    assertEquals("Restore Redundancy", column(1).get(3));

    // Options > Fields...: Parameters left out
    TestSupport.click(item(1, "Fields..."));
    FieldsBox fieldsBox = TestSupport.window(FieldsBox.class);
    // Clicking Parameters in the box turns that field off, and OK applies the change.
    TestSupport.click(TestSupport.button(fieldsBox, "Parameters"));
    TestSupport.click(TestSupport.button(fieldsBox, "OK"));
    TestSupport.onEdt(() -> {
      for (int column = 0; column < page.taskTable.getColumnCount(); column++) {
        // Names are trimmed before comparing, so padding around a header does not hide a
        // Parameters column.
        assertFalse(page.taskTable.getColumnName(column).trim().equals("Parameters"));
      }
    });

    // Options > Grid Lines turns the grid off and on
    TestSupport.click(item(1, "Grid Lines"));
    TestSupport.onEdt(() -> assertFalse(page.taskTable.getShowHorizontalLines()));
    TestSupport.click(item(1, "Grid Lines"));
    TestSupport.onEdt(() -> assertTrue(page.taskTable.getShowHorizontalLines()));
  }

  @Test
  public void suspendsAndResumesATask() {
    select(0);
    TestSupport.click(item(2, "Suspend..."));
    waitForStatus(0, "Suspended");
    // Once the task is Suspended, the page enables Resume for the still-selected task.
    TestSupport.onEdt(() -> assertTrue(page.resumeAction.isEnabled()));
    TestSupport.click(item(2, "Resume..."));
    waitForStatus(0, "Active");
  }

  @Test
  public void cancelsATask() {
    select(1);
    TestSupport.click(item(2, "Cancel..."));
    waitForStatus(1, "Canceled");
    // Canceling also marks the held descriptor as done.
    assertTrue(task(1).done);
  }

  @Test
  public void deletesAFinishedTask() {
    select(2);
    TestSupport.click(item(2, "Delete..."));
    TestSupport.waitFor(() -> task(2) == null, "task 2 gone");
    TestSupport.refresh();
    assertNull(task(2));
    // Four scenario tasks less the deleted one leaves three.
    assertEquals(3, TestSupport.databases().taskDatabase.getTaskList().size());
  }

  @Test
  public void aRefusedRequestShowsTheControllersReason() {
    // the device finishes the backup before the page has heard of it
    ControllerStandIn standIn = ControllerStandIn.get();
    // The change is made under the ControllerStandIn lock and with no bump(), so the program never
    // re-reads the task and still offers Suspend; the controller refuses, and its reason comes
    // back in an ErrorMessageBox.
    synchronized (standIn) {
      standIn.controller(0).task(1).status = "Completed";
    }
    select(1);
    TestSupport.click(item(2, "Suspend..."));
    assertEquals("The Requested Operation Failed: Task 1 (Backup System Configuration) has finished", TestSupport.errorText());
  }

  @Test
  public void modifyChangesAnOtherTasksPriorityThroughModifyTaskBox() {
    select(3);
    TestSupport.click(item(2, "Modify..."));
    ModifyTaskBox box = TestSupport.window(ModifyTaskBox.class);
    // Task 3 is a Format Device task, so Modify opens the plain ModifyTaskBox, whose first combo
    // is the priority.
    TestSupport.onEdt(() -> TestSupport.find(box, JComboBox.class).setSelectedItem("8"));
    TestSupport.click(TestSupport.button(box, "OK"));
    TestSupport.waitFor(() -> {
      TestSupport.refresh();
      return task(3).priority.equals("8");
    }, "priority 8");
  }

  @Test
  public void modifyShowsAPriorityPastTheChoicesAsTheNearestOne() {
    ControllerStandIn standIn = ControllerStandIn.get();
    synchronized (standIn) {
      // bump() makes the new priority visible to the next refresh; 12 is outside the choices the
      // box offers.
      standIn.controller(0).task(3).priority = 12;
      standIn.controller(0).task(3).bump();
    }
    TestSupport.waitFor(() -> {
      TestSupport.refresh();
      return task(3).priority.equals("12");
    }, "priority 12");
    select(3);
    TestSupport.click(item(2, "Modify..."));
    ModifyTaskBox box = TestSupport.window(ModifyTaskBox.class);
    // The box has no entry for 12, so it preselects the nearest choice it offers, 10.
    assertEquals("10", TestSupport.find(box, JComboBox.class).getSelectedItem());
    TestSupport.click(TestSupport.button(box, "Cancel"));
  }

  @Test
  public void modifySchedulesABackupThroughItsSchedulePage() {
    Calendar calendar = Calendar.getInstance();
    // The spinner is given this fixed time so the start time the database reads back can be
    // compared as text.
    calendar.set(2027, Calendar.JANUARY, 2, 23, 30, 0);
    select(1);
    TestSupport.click(item(2, "Modify..."));
    ScheduleBackupPage schedule = TestSupport.window(ScheduleBackupPage.class);
    TestSupport.onEdt(() -> {
      combos(schedule).get(0).setSelectedItem("3");
      combos(schedule).get(1).setSelectedItem("Weekly");
      // Picking At: makes the box send the spinner's time as the start time.
      TestSupport.button(schedule, "At:").doClick();
      TestSupport.find(schedule, JSpinner.class).setValue(calendar.getTime());
    });
    TestSupport.click(TestSupport.button(schedule, "OK"));
    TestSupport.waitFor(() -> {
      TestSupport.refresh();
      // The start time comes back as text in a month/day/year, 12-hour format, so the expected
      // string is that same calendar value in that form.
      return task(1).priority.equals("3") && task(1).startTime.equals("01/02/27 11:30:00 PM")
          && task(1).interval.equals("Weekly");
    }, "priority 3, start 01/02/27 11:30:00 PM, weekly");
  }

  @Test
  public void theRestoreRedundancyPageRefusesATimeOnceStartedAndChangesPriority() {
    select(0);
    TestSupport.click(item(2, "Modify..."));
    RestoreRedundancySchedulePage schedule = TestSupport.window(RestoreRedundancySchedulePage.class);
    // Task 0 is already Active, so a request to set its start time is refused with the
    // controller's reason.
    TestSupport.onEdt(() -> TestSupport.button(schedule, "At:").doClick());
    TestSupport.click(TestSupport.button(schedule, "OK"));
    assertEquals("The Requested Operation Failed: Task 0 (Restore Redundancy) has started; its start time cannot change",
        TestSupport.errorText());

    // A fresh box that changes only the priority is accepted, which shows the refusal above
    // applied to the time alone.
    select(0);
    TestSupport.click(item(2, "Modify..."));
    RestoreRedundancySchedulePage again = TestSupport.window(RestoreRedundancySchedulePage.class);
    TestSupport.onEdt(() -> combos(again).get(0).setSelectedItem("9"));
    TestSupport.click(TestSupport.button(again, "OK"));
    TestSupport.waitFor(() -> {
      TestSupport.refresh();
      return task(0).priority.equals("9");
    }, "priority 9");
  }

  // ---------------------------------------------------------------- the page's and data's rules

  static TaskDescriptor made(int number, String operation, String status) {
    // Only a bare run of fields with priority 5 is built, which is enough for the page to decide
    // which actions to enable.
    return new TaskDescriptor("<si:Task>" + number + "</si:Task><si:Operation>" + operation
        + "</si:Operation><si:Status>" + status + "</si:Status><si:Priority>5</si:Priority>");
  }

  // the enabled Modify, Suspend, Resume, Cancel, Delete for the tasks given, all selected
  static String enabled(TaskDescriptor... tasks) {
    // Replaces the page's list with the given tasks, redraws, selects every row, and reads Modify,
    // Suspend, Resume, Cancel and Delete in that order as 1 or 0; for example, "11010" means
    // Modify, Suspend and Cancel are on. At least one task is required for the row interval.
    String[] result = {""};
    TestSupport.onEdt(() -> {
      ArrayList list = new ArrayList();
      for (TaskDescriptor task : tasks) list.add(task);
      page.taskTable.clearSelection();
      page.taskList = list;
      page.taskTableModel.updateDisplay();
      page.taskTable.setRowSelectionInterval(0, tasks.length - 1);
      javax.swing.Action[] actions = {page.modifyAction, page.suspendAction, page.resumeAction, page.cancelAction, page.deleteAction};
      for (javax.swing.Action action : actions) {
        result[0] += action.isEnabled() ? "1" : "0";
      }
      // Clearing the selection leaves no fake rows selected for later actions on the page.
      page.taskTable.clearSelection();
    });
    return result[0];
  }

  @Test
  public void theActionsFollowTheSelectedTasksStatusAndOperation() {
    assertEquals("11010", enabled(made(1, "Backup System Configuration", "Pending")));
    assertEquals("11010", enabled(made(1, "Backup System Configuration", "Active")));
    assertEquals("10110", enabled(made(1, "Backup System Configuration", "Suspended")));
    assertEquals("00001", enabled(made(1, "Backup System Configuration", "Completed")));
    assertEquals("00001", enabled(made(1, "Backup System Configuration", "Canceled")));
    // a rebuild is never canceled; an active format is neither suspended nor canceled
    assertEquals("11000", enabled(made(1, "Restore Redundancy", "Active")));
    assertEquals("10000", enabled(made(1, "Format Device", "Active")));
    // several tasks: only what every one of them allows, and never Modify
    assertEquals("01010", enabled(made(1, "Backup System Configuration", "Pending"), made(2, "Backup System Configuration", "Active")));
    assertEquals("01000", enabled(made(1, "Restore Redundancy", "Active"), made(2, "Backup System Configuration", "Pending")));
    assertEquals("00000", enabled(made(1, "Backup System Configuration", "Suspended"), made(2, "Backup System Configuration", "Completed")));
  }

  /**
   * Task 7 is fed straight into processNewData with UpdateCount and TickCount both set to ticks,
   * so each call reads as a change; with 10000 total units, done/100 is the percentage.
   */
  static void read(TaskDatabase database, int ticks, int done, String status) {
    Message message = new Message();
    message.response = "<si:TaskInfo><si:Task>7</si:Task><si:Operation>Restore Redundancy</si:Operation>"
        + "<si:Status>" + status + "</si:Status><si:Priority>5</si:Priority><si:StartTime>Immediately</si:StartTime>"
        + "<si:UpdateCount>" + ticks + "</si:UpdateCount><si:CompletedUnits>" + done + "</si:CompletedUnits>"
        + "<si:TotalUnits>10000</si:TotalUnits><si:TickCount>" + ticks + "</si:TickCount></si:TaskInfo>";
    database.processNewData(message);
  }

  @Test
  public void aHeldTaskKeepsItsRemainingTimeHistoryBetweenReads() {
    // This TaskDatabase is separate from the program's own, so nothing the page shows is affected.
    TaskDatabase database = new TaskDatabase(TestSupport.databases());
    read(database, 0, 0, "Active");
    TaskDescriptor first = (TaskDescriptor)database.getTaskList().get(0);
    // A single read gives no rate yet, so remaining is N/A while progress is 0 of 10000 units.
    assertEquals("N/A", first.remaining);
    assertEquals("0 %", first.progress);

    // 1000 blocks in 10 s, then 1000 more in 10 s: 100 blocks a second, 8000 left
    read(database, 100, 1000, "Active");
    read(database, 200, 2000, "Active");
    TaskDescriptor task = (TaskDescriptor)database.getTaskList().get(0);
    // The same task number on each read updates the held descriptor instead of adding one, which
    // is what keeps its history.
    assertEquals(1, database.getTaskList().size());
    // 1000 units per 100 ticks (10 s) is 100 units a second; 8000 left / 100 = 80 s, which is
    // 00:01:20, and 2000/10000 is 20 %.
    assertEquals("00:01:20", task.remaining);
    assertEquals("20 %", task.progress);

    // a suspended task drops its estimate and starts over when it runs again
    read(database, 300, 2000, "Suspended");
    assertEquals("N/A", ((TaskDescriptor)database.getTaskList().get(0)).remaining);
    assertEquals("", ((TaskDescriptor)database.getTaskList().get(0)).progress);
    // The first Active read after the suspension only starts a new history, so the estimate is
    // still N/A.
    read(database, 400, 3000, "Active");
    assertEquals("N/A", ((TaskDescriptor)database.getTaskList().get(0)).remaining);
    read(database, 500, 4000, "Active");
    // From 3000 to 4000 units in 100 ticks is again 100 a second; 6000 left gives 60 s, or
    // 00:01:00.
    assertEquals("00:01:00", ((TaskDescriptor)database.getTaskList().get(0)).remaining);
  }

  @Test
  public void theDatabaseFetchesNewAndChangedTasksAndDropsGoneOnes() {
    TaskDatabase database = TestSupport.databases().taskDatabase;
    // The update counts taken before the change show that only the bumped task is re-read.
    int untouched = task(3).internalUpdateCount;
    int bumped = task(1).internalUpdateCount;
    ControllerStandIn standIn = ControllerStandIn.get();
    synchronized (standIn) {
      ControllerStandIn.Controller controller = standIn.controller(0);
      controller.remove(controller.task(2));
      controller.task(1).priority = 2;
      controller.task(1).bump();
      ControllerStandIn.Task task = new ControllerStandIn.Task();
      // nextTask gives the next free number, 4 after scenario tasks 0 to 3, which the wait looks
      // up.
      task.number = controller.nextTask++;
      task.operation = "Backup System Configuration";
      controller.add(task);
    }
    TestSupport.waitFor(() -> {
      TestSupport.refresh();
      return task(2) == null && task(4) != null && task(1).priority.equals("2");
    }, "task 2 dropped, task 4 fetched, task 1 re-read");
    // One bump costs task 1 exactly one more read, and task 3, which was untouched, is not read
    // again.
    assertEquals(bumped + 1, task(1).internalUpdateCount);
    assertEquals(untouched, task(3).internalUpdateCount);
    // Task 0 is still held, so the lowest task number stays 0.
    assertEquals(0, database.getMinTaskNumber());
    // The page then lists tasks 0, 1, 3 and 4.
    TestSupport.waitFor(() -> rows() == 4, "page follows");
  }
}
