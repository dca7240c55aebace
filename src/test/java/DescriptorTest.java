/*
 * Builds TaskInfo and EventInfo record texts with fixed values, parses them with TaskDescriptor
 * and EventDescriptor, and checks the fields read and the compare results. The sort checks run
 * each pair of records on one text field and one number field in both directions, chosen so that
 * comparing numbers as text would give the wrong order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The first commit's own record parsing: TaskInfo and EventInfo records read by TaskDescriptor and
 * EventDescriptor, and their compare ordering two records on a text field and a number field.
 */
public class DescriptorTest {
  /**
   * Returns the inner text of a TaskInfo record without its outer tag; the si:Unknown element
   * makes the parse cope with a name outside the fields checked.
   */
  static String task(int number, String operation) {
    return "<si:Task>" + number + "</si:Task><si:Operation>" + operation + "</si:Operation>"
      + "<si:Params>RAID Group 0</si:Params><si:Status>Active</si:Status><si:Priority>5</si:Priority>"
      + "<si:StartTime>Immediately</si:StartTime><si:EndTime>N/A</si:EndTime><si:Unknown>x</si:Unknown>"
      + "<si:UpdateCount>7</si:UpdateCount><si:CompletedUnits>25</si:CompletedUnits>"
      + "<si:TotalUnits>100</si:TotalUnits><si:TickCount>50</si:TickCount>";
  }

  static String event(int number, String message) {
    return "<si:Event>" + number + "</si:Event><si:EventDate>12/12/26</si:EventDate>"
      + "<si:EventTime>05:10:00 AM</si:EventTime><si:EventSource>Controller 0 - Sil3124r5</si:EventSource>"
      + "<si:EventType>Controller</si:EventType><si:EventLevel>Warning</si:EventLevel>"
      + "<si:Unknown>x</si:Unknown><si:EventMessage>" + message + "</si:EventMessage>";
  }

  @Test
  public void taskInfoIsParsed() {
    TaskDescriptor task = new TaskDescriptor(task(3, "Restore Redundancy"));
    assertEquals(3L, task.task);
    assertEquals("Restore Redundancy", task.operation);
    assertEquals("RAID Group 0", task.parameters);
    assertEquals("Active", task.status);
    // The priority text 5 is read into the int field intPriority.
    assertEquals(5, task.intPriority);
    assertEquals("7", task.updateCount);
    assertEquals(25L, task.blocksDone);
    assertEquals(100L, task.totalBlocks);
    assertEquals(50L, task.tickCount);
    // 25 of 100 units done reads as the progress text "25 %", space included.
    assertEquals("25 %", task.progress);
    assertEquals("Restore Redundancy", task.getFieldValue(TaskDescriptor.FIELD_OPERATION));
  }

  @Test
  public void eventInfoIsParsed() {
    EventDescriptor event = new EventDescriptor(event(9, "Disk failed"));
    assertEquals(9, event.Event);
    assertEquals("12/12/26", event.EventDate);
    assertEquals("Controller 0 - Sil3124r5", event.EventSource);
    assertEquals("Warning", event.EventLevel);
    assertEquals("Disk failed", event.EventMessage);
    assertEquals("Disk failed", event.getFieldValue(5));
  }

  @Test
  public void tasksCompareOnTextAndNumberBothWays() {
    // As numbers 2 comes before 10, but as text "10" comes before "2", so a number field compared
    // as text would fail here; on the text field the operations starting B and R order the same
    // way as the numbers.
    TaskDescriptor low = new TaskDescriptor(task(2, "Backup System Configuration"));
    TaskDescriptor high = new TaskDescriptor(task(10, "Restore Redundancy"));
    for (int field : new int[] {TaskDescriptor.FIELD_TASK_ID, TaskDescriptor.FIELD_OPERATION}) {
      SortDescriptor ascending = new SortDescriptor(field, 1);
      // direction 1: a result of 1 puts the record first, so the lower one answers 1
      assertEquals(1, low.compare(high, ascending));
      assertEquals(-1, high.compare(low, ascending));
      ascending.toggleDirection();
      assertEquals(-1, low.compare(high, ascending));
      assertEquals(1, high.compare(low, ascending));
      // A record compared with itself answers 0 after the toggle.
      assertEquals(0, low.compare(low, ascending));
    }
  }

  @Test
  public void eventsCompareOnTextAndNumberBothWays() {
    EventDescriptor low = new EventDescriptor(event(2, "A disk failed"));
    EventDescriptor high = new EventDescriptor(event(10, "RAID Group 0 online"));
    // Field 5 is the message text, as getFieldValue(5) returned it above; "A disk failed" sorts
    // before "RAID Group 0 online".
    for (int field : new int[] {6, 5}) {
      SortDescriptor ascending = new SortDescriptor(field, 1);
      assertEquals(1, low.compare(high, ascending));
      assertEquals(-1, high.compare(low, ascending));
      ascending.toggleDirection();
      assertEquals(-1, low.compare(high, ascending));
      assertEquals(1, high.compare(low, ascending));
    }
    // Two records parsed from the same text compare 0 on the message field with direction 0 as
    // well.
    assertTrue(low.compare(new EventDescriptor(event(2, "A disk failed")), new SortDescriptor(5, 0)) == 0);
  }
}
