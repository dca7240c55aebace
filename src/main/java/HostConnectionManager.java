import java.awt.Cursor;
import java.util.ArrayList;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Implementing GlobalConstants is what lets DEFAULT_SERVER_PORT be used here without
 * qualification.
 */
public class HostConnectionManager extends Object implements GlobalConstants {

  public StorageManagementUtility storageManagementUtility;
  
  public CommManager commManager;
  
  /**
   * Holds Runnable listeners, kept in the order they were added. Each one is posted to the Swing
   * event thread whenever the list or the current connection changes.
   */
  protected ArrayList notifyList;

  /**
   * Index into hostConnections of the entry that is open through commManager, or -1 when none is
   * current. openNewHostConnection and the removal methods keep it lined up as entries shift.
   */
  private int      currentConnectionIndex;

  private Nexus nexus;

  /**
   * Master list of HostConnectionDescriptor entries. getHostConnection hands out the live entries,
   * while getHostConnectionList hands out clones.
   */
  private ArrayList hostConnections;
  
  /**
   * Set once, at the end of the constructor, from the list size. The save and retrieve methods use
   * local variables of the same name, so this field is not updated when entries are added or
   * removed later.
   */
  private int      numberOfConnections;
  
  /**
   * Set when the loopback server probe succeeds. In that case entry 0 is a "Remote" descriptor for
   * 127.0.0.1.
   */
  private boolean  defaultHostConnection = false;

  /**
   * Set only when the loopback server probe failed and a later local-link attempt succeeded, so at
   * most one of the two flags is true. In that case entry 0 is a "Local" descriptor.
   */
  private boolean  localHostConnection   = false;
    
  private SleepThread sleepThread;

  final private String exceptionPrefix = "HostConnectionManager Exception\n";
  final private String retrieval = " retrieval from preferences";
    
