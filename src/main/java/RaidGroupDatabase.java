/*
 * Keeps a table of RAID group descriptors, one slot per group number, and answers queries over it.
 * initialize sizes the table to the selected controller's maxRaidGroups, fills every slot with a
 * descriptor built from its index, and calls getFirst. processNewData then stores each
 * RaidGroupInfo response in its slot and, while initializing, asks for the next group until a
 * "None Found" fault ends initialization. processUpdateCountsMessage compares reported update
 * counts with stored ones and re-fetches groups that changed or were not reported. The query
 * methods filter the slots by status, configuration, metadata format or validation state, and list
 * queries return clones rather than the stored descriptors.
 */
import java.io.FileOutputStream;
import java.util.ArrayList;

public class RaidGroupDatabase extends AbstractDatabase {

   /**
    * Indexed by RAID group number, so slot n always describes group n. processNewData replaces
    * whole descriptors rather than editing them, and the query methods read status, configuration
    * and metadataFormat without null checks, so every slot must be filled before they run.
    */
   private RaidGroupDescriptor[] raidGroupArray;

   /**
    * generateRaidGroupLabel indexes this array by group number, so any number it receives must be
    * below 26, the array's length.
    */
   final String raidGroupDefaultLabels[] = {"A", "B", "C", "D", "E", "F", "G", "H",
      "I", "J", "K", "L", "M", "N", "O", "P",
      "Q", "R", "S", "T", "U", "V", "W", "X",
      "Y", "Z" };

   RaidGroupDatabase(DatabaseManager databaseManager) {

      super(databaseManager, "RaidGroup");
      // Until initialize runs, every slot of this array is null, so no query method may be called
      // before then.
      raidGroupArray = new RaidGroupDescriptor[MAXIMUMRAIDGROUPS];
   }

   /**
    * Rebuilds the table for the currently selected controller and starts the request chain that
    * fills it. The request chain continues in processNewData.
    */
   public synchronized void initialize() {
   super.initialize();
      for (int raidGroup = 0; raidGroup < raidGroupArray.length; raidGroup++) {
         raidGroupArray[raidGroup] = null;
      }
      // Sized by the selected controller, so every later loop covers exactly that controller's
      // group count and not MAXIMUMRAIDGROUPS.
      raidGroupArray = new RaidGroupDescriptor[databaseManager.getSelectedController().maxRaidGroups];
      for (int raidGroup = 0; raidGroup < raidGroupArray.length; raidGroup++) {
         // A descriptor built from its index fills every slot before any response arrives, so the
         // filters that dereference fields without null checks can run during initialization.
         raidGroupArray[raidGroup] = new RaidGroupDescriptor(raidGroup);
      }
      // Requests the first group. Each answer reaches processNewData, which asks for the next one,
      // so initialization proceeds one group at a time.
      getFirst();
   }

   public synchronized void nuke() {
      super.nuke();
   }

   public void snapshot(FileOutputStream outputStream) {
   }
    
   /**
    * Only the first XML element of a response is examined. A Fault or a RaidGroupInfo is acted on,
    * and any other element is ignored.
    */
   protected synchronized void processNewData(Message message) {
      try {
         XmlData xmlData = new XmlData(message.response);
         if (xmlData.getNextElement()) {
            if (xmlData.element.equals("Fault")) {
               FaultDescriptor faultDescriptor = new FaultDescriptor(xmlData.elementValue);
               // During initialization, a "None Found" fault marks the end of the group chain. Any
               // other fault, and any fault after initialization, changes nothing.
               if (initializing && faultDescriptor.reason.equals("None Found")) {
                  initializationComplete();
               } 	

            } else if (xmlData.element.equals("RaidGroupInfo")) {
               RaidGroupDescriptor raidGroupDescriptor = new RaidGroupDescriptor(xmlData.elementValue);
               // The slot is chosen by the group number parsed from the response. A number outside
               // the table throws, the catch below logs it, and no getNext is issued for that
               // message.
               raidGroupArray[raidGroupDescriptor.raidGroup] = raidGroupDescriptor;
               if (initializing) {
                  // While initializing, each stored group triggers the request for the following
                  // one, which chains the whole fetch. After initialization, a single updated
                  // group notifies listeners instead.
                  getNext(raidGroupDescriptor.raidGroup);

               } else {
                  notifyListeners();
               }
            }
         }
      } catch (Exception exception) {
         // Exceptions are logged together with the raw response and are not rethrown, so the
         // caller never sees a malformed message.
         ErrorLog.put(exception, "RAID Group Database Exception\nMessage " + message.response);
      }
   }
   
