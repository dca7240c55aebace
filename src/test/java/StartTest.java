import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Cursor;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The program's start path against the stand-in: main, the connection, the database walk and the
 * main window with the tree, the device panel and the status bar.
 */
public class StartTest {
  @Test
  public void startShowsTheControllerItsDisksAndGroups() {
    StorageManagementUtility program = TestSupport.start("raid-reduced.txt");

    List<String> titles = TestSupport.treeTitles();
    assertTrue(titles.toString(), titles.contains("Controller 0 - Sil3124r5"));
    assertEquals(1, TestSupport.databases().raidGroupDatabase.getRaidGroupList(false).size());
    assertEquals("Reduced", TestSupport.databases().raidGroupDatabase.get(0).status);

    StringBuilder panelText = new StringBuilder();
    TestSupport.onEdt(() -> collectLabels(program.deviceChannelPanel, panelText));
    int devices = TestSupport.databases().deviceDatabase.getDeviceList().size();
    assertTrue(devices > 0);
    for (int device = 0; device < devices; device++) {
      // The trailing space keeps "Device 1" from matching "Device 10".
      assertTrue(panelText.toString(), panelText.indexOf("Device " + device + " ") >= 0);
    }
    assertTrue(panelText.toString(), panelText.indexOf("RAID Group 0") >= 0);

    assertEquals(" Controller: Sil3124r5", program.subsystemStatusLabel.getText());
    assertEquals(" Link Status: Up", program.link0Label.getText());
    assertTrue(program.isShowing());
  }

  /**
   * The lock order of a worker's setWait: the event thread holds the AWT tree lock (as focus
   * handling does) while a worker calls setWait, then asks the main window for its state.
   */
  @Test
  public void setWaitFromAWorkerLeavesTheEventThreadFree() throws Exception {
    StorageManagementUtility program = TestSupport.start("raid-reduced.txt");
    CountDownLatch done = new CountDownLatch(1);
    SwingUtilities.invokeLater(() -> {
      // The event thread holds the tree lock while the worker runs setWait.
      synchronized (program.getTreeLock()) {
        Thread worker = TestSupport.open(program::setWait);
        // The test spins until the worker blocks on a lock or ends. Only then does the call below
        // test the lock order.
        while (worker.getState() != Thread.State.BLOCKED && worker.getState() != Thread.State.TERMINATED) {
          Thread.onSpinWait();
        }
        // This calls into the main window while still holding the tree lock, with the worker
        // possibly waiting.
        program.getState();
      }
      done.countDown();
    });
    // The 10-second bound turns a deadlock into a test failure instead of a hang.
    assertTrue("the event thread is deadlocked", done.await(10, TimeUnit.SECONDS));
    TestSupport.waitFor(() -> program.getCursor().getType() == Cursor.WAIT_CURSOR, "the wait cursor");
    program.clearWait();
    TestSupport.waitFor(() -> program.getCursor().getType() == Cursor.DEFAULT_CURSOR, "the default cursor");
  }

  /**
   * A start that cannot build its main window ends, taking its splash screen down and freeing the
   * lock for the next start. Here the OEM file names the application longer than the window's
   * preferences node may be named.
   */
  @Test
  public void aStartThatCannotBuildItsWindowEnds() throws Exception {
    File folder = new File("target/failed-start");
    new File(folder, "logs").mkdirs();
    Files.write(new File(folder, "OEM.dat").toPath(),
        "ApplicationName=Serial ATA RAID Management Utility for PCI Express Host Bus Adapters\n".getBytes());
    // The program runs in its own JVM with its own preferences root. That way a start that leaves
    // no window cannot hold this test's process, and it does not touch the user's preferences.
    Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "-cp", System.getProperty("java.class.path"),
        "-Djava.util.prefs.userRoot=" + new File(folder, "prefs").getAbsolutePath(),
        "StorageManagementUtility")
        .directory(folder).redirectErrorStream(true).redirectOutput(new File(folder, "output.txt")).start();
    try {
      // waitFor returns true only if the process ended within 30 seconds.
      assertTrue("the program runs on without a window", process.waitFor(30, TimeUnit.SECONDS));
    } finally {
      // In finally, so a process that hangs does not outlive the test.
      process.destroyForcibly();
    }
  }

  private static void collectLabels(java.awt.Container container, StringBuilder text) {
    for (java.awt.Component component : container.getComponents()) {
      // A label's own children are not searched; only its text is kept.
      if (component instanceof JLabel) {
        text.append(((JLabel)component).getText()).append('\n');
      } else if (component instanceof java.awt.Container) {
        collectLabels((java.awt.Container)component, text);
      }
    }
  }
}
