/*
 * Checks the File, Window, Help and Debug menu items on a program started from legacy-groups.txt
 * before any test runs and kept in main. configure drives the Configuration box on the event
 * thread and waits for it to close. Tests then read the results back from main, its menu bar and
 * the user Preferences node /Sam/System/Configuration. A test that changes options sets them back
 * to Error with no legacy support and no resources, so later tests start from the same state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.prefs.Preferences;

import javax.swing.JMenu;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The File, Window, Help and Debug items against the stand-in: Configuration, Connections,
 * Resources, About and Nuke Metadata.
 */
public class SystemTest {
  /**
   * Shared by every test and set once before any test runs.
   */
  static StorageManagementUtility main;

  @BeforeClass
  public static void startProgram() {
    main = TestSupport.start("legacy-groups.txt");
  }

  static boolean hasItem(JMenu menu, String text) {
    // getItem gives null for separators, so those entries are skipped before getText is called.
    for (int index = 0; index < menu.getItemCount(); index++) {
      if (menu.getItem(index) != null && menu.getItem(index).getText().equals(text)) {
        return true;
      }
    }
    return false;
  }

  // File > Configuration..., the options set and OK pressed
  static void configure(boolean legacy, boolean resources, String popUpLevel, String logFilePath) {
    TestSupport.clickMenu("File", "Configuration...");
    ConfigurationBox box = TestSupport.window(ConfigurationBox.class);
    TestSupport.onEdt(() -> {
      // The legacy check box is built only when main has a legacy support message, so it is left
      // alone when null.
      if (box.legacySupportCheckBox != null) {
        box.legacySupportCheckBox.setSelected(legacy);
      }
      box.resourceInfoCheckBox.setSelected(resources);
      box.popUpLevelComboBox.setSelectedItem(popUpLevel);
      box.logFilePathField.setText(logFilePath);
    });
    TestSupport.click(box.okButton);
    // The options take effect when the box closes, so the test waits for that before reading them.
    TestSupport.waitFor(() -> !box.isShowing(), "configuration box closed");
  }

  @Test
  public void configurationIsSavedReadBackAndRebuildsTheMenus() {
    configure(true, true, "Warning", "/tmp/legacy-events.evl");
    assertTrue(TestSupport.hasMenu("Legacy Support"));
    assertTrue(hasItem(main.menubar.windowMenu, "Resources"));
    Preferences stored = Preferences.userRoot().node("/Sam/System/Configuration");
    assertTrue(stored.getBoolean("legacySupportOption", false));
    assertEquals("Warning", stored.get("popUpLevel", ""));

    // a new load reads the saved options back
    main.legacySupportOption = false;
    main.popUpLevel = "Error";
    main.logFilePath = "";
    main.loadConfigurationPreferences();
    assertTrue(main.legacySupportOption);
    assertTrue(main.resourceInfoOption);
    assertEquals("Warning", main.popUpLevel);
    assertEquals("/tmp/legacy-events.evl", main.logFilePath);

    // an emptied path falls back to its default at once
    configure(false, false, "Error", "");
    assertFalse(TestSupport.hasMenu("Legacy Support"));
    assertFalse(hasItem(main.menubar.windowMenu, "Resources"));
    assertEquals(GlobalConstants.userDirectory + GlobalConstants.separatorChar + "eventlog.evl", main.logFilePath);
  }

  @Test
  public void withoutALegacySupportMessageTheLegacyOptionStaysOff() {
    // The message is saved and restored in finally, followed by a default configuration, so a
    // failure here does not carry into later tests.
    String message = main.legacySupportMessage;
    try {
      configure(true, false, "Error", "");
      main.legacySupportMessage = null;
      TestSupport.clickMenu("File", "Configuration...");
      ConfigurationBox box = TestSupport.window(ConfigurationBox.class);
      // Without a message the box builds no legacy check box.
      assertNull(box.legacySupportCheckBox);
      TestSupport.click(box.okButton);
      TestSupport.waitFor(() -> !box.isShowing(), "configuration box closed");
      // the stored value is kept but not used
      assertTrue(Preferences.userRoot().node("/Sam/System/Configuration").getBoolean("legacySupportOption", false));
      // Although the preference is still true, main leaves the option off.
      assertFalse(main.legacySupportOption);
      assertFalse(TestSupport.hasMenu("Legacy Support"));
    } finally {
      main.legacySupportMessage = message;
      configure(false, false, "Error", "");
    }
  }

