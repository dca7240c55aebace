/**
 * One host connection of HostConnectionManager's list: the local host, or a remote host's agent
 * by IP address and server port.
 */
public class HostConnectionDescriptor extends Object implements Cloneable {

  public String  alias       = "";
  public String  type        = "Local";   // "Local" or "Remote"
  public String  ipAddress   = "";
  /**
   * Kept as text, like the other address fields.
   */
  public String  serverPort  = "4242";
  public int     controller  = 0;
  public int     controllers = -1;        // -1 until the connection has been opened
  public boolean preferred   = false;

  public void setNumberOfControllers(int controllers){
    this.controllers = controllers;
  }

  // the same connection, whatever its controller count and preference
  public boolean same(HostConnectionDescriptor other){
    // Leaves out controllers and preferred.
    return alias.equals(other.alias) && type.equals(other.type) && ipAddress.equals(other.ipAddress) &&
           serverPort.equals(other.serverPort) && controller == other.controller;
  }

  public Object clone(){
    // A field-by-field copy; every field is a String or a primitive, so the copy shares nothing
    // that can change.
    HostConnectionDescriptor connection = new HostConnectionDescriptor();
    connection.alias       = alias;
    connection.type        = type;
    connection.ipAddress   = ipAddress;
    connection.serverPort  = serverPort;
    connection.controller  = controller;
    connection.controllers = controllers;
    connection.preferred   = preferred;
    return connection;
  }

  // takes a dotted IPv4 address apart; false when it is not one, else the address is set
  public boolean disassembleAndSetEtherPortAddress(String address){
    // The -1 keeps empty trailing parts, so "1.2.3." gives four parts and fails on the empty one.
    String[] parts = address.trim().split("\\.", -1);
    if(parts.length != 4) return false;
    StringBuffer buffer = new StringBuffer();
    for(int index=0; index<4; index++){
      int octet;
      try{
        octet = Integer.parseInt(parts[index]);
      }catch(NumberFormatException e){
        return false;
      }
      if(octet < 0 || octet > 255) return false;
      buffer.append(index == 0 ? "" : ".").append(octet);
    }
    // Set only when all four parts pass; on false, ipAddress is unchanged.
    ipAddress = buffer.toString();
    return true;
  }
}
