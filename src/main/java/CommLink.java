import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The link to one controller: the local controller through its driver (ControllerDriver), or a
 * remote host's agent over TCP. On TCP each request is a frame of a 4-byte length and UTF-8 text
 * "controller\naction\nrequest" (action "ControllerCount" asks for the number of controllers) and
 * the answer is one frame holding the reply. Requests go out one at a time on the link's own
 * thread and each answered message goes into the mailbox. A link that drops goes Down and is
 * tried again every 2 seconds until it is back Up or closed.
 */
public class CommLink implements GlobalConstants
{
  /**
   * Whether a dropped link is retried; closeLink clears it before taking the link down, so no
   * retry thread starts.
   */
  public volatile boolean enabled;
  public volatile String upDownStatus = "Down";

  private CommManager commManager;
  private MessageQueue mailbox;
  private MessageQueue outbox = new MessageQueue();
  private boolean debug;
  private String lastError = "";
  /**
   * null while down. It is set only in up() and cleared only in down(), both under the link's
   * lock.
   */
  private volatile Connection connection;
  private int controllerCount;

  // the link opened last, which reconnect() opens again
  private boolean opened;
  private boolean local;
  private String ipAddress = "";
  private int port;
  private int controller;


  public CommLink(CommManager commManager, MessageQueue mailbox, boolean debug)
  {
    this.commManager = commManager;
    this.mailbox = mailbox;
    this.debug = debug;

    // One thread drains the outbox, so requests go out one at a time in the order they were sent.
    Thread sender = new Thread("CommLink Thread")
    {
      public void run()
      {
        while (true)
        {
          Message message = outbox.getMessage(true);
          if (message != null)
          {
            carry(message);
          }
        }
      }
    };
    // A daemon thread, so it does not keep the JVM running.
    sender.setDaemon(true);
    sender.start();
  }


  public int openEthernetLink(String ipAddress, int controller, int port)
  {
    return open(false, ipAddress, port, controller);
  }


  public int openLocalLink(int controller)
  {
    return open(true, "", 0, controller);
  }


  /**
   * Returns 0 when open, 1 when the link failed, 2 when there is no such controller.
   */
  private synchronized int open(boolean local, String ipAddress, int port, int controller)
  {
    // Closing first also clears enabled, so the old link starts no retry while the new one opens.
    closeLink();
    int status;
    try
    {
      Connection newConnection = new Connection(local, ipAddress, port);
      controllerCount = newConnection.count();
      // Controllers count from 0: with 2 found, 0 and 1 open and 2 gives status 2.
      status = (controller < controllerCount) ? 0 : 2;
      if (status == 0)
      {
        this.local = local;
        this.ipAddress = ipAddress;
        this.port = port;
        this.controller = controller;
        // Set only on success, so after a failed open reconnect() goes back to the last target
        // that did open.
        opened = true;
        // Enabled before up(), so a drop right after LinkUp already starts a retry.
        enabled = true;
        up(newConnection);
      }
      else
      {
        lastError = "No controller " + controller + " found";
        newConnection.close();
      }
    } catch (Exception e)
    {
      lastError = e.toString();
      status = 1;
    }
    Utility.println("CommLink: open " + (local ? "local" : ipAddress + ":" + port) + " controller " +
      controller + " status " + status);
    return status;
  }


  public void closeLink()
  {
    // Cleared before down() runs, so closing never starts a retry.
    enabled = false;
    down(connection);
  }


  /**
   * Opens the link opened last again, unless it is up.
   */
  public synchronized void reconnect()
  {
    // Does nothing if no link has ever opened or the link is up.
    if (opened && connection == null)
    {
      open(local, ipAddress, port, controller);
    }
  }


  public synchronized void resetLink()
  {
    // Holding the lock across both steps keeps a retry from reopening the link between them.
    closeLink();
    reconnect();
  }


  public void goodbyeConnection()
  {
    closeLink();
  }


  public int getControllerCount()
  {
    // Read once, since another thread may clear the field at any moment.
    Connection current = connection;
    if (current != null)
    {
      try
      {
        // If asking fails, the last known count is returned.
        controllerCount = current.count();
      } catch (Exception e)
      {
        lastError = e.toString();
      }
    }
    return controllerCount;
  }


  public String getLastError()
  {
    return lastError;
  }


  public boolean isConnected()
  {
    return connection != null;
  }


  public void remoteDebug(boolean debugSetting)
  {
    debug = debugSetting;
  }


  public void scanDrive()
  {
    send("<si:Request><si:Type>ScanDrive</si:Type></si:Request>");
  }


  public void removeDrive(int driveId, int channelNumber, int enclosureSlot)
  {
    send("<si:Request><si:Type>RemoveDrive</si:Type><si:DeviceParams><si:Device>" + driveId +
      "</si:Device><si:PathId>" + channelNumber + "</si:PathId><si:TargetId>" + enclosureSlot +
      "</si:TargetId></si:DeviceParams></si:Request>");
  }


  private void send(String request)
  {
    Message message = new Message();
    message.action = "Execute";
    message.request = request;
    // The controller of the last open, or 0 before any open.
    message.controller = controller;
    sendMessage(message);
  }


  /**
   * Queued for the link's thread, which puts the answered message into the mailbox.
   */
  public void sendMessage(Message message)
  {
    // Returns at once; the answered message, failed or not, arrives later in the mailbox.
    outbox.putMessage(message);
  }


