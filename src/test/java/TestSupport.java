import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import static org.junit.Assert.fail;

/**
 * Starts the program against the in-process controller stand-in and helps tests drive its windows.
 * Each test class runs in a JVM of its own (see the pom), so the program starts once a class.
 */
public class TestSupport {
  /**
   * Counts update notifications, so a reload can tell a rebuild that follows it from one before
   * it.
   */
  private static int initializations;
  private static boolean started;

  /**
   * Loads the scenario (a file under stubs/scenarios) and starts the program through main, or, when
   * it already runs, makes it rebuild its databases from the reloaded stand-in.
   */
  public static StorageManagementUtility start(String scenario) {
    String path = "stubs/scenarios/" + scenario;
    // The program starts once per JVM; later calls only reload ControllerStandIn and rebuild.
    if (!started) {
      started = true;
      // before StorageManagementUtility loads: it takes its configuration node when it does
      try {
        Preferences.userRoot().node("/Sam").removeNode();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
      System.setProperty("standin.scenario", path);
      ControllerStandIn.get().load(path);
      StorageManagementUtility.main(new String[0]);
      waitFor(() -> StorageManagementUtility.storageManagementUtility != null
          && StorageManagementUtility.storageManagementUtility.hostConnectionTreePane != null, "main window");
      // Added only after the main window exists, because databases() goes through its field.
      databases().addUpdateListener(() -> initializations++);
      waitFor(() -> databases().state == 3, "databases running");
    } else {
      // Taken before refresh, so a notification already counted cannot pass the wait.
      int before = initializations;
      ControllerStandIn.get().load(path);
      databases().refresh();
      waitFor(() -> initializations > before && databases().state == 3, "databases rebuilt");
    }
    // Lets events queued by the rebuild run before the caller looks at the windows.
    onEdt(() -> {});
    return StorageManagementUtility.storageManagementUtility;
  }

  public static DatabaseManager databases() {
    return StorageManagementUtility.storageManagementUtility.databaseManager;
  }

  /**
   * Asks for fresh update counts, then waits until the re-reads they start have been answered: each
   * probe goes through the same mailbox behind the requests queued before it.
   */
  public static void refresh() {
    databases().refresh();
    // Several rounds, since an answer in one round can queue further re-reads behind that round's
    // probe.
    for (int round = 0; round < 4; round++) {
      final boolean[] answered = {false};
      databases().commManager.sendMessage("Get",
          "<si:Request><si:Type>ControllerInfo</si:Type><si:Qualifier>First</si:Qualifier></si:Request>",
          new AbstractMessageHandler() {
            public void handleMessage(Message message) { answered[0] = true; }
            // An error counts as an answer, so a failing probe does not hang the wait.
            public void handleError(Message message) { answered[0] = true; }
          });
      waitFor(() -> answered[0], "probe answered");
    }
    // Lets the event thread apply what the answers queued.
    onEdt(() -> {});
  }

  /**
   * A TCP port free on this machine just now, for an agent or a mail server of a test. It is taken
   * below the ephemeral range: a reconnect to an ephemeral port with no listener can be given that
   * same port and connect to itself, holding the port when a test starts the agent there again.
   */
  public static int freePort() throws IOException {
    for (int port = 20000; port < 32768; port++) {
      // try-with-resources closes the socket before returning, so the port stays free only until
      // something else binds it.
      try (ServerSocket socket = new ServerSocket(port)) {
        return port;
      } catch (IOException taken) {
      }
    }
    throw new IOException("no free port below 32768");
  }

  public static void waitFor(BooleanSupplier condition, String what) {
    // A 15 s limit, polled every 50 ms.
    long end = System.currentTimeMillis() + 15000;
    while (System.currentTimeMillis() < end) {
      // RuntimeExceptions, including onEdt's wrapping of a failure on the event thread, count as
      // not yet; Errors such as AssertionError end the wait at once.
      try {
        if (condition.getAsBoolean()) {
          return;
        }
      } catch (RuntimeException e) {
        // not ready yet
      }
      sleep(50);
    }
    // the threads' stacks tell a hang from a slow machine
    for (java.util.Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
      System.err.println(entry.getKey() + " " + java.util.Arrays.toString(entry.getValue()).replace(", ", "\n  "));
    }
    // fail throws, so the method returns only when the condition held.
    fail("timed out waiting for " + what);
  }

  public static <T extends Window> T window(Class<T> type) {
    final Object[] found = {null};
    waitFor(() -> {
      for (Window window : Window.getWindows()) {
        // The first showing window of the type in getWindows order; hidden or disposed ones are
        // passed over.
        if (type.isInstance(window) && window.isShowing()) {
          found[0] = window;
          return true;
        }
      }
      return false;
    }, "a " + type.getName() + " window");
    // Lets the window handle the events its showing queued before the test touches it.
    onEdt(() -> {});
    return type.cast(found[0]);
  }

  /** Clicks on the event thread without waiting for a modal box the click opens. */
  public static void click(AbstractButton button) {
    SwingUtilities.invokeLater(button::doClick);
    // Returns once the click has been handled, or once a modal box it opened pumps events.
    onEdt(() -> {});
  }

  public static void onEdt(Runnable runnable) {
    try {
      // invokeAndWait cannot be called from the event thread, so code already on it runs directly.
      if (SwingUtilities.isEventDispatchThread()) {
        runnable.run();
      } else {
        SwingUtilities.invokeAndWait(runnable);
      }
    } catch (Exception e) {
      // A failure inside the runnable reaches the caller wrapped in this RuntimeException.
      throw new RuntimeException(e);
    }
  }

  public static Thread open(Runnable runnable) {
    Thread thread = new Thread(runnable);
    // A daemon, so a box left open does not keep the JVM alive.
    thread.setDaemon(true);
    thread.start();
    return thread;
  }

  /** Finds an item of the main window's menu bar by the texts of its menu and item, and clicks it. */
  public static void clickMenu(String menu, String item) {
    JMenuBar bar = StorageManagementUtility.storageManagementUtility.getJMenuBar();
    for (int index = 0; index < bar.getMenuCount(); index++) {
      JMenu candidate = bar.getMenu(index);
      // getMenu gives null for a menu bar entry that is not a JMenu.
      if (candidate != null && candidate.getText().equals(menu)) {
        for (Component component : candidate.getMenuComponents()) {
          if (component instanceof AbstractButton && ((AbstractButton)component).getText().equals(item)) {
            click((AbstractButton)component);
            return;
          }
        }
      }
    }
    fail("no menu item " + menu + " > " + item);
  }

  /** Clicks a main menu item once the menu has caught up with the databases and enabled it. */
  public static void clickMenu(String menu, JMenuItem item) {
    waitFor(item::isEnabled, item.getText() + " enabled");
    clickMenu(menu, item.getText());
  }

  /** Whether the main window's menu bar has a menu of that text. */
  public static boolean hasMenu(String text) {
    final boolean[] found = {false};
    onEdt(() -> {
      JMenuBar bar = StorageManagementUtility.storageManagementUtility.getJMenuBar();
      for (int index = 0; index < bar.getMenuCount(); index++) {
        found[0] |= bar.getMenu(index).getText().equals(text);
      }
    });
    return found[0];
  }

  /** Waits for a showing option pane (a confirmation or a message), presses the button of that text and returns the message. */
  public static String answer(String button) {
    final JDialog[] found = {null};
    waitFor(() -> {
      for (Window window : Window.getWindows()) {
        if (window instanceof JDialog && window.isShowing() && find((JDialog)window, JOptionPane.class) != null) {
          found[0] = (JDialog)window;
          return true;
        }
      }
      return false;
    }, "an option pane");
    String message = String.valueOf(find(found[0], JOptionPane.class).getMessage());
    click(button(found[0], button));
    return message;
  }

  /** Finds a button by its text among a container's components. */
  public static AbstractButton button(Container container, String text) {
    // Depth first; the first match wins, null when none.
    for (Component component : container.getComponents()) {
      if (component instanceof AbstractButton && text.equals(((AbstractButton)component).getText())) {
        return (AbstractButton)component;
      }
      if (component instanceof Container) {
        AbstractButton found = button((Container)component, text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** The first component of a type inside a container, searched depth first; null when none. */
  public static <T extends Component> T find(Container container, Class<T> type) {
    for (Component component : container.getComponents()) {
      if (type.isInstance(component)) {
        return type.cast(component);
      }
      if (component instanceof Container) {
        T found = find((Container)component, type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** RAID group n as the program's database holds it. */
  public static RaidGroupDescriptor group(int raidGroup) {
    return databases().raidGroupDatabase.get(raidGroup);
  }

  /** The index-th segment of a device as the program's database holds it. */
  public static SegmentDescriptor segment(int device, int index) {
    return (SegmentDescriptor)databases().deviceDatabase.getDevice(device).segmentArray.get(index);
  }

  /** The titles of the main window's tree nodes, depth first. */
  public static java.util.List<String> treeTitles() {
    java.util.List<String> titles = new java.util.ArrayList<String>();
    onEdt(() -> {
      javax.swing.JTree tree = find(StorageManagementUtility.storageManagementUtility.hostConnectionTreePane, javax.swing.JTree.class);
      java.util.Enumeration nodes = ((javax.swing.tree.DefaultMutableTreeNode)tree.getModel().getRoot()).depthFirstEnumeration();
      while (nodes.hasMoreElements()) {
        titles.add(nodes.nextElement().toString());
      }
    });
    return titles;
  }

  /** Waits for an ErrorMessageBox, closes it and returns its message. */
  public static String errorText() {
    ErrorMessageBox box = window(ErrorMessageBox.class);
    // Read before dispose.
    String text = box.message;
    onEdt(box::dispose);
    return text;
  }

  static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      // Restores the interrupt flag so the caller can still see it.
      Thread.currentThread().interrupt();
    }
  }
}
