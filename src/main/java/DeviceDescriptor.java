import java.util.ArrayList;
import java.util.Arrays;

/**
 * One disk, parsed from a DeviceInfo record, with its segments in segmentArray (SegmentDescriptor).
 */
public class DeviceDescriptor extends AbstractDescriptor {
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

  public static final String[] fieldNames = {"Device", "Path ID", "Target ID", "Model", "Serial Number", "Capacity", "Status"};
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
        capacityInBlocks = Long.parseLong(xmlData.elementValue.trim());
        capacity = Utility.blocksToBytes(capacityInBlocks);
      } else {
        parseElement(fieldNameLookUp, xmlData.element, xmlData.elementValue);
      }
    }
  }

  public String getFieldValue(int fieldIndicator) {
    String value = "";
    if (fieldIndicator < fieldNameLookUp.length/2) {
      value += getValue(fieldNameLookUp[fieldIndicator*2+1]);
    }
    return value;
  }

  public int compare(DeviceDescriptor compareDevice, SortDescriptor sortDescriptor) {
    if (compareDevice == null)
      return 0;
    return compareField(this, compareDevice, fieldNameLookUp[sortDescriptor.field*2+1], sortDescriptor.direction);
  }

  /**
   * The sign of comparing one field of two descriptors, flipped when direction is 1 as
   * TaskDescriptor's compare does. Numbers and sizes ("1.5 GB") compare by value, other text as
   * text.
   */
  static int compareField(AbstractDescriptor descriptor, AbstractDescriptor other, String fieldName, int direction) {
    long result;
    try {
      result = Double.compare(number(descriptor.getValue(fieldName)), number(other.getValue(fieldName)));
    } catch (NumberFormatException e) {
      result = descriptor.compareFields(fieldName, other);
    }
    if (result == 0)
      return 0;
    return ((result > 0) == (direction == 1)) ? -1 : 1;
  }

  // "512" or "1.5 GB" as a number; any other text throws NumberFormatException
  private static double number(String text) {
    String[] parts = text.trim().split(" ");
    double value = Double.parseDouble(parts[0]);
    if (parts.length == 1)
      return value;
    int unit = Arrays.asList(new String[] {"B", "KB", "MB", "GB", "TB"}).indexOf(parts[1]);
    if (parts.length != 2 || unit < 0)
      throw new NumberFormatException(text);
    return value * Math.pow(1024, unit);
  }
}
