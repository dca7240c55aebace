/**
 * The connection the program currently talks to: local or remote, the host address and the
 * controller.
 */
public class Nexus implements Cloneable
{
  public boolean local = false;
  /**
   * Defaults: not local, empty address, controller 0.
   */
  public String ipAddress = "";
  public int controller = 0;


  public boolean getLocal() { return local; }
  public void setLocal(boolean local) { this.local = local; }
  public String getIpAddress() { return ipAddress; }
  public void setIpAddress(String ipAddress) { this.ipAddress = ipAddress; }
  public int getController() { return controller; }
  public void setController(int controller) { this.controller = controller; }


  /**
   * A new Nexus field by field, so changing the copy leaves this one as it is.
   */
  public Object clone()
  {
    Nexus nexus = new Nexus();
    nexus.local = local;
    nexus.ipAddress = ipAddress;
    nexus.controller = controller;
    return nexus;
  }
}
