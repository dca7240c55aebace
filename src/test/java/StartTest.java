import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.swing.JLabel;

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
      assertTrue(panelText.toString(), panelText.indexOf("Device " + device + " ") >= 0);
    }
    assertTrue(panelText.toString(), panelText.indexOf("RAID Group 0") >= 0);

    assertEquals(" Controller: Sil3124r5", program.subsystemStatusLabel.getText());
    assertEquals(" Link Status: Up", program.link0Label.getText());
    assertTrue(program.isShowing());
  }

  private static void collectLabels(java.awt.Container container, StringBuilder text) {
    for (java.awt.Component component : container.getComponents()) {
      if (component instanceof JLabel) {
        text.append(((JLabel)component).getText()).append('\n');
      } else if (component instanceof java.awt.Container) {
        collectLabels((java.awt.Container)component, text);
      }
    }
  }
}