   /**
    * Uses the update counts the controller reports to decide which groups to re-fetch one by one
    * with getThis, instead of reloading the whole table.
    */
   protected void processUpdateCountsMessage(Message message) {
      String data = message.response;
      try {
         for (int raidGroup = 0; raidGroup < raidGroupArray.length; raidGroup++) {
            // Clears every flag first, so after the parse loop only the groups named in this
            // message are marked as reported.
            raidGroupArray[raidGroup].receivedUpdateCount = false;
         }

         XmlData xmlData = new XmlData(data);
         // Each RaidGroupUpdateCount element wraps nested RaidGroup and Count elements. Other
         // top-level elements are skipped.
         while (xmlData.getNextElement()) {
            if (xmlData.element.equals("RaidGroupUpdateCount")) {
               String raidGroup = null;
               String updateCount = null;
               XmlData updateXmlData = new XmlData(xmlData.elementValue);
               while (updateXmlData.getNextElement()) {
                  if (updateXmlData.element.equals("RaidGroup")) {
                     raidGroup = updateXmlData.elementValue;
                  } else if (updateXmlData.element.equals("Count")) {
                     updateCount = updateXmlData.elementValue;
                  }
               }
               // An entry missing either value is ignored. The group number must parse and fall
               // inside the table, or the exception aborts the rest of the message.
               if (raidGroup != null && updateCount != null) {
                  RaidGroupDescriptor raidGroupDescriptor = raidGroupArray[Integer.parseInt(raidGroup)];
                  raidGroupDescriptor.receivedUpdateCount = true;
                  // Counts are compared as strings. For example, a stored "4" against a reported
                  // "5" triggers getThis for that group, while an equal count leaves the slot
                  // untouched.
                  if (!raidGroupDescriptor.updateCount.equals(updateCount)) {
                     getThis(Integer.parseInt(raidGroup));
                  }
               }
            }
         }
         // A group the message did not mention is re-fetched as well, unless its status is
         // "Unused".
         for (int raidGroup = 0; raidGroup < raidGroupArray.length; raidGroup++) {
            if (!raidGroupArray[raidGroup].receivedUpdateCount && !raidGroupArray[raidGroup].status.equals("Unused")) {
               getThis(raidGroup);
            }
         }

      } catch (Exception exception) {
         // An exception at any point stops processing for the remaining entries. Groups already
         // re-requested stay requested.
         ErrorLog.put(exception, "RAID Group Database Process Update Counts Exception\n " + data);
      }
   }

   
   /**
    * Returns a clone, so a caller can change the result without touching the table. An index
    * outside the table throws.
    */
   public RaidGroupDescriptor get(int raidGroup) {
      return (RaidGroupDescriptor)raidGroupArray[raidGroup].clone();
   }
   
   /**
    * Skips "Unused" slots. When onlyRedundant is true, only the three configurations "Mirrored",
    * "Mirrored Striped" and "Parity RAID" pass, and this same test recurs in the other redundant
    * filters below.
    */
   public synchronized ArrayList getRaidGroupList(boolean onlyRedundant) {
      ArrayList requestedRaidGroupList = new ArrayList();
      for (int raidGroup = 0; raidGroup < raidGroupArray.length; raidGroup++) {
         RaidGroupDescriptor raidGroupDescriptor = raidGroupArray[raidGroup];
         if (!raidGroupDescriptor.status.equals("Unused")) {
            if ((!onlyRedundant) || (raidGroupDescriptor.configuration.equals("Mirrored"))
                || (raidGroupDescriptor.configuration.equals("Mirrored Striped"))
                || (raidGroupDescriptor.configuration.equals("Parity RAID"))) {
               requestedRaidGroupList.add(raidGroupDescriptor.clone());
            }
         }
      }
      return requestedRaidGroupList;
   }
   
