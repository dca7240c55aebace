/*
 * Base class for client-side copies of one kind of controller record, kept current through XML
 * requests sent by CommManager, with every request type built from updateCountType. Replies to
 * Info requests reach infoMessageHandler, which passes them to the subclass's processNewData.
 * Replies to UpdateCounts requests reach countsMessageHandler and processUpdateCountsMessage,
 * which a subclass can route into processUpdateCounts to re-request changed records and drop
 * vanished ones. processUpdateCount asks for per-record counts only when the overall count moves.
 * Registered Runnables are queued on the Swing event thread when initialization completes, on
 * suspend and resume, and when records are dropped.
 */
import java.io.FileOutputStream;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

public abstract class AbstractDatabase implements GlobalConstants
{
  protected DatabaseManager databaseManager;
  protected CommManager commManager;
  protected ArrayList notifyList;
  /**
   * Last overall count seen; processUpdateCount compares against it, and nuke resets it to 0.
   */
  protected long updateCount;
  /**
   * Prefix for every request and reply tag; a value of "X" gives request types "XInfo" and
   * "XUpdateCounts" and reply elements "XUpdateCount" and "X".
   */
  protected String updateCountType;
  protected boolean slowInitMode;
  protected boolean valid;
  protected boolean initializing;
  /**
   * suspend saves the current state in previousState so that resume can put it back.
   */
  protected int state;
  protected int previousState;

  protected AbstractMessageHandler infoMessageHandler;
  protected AbstractMessageHandler countsMessageHandler;

  public AbstractDatabase(DatabaseManager databaseManager,
    String updateCountType)
  {
    this.databaseManager = databaseManager;
    this.commManager = databaseManager.commManager;
    this.updateCountType = updateCountType;
    notifyList = new ArrayList();

    // Both handlers are created once and shared by every request this database sends, so each
    // reply is routed by request kind rather than by the individual call.
    infoMessageHandler = new AbstractMessageHandler()
    {
      public void handleMessage(Message message)
      {
        processNewData(message);
      }
    };

    countsMessageHandler = new AbstractMessageHandler()
    {
      public void handleMessage(Message message)
      {
        processUpdateCountsMessage(message);
      }
    };
  }


  public synchronized void addUpdateListener(Runnable listener)
  {
    notifyList.add(listener);
  }


  public synchronized void removeUpdateListener(Runnable listener)
  {
    // Matches by reference, not equals, and stops at the first hit, so a listener added twice
    // needs two removals.
    for (int i=0; i < notifyList.size(); i++)
    {
      if ((Runnable)notifyList.get(i) == listener)
      {
        notifyList.remove(i);
        break;
      }
    }
  }


  abstract protected void processNewData(Message message);


  /**
   * The default ignores counts replies; a subclass overrides it to act on them, for example by
   * calling processUpdateCounts with its own held list.
   */
  protected void processUpdateCountsMessage(Message message) {}