  /**
  ****************************************************************
  *                                                              *
  *                          Constructor                         *
  *                                                              *
  ****************************************************************
  **/
  public HostConnectionManager(StorageManagementUtility thisStorageManagementUtility) {
    
    boolean verbose = false;

    storageManagementUtility = thisStorageManagementUtility;

    nexus = new Nexus();

    notifyList = new ArrayList();
    
    commManager = new CommManager(storageManagementUtility, this, verbose);
    Utility.println("HostConnectionManager: commManager initialized");

    hostConnections = new ArrayList();

    // Starts with no current connection. The try methods and openNewHostConnection set it only
    // after an open succeeds.
    currentConnectionIndex = -1;

    // Any nonzero value counts as a failure. If openRemoteConnection throws, the value stays at 2,
    // so the code falls through to the local-link attempts.
    int status = 2;
    
    try{
      // Probes a server on the loopback address for controller 0. This connection only checks that
      // the server is reachable and counts its controllers; it is closed again below.
      status = commManager.openRemoteConnection("127.0.0.1", 0, DEFAULT_SERVER_PORT);
    }catch(Exception e){
      String errMsg = "HostConnectionManager:: constructor: openRemoteConnection() to \'127.0.0.1\' failed";
      ErrorLog.put(e, errMsg);
      Utility.println(errMsg);
    }

    // Success adds a "Remote" descriptor that carries the loopback address, the default port and
    // the controller count that was just read, so it can be reopened later like any remote entry.
    if(status == 0){
      
      defaultHostConnection = true;
      
      Utility.println("Local connection exists");
      HostConnectionDescriptor hostConnection = new HostConnectionDescriptor();
      
      hostConnection.setNumberOfControllers(commManager.getControllerCount());
      hostConnection.alias            = "Local Host";
      hostConnection.type             = "Remote";
      hostConnection.ipAddress        = "127.0.0.1";
      hostConnection.serverPort       = Integer.toString(DEFAULT_SERVER_PORT);
      hostConnection.controller       = 0;

      hostConnections.add(hostConnection);
      
      // Closed right away so that the later tryDefaultConnection or openNewHostConnection call
      // starts from a closed link.
      commManager.closeConnection();
      
    }else{

      // Resets the status so that a failure by exception inside the retry loop still reads as
      // nonzero.
      status = 2;

      // The 3000 ms wait comes from calling run() directly, so it blocks this constructing thread;
      // no separate thread is started.
      sleepThread = new SleepThread(this);
      boolean connected = false;
      final int loopLimit = 10;
      int attempt;
      // Makes at most ten attempts and stops at the first one that returns 0. After the loop,
      // attempt holds the number of attempts made: success on the first try leaves 1, and ten
      // failures leave 10.
      for(attempt=0; (attempt<loopLimit) && (connected==false); attempt++){
        
        try{
          status = commManager.openLocalConnection(0);
          if(status == 0){
            connected = true;
          }
        }catch(Exception e){
          String errMsg = "HostConnectionManager:: constructor: openLocalConnection() failed";
          ErrorLog.put(e, errMsg);
          Utility.println(errMsg);
        }

        // Waits only between attempts and never after the last one. Ten failures therefore sleep
        // nine times, about 27 seconds in total.
        if ((status != 0) && (attempt < (loopLimit - 1))) {
          sleepThread.run();
        }
      }
      sleepThread = null;
    
      // Records the attempt count, which runs from 1 to 10 as traced above, in the application
      // log.
      ApplicationLog.put("Number of connection attempts: " + attempt);
         
      if(status == 0){

        localHostConnection = true;

        Utility.println("Local connection exists");
        HostConnectionDescriptor hostConnection = new HostConnectionDescriptor();

        hostConnection.setNumberOfControllers(commManager.getControllerCount());
        hostConnection.alias            = "Local Host";
        hostConnection.type             = "Local";
        hostConnection.controller       = 0;

        hostConnections.add(hostConnection);
      
        commManager.closeConnection();

      }else{
        
        Utility.println("HostConnectionManager: No controllers found in the Local host");
        // Neither the loopback server nor the local link answered. After showing the box, the
        // constructor calls systemExitApplication.
        new NoControllerBox(storageManagementUtility);

        storageManagementUtility.systemExitApplication();
        
      }
    }

    //no connections are loaded from preferences here
    ArrayList retrievedConnections = null;

    int numberOfRetrievedConnections = 0;

    boolean preferredFound = false;
    int preferredIndex = 0;

    for(int index = 0; index < numberOfRetrievedConnections; index++){

      HostConnectionDescriptor retrievedConnection = (HostConnectionDescriptor)retrievedConnections.get(index);

      if(retrievedConnection.type.equals("Local")){

        if(localHostConnection == true){
          
          HostConnectionDescriptor localConnection = (HostConnectionDescriptor)hostConnections.get(0);
          
          localConnection.preferred = retrievedConnection.preferred;

          if(retrievedConnection.preferred == true){
            preferredFound = true;
            preferredIndex = index;
          }
        }
      }else{
 
        if(retrievedConnection.preferred) {
          preferredFound = true;
          preferredIndex = hostConnections.size();
        }
        hostConnections.add(retrievedConnection);
      }
    }

    // Chooses which connection to open first: the preferred entry if one was flagged, otherwise
    // the default or local entry added above. If the list is empty, the user is asked for
    // connection details.
    if(hostConnections.size() > 0){

      Utility.println("Preference connections retrieved");

      if(preferredFound){
        Utility.println("Preferred connections found");

        // openNewHostConnection sets currentConnectionIndex only if the descriptor is found in the
        // list, and it shows its own error or retry dialogs.
        status = openNewHostConnection((HostConnectionDescriptor)hostConnections.get(preferredIndex),0);

        if (status != 0) {
          Utility.println("Failed to open preferred connection");

          // The fallback opens entry 0, the same entry the constructor added from whichever probe
          // succeeded.
          if(defaultHostConnection){
            Utility.println("Default connection exits, opening default connection");
            tryDefaultConnection();

          }else if(localHostConnection){
            Utility.println("Opening local connection");
            tryLocalConnection();
          }
        }
      }else{

        Utility.println("NO Preferred connection found");

        if(defaultHostConnection){
          Utility.println("Default connection exits, opening default connection");
          tryDefaultConnection();
          
        }else if(localHostConnection){
          Utility.println("Local connection exits, opening local connection");
          tryLocalConnection();
        }
      }
    }else{

      Utility.println("NO Preference connections retrieved");

      if(defaultHostConnection){
        Utility.println("Default connection exits, opening default connection");
        tryDefaultConnection();

      }else if(localHostConnection){
        Utility.println("Local connection exits, opening local connection");
        tryLocalConnection();

      }else{
        Utility.println("NO Preference connections retrieved & NO local connection exists");
        new ImmediateConnectionTableBox(storageManagementUtility, this);
      }
    }
    
    // Snapshot of the list size after any entries added through the dialog boxes above.
    numberOfConnections = hostConnections.size();
    
    if(numberOfConnections > 0){

      // Still -1 here means every open attempt so far failed, or none was made, so the code below
      // makes another attempt.
      if (currentConnectionIndex == -1){

        Utility.println("number of connections: " + numberOfConnections);

        // Skips trying entry 0 again when entry 0 was the preferred entry that already failed
        // above. For example, if preferredIndex is 0 and that open failed, the code goes straight
        // on without reopening it.
        if(!preferredFound || ( preferredFound && preferredIndex != 0 )){

          //try the first connection in the list
          status = openNewHostConnection((HostConnectionDescriptor)hostConnections.get(0),0);

          if(status != 0){

            Utility.println("We failed to open the first preferences connection. Solicit new connection info");
            // The dialog may add entries or open one itself. The check that follows opens a
            // connection only if currentConnectionIndex is still -1.
            new ImmediateConnectionTableBox(storageManagementUtility, this);

            if((hostConnections.size() > 0) && (currentConnectionIndex == -1)){

              // Returns the first entry flagged as preferred, or 0 when none is flagged. It
              // returns -1 only for an empty list, and the line below turns that into 0.
              int tablePreferredIndex = getPreferredConnectionIndex();

              if(tablePreferredIndex == -1) tablePreferredIndex++;

              // Avoids reopening a preferred entry that already failed. For example, if
              // preferredIndex is 2 and the table's preferred index is also 2, no third attempt is
              // made.
              if(!preferredFound || ( preferredFound && preferredIndex != tablePreferredIndex )){

                status = openNewHostConnection((HostConnectionDescriptor)hostConnections.get(tablePreferredIndex),0);

                if(status != 0){
                  // This last candidate also failed, so the application is closed instead of
                  // running with no connection.
                  storageManagementUtility.systemExitApplication();
                }
              }
            }
          }
        }
      }

      // Copies the type, address and controller of the current entry into the nexus, so that
      // getNexus and the nexus getters report the connection chosen above.
      HostConnectionDescriptor currentConnection = getHostConnection(currentConnectionIndex);

      setNexusToConnection(currentConnection.type.equals("Local"), currentConnection.ipAddress, currentConnection.controller);

    } else {
      storageManagementUtility.systemExitApplication();
    }
  }
  
