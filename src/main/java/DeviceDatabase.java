import java.util.ArrayList;

/**
 * The disks of the connected controller with their segments, read by walking DeviceInfo records,
 * and the questions the menus and boxes ask about those segments. Only segments on "Healthy" disks
 * can be used or changed; spares are counted on every disk.
 */
public class DeviceDatabase extends AbstractDatabase {

   private ArrayList deviceList;

   final String newSpareStatuses[] = {"Dedicated Spare", "Global Spare"};
   /**
    * Any spare counts as in use. newSpareStatuses leaves out legacy spares.
    */
   final String allSpareStatuses[] = {"Dedicated Spare", "Global Spare", "Legacy Spare"};
   final String availableStatuses[] = {"Available"};
   // fewest disks each of GlobalConstants.configFullStrings needs
   final int configMinimumDisks[] = {1, 1, 2, 2, 4, 3};

   DeviceDatabase(DatabaseManager databaseManager) {
      super(databaseManager, "Device");
      deviceList = new ArrayList();
   }

   public synchronized void initialize() {
      super.initialize();
      // A fresh list, so devices no longer reported are dropped.
      deviceList = new ArrayList();
      // processNewData asks for the next device after each reply until "None Found".
      getFirst();
   }

   // Only the list is locked: initializationComplete starts the RAID group walk, and the event
   // thread locks the RAID group database before this one.
   protected void processNewData(Message message) {
      try {
         XmlData xmlData = new XmlData(message.response);
         if (xmlData.getNextElement()) {
            if (xmlData.element.equals("Fault")) {
               FaultDescriptor faultDescriptor = new FaultDescriptor(xmlData.elementValue);
               // Only during initialization. Any other fault, or "None Found" at any other time,
               // is ignored.
               if (initializing && faultDescriptor.reason.equals("None Found")) {
                  initializationComplete();
               }
            } else if (xmlData.element.equals("DeviceInfo")) {
               DeviceDescriptor deviceDescriptor = new DeviceDescriptor(xmlData.elementValue);
               // The list is kept in device number order, a re-read device in its old place.
               synchronized (this) {
                  // For a new device getDevice gives null, and removing null changes nothing
                  // because the list holds no nulls.
                  deviceList.remove(getDevice(deviceDescriptor.device));
                  int index = 0;
                  // Example: with devices 1, 3 and 5, a new device 4 goes in at index 2.
                  while (index < deviceList.size() && ((DeviceDescriptor)deviceList.get(index)).device < deviceDescriptor.device) {
                     index++;
                  }
                  deviceList.add(index, deviceDescriptor);
               }
               // During the walk each reply asks for the next device. Listeners are told of single
               // devices only once initialization is over.
               if (initializing) {
                  getNext(deviceDescriptor.device);
               } else {
                  notifyListeners();
               }
            }
         }
      } catch (Exception exception) {
         // A record that fails to parse is logged and skipped. During initialization no getNext is
         // sent after it.
         ErrorLog.put(exception, "Device Database Exception\nMessage " + message.response);
      }
   }

   protected synchronized void processUpdateCountsMessage(Message message) {
      processUpdateCounts(message, deviceList, "device");
   }

   /**
    * A new list in device order; the descriptors are replaced, never changed, on a re-read.
    */
   public synchronized ArrayList getDeviceList() {
      // A copy, so callers can walk it without holding the lock.
      return new ArrayList(deviceList);
   }

   /**
    * null when there is no such device.
    */
   public synchronized DeviceDescriptor getDevice(int device) {
      for (int index = 0; index < deviceList.size(); index++) {
         DeviceDescriptor deviceDescriptor = (DeviceDescriptor)deviceList.get(index);
         if (deviceDescriptor.device == device) {
            return deviceDescriptor;
         }
      }
      return null;
   }

   private static boolean hasStatus(SegmentDescriptor segmentDescriptor, String statuses[]) {
      for (int index = 0; index < statuses.length; index++) {
         if (statuses[index].equals(segmentDescriptor.status)) {
            return true;
         }
      }
      return false;
   }