   /**
    * Exact status match. Unlike the boolean overload, this returns "Unused" slots when that status
    * is requested.
    */
   public synchronized ArrayList getRaidGroupList(String raidGroupStatus) {
      ArrayList requestedRaidGroupList = new ArrayList();
      for (int raidGroup = 0; raidGroup < raidGroupArray.length; raidGroup++) {
         RaidGroupDescriptor raidGroupDescriptor = raidGroupArray[raidGroup];
         if (raidGroupDescriptor.status.equals(raidGroupStatus)) {
            requestedRaidGroupList.add(raidGroupDescriptor.clone());
         }
      }
      return requestedRaidGroupList;
   }
   
   /**
    * A group is added at most once, because the break stops the scan after the first matching
    * status even if the array repeats a status.
    */
   public synchronized ArrayList getRaidGroupList(String statuses[]) {
      ArrayList requestedRaidGroupList = new ArrayList();
      for (int raidGroup = 0; raidGroup < raidGroupArray.length; raidGroup++) {
         RaidGroupDescriptor raidGroupDescriptor = raidGroupArray[raidGroup];
         for (int count = 0; count < statuses.length; count++) {
            if (statuses[count].equals(raidGroupDescriptor.status)) {
               requestedRaidGroupList.add(raidGroupDescriptor.clone());
               break;
            }
         }
      }
      return requestedRaidGroupList;
   }
   
   /**
    * The same filter as the boolean overload, narrowed further to one exact metadataFormat.
    */
   public synchronized ArrayList getRaidGroupList(boolean onlyRedundant, String metadataFormat) {
      ArrayList requestedRaidGroupList = new ArrayList();
      for (int raidGroup = 0; raidGroup < raidGroupArray.length; raidGroup++) {
         RaidGroupDescriptor raidGroupDescriptor = raidGroupArray[raidGroup];
         if (!raidGroupDescriptor.status.equals("Unused")) {
            if ((!onlyRedundant) || (raidGroupDescriptor.configuration.equals("Mirrored"))
                || (raidGroupDescriptor.configuration.equals("Mirrored Striped"))
                || (raidGroupDescriptor.configuration.equals("Parity RAID"))) {
               if (raidGroupDescriptor.metadataFormat.equals(metadataFormat)) {
                  requestedRaidGroupList.add(raidGroupDescriptor.clone());
               }
            }
         }
      }
      return requestedRaidGroupList;
   }
   
   /**
    * There is no break after a match here, so a status listed twice in statuses adds the same
    * group twice.
    */
   public synchronized ArrayList getRaidGroupList(String statuses[], boolean onlyRedundant) {
      ArrayList requestedRaidGroupList = new ArrayList();
      for (int raidGroup = 0; raidGroup < raidGroupArray.length; raidGroup++) {
         RaidGroupDescriptor raidGroupDescriptor = raidGroupArray[raidGroup];
         for (int count = 0; count < statuses.length; count++) {
            if (statuses[count].equals(raidGroupDescriptor.status)) {
               if ((!onlyRedundant) || (raidGroupDescriptor.configuration.equals("Mirrored"))
                   || (raidGroupDescriptor.configuration.equals("Mirrored Striped"))
                   || (raidGroupDescriptor.configuration.equals("Parity RAID"))) {
                  requestedRaidGroupList.add(raidGroupDescriptor.clone());
               }
            }
         }
      }
      return requestedRaidGroupList;
   }
   
   /**
    * Combines the status, redundancy and exact-format filters. As in the overload above, repeated
    * statuses add the group once per repeat.
    */
   public synchronized ArrayList getRaidGroupList(String statuses[], boolean onlyRedundant, String metadataFormat) {
      ArrayList requestedRaidGroupList = new ArrayList();
      for (int raidGroup = 0; raidGroup < raidGroupArray.length; raidGroup++) {
         RaidGroupDescriptor raidGroupDescriptor = raidGroupArray[raidGroup];
         for (int count = 0; count < statuses.length; count++) {
            if (statuses[count].equals(raidGroupDescriptor.status)) {
               if ((!onlyRedundant) || (raidGroupDescriptor.configuration.equals("Mirrored"))
                   || (raidGroupDescriptor.configuration.equals("Mirrored Striped"))
                   || (raidGroupDescriptor.configuration.equals("Parity RAID"))) {
                  if (raidGroupDescriptor.metadataFormat.equals(metadataFormat)) {
                     requestedRaidGroupList.add(raidGroupDescriptor.clone());
                  }
               }
            }
         }
      }
      return requestedRaidGroupList;
   }