  /**
  ****************************************************************
  *                                                              *
  *                    tryDefaultConnection                      *
  *                                                              *
  ****************************************************************
  **/
  private void tryDefaultConnection(){
    
    Utility.println("tryDefaultConnection: Opening default connection 127.0.0.1");
    
    int status = 2;
    try{
      // Opens the loopback server for controller 0 and leaves it open, because this becomes the
      // working connection.
      status = commManager.openRemoteConnection("127.0.0.1", 0, DEFAULT_SERVER_PORT);
    }catch(Exception e){
      String errMsg = "HostConnectionManager:: tryDefaultConnection: openRemoteConnection() to \'127.0.0.1\' failed";
      ErrorLog.put(e, errMsg);
      Utility.println(errMsg);
    }
    
    // On failure the user is asked for other connection details. On success entry 0, which the
    // constructor added for this server, becomes current.
    if(status != 0){
      new ImmediateConnectionTableBox(storageManagementUtility, this);
    }else{
      currentConnectionIndex = 0;
    }
  }
  
  /**
  ****************************************************************
  *                                                              *
  *                    tryLocalConnection                        *
  *                                                              *
  ****************************************************************
  **/
  private void tryLocalConnection(){
    
    Utility.println("tryLocalConnection: Opening local connection");
    
    // Opens controller 0 on the local link and leaves it open. Unlike the constructor's loop, this
    // is a single attempt with no retries.
    int status = commManager.openLocalConnection(0);
    
    if(status != 0){
      new ImmediateConnectionTableBox(storageManagementUtility, this);
    }else{
      currentConnectionIndex = 0;
    }
  }
    
  /**
  ****************************************************************
  *                                                              *
  *                  retrieveHostConnectionPreferences           *
  *                                                              *
  ****************************************************************
  **/
  private synchronized ArrayList retrieveHostConnectionPreferences(){

    ArrayList retrievedConnections = new ArrayList();

    Preferences     connectionPreferences;
    Preferences     connectionNode;
    String          connection;

    //retrieve hostConnections from persistent storage
    try{
      // sync() reloads the node from its backing store so the values read next are current. A
      // failure here returns an empty list.
      connectionPreferences = Preferences.userRoot().node("/Sam/System/Connections");
      connectionPreferences.sync();
    }catch(Exception exception){
      ErrorLog.put(exception,
                           exceptionPrefix +
                           "connection preferences retrieval");
      Utility.println("HostConnectionManager: connection preferences retrieval exception");
      return retrievedConnections;
    }

    //load number of connections
    final String NumberOfConnections = "NumberOfConnections";
    // Number of ConnectionN child nodes written by saveHostConnectionPreferences. A missing key
    // gives 0, so an empty list is returned.
    int numberOfConnections = connectionPreferences.getInt(NumberOfConnections, 0);

    Utility.println("retrieveHostConnectionPreferences: numberOfConnections = " + numberOfConnections);

    //retrieve each connection
    for(int index=0; index<numberOfConnections; index++){

      //create connection node description
      connection = "Connection";

      HostConnectionDescriptor connectionDescriptor = new HostConnectionDescriptor();

      //retrieve HostConnection node
      try{
        // Child names follow saveHostConnectionPreferences: index 0 reads "Connection0", index 1
        // reads "Connection1", and so on.
        connectionNode = connectionPreferences.node(connection + Integer.toString(index));
        connectionNode.sync();
        Utility.println("retrieveHostConnectionPreferences: connection node retrieved");
      }catch(Exception exception){
        ErrorLog.put(exception,
                             exceptionPrefix +
                             connection + " Node" +
                             retrieval);
        Utility.println("HostConnectionManager: connection node preferences retrieval exception");
        // One unreadable child node discards everything read so far, so the caller receives either
        // all the readable entries or none.
        retrievedConnections.clear();
        return retrievedConnections;
      }

      //get the alias
      connectionDescriptor.alias = connectionNode.get("Alias", "");

      //get the type of connection
      connectionDescriptor.type = connectionNode.get("Type", "");

      //hard code controller to 0
      connectionDescriptor.controller = 0;

      // Only "Remote" entries carry an address and a port. "Local" entries keep whatever the
      // descriptor's defaults are for those fields.
      if(connectionDescriptor.type.equals("Remote")) {

        //get ip addr
        String ipAddress = connectionNode.get("IpAddress", "0.0.0.0");

        //set the ipaddress
        connectionDescriptor.ipAddress = ipAddress;

        //now verify the ip address
        if(connectionDescriptor.disassembleAndSetEtherPortAddress(ipAddress) == false) {
          // An address that fails validation drops that entry, so the returned list can be shorter
          // than NumberOfConnections. For example, if the count is 3 and Connection1 has a bad
          // address, two entries are returned.
          continue;
        }

        //get server port
        String serverPort = connectionNode.get("ServerPort", Integer.toString(DEFAULT_SERVER_PORT));

        //place the port into the connection
        connectionDescriptor.serverPort = serverPort;
      }

      //get the preference value
      final String PREFERRED = "Y";
      String preference = connectionNode.get("Preferred",  "");
      // Only the exact string "Y" marks the entry as preferred; a missing key or any other value
      // gives false.
      connectionDescriptor.preferred = preference.equals(PREFERRED);

      Utility.println("retrieveHostConnectionPreferences: connection retrieved: ");

      //place the connection into the list
      retrievedConnections.add(connectionDescriptor);
    }
    return retrievedConnections;
  }
  
