/*
 * Deletes RAID groups of one metadata format in two ways. The table constructor lists the groups
 * and confirms on Delete, then hands the selected descriptors to a DeleteThread and closes at
 * once. The second constructor builds no window and starts a DeleteThread for the single group
 * number it was given. Either way, DeleteThread calls sendRequest once per group between setWait
 * and clearWait, and every reply is handled against the main utility window.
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
import javax.swing.ListSelectionModel;

/**
 * Dialog that deletes RAID groups of one metadata format, either picked from a table or directly
 * for one group with no window shown (the tree has asked its own Yes/No first).
 */
public class DeleteRaidGroupBox extends KDialog
{
  String metadataFormat;
  private RaidGroupTable raidGroupTable;
  /**
   * Set only by the windowless constructor; DeleteThread reads it when it has no list.
   */
  private int selectedRaidGroup;


  public DeleteRaidGroupBox(DatabaseManager databaseManager, String title, String metadataFormat)
  {
    this.metadataFormat = metadataFormat;
    beginDialogInit(databaseManager, title, true);
    getContentPane().add(buildRaidGroupTablePanel(), BorderLayout.CENTER);
    getContentPane().add(buildButtonPanel(), BorderLayout.SOUTH);
    completeDialogInit(true);
  }


  /**
   * Skips beginDialogInit and every panel, so it copies databaseManager, storageManagementUtility
   * and commManager itself, since sendRequest and DeleteThread need them; raidGroupTable stays
   * null, so closeDialog must not run on a box made here.
   */
  public DeleteRaidGroupBox(DatabaseManager databaseManager, int selectedRaidGroup, String metadataFormat)
  {
    this.databaseManager = databaseManager;
    this.metadataFormat = metadataFormat;
    this.selectedRaidGroup = selectedRaidGroup;
    storageManagementUtility = databaseManager.storageManagementUtility;
    commManager = databaseManager.commManager;

    new DeleteThread(this, null).start();
  }


  protected JPanel buildRaidGroupTablePanel()
  {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

    // Lists only groups in this box's metadata format.
    raidGroupTable = new RaidGroupTable(
      databaseManager,
      preferences,
      12,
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

    JButton deleteButton = new JButton("Delete");
    JButton cancelButton = new JButton("Cancel");

    deleteButton.setMnemonic(KeyEvent.VK_D);
    cancelButton.setMnemonic(KeyEvent.VK_C);

    deleteButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        ArrayList raidGroupList = raidGroupTable.getSelectedRaidGroups();
        // With nothing selected, Delete does nothing and the dialog stays open.
        if (raidGroupList.size() == 0)
        {
          return;
        }
        int answer = JOptionPane.showConfirmDialog(
          DeleteRaidGroupBox.this,
          "Are you sure you want to delete specified RAID Group(s)?",
          "Delete RAID Group Verification",
          JOptionPane.YES_NO_OPTION);
        if (answer != JOptionPane.YES_OPTION)
        {
          return;
        }
        // The requests run on their own thread, so the dialog closes without waiting for the
        // replies.
        new DeleteThread(DeleteRaidGroupBox.this, raidGroupList).start();
        // The list was taken from the table before it is disposed, so the thread no longer depends
        // on the table.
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

    buttonPanel.add(deleteButton);
    buttonPanel.add(cancelButton);
    buttonPanel.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
    return buttonPanel;
  }


  protected void closeDialog()
  {
    raidGroupTable.dispose();
    dispose();
  }


  public void sendRequest(int raidGroup)
  {
    String requestBuffer = "<si:Request><si:Type>DeleteRaidGroup</si:Type>" +
      "<si:RaidGroupParams><si:RaidGroup>" + raidGroup + "</si:RaidGroup>" +
      "</si:RaidGroupParams>" +
      "</si:Request>";
    Utility.println(requestBuffer);

    // Errors are shown against the main window rather than this dialog, which the table path has
    // already closed and the windowless path never showed.
    commManager.sendMessage("Execute", requestBuffer,
      new ExecuteReplyHandler(databaseManager, storageManagementUtility, "Delete RAID Group Error"));
  }


  /**
   * Sends one request per group in order: the given list, or the single group when it is null.
   */
  private static class DeleteThread extends Thread
  {
    private final DeleteRaidGroupBox box;
    private final ArrayList raidGroupList;


    private DeleteThread(DeleteRaidGroupBox box, ArrayList raidGroupList)
    {
      this.box = box;
      this.raidGroupList = raidGroupList;
    }


    public void run()
    {
      // The wait state is set before the first request and cleared after the last sendRequest
      // returns.
      box.storageManagementUtility.setWait();
      if (raidGroupList == null)
      {
        box.sendRequest(box.selectedRaidGroup);
      }
      else
      {
        for (int count = 0; count < raidGroupList.size(); count++)
        {
          // Groups are deleted in the order of the selected list.
          box.sendRequest(((RaidGroupDescriptor)raidGroupList.get(count)).raidGroup);
        }
      }
      box.storageManagementUtility.clearWait();
    }
  }
}
