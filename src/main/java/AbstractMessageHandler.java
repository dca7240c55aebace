/**
 * Receives the answer to a request. Subclasses override handleMessage, and handleError where a
 * failed request needs more than the default of ignoring it.
 */
public abstract class AbstractMessageHandler
{
  public void handleMessage(Message message) {}


  public void handleError(Message message) {}


  /**
   * The dispatch methods only call the matching handler, on the caller's thread.
   */
  public void dispatchMessageHandler(Message message)
  {
    handleMessage(message);
  }


  public void dispatchErrorHandler(Message message)
  {
    handleError(message);
  }
}
