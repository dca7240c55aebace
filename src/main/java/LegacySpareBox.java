import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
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
import javax.swing.SwingUtilities;

/**
 * Lists the legacy spares ("Old" metadata) to delete them (their segments become Available) or to
 * convert them into ("New") global spares. One request is sent per selected spare.
 */
public class LegacySpareBox extends KDialog
{
  private SpareTable spareTable;
  private final boolean convert;
  JButton actionButton;

  public LegacySpareBox(DatabaseManager databaseManager, String title, boolean convert)
  {
    this.convert = convert;
    beginDialogInit(databaseManager, title, true);
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    spareTable = new SpareTable(databaseManager, preferences, 12, "Old");
    panel.add(new JLabel("Select Legacy Spare(s):"));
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
    actionButton = new JButton(convert ? "Convert" : "Delete");
    JButton closeButton = new JButton("Close");
    actionButton.setMnemonic(convert ? KeyEvent.VK_O : KeyEvent.VK_D);
    closeButton.setMnemonic(KeyEvent.VK_X);
    actionButton.addActionListener(new ActionListener()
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
    buttonPanel.add(actionButton);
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
      String request = "<si:Request><si:Type>" + (convert ? "ConvertSpare" : "DeleteSpare") + "</si:Type>" +
        "<si:SpareParams>" +
        "<si:Type>Legacy</si:Type>" +
        "<si:Device>" + spare.device + "</si:Device>" +
        "<si:StartingPlbn>" + spare.startingPlbn + "</si:StartingPlbn>" +
        "</si:SpareParams>" +
        "</si:Request>";
      Utility.println(request);
      commManager.sendMessage("Execute", request,
        new ReplyHandler(databaseManager, this, getTitle() + " Error", null));
    }
  }

  /**
   * Refreshes the databases after a reply and shows the reason of a Fault; otherwise runs the
   * given follow-up (if any) on the event thread. Shared by the Legacy Support boxes.
   */
  static class ReplyHandler extends AbstractMessageHandler
  {
    private final DatabaseManager databaseManager;
    private final Window owner;
    private final String title;
    private final Runnable success;

    ReplyHandler(DatabaseManager databaseManager, Window owner, String title, Runnable success)
    {
      this.databaseManager = databaseManager;
      this.owner = owner;
      this.title = title;
      this.success = success;
    }

    public void handleMessage(Message message)
    {
      databaseManager.refresh();
      XmlData xmlData = new XmlData(message.response);
      if (xmlData.getNextElement() && xmlData.element.equals("Fault"))
      {
        FaultDescriptor fd = new FaultDescriptor(xmlData.elementValue);
        new ErrorMessageBox(owner, "The Requested Operation Failed: " + fd.reason, title);
      }
      else if (success != null)
        SwingUtilities.invokeLater(success);
    }
  }
}