   /**
    * Only "Offline" groups are considered, whatever the caller asks for, and the group's
    * validateState must equal validationState exactly.
    */
   public synchronized ArrayList getValidationStateRaidGroupList(String metadataFormat, 
       boolean onlyRedundant, String validationState) {
      ArrayList requestedRaidGroupList = new ArrayList();
      for (int raidGroup = 0; raidGroup < raidGroupArray.length; raidGroup++) {
         RaidGroupDescriptor raidGroupDescriptor = raidGroupArray[raidGroup];
         if (raidGroupDescriptor.metadataFormat.equals(metadataFormat)) {
            if (raidGroupDescriptor.status.equals("Offline")) {
               if ((!onlyRedundant) || (raidGroupDescriptor.configuration.equals("Mirrored"))
                   || (raidGroupDescriptor.configuration.equals("Mirrored Striped"))
                   || (raidGroupDescriptor.configuration.equals("Parity RAID"))) {
                  if (raidGroupDescriptor.validateState.equals(validationState)) {
                     requestedRaidGroupList.add(raidGroupDescriptor.clone());
                  }
               }
            }
         }
      }
      return requestedRaidGroupList;
   }
   
   public synchronized ArrayList getMinimumRaidGroupList(String metadataFormat) {
      // Always restricted to redundant configurations, unlike the incomplete query, which lets the
      // caller choose.
      return getValidationStateRaidGroupList(metadataFormat, true, "Minimum");
   }

   public synchronized ArrayList getIncompleteRaidGroupList(String metadataFormat, boolean onlyRedundant) {
      return getValidationStateRaidGroupList(metadataFormat, onlyRedundant, "Incomplete");
   }

   public synchronized boolean minimumRaidGroupExists(String metadataFormat) {
      ArrayList raidGroupList = getMinimumRaidGroupList(metadataFormat);
      // True when at least one offline redundant group in this format has validateState "Minimum".
      return (raidGroupList.size() > 0);
   }

   public synchronized boolean incompleteRaidGroupExists(String metadataFormat, boolean onlyRedundant) {
      ArrayList raidGroupList = getIncompleteRaidGroupList(metadataFormat, onlyRedundant);
      // True when at least one offline group in this format, filtered for redundancy only if the
      // caller asks, has validateState "Incomplete".
      return (raidGroupList.size() > 0);
   }

   /**
    * Counts non-"Unused" groups whose configuration appears in configurations. The break ensures
    * each group is counted once even if a configuration is listed twice, and the clones are built
    * only to be counted.
    */
   public synchronized int getRaidGroupCount(String configurations[]) {
      ArrayList requestedRaidGroupList = new ArrayList();
      for (int raidGroup = 0; raidGroup < raidGroupArray.length; raidGroup++) {
         RaidGroupDescriptor raidGroupDescriptor = raidGroupArray[raidGroup];
         for (int count = 0; count < configurations.length; count++) {
            if (!raidGroupDescriptor.status.equals("Unused")) {
               if (configurations[count].equals(raidGroupDescriptor.configuration)) {
                  requestedRaidGroupList.add(raidGroupDescriptor.clone());
                  break;
               }
            }
         }
      }
      return requestedRaidGroupList.size();
   }

   /**
    * Only "Online", "Reduced" and "Offline" groups count, and the group must have exactly one
    * entry in memberArray.
    */
   public synchronized int getSingleMemRaidGroupCount() {
      int raidGroupCount = 0;
      for (int raidGroup = 0; raidGroup < raidGroupArray.length; raidGroup++) {
         RaidGroupDescriptor raidGroupDescriptor = raidGroupArray[raidGroup];
         if (raidGroupDescriptor.status.equals("Online") || raidGroupDescriptor.status.equals("Reduced")
             || raidGroupDescriptor.status.equals("Offline")) {
            if (raidGroupDescriptor.memberArray.size() == 1) {
               raidGroupCount++;
            }
         }
      }
      return raidGroupCount;
   }

