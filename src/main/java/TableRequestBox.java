import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Base of the boxes that list items in a table and send one Execute request per selected item
 * (SpareBox, DeleteMemberBox, DeleteOrphanBox); a refused request shows its reason under the box's
 * title + " Error".
 */
public abstract class TableRequestBox extends KDialog
{
  /**
   * Null until completeTableBox builds it.
   */
  JButton actionButton;

  // lays the box out round the subclass's table (the label above, the action and Close buttons
  // below) and shows it; being modal, returns when it is closed
  void completeTableBox(String label, JScrollPane table, String action, int mnemonic)
  {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    panel.add(new JLabel(label));
    panel.add(Box.createRigidArea(new Dimension(0, 3)));
    panel.add(table);
    panel.setBorder(BorderFactory.createEmptyBorder(10, 14, 0, 14));
    getContentPane().add(panel, BorderLayout.CENTER);

    // The action button is kept in a field, unlike the panel, so it can be reached after the box
    // is built.
    actionButton = new JButton(action);
    actionButton.setMnemonic(mnemonic);
    getContentPane().add(buildActionButtonPanel(actionButton, new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        sendRequests();
      }
    }), BorderLayout.SOUTH);
    completeDialogInit(true);
  }

  /**
   * Sends one Execute message per selected item, in list order; an empty selection sends nothing.
   * Replies are not awaited here.
   */
  private void sendRequests()
  {
    ArrayList items = getSelectedItems();
    for (int count = 0; count < items.size(); count++)
    {
      String request = getRequest(items.get(count));
      Utility.println(request);
      // Each request gets its own handler, so a refusal is reported for that item alone.
      commManager.sendMessage("Execute", request, new ExecuteReplyHandler(databaseManager, this, getTitle() + " Error"));
    }
  }

  /**
   * The items to act on; each one is later passed to getRequest.
   */
  abstract ArrayList getSelectedItems();

  /**
   * Builds the Execute body for one item returned by getSelectedItems.
   */
  abstract String getRequest(Object item);
}