  /**
  ****************************************************************
  *                                                              *
  *                  saveHostConnectionPreferences               *
  *                                                              *
  ****************************************************************
  **/
  public void saveHostConnectionPreferences(){

    Utility.println("saveHostConnectionPreferences() entered");

    Preferences connectionPreferences;

    //get the connections root node
    try{
      connectionPreferences = Preferences.userRoot().node("/Sam/System/Connections");
    }catch(Exception exception){
      ErrorLog.put(exception,
                           exceptionPrefix +
                           "connection preferences retrieval");
      Utility.println("HostConnectionManager: connection preferences retrieval exception");
      return;
    }

    //remove the root node and all of its sub-nodes

    try{
      // Removes the whole subtree. Without this, ConnectionN children left over from a longer
      // saved list would stay behind: saving two entries over an old list of five would leave
      // Connection2 to Connection4 in place.
      connectionPreferences.removeNode();
    }catch (Exception exception) {
      ErrorLog.put(exception,
                           exceptionPrefix +
                           "connection preferences" +
                           " clearing");
      Utility.println("HostConnectionManager: connection preferences clearing exception");
      return;
    }

    //now clean up the root node
    try {
      // Flushing makes the removal persistent before the node is created again.
      connectionPreferences.flush();
    } catch (Exception exception) {
      ErrorLog.put(exception,
                           exceptionPrefix +
                           "connection preferences flush after remove");
      Utility.println("HostConnectionManager: connection preferences flush after remove exception");
    }

    //get the root node again
    try{
      // The removed node object can no longer be written to, so a fresh node is fetched by the
      // same path, which creates it again.
      connectionPreferences = Preferences.userRoot().node("/Sam/System/Connections");
    }catch(Exception exception){
      ErrorLog.put(exception,
                           exceptionPrefix +
                           "connection preferences retrieval");
      Utility.println("HostConnectionManager: connection preferences retrieval exception");
      return;
    }

    //save hostConnection list to the preferences
    final String NumberOfConnections = "NumberOfConnections";

    int numberOfConnections = hostConnections.size();

    // The count is written first under the key that retrieveHostConnectionPreferences reads.
    connectionPreferences.putInt(NumberOfConnections, numberOfConnections);

    Utility.println("saveHostConnectionPreferences: numberOfConnections = " + numberOfConnections);

    //for each connection in the list
    numberOfConnections = hostConnections.size();
    // Writes one child per entry, numbered from 0 in list order. A list of three gives
    // Connection0, Connection1 and Connection2, and the list position becomes the saved order.
    for(int index=0; index<numberOfConnections; index++){

      //Connection + index number
      String connection = "Connection";

      //create this node
      Preferences connectionNode;
      try{
        connectionNode = connectionPreferences.node(connection + Integer.toString(index));
      }catch(Exception exception){
        ErrorLog.put(exception,
                             exceptionPrefix +
                             connection + " Node" +
                             " creation");
        Utility.println("HostConnectionManager: connection preferences node creation exception");
        return;
      }

      //get the descriptor at this index
      HostConnectionDescriptor connectionDescriptor
                               = (HostConnectionDescriptor)hostConnections.get(index);

      Utility.println("saveHostConnectionPreferences: saving connection:");


      //save alias
      connectionNode.put("Alias", connectionDescriptor.alias);

      //save the type of connection (i.e. Local or Remote)
      connectionNode.put("Type",  connectionDescriptor.type);

      //save ip addr
      connectionNode.put("IpAddress", connectionDescriptor.ipAddress);

      //save the actual state of the preference
      final String PREFERRED = "Y";
      final String NOTPREFERRED = "N";
      // Written as "Y" or "N". The reader treats anything except "Y" as not preferred.
      connectionNode.put("Preferred", connectionDescriptor.preferred? PREFERRED:NOTPREFERRED);

      //save server port
      connectionNode.put("ServerPort", connectionDescriptor.serverPort);

      //flush this node
      try{
        // A flush failure here is logged and the loop goes on to the next entry, so the other
        // entries are still saved.
        connectionNode.flush();
      }catch(Exception exception){
        ErrorLog.put(exception,
                             exceptionPrefix +
                             "connection node" +
                             " flush");
        Utility.println("HostConnectionManager: connection node flush exception");       }
    }

    //flush the preferences node
    try{
      connectionPreferences.flush();
    }catch(Exception exception){
      ErrorLog.put(exception,
                           exceptionPrefix +
                           "connection preferences" +
                           " flush");
      Utility.println("HostConnectionManager: connection preferences flush exception");
    }
  }

