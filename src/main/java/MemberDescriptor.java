import java.util.ArrayList;

/**
 * One member of a RAID group, parsed from a Member element of a RaidGroupInfo record; raidGroup is
 * set by the group that holds it.
 */
public class MemberDescriptor extends RowDescriptor implements Cloneable {
  public String raidGroup;
  public String member;
  public String status;         // "Online", "Failed", "Rebuilding"
  public String capacity;       // as Utility.blocksToBytes gives it
  public String capacityInBlocks;
  public String startingPlbn;
  public String pathId;
  public String targetId;

  /**
   * Pairs of XML element and field name; pair i backs column i of fieldNames. "Device" names a
   * field only in ExtendedMemberDescriptor: here the device is found through the device database
   * (getDevice).
   */
  private String[] fieldNameLookUp = {"RaidGroup", "raidGroup",
                                      "Member", "member",
                                      "Device", "device",
                                      "Status", "status",
                                      "Capacity", "capacity",
                                      "StartingPlbn", "startingPlbn",
                                      "PathId", "pathId",
                                      "TargetId", "targetId"};

  public static final String[] fieldNames = {"RAID Group", "Member", "Device", "Status", "Capacity", "Starting LBN", "Path ID", "Target ID"};
  public static final String[] maxFieldText = {"XRAID GroupX", "XMemberX", "XDeviceX", "XRebuildingX", "X999.99 GBX", "X9999999999X", "XPath IDX", "XTarget IDX"};

  /**
   * Defaults for elements the record leaves out; a member without PathId or TargetId keeps "N/A".
   */
  MemberDescriptor(String data) {
    raidGroup = "N/A";
    member = "N/A";
    status = "Unknown";
    capacity = "N/A";
    capacityInBlocks = "0";
    startingPlbn = "0";
    pathId = "N/A";
    targetId = "N/A";
    XmlData xmlData = new XmlData(data);
    while (xmlData.getNextElement()) {
      if (xmlData.element.equals("Capacity")) {
        // Kept raw in blocks and also formatted; a value that is not a number makes parseLong
        // throw out of the constructor.
        capacityInBlocks = xmlData.elementValue.trim();
        capacity = Utility.blocksToBytes(Long.parseLong(capacityInBlocks));
      } else {
        parseElement(fieldNameLookUp, xmlData.element, xmlData.elementValue);
      }
    }
  }

  /**
   * The number of the device at this member's path and target id; -1 when there is none.
   */
  public int getDevice(DatabaseManager databaseManager) {
    ArrayList deviceList = databaseManager.deviceDatabase.getDeviceList();
    for (int index = 0; index < deviceList.size(); index++) {
      DeviceDescriptor deviceDescriptor = (DeviceDescriptor)deviceList.get(index);
      // Compared as strings after trimming, so the default "N/A" never matches and such a member
      // gets -1.
      if (Integer.toString(deviceDescriptor.pathId).equals(pathId.trim())
          && Integer.toString(deviceDescriptor.targetId).equals(targetId.trim())) {
        return deviceDescriptor.device;
      }
    }
    return -1;
  }

  /**
   * The capacity of the segment that holds this member, or the member's own when the device
   * database has no such segment.
   */
  public String getCapacity(DatabaseManager databaseManager) {
    // With no matching device, -1 goes to the lookup; the null check covers a lookup that finds
    // nothing.
    DeviceDescriptor deviceDescriptor = databaseManager.deviceDatabase.getDevice(getDevice(databaseManager));
    if (deviceDescriptor != null) {
      for (int index = 0; index < deviceDescriptor.segmentArray.size(); index++) {
        SegmentDescriptor segmentDescriptor = (SegmentDescriptor)deviceDescriptor.segmentArray.get(index);
        // The segment is matched by the exact string of its starting LBN.
        if (segmentDescriptor.startingPlbn.equals(startingPlbn)) {
          return segmentDescriptor.capacity;
        }
      }
    }
    return capacity;
  }

  /**
   * A field-by-field copy; the string fields need no deeper copy.
   */
  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      return null;
    }
  }

  /**
   * The element and field pairs this descriptor parses.
   */
  String[] fieldNameLookUp() {
    return fieldNameLookUp;
  }
}