   /**
    * Same status filter as the single-member count, but for groups with more than one entry in
    * memberArray.
    */
   public synchronized int getMultiMemRaidGroupCount() {
      int raidGroupCount = 0;
      for (int raidGroup = 0; raidGroup < raidGroupArray.length; raidGroup++) {
         RaidGroupDescriptor raidGroupDescriptor = raidGroupArray[raidGroup];
         if (raidGroupDescriptor.status.equals("Online") || raidGroupDescriptor.status.equals("Reduced")
             || raidGroupDescriptor.status.equals("Offline")) {
            if (raidGroupDescriptor.memberArray.size() > 1) {
               raidGroupCount++;
            }
         }
      }
      return raidGroupCount;
   }

   /**
    * Returns the lowest-numbered "Unused" slot, or -1 when every slot is in use.
    */
   public synchronized int getNextAvailableRaidGroup() {
      for (int raidGroup = 0; raidGroup < raidGroupArray.length; raidGroup++) {
         RaidGroupDescriptor raidGroupDescriptor = raidGroupArray[raidGroup];
         if (raidGroupDescriptor.status.equals("Unused")) {
            return raidGroup;
         }
      }
      return -1;
   }
   
   /**
    * Returns the lowest "Unused" group numbers, up to the smaller of two limits:
    * databaseManager.maximumRaidGroups minus the groups already Online, Reduced or Offline, and
    * the number of "Unused" slots. For example, a maximum of 8 with 3 groups in use and 10 unused
    * slots gives the five lowest unused numbers.
    */
   public synchronized String[] getAvailableRaidGroupNumbers() {
      int availableRaidGroupCount = 0;
      int maxRaidGroupCount = databaseManager.maximumRaidGroups;
      for (int raidGroup = 0; raidGroup < raidGroupArray.length; raidGroup++) {
         RaidGroupDescriptor raidGroupDescriptor = raidGroupArray[raidGroup];
         if (raidGroupDescriptor.status.equals("Online") || raidGroupDescriptor.status.equals("Reduced")
             || raidGroupDescriptor.status.equals("Offline")) {
            maxRaidGroupCount--;
            // The budget is floored at zero, and the loop stops once nothing is left, since later
            // in-use groups cannot lower it further.
            if (maxRaidGroupCount < 0) {
               maxRaidGroupCount = 0;
            }
            if (maxRaidGroupCount == 0) {
               break;
            }
         }
      }
      for (int raidGroup = 0; raidGroup < raidGroupArray.length; raidGroup++) {
         RaidGroupDescriptor raidGroupDescriptor = raidGroupArray[raidGroup];
         if (raidGroupDescriptor.status.equals("Unused")) {
            availableRaidGroupCount++;
         }
      }
      // The result can never be longer than the number of free slots, so the fill loop below
      // cannot overrun the array.
      if (availableRaidGroupCount < maxRaidGroupCount) {
         maxRaidGroupCount = availableRaidGroupCount;
      }
      String availableRaidGroupNumbers[] = new String[maxRaidGroupCount];
      availableRaidGroupCount = 0;
      // A zero budget yields an empty array, not null.
      if (availableRaidGroupNumbers.length > 0) {
         for (int raidGroup = 0; raidGroup < raidGroupArray.length; raidGroup++) {
            RaidGroupDescriptor raidGroupDescriptor = raidGroupArray[raidGroup];
            if (raidGroupDescriptor.status.equals("Unused")) {
               availableRaidGroupNumbers[availableRaidGroupCount++] = Integer.toString(raidGroup);
               if (availableRaidGroupCount >= maxRaidGroupCount) {
                  break;
               }
            }
         }
      }
      return availableRaidGroupNumbers;
   }
   
