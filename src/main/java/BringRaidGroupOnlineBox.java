/*
 * Brings one or more RAID groups online by sending an Execute request for each group through
 * CommManager. The title constructor builds a dialog with a group table and buttons; Bring Online
 * starts BringOnlineMultipleThread, which sends one request per selected group while the dialog
 * closes at once. The other constructor builds no widgets and starts BringOnlineSingleThread for a
 * single given group. Before sending, each request shows a Yes/No warning for groups that have
 * write checkpointing on and dirty-data return off. Each reply handler shows any Fault and then
 * asks DatabaseManager to refresh.
 */
import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class BringRaidGroupOnlineBox extends KDialog
{
  /**
   * Passed through to RaidGroupTable when the table is built.
   */
  String metadataFormat;
  private RaidGroupTable raidGroupTable;
  /**
   * Set only by the group-number constructor and read by BringOnlineSingleThread.
   */
  private int selectedRaidGroup;
  private BringOnlineSingleThread bringOnlineSingleThread;
  private BringOnlineMultipleThread bringOnlineMultipleThread;


  public BringRaidGroupOnlineBox(DatabaseManager databaseManager, String title,
    String metadataFormat)
  {
    this.metadataFormat = metadataFormat;
    beginDialogInit(databaseManager, title, true);
    getContentPane().add(buildRaidGroupTablePanel(), BorderLayout.CENTER);
    getContentPane().add(buildButtonPanel(), BorderLayout.SOUTH);
    completeDialogInit(true);
  }


  public BringRaidGroupOnlineBox(DatabaseManager databaseManager,
    int selectedRaidGroup, String metadataFormat)
  {
    // This constructor skips the dialog setup, so it assigns the manager references itself before
    // starting the thread, which reads them.
    this.databaseManager = databaseManager;
    this.metadataFormat = metadataFormat;
    this.selectedRaidGroup = selectedRaidGroup;
    storageManagementUtility = databaseManager.storageManagementUtility;
    commManager = databaseManager.commManager;

    bringOnlineSingleThread = new BringOnlineSingleThread(this);
    bringOnlineSingleThread.start();
  }


  protected JPanel buildRaidGroupTablePanel()
  {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

    raidGroupTable = new RaidGroupTable(
      databaseManager,
      preferences,
      12,
      "Minimum",
      metadataFormat);

    panel.add(new JLabel("Select RAID Group(s):"));
    panel.add(Box.createRigidArea(new Dimension(0, 3)));
    panel.add(raidGroupTable.getScrollPane());
    panel.setBorder(BorderFactory.createEmptyBorder(10, 14, 0, 14));
    return panel;
  }


  private JPanel buildButtonPanel()
  {
    ButtonPanel buttonPanel = new ButtonPanel();

    JButton bringOnlineButton = new JButton("Bring Online");
    JButton cancelButton = new JButton("Cancel");

    bringOnlineButton.setMnemonic(KeyEvent.VK_D);
    cancelButton.setMnemonic(KeyEvent.VK_C);

    bringOnlineButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // sendRequest only starts a thread, so the dialog closes without waiting for the requests
        // to be sent or answered.
        sendRequest();
        closeDialog();
      }
    });

    cancelButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        closeDialog();
      }
    });

    buttonPanel.add(bringOnlineButton);
    buttonPanel.add(cancelButton);
    buttonPanel.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
    return buttonPanel;
  }


  protected void closeDialog()
  {
    raidGroupTable.dispose();
    dispose();
  }


  private void sendRequest()
  {
    bringOnlineMultipleThread = new BringOnlineMultipleThread(this);
    bringOnlineMultipleThread.start();
  }


  public void sendRequest(int raidGroup)
  {
    // The descriptor is looked up by number, and the code assumes it is present.
    RaidGroupDescriptor rgd = databaseManager.raidGroupDatabase.get(raidGroup);

    // Only this combination of settings prompts; any other combination sends the request straight
    // away.
    if (rgd.writeCheckPointing.equals("Yes") && rgd.returnDirtyData.equals("No"))
    {
      int answer = JOptionPane.showConfirmDialog(
        this,
        "Based on the characteristics specified during the " +
          "creation of this RAID Group,\n" +
          "                     the RAID Group could be offlined." +
          "\n" +
          "       Do you want to continue bringing the specified " +
          "RAID Group online?", "Bring RAID Group Online Verification",
          JOptionPane.YES_NO_OPTION);

      // Only Yes continues; No or closing the prompt leaves the group as it is.
      if (answer != JOptionPane.YES_OPTION)
      {
        return;
      }
    }

    // Example: raidGroup 3 produces <si:RaidGroup>3</si:RaidGroup> inside RaidGroupParams.
    String requestBuffer = "<si:Request><si:Type>BringRaidGroupOnline</si:Type>" +
      "<si:RaidGroupParams><si:RaidGroup>" + raidGroup + "</si:RaidGroup>" +
      "</si:RaidGroupParams>" +
      "</si:Request>";
    Utility.println(requestBuffer);

    AbstractMessageHandler requestMessageHandler = new AbstractMessageHandler()
    {
      public void handleMessage(Message message)
      {
        FaultDescriptor fd;
        XmlData xmlData = new XmlData(message.response);
        // Only the first element of the reply is checked for a Fault.
        if (xmlData.getNextElement() && xmlData.element.equals("Fault"))
        {
          fd = new FaultDescriptor(xmlData.elementValue);
          new ErrorMessageBox(BringRaidGroupOnlineBox.this, "The Requested Operation Failed: " +
            fd.reason, "Bring RAID Group Online Error");
        }

        // Runs after every reply, whether it succeeded or faulted, so the displayed data is
        // reloaded either way.
        BringRaidGroupOnlineBox.this.databaseManager.refresh();
      }
    };

    // The three-argument sendMessage addresses the controller HostConnectionManager reports as the
    // nexus.
    commManager.sendMessage("Execute", requestBuffer, requestMessageHandler);
  }


  private static class BringOnlineSingleThread extends Thread
  {
    private final BringRaidGroupOnlineBox box;


    private BringOnlineSingleThread(BringRaidGroupOnlineBox box)
    {
      this.box = box;
    }


    /**
     * The wait cursor and the main wait indicator are cleared once sendRequest returns, including
     * when the user answers No.
     */
    public void run()
    {
      box.storageManagementUtility.setWait();
      box.setCursor(new Cursor(Cursor.WAIT_CURSOR));
      box.sendRequest(box.selectedRaidGroup);
      box.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
      box.storageManagementUtility.clearWait();
    }
  }


  private static class BringOnlineMultipleThread extends Thread
  {
    private final BringRaidGroupOnlineBox box;


    private BringOnlineMultipleThread(BringRaidGroupOnlineBox box)
    {
      this.box = box;
    }


    public void run()
    {
      box.storageManagementUtility.setWait();
      box.setCursor(new Cursor(Cursor.WAIT_CURSOR));

      int count;
      // Each selected group gets its own request and, where it applies, its own confirmation
      // prompt; an empty selection sends nothing.
      ArrayList raidGroupList = box.raidGroupTable.getSelectedRaidGroups();

      RaidGroupDescriptor rgd;
      for (count=0; count < raidGroupList.size(); count++)
      {
        rgd = (RaidGroupDescriptor)raidGroupList.get(count);
        box.sendRequest(rgd.raidGroup);
      }

      box.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
      box.storageManagementUtility.clearWait();
    }
  }
}
