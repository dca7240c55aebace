/**
 * One segment of a disk, parsed from a Segment element of a DeviceInfo record. Every field is text;
 * capacity is the size as Utility.blocksToBytes gives it, capacityInBlocks the block count.
 */
public class SegmentDescriptor extends RowDescriptor {
  public String device;
  public String pathId;
  public String targetId;
  public String raidGroup;      // "N/A" when no RAID group owns the segment
  public String status;         // "Available", "Dedicated Spare", "Global Spare", "Legacy Spare", "Member", "Orphan"
  public String startingPlbn;
  public String capacity;
  public String capacityInBlocks;

  /**
   * Pairs of XML element and field name; pair i backs column i of fieldNames.
   */
  private String[] fieldNameLookUp = {"Device", "device",
                                      "Status", "status",
                                      "Capacity", "capacity",
                                      "StartingPlbn", "startingPlbn",
                                      "PathId", "pathId",
                                      "TargetId", "targetId",
                                      "RaidGroup", "raidGroup"};

  /**
   * Same order as the pairs of fieldNameLookUp; capacityInBlocks has no column.
   */
  public static final String[] fieldNames = {"Device", "Status", "Capacity", "Starting LBN", "Path ID", "Target ID", "RAID Group"};
  /**
   * The widest text of each column, index for index with fieldNames.
   */
  public static final String[] maxFieldText = {"XDeviceX", "XDedicated SpareX", "X999.99 GBX", "X9999999999X", "XPath IDX", "XTarget IDX", "XRAID GroupX"};

  SegmentDescriptor() {
    // Defaults first so fields missing from the XML read "N/A", "Unknown" or "0".
    nuke();
  }

  SegmentDescriptor(String data) {
    // nuke() first so elements absent from this record keep the defaults, not older values.
    nuke();
    parseXml(data);
  }

  public void nuke() {
    device = "N/A";
    pathId = "N/A";
    targetId = "N/A";
    raidGroup = "N/A";
    status = "Unknown";
    startingPlbn = "0";
    capacity = "N/A";
    capacityInBlocks = "0";
  }

  /**
   * The Capacity element carries blocks: it sets capacityInBlocks and the capacity text.
   */
  public synchronized void parseXml(String data) {
    XmlData xmlData = new XmlData(data);
    while (xmlData.getNextElement()) {
      if (xmlData.element.equals("Capacity")) {
        // Trimmed before parsing; text that is not a whole number throws NumberFormatException out
        // of parseXml.
        capacityInBlocks = xmlData.elementValue.trim();
        capacity = Utility.blocksToBytes(Long.parseLong(capacityInBlocks));
      } else {
        parseElement(fieldNameLookUp, xmlData.element, xmlData.elementValue);
      }
    }
  }

  /**
   * The same segment: same device and starting block, whatever its status or size now.
   */
  public boolean same(SegmentDescriptor other) {
    // Null never matches; status and capacity are not compared.
    return other != null && device.equals(other.device) && startingPlbn.equals(other.startingPlbn);
  }

  String[] fieldNameLookUp() {
    return fieldNameLookUp;
  }
}