   /**
    * Counts matching groups first, then fills an array of exactly that size. The two passes must
    * use identical conditions, or the fill would overrun the array or leave nulls. "All" matches
    * any format.
    */
   public synchronized String[] getUsedRaidGroupNumbers(String metadataFormats[], boolean onlyRedundant) {
      int usedRaidGroupCount = 0;
      for (int raidGroup = 0; raidGroup < raidGroupArray.length; raidGroup++) {
         RaidGroupDescriptor raidGroupDescriptor = raidGroupArray[raidGroup];
         for (int formatCount = 0; formatCount < metadataFormats.length; formatCount++) {
            // A group is counted once for each entry of metadataFormats it matches. With {"All",
            // "New"}, a redundant "New" group appears twice, and both passes agree on this.
            if (metadataFormats[formatCount].equals(raidGroupDescriptor.metadataFormat)
                || metadataFormats[formatCount].equals("All")) {
               if (raidGroupDescriptor.status.equals("Online") || raidGroupDescriptor.status.equals("Reduced")
                   || raidGroupDescriptor.status.equals("Offline")) {
                  if ((!onlyRedundant) || (raidGroupDescriptor.configuration.equals("Mirrored"))
                      || (raidGroupDescriptor.configuration.equals("Mirrored Striped"))
                      || (raidGroupDescriptor.configuration.equals("Parity RAID"))) {
                     usedRaidGroupCount++;
                  }
               }
            }
         }
      }
      // Sized from the first pass, so the second pass fills it completely in group-number order.
      String usedRaidGroupNumbers[] = new String[usedRaidGroupCount];
      usedRaidGroupCount = 0;
      for (int raidGroup = 0; raidGroup < raidGroupArray.length; raidGroup++) {
         RaidGroupDescriptor raidGroupDescriptor = raidGroupArray[raidGroup];
         for (int formatCount = 0; formatCount < metadataFormats.length; formatCount++) {
            if (metadataFormats[formatCount].equals(raidGroupDescriptor.metadataFormat)
                || metadataFormats[formatCount].equals("All")) {
               if (raidGroupDescriptor.status.equals("Online") || raidGroupDescriptor.status.equals("Reduced")
                   || raidGroupDescriptor.status.equals("Offline")) {
                  if ((!onlyRedundant) || (raidGroupDescriptor.configuration.equals("Mirrored"))
                      || (raidGroupDescriptor.configuration.equals("Mirrored Striped"))
                      || (raidGroupDescriptor.configuration.equals("Parity RAID"))) {
                     usedRaidGroupNumbers[usedRaidGroupCount++] = Integer.toString(raidGroup);
                  }
               }
            }
         }
      }
      return usedRaidGroupNumbers;
   }
   
   public synchronized int getMaxLegacyRaidGroups() {

      // limit the number of legacy raid groups by the number of physical paths.
		
      int maxLegacyGroupCount = Utility.minInt(MAX_LEGACY_RAID_GROUPS, databaseManager.controllerDatabase.getMaxPhysicalPathCount());
      // The overall group maximum is the third limit. The result is the smallest of the legacy
      // constant, the physical path count and this value.
      int maxRaidGroupCount = databaseManager.maximumRaidGroups;

      return Utility.minInt(maxLegacyGroupCount, maxRaidGroupCount);
   }
	
   /**
    * Works like getAvailableRaidGroupNumbers, except that the budget comes from
    * getMaxLegacyRaidGroups and is reduced only by in-use groups whose metadataFormat is "Old".
    * New-format groups do not consume it.
    */
   public synchronized String[] getAvailableLegacyRaidGroupNumbers() {

      int availableRaidGroupCount = 0;
      int maxLegacyRaidGroupCount = getMaxLegacyRaidGroups();

      for (int raidGroup = 0; raidGroup < raidGroupArray.length; raidGroup++) {
         RaidGroupDescriptor raidGroupDescriptor = raidGroupArray[raidGroup];
         if (raidGroupDescriptor.status.equals("Online") || raidGroupDescriptor.status.equals("Reduced")
             || raidGroupDescriptor.status.equals("Offline")) {
            if (raidGroupDescriptor.metadataFormat.equals("Old")) {
               maxLegacyRaidGroupCount--;
               if (maxLegacyRaidGroupCount < 0) {
                  maxLegacyRaidGroupCount = 0;
               }
               if (maxLegacyRaidGroupCount == 0) {
                  break;
               }
            }
         }
      }

      for (int raidGroup = 0; raidGroup < raidGroupArray.length; raidGroup++) {
         RaidGroupDescriptor raidGroupDescriptor = raidGroupArray[raidGroup];
         if (raidGroupDescriptor.status.equals("Unused")) {
            availableRaidGroupCount++;
         }
      }
		
      // Capped by the free slots, so the fill below stops at whichever of the two limits is
      // smaller.
      if (availableRaidGroupCount < maxLegacyRaidGroupCount) {
         maxLegacyRaidGroupCount = availableRaidGroupCount;
      }
		
      String availableRaidGroupNumbers[] = new String[maxLegacyRaidGroupCount];
      availableRaidGroupCount = 0;
      if (availableRaidGroupNumbers.length > 0) {
         for (int raidGroup = 0; raidGroup < raidGroupArray.length; raidGroup++) {
            RaidGroupDescriptor raidGroupDescriptor = raidGroupArray[raidGroup];
            if (raidGroupDescriptor.status.equals("Unused")) {
               availableRaidGroupNumbers[availableRaidGroupCount++] = Integer.toString(raidGroup);
               if (availableRaidGroupCount >= maxLegacyRaidGroupCount) {
                  break;
               }
            }
         }
      }
      return availableRaidGroupNumbers;
   }
	
