import java.awt.Window;

import javax.swing.SwingUtilities;

/**
 * The reply to an Execute request a box or menu item sent: refreshes the databases and shows the
 * reason of a Fault; then runs the given follow-up for a failure or a success (if any) on the
 * event thread.
 */
public class ExecuteReplyHandler extends AbstractMessageHandler
{
  private final DatabaseManager databaseManager;
  private final Window owner;
  private final String title;
  private final Runnable success;
  private final Runnable failure;

  public ExecuteReplyHandler(DatabaseManager databaseManager, Window owner, String title)
  {
    this(databaseManager, owner, title, null, null);
  }

  public ExecuteReplyHandler(DatabaseManager databaseManager, Window owner, String title, Runnable success, Runnable failure)
  {
    this.databaseManager = databaseManager;
    this.owner = owner;
    this.title = title;
    this.success = success;
    this.failure = failure;
  }

  public void handleMessage(Message message)
  {
    // Refreshed for every reply, fault or not.
    databaseManager.refresh();
    XmlData xmlData = new XmlData(message.response);
    // A reply with no element counts as success.
    boolean failed = xmlData.getNextElement() && xmlData.element.equals("Fault");
    if (failed)
    {
      FaultDescriptor fd = new FaultDescriptor(xmlData.elementValue);
      // The box shows itself. Off the event thread its showing is queued, and the handler goes on.
      new ErrorMessageBox(owner, "The Requested Operation Failed: " + fd.reason, title);
    }
    Runnable next = failed ? failure : success;
    // The follow-up runs on the event thread; the handler never waits for it.
    if (next != null)
      SwingUtilities.invokeLater(next);
  }
}
