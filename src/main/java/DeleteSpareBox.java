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
 * Dialog that deletes the selected Global and Dedicated spares ("New" metadata); their segments
 * become Available. One request is sent per selected spare.
 */
public class DeleteSpareBox extends KDialog
{
  SpareTable spareTable;

  public DeleteSpareBox(DatabaseManager databaseManager, String title)
  {
    beginDialogInit(databaseManager, title, true);
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    spareTable = new SpareTable(databaseManager, preferences, 12, "New");
    panel.add(new JLabel("Select Spare(s):"));
    panel.add(Box.createRigidArea(new Dimension(0, 3)));
    panel.add(spareTable.getScrollPane());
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
    spareTable.dispose();
    dispose();
  }

  private void sendRequest()
  {
    ArrayList spares = spareTable.getSelectedSpares();
    for (int count = 0; count < spares.size(); count++)
    {
      SpareDescriptor spare = (SpareDescriptor)spares.get(count);
      // The spare's type is "Global Spare" or "Dedicated Spare"; the request names its first word.
      String request = "<si:Request><si:Type>DeleteSpare</si:Type>" +
        "<si:SpareParams>" +
        "<si:Type>" + spare.type.substring(0, spare.type.indexOf(' ')) + "</si:Type>" +
        "<si:Device>" + spare.device + "</si:Device>" +
        "<si:StartingPlbn>" + spare.startingPlbn + "</si:StartingPlbn>" +
        "</si:SpareParams>" +
        "</si:Request>";
      Utility.println(request);
      commManager.sendMessage("Execute", request, new FaultHandler(this, "Delete Spare Error"));
    }
  }

  /**
   * Refreshes the databases after a reply and shows the reason of a Fault. Shared by the Device
   * menu's delete boxes.
   */
  static class FaultHandler extends AbstractMessageHandler
  {
    private final KDialog box;
    private final String title;

    FaultHandler(KDialog box, String title)
    {
      this.box = box;
      this.title = title;
    }

    public void handleMessage(Message message)
    {
      box.databaseManager.refresh();
      XmlData xmlData = new XmlData(message.response);
      if (xmlData.getNextElement() && xmlData.element.equals("Fault"))
      {
        FaultDescriptor fd = new FaultDescriptor(xmlData.elementValue);
        new ErrorMessageBox(box, "The Requested Operation Failed: " + fd.reason, title);
      }
    }
  }
}
