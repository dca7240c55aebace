import java.awt.BorderLayout;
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
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

/**
 * Dialog that deletes one Online member of an Online redundant RAID group ("New" metadata); the
 * group goes on Reduced.
 */
public class DeleteMemberBox extends KDialog
{
  ExtendedMemberTable memberTable;

  public DeleteMemberBox(DatabaseManager databaseManager, String title)
  {
    beginDialogInit(databaseManager, title, true);
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    String[] raidGroupStatuses = { "Online" };
    String[] sortFields = { "RAID Group", "Member", "Device" };
    memberTable = new ExtendedMemberTable(databaseManager, preferences,
      "RAID Group,Member,Device,Status,Capacity", raidGroupStatuses, "Online", sortFields, true, 12, "New");
    // Removing one member leaves its group Reduced, so a second one is not offered at once.
    memberTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    panel.add(new JLabel("Select Member:"));
    panel.add(Box.createRigidArea(new Dimension(0, 3)));
    panel.add(memberTable.getScrollPane());
    panel.setBorder(BorderFactory.createEmptyBorder(10, 14, 0, 14));
    getContentPane().add(panel, BorderLayout.CENTER);
    getContentPane().add(buildButtonPanel(), BorderLayout.SOUTH);
    completeDialogInit(true);
  }

  private JPanel buildButtonPanel()
  {
    ButtonPanel buttonPanel = new ButtonPanel();
    JButton deleteButton = new JButton("Delete");
    JButton closeButton = new JButton("Close");
    deleteButton.setMnemonic(KeyEvent.VK_D);
    closeButton.setMnemonic(KeyEvent.VK_X);
    deleteButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        sendRequest();
      }
    });
    closeButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        closeDialog();
      }
    });
    buttonPanel.add(deleteButton);
    buttonPanel.add(closeButton);
    buttonPanel.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
    return buttonPanel;
  }

  protected void closeDialog()
  {
    memberTable.dispose();
    dispose();
  }

  private void sendRequest()
  {
    ArrayList members = memberTable.getSelectedExtendedMembers();
    for (int count = 0; count < members.size(); count++)
    {
      ExtendedMemberDescriptor member = (ExtendedMemberDescriptor)members.get(count);
      String request = "<si:Request><si:Type>DeleteMember</si:Type>" +
        "<si:MemberParams>" +
        "<si:RaidGroup>" + member.raidGroup + "</si:RaidGroup>" +
        "<si:Member>" + member.member + "</si:Member>" +
        "</si:MemberParams>" +
        "</si:Request>";
      Utility.println(request);
      commManager.sendMessage("Execute", request, new DeleteSpareBox.FaultHandler(this, "Delete Member Error"));
    }
  }
}
