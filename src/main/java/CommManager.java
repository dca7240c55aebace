/*
 * Sits between the UI and CommLink for all controller traffic. On the outbound side, the
 * sendMessage overloads build a Message for a given controller or for the nexus controller and
 * hand it to CommLink when connected; otherwise they mark it failed and call its error handler at
 * once on the caller's thread. On the inbound side, the mailbox is shared with CommLink at
 * construction and is drained by a MessageProcessingThread started in the constructor, which
 * clears the main wait indicator and dispatches each message to its handler's normal or error
 * path. Link status changes go straight to CommLinkChangeListeners and reach update Runnables
 * through the Swing event thread.
 */
import java.util.ArrayList;

import javax.swing.SwingUtilities;

public class CommManager implements GlobalConstants
{
  /**
   * Created in the constructor and never replaced in this class; most public methods here delegate
   * to it.
   */
  public CommLink commLink;
  private StorageManagementUtility storageManagementUtility;
  private HostConnectionManager hostConnectionManager;
  /**
   * Queue through which replies and handler registrations reach the processing thread.
   */
  private MessageQueue mailbox;
  private ArrayList notifyList;
  private String enclosure;
  private DatabaseManager databaseManager;
  private MessageProcessingThread messageProcessingThread;
  private String logFileName;

  /**
   * CommLinkChangeListeners, which receive link up and down events, kept apart from notifyList,
   * which holds plain Runnables queued on the event thread.
   */
  private ArrayList listenerList;


  public CommManager(StorageManagementUtility storageManagementUtility,
    HostConnectionManager hostConnectionManager, boolean debugFlag)
  {
    this.storageManagementUtility = storageManagementUtility;
    this.hostConnectionManager = hostConnectionManager;
    mailbox = new MessageQueue();
    notifyList = new ArrayList();
    listenerList = new ArrayList();

    // A failed CommLink construction fails this one too: without a link the manager cannot work.
    try
    {
      commLink = new CommLink(this, mailbox, debugFlag);
    } catch (Exception e)
    {
      throw new RuntimeException("CommManager: CommLink construction failed", e);
    }

    MessageProcessingThread messageProcessingThread = new MessageProcessingThread(this);
    // The thread starts inside the constructor, so it is already taking messages before
    // addDatabaseManager is called.
    messageProcessingThread.start();
  }


  public void addDatabaseManager(DatabaseManager databaseManager)
  {
    this.databaseManager = databaseManager;
  }


  public boolean linkActive()
  {
    // The link counts as active only when upDownStatus is exactly "Up".
    if (commLink.upDownStatus.equals("Up"))
    {
      return true;
    }
    return false;
  }


  public CommLink getCommLink()
  {
    if (commLink.upDownStatus.equals("Up"))
    {
      return commLink;
    }
    // Callers must handle null whenever the link is not up.
    return null;
  }


  public void resetLink()
  {
    commLink.resetLink();
  }


  public String getLastError()
  {
    return commLink.getLastError();
  }


  public int openLocalConnection(int controllerId)
  {
    return commLink.openLocalLink(controllerId);
  }


  public int openRemoteConnection(String ipAddress, int controllerId,
    int port)
  {
    return commLink.openEthernetLink(ipAddress, controllerId, port);
  }


  public void closeConnection()
  {
    // closeLink is called only while the link is enabled; otherwise nothing happens.
    if (commLink.enabled)
    {
      commLink.closeLink();
    }
  }


  public void reconnectConnection()
  {
    commLink.reconnect();
  }


  public void goodbyeConnection()
  {
    commLink.goodbyeConnection();
  }


  public void remoteDebug(boolean debugSetting)
  {
    commLink.remoteDebug(debugSetting);
  }


  public int getControllerCount()
  {
     return commLink.getControllerCount();
  }


  public void scanDriveRequest()
  {
    commLink.scanDrive();
  }


  public void removeDriveRequest(int driveId, int channelNumber, int enclosureSlot)
  {
    commLink.removeDrive(driveId, channelNumber, enclosureSlot);
  }


  public synchronized void addChangeListener(CommLinkChangeListener listener)
  {
    listenerList.add(listener);
  }


  public synchronized void removeChangeListener(CommLinkChangeListener listener)
  {
    // ArrayList.remove(Object) matches with equals and removes only the first occurrence.
    listenerList.remove(listener);
  }


  public synchronized void addUpdateListener(Runnable listener)
  {
    notifyList.add(listener);
  }


  public synchronized void removeUpdateListener(Runnable listener)
  {
    // Matches by reference and removes only the first occurrence.
    for (int i=0; i < notifyList.size(); i++)
    {
      if ((Runnable)notifyList.get(i) == listener)
      {
        notifyList.remove(i);
        break;
      }
    }
  }