   /**
    * Counts "Old"-format groups that are Online, Reduced or Offline, the same set that reduces the
    * legacy budget above.
    */
   public synchronized int getLegacyRaidGroupCount() {
      int legacyRaidGroupCount = 0;

      for (int raidGroup = 0; raidGroup < raidGroupArray.length; raidGroup++) {
         RaidGroupDescriptor raidGroupDescriptor = raidGroupArray[raidGroup];
         if (raidGroupDescriptor.status.equals("Online") || raidGroupDescriptor.status.equals("Reduced")
             || raidGroupDescriptor.status.equals("Offline")) {
            if (raidGroupDescriptor.metadataFormat.equals("Old")) {
               legacyRaidGroupCount++;
            }
         }
      }
      return legacyRaidGroupCount;
   }
	
   /**
    * True once the legacy count meets or exceeds the limit. It reaches both values through
    * synchronized methods, each taking the lock separately.
    */
   public boolean legacyRaidGroupMaxReached() {

      int legacyRaidGroupCount = getLegacyRaidGroupCount();
      int maxLegacyRaidGroupCount = getMaxLegacyRaidGroups();
      return legacyRaidGroupCount >= maxLegacyRaidGroupCount;
   }
	
   public synchronized boolean legacyRaidGroupExists() {
      // getRaidGroupList(false) yields every non-"Unused" group regardless of configuration, so
      // any status other than "Unused" counts here.
      ArrayList raidGroupList = getRaidGroupList(false);
      for (int raidGroupIndex = 0; raidGroupIndex < raidGroupList.size(); raidGroupIndex++) {
         RaidGroupDescriptor raidGroup = (RaidGroupDescriptor)raidGroupList.get(raidGroupIndex);
         if (raidGroup.metadataFormat.equals("Old")) {
            return true;
         }
      }
      return false;
   }
	
   public synchronized boolean legacyReducedRaidGroupExists() {
      ArrayList raidGroupList = getRaidGroupList(false);
      for (int raidGroupIndex = 0; raidGroupIndex < raidGroupList.size(); raidGroupIndex++) {
         RaidGroupDescriptor raidGroup = (RaidGroupDescriptor)raidGroupList.get(raidGroupIndex);
         if (raidGroup.metadataFormat.equals("Old")) {
            // Requires both the "Old" format and a "Reduced" status on the same group.
            if (raidGroup.status.equals("Reduced")) {
               return true;
            }
         }
      }
      return false;
   }
	
   public synchronized boolean newRaidGroupExists() {
      ArrayList raidGroupList = getRaidGroupList(false);
      for (int raidGroupIndex = 0; raidGroupIndex < raidGroupList.size(); raidGroupIndex++) {
         RaidGroupDescriptor raidGroup = (RaidGroupDescriptor)raidGroupList.get(raidGroupIndex);
         // True when any non-"Unused" group uses the "New" metadata format.
         if (raidGroup.metadataFormat.equals("New")) {
            return true;
         }
      }
      return false;
   }
	

   public synchronized boolean newReducedRaidGroupExists() {
      ArrayList raidGroupList = getRaidGroupList(false);
      for (int raidGroupIndex = 0; raidGroupIndex < raidGroupList.size(); raidGroupIndex++) {
         RaidGroupDescriptor raidGroup = (RaidGroupDescriptor)raidGroupList.get(raidGroupIndex);
         if (raidGroup.metadataFormat.equals("New")) {
            if (raidGroup.status.equals("Reduced")) {
               // A reduced "New"-format group counts only when the device database reports a
               // rebuild segment for that group number.
               if (databaseManager.deviceDatabase.rebuildSegmentExists(raidGroup.raidGroup)) {
                  return true;
               }
            }
         }
      }
      return false;
   }
	
