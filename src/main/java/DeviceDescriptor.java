/*
 * Holds one disk's fields, parsed from XML. Fields are first reset by nuke to placeholders (-1,
 * "Unknown", "N/A"), so elements missing from the record keep those values. parseXml handles
 * Segment and Capacity itself and hands every other element, with the element/field pairs, to the
 * inherited parseElement.
 */
import java.util.ArrayList;

/**
 * One disk, parsed from a DeviceInfo record, with its segments in segmentArray (SegmentDescriptor).
 */
public class DeviceDescriptor extends RowDescriptor {
  public int device;
  public int pathId;
  public int targetId;
  public String model;
  public String serialNumber;
  public String capacity;         // as Utility.blocksToBytes gives it
  public long capacityInBlocks;
  public String status;           // "Healthy", "Failed", ...
  public boolean passThru;
  public String logicalDeviceType;
  public String updateCount;
  public ArrayList segmentArray;

  /**
   * Pairs of XML element and field name; pair i backs column i of fieldNames.
   */
  private String[] fieldNameLookUp = {"Device", "device",
                                      "PathId", "pathId",
                                      "TargetId", "targetId",
                                      "Model", "model",
                                      "SerialNumber", "serialNumber",
                                      "Capacity", "capacity",
                                      "Status", "status",
                                      "PassThru", "passThru",
                                      "LogicalDeviceType", "logicalDeviceType",
                                      "UpdateCount", "updateCount"};

  /**
   * Column headers for device tables; the column index is what getFieldValue and the summary
   * page's sort field use.
   */
  public static final String[] fieldNames = {"Device", "Path ID", "Target ID", "Model", "Serial Number", "Capacity", "Status"};
  /**
   * One sample string per column of fieldNames, in the same order, passed alongside it when table
   * columns are set up.
   */
  public static final String[] maxFieldText = {"XDeviceX", "XPath IDX", "XTarget IDX", "XXXXXXXXXXXXXXXXXXXXXXX", "XXXXXXXXXXXXXXXXXXXX", "X999.99 GBX", "XHealthyX"};

  DeviceDescriptor() {
    nuke();
  }

  DeviceDescriptor(String data) {
    nuke();
    parseXml(data);
  }

  public void nuke() {
    device = -1;
    pathId = -1;
    targetId = -1;
    model = "Unknown";
    serialNumber = "Unknown";
    capacity = "N/A";
    capacityInBlocks = 0;
    status = "Unknown";
    passThru = false;
    logicalDeviceType = "N/A";
    updateCount = "N/A";
    // parseXml only appends segments, so parsing twice without a nuke in between would list each
    // segment twice.
    segmentArray = new ArrayList();
  }

  /**
   * Capacity carries blocks; each Segment element becomes a SegmentDescriptor.
   */
  public synchronized void parseXml(String data) {
    XmlData xmlData = new XmlData(data);
    while (xmlData.getNextElement()) {
      if (xmlData.element.equals("Segment")) {
        segmentArray.add(new SegmentDescriptor(xmlData.elementValue));
      } else if (xmlData.element.equals("Capacity")) {
        // The value is trimmed and read as a block count; text that is not a number throws
        // NumberFormatException out of parseXml and the constructor. The display string is then
        // derived from the block count.
        capacityInBlocks = Long.parseLong(xmlData.elementValue.trim());
        capacity = Utility.blocksToBytes(capacityInBlocks);
      } else {
        parseElement(fieldNameLookUp, xmlData.element, xmlData.elementValue);
      }
    }
  }

  /**
   * Returns the pairs array itself, not a copy.
   */
  String[] fieldNameLookUp() {
    return fieldNameLookUp;
  }
}
