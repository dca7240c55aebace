import javax.swing.JOptionPane;

/**
 * Rewrites a legacy RAID group's metadata in the "New" format. Opened from the tree's legacy group
 * popup (and, after the group is picked, from the Legacy Support menu) with no prompt before it,
 * so it asks for confirmation first; no window of its own is shown.
 */
public class ConvertLegacyRaidGroupBox extends KDialog
{
  public ConvertLegacyRaidGroupBox(DatabaseManager databaseManager, int raidGroup)
  {
    // No beginDialogInit here; only the fields that sending the request needs are set.
    this.databaseManager = databaseManager;
    storageManagementUtility = databaseManager.storageManagementUtility;
    commManager = databaseManager.commManager;

    int answer = JOptionPane.showConfirmDialog(storageManagementUtility,
      "Converting Legacy RAID Group " + raidGroup + " makes it a RAID Group of the new format;\n" +
        "it can then no longer be used as a Bootable RAID Group.\n" +
        "Are you sure you want to convert specified Legacy RAID Group?",
      "Convert Legacy RAID Group Verification", JOptionPane.YES_NO_OPTION);
    // No, or closing the prompt, sends nothing.
    if (answer != JOptionPane.YES_OPTION)
      return;

    String request = "<si:Request><si:Type>ConvertRaidGroup</si:Type>" +
      "<si:RaidGroupParams><si:RaidGroup>" + raidGroup + "</si:RaidGroup>" +
      "</si:RaidGroupParams>" +
      "</si:Request>";
    Utility.println(request);
    // The reply goes to ExecuteReplyHandler, which uses "Convert Legacy RAID Group Error" as its
    // error title.
    commManager.sendMessage("Execute", request, new ExecuteReplyHandler(databaseManager,
      storageManagementUtility, "Convert Legacy RAID Group Error"));
  }
}