  /**
  ****************************************************************
  *                                                              *
  *                     mergeHostConnections                     *
  *                                                              *
  ****************************************************************
  **/
  public void mergeHostConnections(ArrayList newHostConnections){

    Utility.println("mergeHostConnections() entered");
    Utility.println("mergeHostConnections(): newHostConnections.size = " + newHostConnections.size());
    Utility.println("mergeHostConnections(): hostConnections.size    = " + hostConnections.size());

    /*
     * newHostConnections contains a list of new connections to be
     * merged into the master list.
     *
     * The following scenarios can arise:
     *
     * 1) Connections in the new list that are not in the current master list
     *    of connections - these are added to the master list
     *
     * 2) Connections in the current master list that are not in the new list
     *    of connections - these are removed from the master list
     *
     * 3) Connections in the new list that duplicate one in the master list - the
     *    current connection remains in place.
    */

    if(newHostConnections.size() == 0) return;

    // With an empty master list, every entry is moved out of the argument list. This leaves the
    // caller's list empty, and the descriptors themselves go into the master list without being
    // cloned.
    if(hostConnections.size() == 0){

      //transfer new list into the list of connections to be retained
      while(newHostConnections.size() > 0){
        // Takes entries from the front so they keep their order in the master list.
        HostConnectionDescriptor hostConnection = (HostConnectionDescriptor)newHostConnections.remove(0); //remove from front
        hostConnections.add(hostConnection);
      }

      //notify listeners of merge process
      notifyListeners();

      return;
    }

    /*
     * Step1 - for each new connection, scan the currently existing connections for a match to
     *         the new connection...if not found then add it to the list
    */

    for(int srcIndex=0; srcIndex<newHostConnections.size(); srcIndex++){

      HostConnectionDescriptor hostSrcConnection = (HostConnectionDescriptor)newHostConnections.get(srcIndex);

      boolean found = false;

      Utility.println("mergeHostConnections(): step1: src node dump");

      // The size is read again for each new entry, so clones added for earlier new entries are
      // compared too. A descriptor that appears twice in the new list is therefore added only
      // once.
      int hostConnectionsSize = hostConnections.size();
      for(int mstIndex=0; mstIndex<hostConnectionsSize; mstIndex++){

        HostConnectionDescriptor hostMstConnection = (HostConnectionDescriptor)hostConnections.get(mstIndex);

        Utility.println("mergeHostConnections(): step1: master node dump");

        // Matching uses HostConnectionDescriptor.same, the same test that findHostConnectionIndex
        // uses.
        if(hostSrcConnection.same(hostMstConnection)){

          Utility.println("mergeHostConnections(): step1: match found");

          found = true;
          break;
        }
      }

      // Entries added here go to the end of the list, so the indices of existing entries,
      // including currentConnectionIndex, are unchanged. Listeners are notified only once, at the
      // end of the method.
      if(!found){

        Utility.println("mergeHostConnections(): step1: match NOT found - adding to the master list");

        //place clone of this connection into the list
        addHostConnection((HostConnectionDescriptor)hostSrcConnection.clone(), false);
      }
    }

    /*
     * Step2 - for each item in the master list, scan the new list for a match, if
     *         not found, then remove from the master list.
    */

    for(int mstIndex=0; mstIndex<hostConnections.size(); mstIndex++){

      // Example: master [A, B] merged with new [B, C]. Step one gives [A, B, C], and this step
      // removes A, leaving [B, C]. If B was current at index 1, it becomes index 0.
      HostConnectionDescriptor hostMstConnection = (HostConnectionDescriptor)hostConnections.get(mstIndex);

      boolean found = false;

      Utility.println("mergeHostConnections(): step2: master node dump");

      for(int srcIndex=0; srcIndex<newHostConnections.size(); srcIndex++){

        HostConnectionDescriptor hostSrcConnection = (HostConnectionDescriptor)newHostConnections.get(srcIndex);

        Utility.println("mergeHostConnections(): step2: src node dump");

        if(hostMstConnection.same(hostSrcConnection)){

          Utility.println("mergeHostConnections(): step2: match found");

          found = true;
          break;
        }
      }

      if(!found){

        Utility.println("mergeHostConnections(): step2: match NOT found - removing from master list");

        //remove this connection from the list
        removeHostConnection(hostMstConnection, false);

        // Steps back because the removal shifted the next entry into this slot. Without this, the
        // entry after a removed one would never be checked.
        mstIndex--;
      }
    }

    //notify listeners of merge process
    notifyListeners();
  }

  /**
  ****************************************************************
  *                                                              *
  *                     addUpdateListener                        *
  *                                                              *
  ****************************************************************
  **/
  public synchronized void addUpdateListener(Runnable updateListener){
    // Adding the same Runnable twice registers it twice, so it runs twice for each notification.
    notifyList.add(updateListener);
  }