  /**
   * Each listener gets its own clone of the event so one listener cannot change what the next one
   * sees. Any status other than "LinkUp" is treated as link down. Update listeners are queued even
   * when event is null. Both lists are copied under the lock that adding and removing take, and
   * the listeners are called outside it.
   */
  public void linkStatusChange(CommLinkChangeEvent event, String status)
  {
    CommLinkChangeListener listener;
    ArrayList listeners, updateListeners;
    synchronized (this)
    {
      listeners = (ArrayList)listenerList.clone();
      updateListeners = (ArrayList)notifyList.clone();
    }
    if (event != null)
    {
      for (int i=0; i < listeners.size(); i++)
      {
        listener = (CommLinkChangeListener)listeners.get(i);
        // Any status other than "LinkUp" is delivered to listeners as linkDown.
        if (status.equals("LinkUp"))
        {
          listener.linkUp((CommLinkChangeEvent)event.clone());
        }
        else
        {
          listener.linkDown((CommLinkChangeEvent)event.clone());
        }
      }
    }

    for (int i=0; i < updateListeners.size(); i++)
    {
      SwingUtilities.invokeLater((Runnable)updateListeners.get(i));
    }
  }


  public void sendMessage(Message message)
  {
    // Both checks are needed, since commLink may be null and isConnected is consulted before
    // anything is queued.
    if (commLink != null && commLink.isConnected())
    {
      // The wait indicator is raised only on the send path; the processing thread clears it when
      // the reply is handled.
      if (message.mainPageWait)
      {
        storageManagementUtility.setWait();
      }
      commLink.sendMessage(message);
    }
    else
    {
      Utility.println("Selected connection inactive " + message.action + ": " +
        message.request);
      // A nonzero status is what the processing thread treats as failure; here the error handler
      // runs directly on the caller's thread without going through the mailbox, and no wait was
      // set that would need clearing.
      message.status = 1;
      if (message.messageHandler != null)
      {
        Utility.println("Call handle error method for " + message.action + ": " +
          message.request + " on controller " + message.controller);
        message.messageHandler.dispatchErrorHandler(message);
      }
    }
  }


  public void sendMessage(int controllerId, String action, String request,
    AbstractMessageHandler messageHandler)
  {
    Message message = new Message();

    message.mailSort = 1;
    message.controller = controllerId;
    message.action = action;
    message.request = request;
    message.messageHandler = messageHandler;

    sendMessage(message);
  }


  public void sendMessage(String action, String request,
    AbstractMessageHandler messageHandler)
  {
    Message message = new Message();

    message.mailSort = 1;
    // The nexus controller is looked up on each send, so a change in HostConnectionManager applies
    // to the very next message.
    message.controller = hostConnectionManager.getNexusController();
    message.action = action;
    message.request = request;
    message.messageHandler = messageHandler;

    sendMessage(message);
  }


  public void addMessageHandler(String response, AbstractMessageHandler
    messageHandler)
  {
    Message message = new Message();

    message.request = "AddMessageHandler";
    message.messageHandler = messageHandler;
    // The message bypasses CommLink and goes straight into the mailbox, where the processing
    // thread handles it like any other queued message.
    mailbox.putMessage(message);
  }



  private static class MessageProcessingThread extends Thread
  {
    /**
     * Prefix on every log line from this thread, to tell its output apart.
     */
    static final String commThread = "CommManager Thread - ";
    private final CommManager manager;


    private MessageProcessingThread(CommManager manager)
    {
      this.manager = manager;
    }


    public void run()
    {
      // The try sits inside the endless loop, so an exception from a handler is logged and the
      // thread goes on to the next message.
      while (true)
      {
        Message message = null;

        try
        {
          message = manager.mailbox.getMessage(true);
          Utility.println(commThread + "msg received");

          // The error branch also clears the wait indicator, so a failed reply does not leave the
          // main page waiting.
          if (message.status != 0)
          {
            Utility.println(commThread + "No Good Status: " + message.status);
            if (message.mainPageWait)
            {
              manager.storageManagementUtility.clearWait();
            }

            if (message.messageHandler != null)
            {
              Utility.println(commThread + "Calling error handler method for:\n  Action: " +
                message.action + "\n  Request: " + message.request + "\n  Controller:"
                + message.controller);

              message.messageHandler.dispatchErrorHandler(message);
            }
            else
            {
              Utility.println(commThread + "No Message Handler Specified for:\n  Action: " +
                message.action + "\n  Request: " + message.request +
                "\n  Response: " + message.response);
            }
          }
          else if (message != null && message.messageHandler != null)
          {
            Utility.println(commThread + "Dispatching msg handler");

            if (message.mainPageWait)
            {
              manager.storageManagementUtility.clearWait();
            }

            // The handler is called on this thread, so the next message waits until it returns.
            message.messageHandler.dispatchMessageHandler(message);
          }
          else if (message == null)
          {
            Utility.println(commThread + "Null message received");
          }
          else
          {
            Utility.println(commThread + "No Message Handler Specified for:\n  Action: " +
              message.action + "\n  Request: " + message.request +
              "\n  Response: " + message.response);
          }
        } catch (Exception e)
        {
          // message is still null when getMessage itself threw, so only the generic text can be
          // logged in that case.
          if (message != null)
          {
            ErrorLog.put(e, commThread + "Exception: Message Received:\n  Action: " + message.action +
                "\n  Request: " + message.request + "\n  Response: " +
                message.response);
          }
          else
          {
            ErrorLog.put(e, commThread + "Exception");
          }
        }
      }
    }
  }
}