  /**
   * Reads a <type>UpdateCounts reply against heldList, descriptors whose public field idField
   * holds their number: asks again for each listed record not held or held with another
   * updateCount, and drops the held records not listed, telling the listeners. A fault changes
   * nothing.
   */
  protected void processUpdateCounts(Message message, ArrayList heldList, String idField)
  {
    try
    {
      // Collects every id in the reply so that the sweep after the loop can find held records the
      // controller no longer lists.
      ArrayList listed = new ArrayList();
      XmlData xmlData = new XmlData(message.response);
      while (xmlData.getNextElement())
      {
        // A Fault skips the removal sweep, but getThis requests already sent for earlier entries
        // in the same reply are not withdrawn.
        if (xmlData.element.equals("Fault"))
        {
          return;
        }
        else if (xmlData.element.equals(updateCountType + "UpdateCount"))
        {
          String id = null;
          String count = null;
          // Each entry's body is parsed as its own XML; an entry missing either its id or its
          // Count is ignored and not added to listed, so a matching held record is dropped by the
          // sweep.
          XmlData countXmlData = new XmlData(xmlData.elementValue);
          while (countXmlData.getNextElement())
          {
            if (countXmlData.element.equals(updateCountType))
            {
              id = countXmlData.elementValue.trim();
            }
            else if (countXmlData.element.equals("Count"))
            {
              count = countXmlData.elementValue.trim();
            }
          }
          if (id != null && count != null)
          {
            listed.add(id);
            String heldCount = null;
            // Linear scan in which the last matching descriptor wins; if none matches, heldCount
            // stays null, count.equals(null) is false, and the record is requested as new.
            for (int i=0; i < heldList.size(); i++)
            {
              AbstractDescriptor held = (AbstractDescriptor)heldList.get(i);
              if (held.getValue(idField).equals(id))
              {
                heldCount = held.getValue("updateCount");
              }
            }
            // Example: the held record "5" has updateCount "3"; a reply Count of "4" sends
            // getThis("5"), while "3" sends nothing.
            if (!count.equals(heldCount))
            {
              getThis(id);
            }
          }
        }
      }
      boolean removed = false;
      // Walks backwards so that removing index i does not shift the entries still to be visited.
      for (int i = heldList.size() - 1; i >= 0; i--)
      {
        if (!listed.contains(((AbstractDescriptor)heldList.get(i)).getValue(idField)))
        {
          heldList.remove(i);
          removed = true;
        }
      }
      // Only removals are announced here; records that are re-requested are not.
      if (removed)
      {
        notifyListeners();
      }
    } catch (Exception exception)
    {
      // Any exception, including one from a malformed reply, is logged together with the raw
      // response; removals made before the exception stay in effect.
      ErrorLog.put(exception, getClass().getName() + " Process Update Counts Exception\n " + message.response);
    }
  }


  /**
   * updateCount is stored as soon as the request is sent, not when the reply arrives, so repeating
   * the same count never re-sends even if that reply fails.
   */
  public void processUpdateCount(long newUpdateCount)
  {
    if (newUpdateCount != updateCount)
    {
      String requestBuffer = "<si:Request><si:Type>" + updateCountType +
        "UpdateCounts</si:Type>" +
        "</si:Request>";

      databaseManager.commManager.sendMessage("Get", requestBuffer,
        countsMessageHandler);
      updateCount = newUpdateCount;
    }
  }


  protected void getNew()
  {
    String requestBuffer = "<si:Request><si:Type>" + updateCountType +
      "Info</si:Type>" +
      "<si:Qualifier>New</si:Qualifier>" +
      "</si:Request>";

    commManager.sendMessage("Get", requestBuffer, infoMessageHandler);
  }


  protected void getFirst()
  {
    String requestBuffer = "<si:Request><si:Type>" + updateCountType +
      "Info</si:Type>" +
      "<si:Qualifier>First</si:Qualifier>" +
      "</si:Request>";

    commManager.sendMessage("Get", requestBuffer, infoMessageHandler);
  }


  protected void getNext(int id)
  {
    // Widens the id to long so that both getNext overloads build the same request text.
    getNext((long)id);
  }


  /**
   * The three getThis overloads differ only in the id's type; each builds the same This request
   * with the id between the type tags.
   */
  protected void getThis(int id)
  {
    String requestBuffer = "<si:Request><si:Type>" + updateCountType +
      "Info</si:Type>" +
      "<si:Qualifier>This</si:Qualifier>" +
      "<si:" + updateCountType + ">" + id +
      "</si:" + updateCountType + ">" +
      "</si:Request>";

    databaseManager.commManager.sendMessage("Get", requestBuffer,
      infoMessageHandler);
  }