  private void carry(Message message)
  {
    // Local copy, so the request and a possible down() act on the same connection even if the
    // field changes mid-request.
    Connection current = connection;
    try
    {
      if (current == null)
      {
        // A message sent while the link is down still reaches the mailbox, with status 1.
        throw new IOException("Link down");
      }
      // Example frame: "0\nExecute\n<si:Request>...".
      message.response = current.ask(message.controller + "\n" + message.action + "\n" + message.request);
      message.status = 0;
      if (debug)
      {
        Utility.println("CommLink: " + message.request + "\n  -> " + message.response);
      }
    } catch (IOException e)
    {
      lastError = e.toString();
      message.status = 1;
      if (current != null)
      {
        // Only an I/O failure takes the link down, and down() ignores a connection that has
        // already been replaced.
        down(current);
      }
    } catch (Exception e)
    {
      // Any other failure fails only this message; the link stays up.
      ErrorLog.put(e, "CommLink: " + message.request);
      message.status = 1;
    }
    mailbox.putMessage(message);
  }


  private void up(Connection newConnection)
  {
    connection = newConnection;
    upDownStatus = "Up";
    announce("LinkUp");
  }


  /**
   * Takes that connection down if it is still the link's; while the link stays enabled it is then
   * tried again until it is back.
   */
  private void down(Connection oldConnection)
  {
    synchronized (this)
    {
      // Only the first call for a given connection goes on, so one drop gives one LinkDown and one
      // retry thread.
      if (oldConnection == null || oldConnection != connection)
      {
        return;
      }
      connection = null;
      upDownStatus = "Down";
      announce("LinkDown");
    }
    // Closed outside the lock, so the lock is not held while the socket closes.
    oldConnection.close();

    if (enabled)
    {
      Thread retry = new Thread("CommLink Reconnect")
      {
        public void run()
        {
          // Ends once the link is back up or closeLink has cleared enabled.
          while (enabled && connection == null)
          {
            try
            {
              // Waits 2 seconds before each try, the first one included.
              Thread.sleep(2000);
            } catch (InterruptedException e)
            {
              return;
            }
            retry();
          }
        }
      };
      retry.setDaemon(true);
      retry.start();
    }
  }


  /**
   * One try to bring back the dropped link; it stays enabled when the try fails.
   */
  private synchronized void retry()
  {
    // Checked again under the lock, since open or closeLink may have run since the loop's check.
    if (enabled && connection == null)
    {
      try
      {
        Connection newConnection = new Connection(local, ipAddress, port);
        // A host that now has too few controllers stays down and is tried again on the next round.
        if (controller < newConnection.count())
        {
          up(newConnection);
        }
        else
        {
          newConnection.close();
        }
      } catch (IOException e)
      {
        lastError = e.toString();
      }
    }
  }


  /**
   * The change reaches commManager.linkStatusChange through the mailbox, on CommManager's thread
   * and in order with the replies, so the databases are suspended, resumed or rebuilt on the same
   * thread that hands them their replies.
   */
  private void announce(final String status)
  {
    // Captured now, so the handler reports this link even if the fields change before the mailbox
    // delivers it.
    final CommLinkChangeEvent event = new CommLinkChangeEvent();
    event.local = local;
    event.ipAddress = ipAddress;
    event.controller = controller;

    Message message = new Message();
    message.action = "Link";
    message.request = status;
    message.messageHandler = new AbstractMessageHandler()
    {
      public void handleMessage(Message message)
      {
        commManager.linkStatusChange(event, status);
      }
    };
    mailbox.putMessage(message);
  }



  /**
   * One open connection: to the driver, or a socket to an agent.
   */
  private static class Connection
  {
    private Socket socket;
    private DataInputStream in;
    private DataOutputStream out;


    private Connection(boolean local, String ipAddress, int port) throws IOException
    {
      if (!local)
      {
        socket = new Socket();
        // 3-second connect timeout. A reply taking more than 30 seconds raises an IOException,
        // which takes the link down.
        socket.connect(new InetSocketAddress(ipAddress, port), 3000);
        socket.setSoTimeout(30000);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
      }
    }


    private int count() throws IOException
    {
      if (socket == null)
      {
        return ControllerDriver.getControllerCount();
      }
      // The count is asked of controller 0, with an empty request.
      return Integer.parseInt(ask("0\nControllerCount\n"));
    }


    /**
     * Synchronized so a count from getControllerCount and a request from the sender thread never
     * interleave their frames on the socket.
     */
    private synchronized String ask(String frame) throws IOException
    {
      if (socket == null)
      {
        // Limit 3 keeps newlines inside the request: "1\nExecute\n<a>\n<b>" splits to "1",
        // "Execute" and "<a>\n<b>".
        String[] parts = frame.split("\n", 3);
        return ControllerDriver.request(Integer.parseInt(parts[0]), parts[1], parts[2]);
      }
      byte[] bytes = frame.getBytes("UTF-8");
      // The length counts bytes, not characters: "é" adds 2.
      out.writeInt(bytes.length);
      out.write(bytes);
      out.flush();
      // readFully waits for the whole reply; a closed stream gives EOFException, an IOException.
      bytes = new byte[in.readInt()];
      in.readFully(bytes);
      return new String(bytes, "UTF-8");
    }


    private void close()
    {
      try
      {
        if (socket != null)
        {
          socket.close();
        }
      } catch (IOException e)
      {
        ErrorLog.put(e, "CommLink: close");
      }
    }
  }
}