  /**
  ****************************************************************
  *                                                              *
  *                  removeUpdateListener                        *
  *                                                              *
  ****************************************************************
  **/
  public synchronized void removeUpdateListener(Runnable updateListener){
    Runnable listener;
    for(int index=0; index<notifyList.size(); index++){
      listener = (Runnable)notifyList.get(index);
      // Matches by identity, not equals, and removes only the first registration of that Runnable.
      if(listener == updateListener){
        notifyList.remove(index);
        break;
      }
    }
  }

  /**
  ****************************************************************
  *                                                              *
  *                      notify listeners                        *
  *                                                              *
  ****************************************************************
  **/
  public void notifyListeners(){

    //notify listeners of update to the connections
    for(int index=0; index<notifyList.size(); index++){
      Runnable listener = (Runnable)notifyList.get(index);
      // Listeners run later on the Swing event thread, not inside this call. They therefore see
      // the list as it is when they run.
      SwingUtilities.invokeLater(listener);
    }
  }
  
  /**
  ****************************************************************
  *                                                              *
  *                    openNewHostConnection                     *
  *                                                              *
  ****************************************************************
  **/
  public synchronized int openNewHostConnection(HostConnectionDescriptor connection,
                                                int controller){

    Utility.println("openNewHostConnection entered: connection.ipAddress = " + connection.ipAddress +
                    " controller = " + controller);

    Utility.println("openNewHostConnection: currentConnectionIndex on entry: " + currentConnectionIndex);

    // The current link is closed before the new one is opened. If the open then fails, no
    // connection is left open, and currentConnectionIndex still names the previous entry.
    commManager.closeConnection();

    int retStatus = 0;
    int answer    = JOptionPane.YES_OPTION;

    //issue open connection
    if(connection.type.equals("Local")) {

      //show wait cursor
      storageManagementUtility.setCursor(new Cursor(Cursor.WAIT_CURSOR));

      // Status 2 is shown to the user as "no controllers found". Any other nonzero status comes
      // back to the caller without a dialog.
      retStatus = commManager.openLocalConnection(controller);

      //show normal cursor
      storageManagementUtility.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

      // Status 2 only produces an error dialog. The nonzero status is still returned so the caller
      // can choose another connection.
      if (retStatus == 2) {
        Utility.println("HostConnectionManager: No controllers found on the Local link");
        JOptionPane.showMessageDialog(null,
                                      "Invalid Local Connection. No controllers were found in the system",
                                      "Invalid Local Connection Error",
                                      JOptionPane.ERROR_MESSAGE);
      }
    } else {
      // answer becomes YES_OPTION only from the retry prompt; every other outcome ends the loop after
      // one pass.
      while(answer == JOptionPane.YES_OPTION) {

        // Each pass begins with NO_OPTION, so status 0, status 2 or any unlisted status ends the
        // loop after this one attempt.
        answer = JOptionPane.NO_OPTION;

        //show wait cursor
        storageManagementUtility.setCursor(new Cursor(Cursor.WAIT_CURSOR));

        // Integer.parseInt throws NumberFormatException if serverPort is not a decimal number.
        // Nothing here catches it, so it reaches the caller.
        retStatus  = commManager.openRemoteConnection(connection.ipAddress,
                                                      controller,
                                                      Integer.parseInt(connection.serverPort));

        //show normal cursor
        storageManagementUtility.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

        // Status 1 asks the user whether to retry. Answering yes repeats the open with the same
        // address, controller and port.
        if (retStatus == 1) {
          answer = JOptionPane.showConfirmDialog(null,
                                                 "Attempt to open the " + connection.ipAddress +
                                                 " connection failed.\nDo you wish to retry the operation?",
                                                 "Failed Open operation",
                                                 JOptionPane.YES_NO_OPTION);
        } else if (retStatus == 2) {
          Utility.println("HostConnectionManager: No controllers found on the opened link");
          JOptionPane.showMessageDialog(null,
                                        "No controllers found on the " + connection.ipAddress +" connection",
                                        "Invalid Connection Error",
                                        JOptionPane.ERROR_MESSAGE);
        }
      }
    }

    if(retStatus == 0){
      // Writes the controller count into the descriptor that was passed in. That is the live list
      // entry when the caller got it from getHostConnection, and a copy when it came from
      // getHostConnectionList.
      connection.setNumberOfControllers(commManager.getControllerCount());
      
      Utility.println("openNewHostConnection: number of controllers set: " + connection.controllers);

      // Finds the entry by the same() test, so a clone of a list entry still selects that entry.
      int index = findHostConnectionIndex(connection);

      // If the descriptor is not in the list, the link stays open but currentConnectionIndex keeps
      // its old value.
      if(index != -1){

        //set the new current connection index
        currentConnectionIndex = index;
      }

      Utility.println("openNewHostConnection: currentConnectionIndex on exit: " + currentConnectionIndex);

      //notify listeners of new connection
      notifyListeners();
    }

    // 0 means the connection is now open. Otherwise the status is the last one returned by
    // CommManager, 1 after a declined retry.
    return retStatus;
  }