   private int countSegments(String statuses[], boolean healthyOnly) {
      int count = 0;
      ArrayList devices = getDeviceList();
      for (int device = 0; device < devices.size(); device++) {
         DeviceDescriptor deviceDescriptor = (DeviceDescriptor)devices.get(device);
         // healthyOnly false is used for the total of spares, which counts every disk.
         if (healthyOnly && !deviceDescriptor.status.equals("Healthy")) {
            continue;
         }
         for (int segment = 0; segment < deviceDescriptor.segmentArray.size(); segment++) {
            if (hasStatus((SegmentDescriptor)deviceDescriptor.segmentArray.get(segment), statuses)) {
               count++;
            }
         }
      }
      return count;
   }

   /**
    * The segments with one of the statuses on Healthy disks.
    */
   public ArrayList getSegmentList(String statuses[]) {
      ArrayList segmentList = new ArrayList();
      ArrayList devices = getDeviceList();
      for (int device = 0; device < devices.size(); device++) {
         DeviceDescriptor deviceDescriptor = (DeviceDescriptor)devices.get(device);
         for (int segment = 0; segment < deviceDescriptor.segmentArray.size(); segment++) {
            SegmentDescriptor segmentDescriptor = (SegmentDescriptor)deviceDescriptor.segmentArray.get(segment);
            if (deviceDescriptor.status.equals("Healthy") && hasStatus(segmentDescriptor, statuses)) {
               segmentList.add(segmentDescriptor);
            }
         }
      }
      return segmentList;
   }

   /**
    * As getSegmentList, for legacy groups and spares, which start at LBN 0.
    */
   public ArrayList getLegacySegmentList(String statuses[]) {
      ArrayList segmentList = getSegmentList(statuses);
      for (int index = segmentList.size() - 1; index >= 0; index--) {
         // The text is compared, so a start written other than as "0" is dropped.
         if (!((SegmentDescriptor)segmentList.get(index)).startingPlbn.trim().equals("0")) {
            segmentList.remove(index);
         }
      }
      return segmentList;
   }

   /**
    * The segments a new group of the configuration (metadata format "New" or "Old") or a spare
    * ("Spare") can use: Available on Healthy disks ("Old": at LBN 0), at least the smallest size
    * the boxes offer (1 GB for a group, 128 MB for a spare); none when they lie on fewer disks
    * than the configuration needs.
    */
   public ArrayList getQualifiedSegments(String metadataFormat, String configuration) {
      // Every configuration other than "Spare" uses the group minimum.
      long minimumBlocks = configuration.equals("Spare") ? spareCapacities[0] : capacities[0];
      ArrayList segmentList = metadataFormat.equals("Old") ? getLegacySegmentList(availableStatuses) : getSegmentList(availableStatuses);
      ArrayList disks = new ArrayList();
      // Walked backwards so that removing an entry does not skip the next one.
      for (int index = segmentList.size() - 1; index >= 0; index--) {
         SegmentDescriptor segmentDescriptor = (SegmentDescriptor)segmentList.get(index);
         if (Long.parseLong(segmentDescriptor.capacityInBlocks) < minimumBlocks) {
            segmentList.remove(index);
         } else if (!disks.contains(segmentDescriptor.device)) {
            disks.add(segmentDescriptor.device);
         }
      }
      // Example: two qualifying segments on one disk count as one disk, so a configuration needing
      // 2 gets none. A configuration not in configFullStrings, such as "Spare", has no minimum.
      for (int config = 0; config < configFullStrings.length; config++) {
         if (configFullStrings[config].equals(configuration) && disks.size() < configMinimumDisks[config]) {
            segmentList.clear();
         }
      }
      return segmentList;
   }

   /**
    * true when a RAID group or spare lives on the device.
    */
   public boolean containsRaidGroupsAndSpares(DeviceDescriptor deviceDescriptor) {
      for (int segment = 0; segment < deviceDescriptor.segmentArray.size(); segment++) {
         SegmentDescriptor segmentDescriptor = (SegmentDescriptor)deviceDescriptor.segmentArray.get(segment);
         if (!segmentDescriptor.raidGroup.equals("N/A") || hasStatus(segmentDescriptor, allSpareStatuses)) {
            return true;
         }
      }
      return false;
   }

