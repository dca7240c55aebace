/**
 * Names the link that went up or down: local or remote, the host address and the controller.
 */
public class CommLinkChangeEvent implements Cloneable
{
  public boolean local = false;
  public String ipAddress = "";
  // -1 until set, so a new event is never the same as a real link's event
  public int controller = -1;


  public boolean same(CommLinkChangeEvent event)
  {
    // ipAddress must not be null on this event.
    return local == event.local && ipAddress.equals(event.ipAddress) && controller == event.controller;
  }


  public void copyTo(CommLinkChangeEvent event)
  {
    event.local = local;
    event.ipAddress = ipAddress;
    event.controller = controller;
  }


  public Object clone()
  {
    // A new event is built instead of calling super.clone; the copy shares only the address
    // string.
    CommLinkChangeEvent event = new CommLinkChangeEvent();
    copyTo(event);
    return event;
  }
}