  protected void getThis(long id)
  {
    String requestBuffer = "<si:Request><si:Type>" + updateCountType +
      "Info</si:Type>" +
      "<si:Qualifier>This</si:Qualifier>" +
      "<si:" + updateCountType + ">" + id +
      "</si:" + updateCountType + ">" +
      "</si:Request>";

    databaseManager.commManager.sendMessage("Get", requestBuffer,
      infoMessageHandler);
  }


  protected void getThis(String id)
  {
    String requestBuffer = "<si:Request><si:Type>" + updateCountType +
      "Info</si:Type>" +
      "<si:Qualifier>This</si:Qualifier>" +
      "<si:" + updateCountType + ">" + id +
      "</si:" + updateCountType + ">" +
      "</si:Request>";

    databaseManager.commManager.sendMessage("Get", requestBuffer,
      infoMessageHandler);
  }


  protected void getNext(long id)
  {
    String requestBuffer = "<si:Request><si:Type>" + updateCountType +
      "Info</si:Type>" +
      "<si:Qualifier>Next</si:Qualifier>" +
      "<si:" + updateCountType + ">" + id +
      "</si:" + updateCountType + ">" +
      "</si:Request>";

    databaseManager.commManager.sendMessage("Get", requestBuffer,
      infoMessageHandler);
  }


  /**
   * Sets the baseline without sending anything, so a later processUpdateCount with the same value
   * does nothing.
   */
  public void setInitialUpdateCount(long initialUpdateCount)
  {
    updateCount = initialUpdateCount;
  }


  /**
   * Only raises the initializing flag and logs; valid is left untouched until
   * initializationComplete.
   */
  public synchronized void initialize()
  {
    initializing = true;
    ApplicationLog.put(getClass().getName() + " initialization started");
    Utility.println(getClass().getName() + " initialization started");
  }


  /**
   * The flags are set first, then DatabaseManager is told this class's name, and only then are the
   * listeners queued.
   */
  public void initializationComplete()
  {
    valid = true;
    initializing = false;
    ApplicationLog.put(getClass().getName() + " initialization completed");
    Utility.println(getClass().getName() + " initialization completed\n");

    databaseManager.initializationComplete(getClass().getName());
    notifyListeners();
  }


  public void suspend()
  {
    // state 2 marks the database as suspended
    if (state != SUSPENDED_STATE)
    {
      // Because of the guard above, a second suspend cannot overwrite previousState with
      // SUSPENDED_STATE, so resume still returns to the state in force before the first suspend.
      previousState = state;
      state = SUSPENDED_STATE;
      ApplicationLog.put(getClass().getName() + " suspended");
      Utility.println(getClass().getName() + " suspended\n");
      notifyListeners();
    }
  }


  public void resume()
  {
    // Calling resume when not suspended changes nothing and notifies no one.
    if (state == SUSPENDED_STATE)
    {
      state = previousState;
      ApplicationLog.put(getClass().getName() + " resumed");
      Utility.println(getClass().getName() + " resumed\n");
      notifyListeners();
    }
  }


  /**
   * Clears the flags and the count, so the next nonzero overall count triggers a refresh;
   * listeners are neither notified nor removed here.
   */
  public synchronized void nuke()
  {
    valid = false;
    initializing = false;
    updateCount = 0;
    ApplicationLog.put(getClass().getName() + " nuked");
    Utility.println(getClass().getName() + " nuked\n");
  }


  public boolean valid()
  {
    return valid;
  }


  /**
   * Empty defaults; subclasses that persist their records override both snapshot methods.
   */
  public synchronized void saveSnapshot(FileOutputStream fos) {}


  public synchronized void loadSnapshot(XmlData xmlData) {}


  /**
   * Each listener is queued with invokeLater, so it runs after this returns, on the event thread.
   * The list is read under the lock used by add and remove.
   */
  public synchronized void notifyListeners()
  {
    for (int i=0; i < notifyList.size(); i++)
    {
      SwingUtilities.invokeLater((Runnable)notifyList.get(i));
    }
  }
}