   /**
    * Searches only "New"-format groups whose status appears in raidGroupStatuses, in any
    * configuration. Labels must match exactly, including case.
    */
   public boolean raidGroupLabelExists(String raidGroupStatuses[], String raidGroupLabel) {
      ArrayList raidGroupList = getRaidGroupList(raidGroupStatuses, false, "New");
      for (int raidGroup = 0; raidGroup < raidGroupList.size(); raidGroup++) {
         RaidGroupDescriptor raidGroupDescriptor = (RaidGroupDescriptor)raidGroupList.get(raidGroup);
         if (raidGroupDescriptor.label.equals(raidGroupLabel)) {
            return true;
         }
      }
      return false;
   }
	
   public String generateRaidGroupLabel(String raidGroupStatuses[], String raidGroupNumbers[]) {
      // Only the first number is used. An empty array or a non-numeric entry throws.
      return generateRaidGroupLabel(raidGroupStatuses, Integer.parseInt(raidGroupNumbers[0]));
   }
	
   /**
    * Prefers the letter matching the group number. If that label is taken, it scans from "Volume
    * A" for the first free label, and returns "" when all 26 are in use. For example, group 2
    * tries "Volume C" first, then "Volume A", "Volume B", and so on.
    */
   public String generateRaidGroupLabel(String raidGroupStatuses[], int raidGroupNumber) {
      String raidGroupLabel = "Volume " + raidGroupDefaultLabels[raidGroupNumber];
      if (raidGroupLabelExists(raidGroupStatuses, raidGroupLabel)) {
         raidGroupNumber = 0;
         raidGroupLabel = "Volume " + raidGroupDefaultLabels[raidGroupNumber];
         while (raidGroupLabelExists(raidGroupStatuses, raidGroupLabel)) {
            raidGroupNumber++;
            // This check comes before the array access, so exhausting the letters ends with an
            // empty label and never indexes past "Z".
            if (raidGroupNumber >= raidGroupDefaultLabels.length) {
               raidGroupLabel = "";
               break;
            }
            raidGroupLabel = "Volume " + raidGroupDefaultLabels[raidGroupNumber];
         }
      }
      return raidGroupLabel;
   }


   /**
    * Divides the group's block capacity by its data stripe width to get the space needed per
    * member, then rounds up to a whole chunk. memberCount must parse as an integer.
    */
   public long getRaidGroupMemberCapacity(int raidGroupIndex) {
      RaidGroupDescriptor raidGroup = get(raidGroupIndex);
      int chunkSizeInt = raidGroup.chunkSizeInt;
      int stripeWidth = Integer.parseInt(raidGroup.memberCount);
      if (raidGroup.configuration.equals("Parity RAID")) {
         // With parity, one member's worth of space is not data, so the width is memberCount minus
         // 1.
         stripeWidth -= 1;
      } else if (raidGroup.configuration.equals("Mirrored")) {
         stripeWidth = 1;
      } else if (raidGroup.configuration.equals("Mirrored Striped")) {
         // Halving by shift treats each mirrored pair as one data member, so 6 members give a
         // width of 3 and 5 members give 2.
         stripeWidth >>= 1;
      } else if (raidGroup.configuration.equals("Striped")) {
         //Do Nothing
      } else if (raidGroup.configuration.equals("Contiguous")) {
         stripeWidth = 1;
      } else if (raidGroup.configuration.equals("Concatenated")) {
         //Do nothing
      }
      // Guards the division. For example, a one-member "Mirrored Striped" or "Parity RAID" group
      // computes a width of 0, which becomes 1.
      if (stripeWidth == 0) {
         ++stripeWidth;
      }
      // Integer division truncates. For example, 1000 blocks over a 4-member "Parity RAID" group
      // (width 3) gives 333.
      long capacityPerMember = raidGroup.capacityInBlocks / stripeWidth;
      // round up to a multiple of the chunk size (assumes a power of 2)
      if ((capacityPerMember & (chunkSizeInt - 1)) != 0) {
         // Adding one chunk and clearing the low bits moves the value to the next chunk multiple.
         // With a chunk size of 64, 333 becomes 397 & ~63 = 384. Values already on a multiple skip
         // this step and stay unchanged.
         capacityPerMember = (capacityPerMember + chunkSizeInt) & ~(chunkSizeInt - 1);
      }
      return capacityPerMember;
   }
}
