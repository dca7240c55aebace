import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Window > Event Log against the stand-in: the list and its sort, the options window, alerts,
 * e-mail and purge. The controller's own events (a disk failing, say) are added to the stand-in
 * as the device would add them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EventTest {
  static StorageManagementUtility main;
  static EventSummaryPage page;

  @BeforeClass
  public static void startProgram() throws Exception {
    // Removing the keys of the program's package node before start makes the options and table
    // settings begin from their defaults; child nodes are left as they are.
    Preferences.userNodeForPackage(StorageManagementUtility.class).clear();
    main = TestSupport.start("default.txt");
    // The page stays open for the whole class; reopensWithAStoredSortOnAFieldItDoesNotKnow
    // replaces it with a new one.
    TestSupport.clickMenu("Window", "Event Log");
    page = TestSupport.window(EventSummaryPage.class);
  }

  // an event the controller makes itself, brought in by the program's poll
  static void controllerEvent(String level, String text) {
    ControllerStandIn standIn = ControllerStandIn.get();
    // The event is added while holding ControllerStandIn's own lock, so it does not interleave
    // with other code synchronized on that object.
    synchronized (standIn) {
      standIn.controller(0).addEvent(level, text);
    }
    TestSupport.refresh();
    // Polling for the text in column 5 rather than the count means an event is recognised even
    // when other events arrive alongside it.
    TestSupport.waitFor(() -> column(5).contains(text), "event " + text + " listed");
  }

  static ArrayList<String> column(int field) {
    // Returns one model column as strings, in the table's current row order, so sort checks can
    // compare it with a sorted copy.
    return Pages.column(page.eventTableModel, field);
  }

  static AbstractButton pageItem(String text) {
    // Looks the item up by its text in menu 1 of the page's menu bar.
    return Pages.menuItem(page, 1, text);
  }

  // opens the options window from the page, sets the boxes and presses Apply
  static EventOptionsFrame options(boolean error, boolean warning, boolean beep, boolean flash, boolean email) {
    TestSupport.click(pageItem("Event Log Options"));
    EventOptionsFrame frame = TestSupport.window(EventOptionsFrame.class);
    TestSupport.onEdt(() -> {
      frame.ErrorCheckBox.setSelected(error);
      frame.WarningCheckBox.setSelected(warning);
      frame.BeepCheckBox.setSelected(beep);
      frame.IconFlashCheckBox.setSelected(flash);
      frame.EmailCheckBox.setSelected(email);
      frame.SMTPHostField.setText("127.0.0.1");
      frame.ToField.setText("admin@localhost");
      frame.FromField.setText("array@localhost");
    });
    TestSupport.click(frame.ApplyButton);
    return frame;
  }

  static void closePopUps() {
    // Disposes Event Alert dialogs one at a time until none is showing, so pop-ups left by earlier
    // tests don't disturb the next check.
    for (Dialog popUp; (popUp = Pages.showingDialog("Event Alert")) != null;) {
      TestSupport.onEdt(popUp::dispose);
    }
  }

  static void answer(String title, String button) {
    // Waits for the titled dialog before looking it up again to press the button, since the dialog
    // may appear after the triggering click returns.
    TestSupport.waitFor(() -> Pages.showingDialog(title) != null, title);
    TestSupport.click(TestSupport.button(Pages.showingDialog(title), button));
  }

  @Test
  public void listsFollowsAndSortsEvents() {
    controllerEvent("Warning", "Disk 1 slow");
    controllerEvent("Error", "Disk 2 failed");
    // The count comes from the event database, so the table must show every stored event.
    int count = TestSupport.databases().eventDatabase.getEventList().size();
    assertEquals(count, column(5).size());
    assertTrue(column(2).contains("Application"));
    TestSupport.waitFor(() -> page.eventCountLabel.getText().equals(" Event Count: " + count), "count label");

    // a double-click on the EventLevel header sorts on it, a second one turns the order round
    for (String direction : new String[] {"ascending", "descending"}) {
      Pages.clickHeader(page.eventTable, 4, 2);
      ArrayList<String> levels = column(4);
      ArrayList<String> sorted = new ArrayList<String>(levels);
      // A null comparator sorts by the strings' natural order.
      sorted.sort(direction.equals("ascending") ? null : java.util.Collections.reverseOrder());
      assertEquals(direction, sorted, levels);
      // Both indexes would be -1 if neither level were listed, so this fails unless at least one
      // of the two events is shown.
      assertTrue(levels.indexOf("Error") != levels.indexOf("Warning"));
    }
    // The sort is stored under the field's name, not its index.
    assertEquals("EventLevel", page.preferences.get("Table Sort Field0", ""));

    // Options > Fields...: a column unticked leaves the table
    TestSupport.click(pageItem("Fields..."));
    FieldsBox fields = TestSupport.window(FieldsBox.class);
    // Clicking the EventType check box unticks that field before OK.
    TestSupport.click(TestSupport.button(fields, "EventType"));
    TestSupport.click(TestSupport.button(fields, "OK"));
    TestSupport.onEdt(() -> assertEquals(5, page.eventTable.getColumnCount()));
  }

  @Test
  public void rightReleaseBelowTheRowsSelectsNothing() {
    TestSupport.onEdt(() -> page.eventTable.clearSelection());
    Pages.releaseBelowRows(page.eventTable);
    assertEquals(-1, page.eventTable.getSelectedRow());
  }

  @Test
  public void reopensWithAStoredSortOnAFieldItDoesNotKnow() {
    // The page is closed before the bad value is stored, so the reopened page reads it while
    // building its table.
    TestSupport.onEdt(page::closeFrame);
    page.preferences.put("Table Sort Field0", "EventCode");
    TestSupport.clickMenu("Window", "Event Log");
    page = TestSupport.window(EventSummaryPage.class);
    // The unknown field gives way to field 0, and its name, EventDate, is written back over the
    // stored one.
    assertEquals(0, page.sortDescriptors[0].field);
    assertEquals("EventDate", page.preferences.get("Table Sort Field0", ""));
  }

  @Test
  public void optionsAreSavedAndReadBack() {
    // Error on and Warning off, beep and flash on, e-mail off: a mix so each box's saved value is
    // told apart on reading back.
    EventOptionsFrame frame = options(true, false, true, true, false);
    File log = new File("target/options-events.log");
    TestSupport.onEdt(() -> {
      frame.LogFileField.setText(log.getPath());
      frame.PurgeFileField.setText("target/options-purge.txt");
    });
    // OK saves and closes, unlike Apply, which leaves the window open.
    TestSupport.click(frame.OKButton);
    assertFalse(frame.isShowing());

    // The static condition is put back after the second frame is built, so it holds the same value
    // it had before the check.
    String condition = EventEmail.eventTypeCondition;
    TestSupport.onEdt(() -> {
      // A new frame built from the databases shows what the preferences hold, not what the first
      // frame's fields held.
      EventOptionsFrame again = new EventOptionsFrame(TestSupport.databases());
      assertTrue(again.ErrorCheckBox.isSelected());
      assertFalse(again.WarningCheckBox.isSelected());
      assertTrue(again.BeepCheckBox.isSelected());
      assertTrue(again.IconFlashCheckBox.isSelected());
      assertFalse(again.EmailCheckBox.isSelected());
      assertEquals(log.getPath(), again.LogFileField.getText());
      assertEquals("target/options-purge.txt", again.PurgeFileField.getText());
      again.dispose();
    });
    EventEmail.eventTypeCondition = condition;
    // the host the user set is the one EventEmail sends to
    assertEquals("127.0.0.1", EventOptionsFrame.preferences.get(EventEmail.MAILSMTPHOST, ""));
  }

  @Test
  public void cancelKeepsTheSavedAlertLevels() {
    // The saved state is Error alone; the boxes are then changed without Apply before Cancel.
    EventOptionsFrame frame = options(true, false, false, false, false);
    TestSupport.onEdt(() -> {
      frame.ErrorCheckBox.setSelected(false);
      frame.WarningCheckBox.setSelected(true);
    });
    TestSupport.click(frame.CancelButton);
    assertTrue(EventEmail.eventTypeCondition.contains("Error"));
    assertFalse(EventEmail.eventTypeCondition.contains("Warning"));
    // opened again, the window shows what is saved
    TestSupport.click(pageItem("Event Log Options"));
    TestSupport.onEdt(() -> {
      // The window reopened from the page is the same frame object, and Cancel has put its boxes
      // back to the saved levels.
      assertTrue(frame.ErrorCheckBox.isSelected());
      assertFalse(frame.WarningCheckBox.isSelected());
    });
    // All alerts off and the window hidden, so later tests start with no pop-up, flash or mail.
    options(false, false, false, false, false).setVisible(false);
  }

  @Test
  public void alertsAtOrAbovePopUpLevel() {
    closePopUps();
    options(false, true, false, true, false);
    // Lowering the pop-up level to Warning lets the second event raise a pop-up; finally puts back
    // Error, the level the other tests rely on.
    main.popUpLevel = "Warning";
    try {
      controllerEvent("Informational", "Spare created");
      // Two empty tasks on the event thread let already-queued work run before asserting that no
      // pop-up appeared.
      TestSupport.onEdt(() -> {});
      TestSupport.onEdt(() -> {});
      assertEquals(null, Pages.showingDialog("Event Alert"));
      // An Informational event is below the Warning level, so the icon does not flash either.
      assertFalse(IconAlert.flashTimer.isRunning());

      controllerEvent("Warning", "Disk 3 temperature high");
      TestSupport.waitFor(() -> Pages.showingDialog("Event Alert") != null, "alert pop-up");
      Dialog popUp = Pages.showingDialog("Event Alert");
      assertTrue(TestSupport.button(popUp, "OK") != null);
      TestSupport.onEdt(popUp::dispose);
      // Flashing was ticked, so the Warning event starts the timer, and it keeps running after the
      // pop-up is closed.
      assertTrue(IconAlert.flashTimer.isRunning());

      TestSupport.click(pageItem("Turn off current alert"));
      // The page's menu item stops the flashing.
      assertFalse(IconAlert.flashTimer.isRunning());
    } finally {
      main.popUpLevel = "Error";
    }
  }

  @Test
  public void mailsCheckedLevels() throws Exception {
    // EventEmail gives JavaMail the host alone, so mail goes to SMTP's standard port 25; another run
    // of this test on the machine may hold it for a while
    GreenMail greenMail = null;
    // Tries up to 30 times, 2 seconds apart, so it waits about a minute in all for port 25 to come
    // free. The server that failed to start is stopped before the next one is made, and the last
    // failure is rethrown.
    for (int tries = 1; greenMail == null; tries++) {
      GreenMail server = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
      try {
        server.start();
        greenMail = server;
      } catch (IllegalStateException e) {
        server.stop();
        if (tries == 30) {
          throw e;
        }
        TestSupport.sleep(2000);
      }
    }
    try {
      // Error and E-mail on, Warning off, so only the first event below should be mailed.
      options(true, false, false, false, true);
      controllerEvent("Error", "Disk 4 failed");
      assertTrue(greenMail.waitForIncomingEmail(15000, 1));
      javax.mail.internet.MimeMessage mail = greenMail.getReceivedMessages()[0];
      assertTrue(GreenMailUtil.getBody(mail).contains("Disk 4 failed"));
      assertEquals("admin@localhost", mail.getAllRecipients()[0].toString());

      controllerEvent("Warning", "Disk 4 slow");
      // A second mail must not arrive within 2 seconds: the Warning level is not ticked.
      assertFalse(greenMail.waitForIncomingEmail(2000, 2));
    } finally {
      // Alerts and mail are turned off again and any Error pop-up is closed before the server
      // stops.
      options(false, false, false, false, false).setVisible(false);
      closePopUps();
      greenMail.stop();
    }
  }

  @Test
  public void receiveClosesItsMailServerConnection() throws Exception {
    // A free port keeps this POP3 server clear of any other running on the machine.
    int port = TestSupport.freePort();
    GreenMail greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_POP3));
    greenMail.start();
    try {
      // The mail account's address, login and password; Receive logs in with the login and
      // password.
      greenMail.setUser("admin@localhost", "admin", "secret");
      EventEmail.preferences.put(EventEmail.MAILSMTPHOST, "127.0.0.1");
      // Receive hands JavaMail the system properties, where the POP3 port is read
      System.setProperty("mail.pop3.port", Integer.toString(port));
      // an inbox without the event mail
      assertNull(EventEmail.Receive("admin", "secret"));
      // Once Receive returns, no connection to the server's port may still be open.
      assertEquals(0, connectionsTo(port));
    } finally {
      System.clearProperty("mail.pop3.port");
      greenMail.stop();
    }
  }

  // the client ends of the TCP connections established to that port (the test runs in its own network)
  static int connectionsTo(int port) throws IOException {
    int count = 0;
    for (String table : new String[] {"/proc/net/tcp", "/proc/net/tcp6"}) {
      for (String line : Files.readAllLines(new File(table).toPath())) {
        String[] fields = line.trim().split("\\s+");
        count += fields[2].endsWith(String.format(":%04X", port)) && fields[3].equals("01") ? 1 : 0;
      }
    }
    return count;
  }

  @Test
  public void purgesWithAndWithoutSave() throws Exception {
    File log = new File("target/purge-events.log");
    File saved = new File("target/purge-saved.txt");
    // The log starts absent, and the save file starts with "old" so an overwrite can be detected.
    log.delete();
    Files.write(saved.toPath(), "old\n".getBytes());
    // Turning logFileGen on makes new events go to the log file; finally turns it off again.
    main.logFileGen = true;
    try {
      // Apply hands both files to the main window: new events go to that log, and purges empty it
      EventOptionsFrame frame = options(false, false, false, false, false);
      TestSupport.onEdt(() -> {
        frame.LogFileField.setText(log.getPath());
        frame.PurgeFileField.setText(saved.getPath());
      });
      TestSupport.click(frame.ApplyButton);
      assertEquals(saved.getPath(), main.purgeFilePath);
      controllerEvent("Warning", "Disk 5 slow");
      assertTrue(new String(Files.readAllBytes(log.toPath())).contains("Disk 5 slow"));
      int count = column(5).size();

      TestSupport.click(frame.PurgeLogButton);
      // Cancel at the save prompt purges nothing.
      answer("Save ?", "Cancel");
      assertEquals(count, column(5).size());

      TestSupport.click(frame.PurgeLogButton);
      // No purges without saving: the list, the log file and the count label all go to empty.
      answer("Save ?", "No");
      TestSupport.waitFor(() -> column(5).isEmpty(), "list emptied");
      assertEquals(0, log.length());
      assertEquals(" Event Count: 0", page.eventCountLabel.getText());

      // purged events are not fetched again; new ones are
      controllerEvent("Error", "Disk 6 failed");
      // Only the new event is listed, so the purged events were not brought back by the refresh.
      assertEquals(1, column(5).size());

      TestSupport.click(frame.PurgeLogButton);
      answer("Save ?", "Yes");
      TestSupport.waitFor(() -> chooser() != null, "file chooser");
      TestSupport.onEdt(() -> {
        // Both calls run in one task on the event thread, selecting the file and approving it as
        // the user would.
        chooser().setSelectedFile(saved.getAbsoluteFile());
        chooser().approveSelection();
      });
      // The save file already exists, so an overwrite prompt follows; Yes replaces its content, as
      // the missing "old" shows.
      answer("Overwrite ?", "Yes");
      TestSupport.waitFor(() -> column(5).isEmpty(), "list emptied");
      String text = new String(Files.readAllBytes(saved.toPath()));
      assertTrue(text.contains("Disk 6 failed"));
      assertFalse(text.contains("old"));
      assertEquals(0, log.length());
      TestSupport.onEdt(() -> frame.setVisible(false));
    } finally {
      main.logFileGen = false;
    }
  }

  static JFileChooser chooser() {
    // Searches every showing dialog for a JFileChooser and returns the first found, or null.
    for (Window window : Window.getWindows()) {
      if (window.isShowing() && window instanceof Dialog) {
        JFileChooser chooser = TestSupport.find((Dialog)window, JFileChooser.class);
        if (chooser != null) {
          return chooser;
        }
      }
    }
    return null;
  }

  @Test
  public void popUpLevelsAndFailedSave() {
    // The first argument is the event's level and the second the pop-up level: an event reaches it
    // when it is at least as severe, and "Disabled" is reached by nothing.
    assertTrue(EventDatabase.reachesPopUpLevel("Error", "Error"));
    assertTrue(EventDatabase.reachesPopUpLevel("Error", "Informational"));
    assertTrue(EventDatabase.reachesPopUpLevel("Warning", "Warning"));
    assertFalse(EventDatabase.reachesPopUpLevel("Warning", "Error"));
    assertFalse(EventDatabase.reachesPopUpLevel("Informational", "Warning"));
    assertFalse(EventDatabase.reachesPopUpLevel("Error", "Disabled"));

    // a purge whose save fails purges nothing
    EventDatabase events = TestSupport.databases().eventDatabase;
    events.UpdateApplicationEvents("Informational", "Test event");
    int count = events.getEventList().size();
    // The save goes to a folder that does not exist, so it fails, and the event count must be
    // unchanged.
    events.purgeWithSave("target/none.log", "target/no-such-folder/purge.txt");
    assertEquals(count, events.getEventList().size());
  }
}
