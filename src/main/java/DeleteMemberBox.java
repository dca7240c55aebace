import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.ListSelectionModel;

/**
 * Dialog that deletes one Online member of an Online redundant RAID group ("New" metadata); the
 * group goes on Reduced.
 */
public class DeleteMemberBox extends TableRequestBox
{
  ExtendedMemberTable memberTable;

  public DeleteMemberBox(DatabaseManager databaseManager, String title)
  {
    beginDialogInit(databaseManager, title, true);
    // Only members of Online groups in "New" metadata are listed, sorted by group, then member,
    // then device.
    String[] raidGroupStatuses = { "Online" };
    String[] sortFields = { "RAID Group", "Member", "Device" };
    memberTable = new ExtendedMemberTable(databaseManager, preferences,
      "RAID Group,Member,Device,Status,Capacity", raidGroupStatuses, "Online", sortFields, true, 12, "New");
    // Removing one member leaves its group Reduced, so a second one is not offered at once.
    memberTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    completeTableBox("Select Member:", memberTable.getScrollPane(), "Delete", KeyEvent.VK_D);
  }

  protected void closeDialog()
  {
    memberTable.dispose();
    dispose();
  }

  ArrayList getSelectedItems()
  {
    return memberTable.getSelectedExtendedMembers();
  }

  String getRequest(Object item)
  {
    ExtendedMemberDescriptor member = (ExtendedMemberDescriptor)item;
    // A member is named by its group and member number. The device shown in the table is not sent.
    return "<si:Request><si:Type>DeleteMember</si:Type>" +
      "<si:MemberParams>" +
      "<si:RaidGroup>" + member.raidGroup + "</si:RaidGroup>" +
      "<si:Member>" + member.member + "</si:Member>" +
      "</si:MemberParams>" +
      "</si:Request>";
  }
}