  /**
  ****************************************************************
  *                                                              *
  *                 reconnectPreviousConnection                  *
  *                                                              *
  ****************************************************************
  **/
  public synchronized void reconnectPreviousConnection(){

    Utility.println("reconnectPreviousConnection entered");

    //reconnect the previous connection
    commManager.reconnectConnection();
  }

  /**
  ****************************************************************
  *                                                              *
  *                     getControllerCount                       *
  *                                                              *
  ****************************************************************
  **/
  public int getControllerCount(String ipAddress, int serverPort){

    //try to open connection
    int  status =  commManager.openRemoteConnection(ipAddress, 0, serverPort);

    // Stays at -1 when the open fails, so callers can tell "unreachable" from a real count of
    // zero.
    int controllerCount = -1; //if this remains -1 then connection not successful

    if(status == 0){

      // Reads the count while the probe connection is open; the connection is closed right after.
      controllerCount = commManager.getControllerCount();

      //close the connection
      commManager.closeConnection();
    }

    return controllerCount;
  }

  /**
  ****************************************************************
  *                                                              *
  *                     getControllerCount                       *
  *                                                              *
  ****************************************************************
  **/
  public int getControllerCount(){
    // Reports the count for whatever link commManager has open at the time of the call.
    return commManager.getControllerCount();
  }


  /**
  ****************************************************************
  *                                                              *
  *                     getHostConnectionCount                   *
  *                                                              *
  ****************************************************************
  **/
  public int getHostConnectionCount(){
    return hostConnections.size();
  }

  /**
  ****************************************************************
  *                                                              *
  *                        getHostConnectionList                 *
  *                                                              *
  ****************************************************************
  **/
  public ArrayList getHostConnectionList(){

    //return list (making a copy)
    ArrayList returnHostConnectionList = new ArrayList();

    // Returns a new list of clones, so callers can edit the descriptors without changing the
    // master list.
    for(int connectionIndex=0; connectionIndex<hostConnections.size(); connectionIndex++){
      HostConnectionDescriptor hostConnection = (HostConnectionDescriptor)hostConnections.get(connectionIndex);
      returnHostConnectionList.add(hostConnection.clone());
    }

    return returnHostConnectionList;
  }

  /**
  ******************************************************************************************
  *                                                                                        *
  *                               getCurrentConnectionIndex                                *
  *                                                                                        *
  ******************************************************************************************
  **/
  public int getCurrentConnectionIndex(){
      // -1 means no connection is current. getCurrentHostConnection must not be called then,
      // because ArrayList.get(-1) throws IndexOutOfBoundsException.
      return currentConnectionIndex;
  }

  /**
  ****************************************************************
  *                                                              *
  *                    getCurrentHostConnection                  *
  *                                                              *
  ****************************************************************
  **/
  public HostConnectionDescriptor getCurrentHostConnection(){

    //get connection from list
    return getHostConnection(currentConnectionIndex);
  }


  /**
  ****************************************************************
  *                                                              *
  *                        getHostConnection                     *
  *                                                              *
  ****************************************************************
  **/
  public HostConnectionDescriptor getHostConnection(int connectionIndex){

    //get connection from list
    return (HostConnectionDescriptor)hostConnections.get(connectionIndex);
  }

  /**
  ****************************************************************
  *                                                              *
  *                             addHostConnection                *
  *                                                              *
  ****************************************************************
  **/
  public void addHostConnection(HostConnectionDescriptor connection, boolean notify){

    //place this connection into the list
    hostConnections.add(connection);

    //notify listeners
    if(notify) notifyListeners();

  }

  /**
  ****************************************************************
  *                                                              *
  *                            removeHostConnection              *
  *                                                              *
  ****************************************************************
  **/
  public void removeHostConnection(HostConnectionDescriptor connection, boolean notify){

    //find index of this connection
    int connectionIndex = findHostConnectionIndex(connection);

    //remove the connection
    removeHostConnection(connectionIndex, notify);

  }

  /**
  ****************************************************************
  *                                                              *
  *                            removeHostConnection              *
  *                                                              *
  ****************************************************************
  **/
  public void removeHostConnection(int connectionIndex, boolean notify){

    //check for current remote connection
    if(connectionIndex == currentConnectionIndex) {
      // Removing the open entry also closes its link. Because currentConnectionIndex is set to -1
      // first, the decrement below does not apply. For example, removing index 2 while 2 is
      // current leaves -1.
      commManager.closeConnection();
      currentConnectionIndex = -1;
    }

    //remove from list
    hostConnections.remove(connectionIndex);

    // The current entry moves down one place when an entry before it goes.
    if(connectionIndex < currentConnectionIndex) currentConnectionIndex--;

    //notify listeners
    if(notify) notifyListeners();
  }

  /**
  ****************************************************************
  *                                                              *
  *              getCommManager                                  *
  *                                                              *
  ****************************************************************
  **/
  public CommManager getCommManager(){
    // The same CommManager that this class opens and closes, not a copy, so opening through it
    // directly does not update currentConnectionIndex.
    return commManager;
  }