   public boolean availableSegmentExists() {
      return countSegments(availableStatuses, true) > 0;
   }

   public boolean availableLbn0SegmentExists() {
      return getLegacySegmentList(availableStatuses).size() > 0;
   }

   /**
    * true when a new group could be made: an Available segment of at least the smallest group size.
    */
   public boolean qualifiedSegmentExists() {
      return getQualifiedSegments("New", "Contiguous").size() > 0;
   }

   /**
    * true when an Available LBN 0 segment can hold a member of an in-use redundant legacy group.
    */
   public boolean qualifiedLegacySpareSegmentExists() {
      ArrayList raidGroupList = databaseManager.raidGroupDatabase.getRaidGroupList(true, "Old");
      ArrayList segmentList = getQualifiedSegments("Old", "Spare");
      for (int raidGroup = 0; raidGroup < raidGroupList.size(); raidGroup++) {
         // One fitting segment for any one group is enough.
         long memberCapacity = databaseManager.raidGroupDatabase.getRaidGroupMemberCapacity(((RaidGroupDescriptor)raidGroupList.get(raidGroup)).raidGroup);
         for (int segment = 0; segment < segmentList.size(); segment++) {
            if (Long.parseLong(((SegmentDescriptor)segmentList.get(segment)).capacityInBlocks) >= memberCapacity) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * true while a bootable (legacy) group can still be made, i.e. a whole disk is free.
    */
   public boolean legacyBootSupportable() {
      return getBootableSegmentCount() > 0;
   }

   /**
    * The Healthy disks that are wholly Available: a bootable (legacy) group takes whole disks from
    * their first block.
    */
   public int getBootableSegmentCount() {
      int count = 0;
      ArrayList segmentList = getLegacySegmentList(availableStatuses);
      for (int index = 0; index < segmentList.size(); index++) {
         // A segment at LBN 0 that is the only segment on its disk spans the whole disk.
         if (getDevice(Integer.parseInt(((SegmentDescriptor)segmentList.get(index)).device)).segmentArray.size() == 1) {
            count++;
         }
      }
      return count;
   }

   public int getNumberOfAllSpares() {
      return countSegments(allSpareStatuses, false);
   }

   public boolean newSpareExists() {
      return countSegments(newSpareStatuses, true) > 0;
   }

   public boolean legacySpareExists() {
      return countSegments(new String[] {"Legacy Spare"}, true) > 0;
   }

   public boolean orphanedSegmentExists() {
      return countSegments(new String[] {"Orphan"}, true) > 0;
   }

   /**
    * true when a Healthy disk holding no part of the group has an Available segment as large as
    * the group's members.
    */
   public boolean rebuildSegmentExists(int raidGroup) {
      long memberCapacity = databaseManager.raidGroupDatabase.getRaidGroupMemberCapacity(raidGroup);
      ArrayList devices = getDeviceList();
      for (int device = 0; device < devices.size(); device++) {
         DeviceDescriptor deviceDescriptor = (DeviceDescriptor)devices.get(device);
         boolean holdsGroup = false;
         boolean fits = false;
         for (int segment = 0; segment < deviceDescriptor.segmentArray.size(); segment++) {
            SegmentDescriptor segmentDescriptor = (SegmentDescriptor)deviceDescriptor.segmentArray.get(segment);
            holdsGroup |= segmentDescriptor.raidGroup.equals(Integer.toString(raidGroup));
            // Both flags cover the whole disk: a disk holding any member of the group is skipped,
            // even if it has room.
            fits |= segmentDescriptor.status.equals("Available") && Long.parseLong(segmentDescriptor.capacityInBlocks) >= memberCapacity;
         }
         if (deviceDescriptor.status.equals("Healthy") && fits && !holdsGroup) {
            return true;
         }
      }
      return false;
   }
}
