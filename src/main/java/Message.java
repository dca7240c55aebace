/**
 * One request to a controller and, once answered, its response. status 0 means the request was
 * carried; any other value sends the message to its handler's error path.
 */
public class Message
{
  public String action;
  public String request;
  public String response;
  public int controller;
  public int status;
  public int mailSort;
  public boolean mainPageWait;
  /**
   * Receives the message once it is answered.
   */
  public AbstractMessageHandler messageHandler;
}