  /**
  ****************************************************************
  *                                                              *
  *              getNexus                                        *
  *                                                              *
  ****************************************************************
  **/
  public Nexus getNexus() {
      // Returns a clone, so callers cannot change the nexus that setNexusToConnection maintains.
      return (Nexus)nexus.clone();
  }

  /**
  ****************************************************************
  *                                                              *
  *              getNexusController                              *
  *                                                              *
  ****************************************************************
  **/
  public int getNexusController() {
      // Controller ordinal stored by the last setNexusToConnection call.
      return nexus.getController();
  }

  /**
  ****************************************************************
  *                                                              *
  *              getNexusIpAddress                               *
  *                                                              *
  ****************************************************************
  **/
  public String getNexusIpAddress() {
      // Address stored by the last setNexusToConnection call. Entries of type "Local" pass
      // whatever their ipAddress field holds.
      return nexus.getIpAddress();
  }

  /**
  ****************************************************************
  *                                                              *
  *              getNexusLocal                                   *
  *                                                              *
  ****************************************************************
  **/
  public boolean getNexusLocal() {
    // True when the last setNexusToConnection call described a connection on the local link.
    return nexus.getLocal();
  }

  /**
  ****************************************************************
  *                                                              *
  *              setNexusToConnection                            *
  *                                                              *
  ****************************************************************
  **/
  public void setNexusToConnection(boolean local, String ipAddress, int controller){
    /*
       local      - true indicates a connection to a controller on the local host,
                    false indicates a remote connection.

       ipAddress  - the ip address to which the system is currently connected.

       controller - the controller ordinal index.
    */

    nexus.setLocal(local);
    // The three values are stored independently; the nexus reflects the open link only when the
    // caller passes the values of the entry that is actually open.
    nexus.setIpAddress(ipAddress);
    nexus.setController(controller);

    // Writes to standard output directly, not through Utility.println like the rest of the class.
    System.out.println(":::: Established connection: type = " + (local? "Local" : "Remote") + " " +
                             "ipAddress = " + ipAddress +
                             " controller = " + controller);

  }

  /**
  ****************************************************************
  *                                                              *
  *                   findHostConnectionIndex                    *
  *                                                              *
  ****************************************************************
  **/
  public int findHostConnectionIndex(HostConnectionDescriptor connection){
    for(int index=0; index<hostConnections.size(); index++){
      HostConnectionDescriptor hostConnection = (HostConnectionDescriptor)hostConnections.get(index);
      // Returns the first match, so when two entries satisfy same(), the later one is never
      // selected by index.
      if(hostConnection.same(connection)){
        return index;
      }
    }
    // -1 means no entry satisfies same() with the given descriptor.
    return -1;
  }

  /**
  ****************************************************************
  *                                                              *
  *                 localConnectionExists                        *
  *                                                              *
  ****************************************************************
  **/
  private boolean localConnectionExists(){
    // Looks for the first entry whose type is exactly "Local"; the comparison is case-sensitive.
    for(int index=0; index<hostConnections.size(); index++){
      HostConnectionDescriptor hostConnection = (HostConnectionDescriptor)hostConnections.get(index);
      if(hostConnection.type.equals("Local")){
        return true;
      }
    }
    return false;
  }
  
  /**
  ****************************************************************
  *                                                              *
  *                 preferredConnectionExists                    *
  *                                                              *
  ****************************************************************
  **/
  private boolean preferredConnectionExists(){
    // True as soon as any entry has its preferred flag set.
    for(int index=0; index<hostConnections.size(); index++){
      HostConnectionDescriptor hostConnection = (HostConnectionDescriptor)hostConnections.get(index);
      if(hostConnection.preferred){
        return true;
      }
    }
    return false;
  }

  /**
  ****************************************************************
  *                                                              *
  *                 getPreferredConnectionIndex                  *
  *                                                              *
  ****************************************************************
  **/
  private int getPreferredConnectionIndex(){

    // -1 is returned only for an empty list. A non-empty list with no preferred entry gives 0
    // below.
    if(hostConnections.size()==0){
      return -1;
    }else{
      for(int index=0; index<hostConnections.size(); index++){
        HostConnectionDescriptor hostConnection = (HostConnectionDescriptor)hostConnections.get(index);
        if(hostConnection.preferred){
          return index;
        }
      }
    }
    // No entry is preferred, so the first entry is used. For example, [A, B] with no flags gives
    // 0, while [A, B*] with B preferred gives 1 from the loop above.
    return 0;
    
  }
  
  /**
  **********************************************************************************************
  *                                                                                            *
  *                               class SleepThread                                            *
  *                                                                                            *
  **********************************************************************************************
  **/
  private static class SleepThread extends Thread {
    
    /**
     * Set by the constructor and not read by run().
     */
    private final HostConnectionManager owner;
    
    private SleepThread(HostConnectionManager manager) {
      owner = manager;
    }
    
    /**
     * Does one fixed sleep of 3000 ms in whichever thread calls run(). The constructor calls run()
     * directly, so the wait happens on its own thread.
     */
    public void run() {
      
      try { 
        // An interruption ends the sleep early without any error, so the next connection attempt
        // just starts sooner.
        Thread.sleep(3000); 
      } catch(Exception e) { }
      
    }
  }
}