  @Test
  public void connectionsOpensTheConnectionTable() {
    // the item is built but not in the File menu: its listener is run as the item would run it
    javax.swing.SwingUtilities.invokeLater(() -> new ConnectionMenuListener(main.menubar).actionPerformed(null));
    ImmediateConnectionTableBox box = TestSupport.window(ImmediateConnectionTableBox.class);
    TestSupport.onEdt(box::dispose);
  }

  @Test
  public void aboutShowsNameVersionAndCompany() {
    TestSupport.clickMenu("Help", "About");
    AboutBox box = TestSupport.window(AboutBox.class);
    assertEquals(main.applicationName, box.applicationLabel.getText());
    assertEquals("Version 1.5.5.0", box.versionLabel.getText());
    assertEquals(main.companyName, box.companyLabel.getText());
    // An empty company name would let the label check above pass without showing anything.
    assertFalse(main.companyName.equals(""));
    TestSupport.onEdt(box::dispose);
  }

  @Test
  public void resourcesShowTheControllersLimitsAndUse() {
    TestSupport.start("legacy-groups.txt");
    // The Window menu offers Resources only while the resource info option is on.
    configure(false, true, "Error", "");
    TestSupport.clickMenu("Window", "Resources");
    ResourceInfoPage page = TestSupport.window(ResourceInfoPage.class);
    // legacy-groups.txt: 8 groups, 4 spares, 4 paths; 2 groups, 1 spare and 2 paths in use
    TestSupport.onEdt(() -> {
      // Index 0 is groups, 1 spares and 2 paths in both the maximum and in-use label arrays.
      assertEquals("8", page.maximumLabels[0].getText());
      assertEquals("2", page.inUseLabels[0].getText());
      assertEquals("4", page.maximumLabels[1].getText());
      assertEquals("1", page.inUseLabels[1].getText());
      assertEquals("4", page.maximumLabels[2].getText());
      assertEquals("4", page.inUseLabels[2].getText());
    });
    // the window follows the controller
    ControllerStandIn standIn = ControllerStandIn.get();
    synchronized (standIn) {
      // The request deletes the legacy spare on device 5 starting at block 0, the one spare in
      // use, so its in-use count should drop to 0.
      standIn.handle(0, "Execute", "<si:Request><si:Type>DeleteSpare</si:Type><si:SpareParams><si:Type>Legacy</si:Type>"
          + "<si:Device>5</si:Device><si:StartingPlbn>0</si:StartingPlbn></si:SpareParams></si:Request>");
    }
    TestSupport.refresh();
    TestSupport.onEdt(() -> assertEquals("0", page.inUseLabels[1].getText()));
    // Opening Resources again reuses the open page: openWindows still holds one entry.
    TestSupport.clickMenu("Window", "Resources");
    assertEquals(1, main.openWindows.size());
    TestSupport.onEdt(page::closeFrame);
    // closeFrame removes the page from openWindows.
    assertEquals(0, main.openWindows.size());
  }

  @Test
  public void nukeMetadataLeavesNoGroupsOrSpares() {
    TestSupport.start("legacy-groups.txt");
    TestSupport.click(main.menubar.nukeMetadataMenuItem);
    // The wipe completes later, so the test waits for the group list to empty before refreshing
    // the devices.
    TestSupport.waitFor(() -> TestSupport.databases().raidGroupDatabase.getRaidGroupList(false).isEmpty(), "groups gone");
    TestSupport.refresh();
    DatabaseManager databases = TestSupport.databases();
    assertEquals(0, databases.deviceDatabase.getNumberOfAllSpares());
    ArrayList devices = databases.deviceDatabase.getDeviceList();
    // All six devices come back as a single Available segment each, with no spares left.
    assertEquals(6, devices.size());
    for (Object device : devices) {
      ArrayList segments = ((DeviceDescriptor)device).segmentArray;
      assertEquals(1, segments.size());
      assertEquals("Available", ((SegmentDescriptor)segments.get(0)).status);
    }
  }
}
