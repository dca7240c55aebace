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

/**
 * Dialog that deletes the selected orphaned segments; they become Available. One request is sent
 * per selected segment.
 */
public class DeleteOrphanBox extends KDialog
{
  SegmentTable segmentTable;

  public DeleteOrphanBox(DatabaseManager databaseManager, String title)
  {
    beginDialogInit(databaseManager, title, true);
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    String[] segmentStatuses = { "Orphan" };
    segmentTable = new SegmentTable(databaseManager, null, "Device,Path ID,Target ID,Starting LBN,Capacity",
      segmentStatuses, 12, "New");
    panel.add(new JLabel("Select Orphan(s):"));
    panel.add(Box.createRigidArea(new Dimension(0, 3)));
    panel.add(segmentTable.getScrollPane());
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
    segmentTable.dispose();
    dispose();
  }

  private void sendRequest()
  {
    ArrayList segments = segmentTable.getSelectedSegments();
    for (int count = 0; count < segments.size(); count++)
    {
      SegmentDescriptor segment = (SegmentDescriptor)segments.get(count);
      String request = "<si:Request><si:Type>DeleteOrphan</si:Type>" +
        "<si:SegmentParams>" +
        "<si:Device>" + segment.device + "</si:Device>" +
        "<si:StartingPlbn>" + segment.startingPlbn + "</si:StartingPlbn>" +
        "</si:SegmentParams>" +
        "</si:Request>";
      Utility.println(request);
      commManager.sendMessage("Execute", request, new DeleteSpareBox.FaultHandler(this, "Delete Orphan Error"));
    }
  }
}
